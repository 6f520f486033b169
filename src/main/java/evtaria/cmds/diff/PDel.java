/*
 * Removes pages by owner through the facade's testing API and prints the value removePages
 * returns. With no arguments it prints usage instead.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class PDel extends SQLCmd {
  public String
  synopsis() {
    return "owner - delete all pages with given owner";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(" ").append(synopsis()).toString());
      return;
    }
    DiffFacade dsfac = diffFacade(context, db);
    int result = 0;
    // The empty check above means a token is present here. Only this first token is used as the
    // owner, and any further tokens are ignored.
    if (line.hasMoreTokens()) {
      int owner = context.simpleNumber(line.nextToken()).intValue();
      result = dsfac.TESTING().removePages(owner);
    }
    context.out.println(new StringBuffer(" result: ")
      .append(result).toString());
  }
}
