package com.tornetia.diffengine.shrink;

import java.io.IOException;

/**
* A lead- or tail-gobbling internally buffered Expander.
*/
abstract public class Gobbler
      extends Expander
{
   /** The internal buffer to consume and analyze before receiving more. */
   protected byte[] buf;

   /** The number of bytes currently stored in the internal buffer. */
   protected int    count = 0;

   /**
    * Construct with an internal buffer of length <code>buflen</code> for the data that must be
    * gobbled and analyzed. Length <code>buflen</code> is the maximum number of bytes this gobbler
    * can absorb.
    */
   protected Gobbler(int buflen)
   {
      // buflen fixes how many bytes are gobbled; the buffer never grows.
      this.buf = new byte[buflen];
   }

   /**
    * Interpret data in the {@link #buf } beginning at the element indexed by <code>offset</code>
    * as a little-endian integer value.
    */
   protected int intLE(int offset)
   {
      // Each byte is masked with 0xFF so sign extension cannot spill into higher bits. Bytes 78 56
      // 34 12 give 0x12345678, and FF FF FF FF give -1.
      int i = (0xFF & this.buf[offset++]);
      i |= (0xFF & this.buf[offset++]) << 8;
      i |= (0xFF & this.buf[offset++]) << 16;
      i |= (0xFF & this.buf[offset++]) << 24;
      return i;
   }

   /** Reset by clearing the internal {@link #buf } and assigning it zeros. */
   protected void reset()
   {
      // Zeroing keeps a previous round's bytes out of a later analyze().
      this.count = 0;
      for (int i = 0; i < this.buf.length; ++i)
         this.buf[i] = 0;
   }

   /**
    * Return <code>true</code> if the number of bytes in the internal {@link #buf }, held as
    * {@link #count } is the same as the internal buf.length.
    */
   protected boolean filled()
   {
      return this.count == this.buf.length;
   }

   /** Return <code>true</code> if the {@link #buf } is full. */
   public boolean finished()
   {
      return this.filled();
   }

   /**
    * Finish processing the data. Throw an IOException if the internal buffer is not full,
    * otherwise analyze it.
    */
   protected void finish() throws IOException
   {
      // The message reports the shortfall; 5 of 8 bytes received gives "3 bytes remain".
      if (!this.filled())
         throw new IOException("Not filled, " + //$NON-NLS-1$
            (this.buf.length - this.count) +
            " bytes remain");//$NON-NLS-1$
      else
         this.analyze();
   }

   // analyze the contents of the internal buffer - count == buf.length
   abstract protected void analyze() throws IOException;

   /** If the buffer {@link #filled() is full}, analyze it. */
   public void flush() throws IOException
   {
      // analyze() may run here and again in finish(). The analyze() methods shown only read buf,
      // so repeating them is harmless. Through ExpandOutputStream.close(), this is where a full
      // final section gets checked.
      if (this.filled())
         this.analyze();
   }

   /**
    * Expand <code>len</code> bytes from <code>b</code> starting at the offset <code>off</code>.
    * This method may not consume all of the bytes. The {@link #finished() } should be queried after
    * calling expand().
    * 
    * @param b
    *        an array of data bytes
    * @param off
    *        the offset in <code>b</code> to start absorbing
    * @param len
    *        the number of bytes to consume, starting at <code>off</code>.
    * @return the number of bytes consumed.
    * @see java.io.InputStream#read(byte[],int,int)
    */
   public int expand(byte[] b, int off, int len) throws IOException
   {
      int consumed = 0;
      final int available = this.buf.length - this.count;

      // Once full, nothing more is taken and 0 is returned. Together with finished(), that lets
      // the sequence advance.
      if (available > 0 && len > 0)
      {
         // we still have room for some data
         consumed = Math.min(available, len);
         System.arraycopy(b, off, this.buf, this.count, consumed);
         this.count += consumed;
      }

      return consumed;
   }
}
