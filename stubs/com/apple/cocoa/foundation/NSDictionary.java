// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class NSDictionary extends NSObject {
	/**
	 * HashMap stores null keys and values here, whereas a Cocoa dictionary rejects nil.
	 */
	protected final HashMap<Object, Object> entries = new HashMap<Object, Object>();

	public NSDictionary() {
	}

	public NSDictionary(Object object, Object key) {
		entries.put(key, object);
	}

	public NSDictionary(Object[] objects, Object[] keys) {
		for (int i = 0; i < keys.length; i++) {
			entries.put(keys[i], objects[i]);
		}
	}

	public NSDictionary(NSDictionary dictionary) {
		entries.putAll(dictionary.entries);
	}

	public int count() {
		return entries.size();
	}

	public Object objectForKey(Object key) {
		return entries.get(key);
	}

	public NSArray allKeys() {
		return new NSArray(entries.keySet().toArray());
	}

	public Enumeration keyEnumerator() {
		return Collections.enumeration(entries.keySet());
	}

	public Object valueForKey(String key) {
		return entries.get(key);
	}

	public String toString() {
		return entries.toString();
	}
}
