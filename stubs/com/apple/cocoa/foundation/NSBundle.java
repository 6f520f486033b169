// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** The main bundle is the class path the program runs from: its resources are class-path resources. */
public class NSBundle extends NSObject {
	private static final NSBundle mainBundle = new NSBundle();
	private NSDictionary infoDictionary;

	private NSBundle() {
	}

	public static NSBundle mainBundle() {
		return mainBundle;
	}

	private static ClassLoader loader() {
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		return l != null ? l : NSBundle.class.getClassLoader();
	}

	/** The folder (or jar) the stand-in's classes load from. */
	public String bundlePath() {
		try {
			return new File(NSBundle.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		} catch (Exception e) {
			return System.getProperty("user.dir");
		}
	}

	/** The file of the class-path resource name.type, or null when there is none or it is not a plain file. */
	public String pathForResource(String name, String type) {
		URL u = loader().getResource(type == null || type.length() == 0 ? name : name + "." + type);
		if (u == null || !"file".equals(u.getProtocol())) {
			return null;
		}
		try {
			return new File(u.toURI()).getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	/** A key of the class-path resource Info.plist, or null when it (or the key) is absent. */
	public synchronized Object objectForInfoDictionaryKey(String key) {
		if (infoDictionary == null) {
			infoDictionary = new NSDictionary();
			try (InputStream in = loader().getResourceAsStream("Info.plist")) {
				if (in != null) {
					Object o = NSPropertyListSerialization.propertyListFromData(new NSData(in.readAllBytes()), 0, null, new String[1]);
					if (o instanceof NSDictionary) {
						infoDictionary = (NSDictionary) o;
					}
				}
			} catch (java.io.IOException e) {
				NSSystem.log("Info.plist could not be read: " + e);
			}
		}
		return infoDictionary.objectForKey(key);
	}
}
