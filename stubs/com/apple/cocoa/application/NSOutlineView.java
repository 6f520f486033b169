// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.HashSet;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;

/** Its rows are the items its data source gives, children of expanded items following their parent. */
public class NSOutlineView extends NSTableView {
	public static final String SelectionDidChangeNotification = "NSOutlineViewSelectionDidChangeNotification";
	public static final String ItemDidExpandNotification = "NSOutlineViewItemDidExpandNotification";

	protected final ArrayList<Object> rows = new ArrayList<Object>();
	protected final HashSet<Object> expanded = new HashSet<Object>();

	public NSOutlineView() {
	}

	public void reloadData() {
		rows.clear();
		addChildren(null, 0);
		numberOfRows = rows.size();
		dropRowsBeyond(numberOfRows);
	}

	/** Puts the parent's children (and those of its expanded children) at row index at; gives the index after them. */
	private int addChildren(Object parent, int at) {
		Object n = NSSelector.invokeIfImplemented(dataSource, "outlineViewNumberOfChildrenOfItem", this, parent);
		int count = n == null ? 0 : ((Number) n).intValue();
		for (int i = 0; i < count; i++) {
			Object child = NSSelector.invokeIfImplemented(dataSource, "outlineViewChildOfItem", this, i, parent);
			rows.add(at++, child);
			if (expanded.contains(child)) {
				at = addChildren(child, at);
			}
		}
		return at;
	}

	/** null when there is no such row. */
	public Object itemAtRow(int row) {
		numberOfRows();
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	public boolean isExpandable(Object item) {
		return Boolean.TRUE.equals(NSSelector.invokeIfImplemented(dataSource, "outlineViewIsItemExpandable", this, item));
	}

	public boolean isItemExpanded(Object item) {
		return expanded.contains(item);
	}

	public void expandItem(Object item) {
		if (isExpandable(item) && expanded.add(item)) {
			// the rows stay the objects they are: the item's children come in below it
			numberOfRows();
			addChildren(item, rows.indexOf(item) + 1);
			numberOfRows = rows.size();
			NSNotification n = new NSNotification(ItemDidExpandNotification, this);
			NSSelector.invokeIfImplemented(delegate, "outlineViewItemDidExpand", n);
			NSNotificationCenter.defaultCenter().postNotification(n);
		}
	}

	protected void selectionDidChange() {
		NSNotification n = new NSNotification(SelectionDidChangeNotification, this);
		NSSelector.invokeIfImplemented(delegate, "outlineViewSelectionDidChange", n);
		NSNotificationCenter.defaultCenter().postNotification(n);
	}
}
