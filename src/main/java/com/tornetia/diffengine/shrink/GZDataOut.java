package com.tornetia.diffengine.shrink;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
* A GZ data section {@link Expander } that enables the data inflation of GZ-compressed data.
* 
* <img src="doc-files/GZIPExpandOutputStream.jpg" alt="patern">
*/
public class GZDataOut
      extends Expander
{

   /** Checksummed destination of the inflated data. */
   private CheckedOutputStream exout;

   /** Inflates data before writing. */
   private Inflater            inflater;

   /** Data returned from inflater. */
   private byte[]              exbuf;

   /**
    * Construct an expander that writes to os, with a buffer size for expanded output of
    * <code>buflen</code> &#151; lengths below 512 bytes are replaced by 4096.
    */
   protected GZDataOut(OutputStream os, int buflen)
   {
      // expanded data buffer
      if (buflen < 512)
         buflen = 4096;

      // define the inflating objects
      final CountedChecksum cksum = new CountedChecksum(new CRC32());
      // The checksum sees the inflated output, so its CRC and count describe the uncompressed
      // data, which is what the gzip trailer records.
      this.exout = new CheckedOutputStream(os, cksum);
      // nowrap expects raw deflate data with no zlib header or checksum. The gzip header and
      // trailer are handled by GZBegins and GZEnds.
      this.inflater = new Inflater(true); // nowrap type

      // Output is drained through this buffer in chunks. Its size does not limit how much one
      // expand() call accepts.
      this.exbuf = new byte[buflen];
      this.reset();
   }

   /**
    * Return the Checksum containing the CRC32 checksum and data count. A checksum is maintained
    * since its value is needed by {@link GZEnds }.
    */
   protected CountedChecksum checksum()
   {
      // The cast holds because the constructor always wraps a CountedChecksum.
      return (CountedChecksum) this.exout.getChecksum();
   }

   /** Prepare for (re)start. */
   protected void reset()
   {
      // Clearing both lets this expander decode data from scratch when the sequence comes back to
      // it.
      this.exout.getChecksum().reset();
      this.inflater.reset();
   }

   /**
    * Finish by flushing the output buffer.
    */
   protected void finish() throws IOException
   {
      // flush the "Inflater" data
      this.flush();
   }

   /** Return <code>true</code> if inflater is finished. */
   public boolean finished()
   {
      return this.inflater.finished();
   }

   /**
    * Expand all the data that's available. Cases: <ul>
    * <li> len == 0 &#038;&#038; !inflater.finished() , then <i>consumed</i> is 0 and expand()
    * returns</li> <li> len == 0 &#038;&#038; inflater.finished() , then <i>consumed</i> is 0 and
    * expand() returns</li> <li> len != 0 &#038;&#038; !inflater.finished() , then loop absorbing
    * the data until inflater is satisfied</li> <li> len != 0 &#038;&#038; inflater.finished() ,
    * then <i>consumed</i> is 0 and expand() returns</li> <li> Either the input array can be
    * absorbed and expanding output fills the output buffer, whereupon expand() returns.</li> <li>
    * The input array can be absorbed and all data won't fill the output buffer. In this case, the
    * loop goes on.</li>
    */
   public int expand(byte[] b, int off, int len) throws IOException
   {
      // Once the inflater is finished, every further byte is declined and left for GZEnds.
      if (len == 0 || this.inflater.finished())
         return 0; // quick bail
      else
      {
         try
         {
            return this.expandAll(b, off, len);
         }
         catch (DataFormatException exc)
         {
            // inner expansion problem - propagate this one up
            throw this.failed(exc);
         }
      }
   }

   /**
    * Wrap a DataFormatException in a {@link ZipException }, and return it.
    */
   private IOException failed(DataFormatException exc)
   {
      final ZipException failed = new ZipException("Expansion failed"); //$NON-NLS-1$
      failed.initCause(exc);
      return failed;
   }

   /**
    * Expand bytes from <code>b</code> at <code>off</code> and up to <code>len</code> bytes to
    * the {@link #inflater } and return the number of bytes consumed.
    */
   protected int expandAll(byte[] b, int off, int len)
         throws IOException, DataFormatException
   {
      final int xoff = off;
      while (true)
      {
         if (!this.inflater.finished())
         {
            if (this.inflater.needsInput())
            {
               if (len > 0)
               {
                  // The whole offered range goes to the inflater and is counted as consumed. Any
                  // surplus is given back through getRemaining() once the inflater finishes.
                  this.inflater.setInput(b, off, len);
                  final int consumed = len;
                  off += consumed;
                  len -= consumed;
               }
               else
                  break;
            }

            // Output is drained after each setInput, so exbuf never holds more than one chunk.
            this.expand();

            if (this.inflater.needsDictionary())
            {
               // gzip data has no preset dictionary, so a request for one means the input is not
               // valid deflate data here.
               throw new ZipException("Unexpectedly needs ZLIB dictionary"); //$NON-NLS-1$
            }
         }
         else
         {
            // when inflater is finished, look at getRemaining()
            // - if it returns 0, the off pointer marks the position
            // - if it returns other than 0, the remaining are at the end
            // - therefore use that returned as the short integer
            // to correct off
            final int remaining = this.inflater.getRemaining();
            // Bytes past the end of the deflated data are taken back. If 100 bytes are offered and
            // the deflated data ends after 92, remaining is 8 and 92 are reported consumed. Those
            // 8 trailer bytes are then offered to GZEnds.
            if (remaining > 0)
            {
               off -= remaining;
            }
            break;
         }
      }
      // Net bytes used from b, which may be less than len.
      return off - xoff;
   }

   /**
    * Write any output emitted by the inflater. This is broken out from
    * {@link #expandAll(byte[],int,int) } so that calling {@link #flush() } can call this method in
    * a final phase of things.
    */
   protected void expand() throws IOException, DataFormatException
   {
      while (true)
      {
         // inflate returns 0 when it needs input, is finished or needs a dictionary; the loop
         // stops in each case.
         final int count = this.inflater.inflate(this.exbuf);
         if (count > 0)
            this.exout.write(this.exbuf, 0, count);
         else
            break;
      }
   }

   /** Write any data that can be generated from the inflater. */
   public void flush() throws IOException
   {
      try
      {
         this.expand();
      }
      catch (DataFormatException exc)
      {
         throw this.failed(exc);
      }
      // Only the destination is flushed here; the inflater was drained by expand() just before.
      this.exout.flush(); // acts on specified OutputStream only
   }

   /**
    * Close and release resources. The inflater is ended, the inflate buffer is nullified and the
    * output stream is closed. After calling close(), further use results in a NPE, which is
    * generally okay, because a closed object is not typically required to work anymore.
    */
   public void close() throws IOException
   {
      // A null exbuf marks this expander closed, so a second close() does nothing.
      if (null != this.exbuf)
         try
         {
            this.flush();
         }
         catch (Exception ignore)
         {
            // we can't rely on it working
            return;
         }
         finally
         {
            // These run even when flush fails, whose exception the return in the catch drops.
            // Closing exout also closes the OutputStream given to the constructor.
            this.inflater.end();
            this.exbuf = null;
            this.exout.close();
         }
   }

}
