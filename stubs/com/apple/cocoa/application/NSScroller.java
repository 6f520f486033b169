// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

/** Its float value is the scroll position, 0 (top) to 1 (bottom). */
public class NSScroller extends NSControl {
	public NSScroller() {
		objectValue = Float.valueOf(0);
	}
}
