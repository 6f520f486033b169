/*
 * Shell command that allots HashPages rows through the DB_DAO facade's testing interface and
 * prints the returned page0 ID. The count defaults to 1 when no argument is given.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB_DAO;
import com.tornetia.dal.facade.DiffFacade;
import com.tornetia.diffengine.dao.HistorianDAO;

/** Shell command to allot HashPages rows via the DB_DAO facade's allotPages()
 */
public class DAOAllot extends DAOCmd {

  public String synopsis() {
    return "[count] - allot count/1 HashPages rows, displaying the page0 ID";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    int page0 = 0;

    // For a DAO that is not a DB_DAO, nothing is allotted and the command prints page0 ID 0.
    if ( dao instanceof DB_DAO ) {

      DiffFacade diffFac = ((DB_DAO) dao).getFacade();

      int count = 1;
      if ( cmdline.hasMoreTokens() ) {
        count = dalbetec.simpleNumber(cmdline.nextToken()).intValue();
      };

      page0 = diffFac.TESTING().allotPages(count);
    };

    dalbetec.out.println( new StringBuffer()
                       .append(" page0 ID: ").append(page0) .toString() );
  }

}
