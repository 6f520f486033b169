// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Values set are kept as text in ~/Library/Preferences/cocoa-java-defaults.properties (booleans as YES/NO) and
 * written at each change; registered defaults answer for keys never set.
 */
public class NSUserDefaults extends NSObject {
	private static NSUserDefaults standard;

	private final File file = new File(System.getProperty("user.home"), "Library/Preferences/cocoa-java-defaults.properties");
	private final Properties values = new Properties();
	private final NSMutableDictionary registered = new NSMutableDictionary();

	private NSUserDefaults() {
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				values.load(in);
			} catch (IOException e) {
				NSSystem.log("NSUserDefaults could not read " + file + ": " + e);
			}
		}
	}

	public static synchronized NSUserDefaults standardUserDefaults() {
		if (standard == null) {
			standard = new NSUserDefaults();
		}
		return standard;
	}

	public synchronized void registerDefaults(NSDictionary dictionary) {
		for (Enumeration e = dictionary.keyEnumerator(); e.hasMoreElements();) {
			Object key = e.nextElement();
			registered.setObjectForKey(dictionary.objectForKey(key), key);
		}
	}

	/**
	 * Cocoa searches several domains (such as the argument, application and global domains), while
	 * this stub has only the one file and the registered values.
	 */
	public synchronized Object objectForKey(String key) {
		String v = values.getProperty(key);
		return v != null ? v : registered.objectForKey(key);
	}

	public String stringForKey(String key) {
		Object o = objectForKey(key);
		return o instanceof String ? (String) o : o instanceof Number ? o.toString() : null;
	}

	/** YES (any case), true, or a non-zero number count as true. */
	public boolean booleanForKey(String key) {
		Object o = objectForKey(key);
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		if (o instanceof String) {
			String s = ((String) o).trim();
			return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || number(s) != 0;
		}
		return false;
	}

	public int integerForKey(String key) {
		return (int) number(objectForKey(key));
	}

	public long longForKey(String key) {
		return (long) number(objectForKey(key));
	}

	public float floatForKey(String key) {
		return (float) number(objectForKey(key));
	}

	private static double number(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof String) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)").matcher((String) o);
			return m.find() ? Double.parseDouble(m.group().trim()) : 0;
		}
		return 0;
	}

	/**
	 * Cocoa keeps the object itself (a number, array or dictionary), while this stub stores its
	 * toString() text, so objectForKey later gives back a String.
	 */
	public void setObjectForKey(Object value, String key) {
		set(key, value.toString());
	}

	public void setBooleanForKey(boolean value, String key) {
		set(key, value ? "YES" : "NO");
	}

	public void setIntegerForKey(int value, String key) {
		set(key, String.valueOf(value));
	}

	public void setFloatForKey(float value, String key) {
		set(key, String.valueOf(value));
	}

	public synchronized void removeObjectForKey(String key) {
		values.remove(key);
		synchronize();
	}

	private synchronized void set(String key, String value) {
		values.setProperty(key, value);
		synchronize();
	}

	/** Writes the values to the file; false if that fails. */
	public synchronized boolean synchronize() {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			values.store(out, "NSUserDefaults (Cocoa-Java stand-in)");
			return true;
		} catch (IOException e) {
			NSSystem.log("NSUserDefaults could not write " + file + ": " + e);
			return false;
		}
	}
}
