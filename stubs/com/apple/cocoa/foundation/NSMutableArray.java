// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSMutableArray extends NSArray {
	public NSMutableArray() {
	}

	public void addObject(Object object) {
		objects.add(object);
	}

	public void insertObjectAtIndex(Object object, int index) {
		objects.add(index, object);
	}

	public void removeAllObjects() {
		objects.clear();
	}
}
