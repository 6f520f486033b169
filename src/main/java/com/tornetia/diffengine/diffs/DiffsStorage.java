/*
 * Creates, saves and reloads bulk Differences. A saved file is a header of eight big-endian ints
 * (format ID, slot count, digest size, count of differing slots, array length, then three zeros),
 * followed by the raw byte array. Reloading checks the format ID, reads a thin array at once, and
 * returns fat data as a BulkDiffsLazy that reopens the same file on first use. A mutable result is
 * returned behind ImmutableDifferences.
 */
package com.tornetia.diffengine.diffs;

import com.tornetia.diffengine.api.Differences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DiffsStorage {

  private static int HEAD = 8;
  
  /**
   * A digest size of 0 means only which slots differ is recorded, so the bit-per-slot form is
   * used.
   */
  public Differences create(int slots, int digestSize) {
    if (digestSize == 0) {
      return new BulkDiffsThin(slots);
    } else {
      return new BulkDiffsFat(slots, digestSize);
    }
  }
  
  public void store(final Differences diffs, final File file)
      throws IOException {
    if (diffs == null) return;
    
    if (!(diffs instanceof BulkDiffs)) {
      throw new IOException("Needs a BulkDiffs, can't store: "
      		+ diffs.getClass().getName());
    }
    
    BulkDiffs bd = (BulkDiffs) diffs;
    // For a BulkDiffsLazy, bulkArray forces its load before the header and data are written.
    bulkSave(file, bulkHeader(bd), bd.bulkArray());
  }
  
  protected int [] bulkHeader(BulkDiffs bd) throws IOException {
    int [] head = new int[HEAD];
    //  Format ID: low 16 bits = format 1, high 16 bits = their complement
    head[0] = 0xFFFE0001;

    head[1] = bd.slots();
    head[2] = bd.digestSize();
    head[3] = bd.size();
    head[4] = bd.bulkArray().length;
    return head;
  }
  
  /** For BulkDiffs, i.e. thin and/or fat.  No trailing null byte. */
  protected void bulkSave(final File file, int [] head, byte[] data)
      throws IOException {
    {
      ByteArrayOutputStream bs1 = new ByteArrayOutputStream(4 * head.length);
      DataOutputStream ds = new DataOutputStream(bs1);
      for (int i = 0; i < head.length; ++i) {
        ds.writeInt(head[i]);
      }

      /* finally */ {
        OutputStream stream = new FileOutputStream(file);
        try {
          bs1.writeTo(stream);
          stream.write(data);
        } finally {
          stream.close();
        }
      }
    }
  }
  
  public Differences reload(File file) throws IOException {
    if (!file.exists()) return null;              /* empty */
    
    DataInputStream stream = new DataInputStream(
        new BufferedInputStream(new FileInputStream(file)));
    
    Differences result;
    try {
      int [] head = new int[HEAD];
      int f = loadHead(head, stream);

      switch (f) {
      case 1:
        result = bulkRebuild(head, stream, file);
        break;
        
      default:
        throw new IOException("Unknown format: " + f);
      }
      
      //  If mutable: hide behind an immutable wrapper
      if (result.canPut()) result = new ImmutableDifferences(result);
      
      return result;
    } finally {
      stream.close();
    }
  }
  
  /** Return "format": 1 for bulk */
  protected int loadHead(int [] head, DataInputStream stream)
      throws IOException {
    int i; for (i = 0; i < head.length; ++i) head[i] = stream.readInt();
    int f = head[0];
    // For 0xFFFE0001, the low half 0x0001 XOR 0xFFFF gives 0xFFFE, and XOR with the high half
    // 0xFFFE gives 0. Any header whose halves are not complements gives a nonzero result.
    f = (f ^ 0xFFFF ^ (f >>> 16)) & 0xFFFF;    

    if (f != 0) throw new IOException("Invalid format ID: " + Integer.toHexString(head[0]));
    
    return head[0] & 0xFFFF;
  }
  
  protected Differences bulkRebuild(int [] head, DataInputStream stream,
      File origin) throws IOException {
    int slots = head[1];
    int digestSize = head[2];
    int size = head[3];
    int bulkLength = head[4];
    
    if (digestSize == 0) {
      //  Thin version: just retrieve fully
      BulkDiffs raw = new BulkDiffsThin(slots, size, new byte[bulkLength]);
      stream.readFully(raw.bulkArray());
      
      return raw;
    } else {
      //  Fat version: contents loaded from the file on first use
      BulkDiffs fat = new BulkDiffsFat(slots, digestSize, size, null);
      
      // The skip of 32 bytes (eight ints) lets the lazy loader jump past the header. The file must
      // stay in place until first access, because the stream opened here is closed before then.
      return new BulkDiffsLazy(fat, bulkLength, origin, head.length * 4);
    }
  }
}
