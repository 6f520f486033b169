package com.tornetia.diffengine.shrink;

import java.io.IOException;

/**
* A strategy object for the expansion of data in some form that is being decompressed, usually to a
* stream. Two examples: eliminating a CR character from every CRLF sequence in a text file; or
* inflating bytes of a file compressed using the DEFLATE algorithm.
* 
* At the level of this class, an expander is autonomous, and can be put to work on an any set of
* data, not just an {@link java.io.OutputStream }. Depending on the implementation, it may process
* data in place; or by using internal buffers; or it may produce side effects such as creating and
* writing files or calling other streams.
* 
* Subclassing Expander typically involves implementing {@link #reset() }, {@link #finish() },
* {@link #finished() }, and {@link #expand(byte[],int,int)}. However, for trivial or no-op tasks,
* it may sufficient to override {@link #flush() } and {@link #close() }.
* 
* Subclasses are responsible for raising an {@link IOException } as needed for any Expander
* operation.
* 
* Expander implementations are not required to be thread safe &#151; use from multiple threads must
* be synchronized externally.
*/
public abstract class Expander
{
   /** Set to <code>true</code> and recompile to get debugging explanation output. */
   public static boolean DEBUG = false;

   /**
    * Construct a hexadecimal character representation of a signed integer in <code>dims</code>
    * characters. Digits are {@value HC}. <code>dims</code> should be 1 to 8. Values are
    * considered signed/unsigned as defined by <code>&gt;&gt;&gt;</code> 4 at a time
    */
   public static String hex(int value, int dims)
   {
      char[] a = new char[dims];
      // Digits fill from the right, four bits each, keeping the low 4*dims bits. hex(0x1F, 2) is
      // "1F" and hex(-1, 8) is "FFFFFFFF". A sign-extended (byte) 0x8B with dims 2 still gives
      // "8B".
      for (int i = a.length; --i >= 0; value >>>= 4)
         a[i] = HC.charAt(0xf & value);
      return new String(a);
   }

   /**
    * The character at index i is the digit for the value i.
    */
   private static final String HC = "0123456789ABCDEF"; //$NON-NLS-1$

   /**
    * Resets this Expander to start over. If an expander has no internal state, there is nothing to
    * reset.
    */
   protected abstract void reset();

   /**
    * Finishes processing the compressed data. The implementation has some tail data that it is
    * waiting on or needing operations to be completed.
    */
   protected abstract void finish() throws IOException;

   /**
    * Return <code>true</code> if the current Expander has received all the data it needs, and
    * can't accept any more at this time. Return <code>false</code> if data can be accepted.
    */
   public abstract boolean finished();

   /**
    * Expand <code>len</code> bytes from <code>b</code> starting at the offset <code>off</code>
    * and return the number of bytes consumed. An expander may consume fewer bytes than offered,
    * for instance when it only needs a fixed-size section ({@link GZBegins GZ}).
    */
   public abstract int expand(byte[] b, int off, int len) throws IOException;

   /**
    * Flush expanded data if it is buffered. This can be a consumer side effect such as output, or
    * whatever.
    */
   public void flush() throws IOException
   {
   }

   /**
    * Release any resources held by this Expander. Subclasses may throw an IOException if needed.
    * Calling this method more than once should have no effect. The default implementation does
    * nothing.
    */
   public void close() throws IOException
   {
   }

   /** Print a line of explanatory debugging information to System.err. */
   protected void explain(String message)
   {
      // Prints whether or not DEBUG is set; the callers shown test the flag before calling.
      System.err.println(message);
   }
}
