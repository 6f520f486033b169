// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

public class NSMenuItem extends NSObject {
	protected String title = "";
	protected int tag;
	protected boolean enabled = true;
	protected boolean separator;
	protected Object target;
	protected NSSelector action;

	public NSMenuItem() {
	}

	public static NSMenuItem protocolSeparatorItem() {
		NSMenuItem item = new NSMenuItem();
		item.separator = true;
		return item;
	}

	public boolean isSeparatorItem() {
		return separator;
	}

	public String title() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int tag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setAction(NSSelector action) {
		this.action = action;
	}
}
