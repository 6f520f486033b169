// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.IdentityHashMap;

/** Unarchives what NSArchiver archived: a new copy of its object graph each time. */
public class NSUnarchiver {
	public static Object unarchiveObjectWithData(NSData data) {
		return NSArchiver.copyOf(((NSArchiver.Archive) data).root, new IdentityHashMap<Object, Object>());
	}
}
