package com.tornetia.diffengine.shrink;

import java.io.OutputStream;

/**
* A class that extends the generic {@link ExpandOutputStream } to enable the Java(tm) implementation
* of decompressing gzip-ed data to the stream <code>out</code> specified at the constructor.
*/
public class GZIPExpandOutputStream
      extends ExpandOutputStream
{
   /**
    * Chain this stream to <code>out</code>; open decompress engines, allocate buffers, etc. The
    * <code>bufferSize</code> refers to the size of the expanded data buffer, independently of the
    * consumer side <code>out</code>.
    * 
    * @param out
    *        the underlying OutputStream to receive the decompressed data.
    * @param bufferSize
    *        a byte buffer size for inflated data before writing it to <code>out</code>.
    */
   public GZIPExpandOutputStream(OutputStream out, int bufferSize)
   {
      super(new ExpanderSequence());

      // create the chain of state machines
      final Expander begins = new GZBegins();
      final Expander dataout = new GZDataOut(out, bufferSize);
      // ends shares dataout's checksum, so the trailer is compared with the CRC and count of the
      // bytes actually written to out.
      final Expander ends = new GZEnds(((GZDataOut)dataout).checksum());
      this.sequence.setup(new Expander[] {begins, dataout, ends});
      // Only begins is reset here; each later expander is reset by advance() when it becomes
      // current.
      this.sequence.reset();
   }
}
