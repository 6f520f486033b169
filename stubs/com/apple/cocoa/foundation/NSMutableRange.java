// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSMutableRange extends NSRange {
	public NSMutableRange(int location, int length) {
		super(location, length);
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
