/*
 * Allots HashPages rows through the facade's testing API, one by default or the given count, and
 * prints the first page ID returned.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class PAllot extends SQLCmd {
  public String
  synopsis() {
    return "[count] - allot count/1 HashPages rows, displaying the page0 ID";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    DiffFacade dsfac = diffFacade(context, db);
    int count = 1;
    if (line.hasMoreTokens()) count = context.simpleNumber(line.nextToken()).intValue();
    // PFake uses this same return value as the first of count consecutive page IDs that it writes
    // with putPage.
    int result = dsfac.TESTING().allotPages(count);
    context.out.println(new StringBuffer(" result: ")
      .append(result).append(" is page0 ID").toString());
  }
}
