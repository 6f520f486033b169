// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSSelector;

/** Asks and tells its delegate as items are selected, added and removed. */
public class NSTabView extends NSView {
	protected final ArrayList<NSTabViewItem> items = new ArrayList<NSTabViewItem>();
	protected NSTabViewItem selected;
	protected Object delegate;

	public NSTabView() {
	}

	public NSArray tabViewItems() {
		return new NSArray(items.toArray());
	}

	public int numberOfTabViewItems() {
		return items.size();
	}

	public NSTabViewItem tabViewItemAtIndex(int index) {
		return items.get(index);
	}

	public void addTabViewItem(NSTabViewItem item) {
		items.add(item);
		item.tabView = this;
		if (item.view != null) {
			addSubview(item.view);
		}
		NSSelector.invokeIfImplemented(delegate, "tabViewDidChangeNumberOfTabViewItems", this);
	}

	public void removeTabViewItem(NSTabViewItem item) {
		if (items.remove(item)) {
			if (selected == item) {
				selected = null;
			}
			NSSelector.invokeIfImplemented(delegate, "tabViewDidChangeNumberOfTabViewItems", this);
		}
	}

	public void selectTabViewItem(NSTabViewItem item) {
		if (Boolean.FALSE.equals(NSSelector.invokeIfImplemented(delegate, "tabViewShouldSelectTabViewItem", this, item))) {
			return;
		}
		NSSelector.invokeIfImplemented(delegate, "tabViewWillSelectTabViewItem", this, item);
		selected = item;
		NSSelector.invokeIfImplemented(delegate, "tabViewDidSelectTabViewItem", this, item);
	}
}
