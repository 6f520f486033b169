/*
 * Runs the whole line text as a SQL query and dumps the ResultSet. The statement is closed in
 * finally, so it is released even if the query or dump fails.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;
import java.sql.Statement;

public class HSelect extends SQLCmd {
  public String
  synopsis() {
    return "... - execute a query, dumping the ResultSet";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    final Statement stmt = db.statement();
    try {
      final ResultSet result = stmt.executeQuery(line.text());
      dump(result, context.out);
    } finally {
      stmt.close();
    }
  }
}
