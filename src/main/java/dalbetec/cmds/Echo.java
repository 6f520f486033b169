/*
 * Prints its arguments, each followed by a blank, to the context output, or appends them to a file
 * named by the first ">>" token. Tokens are property-expanded, and a "\x" token makes x stand for
 * a blank in later tokens.
 */
package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/** Display command line responses to System.out (unless redirected).
 */
public class Echo extends Cmd {
	/** Flag for redirecting further output. */
	public static final String REDIRECT = ">>";

	/** Returns "[\\_] ... - echo args to stdout or >>filename; $ marks prop-names; \\_ escapes blanks". */
	public String synopsis() { return "[\\_] ... - echo args to stdout or >>filename; $ marks prop-names; \\_ escapes blanks"; }

	public void cmd(Dalbetec context, CmdLine line) throws Exception {
		PrintWriter out = context.out;
		boolean redirected = false;
		try {
			char BL = ' ';
			char blankEscape = BL;

			while (line.hasMoreTokens()) {
				String token = line.nextToken();
				if (token.startsWith("\\")) {
					// A bare backslash resets the escape to blank, which makes the later replace a
					// no-op.
					blankEscape = token.length() > 1 ? token.charAt(1) : BL;
					continue;
				} else if (token.startsWith(REDIRECT) && !redirected) {
					token = token.substring(REDIRECT.length());
					token = context.expand(token).replace(blankEscape, BL);

					File file = context.asFile(token);
					OutputStream stream = new FileOutputStream(file, true);
					out = new PrintWriter(stream, true);
					redirected = true;
					continue;
				}

				String word = context.expand(token).replace(blankEscape, BL);
				out.print(word);
				out.print(" ");
			}
			out.println();
		}
		finally {
			// Only a writer this command opened is closed; context.out stays open.
			if (redirected)
				out.close();
		}
	}
}
