/*
 * Reads the JDBC URL from the DB metadata and drops everything up to and including "hsqldb:". It
 * parses the rest as a java.net.URI and prints that URI with its path, scheme and authority.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.net.URI;

public class DBXPath extends SQLCmd {
  public String
  synopsis() {
    return "[...] - print DB's URL path element";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    final URI uri = asURI(db.getMetaData().getURL());
    context.out.println(new StringBuffer(" DB URI: ").append(uri).toString());
    context.out.println(new StringBuffer("   path: ").append(uri.getPath()).toString());
    context.out.println(new StringBuffer(" scheme: ").append(uri.getScheme()).toString());
    context.out.println(new StringBuffer("   auth: ").append(uri.getAuthority()).toString());
  }
  private URI
  asURI(String urlStr) throws Exception {
    final String hsqldb = "hsqldb:";
    // Example: "jdbc:hsqldb:file:/data/db" becomes "file:/data/db", which has scheme "file", path
    // "/data/db" and a null authority.
    final int skip = urlStr.indexOf(hsqldb);
    final String urlSub = urlStr.substring(skip + hsqldb.length());
    return new URI(urlSub);
  }
}
