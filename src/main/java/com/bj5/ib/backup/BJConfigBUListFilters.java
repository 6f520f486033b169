package com.bj5.ib.backup;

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
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Controller for one backup set's filter list: the table data source, its drag target and its Add,
 * Remove and Options buttons. It works on a copy of the set's filters; getArray returns that copy.
 */
public class BJConfigBUListFilters extends NSObject {

	private static final long serialVersionUID = 1L;
	private Vector<BJdbFilter> ivVector = null;
	private BJFilterWinController ivFltrWinCntrl = null;	//The Filter Sheet window controller
	private NSButton ibBtnFltrAdd;
	private NSButton ibBtnFltrRemove;
	private NSButton ibBtnFltrOptions;
	private NSTableView ibTableViewFltrs;
	private BJConfigBUListBUSets ibBkupSetsMaster = null;
	private NSTextField  ibTxtListCount;

	protected void awakeFromNib(){
		//	Register the table to accept dropped files
		NSMutableArray dragTypesArray = new NSMutableArray();
		dragTypesArray.addObject("NSFilenamesPboardType");
		ibTableViewFltrs.registerForDraggedTypes(dragTypesArray);
		//	Set up to capture Double Clicks on the table view
		Class[] lvClasses = { NSTableView.class };
		NSSelector lvSelector = new NSSelector("tableDblClickFilter", lvClasses);
		ibTableViewFltrs.setDoubleAction(lvSelector);
		lvSelector = null;
		//	Set enabled states of buttons where needed
		ibBtnFltrAdd.setEnabled(false);
		//	Set the list counter correctly
		setListCount(0);
	}
	private void setArray(Vector<BJdbFilter> pVector){
		if(pVector == null){
			ivVector = null;
			setListCount(0);
		} else {
			// This copies the list, so adds and removes change only the copy until a caller reads
			// it back with getArray.
			ivVector = new Vector<BJdbFilter>(pVector);
			setListCount(ivVector.size());
		}
	}
	public Vector<BJdbFilter> getArray(){
		return ivVector;
	}
	private void addItem(BJdbFilter pFilter){
		// ivVector must be non-null here, which means a backup set is selected.
		ivVector.add(pFilter);
		setListCount(ivVector.size());
		//	Signal that the Observer should update the window's DocEdited marker
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}
	private BJdbFilter getItem(int pRow){
		return ivVector.elementAt(pRow);
	}
	private void updateItem(BJdbFilter pItem, int pRow){
		// Replaces the filter at an existing row. The row must be in range or this throws.
		ivVector.setElementAt(pItem, pRow);
	}
	private void removeItem(int pRow){
		ivVector.removeElementAt(pRow);
		setListCount(ivVector.size());
		//Signal that the Observer should update the window's DocEdited marker
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}
	public void mainSetsTableDidChange(BJdbBackupSet pBUSet){
		//	Call this on table click, to refresh the Filters list display
		//		with new data and enable/disable stuff
		//	Check for nil value here as well
		if(pBUSet == null){
			setArray(null);
			ibBtnFltrAdd.setEnabled(false);
		} else {
			setArray(pBUSet.getFilters());
			ibBtnFltrAdd.setEnabled(true);
		}
		ibTableViewFltrs.reloadData();
	}

	/**
	 * Each dropped path becomes a "Full Path is '<path>'" filter: type 10, operator 0, and the
	 * canonical absolute path as the value. The canonical form resolves links and "." or ".."
	 * parts, so "/a/../b" is stored as "/b". A path that fails is logged and skipped, and the rest
	 * are still processed. The window is marked dirty even if no item was added.
	 */
	private void processNewItemsArray(NSArray pFilesArray){
		if(pFilesArray==null || ivVector==null) return;
		Enumeration enumerator = pFilesArray.objectEnumerator();
		while(enumerator.hasMoreElements()){
			Object anObject = enumerator.nextElement();
			File lvChosenItem;
			File lvCanonItem;
			try {
				lvChosenItem = new File((String)anObject);
				try {
					lvCanonItem = lvChosenItem.getCanonicalFile();
				} catch (Exception e) {
					BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
					continue;
				}
				//	Construct an item object here to be added
				BJdbFilter lvFilter = new BJdbFilter();
				//	The Filter Type
				lvFilter.setType(10);	// = FILTER_TYPE_PATH (6 = Extension, or others);
				//	The Filter Comparison Operator to use
				lvFilter.setCompareOp(0);
				//	The "Value" that the Filter Op matches against to make it's bool
				lvFilter.setValue(lvCanonItem.getAbsolutePath());
				//	Set the Comments and Path fields
				lvFilter.setComments("");
				lvFilter.setPath(lvCanonItem.getAbsolutePath());
				addItem(lvFilter);
			} catch (Exception e) {
				BJLogger.addLine("Caught exception processing Items to add.  Reason:  " + e.getMessage());
			}
		}
		//	Mark the Window with dirty marker
		ibBkupSetsMaster.setDirtyWindow(true);
		ibTableViewFltrs.reloadData();
	}
	protected void pshFilterAdd(NSButton sender){
		//	Construct an Filter object here to be populated by the sheet's edits
		//	 If cancel, return.  If OK, add a new line in the table.
		BJdbFilter lvFilter = new BJdbFilter();
		// The Filter window controller is created once and then reused for every add and edit.
		if(ivFltrWinCntrl == null){
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJFilterWinController(lvNibName);
		}
		if(!ivFltrWinCntrl.prepareForDisplay(BJFilterWinController.MODE_ADD, lvFilter, null)){
			BJLogger.addLine(
			"Could not prepare the Filter window for display.");
			return;
		}
		//	Display the sheet modally
		int lvResult = 0;
		lvResult = com.apple.cocoa.application.NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		// The window is closed before the result is checked, so it goes away on both OK and
		// cancel.
		ivFltrWinCntrl.close();
		// -1001 is the value Cocoa returns when a modal run is aborted. Any other result counts as
		// OK.
		if(lvResult == NSApplication.RunAbortedResponse){	//	Modal run was aborted (cancelled)
			//	Just close the window and do nothing about it, since we
			//		can garbage collect the filter rec. object.
			return;
		}
		addItem(lvFilter);
		//	Mark the Window with dirty marker
		ibBkupSetsMaster.setDirtyWindow(true);
		//	Reload the table
		ibTableViewFltrs.reloadData();
	}
	protected void pshFilterDelete(NSButton sender){
		if(ibTableViewFltrs.selectedRow() >= 0){
			removeItem(ibTableViewFltrs.selectedRow());
			ibTableViewFltrs.reloadData();
			//	Mark the Window with dirty marker
			ibBkupSetsMaster.setDirtyWindow(true);
		}
	}
	protected void pshFilterEdit(NSButton sender){
		// selectedRow is -1 when nothing is selected, so there is nothing to edit.
		int lvRow = ibTableViewFltrs.selectedRow();
		if(lvRow < 0) return;
		BJdbFilter lvFilter = getItem(lvRow);
		if(ivFltrWinCntrl == null){
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJFilterWinController(lvNibName);
		}
		if(!ivFltrWinCntrl.prepareForDisplay(BJFilterWinController.MODE_EDIT, lvFilter, null)){
			BJLogger.addLine(
			"Could not prepare the Filter window for display.");
			return;
		}
		//	Display the sheet modally
		int lvResult = 0;
		lvResult = com.apple.cocoa.application.NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		ivFltrWinCntrl.close();
		if(lvResult == NSApplication.RunAbortedResponse){	//	Modal run was aborted (cancelled)
			//	Just close the window and do nothing about it, since we can
			//		garbage collect the Filter rec.
			return;
		}
		// Writes the filter back at the row it was read from, after the dialog has been given it.
		updateItem(lvFilter, lvRow);
		//	Reload the table data
		ibTableViewFltrs.reloadData();
		//	Mark the Window with dirty marker
		ibBkupSetsMaster.setDirtyWindow(true);
	}
	/**
	 * Label text, for example: 0 gives "0 filters", 1 gives "1 filter", 3 gives "3 filters".
	 */
	private void setListCount(int pCount){
		String lvText = "";
		if(pCount == 1){
			lvText = "1 filter";
		} else {
			lvText = pCount + " filters";
		}
		ibTxtListCount.setStringValue(lvText);
	}
	//////		Table View delegates
	protected void tableClickFilter(NSTableView sender){
	}
	protected void tableDblClickFilter(NSTableView sender){
		if(ibTableViewFltrs.selectedRow() < 0) return;
		// A double-click acts exactly like pressing Options, so both paths run the same action.
		ibBtnFltrOptions.performClick(sender);
	}
	protected void tableViewSelectionDidChange(NSNotification aNotification){
		//	Disable Remove & Options buttons if no selected row, enable
		//	 if there is.
		int lvRow = ibTableViewFltrs.selectedRow();
		if(lvRow < 0){
			ibBtnFltrRemove.setEnabled(false);
			ibBtnFltrOptions.setEnabled(false);
		} else {
			ibBtnFltrRemove.setEnabled(true);
			ibBtnFltrOptions.setEnabled(true);
		}
	}
	//	Table DataSource
	protected int numberOfRowsInTableView(NSTableView pTableView){
		if(ivVector != null){
			return ivVector.size();
		}
		return 0;
	}
	protected Object tableViewObjectValueForLocation(NSTableView pTableView,
			NSTableColumn pTableColumn, int pRow){
		String lvColID = (String)pTableColumn.identifier();
		// This can be reached while no backup set is selected and the list is null.
		if(ivVector == null){
			return "<Vector error>";
		}
		BJdbFilter lvFilter = ivVector.elementAt(pRow);
		if(lvFilter == null){
			return "<null Filter error>";
		}
		if(lvColID.equals("Type")){
			// Rows after the first get an "or " prefix, so the list reads as alternatives. For
			// example, row 0 shows "Full Path is '/a'" and row 1 shows "or Full Path is '/b'".
			if(pRow == 0){
				return doTypeDesc(lvFilter);
			} else {
				return "or " + doTypeDesc(lvFilter);
			}
		} else if(lvColID.equals("Comment")){
			return lvFilter.getComments();
		}
		return "<error>";
	}

	//	Drag & Drop
	protected boolean tableViewAcceptDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation){
		//	Handle the drop for the table
		NSPasteboard pboard = pInfo.draggingPasteboard();
		NSMutableArray pArray = new NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		// Only file-name drops are processed. The method always reports the drop as accepted.
		String type = (String) pboard.availableTypeFromArray(pArray);
		if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
			NSArray lvFilesArray = (NSArray)pboard.propertyListForType("NSFilenamesPboardType");
			processNewItemsArray(lvFilesArray);
		} else {
			NSAlertPanel.runAlert("Incorrect Type", "The view has not registered for this drag type", null, null, null);
		}
		return true;
	}
	protected int tableViewValidateDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation){
		//	Copying on drop, that's it.
		pTableView.setDropRowAndDropOperation(-1, NSTableView.DropOn);
		if(pRow == -1){
			return NSDraggingInfo.DragOperationCopy;
		} else {
			//	Allow them to drop onto a part of the table
			return NSDraggingInfo.DragOperationCopy;
		}
	}
	/**
	 * Builds the text shown in the Type column from the filter's type, operator and value. For
	 * example, type 10 with operator 1 and value "/Users" gives "Full Path contains '/Users'". An
	 * unknown type 13 gives "<error unknown type: 13>".
	 */
	private String doTypeDesc(BJdbFilter pFilterRec){
		StringBuffer lvToReturn = new StringBuffer();
		switch(pFilterRec.getType()){
			case 0:
			case 1:
			case 10:
			{
				switch(pFilterRec.getType()){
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
				switch(pFilterRec.getCompareOp()){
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
						lvToReturn.append("<error> ");
				}
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append("'");
				break;
			}
			case 2:
			case 3:
			case 11:
			case 12:
				switch(pFilterRec.getType()){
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
				// For date types, the value is read in two ways. Operators 1 and 6 treat it as a
				// Within popup index. Operators 2, 3, 4 and 7 treat it as a long that is formatted
				// as a date. Operators 0 and 5 do not use the value.
				switch(pFilterRec.getCompareOp()){
					case 0:
						lvToReturn.append("is today ");
						break;
					case 1:
						lvToReturn.append("is within ");
						lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
						break;
					case 2:
						lvToReturn.append("is before '");
						lvToReturn.append(BJFilterWinController.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
					case 3:
						lvToReturn.append("is after '");
						lvToReturn.append(BJFilterWinController.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
					case 4:
						lvToReturn.append("is exactly '");
						lvToReturn.append(BJFilterWinController.convertLongStringToDateString(pFilterRec.getValue()));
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
						lvToReturn.append(BJFilterWinController.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
					default:
						lvToReturn.append("<error> ");
				}
				break;
			case 5:
				lvToReturn.append("Size ");
				switch(pFilterRec.getCompareOp()){
					case 0:
						lvToReturn.append("is less than ");
						break;
					case 1:
						lvToReturn.append("is greater than ");
						break;
					default:
						lvToReturn.append("<error> ");
				}
				// For example, operator 0 with value "500" gives "Size is less than 500 KB".
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append(" KB");
				break;
			case 4:
				// Label filters show only their type name, with no operator or value.
				lvToReturn.append("Label ");
				break;
			case 6:
			case 8:
			case 9:
				if(pFilterRec.getType() == 6){
					lvToReturn.append("Extension ");
				} else if(pFilterRec.getType() == 8){
					lvToReturn.append("Type ");
				} else if(pFilterRec.getType() == 9){
					lvToReturn.append("Creator ");
				}
				// Extension, Type and Creator support only operators 0 ("is") and 1 ("is not").
				switch(pFilterRec.getCompareOp()){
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
				switch(pFilterRec.getCompareOp()){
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
				lvToReturn.append("<error unknown type: ");
				lvToReturn.append(pFilterRec.getType());
				lvToReturn.append(">");
				break;
		}
		return lvToReturn.toString();
	}
	/**
	 * Turns a Within popup index into text. For example, "3" gives "the last week". A null value,
	 * a non-number, or an index outside 0 to 9 gives "<error>". A non-number is also logged.
	 */
	private String doWithinDesc(String pWithinValString){
		if(pWithinValString == null){
			return "<error>";
		}
		String lvToReturn = "";
		try {
			int lvWithinTag = Integer.parseInt(pWithinValString);
			switch(lvWithinTag){
				case 0://Within popup pull-down index 0: last 24h
					lvToReturn = "the last day (24h)";
					break;
				case 1://Within popup pull-down index 1: last 2 days
					lvToReturn = "the last 2 days";
					break;
				case 2://Within popup pull-down index 2: last 3 days
					lvToReturn = "the last 3 days";
					break;
				case 3://Within popup pull-down index 3: last week
					lvToReturn = "the last week";
					break;
				case 4://Within popup pull-down index 4: last 2 weeks
					lvToReturn = "the last 2 weeks";
					break;
				case 5://Within popup pull-down index 5: last 3 weeks
					lvToReturn = "the last 3 weeks";
					break;
				case 6://Within popup pull-down index 6: last month
					lvToReturn = "the last month";
					break;
				case 7://Within popup pull-down index 7: last 2 months
					lvToReturn = "the last 2 months";
					break;
				case 8://Within popup pull-down index 8: last 3 months
					lvToReturn = "the last 3 months";
					break;
				case 9://Within popup pull-down index 9: last 6 months
					lvToReturn = "the last 6 months";
					break;
				default:
					lvToReturn = "<error>";
			}
			return lvToReturn;
		} catch(Exception e){
			BJLogger.addLine("doWithinDesc() exception: " + e.getMessage());
			return "<error>";
		}
	}
}
