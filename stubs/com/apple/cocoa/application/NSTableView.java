// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;
import java.util.TreeSet;

import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSMutableIndexSet;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSelector;

/**
 * Asks its data source for the number of rows when reloaded (or first read); tells its delegate, and the
 * notification center, when the selection changes. Rows are 17 points high with 2 between them.
 */
public class NSTableView extends NSControl {
	public static final int DropOn = 0;
	public static final int DropAbove = 1;
	public static final String SelectionDidChangeNotification = "NSTableViewSelectionDidChangeNotification";

	protected Object dataSource;
	protected Object delegate;
	protected final ArrayList<NSTableColumn> tableColumns = new ArrayList<NSTableColumn>();
	protected int numberOfRows = -1;
	protected final TreeSet<Integer> selectedRows = new TreeSet<Integer>();
	protected int selectedRow = -1;
	protected NSSelector doubleAction;
	protected boolean autoresizesAllColumnsToFit;
	protected int columnAutoresizingStyle;
	protected int dropRow = -1;
	protected int dropOperation;

	public NSTableView() {
	}

	public Object dataSource() {
		return dataSource;
	}

	public void reloadData() {
		Object n = NSSelector.invokeIfImplemented(dataSource, "numberOfRowsInTableView", this);
		numberOfRows = n == null ? 0 : ((Number) n).intValue();
		dropRowsBeyond(numberOfRows);
	}

	protected void dropRowsBeyond(int count) {
		if (!selectedRows.isEmpty() && selectedRows.last() >= count) {
			selectedRows.tailSet(count).clear();
			selectedRow = selectedRows.isEmpty() ? -1 : selectedRows.last();
			selectionDidChange();
		}
	}

	public int numberOfRows() {
		if (numberOfRows < 0) {
			reloadData();
		}
		return numberOfRows;
	}

	/** The row last selected, or -1. */
	public int selectedRow() {
		return selectedRow;
	}

	public NSIndexSet selectedRowIndexes() {
		NSMutableIndexSet set = new NSMutableIndexSet();
		for (int row : selectedRows) {
			set.addIndex(row);
		}
		return set;
	}

	public void selectRow(int row, boolean extend) {
		if (!extend) {
			selectedRows.clear();
		}
		selectedRows.add(row);
		selectedRow = row;
		selectionDidChange();
	}

	public void selectRowIndexes(NSIndexSet indexes, boolean extend) {
		if (!extend) {
			selectedRows.clear();
		}
		for (int i = indexes.firstIndex(); i >= 0; i = indexes.indexGreaterThanIndex(i)) {
			selectedRows.add(i);
			selectedRow = i;
		}
		if (selectedRows.isEmpty()) {
			selectedRow = -1;
		}
		selectionDidChange();
	}

	/** As Cocoa's, asks the delegate's selectionShouldChangeInTableView first and keeps the selection on NO. */
	public void deselectAll(Object sender) {
		if (!selectedRows.isEmpty()
				&& !Boolean.FALSE.equals(NSSelector.invokeIfImplemented(delegate, "selectionShouldChangeInTableView", this))) {
			selectedRows.clear();
			selectedRow = -1;
			selectionDidChange();
		}
	}

	protected void selectionDidChange() {
		NSNotification n = new NSNotification(SelectionDidChangeNotification, this);
		NSSelector.invokeIfImplemented(delegate, "tableViewSelectionDidChange", n);
		NSNotificationCenter.defaultCenter().postNotification(n);
	}

	public void removeTableColumn(NSTableColumn column) {
		tableColumns.remove(column);
	}

	/** null when no column has the identifier. */
	public NSTableColumn tableColumnWithIdentifier(Object identifier) {
		for (NSTableColumn c : tableColumns) {
			if (identifier.equals(c.identifier())) {
				return c;
			}
		}
		return null;
	}

	/** -1 when the point is below the last row. */
	public int rowAtPoint(NSPoint point) {
		int row = (int) Math.floor(point.y() / 19);
		return point.y() < 0 || row >= numberOfRows() ? -1 : row;
	}

	public void scrollRowToVisible(int row) {
	}

	public void setDoubleAction(NSSelector action) {
		doubleAction = action;
	}

	public void setAutoresizesAllColumnsToFit(boolean flag) {
		autoresizesAllColumnsToFit = flag;
	}

	public void setColumnAutoresizingStyle(int style) {
		columnAutoresizingStyle = style;
	}

	public void sizeLastColumnToFit() {
	}

	public void setDropRowAndDropOperation(int row, int operation) {
		dropRow = row;
		dropOperation = operation;
	}

	public boolean acceptsFirstResponder() {
		return true;
	}
}
