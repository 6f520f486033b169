/*
 * Base for SQL shell commands: cmd fetches the DB stored under context key "DB" and hands it to
 * the subclass's sqlcmd. Shared helpers cache one DiffFacade per context, cut text after a marker,
 * and print whole ResultSets or a single row.
 */
package evtaria.cmds.sql;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.DiffFacade;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public abstract class SQLCmd extends Cmd {
	/**
	 * The first call builds a DiffFacade on the given db and stores it under "DiffFacade". Later
	 * calls return that same instance, even if a different db is passed.
	 */
	public static DiffFacade diffFacade(Dalbetec dalbetec, DB db) throws SQLException {
		DiffFacade diff = (DiffFacade) dalbetec.get("DiffFacade");
		if (diff==null) {
			diff = new DiffFacade(db);
			dalbetec.set("DiffFacade", diff);
		}
		return diff;
	}

	public void cmd(Dalbetec dalbetec, CmdLine line) throws Exception {
		sqlcmd(dalbetec, (DB)dalbetec.get("DB"), line);
	}
	
	public abstract void sqlcmd(Dalbetec dalbetec, DB db, CmdLine line) throws Exception;

	/**
	 * Returns the text after the first occurrence of prefix, trimmed; for example, prefix "FROM"
	 * in "SELECT * FROM t " gives "t".
	 */
	protected String textAfter(String prefix, String text) throws Exception {
		int offset = text.indexOf(prefix);
		if(offset<0)
			throw new Exception("No pattern '"+prefix+"' in: "+text);
		return text.substring(offset+prefix.length()).trim();
	}

	/**
	 * Reads the cursor from its current position to the end, printing one line per row with each
	 * value prefixed by a space. The result set is left exhausted, not closed.
	 */
	public void dump(ResultSet rs, PrintWriter out) throws SQLException {
		ResultSetMetaData rsMeta = rs.getMetaData();
		int cols = rsMeta.getColumnCount();
		while(rs.next()) {
			for (int col=1; col<=cols; col++) {
				Object value = rs.getObject(col);
				out.print(" ");
				out.print(Cmd.view(value));
			}
			out.println();
		}
	}

	/**
	 * Prints only the row under the cursor, preceded by its row number in parentheses, without
	 * moving the cursor.
	 */
	public void dumpRow(ResultSet rs, PrintWriter out) throws SQLException {
		ResultSetMetaData rsMeta = rs.getMetaData();
		int cols = rsMeta.getColumnCount();
		out.print(" ("+rs.getRow()+")");
		for (int col=1; col<=cols; col++) {
			Object value = rs.getObject(col);
			out.print(" ");
			out.print(Cmd.view(value));
		}
		out.println();
	}

}
