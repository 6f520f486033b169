// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NSSystem {
	/** The Foundation of Mac OS X 10.4, the last Cocoa-Java, whose API this stand-in gives. */
	public static final double FoundationVersionNumber = 567.36;

	/** As NSLog: a time stamp and the message on standard error. */
	public static void log(String message) {
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.err.println(stamp + " java[" + ProcessHandle.current().pid() + "] " + message);
	}

	public static double foundationVersionNumber() {
		return FoundationVersionNumber;
	}

	public static String currentUserName() {
		return System.getProperty("user.name");
	}

	/** The full name of the user's account (the GECOS field), or the user name when it has none. */
	public static String currentFullUserName() {
		String user = currentUserName();
		try (BufferedReader r = new BufferedReader(new FileReader("/etc/passwd"))) {
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.split(":", -1);
				if (f.length > 4 && f[0].equals(user) && f[4].length() > 0) {
					return f[4].split(",")[0];
				}
			}
		} catch (java.io.IOException e) {
			// no account file: the user name serves
		}
		return user;
	}
}
