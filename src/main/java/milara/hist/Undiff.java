/*
 * Command-line tool that feeds one or more snark-encoded backups, each plain or gzipped, in
 * argument order into a single Undiffer decoding stream that writes a file named undiff in the
 * output directory, then writes the Undiffer's finisher. open checks each file's first two bytes
 * to choose gzip or raw reading, and apply copies the file into the shared stream. An IOException
 * is printed and gives exit code 1; otherwise the code is 0.
 */
package milara.hist;

import com.tornetia.diffengine.snark.undiff.Undiffer;

import ixmeza.io.FileForker;
import ixmeza.util.MacPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 Rebuild an "undiff" file from one or more snark-encoded backups,
 each of which may be gzipped or not.
 The output goes in the directory named by the "out" property,
 or the current directory.
<p>
Example command-line:
    <br>
    java -Dout=/tmp  milara.hist.Undiff   old1.snark old2.snark diff.snark
<p>
*/

public class Undiff {

public static void main (String[] args)
    {
    // Factory resolving is turned on before the forker factory is chosen from the forker property.
    final boolean     SMART_FORKER = true;
    final int           BUFSIZE = 32*1024;
    // Both flags are false unless the system property of that name is set to true.
    final boolean       unique = Boolean.getBoolean ("unique");
    final boolean       verbose = Boolean.getBoolean ("verbose");
    
    MacPlatform.setFactoryResolving (SMART_FORKER);
    FileForker.SetFactory (MacPlatform.selectFactoryName ("forker"));
    if (verbose)
        { tell ("## FileForker: " + FileForker.GetFactory ()); }
    
    Undiffer      undiffer = new Undiffer ();
    undiffer.setVerbose (verbose);
    undiffer.configureNameRecovery (false, unique);
    // out defaults to the user.dir property, the working directory.
    String        dirname = System.getProperty ("out", System.getProperty ("user.dir") );

    int           exitVal = 1;
    try {
        decodeAll (undiffer, args, new File (dirname), new byte[BUFSIZE]);
        exitVal = 0;
        }
    catch (IOException ioe)
        { explain (ioe); }
    System.exit (exitVal);
    }

public static void decodeAll (Undiffer undiffer, String[] args, File outDir, byte[] buffer) throws IOException 
    {
    // The decoding stream is closed in finally whatever happens, and the finisher is written only
    // after every input has been applied.
    OutputStream  baseOut = undiffer.getDecodingStream (new File (outDir, "undiff"));
    try {
        for (int idx = 0;  idx < args.length;  idx++)
            {
            String          path = args [idx];
            InputStream   in = open (path);
            apply (in, baseOut, buffer);
            }
        byte[]  finisher = undiffer.getFinisher();
        baseOut.write (finisher);
        }
    finally 
        { baseOut.close (); }
    }

private static InputStream  open (String path) throws IOException
    {
    byte[]        gzipMagic = new byte [2];
    InputStream   in = new FileInputStream (path);
    // On an IOException the file is closed before the exception is rethrown, so it is not left
    // open.
    try {
        PushbackInputStream   pin = new PushbackInputStream (in, gzipMagic.length);
        // A single read must return both bytes; a shorter result, such as from a one-byte file, is
        // an error.
        int               maglen = pin.read (gzipMagic);
        if (maglen != gzipMagic.length) { throw new IOException ("Can't read magic"); }
        // The bytes are pushed back so the caller reads the file from its first byte.
        pin.unread (gzipMagic);
        // 0x1F 0x8B is the gzip header signature. Matching files are decompressed with a 32 KB
        // buffer; others are read raw.
        boolean     zipped = (gzipMagic[0] == (byte)0x1F) && (gzipMagic[1] == (byte)0x8B);
        if (zipped)
            { return new GZIPInputStream (pin, 32*1024); }
        return pin;
        }
    catch (IOException ioe)
        { in.close (); throw ioe; }
    }

/**
 * Copies to end of stream and closes the input in every case. A read or write failure is printed
 * and rethrown.
 */
public static void apply (InputStream deltaSrc, OutputStream baseOut, byte[] buffer) throws IOException 
    {
    int           len;
    try {
        while (true)
            {
            len = deltaSrc.read (buffer);
            if (len < 0)  { break; }
            baseOut.write (buffer, 0, len);
            }
        }
    catch (IOException ioe)
        { explain (ioe); throw ioe; }
    finally 
        { deltaSrc.close (); }
    }

public static void tell (String str)
    { System.out.println (str); }
/**
 * Goes to standard error, while tell writes to standard output.
 */
public static void  explain (Throwable t)
    { t.printStackTrace (System.err); }

}
