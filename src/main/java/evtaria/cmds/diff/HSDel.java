/*
 * Deletes hashes by unique ID through the facade's testing API and prints the number of pages
 * removed for each ID. With no arguments it prints usage and touches nothing.
 */
package evtaria.cmds.diff;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import evtaria.cmds.sql.SQLCmd;

public class HSDel extends SQLCmd {
  public String
  synopsis() {
    return "hashID ... - delete hash(es) whose unique ID is hashID, along with their pages";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(" ").append(synopsis()).toString());
      return;
    }
    DiffFacade dsfac = diffFacade(context, db);
    // IDs are handled one at a time, so an exception on a later ID leaves the earlier deletions
    // done.
    while (line.hasMoreTokens()) {
      int hashID = context.simpleNumber(line.nextToken()).intValue();
      int unpages = dsfac.TESTING().hashDel(hashID);
      context.out.println(new StringBuffer(" removed: ")
        .append(unpages).append(" pages with ").append(hashID).toString());
    }
  }
}
