/*
 * Manages the list of filters for the currently selected backup item and shows it in a table.
 * setCurrentBUItem loads a cloned working copy into ivVector. The table reads its rows from that
 * copy. The buttons, a modal filter window and file drops then change it through addItem,
 * updateItem and removeItem, which also keep the count label in step. Each change path first asks
 * ibBkupSetsMaster whether configuration changes are allowed, and afterwards marks that window
 * dirty and reloads the table. Other code can read the edited list back through getArray.
 */
package com.bj5.ib.bu;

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
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbFilter;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves as the action target of the three buttons and as the data source and delegate of
 * ibTableViewFltrs, through Cocoa-Java callback names such as numberOfRowsInTableView and
 * tableViewAcceptDrop.
 */
public class BJTblCntrlFilters extends NSObject {
	
	private static final long serialVersionUID = 1L;

	//class constants
	private static final boolean DEVMODE = false;
	
	//iVars
	private Vector<BJdbFilter> ivVector = null;
	/**
	 * Created on the first add or edit and then reused by both, so one filter window serves every
	 * later session.
	 */
	private BJWinCntrlAuxFilter ivFltrWinCntrl = null;
	
	//Interface Builder-controlled interface objects
	private NSButton ibBtnFltrAdd;
	private NSButton ibBtnFltrRemove;
	private NSButton ibBtnFltrOptions;
	private NSTableView ibTableViewFltrs;
	

	/**
	 * The backup-set controller that decides whether changes may be made and that receives the
	 * dirty flag after each change.
	 */
	private BJTblCntrlSets ibBkupSetsMaster = null;
	
	private NSTextField ibTxtListCount;
	
	protected void awakeFromNib() {
		//register drag types
		NSMutableArray dragTypesArray = new NSMutableArray();
		// Only file-name drags are accepted, and tableViewAcceptDrop checks for this same type
		// string.
		dragTypesArray.addObject("NSFilenamesPboardType");
		ibTableViewFltrs.registerForDraggedTypes(dragTypesArray);
				
		//register methods of interest for dbl-clicking
		Class lvClasses[] = new Class[] {NSTableView.class};
		// The name and argument list must match tableDblClickFilter(NSTableView) below for the
		// double click to reach it.
		NSSelector lvSelector = new NSSelector("tableDblClickFilter", lvClasses);
		ibTableViewFltrs.setDoubleAction(lvSelector);
		lvSelector = null;
		
		//do some button prepping
		ibBtnFltrAdd.setEnabled(false);
		
		//do displayed count
		setListCount(0);
	}
	
	//************ ivVector & associated utility routines *************//
	
	private void setArray(Vector<BJdbFilter> pVector) {
		// A null list clears both the working copy and the count label, which leaves the table
		// empty.
		if (pVector == null) {
			setListCount(0);
			this.ivVector = null;
			return;
		}
		
		//clone the Vector contents
		setListCount(pVector.size());
		// Each filter is cloned, so edits made here change copies and not the objects held in the
		// Vector passed in.
		this.ivVector = new Vector<BJdbFilter>(pVector.size());
		BJdbFilter lvNewFilter = null;
		for (BJdbFilter lvOrigFilter : pVector) {
			try {
				lvNewFilter = (BJdbFilter) lvOrigFilter.clone();
			} catch (CloneNotSupportedException e) {
				BJLogger.addLine("CloneNotSupportedException setting Item Filter Vector.  Reason:  " + e.getMessage());
			}
			this.ivVector.add(lvNewFilter);
		}
	}
	
	/**
	 * Returns the working copy, not the Vector given to setArray, and returns null when no item is
	 * set.
	 */
	public Vector<BJdbFilter> getArray() {
		return this.ivVector;
	}
	
	/**
	 * Requires ivVector to be non-null. The notification is posted with no object, so listeners
	 * learn only that some list changed.
	 */
	private void addItem(BJdbFilter pFilter) {
		this.ivVector.add(pFilter);
		setListCount(this.ivVector.size());
		
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}
	
	/**
	 * The row comes from the table's selectedRow, so it indexes the same order that
	 * numberOfRowsInTableView and tableViewObjectValueForLocation use.
	 */
	private BJdbFilter getItem(int pRow) {
		return this.ivVector.elementAt(pRow);
	}
	
	/**
	 * In edit, the window is handed the stored filter object itself, and that same reference is
	 * written back to its row.
	 */
	private void updateItem(BJdbFilter pItem, int pRow) {
		this.ivVector.setElementAt(pItem, pRow);
	}
	
	/**
	 * Unlike updateItem, this refreshes the count label and posts BJListBoxChanged, as addItem
	 * does.
	 */
	private void removeItem(int pRow) {
		this.ivVector.removeElementAt(pRow);
		setListCount(this.ivVector.size());
		
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}
	
	//called when the active BUItem changes
	public void setCurrentBUItem(BJdbBUItem pBUItem) {
		if (pBUItem == null) {
			setArray(null);
			this.ibBtnFltrAdd.setEnabled(false);
		}
		else {
			setArray(pBUItem.getFilters());
			this.ibBtnFltrAdd.setEnabled(true);
		}
		this.ibTableViewFltrs.reloadData();
	}		//setCurrentBUItem()
	
	
	//************ filename utility routines *************//

	private void processNewItemsArray(NSArray pFilesArray) {
		// Dropping files while no item is loaded does nothing.
		if (pFilesArray == null) {return;}
		if (this.ivVector == null) {return;}
		Enumeration enumerator = pFilesArray.objectEnumerator();
		Object anObject;
		
		//iterate over chosen items
		while (enumerator.hasMoreElements()) {
			anObject = enumerator.nextElement();
			
			try {
				// A non-String entry throws ClassCastException, which the outer catch logs before
				// it skips that entry.
				File lvChosenItem = new File((String) anObject);
				File lvCanonItem = null;
				try {
					// Canonical form resolves relative parts such as "..". If that fails, the
					// entry is logged and skipped.
					lvCanonItem = lvChosenItem.getCanonicalFile();
				} catch (Exception lvEx) {
					BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + lvEx.getMessage());
					continue;
				}
				
				//prepare and add the entry:  full path is the item's path
				BJdbFilter lvFilter = new BJdbFilter();
				// Type 10 with compare op 0 is shown by doTypeDesc as "Full Path is '/some/path'",
				// which excludes exactly that item.
				lvFilter.setType(10);
				lvFilter.setCompareOp(0);
				lvFilter.setValue(lvCanonItem.getAbsolutePath());
				lvFilter.setComments("");
				lvFilter.setPath(lvCanonItem.getAbsolutePath());
				addItem(lvFilter);

			} catch (Exception e) {
				BJLogger.addLine("Caught exception processing Item Filters to add.  Reason:  " + e.getMessage());
				continue;
			}
		}	//while enumerator of chosen items
		
		// The window is marked dirty after the loop even if every entry was skipped.
		this.ibBkupSetsMaster.setDirtyWindow(true);
		
		this.ibTableViewFltrs.reloadData();
	}		//processNewItemsArray()


	////////////////////////////////////////////////////////////////////
	// Button Methods
	////////////////////////////////////////////////////////////////////
	
	protected void pshFilterAdd(NSButton sender) {
		//make sure config changes are allowed
		if (!this.ibBkupSetsMaster.canMakeConfigChanges(sender, 3)) {return;}
		
		// A blank filter is passed to the window in add mode to be filled in there. It reaches the
		// list only if the session is not aborted.
		BJdbFilter lvFilter = new BJdbFilter();
		
		//setup the controller
		if (this.ivFltrWinCntrl == null) {
			String lvNibName = "Filter";
			this.ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
		}
		// If the window cannot be prepared, the add is logged and abandoned before any modal
		// session starts.
		if (this.ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_ADD, lvFilter, null) == false) {
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
		}
		
		//show it and wait for it to finish
		int lvResult = 0;
		// Blocks until the modal session ends. The window is closed whether the user accepted or
		// aborted.
		lvResult = NSApplication.sharedApplication().runModalForWindow(this.ivFltrWinCntrl.window());
		this.ivFltrWinCntrl.close();

		//update if ok (-1001 means the modal session was aborted)
		if (lvResult == NSApplication.RunAbortedResponse) {return;}
		
		// Any result other than RunAbortedResponse counts as acceptance.
		addItem(lvFilter);
		this.ibBkupSetsMaster.setDirtyWindow(true);
		this.ibTableViewFltrs.reloadData();
		
		return;
	}
	
	protected void pshFilterDelete(NSButton sender) {
		//make sure config changes are allowed
		if (!this.ibBkupSetsMaster.canMakeConfigChanges(sender, 3)) {return;}
		
		// Nothing happens with no selection. Otherwise the row is removed, the table is reloaded
		// and the master window is marked dirty.
		if (this.ibTableViewFltrs.selectedRow() >= 0) {
			removeItem(this.ibTableViewFltrs.selectedRow());
			this.ibTableViewFltrs.reloadData();
			this.ibBkupSetsMaster.setDirtyWindow(true);
		}
		else {
			return;
		}
	}
	
	protected void pshFilterEdit(NSButton sender) {
		//make sure config changes are allowed
		if (!this.ibBkupSetsMaster.canMakeConfigChanges(sender, 3)) {return;}
		
		int lvRow = this.ibTableViewFltrs.selectedRow();
		// Edit needs a selected row. The filter is edited in place and stored back only when the
		// session is not aborted.
		if (lvRow < 0) {return;}
		
		//get the filter to display
		BJdbFilter lvFilter = getItem(lvRow);
		
		//setup the controller
		if (this.ivFltrWinCntrl == null) {
			String lvNibName = "Filter";
			this.ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
		}
		if (this.ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_EDIT, lvFilter, null) == false) {
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
		}
		//show it and wait for it to finish
		int lvResult = 0;
		lvResult = NSApplication.sharedApplication().runModalForWindow(this.ivFltrWinCntrl.window());
		this.ivFltrWinCntrl.close();

		//update if ok (-1001 means the modal session was aborted)
		if (lvResult == NSApplication.RunAbortedResponse) {return;}

		updateItem(lvFilter, lvRow);
		this.ibTableViewFltrs.reloadData();
		this.ibBkupSetsMaster.setDirtyWindow(true);
	} 	//pshFilterEdit()
	
	/**
	 * Builds the label with singular and plural forms, for example 1 gives "1 filter", while 0
	 * gives "0 filters" and 3 gives "3 filters".
	 */
	private void setListCount(int pCount) {
		String lvText = "";
		if (pCount == 1) {lvText = "1 filter";}
		else {lvText = pCount + " filters";}
		this.ibTxtListCount.setStringValue(lvText);
	}
	
	////////////////////////////////////////////////////////////////////
	// NSTableView Methods
	////////////////////////////////////////////////////////////////////

	protected void tableClickFilter(NSTableView sender) {
		//single clicks need no action
	}
	
	protected void tableDblClickFilter(NSTableView sender) {
		// A double click on empty space is ignored. Otherwise it reuses whatever action the
		// Options button is wired to.
		if (this.ibTableViewFltrs.selectedRow() < 0) {return;}
		this.ibBtnFltrOptions.performClick(sender);
	}
	
	protected void tableViewSelectionDidChange(NSNotification aNotification) {
		// Remove and Options stay enabled only while a row is selected.
		int lvRow = this.ibTableViewFltrs.selectedRow();
		if (lvRow < 0) {
			this.ibBtnFltrRemove.setEnabled(false);
			this.ibBtnFltrOptions.setEnabled(false);
		} else {
			this.ibBtnFltrRemove.setEnabled(true);
			this.ibBtnFltrOptions.setEnabled(true);
		}
		return;
	}	//tableViewSelectionDidChange()

	protected int numberOfRowsInTableView(NSTableView pTableView) {
		// With no item loaded, the table shows no rows.
		if (this.ivVector != null) {return this.ivVector.size();}
		else {return 0;}
	}

	protected Object tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow) {
		String lvColID = null;
		
		try {
			//get the column ID
			lvColID = (String) pTableColumn.identifier();
			
			// Bad states return placeholder text instead of throwing. Any RuntimeException, for
			// example from a null column identifier, gives "<error>".
			if (this.ivVector == null) {return "<Vector error>";}
			BJdbFilter lvFilter = null;
			if ((pRow < 0) || (pRow >= this.ivVector.size())) {return "<row error>";}
			lvFilter = this.ivVector.elementAt(pRow);
			if (lvFilter == null) {return "<null Filter error>";}
			
			if (lvColID.equals("Type") == true) {
				// Rows after the first get an "or " prefix, so row 0 reads "File Name is 'a'" and
				// row 1 reads "or Extension is 'b'".
				if (pRow == 0) {return doTypeDesc(lvFilter);}
				else {return ("or " + doTypeDesc(lvFilter));}
			} else if (lvColID.equals("Comment") == true) {
				return lvFilter.getComments();
			} else if (lvColID.equals("Checked") == true) {
				// The Checked column receives null.
				return null;
			} else {
				return "<ClmnError>";
			}
		}
		catch (RuntimeException e) {
			return "<error>";
		}
		
	}	//tableViewObjectValueForLocation()
	
	protected boolean tableViewAcceptDrop (NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
		
		NSPasteboard pboard = pInfo.draggingPasteboard();
		
		NSMutableArray pArray = new NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		String type = pboard.availableTypeFromArray(pArray);
		
		if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
			NSArray lvFilesArray = (NSArray) pboard.propertyListForType("NSFilenamesPboardType");
			
			//make sure config changes are allowed
			if (this.ibBkupSetsMaster.canMakeConfigChanges(pTableView, 3) == false) {return false;}
			
			processNewItemsArray(lvFilesArray);
			
		}
		else {
			NSAlertPanel.runAlert("Incorrect Type","The view has not registered for this drag type", null, null, null );
		}
		
		// The wrong-type path also returns true, after the alert is shown.
		return true;
		
	}	//tableViewAcceptDrop()
	
	protected int tableViewValidateDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
		//0 = no drag operation, 1 = copy
		if (this.ivVector == null) {return 0;}
		// Row -1 with operation 0 retargets the drop onto the whole table, so every drop appends.
		// That is why both branches below return 1 (copy).
		pTableView.setDropRowAndDropOperation(-1, 0);
		if (pRow == -1) {
			return 1;
		}
		else {return 1;}
	}
	
	/**
	 * Builds the table text for a filter from its type, compare op and value. For example, type 5,
	 * op 1 and value "200" give "Size is greater than 200 KB".
	 */
	private String doTypeDesc(BJdbFilter pFilterRec) {
		StringBuffer lvToReturn = new StringBuffer();

		switch (pFilterRec.getType()) {
			case 0:
			case 1:
			case 10:
				//first get the type
				switch (pFilterRec.getType()) {
					case 0:
						lvToReturn.append("File Name ");
						break;
					case 1:
						lvToReturn.append("Folder Name ");
						break;
					case 10:
						lvToReturn.append("Full Path ");
						break;
					default:
						lvToReturn.append("<type error> ");
				}
				
				//next get the compare op
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is '");
						break;
					case 1:
						lvToReturn.append("contains '");
						break;
					case 2:
						lvToReturn.append("starts with '");
						break;
					case 3:
						lvToReturn.append("ends with '");
						break;
					case 4:
						lvToReturn.append("is not '");
						break;
					case 5:
						lvToReturn.append("does not contain '");
						break;
					case 6:
						lvToReturn.append("does not start with '");
						break;
					case 7:
						lvToReturn.append("does not end with '");
						break;
					case 8:
						lvToReturn.append("matches RegEx '");
						break;
					case 9:
						lvToReturn.append("does not match RegEx '");
						break;
					default:
						// An unknown op still appends the value and the closing quote, for example
						// "File Name <error> x'".
						lvToReturn.append("<error> ");
				}
				
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append("'");
				
				break;
				
			case 2:
			case 3:
			case 11:
			case 12:
				//first get the type
				switch (pFilterRec.getType()) {
					case 2:
						lvToReturn.append("Date File Modified ");
						break;
					case 3:
						lvToReturn.append("Date File Created ");
						break;
					case 11:
						lvToReturn.append("Date Folder Modified ");
						break;
					case 12:
						lvToReturn.append("Date Folder Created ");
						break;
					default:
						lvToReturn.append("<type error> ");
				}
				
				//next get the compare op
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is today ");
						break;
					case 1:
						lvToReturn.append("is within ");
						// For "within" ops the value is a period tag that doWithinDesc turns into
						// text. For example, type 2, op 1 and "3" give "Date File Modified is
						// within the last week".
						lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
						break;
					case 2:
						lvToReturn.append("is before '");
						// For dated ops the value string is handed to
						// BJWinCntrlAuxFilter.convertLongStringToDateString for display.
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
					case 3:
						lvToReturn.append("is after '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
					case 4:
						lvToReturn.append("is exactly '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
					case 5:
						lvToReturn.append("is not today ");
						break;
					case 6:
						lvToReturn.append("is not within ");
						lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
						break;
						
					case 7:
						lvToReturn.append("is not exactly '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
						
					default:
						lvToReturn.append("<error> ");
				}

				break;
				
			case 4:
				// The label type shows only its name, with no op or value.
				lvToReturn.append("Label ");
				break;
				
			case 5:
				lvToReturn.append("Size ");
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is less than ");
						break;
					case 1:
						lvToReturn.append("is greater than ");
						break;
					default:
						lvToReturn.append("<error> ");
				}
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append(" KB");
				break;

			case 6:
			case 8:
			case 9:
				//first get the type
				if (pFilterRec.getType() == 6) {
					lvToReturn.append("Extension ");
				} else if (pFilterRec.getType() == 8) {
					lvToReturn.append("Type ");
				} else if (pFilterRec.getType() == 9) {
					lvToReturn.append("Creator ");
				}
				
				//next get the compare op
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is '");
						break;
					case 1:
						lvToReturn.append("is not '");
						break;
					default:
						lvToReturn.append("<error> ");
				}
				
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append("'");
				break;
				
			case 7:
				lvToReturn.append("Visibility ");
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is visible ");
						break;
					case 1:
						lvToReturn.append("is not visible ");
						break;
					default:
						lvToReturn.append("<error> ");
				}
				
				break;
				
			
			default:
				// An unmatched type number appears in the text, for example type 13 gives "<error
				// unknown type: 13>".
				lvToReturn.append("<error unknown type: ").append(pFilterRec.getType()).append(">");
		}	//switch type
		
		return lvToReturn.toString();
		
	}	//doTypeDesc()

	/**
	 * Maps tags 0 to 9 to periods from one day to six months. Null, an out-of-range tag or
	 * non-numeric text gives "<error>", and only the parse failure is logged.
	 */
	private String doWithinDesc(String pWithinValString) {
		//the "within" value arrives as a String holding an int tag
		
		if (pWithinValString == null) {return "<error>";}
		String lvToReturn = "";
		
		try {
			int lvWithinTag = Integer.parseInt(pWithinValString);
			
			switch (lvWithinTag) {
				case 0:
					lvToReturn = "the last day (24h)";
					break;
				case 1:
					lvToReturn = "the last 2 days";
					break;
				case 2:
					lvToReturn = "the last 3 days";
					break;
				case 3:
					lvToReturn = "the last week";
					break;
				case 4:
					lvToReturn = "the last 2 weeks";
					break;
				case 5:
					lvToReturn = "the last 3 weeks";
					break;
				case 6:
					lvToReturn = "the last month";
					break;
				case 7:
					lvToReturn = "the last 2 months";
					break;
				case 8:
					lvToReturn = "the last 3 months";
					break;
				case 9:
					lvToReturn = "the last 6 months";
					break;
				default:
					lvToReturn = "<error>";
			}	//switch
		}
		catch (Exception e) {
			BJLogger.addLine("doWithinDesc() exception: " + e.getMessage());
			return "<error>";
		}
		
		return lvToReturn;
	}	//doWithinDesc()


}
