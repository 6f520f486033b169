/*
 * Loads a hash pager by unique ID with DiffFacade.hashLoad and prints its pager and first-page
 * IDs. It then prints each page from 0 up to pageCount-1 as rendered by Cmd.visible. Only the
 * first token is read, and further tokens are ignored.
 */
package evtaria.cmds.diff;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;
import com.tornetia.dal.facade.HashPager;

import evtaria.cmds.sql.SQLCmd;

public class HSLoad extends SQLCmd {
  public String
  synopsis() {
    return "hashID - list the hash whose unique ID is hashID";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(" ").append(synopsis()).toString());
      return;
    }
    DiffFacade dsfac = diffFacade(context, db);
    int pagerID = context.simpleNumber(line.nextToken()).intValue();
    HashPager pager = dsfac.hashLoad(pagerID);
    context.out.println(new StringBuffer(" result: ")
      .append(pager.pagerID()).append(" is pagerID, ")
      .append(pager.page0()).append(" is page0").toString());
    // pageCount() is read once, so end is fixed before any page is loaded.
    for (int pn=0, end=pager.pageCount(); pn<end; ++pn) {
      byte[] bulk = pager.loadPage(pn);
      context.out.print(new StringBuffer("  ")
        .append(pn).append(": ").toString());
      context.out.println(Cmd.visible(bulk, 0x10));
    }
  }
}
