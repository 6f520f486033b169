package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.util.Enumeration;

/** Provide help for each registered cmd.
 * This provides the synopsis for each cmd.
 */
public class Help extends Cmd {
	/** Returns "[cmd ...] - show help for cmd(s), or list all commands". */
	public String synopsis() { return "[cmd ...] - show help for cmd(s), or list all commands"; }

	private String wild = "*";

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		if (line.empty())
			list(context, "");

		else
			while (line.hasMoreTokens()) {
				String name = line.nextToken();
				// "de*" lists commands starting with "de" and "*" lists all. Names are stored
				// lower-case, so an upper-case prefix matches nothing.
				if (name.endsWith(wild))
					list(context, name.substring(0, name.length()-wild.length()));
				else
					context.out.println(" "+name+" "+context.cmdSafe(name));
			}
	}

	private void list(Dalbetec context, String starting) {
		for (Enumeration it = context.cmds(); it.hasMoreElements();) {
			String name = it.nextElement().toString();
			if (name.startsWith(starting))
				context.out.println(" "+name+" "+context.cmdSafe(name));
		}
	}
}
