/*
 * Records only which slots differ, one bit per slot, with no digest, so matches always returns
 * false and get always returns 0. put sets the slot's bit and counts the slot only if the bit was
 * clear, so repeated puts leave size correct.
 */
package com.tornetia.diffengine.diffs;

public class BulkDiffsThin extends BulkDiffs {

  public BulkDiffsThin(int slots) {
    super(slots, 0);
  }
  
  public BulkDiffsThin(int slots, int size, byte[] bulk) {
    super(slots, 0, size, bulk);
  }
  
  protected void newArray() {
    this.bulk = new byte[(slots + 8) >>> 3];
  }
  
  private int at(final int slot) {
    return slot >>> 3;
  }
  
  private int mask(final int slot) {
    return 1 << (slot & 7);
  }
  
  /**
   * Slot 10 is bit 2 of byte 1, since 10 >>> 3 is 1 and 10 & 7 is 2, giving a mask of 4.
   */
  private int bit(final int slot) {
    return bulk[slot >>> 3] & (1 << (slot & 7));
  }
  
  @Override
  public boolean differsAt(int slot) {
    if (slot >= 0 && slot < slots) {
      return bit(slot) != 0;
    } else {
      return false;
    }
  }
  
  @Override
  public int /* of slot */ scan(int slot) {
    while (slot < slots && bit(slot) == 0) {
      ++slot;
    }
    return slot;
  }

  @Override
  public boolean matches(int slot, byte[] hashCopy) {
    return false;
  }

  @Override
  public void put(int slot, byte[] hashCopy) {
    if (slot < 0 || slot >= slots) return;

    if (bit(slot) == 0) ++size;
    bulk[at(slot)] |= mask(slot);
  }

  @Override
  public int get(int slot, byte[] hashCopy, int offsetInto) {
    return 0;
  }

}
