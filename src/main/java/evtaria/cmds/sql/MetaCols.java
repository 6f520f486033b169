/*
 * Prints column metadata for each table named on the command line. It runs a one-row query per
 * table and reads only its ResultSetMetaData, never the rows. A context property "list.<name>" can
 * stand in for the real table text.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class MetaCols extends SQLCmd {

	public String synopsis() {
		return "table ... - describe table's columns";
	}

	@Override
	public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
		if (line.empty()) {
			context.out.println(" usage: "+line.text()+" "+synopsis());
			return;
		}
		// One Statement is reused for every table and is closed in the finally, even when a query
		// throws partway through the list.
		Statement stmt = db.statement();
		try {
			while(line.hasMoreTokens()){
				String table = line.nextToken();
				// An alias stored under list.<token> replaces the token, and the replaced name is
				// also what the header line shows.
				Object desc = context.get("list."+table);
				if(desc!=null)
					table = desc.toString();
				
				ResultSet rs = stmt.executeQuery("SELECT TOP 1 * FROM "+table);
				context.out.println("---- "+table+" ----");
				dumpCols(rs.getMetaData(), context.out);
				rs.close();
			}
		} finally {
			stmt.close();
		}
	}

	protected void dumpCols(ResultSetMetaData rsMeta, PrintWriter out) throws SQLException {
		int colCount = rsMeta.getColumnCount();
		out.println(" cols: "+colCount);
		// JDBC column indexes are 1-based, so a 3-column table prints lines numbered 1 to 3. A
		// trailing * after the type name marks columns the driver reports as searchable.
		for (int col=1;col<=colCount; col++) {
			String searchable = rsMeta.isSearchable(col) ? "*" : "";
			String name = rsMeta.getColumnName(col);
			int sqlType = rsMeta.getColumnType(col);
			String typeName = rsMeta.getColumnTypeName(col);
			String className = rsMeta.getColumnClassName(col);
			out.println("  "+col+": "+name+" "+typeName+searchable
					+", class: "+className
					+", sqlType: "+sqlType);
		}
	}

}
