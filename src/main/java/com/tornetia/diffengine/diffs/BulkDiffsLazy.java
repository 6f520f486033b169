/*
 * Read-only view over a BulkDiffs whose array is read from a file only when it is first needed.
 * Each content query calls load, which allocates the wrapped array at the stored length, skips the
 * header bytes, reads the rest of the file into the array, and then delegates the query. size()
 * delegates without loading, so the count taken from the header is available without reading the
 * file.
 */
package com.tornetia.diffengine.diffs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BulkDiffsLazy extends BulkDiffs {

  public static boolean DEBUG;
  
  static {
    try {
      DEBUG = Boolean.getBoolean("debug.Lazy");
    } catch (Throwable t) {
    }
  }
  
  private final BulkDiffs wrapped;
  
  private File file;
  
  private int skip;
  
  public BulkDiffsLazy(BulkDiffs wrapped, int size, File file, int skip) {
    super(wrapped.slots(), wrapped.digestSize());
    this.wrapped = wrapped;
    // Here size holds the array length in bytes that load must read, not a slot count.
    this.size = size < 0 ? 0 : size;    /* pending load() while >= 0 */
    this.file = file;
    this.skip = skip;
  }
  
  protected void newArray() {
    this.bulk = null;
  }
  
  @Override
  public byte [] bulkArray() {
    load();
    return wrapped.bulkArray();
  }
  
  @Override
  public int size() {
    return wrapped.size();
  }
  
  @Override
  public boolean differsAt(int slot) {
    load();
    return wrapped.differsAt(slot);
  }
  
  public int /* of slot */ scan(int slot) {
    load();
    return wrapped.scan(slot);
  }
  
  @Override
  public boolean matches(int slot, byte[] hashCopy) {
    load();
    return wrapped.matches(slot, hashCopy);
  }
  
  @Override
  public boolean canPut() {
    return false;
  }
  
  @Override
  public void put(int slot, byte[] hashCopy) {
    throw new IllegalArgumentException("Immutable: can't put()");
  }
  
  @Override
  public int get(int slot, byte[] hashCopy, int offsetInto) {
    load();
    return wrapped.get(slot, hashCopy, offsetInto);
  }

  protected void load() {
    // size is reset to -1 before reading starts, so the file is read at most once, even when the
    // read fails.
    if (size >= 0) {
      byte[] buf = wrapped.bulk;
      if (buf == null) wrapped.bulk = buf = new byte[size];
      size = -1;

      if (buf.length == 0) return;      /* empty */
      
      //  Now in-place
      try {
        if (DEBUG) inform();
        DataInputStream fdis = new DataInputStream(new FileInputStream(file));
        try {
          //  Expedient to rebuild but not fuss about being thrifty
          byte[] head = buf;
          // The header is read into buf when it fits, because buf is overwritten by the next read
          // anyway.
          if (skip > head.length) head = new byte[skip];
          //  Since we never use headers...
          fdis.readFully(head, 0, skip);
          fdis.readFully(buf);
        } finally {
          fdis.close();
        }
      } catch (IOException ex) {
        //  Get here directly on any failure.
        wrapped.bulk = new byte[0];   /* not null and 0-length = failed */
        // No retry follows this failure, since size is already -1. The file must still exist and
        // hold at least skip plus the array length in bytes, or readFully fails.
        throw new IllegalStateException("Lazy load failed: " + file, ex);
      }
    }
  }
  
  private void inform() {
    System.out.println("** Lazy loading: " + file);
  }
}
