package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/** Store the internal time in a prop.
 * The current time is in "mark".
 */
public class Mark extends Cmd {
	/** Returns "[prop] ... - set props or \"mark\" to current time (ms since epoch)". */
	public String synopsis() { return "[prop] ... - set props or \"mark\" to current time (ms since epoch)"; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		// One timestamp for all names, so marks set together compare equal. Stored as a Long, so
		// getNumber() and has() treat it as a number.
		Long time = new Long(System.currentTimeMillis());
		// With no arguments the time goes into "mark".
		if (line.empty())
			line = new CmdLine("mark");

		while (line.hasMoreTokens()) {
			String name = line.nextToken();
			context.set(name, time);
		}
	}
}
