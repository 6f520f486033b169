/*
 * Shell command that deletes, in order, each diff ID given as an argument through the DAO. Each
 * token is parsed with simpleNumber and narrowed to int before deletion.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.diffengine.dao.HistorianDAO;

/** Shell command to delete diffID's via DAO's deleteDiffID()
 */
public class DAODeleteID extends DAOCmd {

  public String synopsis() {
    return "[diffID ...] - delete diffID's using DAO's deleteDiffID()";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    while ( cmdline.hasMoreTokens() ) {

      Long diffID = dalbetec.simpleNumber(cmdline.nextToken());
      dao.deleteDiffID(diffID.intValue());
    };

  }
}
