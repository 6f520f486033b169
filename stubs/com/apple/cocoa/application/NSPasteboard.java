// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.HashMap;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSObject;

public class NSPasteboard extends NSObject {
	protected final HashMap<String, Object> contents = new HashMap<String, Object>();

	public NSPasteboard() {
	}

	/** The first of the types the pasteboard holds, or null. */
	public String availableTypeFromArray(NSArray types) {
		for (int i = 0; i < types.count(); i++) {
			if (contents.containsKey(types.objectAtIndex(i))) {
				return (String) types.objectAtIndex(i);
			}
		}
		return null;
	}

	public Object propertyListForType(String type) {
		return contents.get(type);
	}

	public String stringForType(String type) {
		Object o = contents.get(type);
		return o instanceof String ? (String) o : null;
	}

}
