/*
 * Runs as a SQL query the line text after the pattern given at construction, extracted by
 * textAfter, and prints the ResultSet through dump.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;
import java.sql.Statement;

public class HAnyQuery extends SQLCmd {
  protected String pat;
  public String
  synopsis() {
    return new StringBuffer("[...] - everything after ").append(pat)
      .append(" is run as a SQL Query statement").toString();
  }
  public HAnyQuery(String pat) {
    this.pat = pat;
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    final String text = textAfter(pat, line.text());
    final Statement stmt = db.statement();
    try {
      final ResultSet result = stmt.executeQuery(text);
      dump(result, context.out);
    } finally {
      stmt.close();
    }
  }
}
