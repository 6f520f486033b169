/*
 * Closes the current DB's connection without a shutdown; a null DB makes the command do nothing.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class DBClose extends SQLCmd {
  public String
  synopsis() {
    return "- close DB Connection, no shutdown";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (null != db) db.close();
  }
}
