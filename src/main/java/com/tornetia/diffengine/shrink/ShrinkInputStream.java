package com.tornetia.diffengine.shrink;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

/**
* An incoming data stream that is compressed using a {@link java.util.zip.Deflater Deflater}.
* It is used by {@link GZIPShrinkInputStream } for the deflated data section of gzip data.
* 
* <p>
* This class is shows some similarity to {@link java.util.zip.DeflaterInputStream }, but it is
* <i>not</i> a sub-class.
*/
public class ShrinkInputStream
      extends FilterInputStream
{
   /**
    * The {@link Deflater} that we suck <i>into</i>.
    */
   protected Deflater  deflater;

   /** The 'raw' data buffer used in absorbing. */
   protected byte[]    raw;

   /**
    * The small, private buffer used in {@link #read() }. It exists for efficiency. It is set to
    * <code>null</code> when the stream is closed.
    */
   protected byte[]    one;

   /** End the deflater in {@link #close() } iff <code>true</code>. */
   protected boolean   endIt;

   /**
    * Given the <var>source</var> InputStream and an extant deflater, create a ShrinkInputStream that
    * pumps data into the {@link #deflater }.
    * 
    * @param source
    *        the stream we are delegation to.
    * @param deflater
    *        the deflater the incoming data is pushed through.
    * @param endIt
    *        end deflater on close if <code>true</code>; otherwise, not.
    * @param size
    *        a size value for the internal byte buffer.
    */
   public ShrinkInputStream(InputStream source,
                            Deflater deflater,
                            boolean endIt,
                            int size)
   {
      super(source);
      this.deflater = deflater;
      this.endIt = endIt;
      // raw holds input between deflater refills; its length caps each refill.
      this.raw = new byte[size]; // buffer the 'in' stream
      this.one = new byte[1]; // reading data
   }

   /** Throw IOException if the stream is closed. */
   protected void checkOpen() throws IOException
   {
      // close() nulls one, so it doubles as the closed marker.
      if (null == this.one)
         throw new IOException("Closed"); //$NON-NLS-1$
   }

   /** Close this stream and the underlying stream, ending the deflater if requested. */
   public void close() throws IOException
   {
      if (null == this.one)
         return;
      else
      {
         // Marking closed first keeps a repeated close() a no-op even if ending the deflater or
         // closing in throws.
         this.one = null; // close immediately
         // With endIt false the deflater stays usable after close, which GZIPShrinkInputStream's
         // tail relies on.
         if (this.endIt)
            this.deflater.end();
         this.in.close();
      }
   }

   /**
    * Read a single byte by {@link #read(byte[],int,int) reading } into
    * {@link #one a single byte buffer}, returning <code>one[0]</code> as an unsigned value, or -1
    * to indicate EOF.
    */
   public int read() throws IOException
   {
      // With len 1 the call returns 1 or -1, never 0, because it loops until a byte is produced or
      // the deflater finishes.
      final int got = this.read(this.one, 0, 1);
      if (got < 0)
      {
         return -1;
      }
      else
      {
         // Masked so that byte values 128 to 255 are not returned as negatives that look like EOF.
         return 0xFF & this.one[0];
      }
   }

   /**
    * Read <i>up to</i> <code>len</code> bytes of deflated data into <code>dest</code> starting at
    * offset <code>off</code>. The return value is the number of bytes read, or -1 at EOF.
    * 
    * @param dest
    *        is the byte array
    * @param off
    *        is the offset in the byte array <var>dest</var>.
    * @param len
    *        is the number of bytes to read.
    * @return the number of bytes read in <var>dest</var>
    */
   public int read(byte dest[], int off, int len) throws IOException
   {
      this.checkOpen();
      final int entry = off; // store this for later counting
      // Loops until len is satisfied or all output, including the end marker, has been produced.
      while (len > 0 && !this.deflater.finished())
      {
         // while input can be absorbed up to external-len
         final int count = this.deflater.deflate(dest, off, len);
         off += count;
         len -= count;
         // Input is fetched only when deflate produced nothing, because the deflater may hold data
         // internally and its output can lag its input.
         if (count == 0 && len > 0)
            if (this.deflater.needsInput())
            {
               // At EOF (-1), finish() lets the deflater emit its buffered data and end marker. A
               // return of 0 just loops again.
               final int inlen = this.in.read(this.raw, 0, this.raw.length);
               if (inlen > 0)
                  this.deflater.setInput(this.raw, 0, inlen);
               else if (inlen < 0)
                  this.deflater.finish();
            }
      }
      // return value is the number of deflated bytes written to dest
      final int written = off - entry;
      // -1 only when this call wrote nothing and the deflater is finished. A call that writes the
      // last bytes returns their count, and the next call returns -1. A len of 0 returns 0 unless
      // the deflater is already finished.
      return (written == 0 && this.deflater.finished() ? -1 : written);
   }

   /**
    * Skipping is not supported; nothing is skipped and 0 is returned.
    */
   public long skip(long n) throws IOException
   {
      this.checkOpen();
      return 0L;
   }

   public int available() throws IOException
   {
      this.checkOpen();
      // 1 means only that more may follow; it is not a byte count.
      return (this.deflater.finished() ? 0 : 1);
   }

   /**
    * Disallow mark().
    */
   public boolean markSupported()
   {
      return false;
   }

   /**
    * Empty stub.
    */
   public void mark(int readlimit)
   {
   }

   /**
    * Always fails, since mark/reset is not supported.
    * 
    * @throws IOException
    *         indicates no mark/reset support.
    */
   public void reset(int readlimit) throws IOException
   {
      throw new IOException("Mark/reset not supported"); //$NON-NLS-1$
   }
}
