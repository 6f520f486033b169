package com.tornetia.diffengine.shrink;

import java.io.IOException;

/**
* A gzip "ends" section that is gobbler of 8 bytes.
* <p>
* The end of a gzip stream looks like this:
* <style type="text/css">.Break { page-break-before : always ; page-break-after: auto }</style>
* <table align="center" border="1" cellpadding="5" width="95%">
* <caption>Gzip ending section</caption>
* <tr>
* <th align="center">CRC32<br>
* 4 &nbsp;</th>
* <th align="center">ISIZE<br>
* 4 &nbsp;</th>
* </tr>
* <tr align="center">
* <td>This is a little-endian 'int'</td>
* <td>This is a little-endian 'int'</td>
* </tr>
* </table>
* 
* In other words, the last eight bytes of the stream look like this <pre>
*         byte[] closer =
*         {
*         crc_0, crc_1, crc_2, crc_3,
*         isize_0, isize_1, isize_2, isize_3};</pre>
* 
* The CRC32 field is checked against the checksum that's maintained in a {@link CountedChecksum }
* object passed during the construction of a GZEnds gobbler. The ISIZE field, arguably not such an
* important thing, is checked against the count maintained by the <code>crc</code>'s
* {@link CountedChecksum#getCount() getCount() }. (GZIP compression is safer for data streams less
* than 4GB.)
*/
public class GZEnds
      extends Gobbler
{
   /** The {@link CountedChecksum } passed in via the constructor. */
   private CountedChecksum crc;

   /**
    * Construct a GZEnds that gobbles 8 bytes. Compare result of <code>crc.getValue()</code> with
    * first four bytes, and result of <code>crc.getCount()</code> with second four, in little endian
    * form.
    */
   public GZEnds(CountedChecksum crc)
   {
      // CRC32 sits at offset 0 and ISIZE at offset 4, both little-endian.
      super(8); // the last 8 bytes +need+ to line up
      this.crc = crc;
   }

   protected void analyze() throws IOException
   {
      // getValue() holds an unsigned 32-bit CRC in a long. The int cast keeps its bits, so it
      // compares equal to the int read by intLE.
      this.analyze("CRC32", (int) this.crc.getValue(), this.intLE(0)); //$NON-NLS-1$
      // ISIZE is the uncompressed length modulo 2^32 and getCount() wraps the same way, so inputs
      // of 4 GB or more still compare equal.
      this.analyze("ISIZE", this.crc.getCount(), this.intLE(4)); //$NON-NLS-1$
   }

   /** If the two argument are unequal, throw an IOException . */
   protected void analyze(String who, int calculated, int recorded) throws IOException
   {
      if (Expander.DEBUG)
         this.explain(this.message(" In analyze(), " + who + ":", calculated, recorded)); //$NON-NLS-1$
      // Any mismatch fails the stream. With DEBUG set, both values are printed first, even when
      // they match.
      if (calculated != recorded)
         throw new IOException(this.message("Bad " + who + " -", calculated, recorded)); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Return an error message indicating that calculated is not some baseline. Implementations can
    * also call this.
    * 
    * @param prefix
    *        a lead-in to the calculated value.
    */
   protected String message(String prefix, int calculated, int baseline)
   {
      // Both values print as 8 hex digits; -1 appears as FFFFFFFF.
      return prefix +
         " calculated: 0x" + hex(calculated, 8) + //$NON-NLS-1$
         ", expected: 0x" + hex(baseline, 8); //$NON-NLS-1$
   }

}
