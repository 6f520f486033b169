// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public class NSPopUpButtonCell extends NSButtonCell {
	protected final NSMenu menu = new NSMenu();

	public NSPopUpButtonCell() {
	}

	public NSPopUpButtonCell(String title) {
		this.title = title;
	}

	public void addItem(String title) {
		NSMenuItem item = new NSMenuItem();
		item.setTitle(title);
		menu.addItem(item);
	}

	public NSMenu menu() {
		return menu;
	}
}
