package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/** Map a Cmd for use.
 */
public class Define extends Cmd {
	/** Returns "[cmd=classname] [cmd=] ... - define or undefine cmds; classname must be fully qualified". */
	public String synopsis() { return "[cmd=classname] [cmd=] ... - define or undefine cmds; classname must be fully qualified"; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		while (line.hasMoreTokens()) {
			// "x=a.B" gives {"x","a.B"} and "x=" gives {"x",""}, which removes x. A bare "x"
			// throws, and parts after a second '=' are ignored.
			String[] parts = split(line.nextToken(), '=');
			String cmdName = parts[0];
			context.add(cmdName, newCmd(parts));
		}
	}

	protected Cmd newCmd(String[] parts) throws Exception {
		if (parts.length < 2)
			throw new Exception("No assignable classname");

		String classname = parts[1];
		if (classname.length() == 0)
			return null; // this removes

		// The class needs a no-arg constructor and must extend Cmd, or the exception propagates;
		// commands from earlier tokens stay registered.
		Class clazz = Class.forName(classname);
		return (Cmd)clazz.newInstance();
	}
}
