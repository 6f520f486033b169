/*
 * Runs two SQL statements in one execute call. The first sets the write delay to 0 and the second
 * sets it to the argument, 10 by default, and execute's result is printed.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class DBFlush extends SQLCmd {
  public String
  synopsis() {
    return "[write_delay] - flush, then set write-delay, default 10";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    String delay = "10";
    if (line.hasMoreTokens()) delay = line.nextToken();
    final int result = db.execute(
      new StringBuffer("SET WRITE_DELAY 0;SET WRITE_DELAY ").append(delay).toString());
    context.out.println(new StringBuffer(" result: ").append(result).toString());
  }
}
