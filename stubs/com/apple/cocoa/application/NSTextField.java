// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSTextField extends NSControl {
	protected Object delegate;
	protected boolean editable = true;
	protected boolean selectable = true;
	protected boolean drawsBackground;
	protected NSColor backgroundColor;

	public NSTextField() {
	}

	public NSTextField(NSRect frame) {
		super(frame);
	}

	public Object delegate() {
		return delegate;
	}

	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setDrawsBackground(boolean flag) {
		drawsBackground = flag;
	}

	public void setBackgroundColor(NSColor color) {
		backgroundColor = color;
	}

	/** Makes the field its window's first responder. */
	public void selectText(Object sender) {
		NSWindow w = window();
		if (w != null) {
			w.makeFirstResponder(this);
		}
	}

	public boolean acceptsFirstResponder() {
		return enabled && (editable || selectable);
	}
}
