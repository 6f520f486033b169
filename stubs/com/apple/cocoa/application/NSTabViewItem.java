// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTabViewItem extends NSObject {
	protected Object identifier;
	protected NSView view;

	public NSTabViewItem() {
	}

	public Object identifier() {
		return identifier;
	}

	public NSView view() {
		return view;
	}

	public void setView(NSView view) {
		this.view = view;
	}
}
