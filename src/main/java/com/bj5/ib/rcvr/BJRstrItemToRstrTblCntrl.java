/*
 * Backs the restore-list table. Each "AddToRestoreListRequest" notification carries a
 * BJRcvrItemToDo, which is turned into a mutable dictionary and appended to an NSArrayController.
 * Later, the active dictionaries are turned back into BJRcvrItemToDo records for the restore. The
 * dictionary keys written by addRowToController are the contract read by getRcvrItemsVector, the
 * tooltip and the button logic. The main Recover button is enabled exactly when at least one row
 * is active, and this is re-checked at awake, on selection changes and on row clicks.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSArrayController;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSPopUpButtonCell;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSMutableRect;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimeZone;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.sess.rcvr.RestorableItem;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class BJRstrItemToRstrTblCntrl extends NSObject {

    private static final long serialVersionUID = 1L;

    private static final boolean DEVMODE = false;

	private DateFormat ivDateFormat = DateFormat.getDateTimeInstance(
	                 DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Limited to one fractional digit so sizes read like "1.5 MB".
	 */
	private NumberFormat ivByteFormatter = NumberFormat.getInstance();


    private NSArrayController ibOtltArrayCntrlr;
    private NSTableView ibOtltTableView;
    private NSButton ibOtltMainRecoverButton;


    protected BJRstrItemToRstrTblCntrl() {
        ivByteFormatter.setMaximumFractionDigits(1);
    }


    /*
     * Registers for add-to-restore-list requests, removes the backed-up
     * date popup column and sets the initial Recover button state.
     */
    protected void awakeFromNib() {

        /**
         * Register for requests to add items to the restore list
         */
        NSSelector lvHndlrSelector = null;

        // Must match handleAddRowRequest(NSNotification), which handles each add request.
        lvHndlrSelector =
                new NSSelector("handleAddRowRequest",
                                      new Class[]{NSNotification.class});
        NSNotificationCenter.defaultCenter().addObserver(this,
              lvHndlrSelector,
              "AddToRestoreListRequest",
              null);

        // =================================================
        // Remove the backed-up date Popup Column if the table
        // still has it, so only the initial backed-up Date appears.
        NSTableColumn lvTblClmn = null;
		// The null check lets a nib without this column load unchanged.
		lvTblClmn = ibOtltTableView.tableColumnWithIdentifier("ibTblColBUDatePop");
    	if (lvTblClmn != null) {
    		ibOtltTableView.removeTableColumn(lvTblClmn);
    	}
        // =================================================


    	// Begin:  Verify Enable Status of Primary Recovery Button
    	this.enableRestoreBtnIfReqd();
    	// End:  Verify Enable Status of Primary Recovery Button
    	
    	ibOtltTableView.deselectAll(this);
    }



    protected void ibActnPshAddItem(NSButton sender) {

    }


    protected void ibActnSelectBackedUpTS(NSPopUpButtonCell sender) {

    }



    protected void ibActnTableRowClick(NSPopUpButtonCell sender) {
        // Keeps the Recover button in step with the rows' active flags.
        enableRestoreBtnIfReqd();
    }


    protected void tableViewSelectionDidChange(NSNotification aNotification) {
        enableRestoreBtnIfReqd();
    }


    /**
     * Fill in the tooltip values to be the pertinent info
     * from the row just touched.
     */
 	protected String tableViewToolTipForCell(NSTableView aTableView,
	        NSCell aCell, NSMutableRect rect, NSTableColumn aTableColumn,
			int row, NSPoint mouseLocation) {

 		// A negative row means no row is under the mouse, so no tooltip is shown.
 		if (row < 0) {
 			return null;
 		}
 		
 		String lvToDisplay = null;

 		try {
 			NSArray lvAllItems = (NSArray)ibOtltArrayCntrlr.arrangedObjects();
 			if (lvAllItems == null || lvAllItems.count() < 1) {
 				BJLogger.addLine(
		 		"BJRstrItemToRstrTblCntrl.tableViewToolTipForCell() received null or empty arrangedObjects() array.");
 				return null;
 			}


 			// The row indexes arrangedObjects, the order the table displays. An index out of range
 			// throws, and the catch below then yields a null tooltip.
 			NSDictionary lvItemDict = (NSDictionary)lvAllItems.objectAtIndex(row);
 			if (lvItemDict == null) {
 				BJLogger.addLine(
		 		"BJRstrItemToRstrTblCntrl.tableViewToolTipForCell() lvItemDict == null.");
 				return null;
 			}


			int lvParentId = Conversions.extractIntFromDictObj(
			 		lvItemDict.valueForKey("ivFitParentId"));

			// The tooltip is the catalog path of the parent id plus the name; a parent path
			// "Docs/Work" with name "notes.txt" gives "Docs/Work/notes.txt".
			String lvPathUpTo = BJdbCatalogDB.sharedInstance().getPathFromCatID(lvParentId);
			lvToDisplay = lvPathUpTo + File.separator + (String)lvItemDict.valueForKey("ivName");

 		} catch (Exception e) {
 			BJLogger.addLine(
	        "BJRstrItemToRstrTblCntrl.tableViewToolTipForCell() Exception: " + e.getMessage());
 		}

 		return lvToDisplay;
    }


	protected void tableViewWillDisplayCell(NSTableView aTableView,
	           Object aCell, NSTableColumn aTableColumn,
			   int rowIndex) {

    }


    /**
     * Accepts only the expected notification name with a non-empty userInfo holding
     * "rcvrItemToDo". Each failed check is logged and the request dropped.
     */
    public void handleAddRowRequest(NSNotification pNotification) {

        String lvNtfyName = pNotification.name();
        NSDictionary lvNtfyUsrInfoDict = pNotification.userInfo();


        if (!lvNtfyName.equals("AddToRestoreListRequest")) {
            BJLogger.addLine(
                        "handleAddRowRequest() received non AddToRestoreListRequest notification: " + lvNtfyName);
            return;
        }

        if (lvNtfyUsrInfoDict == null) {
            BJLogger.addLine("handleAddRowRequest() received null userInfo dict: " + lvNtfyName);
            return;
        }

        if (lvNtfyUsrInfoDict.count() <= 0) {
            BJLogger.addLine("handleAddRowRequest() received EMPTY userInfo dict: " + lvNtfyName);
            return;
        }

		BJRcvrItemToDo lvRcvrItem =
		            (BJRcvrItemToDo)lvNtfyUsrInfoDict.valueForKey("rcvrItemToDo");
		if (lvRcvrItem == null) {
            BJLogger.addLine(
            "handleAddRowRequest() received null BJRcvrOVFITrecord object: " + lvNtfyName);
            return;
        }

		addRowToController(lvRcvrItem);
    }





    /**
     * Returns records for rows whose ivActive is set. It gives null when the table has no rows,
     * but an empty vector when rows exist and none are active.
     */
    public Vector<RestorableItem> getRcvrItemsVector() {
    	
        NSArray lvAllItems = (NSArray)ibOtltArrayCntrlr.arrangedObjects();
        if (lvAllItems == null || lvAllItems.count() < 1) {
            BJLogger.addLine(
            	"BJRstrItemToRstrTblCntrl.getRcvrItemsVector() received null or empty arrangedObjects() array.");
            
            return null;
        }
        
        
        Vector<RestorableItem> lvVector = new Vector<RestorableItem>();
        
        
		Enumeration<?> lvEnum = lvAllItems.objectEnumerator();
 		NSDictionary lvItemDict = null;
		while (lvEnum.hasMoreElements()) {

			lvItemDict = (NSDictionary)lvEnum.nextElement();

			if (Conversions.extractBoolFromDictObj(
			         lvItemDict.valueForKey("ivActive"))) {


				// Rebuilds a record from the keys stored by addRowToController. ivActNumFiles,
				// formattedSize and the display date are not read back.
				BJRcvrItemToDo lvRcvrItem =
					BJRcvrItemToDo.makeRecord(
						Conversions.extractIntFromDictObj(
					        lvItemDict.objectForKey("ivUniqueID")),
						Conversions.extractIntFromDictObj(
						    lvItemDict.objectForKey("ivFitUniqueId")),
						Conversions.extractIntFromDictObj(
						    lvItemDict.objectForKey("ivFitParentId")),
						Conversions.extractBoolFromDictObj(
						    lvItemDict.objectForKey("ivAFolder")),
						Conversions.extractIntFromDictObj(
						    lvItemDict.objectForKey("ivOldestSyncCode")),
						 // Pass back the number of ADDITIONAL revisions.
						Conversions.extractIntFromDictObj(
						    lvItemDict.objectForKey("ivNumAdditionalRevs")),
						(String)lvItemDict.valueForKey("ivName"),
						Conversions.extractLongFromDictObj(
						    lvItemDict.valueForKey("ivBackedUpSecs")),
						Conversions.extractLongFromDictObj(
						    lvItemDict.valueForKey("ivActBytesReal")));

				lvVector.add(lvRcvrItem);
			}
		}

        return lvVector;
    }


     /**
     * Add item to the array controller.
     */
    private void addRowToController(final BJRcvrItemToDo pItemToDo) {

    	if (pItemToDo == null) {
    		return;
    	}

        int lvNumFiles = 0;
        long lvNumBytes = 0;

        if (pItemToDo.getIsFolder()) {
        	// Collect file count and size for the folder.

			BJRstrStatsForItem lvStatsGenerator =
				new BJRstrStatsForItem();
			lvStatsGenerator.getFitRecords(pItemToDo, 1);

			lvNumFiles = lvStatsGenerator.getNumFiles();
			lvNumBytes = lvStatsGenerator.getBytesReal();

        } else {
			// Just present what they last 'touched'
        	lvNumFiles = pItemToDo.getActNumFiles();
        	lvNumBytes = pItemToDo.getActBytesReal();
        }


        // Booleans are stored as Integer 1 or 0, the form the ivActive readers in this class
        // expect.
        Integer lvTrueIntObj = new Integer(1);
        Integer lvFalseIntObj = new Integer(0);


        NSMutableArray lvBackedUpArray = new NSMutableArray();


        NSMutableDictionary lvMutDict = new NSMutableDictionary();
        lvMutDict.setObjectForKey(new Integer(pItemToDo.getUniqueID()), "ivUniqueID");
        lvMutDict.setObjectForKey(new Integer(pItemToDo.getFitUniqueID()), "ivFitUniqueId");
        lvMutDict.setObjectForKey(new Integer(pItemToDo.getFitParentID()), "ivFitParentId");

        if (pItemToDo.getIsActive()) {
	        lvMutDict.setObjectForKey(lvTrueIntObj, "ivActive");
        } else {
	        lvMutDict.setObjectForKey(lvFalseIntObj, "ivActive");
        }


        if (pItemToDo.getIsFolder()) {
	        lvMutDict.setObjectForKey(lvTrueIntObj, "ivAFolder");
        } else {
	        lvMutDict.setObjectForKey(lvFalseIntObj, "ivAFolder");
        }
        
        lvMutDict.setObjectForKey(pItemToDo.getName(), "ivName");
        lvMutDict.setObjectForKey(new Integer(lvNumFiles), "ivActNumFiles");
        // Stored as a Double; getRcvrItemsVector reads it back as a long.
        lvMutDict.setObjectForKey(new Double(lvNumBytes), "ivActBytesReal");
        lvMutDict.setObjectForKey(new Integer(pItemToDo.getOldestSyncCode()), "ivOldestSyncCode");
        lvMutDict.setObjectForKey(new Integer((pItemToDo.getNumAdditionalRevs())), "ivNumAdditionalRevs");

        lvMutDict.setObjectForKey(new Double(pItemToDo.getDateBackedUp().getTime()), "ivBackedUpSecs");


        Date lvJavaUtilDate = pItemToDo.getDateBackedUp();

        // Rebuilds the date in the default time zone to minute precision, so 14:37:52 becomes
        // 14:37:00. One is added to MONTH because Calendar months start at 0.
        GregorianCalendar lvGregCal = new GregorianCalendar();
        lvGregCal.setTime(lvJavaUtilDate);
        int lvYear = lvGregCal.get(GregorianCalendar.YEAR);
        int lvMonth = lvGregCal.get(GregorianCalendar.MONTH) + 1;
        int lvDay = lvGregCal.get(GregorianCalendar.DAY_OF_MONTH);
        int lvHour = lvGregCal.get(GregorianCalendar.HOUR_OF_DAY);
        int lvMinute = lvGregCal.get(GregorianCalendar.MINUTE);
        NSGregorianDate lvGregDate =
                    new NSGregorianDate(lvYear, lvMonth, lvDay, lvHour, lvMinute,
                                        0, NSTimeZone.defaultTimeZone());


        lvMutDict.setObjectForKey(lvGregDate, "backedUpGregDate");
        lvMutDict.setObjectForKey(lvBackedUpArray, "backedUpArray");

        lvMutDict.setObjectForKey(formatBytesAsString(lvNumBytes), "formattedSize");

        // Inserting at the current count appends the row; selecting it then highlights the new
        // item.
        int lvIndex = ((NSArray)ibOtltArrayCntrlr.arrangedObjects()).count();
        ibOtltArrayCntrlr.insertObject(lvMutDict, lvIndex);

        ibOtltArrayCntrlr.setSelectionIndex(lvIndex);
    }



    /**
     * Enables the Recover button when any row is active. The finally block always sets the button,
     * so an empty list (early return) or an exception leaves it disabled.
     */
    private void enableRestoreBtnIfReqd() {

        boolean lvSomeItemIsActive = false;

        try {
            NSArray lvAllItems = (NSArray)ibOtltArrayCntrlr.arrangedObjects();
            if (lvAllItems == null || lvAllItems.count() < 1) {
                return;
            }

            Enumeration lvEnum = lvAllItems.objectEnumerator();
            NSDictionary lvItemDict = null;
            while (lvEnum.hasMoreElements()) {

                lvItemDict = (NSDictionary)lvEnum.nextElement();

                if (Conversions.extractBoolFromDictObj(
                       lvItemDict.valueForKey("ivActive"))) {
                    lvSomeItemIsActive = true;
                    break;
                }
            }
        } catch (Exception e) {
            BJLogger.addLine(
        "BJRstrItemToRstrTblCntrl.tableViewSelectionDidChange() Exception: " + e.getMessage());
        } finally {
            ibOtltMainRecoverButton.setEnabled(lvSomeItemIsActive);
        }
     }





     /**
      * Thresholds are strict: 1572864 gives "1.5 MB" and 1536 gives "1.5 KB". Exactly 1048576
      * stays in KB as "1,024 KB", and 1024 shows as bytes, with the locale's grouping.
      */
     private String formatBytesAsString(long pBytes) {


         float lvDisplayOrig = 0;
         String lvSuffix = "";
        if (pBytes > 1048576L) {
            lvDisplayOrig = ((float)pBytes) / 1048576f;
            lvSuffix = " MB";
        } else if (pBytes > 1024) {
            lvDisplayOrig = ((float)pBytes) / 1024f;
            lvSuffix = " KB";
        } else {
            lvDisplayOrig = (float)pBytes;
            lvSuffix = " B";
        }

        return ivByteFormatter.format(lvDisplayOrig) + lvSuffix;
    }



}
