package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.diffengine.dao.HistorianDAO;

/** Shell command to drop & renew tables via CatalogTender's and DAO's renew().
 */
public class DAORenew extends DAOCmd {

  public String synopsis() {
    return "- drop & renew tables using CatalogTender & DAO's renew()";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

      // Catalog tables are renewed before the DAO's tables; both calls drop what they held.
      catTender(dalbetec).renew();
      dao.renew();

      dalbetec.out.println( " ..renewed" );
  }

}
