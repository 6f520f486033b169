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
			String mid = line.nextToken();
			// A leading "+" advances the cursor one row before printing and is stripped before the
			// lookup.
			boolean skip = mid.startsWith("+");
			if(skip)
				mid = mid.substring(1);
			Object v = dalbetec.get(mid);
			// Anything else, including an unset prop, is printed as "name = value".
			if(v instanceof ResultSet){
				ResultSet rs = (ResultSet) v;
				dalbetec.out.println(" .. "+mid+" ..");
				if(skip)
					rs.next();
				dumpRow(rs, dalbetec.out);
			} else
			dalbetec.out.println(" "+mid+" = "+ v);
		}
	}
}
