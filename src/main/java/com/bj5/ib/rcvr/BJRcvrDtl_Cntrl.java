package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.bridge.Notice;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Controller for the revision details sheet. It fills the revisions table from the catalog db
 * whenever a FITDetailsRequest notification arrives, and turns the selected row into a
 * restore-list request.
 */
public class BJRcvrDtl_Cntrl extends NSObject {

  private static final long serialVersionUID=1;

  private static final boolean DEVMODE=false;

  private static final String DTL_APPEND=" Details";

  /////////////////////////////////////////////
  // Interface Builder outlets
  protected NSTableView ibOtltRevsTableView;
  protected NSTextField ibOtltLblDeleteDate;
  protected NSTextField ibOtltTxtDeleteDate;
  protected NSTextField ibOtltTxtLastBU;
  protected NSTextField ibOtltTxtWhere;
  protected NSButton ibOtltBtnAddRevRowToRestoreLIst;


  /////////////////////////////////////////////
  // our ivars
  private Vector<BJRcvrRevDetailRecord> ivVector=null;
  private BJRcvrOVFITrecord ivOVFitRecord=null;


  protected BJRcvrDtl_Cntrl() {
  }


  /////////////////////////////////////
  // in the awakeFromNib() method we register for the Notifications
  //   and notices that we care about
  public void awakeFromNib() {

    //////////////////////////////////
    // setup Notifications
    NSSelector lvHndlrSelector=null;

    // The selector string must match handleFITDetailsRequest and its single NSNotification
    // parameter exactly; a mismatch is only found when the notification is sent.
    lvHndlrSelector=new NSSelector("handleFITDetailsRequest", new Class[] { NSNotification.class});
    // A null object means notifications with this name are accepted from any sender.
    NSNotificationCenter.defaultCenter().addObserver(this,lvHndlrSelector,"FITDetailsRequest",null);

    // tell the BJDNC that we will get/want notices
    BJDNC.addNoticeHandler(this,"handleCatDBHasChanged","CatDBHasChanged","UICatDBUpdate");

  }



  public void ibActPshAddRevRow(NSButton sender) {

    // get the selected row number out of the rev Tableview
    int lvRow=this.ibOtltRevsTableView.selectedRow();
    // selectedRow() is -1 when nothing is selected.
    if(lvRow<0) {
      // there is no selected row, return
      return;
    }

    // get the BJRcvrRevDetailRecord out of the list, based on selected row
    BJRcvrRevDetailRecord lvCurSessRecord=ivVector.elementAt(lvRow);

    // build a BJRcvrItemToDo record, using the selected BJRcvrRevDetailRecord and 
    //   the BJRcvrOVFITrecord to build the BJRcvrItemToDo object
    BJRcvrItemToDo lvNewRecoverItem=BJRcvrItemToDo.makeRecord(
     -1,
     ivOVFitRecord.ibOVcolUniqueID(),
     ivOVFitRecord.ibOVcolParentID(),
     ivOVFitRecord.getAFolder(),
     lvCurSessRecord.getSyncCode(),
     0,
     ivOVFitRecord.ibOVcolName(),
     lvCurSessRecord.ibTblColBackedUpTS().getTime(),
     lvCurSessRecord.ibTblColSize()
    );

    // Observers read the item under the "rcvrItemToDo" key. The default center delivers it
    // synchronously, before this method returns.
    NSMutableDictionary userInfo=new NSMutableDictionary();
    userInfo.setObjectForKey(lvNewRecoverItem,"rcvrItemToDo");
    NSNotificationCenter.defaultCenter().postNotification("AddToRestoreListRequest",this,userInfo);
    
  }   // END ibActPshAddRevRow(NSButton sender)()


////////////////////////////////////////////////////////////////////////
  // data source methods

  //////////////////////////////////////
  // we will be asked for the data to be display in each cell of the
  //   rev table view -- note that column identifiers MUST match
  //   the getter selector names of BJRcvrRevDetailRecord
  protected Object tableViewObjectValueForLocation(NSTableView pTableView,
   NSTableColumn pTableColumn,
   int pRow) {

    // Gives a placeholder cell instead of throwing when the last catalog query failed.
    if(this.ivVector==null) {
      return "<Vector error>";
    }

    // elementAt throws if pRow is out of range; numberOfRowsInTableView keeps the row count equal
    // to the vector size.
    BJRcvrRevDetailRecord lvSessRec=this.ivVector.elementAt(pRow);
    if(lvSessRec==null) {
      return "<error>";
    }
    String lvColID=(String)pTableColumn.identifier();

    // Key-value lookup, so each column identifier must name a getter of BJRcvrRevDetailRecord.
    return lvSessRec.valueForKey(lvColID);

  }   // END  tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow)


  //////////////////////////////////////
  // we will be asked for the number of rows
  protected int numberOfRowsInTableView(NSTableView pTableView) {

    // if the vector is not null...
    if(this.ivVector!=null) {
      // ...return the number of rows in the vector
      return this.ivVector.size();
    }

    // if we got here there is no vector:
    return 0;

  }   // END numberOfRowsInTableView(NSTableView pTableView)


  // other table view delegate methods -- currently unused
  protected void tableViewSelectionDidChange(NSNotification aNotification) {
  }


  protected void tableDblClickItem(NSTableView sender) {
  }


  protected void tableClickItem(NSTableView sender) {
  }



////////////////////////////////////////////////////////////////////////
// Notification Handlers
////////////////////////////////////////////////////////////////////////

////////////////////////////////////////////////////////////////////////
//START NOTIFY HANDLERS
  public void handleFITDetailsRequest(NSNotification pNotification) {

     String lvNtfyName=pNotification.name();
     NSDictionary lvNtfyUsrInfoDict=pNotification.userInfo();

     // Only this name is registered in awakeFromNib, so any other name is logged and ignored.
     if(!lvNtfyName.equals("FITDetailsRequest")) {
         BJLogger.addLine(
             "handleFITDetailsRequest() received non FITDetailsRequest notification: "
                 + lvNtfyName
         );
         return;
     }

     if(null==lvNtfyUsrInfoDict) {
         BJLogger.addLine("handleFITDetailsRequest() received null userInfo dict: " + lvNtfyName);
         return;
     }
     if(lvNtfyUsrInfoDict.count()<=0) {
         BJLogger.addLine("handleFITDetailsRequest() received EMPTY userInfo dict: " + lvNtfyName);
         return;
     }

     // get the object we need out of the dict
     this.ivOVFitRecord=(BJRcvrOVFITrecord)lvNtfyUsrInfoDict.valueForKey("ovFitRecord");
     if(null==this.ivOVFitRecord) {
         BJLogger.addLine(
             "handleFITDetailsRequest() received null BJRcvrOVFITrecord object: "
                + lvNtfyName
         );
         return;
     }

     // fill in the details and reload the table
     this.extractValuesAndBuildTableVector();
     this.ibOtltRevsTableView.reloadData();

  }   // END handleFITDetailsRequest(NSNotification)


////////////////////////////////////////////
// Notify-context for BJReceiver pane:
  public void handleCatDBHasChanged(Object item) {
    // A null notice is dropped without logging.
    Notice notice=BJDNC.receivedNotice(item);
    if(notice!=null) {
      this.handle_CatDBHasChanged(notice);
    }
  }   // END handleCatDBHasChanged(item)


  private void handle_CatDBHasChanged(Notice notice) {

    // if the notify did not arrive with a name inside, log and return
    if(notice.name()==null) {
      BJLogger.addLine("handleCatDBHasChanged received null notification.name(): "+notice);
      return;
    }

    // if the notify did not arrive with a data pkg inside, log and return
    if(notice.object()==null) {
      BJLogger.addLine("handleCatDBHasChanged received null notification.object(): "+notice);
      return;
    }

    // if the notify did not arrive with an object string indicating that
    //  it was intended for this context, log and return
    if(!((String)notice.object()).equals("UICatDBUpdate"+BJDNC.getPid())) {
      BJLogger.addLine("handleCatDBHasChanged received notification not understood: "+notice);
      return;
    }

    String lvEvent=notice.name();   // should be "CatDBHasChanged"

    // if the name of the event is not the string we expect, log it
    if(!lvEvent.equals("CatDBHasChanged")) {
      BJLogger.addLine("handleCatDBHasChanged received Event not understood: "+lvEvent);
    }

  }


//END NOTIFY HANDLERS
////////////////////////////////////////////////////////////////////////



  //////////////////////////////////////////////
  // private utility methods

  //////////////////////////////////////
  // get the rev detail records from the catalog db, then put them in
  //   the Vector that backs the table view
  private void extractValuesAndBuildTableVector() {

    /////////////////////////////////////
    // first, update the header fields of the detail sheet with the
    //  values from the BJRcvrOVFITrecord
    if(this.ivOVFitRecord.ibOVcolToDeleteDate().equals("")) {
      this.ibOtltLblDeleteDate.setHidden(true);
      this.ibOtltTxtDeleteDate.setHidden(true);
    } else {
      this.ibOtltTxtDeleteDate.setStringValue(this.ivOVFitRecord.ibOVcolToDeleteDate());
      this.ibOtltLblDeleteDate.setHidden(false);
      this.ibOtltTxtDeleteDate.setHidden(false);
    }
    this.ibOtltTxtLastBU.setStringValue(this.ivOVFitRecord.ibOVcolLastBuDate());
    // The trailing separator makes the parent path read as a folder.
    this.ibOtltTxtWhere.setStringValue(
      BJdbCatalogDB.sharedInstance().getPathFromCatID(this.ivOVFitRecord.ibOVcolParentID())
         +File.separator
    );

    // A fresh vector each time, so the rows of a previously shown item never carry over.
    this.ivVector=new Vector<BJRcvrRevDetailRecord>();

    // Folders list backup sessions; files list their own item revisions.
    if(this.ivOVFitRecord.getAFolder()) {

      // for a folder, we take up to the 10 most recent backup sessions

      Statement lvStmt=null;
      ResultSet result=null;
      try {

        // make our query statement
        lvStmt=BJdbCatalogDB.sharedInstance().createStatement();

        // perform the query

        result=lvStmt.executeQuery(
         "SELECT TOP 10 * FROM BackupSession "
         +"WHERE BUS_SyncCode >= "
         + this.ivOVFitRecord.ibOVcolFirstBUSessID()
         + " ORDER BY BUS_UniqueID DESC"
        );

        BJRcvrRevDetailRecord lvListItem;

        // go through the rows:
        while(result.next()==true) {

          lvListItem=BJRcvrRevDetailRecord.makeRecordFromBUSessResultSet(result);
          this.ivVector.add(lvListItem);

        }   // END while next row (i.e., for each Backup Session)

        lvStmt.close();
        result.close();

      }
      catch(SQLException e) {
        BJLogger.addLine("An error occured creating statement in extractValuesAndBuildTableVector()"
          + "\nThe SQLException message is: "
          + e.getMessage()
        );
        BJLogger.addLine("An error occurred while attempting to access the contents of this Folder."
          + "  You should use "
          + BJConstants.appName() 
          + "'s Maintenance window to Compact the database as soon as possible."
        );
        NSAlertPanel.runCriticalAlert("Catalog Error",
          "An error occurred while attempting to access the contents of this Folder."
           + "  You should use "
           + BJConstants.appName() 
           + "'s Maintenance window to Compact the database as soon as possible.",
          "OK",
          null,
          null
        );
        
        // A null vector makes the table show zero rows once the caller reloads it.
        this.ivVector=null;
        return;

      }
      finally {
        closeQuietly(result,lvStmt);
      }
    } else {

      // for a file, we process all revs for the item in question

      Statement lvStmt=null;
      ResultSet result=null;
      try {

        // make our query statement
        lvStmt=BJdbCatalogDB.sharedInstance().createStatement();

        // perform the query
        String lvSlct="SELECT IRV_UniqueID,IRV_BackedUpSessID,IRV_BackedUpMillis,IRV_ModifiedSeconds, "
          + "IRV_BytesReal "
          + "FROM ItemRevision "
          + "WHERE IRV_FinderItemID = "
          + this.ivOVFitRecord.ibOVcolUniqueID()
          + " ORDER BY IRV_BackedUpMillis DESC";
        result=lvStmt.executeQuery(lvSlct);

        BJRcvrRevDetailRecord lvListItem;

        // go through the rows:
        while(result.next()==true) {

          // ResultSet columns are 1-based and follow the SELECT list; IRV_UniqueID in column 1 is
          // not used. Reordering the SELECT changes which value lands in which argument.
          lvListItem=BJRcvrRevDetailRecord.makeRecordFromItemRev(
            result.getInt(2),
            result.getLong(3),
            result.getLong(4),
            result.getLong(5)
          );
          this.ivVector.add(lvListItem);

        }   // END while next row (i.e., for each item revision)

        lvStmt.close();
        result.close();

      }
      catch(SQLException e) {
        BJLogger.addLine("An error occured creating statement in extractValuesAndBuildTableVector()"
          + "\nThe SQLException message is: "
          + e.getMessage()
        );
        BJLogger.addLine("An error occurred while attempting to access the contents of this Folder."
          + "  You should use "
          + BJConstants.appName() 
          + "'s Maintenance window to Compact the database as soon as possible."
        );
        NSAlertPanel.runCriticalAlert("Catalog Error",
          "An error occurred while attempting to access the contents of this Folder."
           + "  You should use "
           + BJConstants.appName() 
           + "'s Maintenance window to Compact the database as soon as possible.",
          "OK",
          null,
          null
        );
        
        // Same as the folder branch: a null vector means an empty table.
        this.ivVector=null;
        return;

      }
      finally {
        closeQuietly(result,lvStmt);
      }

    }

  }   // END extractValuesAndBuildTableVector()


  private static void closeQuietly(ResultSet pResult, Statement pStmt) {
    try { if(pResult!=null) pResult.close(); } catch(SQLException e) { }
    try { if(pStmt!=null) pStmt.close(); } catch(SQLException e) { }
  }


}   // END BJRcvrDtl_Cntrl CLASS
