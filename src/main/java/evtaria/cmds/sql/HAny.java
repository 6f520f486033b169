/*
 * Runs as a SQL update the line text after the pattern given at construction, extracted by
 * textAfter, and prints execute's integer result.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class HAny extends SQLCmd {
  /**
   * The command pattern that textAfter searches for; the synopsis names it as well.
   */
  protected String pat;
  public String
  synopsis() {
    return new StringBuffer("[...] - everything after ").append(pat)
      .append(" is run as a SQL update sentence").toString();
  }
  public HAny(String pat) {
    this.pat = pat;
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    final String text = textAfter(pat, line.text());
    int result;
    result = db.execute(text);
    context.out.println(new StringBuffer(" result: ").append(result).toString());
  }
}
