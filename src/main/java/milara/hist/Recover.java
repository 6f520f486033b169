/*
 * Command-line tool that rebuilds an output file with RecoveryMaster. The last argument is the
 * output path, and each earlier argument is read in order into the same recovery. If any step
 * throws before finishRecovery returns, abandonRecovery deletes the partial output. The exit code
 * is 0 on success and 1 on any failure.
 */
package milara.hist;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Recover {

public static void main (String[] args)
    {
    boolean         rv = false;

    try {
        if (args.length <= 1 || args.length > 3)
            { throw new IllegalArgumentException ("Needs 2 or 3 pathnames"); }
        final int   last = args.length - 1;

        RecoveryMaster  app = new RecoveryMaster ();
        app.setup (32768);
        app.startRecovery (new File (args [last]));
        try {
            for (int n = 0;  n < last;  n++)
                {
                InputStream   in = new FileInputStream (args [n]);
                try {
                    app.recoverStream (in);
                    }
                finally
                    { in.close (); }
                }
            app.finishRecovery ();
            // Clearing app marks success, so the finally abandons the recovery only when a stream
            // or finishRecovery threw.
            app = null;
            }
        finally
            {
            if (app != null)
                { app.abandonRecovery (true); }
            }

        rv = true;
        }
    catch (Throwable t)
        { t.printStackTrace (System.out); }
    System.exit (rv ? 0 : 1);
    }

}
