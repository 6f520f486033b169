/*
 * Runs the rest of the command line as a query and stores the open ResultSet in a named context
 * property, where later commands can print or close it.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;
import java.sql.Statement;

public class RSQuery extends SQLCmd {

	public String synopsis() {
		return "prop query... - execute a query, assigning ResultSet to prop";
	}

	@Override
	public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
		// At least two tokens are needed: the property name and at least one query word.
		if(line.remaining()<=1){
			context.out.println(" usage: "+line.text()+" "+synopsis());
			return;
		}
		String prop = line.nextToken();
		context.set(prop, new Integer(-1)); // placeholder while the query runs
		Statement stmt = db.statement();
		// If the query throws, the property keeps the -1 placeholder rather than any earlier
		// value.
		ResultSet rs = stmt.executeQuery(remaining(line));
		context.set(prop, rs);
	}

}
