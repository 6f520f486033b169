// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.TreeSet;

public class NSIndexSet extends NSObject {
	protected final TreeSet<Integer> indexes = new TreeSet<Integer>();

	public NSIndexSet() {
	}

	public int count() {
		return indexes.size();
	}

	/** -1 (NSArray.NotFound) when empty. */
	public int firstIndex() {
		return indexes.isEmpty() ? -1 : indexes.first();
	}

	/** The next index above the given one, or -1. */
	public int indexGreaterThanIndex(int index) {
		Integer i = indexes.higher(index);
		return i == null ? -1 : i;
	}
}
