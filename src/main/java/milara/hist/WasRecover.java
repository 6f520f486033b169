/*
 * Command-line tool that opens every argument but the last as an input stream and hands them, with
 * the last as the output file, to a WasRecoveryProto once prepareForRecovery succeeds. The inputs
 * are closed whether recovery succeeds or throws. The exit code is 0 on success and 1 on any
 * failure.
 */
package milara.hist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
Recovers a snarkive file (backup or differential)
from a backup snark and maybe a differential snark.
The last argument names the output file.
<p>
Example command-line:
    <br>java milara.hist.WasRecover  first.gz  second.gz   outfile.zip
<p>
*/

public class WasRecover {

public static void main (String[] args)
    {
    boolean         rv = false;

    try {
        // Accepts two or three arguments: one or two inputs plus the output.
        if (args.length <= 1 || args.length > 3)
            { throw new IllegalArgumentException ("Needs 2 or 3 pathnames"); }
        File      out = new File (args [args.length - 1]);
        InputStream[] ins = openInputs (args);

        try {
            WasRecoveryProto    proto = new WasRecoveryProto ();
            // A false return from prepareForRecovery becomes an IOException, so the exit code is
            // 1.
            if (! proto.prepareForRecovery ()) { throw new IOException ("Failed to prepare"); }
            proto.recover (ins, out);
            }
        finally
            { closeInputs (ins); }
        rv = true;
        }
    catch (Throwable t)
        { t.printStackTrace (System.out); }
    System.exit (rv ? 0 : 1);
    }

private static InputStream[]    openInputs (String[] args)  throws IOException
    {
    // One slot per input. If an open fails, the streams already opened are closed and the
    // exception is rethrown.
    InputStream[] ins = new InputStream [args.length - 1];
    try {
        for (int n = 0; n < ins.length; n++)
            { ins [n] = new FileInputStream (args [n]); }
        }
    catch (IOException ioe)
        { closeInputs (ins);  throw ioe; }
    return ins;
    }

private static void closeInputs (InputStream[] ins)
    {
    for (int n = 0; n < ins.length; n++)
        {
        InputStream   in = ins [n];
        // Slots left null by a failed open are skipped, and close errors are ignored so that every
        // stream still gets closed.
        if (in == null) { continue; }
        try {
            in.close ();
            }
        catch (IOException ioe)
            {}
        }
    }

}
