/*
 * Runs a query and stores its first row's first column in the context under the given key. The
 * remaining tokens are rejoined into the SQL text, and -1 is stored under the key before the query
 * runs.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class HSet extends SQLCmd {
  public String
  synopsis() {
    return "prop-name query... - execute a query, setting prop to row-1 col-1 of ResultSet";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    // Both a key and at least one SQL token are needed, so a single token prints usage.
    if (line.remaining() <= 1) {
      context.out.println(new StringBuffer(" usage: ")
        .append(line.text()).append(" ").append(synopsis()).toString());
      return;
    }
    final String key = line.nextToken();
    final StringBuffer sql = new StringBuffer();
    while (line.hasMoreTokens()) sql.append(line.nextToken()).append(" ");
    final Object nil = new Integer(-1);
    // Presetting -1 means the key still holds -1 if the query throws.
    context.set(key, nil);
    final Statement stmt = db.statement();
    try {
      ResultSet result = stmt.executeQuery(sql.toString());
      context.set(key, firstValue(result, nil));
    } finally {
      stmt.close();
    }
  }
  protected Object
  firstValue(ResultSet result, Object fallback) throws SQLException {
    final ResultSetMetaData meta = result.getMetaData();
    final int cols = meta.getColumnCount();
    if (cols < 1) return fallback;
    if (!result.next()) return fallback;
    final Object item = result.getObject(1);
    if (null == item) return fallback;
    return item;
  }
}
