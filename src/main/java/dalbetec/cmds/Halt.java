package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/** End the {@link Dalbetec#interpret(dalbetec.CmdReader)} read loop.
 */
public class Halt extends Cmd {
	/** Returns "- halt the interpreter, after executing cmd named by \"before.halt\"". */
	public String synopsis() { return "- halt the interpreter, after executing cmd named by \"before.halt\""; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		Object hlt = context.get("before.halt"); // name of a cmd to perform before halting
		if (hlt != null) {
			// "before.halt" names a command; a name that is not registered is skipped silently.
			// The rest of the line is passed to it.
			Cmd cmd = context.cmd(hlt.toString());
			if (cmd != null) {
				context.out.println(" ..performing "+hlt);
				cmd.perform(context, line);
			}
		}

		// Reached only if the before.halt command does not throw.
		context.set("HALT", Boolean.TRUE);
	}
}
