/*
 * Writes count generated pages for an owner. It builds one bulk buffer from the context number
 * "pagelen", falling back to LEN, and seeds it with the owner. It allots count pages, writes the
 * buffer to each with putPage, and prints the sum of putPage's returns.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class PFake extends SQLCmd {
  public String
  synopsis() {
    return "[count owner] - add count pages with owner, pageLen=4K or \"pagesize\"";
  }
  /**
   * This is the default page length shared with PPut, which reads it as PFake.LEN.
   */
  protected static Integer LEN = new Integer(4096);
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(synopsis()).toString());
      return;
    }
    DiffFacade dsfac = diffFacade(context, db);
    // Count and owner are both read. Each check proves that the next token is present.
    int count = context.simpleNumber(line.nextToken()).intValue();
    // Stops with usage when count was given but owner was not.
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(synopsis()).toString());
      return;
    }
    int owner = context.simpleNumber(line.nextToken()).intValue();
    int len = context.getNumber("pagelen", LEN).intValue();
    byte[] bulk = dsfac.TESTING().bulk(len, owner);
    int page = dsfac.TESTING().allotPages(count);
    int result = 0;
    // Example: if allotPages returns 100 and count is 3, pages 100, 101 and 102 are written.
    for (int end = page+count; page<end; ++page) {
      result += dsfac.TESTING().putPage(page, owner, bulk);
    }
    context.out.println(new StringBuffer(" result: ")
      .append(result).append(" inserted").toString());
  }
}
