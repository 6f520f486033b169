/*
 * Stores a full digest for each slot in one byte array. Each slot takes digestSize + 1 bytes: a
 * flag byte that becomes nonzero once the slot is put, followed by the digest bytes. put sets the
 * flag and copies the digest, counting the slot only the first time it is set. get and matches
 * read the digest back only when the flag is set.
 */
package com.tornetia.diffengine.diffs;

public class BulkDiffsFat extends BulkDiffs {
  
  private int scale;

  public BulkDiffsFat(int slots, int digestSize) {
    super(slots, digestSize);
    prep();
  }
  
  /**
   * scale is not yet set when the superclass constructor calls this method, so size -1 marks that
   * prep must allocate the array.
   */
  protected void newArray() {
    //  Force construct delayed until prep()
    this.size = -1;
  }
  
  public BulkDiffsFat(int slots, int digestSize, int size, byte[] bulkData) {
    super(slots, digestSize, size, bulkData);
    prep();
  }
  
  private void prep() {
    if (digestSize == 0) throw new IllegalArgumentException("Needs non-zero digestSize");
    scale = digestSize + 1;
    
    // Only the first constructor reaches here with size -1. The second keeps the array it was
    // given, which may be null when BulkDiffsLazy fills it later.
    if (size < 0) {
      this.bulk = new byte[slots * scale];
      this.size = 0;
    }
  }

  /**
   * With digestSize 4, scale is 5, so slot 3 starts at byte 15, and its digest occupies bytes 16
   * to 19.
   */
  private int at(int slot) {
    return slot * scale;
  }
  
  @Override
  public boolean differsAt(int slot) {
    if (slot >= 0 && slot < slots) {
      int n = at(slot);
      return bulk[n] != 0;
    } else {
      return false;
    }
  }
  
  @Override
  public int scan(int slot) {
    while (slot < slots && bulk[at(slot)] == 0) {
      ++slot;
    }
    return slot;
  }

  @Override
  public boolean matches(int slot, byte[] hashCopy) {
    if (slot < 0 || slot >= slots) return false;
    
    if (hashCopy == null || hashCopy.length != digestSize) return false;
    
    int n = at(slot);
    if (bulk[n++] == (byte) 0) return false;
    
    for (int i = 0; i < digestSize; ++i) {
      if (hashCopy[i] != bulk[n++]) return false;
    }
    
    return true;
  }

  @Override
  public void put(int slot, byte[] hashCopy) {
    if (slot < 0 || slot >= slots) return;

    if (hashCopy == null || hashCopy.length != digestSize) {
      throw new IllegalArgumentException("Invalid hashData: " + hashCopy);
    }

    int n = at(slot);
    if (bulk[n] == (byte) 0) ++size;
    bulk[n++] = (byte) 1;
    
    for (int i = 0; i < digestSize;) {
      bulk[n++] = hashCopy[i++];
    }
  }

  @Override
  public int get(int slot, byte[] hashCopy, int offsetInto) {
    if (slot < 0 || slot >= slots) return 0;
    
    int n = at(slot);
    if (bulk[n++] == (byte) 0) return 0;
    
    for (int i = 0; i < digestSize; ++i) {
      hashCopy[offsetInto++] = bulk[n++];
    }
    
    return digestSize;
  }

}
