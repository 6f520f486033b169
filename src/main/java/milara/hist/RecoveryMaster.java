/*
 * Decodes snark streams into one output file through a SnarkiveRecoveryDirector. The calls go
 * setup, then startRecovery, then recoverStream once per input, then finishRecovery;
 * abandonRecovery drops the work instead. Between startRecovery and the end, expanding holds the
 * open chain, in which input bytes pass through a GZIPExpandOutputStream into the director's
 * decoding stream. At the end, the director's finisher is written through a GZIPOutputStream
 * layered on that same chain.
 */
package milara.hist;

import com.tornetia.diffengine.api.RecoveryDirector;
import com.tornetia.diffengine.base.SnarkiveRecoveryDirector;
import com.tornetia.diffengine.shrink.GZIPExpandOutputStream;

import ixmeza.io.FileForker;
import ixmeza.util.MacPlatform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
Recovers a snarkive file (backup or differential)
by decoding one or more gzipped snark streams into an output file.
*/

public class RecoveryMaster {


private RecoveryDirector    director;
private byte[]                  readBuf;
private File                    outFile;
private OutputStream            expanding;


public boolean setup (int bufSize)
    {
    // The read buffer size also sets the expander's buffer to twice as much, so 32768 gives 65536.
    readBuf = new byte [bufSize];
    
    try {
        // The forker factory is set only if none has been chosen yet.
        if (FileForker.GetFactory() == null)
            {
            FileForker.SetFactory (MacPlatform.selectFactoryBinding ());
            }
        director = new SnarkiveRecoveryDirector ();
        director.configureNameRecovery (true, false);
        director.configure ("verbose", Boolean.TRUE);
        // If anything throws, director is set to null and false is returned.
        return true;
        }
    catch (Exception e)
        { e.printStackTrace (System.out); director = null; return false; }
    }

public void startRecovery (File output) throws IOException 
    {
    outFile = output;
    // Wraps the director's decoding stream for the output file so that incoming gzipped data is
    // expanded before it is decoded.
    expanding = expandingOutput (director.getDecodingStream (output));
    }

protected OutputStream  expandingOutput (OutputStream baseOut) throws IOException 
    { 
    int         bufsize = 2 * readBuf.length;
    return new GZIPExpandOutputStream (baseOut, bufsize); 
    }

public void recoverStream (InputStream snarkIn) throws IOException 
    {
    byte[]              buf = readBuf;  
    OutputStream        out = expanding;
    // Copies the whole input and then flushes so the bytes reach the decoder before the next
    // stream or the finish. The input is not closed here.
    for (int len;  (len = snarkIn.read (buf)) >= 0; )
        { out.write (buf, 0, len); }
    out.flush ();
    }

public void finishRecovery () throws IOException 
    {
    // A second call, or a call without startRecovery, does nothing.
    if (expanding == null) { return; }
    OutputStream        norm = normalOutput (expanding);
    // expanding is cleared before the write, so a later abandonRecovery won't close the chain
    // again.
    expanding = null;
    try {
        // Because the finisher goes through the new GZIPOutputStream, it arrives gzipped and is
        // expanded like the inputs; closing norm closes the whole chain.
        norm.write (director.getFinisher ());
        }
    finally
        { norm.close (); }
    outFile = null;
    }

protected OutputStream  normalOutput (OutputStream finalOut) throws IOException 
    {
    return new GZIPOutputStream (finalOut);
    }

public boolean abandonRecovery (boolean deleteOutput) throws IOException 
    {
    boolean             rv = false;
    try {
        if (expanding != null)
            { expanding.close (); }
        }
    finally
        {
        // State is cleared even if close throws. The return value tells whether the output file
        // was deleted.
        expanding = null;
        if (deleteOutput && outFile != null)
            { rv = outFile.delete (); }
        outFile = null;
        }
    return rv;
    }

}
