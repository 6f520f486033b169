/*
 * Command-line tool that prints, for each named file, its history and each summary with its forks
 * and differences through Common.show. An IOException on one file is printed, and the rest still
 * run.
 */
package milara.hist;

import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.base.BasicHistorian;

import java.io.File;
import java.io.IOException;

public class List  extends Common {

public static void main (String[] args)
    {
    try {
        Historian hist = new BasicHistorian ();
        hist.configureDAO (newDAO ());
        
        for (int n = 0, end = args.length;  n < end;  n++)
            {
            File target = new File (args [n]);
            try {
                // false is passed to getFileHistory here; Pretend and TryForks pass true.
                show (hist.getFileHistory (testingSelector (target), false));
                }
            catch (IOException e)
                { e.printStackTrace (); }
            }
        }
    catch (Throwable t)
        { t.printStackTrace(); }
    }

}
