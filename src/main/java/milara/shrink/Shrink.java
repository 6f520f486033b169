/*
 * Runs each file argument through a shrinking input stream and copies what it yields to standard
 * output, in argument order. main makes one Deflater, with nowrap taken from nozlib, and every
 * file on the non-gzip path shares it; the gzip path ignores it.
 */
package milara.shrink;

import com.tornetia.diffengine.shrink.GZIPShrinkInputStream;
import com.tornetia.diffengine.shrink.ShrinkInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
* The "shrink" command applies ShrinkInputStream (or GZIPShrinkInputStream) to
* all of its arguments. The input files are copied in order, in a shrunken
* format, which is written to the standard output.
**/
public class Shrink {

  public static void main(String[] args)
  {
    boolean wantsGZip = Boolean.getBoolean("gzip");
    boolean wantsNoZLib = Boolean.getBoolean("nozlib");
    final Deflater def = new Deflater( Deflater.DEFAULT_COMPRESSION,
                                        wantsNoZLib );

    try {
      shrinkAll(args, wantsGZip, def, System.out);

    }
    catch (IOException iox) { iox.printStackTrace(); }
  }


  public static void shrinkAll( String[] args,
                                boolean wantsGZip, Deflater def,
                                OutputStream out)
                                  throws IOException
  {
    for (int i1 = 0; i1 < args.length; ++i1)
      shrink(args[i1], wantsGZip, def, out);
  }


  public static void shrink(String arg,
                                boolean wantsGZip, Deflater def,
                                OutputStream out)
                                  throws IOException
  {
    final int buffSize = 32*1024;
    final FileInputStream in = new FileInputStream(arg);

    byte[] buff = new byte[ buffSize ];

    // The shrinking happens while reading, so the loop below copies the shrunken bytes to out
    // unchanged.
    final InputStream shrink;
    if (wantsGZip)
      shrink = new GZIPShrinkInputStream(in, buffSize);
    else {
      // Resetting clears the state left by the previous file, so each file starts a fresh
      // compression stream with the shared Deflater.
      def.reset();
      shrink = new ShrinkInputStream(in, def, false, buffSize);
    }

    try {
      for (;;) {
        int read = shrink.read(buff);
        if (read < 0) break;
        out.write(buff, 0, read);
      }
    }
    finally {
      out.flush();
      // Only the file stream is closed; out stays open for later files and is flushed after each
      // one.
      in.close();
    }

  }

}
