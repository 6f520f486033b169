// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;

public class NSArrayController extends NSObject {
	protected NSMutableArray content = new NSMutableArray();
	protected int selectionIndex = -1;
	/** The table bound to its arranged objects (nib): the table's selection follows this controller's. */
	protected NSTableView boundTable;

	public NSArrayController() {
	}

	public Object arrangedObjects() {
		return new NSArray(content);
	}

	public void insertObject(Object object, int index) {
		content.insertObjectAtIndex(object, index);
		setSelectionIndex(index);
	}

	/** false when the index is out of range (the selection stays). */
	public boolean setSelectionIndex(int index) {
		if (index < 0 || index >= content.count()) {
			return false;
		}
		selectionIndex = index;
		if (boundTable != null) {
			boundTable.selectRow(index, false);
		}
		return true;
	}

	/** Selects the first of the objects held; false when none is. */
	public boolean setSelectedObjects(NSArray objects) {
		for (int i = 0; i < objects.count(); i++) {
			int index = content.indexOfObject(objects.objectAtIndex(i));
			if (index >= 0) {
				selectionIndex = index;
				return true;
			}
		}
		return false;
	}
}
