// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

/** Loads its nib (with itself as owner) the first time its window is asked for, then calls windowDidLoad. */
public class NSWindowController extends NSResponder {
	protected String windowNibName;
	protected NSWindow window;
	private boolean loaded;

	public NSWindowController() {
	}

	public NSWindowController(String windowNibName) {
		this.windowNibName = windowNibName;
	}

	public String windowNibName() {
		return windowNibName;
	}

	public NSWindow window() {
		if (!loaded && windowNibName != null) {
			loaded = true;
			if (NibResourceLoader.load(windowNibName, this)) {
				if (window == null) {
					window = new NSWindow();
				}
				windowDidLoad();
			}
		}
		return window;
	}

	public void windowDidLoad() {
	}

	public void showWindow(Object sender) {
		window().makeKeyAndOrderFront(sender);
	}

	public void close() {
		if (window != null) {
			window.close();
		}
	}

	public void setWindowFrameAutosaveName(String name) {
		window().setFrameAutosaveName(name);
	}
}
