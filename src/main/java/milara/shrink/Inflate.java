/*
 * Decompresses each file argument in turn to standard output. It reads gzip when the gzip property
 * is set, and otherwise deflate data whose nowrap setting follows nozlib. Each file gets its own
 * decompressor, and out is flushed but never closed.
 */
package milara.shrink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Inflate {

  public static void main(String[] args)
  {
    boolean wantsGZip = Boolean.getBoolean("gzip");
    boolean wantsNoZLib = Boolean.getBoolean("nozlib");

    try {
      inflateAll(args, wantsGZip, wantsNoZLib, System.out);

    }
    catch (IOException iox) { iox.printStackTrace(); }
  }


  public static void inflateAll(String[] args,
                                boolean wantsGZip, boolean wantsNoZLib,
                                OutputStream out)
                                  throws IOException
  {
    for (int i1 = 0; i1 < args.length; ++i1)
      inflate(args[i1], wantsGZip, wantsNoZLib, out);
  }


  public static void inflate(String arg,
                                boolean wantsGZip, boolean wantsNoZLib,
                                OutputStream out)
                                  throws IOException
  {
    final int buffSize = 32*1024;
    final FileInputStream zin = new FileInputStream(arg);
    final InputStream in;
    Inflater inf = null;
    // The GZIPInputStream constructor reads the header, so a bad header throws before the try
    // below is entered; the file is closed here so it is not left open.
    if (wantsGZip)
      try { in = new GZIPInputStream(zin, buffSize); }
      catch (IOException ioe) { zin.close(); throw ioe; }
    else {
      inf = new Inflater(wantsNoZLib);
      in = new InflaterInputStream(zin, inf, buffSize);
    }

    try {
      byte[] buff = new byte[ buffSize ];
      for (;;) {
        int read = in.read(buff);
        if (read < 0) break;
        out.write(buff, 0, read);
      }
    }
    finally {
      // Closing the stream does not end an Inflater that was passed in, so it is released
      // explicitly.
      if (inf != null) inf.end();
      out.flush();
      in.close();
    }

  }

}
