package milara.localdal;

import com.tornetia.dal.local.LocalDAO;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;

import java.io.File;

/**
* Remove the SummaryTransfers before the summary ID specified by the system
* property "before", for each of the given file arguments.
**/
public class Remove {

  public static void main(String[] args)
  {
    try {
      LocalDAO dao = new LocalDAO();      
      Long beforeID = getID("before");

      for (int i1 = 0; i1 < args.length; ++i1)
        remove(dao, beforeID, new File(args[i1]));

    }
    catch (Throwable t0) { t0.printStackTrace(); }
  }

  /**
  * Parse the hex system property with the given key, or 0.
  **/
  public static Long getID(String key)
  {
    try {
      // The value is read as hex. Without the property it is 0, so only negative IDs are removed.
      return Long.valueOf(System.getProperty(key, "0"), 16);
    }
    catch (NumberFormatException nfx) {}
    // An unparsable value also gives 0.
    return new Long(0L);
  }


  public static void remove(HistorianDAO dao, Long beforeID, File file)
  {
    if (!file.isFile()) return;

    try {
      // create is false, so a file without a history is never given one here.
      HistoryTransfer history = dao.getHistory(Show.fileSelector(file), false);
      if (history == null) return;
      
      final Object historyID = history.historyID;
      
      // Always take the first remaining summary, since earlier ones are removed.
      for ( Long summaryID = dao.nextSummaryID(historyID, null, true) ;
            summaryID != null ;
            summaryID = dao.nextSummaryID(historyID, null, true) ) {
        // The comparison is signed. Removal stops at the first remaining summary at or past
        // beforeID, and later ones are not examined.
        if (summaryID.longValue() >= beforeID.longValue()) break;
        dao.remove(historyID, summaryID);
        removed(historyID, summaryID);
      }
    }
    catch (Throwable t0) { t0.printStackTrace(); }
  }


  public static void removed(Object historyID, Long summaryID)
  {
    Show.tell("Removed: " + Show.hex(summaryID) + " " + historyID);
  }

}
