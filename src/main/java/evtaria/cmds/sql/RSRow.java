/*
 * Prints the current row of each ResultSet held in the named context properties, or the plain
 * value for any other property.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;

public class RSRow extends SQLCmd {

	public String synopsis() {
		return "[prop ...] - if prop is ResultSet, print current row";
	}
	@Override
	public void sqlcmd(Dalbetec dalbetec, DB db, CmdLine line) throws Exception {
		while(line.hasMoreTokens()){
			String prop = line.nextToken();
			// A leading + advances the cursor first, so "+r" on a freshly queried result prints
			// row 1, while "r" prints whatever row the cursor is already on. The return of next()
			// is ignored.
			boolean skip = prop.startsWith("+");
			if(skip)
				prop = prop.substring(1);
			Object v = dalbetec.get(prop);
			if(v instanceof ResultSet){
				ResultSet rs = (ResultSet) v;
				dalbetec.out.println(" .. "+prop+" ..");
				if(skip)
					rs.next();
				dumpRow(rs, dalbetec.out);
			} else
			dalbetec.out.println(" "+prop+" = "+ v);
		}
	}
}
