// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSObject {
	public NSObject() {
	}

	/** Calls the method the key names (any access), or else its get-form; a dictionary returns its entry. */
	public Object valueForKey(String key) {
		java.lang.reflect.Method m = NSSelector.findMethod(getClass(), key, 0);
		if (m == null) {
			m = NSSelector.findMethod(getClass(), "get" + Character.toUpperCase(key.charAt(0)) + key.substring(1), 0);
		}
		if (m == null) {
			throw new IllegalArgumentException("valueForKey: " + getClass().getName() + " has no key " + key);
		}
		try {
			return m.invoke(this);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw NSSelector.unchecked(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
