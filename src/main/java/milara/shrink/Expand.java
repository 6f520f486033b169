/*
 * main owns a single expanding stream over standard output, and expand only copies into it, so all
 * files feed one continuous stream instead of separate ones. The debug property turns on both
 * DEBUG flags before the stream is built.
 */
package milara.shrink;

import com.tornetia.diffengine.shrink.ExpandOutputStream;
import com.tornetia.diffengine.shrink.Expander;
import com.tornetia.diffengine.shrink.GZIPExpandOutputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* The "expand" command writes the contents of all its file arguments, in order,
* through a GZIPExpandOutputStream to its standard output.
**/
public class Expand {

  public static void main(String[] args)
  {
    if (Boolean.getBoolean("debug")) {
      Expander.DEBUG = true;
      ExpandOutputStream.DEBUG = true;
    }

    try {
      OutputStream out = new GZIPExpandOutputStream(System.out, 16*1024);

      for (int i0 = 0; i0 < args.length; ++i0)
        expand(args[i0], out);

      out.flush();

    }
    catch (IOException iox) { iox.printStackTrace(); }
  }


  public static void expand(String arg, OutputStream out) throws IOException
  {
    InputStream in = new FileInputStream(arg);

    final int buffSize = 32*1024;
    byte[] buff = new byte[ buffSize ];

    try {

      for (;;) {
        int read = in.read(buff);
        if (read < 0) break;
        out.write(buff, 0, read);
      }

    }
    finally {
      // out is flushed but not closed, since the next file and main still write to it; only this
      // file's input is closed.
      out.flush();
      in.close();
    }

  }

}
