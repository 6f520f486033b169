// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

/**
 * Keeps its title, content view, visibility, first responder and frame; frames saved by name go to the user
 * defaults as Cocoa does ("NSWindow Frame <name>"). Closing and becoming key tell the delegate.
 */
public class NSWindow extends NSResponder {
	public static final String WillCloseNotification = "NSWindowWillCloseNotification";

	protected String title = "";
	protected NSView contentView;
	protected Object delegate;
	protected NSRect frame = new NSRect(0, 0, 0, 0);
	protected boolean visible;
	protected boolean miniaturized;
	protected boolean documentEdited;
	protected int level;
	protected NSResponder firstResponder = this;
	protected String frameAutosaveName = "";
	protected NSArray draggedTypes;

	public NSWindow() {
		setContentView(new NSView());
		NSApplication.windowMade(this);
	}

	public String title() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public NSView contentView() {
		return contentView;
	}

	public void setContentView(NSView view) {
		if (contentView != null) {
			contentView.window = null;
		}
		contentView = view;
		view.removeFromSuperview();
		view.window = this;
	}

	public Object delegate() {
		return delegate;
	}

	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}

	public NSRect frame() {
		return frame;
	}

	public void setFrame(NSRect frame, boolean display) {
		this.frame = frame;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isMiniaturized() {
		return miniaturized;
	}

	public void makeKeyAndOrderFront(Object sender) {
		visible = true;
		NSSelector.invokeIfImplemented(delegate, "windowDidBecomeKey", new NSNotification("NSWindowDidBecomeKeyNotification", this));
		NSSelector.invokeIfImplemented(delegate, "windowDidBecomeMain", new NSNotification("NSWindowDidBecomeMainNotification", this));
	}

	public void deminiaturize(Object sender) {
		miniaturized = false;
		visible = true;
	}

	public void orderFront(Object sender) {
		visible = true;
	}

	public void orderOut(Object sender) {
		visible = false;
	}

	/** Tells the delegate and the notification center the window will close, then hides it. */
	public void close() {
		NSNotification n = new NSNotification(WillCloseNotification, this);
		NSSelector.invokeIfImplemented(delegate, "windowWillClose", n);
		NSNotificationCenter.defaultCenter().postNotification(n);
		visible = false;
	}

	/** A window can always be made first responder (it ends the editing of a field). */
	public boolean acceptsFirstResponder() {
		return true;
	}

	public NSResponder firstResponder() {
		return firstResponder;
	}

	/** null makes the window itself first responder; a responder that refuses leaves it as it was. */
	public boolean makeFirstResponder(NSResponder responder) {
		if (responder == null) {
			firstResponder = this;
			return true;
		}
		if (!responder.acceptsFirstResponder()) {
			return false;
		}
		firstResponder = responder;
		return true;
	}

	public void setDocumentEdited(boolean flag) {
		documentEdited = flag;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void registerForDraggedTypes(NSArray types) {
		draggedTypes = types;
	}

	public boolean setFrameAutosaveName(String name) {
		frameAutosaveName = name;
		return true;
	}

	public void saveFrameUsingName(String name) {
		NSUserDefaults.standardUserDefaults().setObjectForKey(frame.x() + " " + frame.y() + " " + frame.width() + " " + frame.height(), "NSWindow Frame " + name);
	}

	/** false when no frame was saved under the name. */
	public boolean setFrameUsingName(String name) {
		String saved = NSUserDefaults.standardUserDefaults().stringForKey("NSWindow Frame " + name);
		if (saved == null) {
			return false;
		}
		String[] f = saved.trim().split("\\s+");
		frame = new NSRect(Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
		return true;
	}
}
