/*
 * Writes one generated buffer, sized by "pagelen" or PFake.LEN, to count consecutive page IDs
 * starting at firstPage. The first page ID serves both as the buffer's seed and as the owner of
 * every page written. The printed result is the sum of putPage's returns.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class PPut extends SQLCmd {
  public String
  synopsis() {
    return "firstPage [count] - put 4K or \"pagelen\" bulk bytes to firstPage [and subsequent]";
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
    int len = context.getNumber("pagelen", PFake.LEN).intValue();
    byte[] bulk = dsfac.TESTING().bulk(len, from);
    int result = 0;
    for (int end=from+count, to=from; to<end; ++to) { 
      // Every page here gets owner from, so PDel with the first page ID as owner targets the whole
      // run. Example: from 5 with count 2 writes pages 5 and 6, both owned by 5.
      result += dsfac.TESTING().putPage(to, from, bulk);
    }
    context.out.println(new StringBuffer(" result: ")
      .append(result).toString());
  }
}
