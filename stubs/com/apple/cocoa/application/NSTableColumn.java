// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTableColumn extends NSObject {
	protected Object identifier;
	protected float width = 100;
	protected float minWidth = 10;

	public NSTableColumn() {
	}

	public Object identifier() {
		return identifier;
	}

	public float width() {
		return width;
	}

	public void setMinWidth(float width) {
		minWidth = width;
		this.width = Math.max(this.width, width);
	}
}
