/*
 * Shared helpers for the hist command-line tools. They build a HistorianDAO from a class name by
 * reflection, wrap a target file in a LocalSelector, and print histories, summaries, forks and
 * differences to standard output. The printing methods nest: show walks a history's summaries,
 * see(FileSummary) prints one summary and calls see(int, ForkInfo) for each fork, and every line
 * goes through tell. The only shared state is two constants.
 */
package milara.hist;

import com.tornetia.dal.local.LocalSelector;
import com.tornetia.diffengine.api.BackupAttributes;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.HistorianDAO;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
* Many of the Hist experimental commands use this Common class.
* @see com.tornetia.diffengine.dao.HistorianDAO
*/
public class Common {

/**
 * Printed in place of a basis summary when there is none or it can't be read.
 */
private static final String nothing = "none";

public static HistorianDAO newDAO ()
    {
    String  name;
    // The hist.dao system property picks the implementation; when it is unset, the local DAO class
    // is used.
    name = System.getProperty ("hist.dao", "com.tornetia.dal.local.LocalDAO");
    return newDAO (name);
    }
    
public static HistorianDAO newDAO (String className)
    {
    String  note, name = className;
    try 
        {
        // Loads the class by name and calls its no-argument constructor. A class that is not a
        // HistorianDAO fails the cast with a ClassCastException, which the Throwable branch
        // catches.
        Class  dc = Class.forName (name);
        return (HistorianDAO) dc.newInstance ();
        }
    catch (ClassNotFoundException e)
        { note = "Class not found: "; }
    catch (InstantiationException e)
        { note = "Can't be abstract: "; }
    catch (IllegalAccessException e)
        { note = "No public constructor(): "; }        
    catch (Throwable e)
        { note = "Caught " + e.getClass().getName() + ": " + e.getMessage() + ": "; }
    // Every failure becomes an Error whose message joins the cause note and the class name, so a
    // caller gets either a DAO or an unchecked failure, never null.
    throw new Error (note + name);
    }

/**
 * Each call makes a new LocalSelector for the file, which the tools pass to getFileHistory.
 */
public static HistorySequence testingSelector (File target)
    { return new LocalSelector (target); }


public static void show (FileHistory hist)
    {
    try {
        // The header is printed before the null check, so a missing history still shows as a line.
        see (hist);
        if (hist == null) { return; }
        // Starts at the summary getSummary(false) returns and follows nextSummary(false) until it
        // yields null.
        for (FileSummary sum = hist.getSummary (false); 
            (sum != null); sum = sum.nextSummary (false))
            { see (sum); }
        }
    catch (Throwable t)
        { t.printStackTrace(); }
    }


public static void see (FileHistory hist)
    {
    tell ("### FileHistory: " + hist);
    if (hist == null) { return; }
    String      alg = "UNKNOWN";
    try {
        // Only the digest's algorithm name is used; if the history can't create a digest, UNKNOWN
        // is printed.
        MessageDigest dig = hist.newDigest (true);
        alg = dig.getAlgorithm ();
        }
    catch (NoSuchAlgorithmException e)
        {}
    tell ("     digest: " + alg);
    tell ("  summaries: " + hist.length());
    }

public static void brief (FileSummary sum)
    { tell ("-- " + sum.toString() + " " + sum.getHistory()); }

public static void see (FileSummary sum)
    {
    brief (sum);
    Object basis = nothing;
    try {
        // A null basis and an IOException both print as none.
        basis = sum.basisSummary ();
        if (basis == null) { basis = nothing; }
        }
    catch (IOException e)
        {}
    tell ("    basis: " + basis);
    BackupAttributes  attr = sum.getAttributes ();
    tell ("   length: " + attr.getAttr ("length") );
    tell ("    flags: " + trueFlags (attr));
    int forks = sum.forks ();
    tell ("    forks: " + forks);
    // Forks are indexed from 0 to forks()-1; see skips any index whose ForkInfo is null.
    for (int n = 0; n < forks; n++)
        { see (n, sum.getForkInfo (n)); }
    }

/**
 * trueFlags checks only these four names, in this order.
 */
private static final String  flagNames[] =
     { "completed", "differential", "mergeable", "sequential" };

/**
 * Returns the true flags as a space-separated list in flagNames order. For example, completed and
 * sequential true gives "completed sequential"; no true flags gives an empty string.
 */
public static String trueFlags (BackupAttributes attr)
    {
    StringBuffer  buf = new StringBuffer();
    for (int idx = 0; idx < flagNames.length; idx++)
        {
        String flag = flagNames [idx];
        if (attr.isTrue (flag))
            { buf.append (flag).append (" "); }
        }
    // trim drops the space appended after the last name.
    return buf.toString().trim();
    }

public static void brief (int index, ForkInfo fork)
    {
    if (fork == null)
        { tell ("     fork-" + index + ": null"); }
    else
        {
        tell ("     fork-" + index + ": "
            + fork.length() + " bytes, in " +
            fork.blocks() + " blocks of " + fork.blockSize() + " bytes");
        }
    }

public static void see (int index, ForkInfo fork)
    {
    if (fork == null) { return; }
    brief (index, fork);
    // A fork without a Differences object reports only diffCount. A fat one reports its digest
    // size, and any other reports its occupied slots.
    Differences  diffs = fork.getDifferences ();
    if (diffs == null)
        { tell ("      diffs: " + fork.diffCount()); }
    else if (diffs.isFat ())
        { tell ("      diffs: " + diffs.size() + " " +
            diffs.digestSize() + "-byte digests, class: " + diffs.getClass().getName() ); }
    else
        { tell ("      diffs: " + diffs.size() + " occupied slots, class: " +
            diffs.getClass().getName ()); }
    }

public static void see (int index, Differences diffs)
    {
    if (diffs == null) { return; }
    tell ("    diffs-" + index + ": " + diffs.size() + " of " + diffs.slots () +
        ", class: " + diffs.getClass().getName () );
    }

/**
 * Upper-case hex without leading zeros, so 255 gives FF. A negative value prints as 16 digits of
 * its two's complement.
 */
public static String hex (long num)
    { return Long.toHexString (num).toUpperCase(); }

public static void tell (String str)
    { System.out.println (str); }
}
