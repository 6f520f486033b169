/*
 * Compresses each file argument in turn and writes the results one after another to standard
 * output. The output is gzip when the gzip property is set, and otherwise a deflate stream whose
 * zlib wrapper is dropped when nozlib is set. Each file gets its own compressor, so the output is
 * a series of independent streams.
 */
package milara.shrink;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class Deflate {

  public static void main(String[] args)
  {
    boolean wantsGZip = Boolean.getBoolean("gzip");
    boolean wantsNoZLib = Boolean.getBoolean("nozlib");

    try {
      deflateAll(args, wantsGZip, wantsNoZLib, System.out);

    }
    catch (IOException iox) { iox.printStackTrace(); }
  }


  public static void deflateAll(String[] args,
                                boolean wantsGZip, boolean wantsNoZLib,
                                OutputStream out)
                                  throws IOException
  {
    for (int i1 = 0; i1 < args.length; ++i1)
      deflate(args[i1], wantsGZip, wantsNoZLib, out);
  }  


  public static void deflate(String arg,
                                boolean wantsGZip, boolean wantsNoZLib,
                                OutputStream out)
                                  throws IOException
  {
    final int buffSize = 32*1024;
    InputStream in = new FileInputStream(arg);
    DeflaterOutputStream shrink;
    if (wantsGZip)
      shrink = new GZIPOutputStream(out, buffSize) {
        public void finish() throws IOException {
          // The stream is finished instead of closed, because closing would also close out; ending
          // the inherited deflater here releases its native memory.
          try { super.finish(); } finally { def.end(); }
        }
      };
    else {
      // With nowrap true, the zlib header and checksum are left out.
      final Deflater def = new Deflater( Deflater.DEFAULT_COMPRESSION,
                                          wantsNoZLib );
      shrink = new DeflaterOutputStream(out, def, buffSize) {
        public void finish() throws IOException {
          // The stream does not end a Deflater that was passed in, so it is ended here, even if
          // finishing fails.
          try { super.finish(); } finally { def.end(); }
        }
      };
    }

    try {
      byte[] buff = new byte[ buffSize ];
      for (;;) {
        int read = in.read(buff);
        if (read < 0) break;
        shrink.write(buff, 0, read);
      }
    }
    finally {
      shrink.flush();
      shrink.finish();
      in.close();
    }

  }

}
