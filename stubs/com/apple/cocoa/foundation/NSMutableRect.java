// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

public class NSMutableRect extends NSRect {
	public NSMutableRect(float x, float y, float width, float height) {
		super(x, y, width, height);
	}
}
