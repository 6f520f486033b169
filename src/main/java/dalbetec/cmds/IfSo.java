package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/** When a condition holds, execute the rest of the line.
 */
public class IfSo extends Cmd {
	/** Name of the condition, shown in the synopsis. */
	protected String cond;
	{
		// The initializer runs before subclass constructors, which then overwrite cond.
		cond = "true";
	}

	public String synopsis() {
		return "condition cmd ... - execute 'cmd ...' if condition is "+cond;
	}

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		if (line.empty())
			context.out.println(" usage: "+line.text()+" "+synopsis());
		else if (cond(context, line.nextToken())) {
			// The rest of the line is re-tokenized as its own command; unknown names go to
			// UNKNOWN.
			CmdLine subLine = new CmdLine(remaining(line));
			Cmd subCmd = context.cmdSafe(subLine.nextToken());
			subCmd.perform(context, subLine);
		}
	}

	/** A non-empty, non-zero, non-false value is a true condition. */
	protected boolean cond(Dalbetec context, String value) {
		if (value == null)
			return false; // value was not found

		// Literal tokens come back unchanged; only "$name" is looked up.
		Object obj = context.expand(value, null);
		if (obj == null)
			return false; // value was not found
		if (obj instanceof Boolean)
			return ((Boolean)obj).booleanValue();
		if (obj instanceof Number)
			return ((Number)obj).longValue() != 0;

		value = obj.toString();
		if (value == null || value.length() == 0)
			return false;
		if (value.equalsIgnoreCase("false"))
			return false;
		if (value.equalsIgnoreCase("true"))
			return true;

		try {
			// Lower-cased so "10K" parses. "0" and "0k" are false, and any other text, e.g. "yes",
			// is true.
			Long lng = context.scaledNumber(value.toLowerCase()); // e.g. 10k
			return lng.longValue() != 0;
		}
		catch (NumberFormatException x) { } // not numeric

		return value.length() > 0; // non-zero length?
	}
}
