package com.veldero.ib.bu;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Table data source and delegate for the global filter list. It keeps its own vector of filter
 * clones, and edits change that vector only; setDirtyWindow on the sets controller handles saving.
 */
public class BJTblCntrlGlbFltrs extends NSObject {
	
	private static final long serialVersionUID = 1L;
	
	private static final boolean DEVMODE = false;
	
	private Vector<BJdbFilter>		ivVector = null;
	
	private BJWinCntrlAuxFilter		ivFltrWinCntrl = null;
	
	//	GUI Objects
	//	------------------------------------------------------------
	private NSButton		ibBtnFltrAdd;
	private NSButton 		ibBtnFltrRemove;
	private NSButton	 	ibBtnFltrOptions;
	private NSTableView 	ibTableViewFltrs;
	
	private BJTblCntrlSets	ibBkupSetsMaster = null;
	private NSTextField 	ibTxtListCount;
	
	/**
	 * awakeFromNib()
	 */
	protected void awakeFromNib() {
		NSMutableArray dragTypesArray = new NSMutableArray();
        // Only file name drags are registered, so only Finder-style file drops reach
        // tableViewValidateDrop and tableViewAcceptDrop.
        dragTypesArray.addObject("NSFilenamesPboardType");
        ibTableViewFltrs.registerForDraggedTypes(dragTypesArray);
        
        //	Custom double-click handler
        //	----------------------------------------------------
        Class[] lvClasses = { NSTableView.class };
        // The selector name and argument type must match tableDblClickFilter(NSTableView). If the
        // method is renamed, the double-click silently stops working.
        NSSelector lvSelector = new NSSelector("tableDblClickFilter", lvClasses);
        ibTableViewFltrs.setDoubleAction(lvSelector);
        lvSelector = null;
        
        // Add stays disabled until mainSetsTableDidChange receives a non-null backup set.
        ibBtnFltrAdd.setEnabled(false);
        setListCount(0);
		
	}	//	END Method awakeFromNib()................................................................
	
	
	//	setArray()
	//	------------------------------------------------------------
	private void setArray(Vector<BJdbFilter> pVector) {
		if (pVector == null) {
			ivVector = null;
			setListCount(0);
		} else {
			// The count label is taken from the source size before copying.
			setListCount(pVector.size());
			
			ivVector = new Vector<BJdbFilter>(pVector.size());
			
			BJdbFilter lvNewFilter = null;
			// Each row holds a clone rather than the instance passed in, so the table never works
			// on pVector's elements directly.
			for (BJdbFilter lvOrigFilter:pVector) {
				try {
					lvNewFilter = (BJdbFilter) lvOrigFilter.clone();
				} catch (CloneNotSupportedException e) {
					BJLogger.addLine("CloneNotSupportedException setting Global Filter Vector."
							+ "  Reason:  " + e.getMessage());
				}
				ivVector.add(lvNewFilter);
			}
			
		}
	}	//	END Method setArray().....................................................................
	
	
	//	getArray()
	//	------------------------------------------------------------
	public Vector<BJdbFilter> getArray() {
		// Returns the live working vector, not a copy. It is null while no backup set is selected.
		return ivVector;
	}
		
	
	//	addItem()
	//	------------------------------------------------------------
	private void addItem(BJdbFilter pFilter) {
		ivVector.add(pFilter);
		setListCount(ivVector.size());
        //  ------------------------------------------------
        //  |   Notify the "Add" Button to update
        //  ------------------------------------------------
        NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
        
		//	setDirtyWindow(true)     in called object
	}	//	END Method addItem()......................................................................
	
	
	//	getItem()
	//	------------------------------------------------------------
	private BJdbFilter getItem(int pRow) {
		// Throws for an out-of-range row. Callers only pass a selectedRow they have checked to be
		// >= 0.
		return ivVector.elementAt(pRow);
	}	//	END Method getItem().....................................................................
	
	
	//	updateItem()
	//	------------------------------------------------------------
	private void updateItem(BJdbFilter pItem, int pRow) {
		ivVector.setElementAt(pItem, pRow);
		//	setDirtyWindow(true)     in called object
	}	//	END Method updateItem()....................................................................

	
	//	removeItem()
	//	------------------------------------------------------------
	private void removeItem(int pRow) {
		ivVector.removeElementAt(pRow);
		setListCount(ivVector.size());
        //  ------------------------------------------------
        //  |   Notify the "Remove" Button to update
        //  ------------------------------------------------
        NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
        
		//	setDirtyWindow(true)     in called object
	}	//	END Method removeItem()......................................................................
	
	
	//	deselectAllRows()
	//	------------------------------------------------------------
	public void deselectAllRows() {
		ibTableViewFltrs.deselectAll(null);
	}	//	END Method deselectAllRows()......................................................................
	
	
	//	mainSetsTableDidChange()
	//	------------------------------------------------------------
	public void mainSetsTableDidChange(BJdbBackupSet pBUSet) {
		// The filters are global: any non-null set loads the same BJSettingsDB filter list. The
		// set only decides whether the list is shown and whether Add is enabled.
		if (pBUSet == null) {
			setArray(null);				//		clear the current list
			ibBtnFltrAdd.setEnabled(false);
		} else {
			setArray(BJSettingsDB.sharedInstance().getFilters());
			ibBtnFltrAdd.setEnabled(true);
		}
		// Reload after the vector is replaced, or the table keeps showing rows from the old
		// vector.
		ibTableViewFltrs.reloadData();
	}   //	END Method mainSetsTableDidChange()......................................................................
	

	//	processNewItemsArray()
	//	------------------------------------------------------------
	private void processNewItemsArray(NSArray pFilesArray) {
		if (pFilesArray == null) {
			return;
		}
		
		// Each entry must be a path String. A non-String entry throws a ClassCastException, which
		// the outer catch logs, and that entry is skipped.
		Enumeration      enumerator = pFilesArray.objectEnumerator();
		File             lvChosenItem;
		File             lvCanonItem;
		BJdbFilter		 lvFilter;
		
		while (enumerator.hasMoreElements()) {
			Object  anObject = enumerator.nextElement();
			try {
				lvChosenItem = new File((String) anObject);
				
				try {
					//	Resolve any Alias/Symbolic links from the actual folder selected
					//	to avoid problems with backups later on.
					lvCanonItem = lvChosenItem.getCanonicalFile();
				} catch (Exception e) {
					BJLogger.addLine("Could not obtain reference to selected item."
							+ "  Reason:  " + e.getMessage());
					continue;
				}
				
				// Every dropped item becomes a Full Path (type 10) "is" (op 0) filter, with value
				// and path both set to the canonical absolute path. A dropped link to folder A
				// therefore records A's path.
				lvFilter = new BJdbFilter();
				lvFilter.setType(10);			//	Full Path
				lvFilter.setCompareOp(0);		//	Full Path is:
				lvFilter.setValue(lvCanonItem.getAbsolutePath());
				lvFilter.setComments("");
				lvFilter.setPath(lvCanonItem.getAbsolutePath());
				
				//	Add the new filter
				//	--------------------------------------------------------
				addItem(lvFilter);
				
			} catch (Exception e) {
				BJLogger.addLine("Caught exception processing Items to add.  Reason:  " + e.getMessage());
			}
			
		}
		
		//	update the correct flags
		//	(if the row selection has changed, this will prompt to save changes)
		//	------------------------------------------------------------
		ibBkupSetsMaster.setDirtyWindow(true);
	    ibTableViewFltrs.reloadData();

	}	//	END Method processNewItemsArray()	........................................................
	
	
	//		------------------------------------------------------------
	//		BEGIN GUI Methods
	//		------------------------------------------------------------
	
	
	//	pshFilterAdd()
	//	------------------------------------------------------------
	protected void pshFilterAdd(NSButton sender) {
		
		// When the sets controller refuses config changes, the method returns before any window
		// opens and the list is left untouched.
		if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 2)) {
			return;
		}
		
		
		//	Get the New Filter
		//	------------------------------------------------------------
		BJdbFilter lvFilter = new BJdbFilter();

		// One filter window controller is created on first use and reused for both Add and Edit.
		if (ivFltrWinCntrl == null) {
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
		}
		// The same instance handed to the window here is the one added below. Nothing else is read
		// back from the dialog.
		if (!ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_ADD, lvFilter, null)) {		//	0:  Add
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
		}
		
		int lvResult = 0;
		// The filter window's buttons end the modal session. runModalForWindow returns -1001
		// (NSRunAbortedResponse) when it is ended by abortModal, and this code treats that as
		// Cancel.
		lvResult = NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		// The window is closed before the result is checked, so it closes on both the Cancel and
		// the OK paths.
		ivFltrWinCntrl.close();
		
		if (lvResult == NSApplication.RunAbortedResponse) {
			//	Cancelled
			//	---------------------
			return;
		}
    	
    	
		//	Add the new filter
		//	------------------------------------------------------------
		addItem(lvFilter);
		ibBkupSetsMaster.setDirtyWindow(true);
		ibTableViewFltrs.reloadData();

	}	//	END Method pshFilterAdd()...........................................................
	
	
	//	pshFilterDelete()
	//	------------------------------------------------------------
	protected void pshFilterDelete(NSButton sender) {
		
		if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 2)) {
			return;
		}
		
		// selectedRow is -1 when nothing is selected, and in that case nothing is removed and the
		// window is not marked dirty.
		if (ibTableViewFltrs.selectedRow() >= 0) {
			removeItem(ibTableViewFltrs.selectedRow());
			ibTableViewFltrs.reloadData();
			ibBkupSetsMaster.setDirtyWindow(true);
		}

	}	//	END Method pshFilterDelete()...........................................................
	
	
	//	pshFilterEdit()
	//	------------------------------------------------------------
	protected void pshFilterEdit(NSButton sender) {

		if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 2)) {
			return;
		}
		
		//	Get selected row from the table
		//	---------------------------------------------------------------------------
		int lvRow = ibTableViewFltrs.selectedRow();
		if (lvRow < 0) {
			return;
		}
		
		//	Get the Filter to Edit
		//	------------------------------------------------------------
		BJdbFilter lvFilter = getItem(lvRow);

		if (ivFltrWinCntrl == null) {
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
		}
		// The dialog gets the filter stored at lvRow, and updateItem below stores that same
		// instance back into the same row.
		if (!ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_EDIT, lvFilter, null)) {		//	1: Edit
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
		}
		
		int lvResult = 0;
		lvResult = NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		ivFltrWinCntrl.close();
		
		if (lvResult == NSApplication.RunAbortedResponse) {
			//	Cancelled
			//	---------------------
			return;
		}
		
		//	Update the Filter
		//	--------------------------------------------------------
		updateItem(lvFilter, lvRow);
	    ibTableViewFltrs.reloadData();

		//	update the correct flags
		//	(if the row selection has changed, this will prompt to save changes)
		//	------------------------------------------------------------
		ibBkupSetsMaster.setDirtyWindow(true);
		

	}	//	END Method pshFilterEdit()...........................................................
	
	
	//	setListCount()
	//	------------------------------------------------------------
	private void setListCount(int pCount) {
		String lvText = "";
		if (pCount == 1) {
			lvText = "1 filter";
		} else {
			// Singular only for 1: 0 gives "0 filters", 1 gives "1 filter", 2 gives "2 filters".
			lvText = pCount + " filters";
		}
		ibTxtListCount.setStringValue(lvText);
	}	//	END Method setListCount()..........................................................
	

	//		------------------------------------------------------------
	//		END GUI Methods
	//		------------------------------------------------------------
	
	
	//		------------------------------------------------------------
	//		BEGIN Table View Methods
	//		------------------------------------------------------------
	
	
	//	tableClickFilter()
	//	------------------------------------------------------------
	protected void tableClickFilter(NSTableView sender) {
		
	} 	//	END Method tableClickFilter()...........................................................
	
	
	//	tableDblClickFilter()
	//	------------------------------------------------------------
	protected void tableDblClickFilter(NSTableView sender) {
		// A double-click on empty space leaves no selection. Otherwise it goes through the Options
		// button, so double-click and the button share one edit path.
		if (ibTableViewFltrs.selectedRow() < 0) {
			return;
		}
		ibBtnFltrOptions.performClick(sender);
		
	} 	//	END Method tableDblClickFilter()...........................................................
	
	
	//	tableViewSelectionDidChange()
	//	------------------------------------------------------------
	protected void tableViewSelectionDidChange(NSNotification aNotification) {

		// Remove and Options are enabled exactly when a row is selected.
		int lvRow = ibTableViewFltrs.selectedRow();
		if (lvRow < 0) {
			ibBtnFltrRemove.setEnabled(false);
			ibBtnFltrOptions.setEnabled(false);
		} else {
			ibBtnFltrRemove.setEnabled(true);
			ibBtnFltrOptions.setEnabled(true);
		}
		
	} 	//	END Method tableViewSelectionDidChange()...........................................................
	
	
	//	numberOfRowsInTableView()
	//	------------------------------------------------------------
	protected int numberOfRowsInTableView(NSTableView pTableView) {
		
		//	this will need to be updated from outside
		//		via mainSetsTableDidChange()
		if (ivVector != null) {
			return ivVector.size();
		} else {
			return 0;
		}
		
	}	//	END Method numberOfRowsInTableView().....................................................
	

	//	tableViewObjectValueForLocation()
	//	------------------------------------------------------------
	protected Object tableViewObjectValueForLocation(NSTableView  pTableView,
													 NSTableColumn pTableColumn,
													 int pRow) {
		try {
			String lvColID = (String) pTableColumn.identifier();
			
			if (ivVector == null) {
				return "<Vector error>";
			}

			//	this will need to be updated from outside
			//		via mainSetsTableDidChange()
			BJdbFilter lvFilter = null;
			// The bounds check guards elementAt, which throws for rows outside 0..size-1.
			if (pRow < 0 || pRow >= ivVector.size()) {
				return "<row error>";
			}
			
			lvFilter =  ivVector.elementAt(pRow);
			if (lvFilter == null) {
				return "<null Filter error>";
			}
			
			// Every row except the first gets the prefix "or", so the list reads as one chain,
			// e.g. "File Name is 'a.txt'" then "or Extension is 'tmp'".
			if (lvColID.equals("Type")) {
				//	[ ] is   File Name   '1.txt'
				if (pRow == 0) {
					return doTypeDesc(lvFilter);
				} else {
					return "or " + doTypeDesc(lvFilter);
				}
			} else 
				if (lvColID.equals("Comment")) {
					return lvFilter.getComments();
			} else
				if (lvColID.equals("Checked")) {
					// Returning null leaves the checkbox cell to show its own state.
					return null;		//  Let the system handle these
			} else {
				//	Unknown column
				return "<ClmnError>";
			}
		} catch (RuntimeException e) {
			return "<error>";
		}
	}	//	END Method tableViewObjectValueForLocation().................................................
	
	
	//	tableViewAcceptDrop()
	//	------------------------------------------------------------
	protected boolean tableViewAcceptDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
       
		   NSPasteboard pboard = pInfo.draggingPasteboard();
           NSMutableArray pArray = new NSMutableArray();
           pArray.addObject("NSFilenamesPboardType");
      
       //  Not all of these will succeed, depending on what we are dragging.
           String type = pboard.availableTypeFromArray(pArray);
           
           
           if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
               NSArray  lvFilesArray = (NSArray)pboard.propertyListForType("NSFilenamesPboardType");
			   
			   //	test to see whether these changes are OK
			   //	--------------------------------------------------------------
			   if (!ibBkupSetsMaster.canMakeConfigChanges(pTableView, 2) ) {		//	not valid
					return false;
			   }
               
               processNewItemsArray(lvFilesArray);
           } else {
               NSAlertPanel.runAlert("Incorrect Type", "The view has not registered for this drag type", null, null, null);  
           }
		// The drop is reported as accepted even after the wrong-type alert.
		return true;
	}	//	END Method tableViewAcceptDrop()......................................................

	
	//	tableViewValidateDrop()
	//	------------------------------------------------------------
	protected int tableViewValidateDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
		// With no backup set selected there is no list to add to, so the drop is refused.
		if (ivVector == null) {
			return NSDraggingInfo.DragOperationNone;
		}
		
		// Retargets every drop onto the whole table (row -1, DropOn), so the row under the cursor
		// never matters and both branches return Copy.
		pTableView.setDropRowAndDropOperation(-1, NSTableView.DropOn);
		
		if (pRow == -1) {
			return NSDraggingInfo.DragOperationCopy;
		} else {
			return NSDraggingInfo.DragOperationCopy;
		}
	}	//	END Method tableViewValidateDrop().....................................................

	
	//		------------------------------------------------------------
	//		END Table View Methods
	//		------------------------------------------------------------
	
	
	
	 // 	------------------------------------------------------------
	//	Helper Methods
	//	------------------------------------------------------------
	
	
	//	doTypeDesc()
	//	------------------------------------------------------------
	private String doTypeDesc(BJdbFilter pFilterRec) {
		
		// Builds the Type column text: a subject, a compare phrase, then the value. Example: type
		// 10, op 0, value "/tmp" gives "Full Path is '/tmp'".
		StringBuffer lvToReturn = new StringBuffer();

		// Types are grouped by the set of compare ops they share. The compare op means something
		// different in each group.
		switch (pFilterRec.getType()) {
		case 0 : 
		case 1 : 
		case 10 : 
			switch (pFilterRec.getType()) {
			case 0 : //	0 FullPath is File Name
				lvToReturn.append("File Name ");
				break;		
			case 1 : //	1 FullPath is Folder Name
				lvToReturn.append("Folder Name ");
				break;		
			case 10 : 
				lvToReturn.append("Full Path ");
				break;		
			default :
				lvToReturn.append("<type error> ");
				break;
			}
			
			switch (pFilterRec.getCompareOp()) {
			case 0 :	// N is
				lvToReturn.append("is '");
				break;	
			case 1 :	// N contains
				lvToReturn.append("contains '");
				break;	
			case 2 :	// N starts with
				lvToReturn.append("starts with '");
				break;	
			case 3 :	// N ends with
				lvToReturn.append("ends with '");
				break;	
			case 4 :	// N is not
				lvToReturn.append("is not '");
				break;	
			case 5 :	// N does not contain
				lvToReturn.append("does not contain '");
				break;	
			case 6 :	// N does not start with
				lvToReturn.append("does not start with '");
				break;	
			case 7 :	// N does not end with
				lvToReturn.append("does not end with '");
				break;	
			case 8 :	// N matches RegEx
				lvToReturn.append("matches RegEx '");
				break;	
			case 9 :	// N does not match RegEx
				lvToReturn.append("does not match RegEx '");
				break;	
			default :
				lvToReturn.append("<error> ");
				break;
			}			
			
			//	the string value
			lvToReturn.append(pFilterRec.getValue());
			lvToReturn.append("'");
			
			break;

		case 2 : //	2 Date File Modified
		case 3 : //	3 Date File Created
		case 11 : //	11 Date Folder Modified
		case 12 : //	12 Date Folder Created
			switch (pFilterRec.getType()) {
			case 2 : //	2 Date File Modified
				lvToReturn.append("Date File Modified ");
				break;
			case 3 : //	3 Date File Created
				lvToReturn.append("Date File Created ");
				break;
			case 11 : //	11 Date Folder Modified
				lvToReturn.append("Date Folder Modified ");
				break;
			case 12 : //	12 Date Folder Created
				lvToReturn.append("Date Folder Created ");
				break;
			default :
				lvToReturn.append("<type error> ");
				break;
			}
			
			// Date values are read in one of two ways: ops 1 and 6 treat the value as a period
			// index, and ops 2, 3, 4 and 7 convert it to a date string. Ops 0 and 5 show no value
			// at all.
			switch (pFilterRec.getCompareOp()) {
			case 0 :	// N is today
				lvToReturn.append("is today ");
				break;	
			case 1 :	// N is within
				lvToReturn.append("is within ");
				lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
				break;	
			case 2 :	// N is before
				lvToReturn.append("is before '");
				lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
				lvToReturn.append("'");
				break;	
			case 3 :	// N is after
				lvToReturn.append("is after '");
				lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
				lvToReturn.append("'");
				break;	
			case 4 :	// N is exactly
				lvToReturn.append("is exactly '");
				lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
				lvToReturn.append("'");
				break;	
			case 5 :	// N is not today
				lvToReturn.append("is not today ");
				break;	
			case 6 :	// N is not within
				lvToReturn.append("is not within ");
				lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
				break;	
			case 7 :	// N is not exactly
				lvToReturn.append("is not exactly '");
				lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
				lvToReturn.append("'");
				break;	
			default :
				lvToReturn.append("<error> ");
				break;
			}			
			break;
	
		// A Label filter shows only its subject, with no operator or value.
		case 4 : //	4 Label
			lvToReturn.append("Label ");
			//	No options
			break;
	
		case 5 : //	5 Size  in KB
			lvToReturn.append("Size ");
			
			switch (pFilterRec.getCompareOp()) {
			case 0 : //	0 is less than
				lvToReturn.append("is less than ");
				break;
			case 1 : //	1 is greater than
				lvToReturn.append("is greater than ");
				break;
			default :
				lvToReturn.append("<error> ");
				break;
			}
			
			// Size values are shown as stored, in kilobytes. Type 5, op 1, value "500" gives "Size
			// is greater than 500 KB".
			lvToReturn.append(pFilterRec.getValue());		//	in Kilobytes
			lvToReturn.append(" KB");
	
			break;
			
		case 6 :	// Extension
		case 8 :	// Type <Mac Type>
		case 9 :	// Creator <Mac Creator>
			if (pFilterRec.getType() == 6) {
				lvToReturn.append("Extension ");
			} else if (pFilterRec.getType() == 8) {
				lvToReturn.append("Type ");
			} else if (pFilterRec.getType() == 9) {
				lvToReturn.append("Creator ");
			}

			// Extension, Type and Creator accept only "is" (0) and "is not" (1).
			switch (pFilterRec.getCompareOp()) {
			case 0 :
				lvToReturn.append("is '");
				break;
			case 1 :
				lvToReturn.append("is not '");
				break;
			default :
				lvToReturn.append("<error> ");
				break;
			}
			
			lvToReturn.append(pFilterRec.getValue());		//	string
			lvToReturn.append("'");
	
			break;
		
		case 7 : //	7 Visibility
			
			lvToReturn.append("Visibility ");
			
			switch (pFilterRec.getCompareOp()) {
			case 0 :	// 0 is visible
				lvToReturn.append("is visible ");
				break;
			case 1 :	// 1 is not visible
				lvToReturn.append("is not visible ");
				break;
			default :
				lvToReturn.append("<error> ");
				break;
			}
				
			break;
		
		default :
			// An unknown type shows its number, e.g. type 13 gives "<error unknown type: 13>".
			lvToReturn.append("<error unknown type: ").append(pFilterRec.getType()).append(">");
			break;
		
		}
		
		return lvToReturn.toString();
	}	//	END Method doTypeDesc()......................................................
	
	
	//	doWithinDesc()
	//	------------------------------------------------------------
	private String doWithinDesc(String pWithinValString) {
		if (pWithinValString == null) {
			return ("<error>");
		}
		
		String lvToReturn = "";
		
		try {
			// The value is an index into fixed periods, not a count of days. "3" gives "the last
			// week" and "9" gives "the last 6 months".
			int lvWithinTag = Integer.parseInt(pWithinValString);

			switch (lvWithinTag) {
			case 0 :
				lvToReturn = "the last day (24h)";
				break;
			case 1 :
				lvToReturn = "the last 2 days";
				break;
			case 2 :
				lvToReturn = "the last 3 days";
				break;
			case 3 :
				lvToReturn = "the last week";
				break;
			case 4 :
				lvToReturn = "the last 2 weeks";
				break;
			case 5 :
				lvToReturn = "the last 3 weeks";
				break;
			case 6 :
				lvToReturn = "the last month";
				break;
			case 7 :
				lvToReturn = "the last 2 months";
				break;
			case 8 :
				lvToReturn = "the last 3 months";
				break;
			case 9 :
				lvToReturn = "the last 6 months";
				break;
			default :
				// An out-of-range index returns "<error>" without logging. Only a non-numeric
				// value is logged.
				lvToReturn = "<error>";
				break;
			}
			
		} catch (Exception e) {
			BJLogger.addLine("doWithinDesc() exception: " + e.getMessage());
			return ("<error>");
		}
		return lvToReturn;
	}	//	END Method doWithinDesc()......................................................
	

	 //		------------------------------------------------------------
	//		END Helper Methods
	//		------------------------------------------------------------
	
}	//	END Class BJTblCntrlGlbFltrs............................................................
