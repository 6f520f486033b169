/*
 * Dumps every row of each named table, printing a header before each. A context value
 * "list.<table>" replaces the token, so "list.ForkHashes" set to "ForkHashes ORDER BY 1" runs
 * "SELECT * FROM ForkHashes ORDER BY 1".
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;
import java.sql.Statement;

public class List extends SQLCmd {
  public String
  synopsis() {
    return "[tables...] - list rows in tables, using \"list.*\" aliases if they exist";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (line.empty()) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(" ").append(synopsis()).toString());
      return;
    }
    final Statement stmt = db.statement();
    try {
      while (line.hasMoreTokens()) {
        String table = line.nextToken();
        final Object alias = context.get(new StringBuffer("list.").append(table).toString());
        if (null != alias) table = alias.toString();
        final ResultSet result = stmt.executeQuery(new StringBuffer("SELECT * FROM ").append(table).toString());
        // The header shows the alias text, not the token typed.
        context.out.println(new StringBuffer("---- ").append(table).append(" ----").toString());
        dump(result, context.out);
        // One Statement serves every table, and each ResultSet is closed before the next query
        // runs.
        result.close();
      }
    } finally {
      stmt.close();
    }
  }
}
