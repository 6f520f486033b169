package com.tornetia.diffengine.shrink;

import java.io.IOException;

/**
* A gzip "begins" section gobbler of 10 bytes.
* <p>
* The beginning of a gzip stream looks like this:
* <style type="text/css">.Break { page-break-before : always ; page-break-after: auto }</style>
* <table align="center" border="1" cellpadding="5" width="95%">
* <caption>Gzip beginning section</caption>
* <tr>
* <th>ID1<br>
* 1/0</th>
* <th>ID2<br>
* 1/1</th>
* <th>CM<br>
* 1/2</th>
* <th>FLG<br>
* 1/3</th>
* <th>MTIME<br>
* 4/4-7</th>
* <th>XFL<br>
* 1/8</th>
* <th>OS<br>
* 1/9</th>
* </tr>
* <tr align="center">
* <td><code>1F</code></td>
* <td><code>8B</code></td>
* <td><code>08</code>, deflated</td>
* <td>&nbsp;</td>
* <td>0<br>
* UNIX<br>
* 3<br>
* OS/2<br>
* 4<br>
* Windows NT<br>
* 7<br>
* JVM</td>
* <td>&nbsp;</td>
* <td>&nbsp;</td>
* </tr>
* </table>
* 
* In other words, the first ten bytes of the stream look like this <pre>
*         byte[] opener =
*         {
*         0x1F, -0x75, 0x08, 0x00,
*         0x00, 0x00, 0x00, 0x00,
*         0x00, 0x00};</pre>
* The complicating thing about this structure, is that the MTIME field may be 0 or non-0 depending
* on the platform. So this prefix gobbler just removes some but not all information about the
* structure of 10 bytes.
*/
public class GZBegins
      extends Gobbler
{
   /**
    * Construct a GZBegins that gobbles 10 bytes; at which point it will start rejecting expansion
    * by returning <code>true</code> from {@link #finished() } and not bothering. Other, beginning
    * section processing operations could be added to this Expander.
    */
   public GZBegins()
   {
      // Exactly 10 bytes, because FLG must be 0: no optional fields follow, and the deflated data
      // starts at byte 10. Later bytes are refused and pass to the next expander.
      super(10); // we need the first 10 bytes
   }

   /** The array indices of the GZIP ID numbers in the "START" section. */
   private static final int ID1 = 0,
                            ID2 = 1,
                            CM  = 2,
                            FLG = 3;


   /**
    * Analyze the 10 bytes in buf and throw an IOException if there is something wrong. This
    * checks for the correct ID bytes, the DEFLATED compression method, and no additional optional
    * flags.
    */
   protected void analyze() throws IOException
   {
      // check identity bytes
      if (this.buf[ID1] != 0x1F || this.buf[ID2] != (byte) 0x8B)
      {
         // buf holds signed bytes, so 0x8B only matches after its cast to byte (-117). hex(..., 2)
         // keeps the low byte, so the message shows 8B rather than FFFFFF8B.
         throw new IOException("Bad GZIP ID: " + hex(this.buf[ID1], 2) + ":" + hex(this.buf[ID2], 2)); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // check compression method
      if (this.buf[CM] != 8)
         throw new IOException("Must DEFLATED (8): " + this.buf[CM]); //$NON-NLS-1$

      // we can't handle extra stuff
      if (this.buf[FLG] != 0)
         throw new IOException("Unsupported FLG: 0x" + hex(this.buf[FLG], 2)); //$NON-NLS-1$

      // we don't answer for the MTIME field
      // we also don't answer for the XFL field
      // ...we explicitly ignore the OS field
   }

}
