package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.util.Enumeration;

/** Lookup cmds given part of names.
 */
public class Apropos extends Cmd {
	/** Returns "[term ...] - show cmds with 'term' in their name or synopsis". */
	public String synopsis() { return "[term ...] - show cmds with 'term' in their name or synopsis"; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		String[] terms = new String[line.remaining()];
		for (int i = 0; i < terms.length; i++)
			terms[i] = line.nextToken();
		// With no terms, the empty string matches every command, so all are listed.
		if (terms.length == 0)
			terms = new String[] { "" };

		// look in all known cmds
		for (Enumeration it = context.cmds(); it.hasMoreElements();) {
			String cName = it.nextElement().toString();
			String cHelp = context.cmdSafe(cName).toString();

			// is this a match? -find just one term in the list
			for (int t = 0; t < terms.length; t++) {
				// Case-sensitive substring match on name or synopsis; the break prints each
				// command once even when several terms match.
				if (cName.indexOf(terms[t]) >= 0
						|| cHelp.indexOf(terms[t]) >= 0) {
					context.out.println(cName+" "+cHelp);
					break;
				}
			}
		}
	}
}
