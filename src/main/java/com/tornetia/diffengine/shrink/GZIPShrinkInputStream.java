package com.tornetia.diffengine.shrink;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;

/**
* A java.io.InputStream that reads the data of an underlying stream compressed in gzip format: a
* fixed gzip header, the deflated data, and the CRC32/ISIZE tail.
*/
public class GZIPShrinkInputStream
      extends FilterInputStream
{

   /**
    * A constant byte array that contains the 10-byte gzip beginning.
    */
   private static byte[] head = new byte[10];
   /**
    * Bytes 3 to 9 stay 0: FLG 0 (no optional fields), MTIME 0, XFL 0 and OS 0. This is a header
    * GZBegins accepts.
    */
   static
   {
      head[0] = (byte) 0x1F; // -0x75
      head[1] = (byte) 0x8B;
      head[2] = (byte) 0x08;
   }

   /**
    * Create a GZIPShrinkInputStream that delegates to an underlying ShrinkInputStream. Passed
    * arguments are as follows:
    * 
    * @param basein
    *        is an InputStream providing raw data.
    * @param bufferSize
    *        is the byte-buffer side between the Deflater and the raw data.
    */
   public GZIPShrinkInputStream(InputStream basein,
                                int bufferSize
   )
   {
      // in is assigned the SequenceInputStream once it is built.
      super(null);

      // create the CRC object and the Deflater
      final CRC32 crc = new CRC32();
      // nowrap emits raw deflate data; this class supplies the gzip header and trailer itself.
      final Deflater def = new Deflater(
         Deflater.DEFAULT_COMPRESSION, true); // last for nowrap

      // The CRC covers the raw bytes as the deflater pulls them, which is what the gzip trailer
      // records.
      final CheckedInputStream cin = new CheckedInputStream(basein, crc);

      // create the delegate
      final ShrinkInputStream shrink =
         new ShrinkInputStream(cin, def, false, bufferSize);

      // create the sequence of input streams
      final Vector vec = new Vector(3);
      vec.addElement(new ByteArrayInputStream(head));
      // SequenceInputStream closes each stream as it runs out. endIt is false so that this close
      // does not end def before Tail reads getTotalIn().
      vec.addElement(shrink);
      vec.addElement(new Tail(crc, def));
      this.in = new SequenceInputStream(vec.elements());
   }


   /**
    * A local InputStream class that is constructed with CRC32 and Deflater objects, and if not
    * exhausted, jams the final 8 bytes to effect the gzip tail.
    */
   static protected class Tail
         extends ByteArrayInputStream
   {

      /** The checksum for this gzip data. */
      protected CRC32    crc;

      /** The deflater attached to the crc. */
      protected Deflater def;

      /**
       * Super a 8-byte array we jam with the int's (32 bit) at the first read() attempt. Then clear
       * the <code>crc</code> to indicate things are done and ready to go...
       */
      public Tail(CRC32 crc, Deflater def)
      {
         // The 8 bytes are filled only at the first read, because the CRC and input count are
         // final only after the deflated section is exhausted.
         super(new byte[8]);
         this.crc = crc;
         this.def = def;
      }

      // assume the Little Endian format is correct:
      // the buf is:
      // crc, crc, crc, crc,
      // len, len, len, len
      protected void jam()
      {
         int at = 0;
         // get the crc to jam
         this.jam((int) this.crc.getValue(), at);
         at += 4;
         // get the uncompressed input length to jam
         this.jam((int) this.def.getTotalIn(), at);
         at += 4;
         // done - clear 'crc' to stop further jamming
         crc = null;
      }

      /**
       * Little-endian: 0x12345678 is written as 78 56 34 12.
       */
      protected void jam(int val, int at)
      {
         this.buf[at++] = (byte) val;
         this.buf[at++] = (byte) (val >> 8);
         this.buf[at++] = (byte) (val >> 16);
         this.buf[at++] = (byte) (val >> 24);
      }

      public int read()
      {
         // crc is null after the first jam, so the tail is written only once.
         if (this.crc != null)
            this.jam();
         return super.read();
      }

      public int read(byte b[], int off, int len)
      {
         if (this.crc != null)
            this.jam();
         return super.read(b, off, len);
      }

      /**
       * Releases the deflater's native memory; the tail is the last stream of the sequence.
       */
      public void close()
      {
         this.def.end();
      }
   }

}
