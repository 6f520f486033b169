package com.tornetia.diffengine.shrink;

import java.io.IOException;
import java.io.OutputStream;

/**
* A OutputStream wrapped around an {@link Expander } for expanding the data on demand.
* 
* <img src="doc-files/GZIPShrinkInputStream.jpg" alt="structure">
*/
public class ExpandOutputStream
      extends OutputStream
{
   /** Set to <code>true</code> and recompile to get debugging explanation output. */
   public static boolean     DEBUG = false;

   /** The {@link Expander } to drive through via an {@link ExpanderSequence }. */
   protected ExpanderSequence sequence;

   /**
    * Miniscule data buffer used by default implementation of {@link #write(int) } to reduce
    * allocation cost.
    */
   private byte[]            one;

   /**
    * Chain this stream to the <code>sequence</code> and allocate a small internal data buffer.
    */
   public ExpandOutputStream(ExpanderSequence sequence)
   {
      this.sequence = sequence;
      // write(int) reuses this one-byte buffer, so concurrent writers would overwrite each other's
      // byte.
      this.one = new byte[1];
   }

   /** Throw IOException if the stream is closed. */
   protected void checkOpen() throws IOException
   {
      // A null sequence is the closed marker set by close().
      if (null == this.sequence)
         throw new IOException("Closed"); //$NON-NLS-1$
   }

   /**
    * Expand a single byte by chaining to the {@link Expander }'s
    * {@link Expander#expand(byte[], int, int) expand(byte[],int,int) }.
    */
   public void write(final int b) throws IOException
   {
      this.one[0] = (byte) b;
      this.write(this.one, 0, 1); // no escape
   }

   /**
    * Expand a whole array of bytes. Delegates to {@link #write(byte[],int,int) }.
    */
   public void write(byte[] b) throws IOException
   {
      this.write(b, 0, b.length);
   }

   /**
    * Expand up to <code>len</code> bytes from array <code>b</code>, starting at offset
    * <code>off</code>. The <code>sequence</code>'s {@link Expander }s are used to absorb as much
    * data as possible. This method will spin until all <code>len</code> data bytes are consumed.
    */
   public void write(byte[] b, int off, int len) throws IOException
   {
      this.checkOpen();
      while (len > 0)
      {
         final Expander exp = sequence.current();
         // An expander may take fewer bytes than offered. The rest are offered again, possibly to
         // the next expander.
         final int consumed = exp.expand(b, off, len);
         off += consumed;
         len -= consumed;
         if (DEBUG)
            exp.explain(" Expander: " + exp.getClass().getName() + ", consumed: " + consumed); //$NON-NLS-1$ //$NON-NLS-2$
         // The sequence moves on only when the current expander takes nothing and reports
         // finished. This way a leftover tail, such as the gzip trailer after the deflated data,
         // reaches the following expander.
         if (consumed == 0 && exp.finished())
            sequence.advance();
      }
   }

   /**
    * Flush the output stream, in effect, by flushing the current {@link Expander } in the
    * {@link #sequence }.
    */
   public void flush() throws IOException
   {
      this.checkOpen();
      // Only the current expander is flushed; earlier ones were already finished by advance().
      this.sequence.current().flush();
   }

   /**
    * Close this stream. Calling close() multiple times is harmless. The first call flushes the
    * current {@link Expander } in the {@link #sequence }, closes the {@link #sequence } and nulls
    * it. Subsequent calls to close() return immediately.
    */
   public void close() throws IOException
   {
      if (null == this.sequence)
         return;
      else
      {
         try
         {
            this.flush();
         }
         finally
         {
            // sequence is nulled before seq.close(), so even if flush or close throws, the stream
            // counts as closed and a later close() returns at once.
            final ExpanderSequence seq = this.sequence;
            this.sequence = null;
            seq.close();
         }
      }

   }

}
