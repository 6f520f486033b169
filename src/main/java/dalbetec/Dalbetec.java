package dalbetec;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.TreeMap;

/** Read a stream to process commands.
 */
public class Dalbetec {
	/** Property key for current execution directory. */
	public static final String AT = "@/";
	/**
	 * Auto-flushing; command output and stack traces of failed commands go here.
	 */
	public PrintWriter out;

	private String prompt;
	private String comment;
	/**
	 * A TreeMap, so cmds() yields names in ascending order.
	 */
	private TreeMap<String, Cmd> cmds; // keyed on lower-cased cmd name
	private TreeMap<String, Object> props; // name/value properties

	/** Default ctor, to do "#" commenting,
	 * output to System.out,
	 * and prompt with "> ".
	 */
	public Dalbetec() {
		this("#" , "> ", System.out);
	}

	/** Create a commander.
	 *
	 * @param comment - start symbol/token to use for comments, e.g. "#"
	 * @param prompt - start symbol, e.g. "> "
	 * @param out - sink for command output
	 */
	public Dalbetec(String comment, String prompt, OutputStream out) {
		this.prompt = prompt;
		this.comment = comment;
		this.out = new PrintWriter(out, true);
		cmds = new TreeMap();
		props = new TreeMap();
	}

	// --------------------------------------------------------------------------------------------
	// Cmds

	protected String cmdStr(String string) { return string.toLowerCase(); }

	/** Add a cmd to the list for this Dalbetec.
	 *
	 * @param name - name to register for it
	 * @param cmd - actual cmd instance (use null to remove an instance)
	 */
	public void add(String name, Cmd cmd) {
		// Names are lower-cased both here and on lookup, so command names are case-insensitive.
		name = cmdStr(name);
		if (cmd == null)
			cmds.remove(name);
		else
			cmds.put(name, cmd);
	}

	/** Return the Cmd instance with the given name.
	 * Note:
	 * You should use {@link #cmdSafe(String)} to avoid NPEs.
	 *
	 * @param cmd - to lookup
	 * @return matching Cmd instance (null, when not found)
	 */
	public Cmd cmd(String cmd) {
		return cmds.get(cmdStr(cmd));
	}

	/** Return a Cmd instance, never null.
	 * Return Cmd.UNKNOWN when not found.
	 *
	 * @param cmd - name to lookup
	 * @return Cmd named instance, never null
	 */
	public Cmd cmdSafe(String cmd) {
		Cmd found = cmd(cmd);
		return (found == null
				? Cmd.UNKNOWN
				: found);
	}

	/** cmds
	 * @return all names known
	 */
	public Enumeration cmds() {
		return new Iteration(cmds.keySet().iterator());
	}

	// --------------------------------------------------------------------------------------------
	// Internal Props

	/** Return this value as specified.
	 * Null when not found.
	 *
	 * @param key
	 * @return property value
	 */
	public Object get(String key) {
		return props.get(key);
	}

	/** Return this value as specified, with optional default value.
	 *
	 * @param key
	 * @param dflt
	 * @return property value
	 */
	public Object get(String key, Object dflt) {
		Object val = get(key);
		return val == null ? dflt : val;
	}

	/** Return the value for this key from a search of local,System properties.
	 *
	 * @param key
	 * @return property value
	 */
	public Object getAny(String key) {
		Object val = get(key);
		if (val == null)
			val = System.getProperty(key);
		return val;
	}

	/** Return the value for this key as a Number.
	 * The dflt is returned if the value is NOT a Number.
	 *
	 * @param key
	 * @param dflt
	 * @return Number value
	 */
	public Number getNumber(String key, Number dflt) {
		Object val = get(key);
		// A String value such as "5" is not a Number and yields dflt.
		return (val instanceof Number
				? (Number)val
				: dflt);
	}

	/** Determine (quickly) if an property expansion is needed for this token.
	 * @param token - to check
	 * @return true if value is of $something form
	 */
	public boolean expandable(String token) {
		return token.startsWith("$");
	}

	/** Substitute in a property value for this token.
	 * Returns the given token when the property is not found.
	 *
	 * @param token
	 * @return resultant token
	 * @see #expand(String, Object)
	 */
	public String expand(String token) {
		// A missing property leaves the token as is, e.g. "$nope" stays "$nope".
		return expand(token, token).toString();
	}

	/** Substitute in a property value for this token.
	 * Returns the given token when it is not expandable.
	 *
	 * @param token
	 * @param dflt - used when property value cannot be determined
	 * @return resultant token
	 * @see #getAny(String)
	 * @see #expandable(String)
	 */
	public Object expand(String token, Object dflt) {
		if (!expandable(token))
			return token;

		// Drops the "$": "$x" looks up "x", first locally and then in System properties.
		Object val = getAny(token.substring(1));
		return (val == null
				? dflt
				: val);
	}

	/** Determine a File from the given pathname.
	 * This determines if the pathname can be used as-is,
	 * or if it needs to be anchored in the directory held in the AT property.
	 *
	 * @param name
	 */
	public File asFile(String name) {
		// "@/data.txt" resolves under the AT directory, or under user.dir when AT is unset; other
		// names are used as given.
		if (name.startsWith(AT)) {
			Object at = get(AT);
			String dir = (at == null
					? System.getProperty("user.dir")
					: at.toString());

			return new File(dir, name.substring(AT.length()));
		}

		return new File(name);
	}

	/** Determine if this value is set. Returns false if not found.
	 * Booleans and numbers are taken by value; any other non-null value counts as set.
	 *
	 * @return property value
	 */
	public boolean has(String key) {
		Object val = get(key);
		// Booleans and Numbers count by value, and intValue() makes 0.5 count as unset.
		if (val instanceof Boolean)
			return ((Boolean)val).booleanValue();
		if (val instanceof Number)
			return ((Number)val).intValue() != 0;

		return val != null;
	}

	/** Set this key/value into this.props.
	 * If value==null, then the property is removed.
	 *
	 * @param key
	 * @param value
	 */
	public void set(String key, Object value) {
		if (value == null)
			props.remove(key);
		else
			props.put(key, value);
	}

	public Enumeration props() { return new Iteration(props.keySet().iterator()); }

	// --------------------------------------------------------------------------------------------
	// Interpretation

	/** Interpret the given pathname for file loading.
	 *
	 * @param file - to import cmds from
	 * @exception IOException - on load failure
	 */
	public void interpret(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		File anchor = file;
		if (!anchor.isAbsolute()) anchor = anchor.getAbsoluteFile();

		// AT points at the script's directory while it runs, so "@/" paths inside it resolve next
		// to it. The finally block restores AT, or removes it if it was unset, so nested loads
		// unwind correctly.
		Object at = get(AT);
		set(AT, anchor.getParent());
		try {
			// No prompting when reading from a file.
			interpret(new CmdReader(in, "", null));
		}
		finally {
			set(AT, at); // restore
			in.close();
		}
	}

	/** Interpret the given input stream as line based commands.
	 *
	 * @param in - stream to interpret
	 * @exception IOException - on failure reading stream
	 */
	public void interpret(InputStream in) throws IOException {
		interpret(new CmdReader(in, prompt, out));
	}

	/** Interpret the given input stream as line based commands.
	 *
	 * @param reader - stream to interpret
	 * @exception IOException - on failure reading stream
	 */
	public void interpret(CmdReader reader) throws IOException {
		// HALT stays set after an inner loop returns, so an enclosing interpret loop also stops at
		// its next check.
		while (!has("HALT")) {
			// collect a line
			String text = reader.getLine();
			if (text == null)	// file done
				return;

			CmdLine line = new CmdLine(text);
			if (line.hasMoreTokens()) {
				String name = line.nextToken();
				// The marker only needs to prefix the first token: "#x" and "# x" are both
				// skipped.
				if (name.startsWith(comment)) // is this a comment?
					continue;

				try {
					Cmd cmd = cmdSafe(name);
					cmd.perform(this, line);
				}
				catch (Exception x) {
					// A failing command is reported and the loop goes on; only read failures leave
					// this method.
					x.printStackTrace(out);
				}
				out.flush();
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// Parsing

	/** Factory to allow extensions to parse for numbers differently.
	 * This lacks the scale determination features of {@link #scaledNumber(String)}.
	 *
	 * @param name - hopefully numeric String
	 * @throws NumberFormatException - when parse fails
	 * @return parsed value
	 */
	public Long simpleNumber(String name) throws NumberFormatException {
		return Long.valueOf(name);
	}

	/** Factory to allow extensions to parse for numbers differently.
	 * A trailing "k" or "m" scales by 1024 or 1024*1024.
	 *
	 * @param name - hopefully numeric String
	 * @throws NumberFormatException - when parse fails
	 * @return parsed, scaled value
	 */
	public Long scaledNumber(String name) throws NumberFormatException {
		int factor = 1;

		// Only lower-case suffixes are recognized, so "10K" fails to parse. "2k" gives 2048 and
		// "3m" gives 3145728, multiplied as long.
		if (name.endsWith("k")) {
			factor = 1024;
			name = name.substring(0, name.length()-1);
		} else if (name.endsWith("m")) {
			factor = 1024*1024;
			name = name.substring(0, name.length()-1);
		}

		return new Long(factor*Long.parseLong(name));
	}
}
