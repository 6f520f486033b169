/*
 * Answers an outline view's data source callbacks. The top level is four fixed entries (Backup,
 * Recover, Utility, Log), each built as a BJMainItems once per name and cached in rootItems.
 * Deeper levels are delegated to the BJMainItems passed in. Each object or name handed to the view
 * is also appended to objs if not already there.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSystem;

import java.util.HashMap;
import java.util.Map;

/***********************************************************
	A data source object to handle the requests from an
	outlineview.  Items handed out are also recorded in
	a NSMutableArray.
 ***********************************************************/


public class BJMainDataSource extends NSObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Only ever appended to here, so it grows with each distinct item or name shown.
	 */
	static private NSMutableArray objs = new NSMutableArray();
	/** The children of the root, created once and handed out again on later requests. */
	static private Map rootItems = new HashMap();
		
	
	public Object outlineViewChildOfItem(NSOutlineView outlineView, int index, Object item) {
		String lvString;

		NSSystem.log("outlineViewChildOfItem");
		if (item == null) {
			// An index outside 0–3 produces an item named "<error>", which is cached like the
			// others.
			switch (index) {
			case 0:
				lvString = "Backup";
				break;
			case 1:
				lvString = "Recover";
				break;
			case 2:
				lvString = "Utility";
				break;
			case 3:
				lvString = "Log";
				break;
			default:
				lvString = "<error>";
				break;
			}
			
			item = rootItems.get(lvString);
			if (item == null) {
				item = new BJMainItems(lvString);
				rootItems.put(lvString, item);
			}
			// The code treats Integer.MAX_VALUE from indexOfObject as "not present", so each
			// object is recorded at most once.
			if (objs.indexOfObject(item) == Integer.MAX_VALUE) {
				objs.addObject(item);
			}
			return item;
		}
		else {
			// childAtIndex is called twice; BJMainItems builds its child list on first use and
			// returns the same stored child after that.
			if (objs.indexOfObject(((BJMainItems) item).childAtIndex(index)) == Integer.MAX_VALUE) {
				objs.addObject(((BJMainItems) item).childAtIndex(index));
			}
		}
		
		return ((BJMainItems) item).childAtIndex(index);
	}
	
	
	public boolean outlineViewIsItemExpandable(NSOutlineView outlineView, Object item) {
		NSSystem.log("outlineViewIsItemExpandable");
		if (item == null) {
			return true;
		}
		// BJMainItems reports -1 when its path is not a listable directory, so such items are
		// leaves.
		return (((BJMainItems) item).numberOfChildren() == -1) ? false : true;
    }
	
	
	public int outlineViewNumberOfChildrenOfItem(NSOutlineView outlineView, Object item) {
		NSSystem.log("outlineViewNumberOfChildrenOfItem");
		if (item == null) {
			// Must stay equal to the number of cases in the switch above.
			return 4;
		}
		return ((BJMainItems) item).numberOfChildren();
    }
	
	
	public Object outlineViewObjectValueForItem(NSOutlineView outlineView, NSTableColumn tableColumn, Object item) {
		NSSystem.log("outlineViewObjectValueForItem");
		if (item == null) {
			if (objs.indexOfObject("/") == Integer.MAX_VALUE) {
				objs.addObject("/");
			}
			return ("/");
		}
		else {
			if (objs.indexOfObject(((BJMainItems) item).ivItemName()) == Integer.MAX_VALUE) {
				objs.addObject(((BJMainItems) item).ivItemName());
			}
			
			return (((BJMainItems) item).ivItemName());
		}
	}

	
	
   public boolean outlineViewShouldEditTableColumn(NSOutlineView ov, NSTableColumn tc, Object item) {
	   NSSystem.log("outlineViewShouldEditTableColumn");
	   return false;
    }
	
}
