package com.tornetia.diffengine.shrink;

import java.util.zip.Checksum;

/**
* A CountedChecksum delegates to a Checksum and maintains a byte count, while updating the
* checksum. Since GZIP compressed data ends with a CRC and an integer containing the low order 32
* bits of the length before compression, a CountedChecksum is particularly suited to GZIP.
*/
public class CountedChecksum
      implements Checksum
{
   /** The checksum object that is delegated to. */
   protected Checksum cksum;

   /** The count of bytes updated in this checksum. */
   protected int      count;

   /** Wrap the specified Checksum <code>cksum</code>. */
   public CountedChecksum(Checksum cksum)
   {
      this.cksum = cksum;
   }

   /** Update the checksum for <code>b</code> and increment the count. */
   public void update(int b)
   {
      // Counting happens next to each delegation, so count always equals the bytes fed to cksum.
      ++this.count;
      cksum.update(b);
   }

   /** Update the checksum for the specified region and increment the count. */
   public void update(byte[] b, int off, int len)
   {
      // count is an int and wraps past 2^31-1. Its low 32 bits still equal gzip's ISIZE, which is
      // the length modulo 2^32.
      this.count += len;
      this.cksum.update(b, off, len);
   }

   /** Return the checksum's current value. */
   public long getValue()
   {
      return this.cksum.getValue();
   }

   /** Return the count of bytes updated in the checksum. */
   public int getCount()
   {
      return this.count;
   }

   /** Reset the counter and the checksum. */
   public void reset()
   {
      // Both are cleared together so that count and value always describe the same bytes.
      this.count = 0;
      this.cksum.reset();
   }

}
