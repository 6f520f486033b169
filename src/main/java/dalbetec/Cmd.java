package dalbetec;

import java.lang.reflect.Array;

/**
 * Base class for a command of a simple line-based command interpreter.
 * Each command supplies a synopsis (shown by help) and an action.
 */
public abstract class Cmd {
	/** Default ctor. */
	protected Cmd() { }

	/**
	 * Usage, e.g. "name [option] args.."
	 * @return String synopsis, used in 'help'
	 */
	public abstract String synopsis();

	/** Default implementation, overridable, returns {@link #synopsis()}.
	 * @return {#synopsis()}
	 */
	public String toString() { return synopsis(); }

	/** Perform the command.
	 * @param context - execution context
	 * @param line - parsed line
	 * @exception Exception - on command failure
	 */
	public void perform(Dalbetec context, CmdLine line)throws Exception {
		if (context.has("elapsed")) {
			long elapsed = System.currentTimeMillis();
			cmd(context, line);
			elapsed = System.currentTimeMillis()		- elapsed;
			context.out.println("# Elapsed: "			+ elapsed+" ms");
		}
		else
			cmd(context, line);
	}

	/** Perform the command.
	 * @param context - execution context
	 * @param line - parsed line
	 * @see #perform(Dalbetec, CmdLine)
	 * @exception Exception - on command failure
	 */
	public abstract void cmd(Dalbetec context, CmdLine line) throws Exception;

	/** Run a token into sub-tokens using the given delimiter.
	 * Note:
	 * A zero length String is returned for any token that lacks a value; e.g. "name="
	 * 
	 * @param string - string to be split
	 * @param ch - delimiter to split on
	 * @return String[] - split into substrings
	 */
	public String[] split(String string, char ch) {
		if (string == null)
			return new String[0];

		// determine the split size
		char[] chars = string.toCharArray();
		int size = 1;
		for (int at = 0; at < chars.length; at++)
			if (chars[at] == ch)
				size++;

		StringBuffer buf = new StringBuffer();
		String[] parts = new String[size];
		int part = 0;
		for (int at = 0; at < chars.length; at++) {
			char cch = chars[at];
			if (cch == ch) {
				parts[part++] = buf.toString();
				buf.setLength(0);
			} else
				buf.append(cch);
		}
		parts[part++] = buf.toString();

		return parts;
	}

	//--------------------------------------------------------------------------------------
	// General helpers

	/** Return the remaining tokens in the CmdLine as a String.
	 *
	 * @param line - line whose remaining tokens are consumed
	 * @return command string
	 */
	public String remaining(CmdLine line) {
		StringBuffer sbuf = new StringBuffer();
		while (line.hasMoreTokens())
			sbuf.append(line.nextToken()).append(" ");
		return sbuf.toString();
	}

	public static String view(Object value) {
		if (value == null)
			return "NULL";
		if (value instanceof byte[])
			return visible((byte[])value, 4);

		Class clazz = value.getClass();
		if (clazz.isArray())
			return clazz.getName()+":"+Array.getLength(value)+"]";

		return visible(value.toString());
	}

	/** Return the given byte[] as a display string.
	 * @param bytes - array to view
	 * @param limit - max number of bytes to show
	 * @return display string
	 */
	public static String visible(byte[] bytes, int limit) {
		if (bytes == null)
			return "null byte[]";

		StringBuffer buf = new StringBuffer("byte[");
		buf.append(bytes.length).append("]=");
		int end = Math.min(limit, bytes.length);
		for (int i = 0; i < end; i++)
			buf.append(hex(bytes[i], 2)).append(",");
		return buf.toString();
	}

	/** Return the given String as displayable unicode hex.
	 * A slash will be escaped like this "\\". The slash SHOULD be escaped here
	 * so that the string can be imported back into a String, which is usually
	 * what \ffff is interpreted like.
	 *
	 * @param string - text to work with
	 * @return visible sequence for the given string
	 */
	public static String visible(String string) {
		StringBuffer chars = new StringBuffer(string.length());

		for (int i=0; i<string.length(); i++) {
			int ch = string.charAt(i);
			if (ch>=' ' && ch<127) {
				chars.append((char)ch);
				if (ch == '\\')  // doubled so it reads back as a single backslash
					chars.append((char)ch);
			}
			else
				chars.append("\\U")
					.append(hex(ch, 4));
		}

		return chars.toString();
	}

	protected static final char[] HEX = "0123456789ABCDEF".toCharArray();
	/** Return chars[] for the given value.
	 * @param value - to get hex display of
	 * @param places - number of digits needed
	 * @return String hex value (non-negative)
	 */
	public static char[] hex(int value, int places) {
		char[] chars = new char[places];

		for (int i=chars.length; --i >= 0; value >>>= 4)
			chars[i] = HEX[value&0xF];

		return chars;
	}

	// ------------------------------------------------------------------------------------------
	// Cmds defs

	public static Cmd UNKNOWN = new Unknown();

	public static class Unknown extends Cmd {

		public String synopsis() { return "- UNKNOWN"; }

		public void cmd(Dalbetec context, CmdLine line) throws Exception {
			context.out.println("Unknown: "+line.text());
		}
	}
}
