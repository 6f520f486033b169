/*
 * Read-only wrapper that forwards each query shown here to another Differences, while canPut
 * returns false and put throws IllegalArgumentException. DiffsStorage.reload uses it to hide a
 * mutable result.
 */
package com.tornetia.diffengine.diffs;

import com.tornetia.diffengine.api.Differences;

public class ImmutableDifferences extends Differences {
  
  protected final Differences wrapped;
  
  public ImmutableDifferences(Differences wrapped) {
    // The -1 values passed up are not read by the overridden accessors, all of which answer from
    // the wrapped object.
    super(-1, -1);
    this.wrapped = wrapped;
  }

  public int slots() {
    return wrapped.slots();
  }

  public int digestSize() {
    return wrapped.digestSize();
  }
  
  public boolean isFat() {
    return wrapped.isFat();
  }
  
  public int size() {
    return wrapped.size();
  }

  public boolean differsAt(int slot) {
    return wrapped.differsAt(slot);
  }

  public int first() {
    return wrapped.first();
  }

  public int after(int slot) {
    return wrapped.after(slot);
  }

  public boolean matches(int slot, byte[] hashCopy) {
    return wrapped.matches(slot, hashCopy);
  }

  public boolean canPut() {
    return false;
  }
  
  public void put(int slot, byte[] hashCopy) {
    throw new IllegalArgumentException("Immutable: can't put()");
  }

  public int get(int slot, byte[] hashCopy, int offsetInto) {
    return wrapped.get(slot, hashCopy, offsetInto);
  }

}
