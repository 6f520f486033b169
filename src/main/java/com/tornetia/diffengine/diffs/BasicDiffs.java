/*
 * Base for Differences that keep a count of differing slots and find them by scanning: first and
 * after both call the subclass's scan and turn a result outside the slot range into -1.
 */
package com.tornetia.diffengine.diffs;

import com.tornetia.diffengine.api.Differences;

abstract public class BasicDiffs extends Differences {
  
  protected int size;
  
  protected BasicDiffs(int slots, int digestSize, int size) {
    super(slots, digestSize);
    this.size = size;
  }

  public int size() {
    return size;
  }

  public int first() {
    if (size() > 0) {
      int n = scan(0);
      if (n < slots()) return n;
    }
    return -1;
  }
  
  public int after(int slot) {
    int lim = slots();
    
    if (size() > 0 && slot >= 0 && slot < lim) {
      int n = scan(slot + 1);
      if (n >= 0 && n < lim) return n;
    }
    
    return -1;
  }
  
  /**
   * The bulk subclasses return slots() when no differing slot lies at or above the given one,
   * which first and after then report as -1.
   */
  abstract public int /* of slot */ scan(int slot /* or more */);

}
