// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSObject;

public class NSMenu extends NSObject {
	protected final ArrayList<NSMenuItem> items = new ArrayList<NSMenuItem>();

	public NSMenu() {
	}

	public void addItem(NSMenuItem item) {
		items.add(item);
	}

	public NSMenuItem itemAtIndex(int index) {
		return items.get(index);
	}

	public int numberOfItems() {
		return items.size();
	}

	public NSArray itemArray() {
		return new NSArray(items.toArray());
	}

	public void removeItemAtIndex(int index) {
		items.remove(index);
	}

	/** Sends the item's action to its target, as choosing it does, when it is enabled. */
	public void performActionForItemAtIndex(int index) {
		NSMenuItem item = items.get(index);
		if (item.isEnabled() && item.action != null && item.target != null) {
			NSApplication.sendAction(item.action, item.target, item);
		}
	}

	/** -1 when no item has the tag. */
	public int indexOfItemWithTag(int tag) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).tag() == tag) {
				return i;
			}
		}
		return -1;
	}
}
