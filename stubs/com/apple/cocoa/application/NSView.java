// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;

/** Keeps its frame, place in the view tree and hidden state; draws nothing. */
public class NSView extends NSResponder {
	protected NSRect frame;
	protected NSView superview;
	protected final ArrayList<NSView> subviews = new ArrayList<NSView>();
	protected boolean hidden;
	protected boolean autoresizesSubviews = true;
	protected boolean needsDisplay;
	protected NSArray draggedTypes;
	NSWindow window;

	public NSView() {
		this(new NSRect(0, 0, 0, 0));
	}

	public NSView(NSRect frame) {
		this.frame = frame;
	}

	public void drawRect(NSRect rect) {
	}

	public boolean isFlipped() {
		return false;
	}

	public boolean isOpaque() {
		return false;
	}

	public void addSubview(NSView view) {
		view.removeFromSuperview();
		subviews.add(view);
		view.superview = this;
	}

	public void removeFromSuperview() {
		if (superview != null) {
			superview.subviews.remove(this);
			superview = null;
		}
	}

	public void removeFromSuperviewWithoutNeedingDisplay() {
		removeFromSuperview();
	}

	public NSView superview() {
		return superview;
	}

	/** The window whose content view this view is, or sits in. */
	public NSWindow window() {
		NSView v = this;
		while (v.superview != null) {
			v = v.superview;
		}
		return v.window;
	}

	public NSScrollView enclosingScrollView() {
		for (NSView v = superview; v != null; v = v.superview) {
			if (v instanceof NSScrollView) {
				return (NSScrollView) v;
			}
		}
		return null;
	}

	public NSRect frame() {
		return frame;
	}

	public NSRect bounds() {
		return new NSRect(0, 0, frame.width(), frame.height());
	}

	public void setFrame(NSRect frame) {
		this.frame = frame;
	}

	public void setFrameOrigin(NSPoint origin) {
		frame = new NSRect(origin.x(), origin.y(), frame.width(), frame.height());
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setAutoresizesSubviews(boolean flag) {
		autoresizesSubviews = flag;
	}

	public void setNeedsDisplay(boolean flag) {
		needsDisplay = flag;
	}

	public void setNeedsDisplay(NSRect rect) {
		needsDisplay = true;
	}

	/** Nothing is drawn here: displaying only settles what needed display. */
	public void display() {
		needsDisplay = false;
	}

	public void displayIfNeeded() {
		needsDisplay = false;
	}

	public void registerForDraggedTypes(NSArray types) {
		draggedTypes = types;
	}
}
