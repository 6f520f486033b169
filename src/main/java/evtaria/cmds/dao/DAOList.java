/*
 * For each file argument, looks up the file's catalog history, fetches the history record from the
 * DAO, and prints its ID, summary count and digest algorithm. It then walks the summary IDs in the
 * order the DAO returns them and prints each filled summary. Arguments that are not regular files,
 * and files with no history, get a one-line message and are skipped.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.facade.CatalogTender;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;

import java.io.File;

/** Shell command to use DAO's getHistory() and fillSummary()
 *  to list the persisted summaries of file histories.
 */
public class DAOList extends DAOCmd {

  public String synopsis() {
    return "pathname [...] - list histories for files";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    CatalogTender db = catTender(dalbetec);

    while ( cmdline.hasMoreTokens() ) {

      File current = new File( cmdline.nextToken() );

      if ( ! current.isFile() ) {
        dalbetec.out.println( new StringBuffer()
                           .append(" Not a file: ")
                           .append(current) .toString() );
      }
      
      else {

        dalbetec.out.println( new StringBuffer()
                           .append(" File: ").append(current) .toString() );

        // Passes catID 0, whereas DAOAdd passes a freshly generated catID.
        HistorySequence seq = db.filePast( current, 0 ); //..want all history...

        HistoryTransfer transfer = dao.getHistory(seq,false);

        if ( transfer==null ) {
          dalbetec.out.println( "  .. null" );
        }

        else {

          dalbetec.out.println( new StringBuffer()
                             .append("  .. ").append(transfer.historyID) .toString() );

          dalbetec.out.println( new StringBuffer()
                             .append("  .. ")
                             .append(transfer.summaryCount) 
                             .append(" items, digestCode: ")
                             .append(transfer.digestCode)
                             .append(" (").append(dao.digestName(transfer.digestCode)) 
                             .append(")") .toString() );

          //..repeat until no more ID: fill, display...

          SummaryTransfer summary = new SummaryTransfer();
          summary.historyID = transfer.historyID;

          // The first call passes a null ID with true; later calls pass the previous ID with
          // false. The loop ends when the DAO returns null.
          for ( Long sumID = dao.nextSummaryID( summary.historyID, null, true );
                sumID!=null;
                sumID = dao.nextSummaryID( summary.historyID, sumID, false ) ) {

            summary.summaryID = sumID;
            dao.fillSummary(summary);
            summarize(dalbetec,summary);
          };
          
          
        };
      };
    };
  }

}
