// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

/** State, title and image live in its cell. */
public class NSButton extends NSControl {
	public static final int OffState = NSCell.OffState;
	public static final int OnState = NSCell.OnState;
	public static final int MixedState = NSCell.MixedState;

	protected NSImage alternateImage;
	protected boolean transparent;
	protected String keyEquivalent = "";
	protected boolean highlighted;

	public NSButton() {
		cell = new NSButtonCell();
	}

	public NSButton(NSRect frame) {
		super(frame);
		cell = new NSButtonCell();
	}

	public int state() {
		return cell.state();
	}

	public void setState(int state) {
		cell.setState(state);
	}

	public String title() {
		return cell.title();
	}

	public void setTitle(String title) {
		cell.setTitle(title);
	}

	public NSImage image() {
		return cell.image();
	}

	public void setImage(NSImage image) {
		cell.setImage(image);
	}

	public void setAlternateImage(NSImage image) {
		alternateImage = image;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean flag) {
		transparent = flag;
	}

	public void setKeyEquivalent(String key) {
		keyEquivalent = key;
	}

	public void highlight(boolean flag) {
		highlighted = flag;
	}
}
