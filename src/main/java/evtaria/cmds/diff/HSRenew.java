/*
 * Drops and recreates the facade's tables, named in the synopsis as DiffInfo, ForkHashes and
 * HashPages, through DiffFacade.renew. It then prints a confirmation and ignores any arguments.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class HSRenew extends SQLCmd {
  public String
  synopsis() {
    return "- drop & renew DiffFacade tables: DiffInfo, ForkHashes, HashPages";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    DiffFacade dsfac = diffFacade(context, db);
    dsfac.renew();
    context.out.println(" ..renewed");
  }
}
