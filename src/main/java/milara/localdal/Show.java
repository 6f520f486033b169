/*
 * Prints the stored history and every summary of each file argument to standard output, and never
 * creates a history. show walks the summary IDs with nextSummaryID and reuses one SummaryTransfer,
 * which fillSummary refills for each ID. Gather and Remove also use the see overloads, hex, tell
 * and fileSelector.
 */
package milara.localdal;

import com.tornetia.dal.local.LocalDAO;
import com.tornetia.dal.local.LocalSelector;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;

import java.io.File;

public class Show {

  public static void main(String[] args)
  {
    try {
      LocalDAO dao = new LocalDAO();
      
      for (int i1 = 0; i1 < args.length; ++i1)
        show(dao, false, new File(args[i1]));

    }
    catch (Throwable t0) { t0.printStackTrace(); }
  }

  
  /**
  * See all of the HistoryTransfer and SummaryTransfer instances for the given
  * file.
  **/
  public static void show(HistorianDAO dao, boolean create, File file)
  {
    if (!file.isFile()) return;

    try {
      LocalSelector selector = Show.fileSelector(file);
      HistoryTransfer history = dao.getHistory(selector, create);
      see(history);
      if (history == null) return;
      
      SummaryTransfer summary = new SummaryTransfer();      

      summary.historyID = history.historyID;
      
      // The first call passes null and true, later calls pass the previous ID and false, and the
      // loop stops when null comes back.
      for (Long summaryID = dao.nextSummaryID(summary.historyID, null, true) ;
            summaryID != null ;
            summaryID = dao.nextSummaryID(summary.historyID, summaryID, false) ) {
        summary.summaryID = summaryID;
        dao.fillSummary(summary);

        see(summary);
      }

    }
    catch (Throwable t0) { t0.printStackTrace(); }
  }
  
  /**
  * Output a HistoryTransfer.
  **/
  public static void see(HistoryTransfer history)
  {
    if (history == null) { tell("### History: --null--"); return; }

    tell("### History: " + history.historyID);
    tell("     digest: " + history.digestCode);
    tell("  summaries: " + history.summaryCount);
  }
  
  /**
  * Output a SummaryTransfer.
  **/
  public static void see(SummaryTransfer summary)
  {
    tell("-- " + Show.hex(summary.summaryID) + " " + summary.historyID);
    tell("    basis: " + Show.hex(summary.basisID));
    tell("   length: " + summary.lengthAttr);
    tell("    flags: " + summary.flagAttrs);
    int forkCount = summary.forkInfos.length;
    tell("    forks: " + forkCount);
    // Both arrays are indexed up to the length of forkInfos, so forkDiffs must be at least that
    // long.
    for (int i2 = 0; i2 < forkCount; ++i2) {
      see(i2, summary.forkInfos[i2]);
      see(i2, summary.forkDiffs[i2]);
    }
  }
  
  /**
  * Output a single ForkInfo.
  **/
  public static void see(int i1, ForkInfo info)
  {
    if (info == null) return;
    tell("     fork-" + i1 + ": " + info);

    Differences diffs = info.getDifferences();
    // Without a Differences object, only the count is printed.
    if (diffs == null)
      tell("      diffs: " + info.diffCount());
    else
      tell("      diffs: " + diffs);
  }

  public static void see(int i1, Differences diffs)
  {
    if (diffs == null) return;
    tell("    diffs-" + i1 + ": " + diffs);
  }

  /**
  * Uppercase hex form of the ID, or "null".
  **/
  public static String hex(Long id)
  {
    if (id == null) return "null";
    // toHexString treats the value as unsigned, e.g. 255 gives ff, shown as FF, while -1 gives
    // sixteen F digits.
    String hex = Long.toHexString(id.longValue());

    return hex.toUpperCase();
  }
  
  public static void tell(String msg)
  {
    // Every report line goes to standard output.
    System.out.println(msg);
  }

  public static LocalSelector fileSelector(File file)
  {
    // Gather and Remove build their history lookups through this as well.
    return new LocalSelector(file);
  }

}
