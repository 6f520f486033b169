/*
 * Checkpoints the current DB and passes true when any argument follows, which the synopsis
 * describes as DEFRAG'ing; with no DB it does nothing.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class DBCheckpoint extends SQLCmd {
  public String
  synopsis() {
    return "[...] - DB checkpoint, DEFRAG'ing if any args";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (null != db) db.checkpoint(line.hasMoreTokens());
  }
}
