/*
 * Supplies the rows of an NSOutlineView from the FinderItem and ItemRevision tables of the catalog
 * database, serving as the outline's data source through the outlineView callbacks. Top-level rows
 * (parent ID 0) are counted and fetched here directly. Deeper rows come from each
 * BJRcvrOVFITrecord, which calls back into fetchChildren or fetchRevs through the static
 * sharedInstance. fetchChildren and lookupARootChild share one prepared children query, which is
 * rebuilt whenever the force-delete filter changes or the catalog reports itself inactive.
 * reLoadBackGroundArray reloads the whole outline while keeping expanded rows, the selection and
 * the scroll position, and a static list and counter track the records handed to the view.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSClipView;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BJRcvrOVFITdataSource extends NSObject{
	
	private static final long serialVersionUID = 1L;
	private final static boolean DEVMODE = false;
	/**
	 * Static list of the records handed to the outline by outlineViewChildOfItem, each added once;
	 * cleared by reLoadBackGroundArray when a refresh is accepted.
	 */
	private static NSMutableArray cvObjs = new NSMutableArray();
	/**
	 * Counter compared against the caller's refresh code; it rises by one on each accepted refresh
	 * and is returned so the caller can pass it back later.
	 */
	private static int cvRefreshCode = 0;
	/**
	 * Shared query for the children of one parent, ordered by name; it is null when preparation
	 * failed, and fetchChildren and lookupARootChild turn that into an SQLException.
	 */
	private static PreparedStatement ivChildrenOfParID;
	/**
	 * Most recently constructed instance; records reach the database through it, so it must exist
	 * before any record's children are requested.
	 */
	private static BJRcvrOVFITdataSource cvThisInstance;
	private boolean ivThereAreForceDltsInData;
	private boolean ivIsForceDeletesHidden;
	
	/**
	 * Returns null until the constructor has run.
	 */
	public static BJRcvrOVFITdataSource sharedInstance(){
		return cvThisInstance;
	}
	/**
	 * Prepares the children query before publishing this object as the shared instance.
	 */
	protected BJRcvrOVFITdataSource() {
		super();
		resetDBConnection();
		cvThisInstance = this;
	}
	protected void awakeFromNib() {
	}
	/**
	 * Closes any earlier statement and prepares a new one, adding the FIT_DltForce=0 filter when
	 * force-deleted items are hidden, so that flag must be set before calling. On failure it logs,
	 * returns false and leaves the statement null.
	 */
	private boolean setupDBQueries(){
		String lvSlct = null;
		if(ivChildrenOfParID != null){
			try {
				ivChildrenOfParID.close();
			} catch (SQLException e) {
			}
		}
		ivChildrenOfParID = null;
		String lvHideFrcDltClause, lvWhereClause;
		try {
			lvWhereClause = "WHERE FIT_ParentID=?";
			lvHideFrcDltClause = "";
			if(ivIsForceDeletesHidden){
				lvHideFrcDltClause = " AND FIT_DltForce=0";
			}
			lvSlct = "SELECT * " + " FROM FinderItem " + lvWhereClause + lvHideFrcDltClause + " ORDER BY FIT_Name";
			ivChildrenOfParID = BJdbCatalogDB.sharedInstance().prepareStatement(lvSlct,
					ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in setupDBQueries(1)\n" +
					"The SQLException message is: " + e.getMessage()
					);
			return false;
		}
		return true;
	}
	/**
	 * Clears the force-delete flag, which is set again as children are fetched, and re-prepares
	 * the query; a preparation failure has already been logged by setupDBQueries.
	 */
	private void resetDBConnection() {
		ivThereAreForceDltsInData = false;
		if(!setupDBQueries()){
			return;
		}
	}
	/**
	 * Reloads the outline with the given filter while keeping the user's view. Before reloading it
	 * records the bottom visible row, the selected row and its unique ID, and the unique IDs of
	 * the expanded rows. Afterwards it re-expands and reselects, then scrolls the saved bottom row
	 * back into view. Returns the current refresh counter.
	 */
	public int reLoadBackGroundArray(NSOutlineView pOutlineView,int pRfrshCode,boolean pHideForceDlts) { 
		ivIsForceDeletesHidden = pHideForceDlts;
		resetDBConnection();
		int lvUniqueID;
		// Measured before reloadData, while the scroll position still reflects the old rows.
		int lvBottomRow = calcBottomRow(pOutlineView);
		
		int lvSelectedRow = pOutlineView.selectedRow();
		lvUniqueID = 0;
		if(lvSelectedRow >= 0){
			BJRcvrOVFITrecord rowObj = (BJRcvrOVFITrecord)pOutlineView.itemAtRow(lvSelectedRow);
			if(rowObj != null) lvUniqueID = rowObj.getUniqueID();
		}
		
		int lvInitialRows = pOutlineView.numberOfRows();
		Object rowObj;
		NSMutableArray lvExpObjs;
		int lvRow;
		lvExpObjs = new NSMutableArray();
		// Expanded state is kept by unique ID because reloading builds new record objects for the
		// rows.
		for(lvRow = 0; lvRow < lvInitialRows; lvRow++){
			rowObj = pOutlineView.itemAtRow(lvRow);
			if(pOutlineView.isItemExpanded(rowObj)){
				lvExpObjs.addObject(new Integer(((BJRcvrOVFITrecord)rowObj).getUniqueID()));
			}
		}	
		
		// A lower code leaves the list and counter as they are: with the counter at 3, passing 3
		// clears the list and moves the counter to 4, while passing 2 does neither.
		if (pRfrshCode >= cvRefreshCode) {
			cvObjs.removeAllObjects();
			cvRefreshCode += 1;
		}
		pOutlineView.reloadData();
		// numberOfRows is read again on each pass, so rows revealed by expanding a parent are
		// visited too and their saved expanded children are reopened.
		for(lvRow = 0; lvRow < pOutlineView.numberOfRows(); lvRow++){
			rowObj = pOutlineView.itemAtRow(lvRow);
			if(rowObj!= null && pOutlineView.isExpandable(rowObj)){
				if(lvExpObjs.containsObject(new Integer(((BJRcvrOVFITrecord)rowObj).getUniqueID()))){
					pOutlineView.expandItem(rowObj);
				}
			}
		}
		if(lvSelectedRow >= 0){
			if(lvSelectedRow < pOutlineView.numberOfRows()){
				rowObj = pOutlineView.itemAtRow(lvSelectedRow);
				if (rowObj != null) {
					if (DEVMODE)
						BJLogger.addLine("analysing saved selectedRow");
					// The same unique ID at the old index means the selected item did not move.
					if (lvUniqueID == ((BJRcvrOVFITrecord) rowObj).getUniqueID()) {
						if (DEVMODE)
							BJLogger.addLine("restored selectedRow directly from original");
						pOutlineView.selectRow(lvSelectedRow, false);
					} else {
						if (DEVMODE)
							BJLogger.addLine("didn't find entry just above new location");
						// Otherwise the selection shifts by the change in row count: with 10 rows
						// before, row 4 selected and 12 rows after, row 6 is selected; an
						// out-of-range result selects nothing new.
						int lvRowOffset = pOutlineView.numberOfRows() - lvInitialRows;
						lvSelectedRow += lvRowOffset;
						if(lvSelectedRow >= 0&&lvSelectedRow < pOutlineView.numberOfRows()){
							pOutlineView.selectRow(lvSelectedRow, false);
						}
					}
				}
			}
		}
		pOutlineView.scrollRowToVisible(lvBottomRow);
		return cvRefreshCode;
	}

	/**
	 * Estimates the row at the bottom edge of the visible area from the vertical scroller's
	 * fraction, which runs from 0 to 1.
	 */
	private int calcBottomRow(NSOutlineView pOutlineView) {
		float lvVScrollPos = 0.0f;
		if(pOutlineView.enclosingScrollView().verticalScroller() != null){
			lvVScrollPos =  (pOutlineView.enclosingScrollView().verticalScroller().floatValue());
		}	
		NSClipView lvClipView = pOutlineView.enclosingScrollView().contentView();
		NSRect lvClipRect = lvClipView.frame();
		NSView lvDocView = pOutlineView.enclosingScrollView().documentView();
		NSRect lvDocRect = (lvDocView.frame());
		// Example: a document 1000 high, a clip 200 high and the scroller at 0.5 give
		// 0.5*(1000-200)+200 = 600. With no vertical scroller the fraction stays 0, which gives
		// the clip height, the bottom of the first screen.
		float lvCalcdVertPos = lvVScrollPos
						*(lvDocRect.height() - lvClipRect.height())
						+ lvClipRect.height();
		// rowAtPoint returns -1 when no row lies at that point.
		int lvRowOfBottom = pOutlineView.rowAtPoint(new NSPoint(1.0f,lvCalcdVertPos));
		return lvRowOfBottom;
	}

	/**
	 * Re-prepares the children query only when the catalog reports itself inactive; doing so also
	 * clears the force-delete flag.
	 */
	private void validateConnection() throws SQLException{
		if(!BJdbCatalogDB.sharedInstance().isActive()){
			resetDBConnection();  //handle connection death
		}
	}

	/** Children of the given folder */
	protected NSMutableArray fetchChildren(int pParentID)
	{
		// Runs the shared children query for one folder and builds one record per row, sorted by
		// name. The force-delete flag is set the first time a child has a nonzero FIT_DltForce. On
		// any SQLException it logs, shows a critical alert and returns null, which
		// numberOfChildren treats as no children.
		NSMutableArray lvChildren = new NSMutableArray();
		BJRcvrOVFITrecord lvListItem;
		ResultSet result;
		try {
			validateConnection();
			if(ivChildrenOfParID == null) throw new SQLException("Children statement is not available");
			ivChildrenOfParID.setInt(1,pParentID); //WHERE FIT_ParentID = pParentID
			result = ivChildrenOfParID.executeQuery();
			while(result.next()){
				lvListItem = BJRcvrOVFITrecord.makeRecordFromFITResultSet(result);
				if(!ivThereAreForceDltsInData && lvListItem.ibOVcolDltForce() != 0){
					ivThereAreForceDltsInData = true;
				}
				lvChildren.addObject(lvListItem);
			}
			ivChildrenOfParID.clearParameters();
			result.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in fetchChildren()\n" +
					"The SQLException message is: " + e.getMessage()
					);
			BJLogger.addLine("An error occurred while attempting to access the contents of this Folder.  You should use "
					+BJConstants.appName() +"'s Maintenance window to Compact the database as soon as possible."
					);
			NSAlertPanel.runCriticalAlert("Catalog Error",
					"An error occurred while attempting to access the contents of this Folder.  You should use "
					+BJConstants.appName() +"'s Maintenance window to Compact the database as soon as possible."
					, "OK",null, null);
			lvChildren = null;
		}
		return lvChildren;
	}
	/**
	 * Lists the stored revisions of one item, newest backup first, as revision-only records that
	 * copy the item's ID, parent and name. Returns null after logging and alerting on failure.
	 */
	protected NSMutableArray fetchRevs(int pUniqueId,int pParentId,String pName){
		NSMutableArray lvChildren = new NSMutableArray();
		BJRcvrOVFITrecord lvListItem;
		ResultSet result = null;
		Statement lvStmt = null;
		String lvSlct;
		try {
			validateConnection();
			lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
			lvSlct = "SELECT IRV_UniqueID,IRV_BackedUpSessID," +
					"IRV_BackedUpMillis,IRV_ModifiedSeconds, IRV_BytesReal " +
					"FROM ItemRevision " +
					"WHERE IRV_FinderItemID = " + pUniqueId + " " +
					"ORDER BY IRV_BackedUpMillis DESC";
			result = lvStmt.executeQuery(lvSlct);
			// This first call consumes the newest row without building a record, so only the older
			// revisions become children.
			result.next(); 
			while(result.next()){
				lvListItem = BJRcvrOVFITrecord.makeRecordFromItemRev(
						pUniqueId,pParentId,pName,
						result.getInt(2),result.getLong(3),result.getLong(4), result.getLong(5)
						);
				lvChildren.addObject(lvListItem);
			}
			lvStmt.close();
			result.close();
		} catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement in fetchRevs()\n" +
					"The SQLException message is: " + e.getMessage()
					);
			BJLogger.addLine("An error occurred while attempting to access the Revisions for an Item.  You should use "
					+BJConstants.appName() +"'s Maintenance window to Compact the database as soon as possible."
					);
			NSAlertPanel.runCriticalAlert("Catalog Error",
					"An error occurred while attempting to access the Revisions for an Item.  You should use "
					+BJConstants.appName() +"'s Maintenance window to Compact the database as soon as possible."
					, "OK",null, null);
			lvChildren = null;
		} finally {
			if(result != null){
				try { result.close(); } catch (SQLException e) { }
			}
			if(lvStmt != null){
				try { lvStmt.close(); } catch (SQLException e) { }
			}
		}		
		return lvChildren;
	}
	/**
	 * Root rows (item null) are looked up under parent ID 0; other rows come from the parent
	 * record's lazily fetched children. Each returned record is added to the static list unless it
	 * is already there.
	 */
	protected Object outlineViewChildOfItem(NSOutlineView outlineView,
				int index, Object item) {
			if(item == null){
				BJRcvrOVFITrecord lvNewItem = lookupARootChild(0,index);
				//populate background array
				if(cvObjs.indexOfObject(lvNewItem) == Integer.MAX_VALUE){
					cvObjs.addObject(lvNewItem);
				}
				return lvNewItem;
			}
			if (cvObjs.indexOfObject(((BJRcvrOVFITrecord) item).childAtIndex(index)) == Integer.MAX_VALUE) {
				cvObjs.addObject(((BJRcvrOVFITrecord) item).childAtIndex(index));
			}
			return ((BJRcvrOVFITrecord) item).childAtIndex(index);
	}
	/**
	 * The root and every folder are expandable. A file expands only when it has more than one
	 * revision and BJConfig.isTMAware() is false. Revision-only records keep a revision count of
	 * 0, so they never expand.
	 */
	protected boolean outlineViewIsItemExpandable(NSOutlineView outlineView,	Object item) {
		if(item == null){
			return true;
		}
		BJRcvrOVFITrecord lvRec = (BJRcvrOVFITrecord)item;
		if(lvRec.getAFolder()){
			return true;
		}
		if(lvRec.ibOVcolNumberOfRevs() > 1){
			if(BJConfig.isTMAware()){
				return false;
			}else{
				return true;
			}
		}
		return false;
	}

	protected int outlineViewNumberOfChildrenOfItem(NSOutlineView outlineView, Object item) {
		if(item == null){
			return numberOfRootChildren(0);
		}
		return ((BJRcvrOVFITrecord)item).numberOfChildren();
	}
	protected Object outlineViewObjectValueForItem(NSOutlineView outlineView, NSTableColumn tableColumn, Object item) {
		// Return the value of the item.
		NSAttributedString lvAttrStr;
		// Column identifiers serve as key-value coding keys, so each one must match an ibOVcol
		// accessor on the record.
		String lvColIdent = (String)((tableColumn.identifier()));	
		if(lvColIdent.equals("ibOVcolName")){
			NSMutableParagraphStyle lineBreakByTruncatingMiddleParagraph = new NSMutableParagraphStyle();
			lineBreakByTruncatingMiddleParagraph.setLineBreakMode(5); //truncate in the middle
			NSMutableDictionary lvAttrs = new NSMutableDictionary();
			lvAttrs.setObjectForKey(lineBreakByTruncatingMiddleParagraph,"NSParagraphStyle");
			String lvDeleteDate = (String)((BJRcvrOVFITrecord)item).valueForKey("ibOVcolToDeleteDate");
			// A non-empty delete date from ibOVcolToDeleteDate strikes the name through.
			if(!lvDeleteDate.equals("")){
				lvAttrs.setObjectForKey(new Integer(1),"NSStrikethrough");
			}
			String lvRawText = (String)(((BJRcvrOVFITrecord)item).valueForKey((String)((tableColumn.identifier()))));
			lvAttrStr = new NSAttributedString(lvRawText,new NSDictionary(lvAttrs));
			return lvAttrStr;
		}
		
		return ((BJRcvrOVFITrecord)item).valueForKey(lvColIdent);
	}
	//----------------
	/**
	 * SQL calls
	 **/
	private int numberOfRootChildren(long pParentID){
			// Counts root children with the same force-delete filter as the prepared query, so the
			// count agrees with the rows lookupARootChild indexes into. Errors are logged without
			// an alert and give 0, which shows an empty root.
			int lvToReturn = 0;
			Statement lvStmt = null;
			String lvSlctCount;
			ResultSet result = null;
			try {
				validateConnection();
				lvStmt = BJdbCatalogDB.sharedInstance().createStatement();
				lvSlctCount = "SELECT count(FIT_UniqueID) FROM FinderItem " +
						"WHERE FIT_ParentID=" + pParentID + (ivIsForceDeletesHidden ? " AND FIT_DltForce=0" : "");
				result = lvStmt.executeQuery(lvSlctCount);
				if(result.next()){
					lvToReturn = result.getInt(1);
				}else{
					lvToReturn = 0;
				}
				lvStmt.close();
				result.close();
			} catch (SQLException e) {
				BJLogger.addLine("An error occured creating statement in numberOfRootChildren()\n" +
						"The SQLException message is: " + e.getMessage()
						);
				BJLogger.addLine("An error occurred while attempting to access the contents of this Folder.  You should use "
						+BJConstants.appName() +"'s Maintenance window to Compact the database as soon as possible."
						);
				lvToReturn = 0;
			} finally {
				if(result != null){
					try { result.close(); } catch (SQLException e) { }
				}
				if(lvStmt != null){
					try { lvStmt.close(); } catch (SQLException e) { }
				}
			}
			return lvToReturn;
	}
	/**
	 * Fetches every child of the parent again and returns the one at pLineNum, so each root row
	 * costs one full query; pLineNum must be below the row count. Returns null after logging on
	 * SQL failure. Unlike fetchChildren, it does not set the force-delete flag.
	 */
	private BJRcvrOVFITrecord lookupARootChild(int pParentID, int pLineNum){
			BJRcvrOVFITrecord lvToReturn = null;
			BJRcvrOVFITrecord lvListItem;
			ResultSet result;
			NSMutableArray lvNewChilds;
			lvNewChilds = null;
			try {
				lvNewChilds = new NSMutableArray();
				validateConnection();
				if(ivChildrenOfParID == null) throw new SQLException("Children statement is not available");
				ivChildrenOfParID.setInt(1,pParentID); //WHERE FIT_ParentID = pParentID
				result = ivChildrenOfParID.executeQuery();
				while(result.next()){
					lvListItem = BJRcvrOVFITrecord.makeRecordFromFITResultSet(result);
					lvNewChilds.addObject(lvListItem);
				}
				ivChildrenOfParID.clearParameters();
				result.close();
			} catch (SQLException e) {
				BJLogger.addLine("An error occured creating statement in lookupARootChild()\n" +
						"The SQLException message is: " + e.getMessage()
						);
				BJLogger.addLine("An error occurred while attempting to access the contents of this Folder.  You should use "
				+BJConstants.appName() +"'s Maintenance window to Compact the database as soon as possible."
				);
				return null;
			}
			if(lvNewChilds != null){
				lvToReturn = (BJRcvrOVFITrecord)(lvNewChilds.objectAtIndex(pLineNum));
			}
			return lvToReturn;
	}
	
	/**
	 * True once any fetched folder contents have included a force-deleted item since the last
	 * reset; root rows never set it.
	 */
	public boolean isThereForceDltsInData(){
		return ivThereAreForceDltsInData;
	}
	

}
