/*
 * Executes one fixed SQL string given at construction and prints execute's result, ignoring any
 * arguments. Subclasses can override sql() to supply the statement, and the synopsis follows that
 * override.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class DBStmt extends SQLCmd {
  protected String sql;
  public DBStmt(String sql) {
    this.sql = sql;
  }
  protected String
  sql() {
    return sql;
  }
  public String
  synopsis() {
    return new StringBuffer("- execute: ").append(sql()).toString();
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    final int result = db.execute(sql());
    context.out.println(new StringBuffer(" result: ").append(result).toString());
  }
}
