/*
 * Holds one trimmed input line and hands out its whitespace-separated tokens in order; reset
 * rewinds so the tokens can be read again.
 */
package dalbetec;

import java.util.StringTokenizer;

/** Wrapper for an input line of commands...
 */
public class CmdLine {
	private String text;
	private StringTokenizer scan;

	public CmdLine(String text) {
		this.text = text.trim();
		reset();
	}

	public void reset() {
		scan = new StringTokenizer(text);
	}

	public String text() { return text; }

	/**
	 * True once every token has been consumed, not only for a blank line.
	 */
	public boolean empty() { return !hasMoreTokens(); }

	public int remaining() { return scan.countTokens(); }

	public boolean hasMoreTokens() { return scan.hasMoreTokens(); }

	public String nextToken() { return scan.nextToken(); }
}
