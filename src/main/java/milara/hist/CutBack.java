/*
 * Command-line tool that loads each named file's history and removes every summary that
 * removableSummaries returns for a keep count. It prints the history first and the remaining
 * length after.
 */
package milara.hist;

import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.base.BasicHistorian;

import java.io.File;
import java.io.IOException;

/**
Removes the removable summaries from each named file's history.
<p>
An optional first argument of the form -n sets the number passed to removableSummaries();
the default is 5.
<p>
*/

public class CutBack  extends Common {

public static void main (String[] args)
    {
    int       left = 0;
    int       keep = 5;
    if (args.length == 0) { return; }
    // A leading dash argument is read as the keep count. For example, -3 parses as -3 and the sign
    // flip below makes it 3. If it doesn't parse, as with -x, it stays a path and keep stays 5.
    if (args[left].startsWith ("-")) 
        {
        try {
            keep = Integer.parseInt (args[left]);
            left++;
            }
        catch (NumberFormatException e)
            {}
        }
    if (keep < 0) { keep = -keep; }                                 
    
    try {
        Historian hist = new BasicHistorian ();
        // List inherits newDAO from Common, so this is the same reflective lookup the other tools
        // use.
        hist.configureDAO (List.newDAO ());
        
        for (int n = left, end = args.length;  n < end;  n++)
            {
            File target = new File (args [n]);
            try {
                // An IOException on one file is printed, and the loop moves on to the next file.
                prune (hist.getFileHistory (testingSelector (target), false), keep);
                }
            catch (IOException e)
                { e.printStackTrace (); }
            }
        }
    catch (Throwable t)
        { t.printStackTrace(); }
    }

protected static void  prune (FileHistory hist, int keep) throws IOException
    {
    if (hist == null) { return; }
    see (hist);
    // The summaries are listed and removed in array order.
    FileSummary  sums [] = hist.removableSummaries (keep);
    tell ("  removable: " + sums.length);
    for (int n = 0; n < sums.length; n++)
        {
        FileSummary  sum = sums [n];
        brief (sum);
        sum.remove ();
        }
    tell ("  remaining: " + hist.length());
    }

}
