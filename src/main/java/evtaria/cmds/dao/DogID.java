/*
 * Prints the next catalog ID from a fresh catalog tender. Since it runs through cmd, the shared
 * DAO must still be obtainable, so "DB" must be set in the context.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.diffengine.dao.HistorianDAO;

/** Shell command to generate the next catID.
 */
public class DogID extends DAOCmd {

  public String synopsis() {
    return "- generate next CatID";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

      int catID = catTender(dalbetec).nextCatID();
      dalbetec.out.println( new StringBuffer()
                         .append(" catID: ").append(catID) .toString() );
  }

}
