// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

/** Its items are those of its menu; one is selected (the first, until another is chosen). */
public class NSPopUpButton extends NSButton {
	protected NSMenu menu = new NSMenu();
	protected NSMenuItem selected;
	protected boolean autoenablesItems = true;

	public NSPopUpButton() {
	}

	public NSMenu menu() {
		return menu;
	}

	public void setMenu(NSMenu menu) {
		this.menu = menu;
		selected = null;
	}

	public void addItem(String title) {
		NSMenuItem item = new NSMenuItem();
		item.setTitle(title);
		menu.addItem(item);
	}

	public void removeAllItems() {
		menu.items.clear();
		selected = null;
	}

	public int numberOfItems() {
		return menu.numberOfItems();
	}

	public NSMenuItem itemAtIndex(int index) {
		return menu.itemAtIndex(index);
	}

	public int indexOfItemWithTag(int tag) {
		return menu.indexOfItemWithTag(tag);
	}

	public void setAutoenablesItems(boolean flag) {
		autoenablesItems = flag;
	}

	/** -1 selects nothing. */
	public void selectItemAtIndex(int index) {
		selected = index < 0 ? null : menu.itemAtIndex(index);
	}

	public void selectItemWithTitle(String title) {
		selected = null;
		for (NSMenuItem item : menu.items) {
			if (item.title().equals(title)) {
				selected = item;
				break;
			}
		}
	}

	public NSMenuItem selectedItem() {
		if (selected == null || !menu.items.contains(selected)) {
			selected = menu.items.isEmpty() ? null : menu.items.get(0);
		}
		return selected;
	}

	public int indexOfSelectedItem() {
		return menu.items.indexOf(selectedItem());
	}

	public int selectedTag() {
		NSMenuItem item = selectedItem();
		return item == null ? -1 : item.tag();
	}

	/** Choosing an item sends the item's own action when it has one, else the pop-up's. */
	public void performClick(Object sender) {
		NSMenuItem item = selectedItem();
		if (enabled && item != null && item.action != null) {
			menu.performActionForItemAtIndex(indexOfSelectedItem());
		} else {
			super.performClick(sender);
		}
	}

	public String titleOfSelectedItem() {
		NSMenuItem item = selectedItem();
		return item == null ? null : item.title();
	}
}
