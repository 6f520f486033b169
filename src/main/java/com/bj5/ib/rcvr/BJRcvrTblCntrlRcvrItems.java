/*
 * Keeps a growing list of recovery to-do items and serves it to a table view as its data source.
 * Items arrive as "AddToRestoreListRequest" notifications on the default notification center. Each
 * valid item is appended to the list and the table is reloaded. Each cell's value is looked up on
 * the item by key, using the column identifier as the key.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.core.BJLogger;

import java.util.Vector;

/**
 * One controller with a NSTableView is used as a data source
 * and delegate.
 */
public class BJRcvrTblCntrlRcvrItems extends NSObject {

  private static final long serialVersionUID = 1L;

  private static final boolean DEVMODE = false;
  
  // INSTANCE VARIABLES
  private Vector<BJRcvrItemToDo> ivVector;
  
  // OUTLET VARIABLES
  private NSTableView ibTableView;
  
  // INITIALIZER METHODS
  protected BJRcvrTblCntrlRcvrItems() {
    super();
    // The vector is created here, so the data source methods see an empty list and report zero
    // rows before any notification arrives.
    ivVector = new Vector<BJRcvrItemToDo>();
  }

  public void awakeFromNib() {
    
    // Notifications for added rows from the fit browser outline view
    NSSelector lvHndlrSelector = null;
    // The handler must take a single NSNotification to match this selector; a null object when
    // observing accepts the notice from any sender.
    lvHndlrSelector = new NSSelector("handleAddRowRequest", new Class[] { NSNotification.class } );
    NSNotificationCenter.defaultCenter().addObserver(
        this, lvHndlrSelector, "AddToRestoreListRequest", null);

  }
  
  /********************************************************************
   * NSTableView Delegate and DataSource Methods
   ********************************************************************/
  protected Object tableViewObjectValueForLocation(
      NSTableView pTableView, 
      NSTableColumn pTableColumn, 
      int pRow) {
    
    if (ivVector == null) return "<Vector error>";
    
    // We return the data of the object for the column identifier requested
    BJRcvrItemToDo lvToDoRec = ivVector.elementAt(pRow);
    // A null element yields a placeholder string instead of a failed key lookup.
    if (lvToDoRec == null) return "<error>";
    
    // The column identifier is used as the key
    return lvToDoRec.valueForKey((String) pTableColumn.identifier());
  }
  
  /**
   * The table only requests rows below this count, so elementAt stays in range; elements are only
   * ever appended here.
   */
  protected int numberOfRowsInTableView(NSTableView pTableView) {
    if (ivVector != null) return ivVector.size();
    return 0;
  }

  protected void tableViewSelectionDidChange(NSNotification aNotification) {
  }
  
  // GUI Action Responders
  protected void tableDblClickItem(NSTableView sender) {
  }
  
  protected void tableClickItem(NSTableView sender) { 
  }
  
  /********************************************************************
   * Other Action routines, Notifications
   ********************************************************************/
  public void handleAddRowRequest(NSNotification pNotification) {
    String lvNtfyName = pNotification.name();
    NSDictionary lvNtfyUsrInfoDict = pNotification.userInfo();
    
    if (!lvNtfyName.equals("AddToRestoreListRequest")) {
      BJLogger.addLine("handleAddRowRequest() received non AddToRestoreListRequest notification: "
          + lvNtfyName);
      return;
    }
    if (lvNtfyUsrInfoDict == null) {
      BJLogger.addLine("handleAddRowRequest() received null userInfo dict: "
          + lvNtfyName);
      return;
    }
    // An empty userInfo cannot hold the item, so it is rejected before the key lookup.
    if (lvNtfyUsrInfoDict.count() <=  0) {
      BJLogger.addLine("handleAddRowRequest() received EMPTY userInfo dict: "
          + lvNtfyName);
      return;
    }
    // The key must match the one the poster puts in userInfo; a missing key gives null, which is
    // logged below.
    BJRcvrItemToDo lvRcvrItem = (BJRcvrItemToDo) lvNtfyUsrInfoDict.valueForKey("rcvrItemToDo");
    if (lvRcvrItem == null) {
      BJLogger.addLine("handleAddRowRequest() received null BJRcvrOVFITrecord object: "
          + lvNtfyName);
      return;
    }
    
    ivVector.addElement(lvRcvrItem);
    
    // Makes the table re-query the row count and cell values so the appended row shows up.
    ibTableView.reloadData();
  }

  // Accessor routines
  public Vector<BJRcvrItemToDo> getRcvrItemsVector() {
    // Hands out the live vector, not a copy, so callers see and share the table's backing list.
    return ivVector;
  }
  
} // End of class
