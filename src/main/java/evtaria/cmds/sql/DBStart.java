/*
 * Creates the DB on first use, naming it from "db.name" and storing it under "DB" in the context.
 * When arguments are given it stops an active DB and applies the tokens left to right. "!" resets,
 * a bare token sets the expanded name, and name=value sets a property with an expanded value.
 * Finally it starts the DB.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

public class DBStart extends SQLCmd {
  public String
  synopsis() {
    return "[!] [pathname] [dbprop=value] [...] - set pathname or props, then (re)start the DB";
  }
  public void
  sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
    if (null == db) {
      db = dbCreate();
      final Object dbName = context.getAny("db.name");
      if (null != dbName) db.setName(dbName.toString());
      context.set("DB", db);
    }
    // Stopping first lets the new name or properties apply at start(). With no arguments the DB is
    // restarted unchanged.
    if (!line.empty() && db.isActive()) db.stop(false);
    while (line.hasMoreTokens()) {
      String token = line.nextToken();
      if ("!".equals(token)) {
        db.reset();
        continue;
      }
      String[] split = split(token, '=');
      if (split.length == 1) {
        db.setName(context.expand(split[0]));
        continue;
      }
      final String name = split[0];
      String value = context.expand(split[1]);
      // An empty value such as "prop=" is passed as null.
      if (0 == value.length()) value = null;
      db.setProp(name,value);
    }
    db.start();
    context.out.println(new StringBuffer(" started: ").append(db).toString());
  }
  protected DB
  dbCreate() {
    final DB db = new DB();
    // Boolean.getBoolean reads the system property db.readonly, so running with -Ddb.readonly=true
    // makes every newly created DB readonly.
    if (Boolean.getBoolean("db.readonly")) db.setProp("readonly","true");
    return db;
  }
}
