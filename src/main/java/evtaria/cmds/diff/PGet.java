/*
 * Reads pages by ID through the facade's testing API, starting at the given ID and continuing for
 * count consecutive IDs. Each page is printed as rendered by Cmd.visible, and count defaults to 1.
 */
package evtaria.cmds.diff;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class PGet extends SQLCmd {
  public String
  synopsis() {
    return "[pageID [count]] - get page with ID, and subsequent pages for count";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(" firstRowID [count]").toString());
      return;
    }
    DiffFacade dsfac = diffFacade(context, db);
    int count = 1;
    int from = context.simpleNumber(line.nextToken()).intValue();
    if (line.hasMoreTokens()) count = context.simpleNumber(line.nextToken()).intValue();
    // Example: from 7 with count 3 reads pages 7, 8 and 9. A count of 0 or less prints nothing.
    for (int

    end=from+count, pn=from; pn<end; ++pn) {
      byte[] bulk = dsfac.TESTING().getPage(pn);
      context.out.print(new StringBuffer(" ").append(pn).append(": ").toString());
      context.out.println(Cmd.visible(bulk, 0x10));
    }
  }
}
