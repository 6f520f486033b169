/*
 * Rebuilds a file from one or more gzip-compressed inputs by feeding their decompressed bytes into
 * a recovery director's decoding stream. Call prepareForRecovery first and check that it returns
 * true, because it is the only place the director is created.
 */
package milara.hist;

import com.tornetia.diffengine.api.RecoveryDirector;
import com.tornetia.diffengine.base.SnarkiveRecoveryDirector;

import ixmeza.io.FileForker;
import ixmeza.util.MacPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class WasRecoveryProto {

  /**
  * The director that drives the recovery.
  **/
  private RecoveryDirector director;

  public WasRecoveryProto()
  { 
    super();
  }

  /**
  * Prepare the operations necessary begin recovery.
  **/
  public boolean prepareForRecovery()
  {
    try {
      if (FileForker.GetFactory() == null)
        FileForker.SetFactory(MacPlatform.selectFactoryBinding());
      
      director = new SnarkiveRecoveryDirector();
      director.configureNameRecovery(true, false);
      director.configure("verbose", Boolean.TRUE);
      
      return true;

    }
    catch (Exception x) {
      x.printStackTrace(System.out);
      director = null;
      return false;
    }
  }
  
  /**
  * Decompress each gzipped stream in turn into the director's decoding stream
  * for the given file. On failure the partial file is deleted.
  **/
  public void recover(InputStream[] zins, File file) throws IOException
  {
    OutputStream decoder = director.getDecodingStream(file);
    try {
      byte[] buff = new byte[ 32*1024 ];
      
      for (int i1 = 0; i1 < zins.length; ++i1) {
        GZIPInputStream zin = new GZIPInputStream(zins[i1], buff.length);

        for (;;) {
          int len = zin.read(buff);
          if (len < 0) break;
          decoder.write(buff, 0, len);
        }

      }

      // Written once, after the last stream, so the finisher follows all of the decompressed data.
      decoder.write(director.getFinisher());

      decoder.close();
      // Clearing the reference marks success, so the finally block neither closes the stream again
      // nor deletes the file.
      decoder = null;
    }
    finally {
      if (decoder != null) {
        // Close errors are swallowed so the original exception propagates, and the partial file is
        // deleted whether or not the close succeeds.
        try { decoder.close(); } catch (IOException iox) {} finally { file.delete(); }
      }
    }

  }

}
