/*
 * Feeds an NSOutlineView with a tree of catalog entries read from BJdbCatalogDB, where each row is
 * a maintListItem built from a FinderItem joined with its ItemRevision. The root level uses parent
 * ID 0, and the children of a row use that row's ivUniqueID as the parent ID. The outline view
 * first asks numberOfChildren for a count, then asks lookupAChild for each index, so both queries
 * must select the same rows. lookupAChild keeps the last fetched child list in ivChildArray. It
 * reuses that list only when the requested parent equals ivCurrParentID. Every item handed out is
 * also kept in the static cvObjs list.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class maintDataSource extends NSObject {

	private static final long serialVersionUID = 1L;
	private NSArray ivChildArray;
	private long ivCurrParentID = -1;
	/**
	 * Shared by all instances and never cleared here, so it holds a reference to every item this
	 * class returns.
	 */
	private static NSMutableArray cvObjs = new NSMutableArray();

	maintDataSource() {
		super();
	}

	/**
	 * A null item stands for the root and maps to parent ID 0; the child returned is the entry at
	 * index in lookupAChild's name-sorted list.
	 */
	public Object outlineViewChildOfItem(NSOutlineView outlineView, int index, Object item) {

		maintListItem lvNewItem = null;

		if (item == null) {
			lvNewItem = this.lookupAChild(0, index);
		} else {
			lvNewItem = this.lookupAChild(((maintListItem) item).ivUniqueID(), index);
		}

		// A result of Integer.MAX_VALUE from indexOfObject is taken as "not present", so each item
		// is added to cvObjs at most once.
		if (cvObjs.indexOfObject(lvNewItem) == Integer.MAX_VALUE) {
			cvObjs.addObject(lvNewItem);
		}
		// Logs a parent that was never handed out through this method.
		if ((item != null) && (cvObjs.indexOfObject(item) == Integer.MAX_VALUE)) {
			BJLogger.addLine("Parent Not Found: " + ((maintListItem) item).ivName() + "  Count: " + cvObjs.count());
		}

		return lvNewItem;
	}

	/**
	 * The root always reports children; other rows are expandable only when their folder flag is
	 * set.
	 */
	public boolean outlineViewIsItemExpandable(NSOutlineView outlineView, Object item) {
		if (item == null) {
			return true; // Lets have root always expandable
		}
		return (((maintListItem) item).ivAFolder() ? true : false);
	}

	public int outlineViewNumberOfChildrenOfItem(NSOutlineView outlineView, Object item) {

		long lvParID = 0;
		if (item != null) {
			lvParID = ((maintListItem) item).ivUniqueID();
		}
		return this.numberOfChildren(lvParID);
	}

	/**
	 * The column identifier is used as a key-value coding key; for example, a column "ivName"
	 * reads the item's ivName. Each identifier must therefore name a property of maintListItem.
	 */
	public Object outlineViewObjectValueForItem(NSOutlineView outlineView, NSTableColumn tableColumn, Object item) {
		Object lvToReturn;
		String lvColID = (String) tableColumn.identifier();

		maintListItem lvCurObj = (maintListItem) item;

		lvToReturn = lvCurObj.valueForKey(lvColID);

		if (lvColID.equals("ivName")) {
		}

		return lvToReturn;
	}

	/**
	 * Counts the joined FinderItem and ItemRevision rows, matching the rows lookupAChild lists.
	 * Returns 0 when the query returns no row or throws.
	 */
	public int numberOfChildren(long prmParentID) {
		int lvToReturn = 0;
		Statement lvStmt = null;
		try {
			lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
			String lvSQLString;
			// Uses the same join and parent filter as lookupAChild, without the ORDER BY, so the
			// count matches the list length.
			lvSQLString = "SELECT count(ItemRevision.IRV_UniqueID) FROM ItemRevision, FinderItem "
					+ "WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND FinderItem.FIT_ParentID=" + prmParentID;

			ResultSet result = lvStmt.executeQuery(lvSQLString);
			if (result.next()) {
				lvToReturn = result.getInt(1);
			} else {
				lvToReturn = 0;
			}
			// The finally block closes the statement again; under JDBC, closing an already closed
			// Statement has no effect.
			lvStmt.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in numberOfChildren()\n"
					+ "The SQLException message is: " + e.getMessage());
			lvToReturn = 0;
		} finally {
			closeStatement(lvStmt);
		}
		return lvToReturn;
	}

	/**
	 * Children are sorted by name, and prmLineNum indexes into that order. Returns null if no
	 * child array has been built yet or the query failed.
	 */
	public maintListItem lookupAChild(long prmParentID, int prmLineNum) {
		maintListItem lvToReturn = null;
		NSMutableArray lvNewChilds = null;

		// When the parent matches, no query runs; with no cached array yet, the result stays null.
		if (prmParentID == ivCurrParentID) {
			// No need to get data array
			if (ivChildArray != null) { // Safety - Its null at beginning
				lvToReturn = (maintListItem) ivChildArray.objectAtIndex(prmLineNum);
			}
		} else {

			lvNewChilds = new NSMutableArray();
			Statement lvStmt = null;
			try {

				int lvLine = 0;
				lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
				String lvSQLString;
				// The columns come in the order of the maintListItem constructor arguments: name,
				// revision ID (used as unique ID), parent ID, folder flag and modified seconds.
				lvSQLString = "SELECT FinderItem.FIT_Name, ItemRevision.IRV_UniqueID, "
						+ "FinderItem.FIT_ParentID, FinderItem.FIT_AFolder, " + "ItemRevision.IRV_ModifiedSeconds "
						+ "FROM ItemRevision, FinderItem "
						+ "WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID " + "AND FinderItem.FIT_ParentID="
						+ prmParentID + " ORDER BY FinderItem.FIT_Name";
				ResultSet result = lvStmt.executeQuery(lvSQLString);
				while (result.next()) {
					maintListItem lvListItem = new maintListItem(result.getString(1), result.getInt(2), result.getInt(3),
							result.getBoolean(4), result.getLong(5));
					// lvLine appends each row in result order, which keeps the FIT_Name sort.
					lvNewChilds.insertObjectAtIndex(lvListItem, lvLine++);
				}
				ivChildArray = new NSArray(lvNewChilds);
				lvStmt.close();
			} catch (SQLException e) {
				BJLogger.addLine("An error occured creating statement in lookupAChild()\n"
						+ "The SQLException message is: " + e.getMessage());
				lvToReturn = null;
				// Clearing the cache on failure makes the method return null instead of a row from
				// the previous parent.
				ivChildArray = null;
			} finally {
				closeStatement(lvStmt);
			}

			if (ivChildArray != null) { // Safety - In case of Exception
				// prmLineNum must be below the count numberOfChildren gave for this parent.
				lvToReturn = (maintListItem) ivChildArray.objectAtIndex(prmLineNum);
			}

		} // endif new parent

		return lvToReturn;
	}

	/**
	 * Errors from close are logged and swallowed, so cleanup never throws to the caller.
	 */
	private static void closeStatement(Statement prmStmt) {
		if (prmStmt != null) {
			try {
				prmStmt.close();
			} catch (SQLException e) {
				BJLogger.addLine("An error occured closing statement\n" + "The SQLException message is: " + e.getMessage());
			}
		}
	}

	public boolean outlineViewShouldEditTableColumn(NSOutlineView ov, NSTableColumn tc, Object item) {
		// rows of the outline table are never editable
		return false;
	}
}
