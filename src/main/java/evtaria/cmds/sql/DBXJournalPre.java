/*
 * Sets the DB's JournalPrecursor. With no arguments it installs Fwd, which prints a line to the
 * console before a hash is created or stored. Any argument installs a NilPrecursor in its place.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.journaling.JournalPrecursor;
import com.tornetia.dal.journaling.NilPrecursor;

import java.sql.SQLException;

public class DBXJournalPre extends SQLCmd {
  public String
  synopsis() {
    return "[off] - enable or disable a JournalPrecursor on the DB object";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      db.setPrecursor(new Fwd(context));
    } else {
      db.setPrecursor(new NilPrecursor());
    }
  }
  /**
   * Holds the command context so that each callback, whenever the DB makes it, writes to
   * context.out. pageCount, pageSize and dataLength are printed as they arrive.
   */
  public static class Fwd implements JournalPrecursor {
    private Dalbetec context;
    Fwd(Dalbetec context) {
      this.context = context;
    }
    public void
    beforeHashCreated(int pageCount, int pageSize) throws SQLException {
      context.out.println(new StringBuffer(" - Precursor before created: ")
        .append(pageCount).append(" pages of ").append(pageSize).append(" bytes").toString());
    }
    public void
    beforeHashStored(int dataLength) throws SQLException {
      context.out.println(new StringBuffer(" - Precursor before stored: ")
        .append(dataLength).append(" bytes").toString());
    }
  }
}
