/*
 * Closes ResultSets stored in named context properties and clears those properties.
 */
package evtaria.cmds.sql;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;

import java.sql.ResultSet;

public class RSClose extends SQLCmd {

	public String synopsis() {
		return "[prop ...] - close ResultSets in props, then unset";
	}

	@Override
	public void sqlcmd(Dalbetec dalbetec, DB db, CmdLine line) throws Exception {
		while(line.hasMoreTokens()){
			String k = line.nextToken();
			Object v = dalbetec.get(k);
			// Names whose value is not a ResultSet are left untouched. The finally clears the
			// property even when close throws, so a failed close still drops the stored reference.
			if(v instanceof ResultSet){
				ResultSet rs = (ResultSet) v;
				try {
					rs.close();
				} finally {
					dalbetec.set(k, null);
				}
			}
		}
	}
}
