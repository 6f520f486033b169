// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSMutableIndexSet extends NSIndexSet {
	public NSMutableIndexSet() {
	}

	public void addIndex(int index) {
		indexes.add(index);
	}
}
