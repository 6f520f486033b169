/*
 * Removes summaries from one file's history. The first argument must be an existing regular file;
 * its history is looked up through the catalog, and each remaining argument is removed as a
 * summary ID, with no confirmation. An empty command line, a non-file or a file with no history
 * prints a message and returns before anything is removed.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;

import java.io.File;

/** Shell command to use DAO's remove() on summaries of a file's history.
 */
public class DAORemove extends DAOCmd {

  public String synopsis() {
    return "pathname [sumID ...] - remove summaries from file's history";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    if ( cmdline.empty() ) {
      dalbetec.out.println( new StringBuffer()
                         .append(" usage: ").append(cmdline.text())
                         .append(" ").append(synopsis()) .toString() );
      return;
    };

    File current = new File( cmdline.nextToken() );

    if ( ! current.isFile() ) {
      dalbetec.out.println( new StringBuffer()
                         .append(" Not a file: ").append(current) .toString() );
      return;
    };

    HistorySequence seq = catTender(dalbetec).filePast(current,0);

    HistoryTransfer transfer = dao.getHistory(seq,false);

    if ( transfer==null ) {
      dalbetec.out.println( new StringBuffer()
                         .append(" No history for: ").append(current) .toString() );
      return;
    };

    while ( cmdline.hasMoreTokens() ) {

      // IDs are removed in the given order; an exception from parsing or removal stops the loop,
      // and the remaining IDs stay untouched.
      Long sumID = dalbetec.simpleNumber(cmdline.nextToken());

      //..no confirmation...
      dao.remove( transfer.historyID, sumID );
    };

  }

}
