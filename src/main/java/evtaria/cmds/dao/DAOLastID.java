/*
 * Shell command that prints the last diff ID reported by the DAO. It takes no arguments, and any
 * extra tokens are ignored.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.diffengine.dao.HistorianDAO;

/** Shell command to show DAO's lastDiffID()
 */
public class DAOLastID extends DAOCmd {

  public String synopsis() {
    return "- show DAO's lastDiffID()";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    int lastID = dao.lastDiffID();
    dalbetec.out.println( new StringBuffer()
                       .append(" lastDiffID: ").append(lastID) .toString() );
  }

}
