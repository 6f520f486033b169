package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSMutableRect;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.bridge.Notice;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Date;

/**
 * Controller for recovery browser outline view delegate + data source
 */
public class BJRcvrTblCntrlFITBrwsr extends NSObject {

  private static final long serialVersionUID = 1L;
  
  private final static boolean DEVMODE = false;  
  private final static String OV_DELEGATE_COL_NAME = "ibOVcolName";

  // INSTANCE VARIABLES
  // used by refresh logic
  private int ivBckgrndListRfrshCode;

  // Latest BUs session, used when a folder or file is added to the restore list
  private int ivLatestBUsSyncCode; 
  private long ivLatestBUsStartTS;

  // The revisions icon found on the bundle
  private NSImage ivRevsIcon = NSImage.imageNamed("BtnDupe.tiff");
  
  // The image that we replace a parent row with if it has sub rows
  private NSImage ivDfltCllpsdIcon = NSImage.imageNamed("Collapsed.tiff");
  private NSImage ivDfltExpnddIcon = NSImage.imageNamed("Expanded.tiff"); 

  // formatter for last backup date in tooltips
  private DateFormat ivDateFormat = DateFormat.getDateTimeInstance(
      DateFormat.FULL,
      DateFormat.FULL);

  // formatter for to-delete date in tooltip
  private DateFormat ivDateOnlyFrmt = DateFormat.getDateInstance(DateFormat.FULL);
  
  // OUTLET VARIABLES
  // Outline view listing the backed up items
  protected NSOutlineView ibOutlineViewFIT;

  // The "Add" button sends a notification containing info on the selected row
  protected NSButton ibOtltBtnAddFitRowToRestoreLIst;

  /**********************************************************************************
   * Initializer Methods
   * 
   * public init() is inherited
   * public void awakeFromNib() is called after the interface is loaded
   **********************************************************************************
   */
  protected BJRcvrTblCntrlFITBrwsr() {}
  
  /**
   * Order matters. Columns are removed before the last column is sized to fit. The latest session
   * is known before the Add button can be used.
   */
  public void awakeFromNib() {
    Class[] lvClasses = {NSTableView.class};
    // The selector signature must match ibTableDblClicked(NSTableView), or double-clicks are not
    // delivered.
    NSSelector lvSelector = new NSSelector("ibTableDblClicked", lvClasses);
    ibOutlineViewFIT.setDoubleAction(lvSelector);
    lvSelector = null;

    removeDevColumns(); // columns only meant for development
    
    // sets the name col as a bit wider (set its width higher but parent doesn't squeeze it that small)
    NSTableColumn lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier(OV_DELEGATE_COL_NAME);
    if (lvTblClmn != null) {
      lvTblClmn.setMinWidth((float) 200.0);
    }
    
    // Runs after removeDevColumns so the last remaining column takes up the freed width.
    ibOutlineViewFIT.sizeLastColumnToFit();
    
    expandSingles();
    
    // Add Notification Obervers
    BJDNC.addNoticeHandler(
        this, 
        "handleCatDBHasChanged", 
        "CatDBHasChanged", 
        "UICatDBUpdate");
    
    calcLatestSessionSyncCode();
    
    enableAddFITRowButton();
  }
  

  /**
   * Each lookup may return null when the column is absent, so a missing column is skipped. A
   * RuntimeException stops the removal and leaves any later columns in the view.
   */
  private void removeDevColumns() {
    // Removes the development-only columns from the outline view
    try {
      NSTableColumn lvTblClmn = null;
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolBuDatePopup");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolFirstBUSessID");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolUniqueID");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolParentID");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolToDeleteDate");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolDltForce");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolDltApprCntr");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolDltEventDate");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolDltEventSessID");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolIsPackage");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolNumberOfRevs");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolBytesTotalStored");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
      lvTblClmn = ibOutlineViewFIT.tableColumnWithIdentifier("ibOVcolBUSetId");
      if (lvTblClmn != null) ibOutlineViewFIT.removeTableColumn(lvTblClmn);
    } catch (RuntimeException e) { e.printStackTrace(); }
  }
 
  /**
   * Follows a chain of single-child rows. Example: one root whose only child has three children.
   * Rows=1, so row 0 is expanded and rows become 2. Row 1 is then expanded and rows become 5. Now
   * lvRows=3 and the loop stops. With zero rows nothing is expanded.
   */
  private void expandSingles() {
    // Keeps expanding the last row while it is the only unexpanded one left
    for (int lvRows = 1; lvRows == ibOutlineViewFIT.numberOfRows(); lvRows++) {
      Object rowObj = ibOutlineViewFIT.itemAtRow(lvRows - 1);
      if (rowObj != null) {
        ibOutlineViewFIT.expandItem(rowObj);
      }
    }    
  }
  
  // PUBLIC ROUTINES
  
  public void handleCatDBHasChanged(Object pNotice) {
    Notice lvNotice = 
      BJDNC.receivedNotice(pNotice); 
    if (lvNotice != null) handle_CatDBHasChanged(lvNotice);
  }
  
  /**
   * Checked in order: name, object, then the object as a String. A non-String object throws
   * ClassCastException.
   */
  public void handle_CatDBHasChanged(Notice pNotice) {
    if (pNotice.name() == null) {
      BJLogger.addLine("handleCatDBHasChanged received null notification.name(): " + pNotice);
      return;
    }
    if (pNotice.object() == null) {
      BJLogger.addLine("handleCatDBHasChanged received null notification.object(): " + pNotice);
      return;
    }
    if (!((String) pNotice.object()).equals("UICatDBUpdate" + BJDNC.getPid())) {
      BJLogger.addLine("handleCatDBHasChanged received notification not understood: " + pNotice);
      return;
    }
    String lvEvent = pNotice.name();
    if (lvEvent.equals("CatDBHasChanged")) {
      // The list is reloaded first, then the latest session is recalculated so later adds of
      // folders use the newest session.
      redisplayFileList();
      calcLatestSessionSyncCode();
    } else {
      BJLogger.addLine("handleCatDBHasChanged received Event not understood: " + lvEvent);
    }
  }
  
  // **************************
  // PRIVATE METHODS
  // **************************
  private void redisplayFileList() {
    // The returned refresh code is kept and passed back on the next reload.
    ivBckgrndListRfrshCode = BJRcvrOVFITdataSource.sharedInstance().reLoadBackGroundArray(
        ibOutlineViewFIT,
        ivBckgrndListRfrshCode, false);
  }

  // OutlineView Delegate Methods
  public void outlineViewItemDidExpand(NSNotification pItem) {
  }

  /**
   * A cleared selection (row -1) posts nothing. Otherwise the selected record goes out under
   * "ovFitRecord" in a FITDetailsRequest notification.
   */
  public void outlineViewSelectionDidChange(NSNotification pNotification) {
    int lvRow = ibOutlineViewFIT.selectedRow();
    if (lvRow < 0) return;
    // we want the selection
    BJRcvrOVFITrecord lvCurItem = (BJRcvrOVFITrecord) ibOutlineViewFIT.itemAtRow(lvRow);
    if (lvCurItem == null) return;

    if (lvCurItem.getAFolder()) {
      
    } else {
      
    }    
    NSMutableDictionary userInfo = new NSMutableDictionary();
    userInfo.setObjectForKey(lvCurItem, "ovFitRecord");
    // Send notifications
    NSNotificationCenter.defaultCenter().postNotification("FITDetailsRequest", this, userInfo);
  }

  /**
   * Rows with a to-delete date get a deletion prefix. It reads "Will be deleted" when DltForce is
   * non-zero and "To be deleted" otherwise. The last-backup column then shows the full date and
   * time. Every other column shows the parent path, the separator and the item name.
   */
  public String outlineViewToolTipForCell(
      NSOutlineView ov,
      NSCell cell,
      NSMutableRect rect,
      NSTableColumn tc, 
      Object item, 
      NSPoint mouseLocation) {
    if (item == null) {
      NSSystem.log("outlineViewToolTipForCell() item == null.");
      return null;    
    }

    BJRcvrOVFITrecord lvRec = (BJRcvrOVFITrecord) item;
    if (lvRec == null) return null;
    
    String lvTipToReturn = "";

    if ((lvRec.ibOVcolToDeleteDate() != null) && !lvRec.ibOVcolToDeleteDate().equals("")) {
      if (lvRec.ibOVcolDltForce() != 0) {
        lvTipToReturn = "Will be deleted " + ivDateOnlyFrmt.format(lvRec.getToDeleteDate()) + "\n\n";      
      } else {
        lvTipToReturn = "To be deleted " + ivDateOnlyFrmt.format(lvRec.getToDeleteDate()) + "\n\n";
      }
    }
    
    String identifier = (String) tc.identifier();
    if (identifier.equals("ibOVcolLastBuDate")) {
      // Date(long) takes milliseconds since the epoch.
      lvTipToReturn += ivDateFormat.format(new Date(lvRec.getLastBackedUpSecs()));
    } else {
      String lvPathUpTo = BJdbCatalogDB.sharedInstance().getPathFromCatID(lvRec.ibOVcolParentID());
      lvTipToReturn += lvPathUpTo + File.separator + lvRec.ibOVcolName();
    }
    return lvTipToReturn;
  }
  
  public void outlineViewWillDisplayCell(
      NSOutlineView outlineView,
      Object cell,
      NSTableColumn tableColumn,
      Object item) {
    String identifier = (String) tableColumn.identifier();
    if (identifier.equals("ibOVcolBuDatePopup")) {
    }
  }  

  /**
   * Only cells of the name column are changed, and only when not Time Machine aware. Files with
   * more than one revision get the revisions icon. All other rows get the expanded or collapsed
   * image.
   */
  public void outlineViewWillDisplayOutlineCellForTableColumn(
      NSOutlineView outlineView, 
      Object cell,
      NSTableColumn tableColumn, 
      Object item) {
    if (item == null) {
      NSSystem.log("outlineViewWillDisplayOutlineCellForTableColumn() item == null.");
      return;    
    }
    
    // We only want to muck with files in the name col OV rows
    
    String identifier = (String) tableColumn.identifier();
    if (!identifier.equals(OV_DELEGATE_COL_NAME)) return;
    
    // Leave the icons alone when Time Machine aware
    if (BJConfig.isTMAware()) return;
    
    BJRcvrOVFITrecord lvRec = (BJRcvrOVFITrecord) item;
    // If the item is a file and has more than one revision, set rev icon
    if (!lvRec.getAFolder() && (lvRec.ibOVcolNumberOfRevs() > 1) && (cell instanceof NSButtonCell)) {
      ((NSButtonCell) cell).setImage(ivRevsIcon);
    } else { 
      // Otherwise check if its expanded/collapsed and set the icon appropriately
      if (cell instanceof NSButtonCell) {
        if (outlineView.isItemExpanded(item)) {
          // With no cached image, the cell's current image is taken as the default instead of
          // being replaced. The first display then supplies the default.
          if (ivDfltExpnddIcon == null) {
            ivDfltExpnddIcon = ((NSButtonCell) cell).image();
          } else {
            ((NSButtonCell) cell).setImage(ivDfltExpnddIcon);
          }
        } else {
          if (ivDfltCllpsdIcon == null) {
            ivDfltCllpsdIcon = ((NSButtonCell) cell).image();
          } else {
            ((NSButtonCell) cell).setImage(ivDfltCllpsdIcon);
          }          
        }  
      }
    }
  }
  
  // Action Responders
  protected void ibTableClicked(NSTableView sender) {
    enableAddFITRowButton();
  }

  /**
   * Reuses the Add button's own action rather than building the restore item here.
   */
  protected void ibTableDblClicked(NSTableView sender) {
    // nothing to add without a selection
    if (ibOutlineViewFIT.selectedRow() < 0) return;
    // simulate a click on the Add button
    ibOtltBtnAddFitRowToRestoreLIst.performClick(sender);
  }
  
  /**
   * The restore session depends on the kind of row. Revision-only rows use their own revision sync
   * code and backed-up time. Folders use the latest session's sync code and start time. Files use
   * the latest session, unless they are pending deletion with at most one revision. Those use the
   * session they were first backed up in.
   */
  protected void ibActPshAddFitRow(NSButton sender) {
    int lvRow = ibOutlineViewFIT.selectedRow();
    if (lvRow < 0) return;
    
    BJRcvrOVFITrecord lvCurFITrecord = (BJRcvrOVFITrecord) ibOutlineViewFIT.itemAtRow(lvRow);
    if (lvCurFITrecord == null) return;
    
    BJRcvrItemToDo lvNewRecoverItem = null;
    
    if (lvCurFITrecord.getIsRevRecordOnly()) {
      // For revision only records
      lvNewRecoverItem = BJRcvrItemToDo.makeRecord(
          -1,
          lvCurFITrecord.ibOVcolUniqueID(),
          lvCurFITrecord.ibOVcolParentID(),
          lvCurFITrecord.getAFolder(),
          lvCurFITrecord.getRevSyncCode(), 
          0,
          lvCurFITrecord.ibOVcolName(),
          lvCurFITrecord.getBackedUpSecs(),
          lvCurFITrecord.getLastBytesReal());
    } else if (lvCurFITrecord.getAFolder()) {
      // Its a folder, send the latest backup session id
      lvNewRecoverItem = BJRcvrItemToDo.makeRecord(
          -1,
          lvCurFITrecord.ibOVcolUniqueID(),
          lvCurFITrecord.ibOVcolParentID(),
          lvCurFITrecord.getAFolder(),
          ivLatestBUsSyncCode, // the latest BUSession
          0,
          lvCurFITrecord.ibOVcolName(),
          ivLatestBUsStartTS, // time of the latest BUSession
          lvCurFITrecord.getLastBytesReal());
    } else {
      // For files that may or may not have been deleted
      int lvSessId = ivLatestBUsSyncCode; // We want the latest backup
      
      if (!lvCurFITrecord.ibOVcolToDeleteDate().equals("")
          && lvCurFITrecord.ibOVcolNumberOfRevs() <= 1) {
        // its pending deletion and has no other revisions, so
        // use the session it was first backed up in
        lvSessId = lvCurFITrecord.getFirstBUSessID();
      }
      
      lvNewRecoverItem = BJRcvrItemToDo.makeRecord(
          -1,
          lvCurFITrecord.ibOVcolUniqueID(),
          lvCurFITrecord.ibOVcolParentID(),
          lvCurFITrecord.getAFolder(),
          lvSessId,
            0,
            lvCurFITrecord.ibOVcolName(),
            lvCurFITrecord.getBackedUpSecs(),
            lvCurFITrecord.getLastBytesReal());
    }      
    // Send notifications
    NSMutableDictionary userInfo = new NSMutableDictionary();
    // The key must match the "rcvrItemToDo" key read by
    // BJRcvrTblCntrlRcvrItems.handleAddRowRequest.
    userInfo.setObjectForKey(lvNewRecoverItem, "rcvrItemToDo");
    NSNotificationCenter.defaultCenter().postNotification("AddToRestoreListRequest", this, userInfo);
  }
  
  /**
   * Takes the session with the highest BUS_UniqueID. With no rows, or on SQLException, it falls
   * back to the preferences sync code with a start time of 0.
   */
  private void calcLatestSessionSyncCode() {
    Statement lvStmt = null;
    ResultSet result = null;
    try {
      lvStmt = 
        BJdbCatalogDB.sharedInstance().createStatement();
      // we will get the latest one from the catalog
      result = lvStmt.executeQuery(
          "SELECT TOP 1 BUS_SyncCode, BUS_StartTS FROM BackupSession ORDER BY BUS_UniqueID DESC");
      if (result.next()) {
        ivLatestBUsSyncCode = result.getInt(1);
        ivLatestBUsStartTS = result.getTimestamp(2).getTime();
      } else {
        ivLatestBUsSyncCode = BJSettingsDB.sharedPrefs().getSyncCode();
        ivLatestBUsStartTS = 0;
      }
    } catch (SQLException e) {
      BJLogger.addLine("An error occured in calcLatestSessionSyncCode()." +
      		"  Using Pref's SyncCode.\n" +
          "The SQLException message is: " + e.getMessage());
      ivLatestBUsSyncCode = BJSettingsDB.sharedPrefs().getSyncCode();
      ivLatestBUsStartTS = 0;
    } finally {
      try {
        if (result != null) result.close();
        if (lvStmt != null) lvStmt.close();
      } catch (SQLException e) {
        BJLogger.addLine("An error occured closing in calcLatestSessionSyncCode(): " + e.getMessage());
      }
    }
  }

  /**
   * Enabled only while a row is selected.
   */
  private void enableAddFITRowButton() {
    if (ibOutlineViewFIT.selectedRow() < 0) {
      ibOtltBtnAddFitRowToRestoreLIst.setEnabled(false);
    } else {
      ibOtltBtnAddFitRowToRestoreLIst.setEnabled(true);
    }
  }
  

} // End of class
