// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class NSArray extends NSObject {
	protected final ArrayList<Object> objects = new ArrayList<Object>();

	public NSArray() {
	}

	public NSArray(Object object) {
		objects.add(object);
	}

	public NSArray(Object[] array) {
		Collections.addAll(objects, array);
	}

	public NSArray(NSArray array) {
		objects.addAll(array.objects);
	}

	public int count() {
		return objects.size();
	}

	public Object objectAtIndex(int index) {
		return objects.get(index);
	}

	public boolean containsObject(Object object) {
		return objects.contains(object);
	}

	/** -1 (NSArray.NotFound) when absent. */
	public int indexOfObject(Object object) {
		return objects.indexOf(object);
	}

	public Enumeration objectEnumerator() {
		return Collections.enumeration(new ArrayList<Object>(objects));
	}

	public String toString() {
		return objects.toString();
	}
}
