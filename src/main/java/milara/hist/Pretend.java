/*
 * Command-line tool that runs a backup pass over each named file without keeping a real backup. It
 * gets the file's history, reads the encoding stream a SnarkiveBackupDirector gives for it,
 * optionally gzips that stream, and writes the bytes either to a file in the hist.out folder or to
 * a discarding sink. prepare must run before process, because process uses the historian,
 * director, shrink flag and output folder that prepare sets. On success the newest summary takes
 * the stream's attributes and is persisted and completed; if copying the stream fails,
 * revertHistory removes a summary the pass added.
 */
package milara.hist;

import com.tornetia.diffengine.api.BackupDirector;
import com.tornetia.diffengine.api.BackupInputStream;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.api.Rule;
import com.tornetia.diffengine.base.BasicHistorian;
import com.tornetia.diffengine.base.SnarkiveBackupDirector;
import com.tornetia.diffengine.rules.SizeRule;
import com.tornetia.diffengine.shrink.GZIPShrinkInputStream;

import ixmeza.io.FileForker;
import ixmeza.util.MacPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
* Run the Historian as though doing a backup, and snark a backup stream.<br>
* The actual snarked backup is either discarded or saved to a folder
* named by the "hist.out" property.
* <p>
Basic command-line switches:
<ul>
<li>-Dhist.out=SomeFolder  :: Where to save snark streams, if supplied.
<li>-Dhist.big=true      :: Don't gzip the snark stream.
<li>-Dhist.dao=SomeClass    :: Optional class name for HistorianDAO implementation.
<li>-Drule.size.kb=N     :: Size limit in KB for the size rule; negative for none.
</ul>
<p>
*/

public class Pretend  extends Common {
    
public static void main (String[] args)
    {
    try {
        // The forker factory is set from milara.forker before any file is read.
        FileForker.SetFactory (MacPlatform.selectFactoryName ("milara.forker"));
        // The constructor is private, so main is the only entry, and it runs prepare before any
        // process call.
        Pretend     app = new Pretend ();
        app.prepare ();
        for (int n = 0, end = args.length;  n < end;  n++)
            {
            File target = new File (args [n]);
            try {
                FileHistory hist = app.process (target);
                // After each file, the history and the summary getSummary(true) returns are
                // printed.
                if (hist != null)
                    { see (hist);  see (hist.getSummary (true)); }
                }
            catch (IOException e)
                { e.printStackTrace (); }
            }
        }
    catch (Throwable t)
        { t.printStackTrace(); }
    }

// ============================================================================
// DO IT

public boolean   DEBUG = true;                  // global debugging switch

private Historian        myHistorian;
private BackupDirector  myDirector;
/**
 * True unless hist.big is set, so gzip is on by default.
 */
private boolean         shrink;
/**
 * Null when hist.out is unset or does not name an existing directory; output is then discarded.
 */
private File            outDir;

private Pretend()
    {}

protected void prepare () throws Exception
    {
    myHistorian = new BasicHistorian ();
    myHistorian.configureDAO (newDAO ());
    
    myDirector = new SnarkiveBackupDirector ();
    myDirector.configureRules (getRules ());
    shrink = ! Boolean.getBoolean ("hist.big");
    
    String        outPath = System.getProperty ("hist.out", "");
    if (outPath.length() != 0)
        {
        outDir = new File (outPath);
        // A path that is not an existing directory is dropped without being created.
        if (! outDir.isDirectory())
            { outDir = null; }
        }
    }

private Rule[] getRules ()
    {
    Rule[]      rules;
    // Only index 1 is ever filled; the other three slots stay null when the array goes to
    // configureRules.
    rules = new Rule [4];
    // rule.size.kb defaults to 1024, giving a limit of 1024 × 1024 = 1048576 bytes. A negative
    // value leaves index 1 null, so no size rule is set.
    long  limit = Long.getLong ("rule.size.kb", 1024);
    if (limit >= 0)
        { rules [1] = new SizeRule (1024 * limit); }
    return rules;
    }

protected FileHistory process (File target) throws IOException 
    {
    if (! target.isFile())  { return null; }      // don't be fooled into opening a directory!
    
    FileHistory                 hist = obtainHistory (target);
    // The length before encoding, which lets revertHistory tell whether the pass added a summary;
    // 0 when there is no history.
    int                         base = (hist != null) ? hist.length() : 0;
    BackupInputStream     inBak = myDirector.getEncodingStream (target, hist);
    InputStream           in = inBak;
    if (shrink)
        { in = new GZIPShrinkInputStream (inBak, 32768); }
    // The output name joins the file name, the newest summary's ID in upper-case hex and .gz or
    // .snark. For example, report.txt with ID 26 and gzip on gives report.txt-1A.gz.
    long                        sur = hist.getSummary (true).getID ();
    String                      ext = shrink ? ".gz" : ".snark";
    String                      outName = target.getName () + "-" + hex (sur) + ext;
    
    long  actual = 0;
    try {
        // On an IOException the history is rolled back and the exception rethrown. The finally
        // closes the stream that was read, which is the gzip wrapper when shrinking.
        actual = processStream (in, outName);
        }
    catch (IOException ioe)
        { revertHistory (hist, base);  throw ioe; }
    finally
        { in.close(); }
    // Prints the length attribute the encoding stream reports beside the bytes actually read. With
    // gzip on, actual counts compressed bytes.
    describe (target, inBak.getAttr ("length"), actual);
    
    FileSummary         sum = hist.getSummary (true);
    // The stream's attributes are copied onto the newest summary before it is persisted and
    // completed.
    sum.addAttributes (inBak);
    sum.persist ();
    sum.complete ();
    return hist;
    }

protected long    processStream (InputStream in, String outName) throws IOException
    {
    // Output starts as a sink and stays one unless a file opens in outDir; a file that fails to
    // open also leaves the sink.
    OutputStream  out = new SinkOutputStream ();
    if (outDir != null)
        {
        try
            { out =  new FileOutputStream (new File (outDir, outName)); }
        catch (IOException ioe)
            {}
        }
    long  actual = 0;
    try {
        byte[]    buf = new byte [32768];
        int       len;
        // Reads to end of stream, writing each chunk and adding its length to the total that is
        // returned.
        while ((len = in.read (buf)) >= 0)
            {
            out.write (buf, 0, len);
            actual += len;
            }
        }
    finally
        { out.close(); }
    return actual;
    }

protected FileHistory  obtainHistory (File target) throws IOException
    {
    FileHistory  fh;
    // true is passed to getFileHistory here, unlike List and the cut tools, which pass false.
    fh = myHistorian.getFileHistory (testingSelector (target), true);
    if (fh != null && DEBUG) 
        { System.out.println (">> FileHistory original length: " + fh.length ()); }
    return fh;
    }

protected void  revertHistory (FileHistory hist, int base)
    {
    if (hist == null)  { return; }
    // Removes at most one summary, the newest, and only when the length grew past base; a failed
    // removal is ignored.
    if (hist.length () <= base)  { return; }        // nothing was added
    try {
        hist.getSummary (true).remove ();
        }
    catch (IOException ioe)
        {}
    }

public void describe (File target, Object projected, long actual)
    {
    tell ("## File: " + target);
    tell ("  projected: " + projected);
    tell ("     actual: " + actual);
    }

}
