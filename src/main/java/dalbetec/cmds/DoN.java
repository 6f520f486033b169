/*
 * Repeats another command a given number of times. The count token is property-expanded, becoming
 * "1" when a $name is unset, and is parsed with k/m scaling. It is then checked against the
 * "do.max" property, or 20. The rest of the line is parsed once, and the sub-command runs count
 * times, stopping at its first exception.
 */
package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/** Execute a cmd as ordered.
 */
public class DoN extends Cmd {

	private static final Number LIM = new Integer(20);

	/** Returns "count cmd ... - execute 'cmd ...' count times, limited by \"do.max\"". */
	public String synopsis() { return "count cmd ... - execute 'cmd ...' count times, limited by \"do.max\""; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		if (line.empty())
			context.out.println(" usage: "+line.text()+" "+synopsis());

		else {
			int count = 0;
			Object obj = context.expand(line.nextToken(), "1");
			if (obj instanceof Number)
				count = ((Number)obj).intValue();
			else
				count = context.scaledNumber(obj.toString()).intValue();

			Number limit = context.getNumber("do.max", LIM);
			if (count < 0 || count > limit.intValue()) {
				context.out.println("## DENIED - count: "+count+" out of range: 0.."+limit);
				return;
			}

			// rebuild the command
			CmdLine subLine = new CmdLine(remaining(line));
			Cmd subCmd = context.cmd(subLine.nextToken());
			if (subCmd == null) {
				Cmd.UNKNOWN.cmd(context, subLine);
				return;
			}

			for (int i = 0; i < count; i++) {
				// Rewinding on each pass gives every run the same arguments; without it, later
				// runs would get an already consumed line.
				subLine.reset();
				subLine.nextToken(); // step past the cmd name
				try {
					subCmd.perform(context, subLine);
				}
				catch (Exception x) {
					x.printStackTrace(context.out);
					break;
				}
			}
		}
	}
}
