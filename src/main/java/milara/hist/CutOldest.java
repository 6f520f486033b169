/*
 * Command-line tool that removes one summary from each named file's history: the one getSummary
 * returns for the newest flag, which is false here. It prints the history and that summary,
 * removes the summary, then prints the history again so the change in length shows.
 */
package milara.hist;

import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.base.BasicHistorian;

import java.io.File;
import java.io.IOException;

public class CutOldest  extends Common {

public static void main (String[] args)
    { chop (args, false); }
public static void chop (String[] args, boolean newest)
    {
    try {
        Historian hist = new BasicHistorian ();
        hist.configureDAO (newDAO ());
        
        // A failure on one file is printed, and the remaining files are still processed.
        for (int n = 0, end = args.length;  n < end;  n++)
            {
            File target = new File (args [n]);
            try {
                chop (hist.getFileHistory (testingSelector (target), false), newest);
                }
            catch (IOException e)
                { e.printStackTrace (); }
            }
        }
    catch (Throwable t)
        { t.printStackTrace(); }
    }

protected static void  chop (FileHistory hist, boolean newest) throws IOException
    {
    if (hist == null) { return; }
    FileSummary sum = hist.getSummary (newest);
    // A history with no summary is reported and left unchanged.
    if (sum == null)
        { tell ("## No summary: " + hist); return; }
    see (hist);
    see (sum);
    sum.remove ();
    see (hist);
    }

}
