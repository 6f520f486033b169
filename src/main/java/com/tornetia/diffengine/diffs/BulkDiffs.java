/*
 * Base for Differences backed by a single byte array, which a subclass either creates in newArray
 * during construction or receives ready-made; these instances accept put.
 */
package com.tornetia.diffengine.diffs;

abstract public class BulkDiffs extends BasicDiffs {

  protected byte[] bulk;

  /**
   * newArray runs inside this constructor, before any subclass field is initialised, so it must
   * not rely on those fields.
   */
  protected BulkDiffs(int slots, int digestSize) {
    super(slots, digestSize, 0);
    newArray();
  }
  
  abstract protected void newArray();
  
  protected BulkDiffs(int slots, int digestSize, int size, byte[] bulkData) {
    super(slots, digestSize, size);
    this.bulk = bulkData;
  }
  
  public byte[] bulkArray() {
    return bulk;
  }
  
  public boolean canPut() {
    return true;
  }

}
