/*
 * Feeds an outline view with catalog records read from the database, one record per joined
 * item-and-revision row, ordered by name. The view asks the instance methods for root rows, which
 * are run as a fresh query for parent ID 0 on each call, while nested rows come from each record's
 * own lazily fetched child list via the static fetchChildren. Every record handed to the view is
 * also kept in the shared cvObjs list. reLoadBackGroundArray rebuilds the view after the catalog
 * changes and restores expansion, selection and scroll position, with the static cvRefreshCode
 * deciding when cvObjs is emptied.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSClipView;
import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BJOVCatDataSource extends NSObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds every record returned through outlineViewChildOfItem, with duplicates skipped, until a
	 * permitted refresh empties it.
	 */
	private static NSMutableArray cvObjs = new NSMutableArray();

	/**
	 * Shared across all windows, so a caller holding an older code than the current one does not
	 * clear cvObjs a second time.
	 */
	private static int cvRefreshCode = 0;

	BJOVCatDataSource() {
	}

	/**
	 * Returns the refresh code the caller should pass next time; for example, with cvRefreshCode
	 * at 1, a caller passing 1 clears cvObjs and gets 2, while a second caller still holding 1
	 * reloads without clearing and also gets 2.
	 */
	public static int reLoadBackGroundArray(NSOutlineView pOutlineView, int pRfrshCode) {

		int lvSelectedRow = pOutlineView.selectedRow();
		// Measured before the reload, because the scroll target is the row that was at the bottom
		// of the visible area.
		int lvBottomRow = calcBottomRow(pOutlineView);
		BJOVCatRecord rowObj;
		// The selected record's ID is kept so the same index can be checked after the reload.
		int lvUniqueID = 0;
		if (lvSelectedRow >= 0) {
			rowObj = (BJOVCatRecord) pOutlineView.itemAtRow(lvSelectedRow);
			if (rowObj != null) {
				lvUniqueID = rowObj.ivDBUniqueID();
			}
		}

		int lvInitialRows = pOutlineView.numberOfRows(); // Used later for
		// Selected Line
		// calculation

		NSMutableArray lvExpObjs = new NSMutableArray();

		// Remember which records are expanded so they can be re-expanded after the reload.
		for (int lvRow = 0; lvRow < lvInitialRows; lvRow++) {
			Object rowObj2 = pOutlineView.itemAtRow(lvRow);
			if (pOutlineView.isItemExpanded(rowObj2)) {
				lvExpObjs.addObject(new Integer(((BJOVCatRecord) rowObj2).ivDBUniqueID()));
			}
		}

		if (pRfrshCode >= cvRefreshCode) { // Refresh code must be equal or
			// greater to allow refresh.
			cvObjs.removeAllObjects();
			cvRefreshCode++;
		}
		pOutlineView.reloadData();

		// The row count is re-read on each pass because expanding an item adds rows below it, so
		// nested folders that were open are reached and re-expanded in turn.
		for (int lvRow = 0; lvRow < pOutlineView.numberOfRows(); lvRow++) {

			Object rowObj2 = pOutlineView.itemAtRow(lvRow);
			if (rowObj2 == null) {
				continue;
			}
			if (!pOutlineView.isExpandable(rowObj2)) { // Is not a folder.
				continue;
			}
			if (lvExpObjs.containsObject(new Integer(((BJOVCatRecord) rowObj2).ivDBUniqueID()))) {
				pOutlineView.expandItem(rowObj2);
			}
		}


		// If the old index still shows the same record it is reselected; otherwise the index is
		// shifted by the change in row count, for example row 10 of 20 becomes row 13 when the
		// reload yields 23 rows.
		if ((lvSelectedRow >= 0) && (lvSelectedRow < pOutlineView.numberOfRows())) {
			rowObj = (BJOVCatRecord) pOutlineView.itemAtRow(lvSelectedRow);
			if (rowObj != null) {
				if (lvUniqueID == rowObj.ivDBUniqueID()) {
					pOutlineView.selectRow(lvSelectedRow, false);
				} else {
					int lvRowOffset = pOutlineView.numberOfRows() - lvInitialRows;
					lvSelectedRow += lvRowOffset;
					if ((lvSelectedRow >= 0) && (lvSelectedRow < pOutlineView.numberOfRows())) {
						pOutlineView.selectRow(lvSelectedRow, false);
					}
				}
			}
		}

		pOutlineView.scrollRowToVisible(lvBottomRow);

		return cvRefreshCode;
	}

	/**
	 * Returns the row under the bottom edge of the visible area, or whatever rowAtPoint gives when
	 * no row lies there.
	 */
	private static int calcBottomRow(NSOutlineView pOutlineView) {
		float lvVScrollPos = 0;
		if (pOutlineView.enclosingScrollView().verticalScroller() != null) {
			// The scroller value is a fraction from 0 to 1 of the scrollable range.
			lvVScrollPos = pOutlineView.enclosingScrollView().verticalScroller().floatValue();
		}
		NSClipView lvClipView = pOutlineView.enclosingScrollView().contentView();
		NSRect lvClipRect = lvClipView.frame();

		NSView lvDocView = pOutlineView.enclosingScrollView().documentView();
		NSRect lvDocRect = lvDocView.frame();
		// Example: a 1000-point document in a 200-point clip view scrolled halfway gives 0.5 * 800
		// + 200 = 600, the bottom edge of the visible area.
		float lvCalcdVertPos = (lvVScrollPos * (lvDocRect.height() - lvClipRect.height())) + lvClipRect.height();

		int lvRowOfBottom = pOutlineView.rowAtPoint(new NSPoint(1, lvCalcdVertPos));

		return lvRowOfBottom;
	}

	/**
	 * Returns the records whose parent is pParentID in name order, an empty list when there are
	 * none, or null after logging and alerting on an SQL error; callers treat null as no children.
	 */
	public static NSMutableArray fetchChildren(int pParentID) {

		NSMutableArray lvChildren = new NSMutableArray();
		Statement lvStmt = null;

		try {
			lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
			ResultSet result = lvStmt.executeQuery("SELECT FinderItem.FIT_Name, ItemRevision.IRV_UniqueID, FinderItem.FIT_ParentID, FinderItem.FIT_AFolder, ItemRevision.IRV_ModifiedSeconds, ItemRevision.IRV_BackedUpMillis, ItemRevision.IRV_BytesReal, ItemRevision.IRV_BytesStored, FinderItem.FIT_ToDeleteDate FROM ItemRevision, FinderItem WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND FinderItem.FIT_ParentID=" + pParentID + " ORDER BY FinderItem.FIT_Name");

			while (result.next()) {

				BJOVCatRecord lvListItem = new BJOVCatRecord(result.getString(1), result.getInt(2), result.getInt(3), result.getBoolean(4), result.getLong(5), result.getLong(6), result.getLong(7), result.getLong(8), result.getDate(9));

				lvChildren.addObject(lvListItem);
			}

			lvStmt.close();
			result.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in fetchChildren()\n" + "The SQLException message is: " + e.getMessage());
			BJLogger.addLine("An error occurred while attempting to access the contents of this Folder.  You should use " + BJConstants.appName() + "'s Maintenance window to Compact the database as soon as possible.");
			NSAlertPanel.runCriticalAlert("Catalog Error", "An error occurred while attempting to access the contents of this Folder.  You should use " + BJConstants.appName() + "'s Maintenance window to Compact the database as soon as possible.", "OK", null, null);
			lvChildren = null;
		} finally {
			// Runs on both paths so the statement is closed even when the query fails; a second
			// close after the one in the try block is not treated as an error.
			closeStatement(lvStmt);
		}

		return lvChildren;
	}

	/**
	 * A null item means the root, whose children are looked up under parent ID 0; any other item
	 * must be a BJOVCatRecord.
	 */
	public Object outlineViewChildOfItem(NSOutlineView outlineView, int index, Object item) {
		if (item == null) {
			BJOVCatRecord lvNewItem = lookupARootChild(0, index);
			// Integer.MAX_VALUE is the not-found result of indexOfObject, so a record is added
			// only once.
			if (lvNewItem != null && cvObjs.indexOfObject(lvNewItem) == Integer.MAX_VALUE) {
				cvObjs.addObject(lvNewItem);
			}
			return lvNewItem;
		} else {
			if (cvObjs.indexOfObject(((BJOVCatRecord) item).childAtIndex(index)) == Integer.MAX_VALUE) {
				cvObjs.addObject(((BJOVCatRecord) item).childAtIndex(index));
			}
			return ((BJOVCatRecord) item).childAtIndex(index);
		}
	}

	public boolean outlineViewIsItemExpandable(NSOutlineView outlineView, Object item) {
		if (item == null) {
			return true;
		}
		return ((BJOVCatRecord) item).ivDBAFolder();
	}

	/**
	 * Root counts come from a count query that must agree with the row list lookupARootChild
	 * builds, since the view then asks for indexes below this count.
	 */
	public int outlineViewNumberOfChildrenOfItem(NSOutlineView outlineView, Object item) {
		if (item == null) {
			return numberOfRootChildren(0);
		}
		return ((BJOVCatRecord) item).numberOfChildren();
	}

	public Object outlineViewObjectValueForItem(NSOutlineView outlineView, NSTableColumn tableColumn, Object item) {
		// The column identifier is used as a key-value key, so each column identifier must name a
		// key the record answers, such as one of its accessors.
		return ((BJOVCatRecord) item).valueForKey((String) tableColumn.identifier());
	}

	/**
	 * Counts the joined FinderItem and ItemRevision rows, matching the query used to fetch them. On an SQL
	 * error this returns 0 after alerting.
	 */
	public int numberOfRootChildren(long prmParentID) {
		int lvToReturn = 0;
		Statement lvStmt = null;
		try {
			lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
			ResultSet result = lvStmt.executeQuery("SELECT count(ItemRevision.IRV_UniqueID) FROM ItemRevision, FinderItem WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND FinderItem.FIT_ParentID=" + prmParentID);

			if (result.next()) {
				lvToReturn = result.getInt(1);
			} else {
				lvToReturn = 0;
			}
			lvStmt.close();
			result.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in numberOfRootChildren()\n" + "The SQLException message is: " + e.getMessage());
			BJLogger.addLine("An error occurred while attempting to access the contents of this Folder.  You should use " + BJConstants.appName() + "'s Maintenance window to Compact the database as soon as possible.");
			NSAlertPanel.runCriticalAlert("Catalog Error", "An error occurred while attempting to access the contents of this Folder.  You should use " + BJConstants.appName() + "'s Maintenance window to Compact the database as soon as possible.", "OK", null, null);
			lvToReturn = 0;
		} finally {
			closeStatement(lvStmt);
		}
		return lvToReturn;
	}

	/**
	 * Reruns the full child query on each call and picks the entry at prmLineNum; it returns null
	 * after an SQL error.
	 */
	public BJOVCatRecord lookupARootChild(long prmParentID, int prmLineNum) { // Line is the child line #. 0, 1, etc.
		BJOVCatRecord lvToReturn = null;
		NSMutableArray lvNewChilds = null;
		lvNewChilds = new NSMutableArray();
		Statement lvStmt = null;
		try {
			lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
			ResultSet result = lvStmt.executeQuery("SELECT FinderItem.FIT_Name, ItemRevision.IRV_UniqueID, FinderItem.FIT_ParentID, FinderItem.FIT_AFolder, ItemRevision.IRV_ModifiedSeconds, ItemRevision.IRV_BackedUpMillis, ItemRevision.IRV_BytesReal, ItemRevision.IRV_BytesStored, FinderItem.FIT_ToDeleteDate FROM ItemRevision, FinderItem WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND FinderItem.FIT_ParentID=" + prmParentID + " ORDER BY FinderItem.FIT_Name");

			while (result.next()) {

				BJOVCatRecord lvListItem = new BJOVCatRecord(result.getString(1), result.getInt(2), result.getInt(3), result.getBoolean(4), result.getLong(5), result.getLong(6), result.getLong(7), result.getLong(8), result.getDate(9));

				lvNewChilds.addObject(lvListItem);
			}

			lvStmt.close();
			result.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in lookupARootChild()\n" + "The SQLException message is: " + e.getMessage());
			BJLogger.addLine("An error occurred while attempting to access the contents of this Folder.  You should use " + BJConstants.appName() + "'s Maintenance window to Compact the database as soon as possible.");
			NSAlertPanel.runCriticalAlert("Catalog Error", "An error occurred while attempting to access the contents of this Folder.  You should use " + BJConstants.appName() + "'s Maintenance window to Compact the database as soon as possible.", "OK", null, null);
			lvToReturn = null;
			lvNewChilds = null;
		} finally {
			closeStatement(lvStmt);
		}

		if (lvNewChilds != null) {
			lvToReturn = (BJOVCatRecord) lvNewChilds.objectAtIndex(prmLineNum);
		}
		return lvToReturn;
	}

	/**
	 * Close failures are only logged, so cleanup never throws out of the finally blocks.
	 */
	private static void closeStatement(Statement pStmt) {
		if (pStmt == null) {
			return;
		}
		try {
			pStmt.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured closing a statement\n" + "The SQLException message is: " + e.getMessage());
		}
	}
}
