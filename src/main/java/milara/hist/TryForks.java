/*
 * Experimental tool that makes a new summary in the history of the file named trial-tryforks.fake,
 * changes its fork info from the arguments, then persists and completes it. Each argument's
 * absolute value picks a fork: -2 clears fork 2 by storing null, and 3 stores a ForkInfo built
 * with 103. After each change every fork is listed.
 */
package milara.hist;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.base.BasicHistorian;

import java.io.File;
import java.io.IOException;

/**
Creates a new FileSummary and sets fork info for each numeric argument;
an argument starting with "-" clears that fork instead.
*/

public class TryForks  extends Common {

public static void main (String[] args)
    {
    try {
        Historian hist = new BasicHistorian ();
        hist.configureDAO (newDAO ());

        FileSummary     summ = hist.getFileHistory (testingSelector (new File ("trial-tryforks.fake")), true).newSummary ();
        see (summ);
        
        for (int n = 0, end = args.length;  n < end;  n++)
            {
            String          arg = args [n];
            boolean       remove = arg.startsWith ("-");
            // A non-numeric argument throws NumberFormatException into the outer handler, so the
            // summary is then neither persisted nor completed.
            int             fork = number (arg);
            try {
                fork (summ, fork, remove);
                }
            catch (IOException ioe)
                { ioe.printStackTrace (); }
            }
        summ.persist ();
        summ.complete ();
        }
    catch (Throwable t)
        { t.printStackTrace (); }
    }

private static int  number (String arg)
    { return  Math.abs (Integer.parseInt (arg)); }

public static void  fork (FileSummary summ, int fork, boolean remove) throws IOException
    {
    if (remove)
        { summ.addForkInfo (fork, null); }
    else
        { summ.addForkInfo (fork, new ForkInfo (100 + fork)); }
    forked (summ);
    }

public static void  forked (FileSummary summ)
    {
    int     forks = summ.forks ();
    tell ("    forks: " + forks);
    // Lists forks 0 to forks()-1 through brief, which prints null for cleared ones.
    for (int n = 0; n < forks; n++)
        { brief (n, summ.getForkInfo (n)); }
    }

}
