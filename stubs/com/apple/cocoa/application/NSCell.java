// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSCell extends NSObject {
	public static final int OffState = 0;
	public static final int OnState = 1;
	public static final int MixedState = -1;

	protected int state;
	protected String title = "";
	protected NSImage image;
	protected int tag;
	protected boolean enabled = true;
	protected int mouseDownFlags;

	public NSCell() {
	}

	public int state() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String title() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public NSImage image() {
		return image;
	}

	public void setImage(NSImage image) {
		this.image = image;
	}

	public int tag() {
		return tag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The modifier flags of the mouse-down that began tracking; no mouse here, so none. */
	public int mouseDownFlags() {
		return mouseDownFlags;
	}
}
