/*
 * Executes the whole line text as one SQL statement and prints the integer returned by db.execute.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class HUpdate extends SQLCmd {
  public String
  synopsis() {
    return "... - execute the SQL statement";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    final int result = db.execute(line.text());
    context.out.println(new StringBuffer(" result: ").append(result).toString());
  }
}
