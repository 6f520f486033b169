/*
 * Creates one test hash pager under a new ID and fills it with generated pages. fakeID reads the
 * largest ForkHashes unique ID and shifts it right by one; one is added to form the CatRev for a
 * persistable pager over an empty Differences set. The pager is configured, paged and persisted.
 * One bulk buffer is then stored as every page, and the pager ID and first-page ID are printed.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.CatRev;
import com.tornetia.dal.facade.DiffFacade;
import com.tornetia.dal.facade.HashPager;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.diffs.BulkDiffsThin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import evtaria.cmds.sql.SQLCmd;

public class HSAdd extends SQLCmd {
  public String
  synopsis() {
    return "[count [len]] - add a ForkHashes row, with count pages of len bytes each";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    DiffFacade dsfac = diffFacade(context, db);
    int count = 1;
    int len = 4096;
    // Both arguments are positional, so len can only be given after count; when absent they
    // default to 1 and 4096.
    if (line.hasMoreTokens()) count = context.simpleNumber(line.nextToken()).intValue();
    if (line.hasMoreTokens()) len = context.scaledNumber(line.nextToken()).intValue();
    // Example: a maximum HASH_UniqueID of 41 gives 41 >>> 1 = 20, so fakeID is 21.
    final int fakeID = fakeID(db) + 1;
    CatRev catRev = new CatRev(fakeID,0L,null);
    Differences empty = new BulkDiffsThin(10);
    HashPager pager = dsfac.persistablePager(catRev, 0, empty);
    pager.configure(0x10, 500, 499);
    pager.paging(0x1b, count);
    pager.persist();
    // The buffer is built after persist() and keyed by pager.pagerID(). The same array is then
    // written at indices 0 to count-1, so a count of 0 or less adds no pages.
    byte[] bulk = dsfac.TESTING().bulk(len, pager.pagerID());
    for (int ii=0; ii<count; ++ii) pager.addPage(ii, bulk);
    context.out.println(new StringBuffer(" result: ")
      .append(pager.pagerID()).append(" is pagerID, ")
      .append(pager.page0()).append(" is page0").toString());
  }
  private int
  fakeID(DB db) throws SQLException {
    int fakeID = -1;
    Statement stmt = db.statement();
    try {
      ResultSet rs = stmt.executeQuery("SELECT MAX(HASH_UniqueID) FROM ForkHashes");
      // MAX over an empty table yields SQL NULL, and getInt reports that as 0, so the new ID
      // becomes 1.
      rs.next();
      fakeID = rs.getInt(1);
      fakeID = fakeID >>> 1;
    } finally {
      stmt.close();
    }
    return fakeID;
  }
}
