package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/** Executed a cmd as ordered.
 */
public class Elapsed extends Cmd {
	/** Returns "cmd ... - execute 'cmd ...' reporting elapsed time". */
	public String synopsis() { return "cmd ... - execute 'cmd ...' reporting elapsed time"; }

	/**
	 * Overrides perform() rather than cmd(), so the sub-command's own Cmd.perform does the timing.
	 */
	public void perform(Dalbetec context, CmdLine line) throws Exception {
		// re-merge the line
		StringBuffer rest = new StringBuffer();
		while (line.hasMoreTokens())
			rest.append(line.nextToken()).append(" ");
		CmdLine subLine = new CmdLine(rest.toString());
		Cmd subCmd = context.cmdSafe(subLine.nextToken());

		// set the property for elapsed, Cmd.perform(Dalbetec, CmdLine) will handle the rest
		if (context.has("elapsed"))
			subCmd.perform(context, subLine);
		else
			try {
				// Set only when absent and removed afterwards, so a user-set "elapsed" survives.
				// Nested commands, such as each DoN repetition, also report their time.
				context.set("elapsed", Boolean.TRUE);
				subCmd.perform(context, subLine);
			}
			finally {
				context.set("elapsed", null);
			}
	}

	/** Does nothing; the work is done in perform(Dalbetec, CmdLine). */
	public void cmd(Dalbetec context, CmdLine line) throws Exception { }
}
