// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public class NSSplitView extends NSView {
	protected Object delegate;

	public NSSplitView() {
	}

	/** The thick divider of Mac OS X 10.4. */
	public float dividerThickness() {
		return 9;
	}
}
