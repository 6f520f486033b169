// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTabViewItem extends NSObject {
	protected Object identifier;
	protected NSView view;
	NSTabView tabView;

	public NSTabViewItem() {
	}

	public Object identifier() {
		return identifier;
	}

	public NSView view() {
		return view;
	}

	/** In a tab view, the new view takes the old one's place there. */
	public void setView(NSView view) {
		if (tabView != null) {
			if (this.view != null) {
				this.view.removeFromSuperview();
			}
			tabView.addSubview(view);
		}
		this.view = view;
	}
}
