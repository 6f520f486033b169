/*
 * Lists tables from the database's JDBC metadata, filtered by schema, and prints each metadata row
 * through the inherited dump.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;

public class MetaTables extends HSelect {

	public String synopsis() {
		return "[schemaPat | *] - list PUBLIC, schema-matched, or all tables";
	}

	@Override
	public void sqlcmd(Dalbetec dalbetec, DB db, CmdLine line) throws Exception {
		String schemaPat = "PUBLIC";
		// With no argument only the PUBLIC schema is used. A lone * becomes null, which JDBC
		// treats as no schema filter, and any other token is passed on as a schema pattern.
		if(line.hasMoreTokens()){
			schemaPat = line.nextToken();
			if("*".equals(schemaPat))
				schemaPat = null;
		}
		ResultSet rs = db.getMetaData().getTables(null, schemaPat, null, null);
		try {
			dump(rs, dalbetec.out);
		} finally {
			rs.close();
		}
		
	}

}
