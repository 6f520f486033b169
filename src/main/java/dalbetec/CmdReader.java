/*
 * Reads logical command lines, joining physical lines that end in a backslash, and writes a prompt
 * to an optional sink before a read that would block. getLine prompts and then buildLine collects
 * the pieces, with each continuation read prompting with a "..." prefix.
 */
package dalbetec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

/** Layer "\"-escaped reading over a BufferedReader.
 */
public class CmdReader extends BufferedReader {
	private Writer prompting;
	private String prompt;
	private String prompt2;
	private String continued;

	public CmdReader(InputStream in, String prompt, Writer prompting) {
		super(new InputStreamReader(in));
		this.prompt = prompt;
		prompt2 = "...";
		continued = "\\";
		promptOn(prompting);
	}

	/** Direct prompting to the given sink.
	 * Prompts appear only when no input is ready yet.
	 *
	 * @param writer - sink to use
	 */
	public void promptOn(Writer writer) {
		prompting = writer;
	}

	public String getLine() throws IOException {
		prompt(false);
		return buildLine();
	}

	protected void prompt(boolean cont) throws IOException {
		// Prompting only when ready() is false keeps piped or file input from printing prompts
		// between lines; a null sink turns prompts off.
		if (!ready() && prompting != null) {
			if (cont)
				prompting.write(prompt2);
			prompting.write(prompt);
			prompting.flush();
		}
	}

	protected String buildLine() throws IOException {
		StringBuffer b = null;

		for (String line = null; true; prompt(true)) {
			line = readLine();
			// At end of input this returns the text joined so far, or null if nothing was read.
			if (line == null)
				break;
			else if (!line.endsWith(continued)) {
				if (b == null)
					return line;

				b.append(line);
				break;
			}

			if (b == null)
				b = new StringBuffer(2 * line.length());
			b.append(line);

			// Strips the trailing backslash just appended, so "a \" followed by "b" yields "a b".
			b.setLength(b.length()-continued.length());
		}

		return (b == null
				? null
				: b.toString());
	}
}
