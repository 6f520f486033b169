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
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbFilter;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves the filter table's rows and drops and keeps the Add, Remove and Options buttons and the
 * count in step with the list; table rows follow the order of ivVector.
 */
public class BJTblCntrlFilters extends NSObject {
	private static final long serialVersionUID = 1L;
	private static final boolean DEVMODE = false;

	private Vector<BJdbFilter> ivVector = null;
	private BJWinCntrlAuxFilter ivFltrWinCntrl = null;

	private NSButton ibBtnFltrAdd;							// button that allows user to add a filter
	private NSButton ibBtnFltrRemove;						// button that allows user to remove a filter
	private NSButton ibBtnFltrOptions;						// button that allows user to modify options for a filter
	private NSTableView ibTableViewFltrs;					// the table to display filters
	private BJTblCntrlSets ibBkupSetsMaster = null;			// the object that holds let us know about unsaved changes, etc.
	private NSTextField ibTxtListCount;						// the text field that displays the number of filters
	
	/** 
	 * The file&#047;folder items drag&#047;drop panel 
	 */
	
	protected void awakeFromNib() {
		NSMutableArray dragTypesArray = new NSMutableArray();
		// Registering this type is what lets file drops reach tableViewValidateDrop and
		// tableViewAcceptDrop.
		dragTypesArray.addObject("NSFilenamesPboardType");
		ibTableViewFltrs.registerForDraggedTypes(dragTypesArray);

		// double action handling
		Class []lvClasses = new Class[1];
		lvClasses[0] = NSTableView.class;
		// The selector takes one NSTableView argument to match the signature of
		// tableDblClickFilter.
		NSSelector lvSelector = new NSSelector("tableDblClickFilter", lvClasses);
		ibTableViewFltrs.setDoubleAction(lvSelector);
		lvSelector = null;

		// no Item is selected yet, so adding is disabled
		ibBtnFltrAdd.setEnabled(false);
		setListCount(0);
	} // awakeFromNib
	
	/** 
	 * Creates a new copy of the passed Vector&lt;BJdbFilter&gt; as an internal Vector&lt;BJdbFilter&gt;
	 */
	
	private void setArray(Vector<BJdbFilter> pVector) {
		if (pVector == null) {
			setListCount(0);
			// A null list makes the table show zero rows, refuses drops and turns
			// processNewItemsArray into a no-op.
			ivVector = null;
		} else {
			setListCount(pVector.size());
			ivVector = new Vector<BJdbFilter>(pVector.size());
			BJdbFilter lvNewFilter = null;
			// Each filter is cloned, so the list edited here holds its own objects; changes reach
			// the caller only through getArray.
			for (BJdbFilter lvOrigFilter : pVector) {
				try {
					lvNewFilter = (BJdbFilter) lvOrigFilter.clone();	// create a new copy of this filter
				} catch (CloneNotSupportedException e) {
					BJLogger.addLine("CloneNotSupportedException setting Item Filter Vector.  Reason:  " + e.getMessage());
				}
				ivVector.add(lvNewFilter);
			}
		}
	} // setArray

	/**
	 * Returns the current Vector&lt;BJdbFilter&gt; array in this view class. (Note: reference to the Vector is returned, not a copy.)
	 * @return the internal Vector&lt;BJdbFilter&gt;
	 */
	
	public Vector<BJdbFilter> getArray() {
		return (ivVector);
	} // getArray
	
	/**
	 * Adds an Item to the array and posts a notification to update the main UI.
	 * @param pFilter
	 */
	
	private void addItem(BJdbFilter pFilter) {
		// Callers reach this only with a loaded item: Add is disabled without one, and drops stop
		// on a null list.
		ivVector.add(pFilter);
		setListCount(ivVector.size());
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}
	
	/**
	 * Returns the Item at a specific index in the Vector array.
	 * @param pRow
	 * @return selected Item
	 */
	
	private BJdbFilter getItem(int pRow) {
		// Callers check that selectedRow() is not negative first; an out-of-range row throws
		// ArrayIndexOutOfBoundsException.
		return (ivVector.elementAt(pRow));
	}
	
	/**
	 * Replaces an Item in the array of filters.  (Does not post a notification.)
	 * @param pFilter the filter that replaces the existing filter in the array
	 * @param pRow the position of the filter to replace
	 */
	
	private void updateItem(BJdbFilter pFilter, int pRow) {
		ivVector.setElementAt(pFilter, pRow);
	}
	
	/**
	 * Removes an Item from the array of filters.
	 * @param pRow the position to remove the filter
	 */
	
	private void removeItem(int pRow) {
		ivVector.removeElementAt(pRow);
		setListCount(ivVector.size());
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	}
	
	/**
	 * Sets the current data items for this screen.
	 * @param pBUItem the current Item Snapshot
	 */
	
	public void setCurrentBUItem(BJdbBUItem pBUItem) {
		if (pBUItem == null) {
			setArray(null);
			// Add stays disabled without an item because addItem needs a non-null list.
			ibBtnFltrAdd.setEnabled(false);
		} else {
			setArray(pBUItem.getFilters());
			ibBtnFltrAdd.setEnabled(true);
		}
		
		// The table is reloaded after the list is replaced so that it reads the new vector.
		ibTableViewFltrs.reloadData();
	} // setCurrentBUItem
	
	/**
	 * Processes droped files into filter rule items.
	 * @param pFilesArray
	 */
	
	private void processNewItemsArray(NSArray pFilesArray) {
		if (pFilesArray == null) {
			return;
		}

		if (ivVector == null) {
			return;
		}
		
		Enumeration enumerator = pFilesArray.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Object anObject = enumerator.nextElement();
			try {
				// Each dropped path is handled on its own; a path that cannot be resolved or that
				// fails is logged and skipped, and the rest are still added.
				File lvChosenItem = new File((String)anObject);
				// explicitly get canonical name
				File lvCanonItem;
				try {
					// The canonical form resolves links and relative parts, so the stored value is
					// the resolved absolute path rather than the dragged one.
					lvCanonItem = lvChosenItem.getCanonicalFile();
				} catch (Exception e) {
					BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
					continue;
				}
				
				BJdbFilter lvFilter = new BJdbFilter();
				// Type 10 with compare op 0 reads back in doTypeDesc as "Full Path is '<path>'".
				lvFilter.setType(10);		// full path
				lvFilter.setCompareOp(0);	// is
				lvFilter.setValue(lvCanonItem.getAbsolutePath());
				lvFilter.setComments("");
				lvFilter.setPath(lvCanonItem.getAbsolutePath());
				// addItem posts one BJListBoxChanged per path, so dropping three files posts three
				// notifications.
				addItem(lvFilter);
			} catch (Exception e) {
				BJLogger.addLine("Caught exception processing Item Filters to add.  Reason:  " + e.getMessage());
			}
		}
		
		// The window is marked dirty and reloaded even when every path was skipped.
		ibBkupSetsMaster.setDirtyWindow(true);
		ibTableViewFltrs.reloadData();
	} // processNewItemsArray

	/**
	 * Responds to the Add button by displaying the filter designer as a new filter.
	 * @param sender
	 */
	
	protected void pshFilterAdd(NSButton sender) {
		if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 3)) {
			return;
		}
		
		BJdbFilter lvFilter = new BJdbFilter();
		// The window controller is built once and reused by both Add and Options.
		if (ivFltrWinCntrl == null) {
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
		}
		// 0 = add mode
		if (!ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_ADD, lvFilter, null)) {
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
		}
		
		int lvResult = 0;
		lvResult = NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		ivFltrWinCntrl.close();

		// -1001 = cancelled
		if (lvResult == NSApplication.RunAbortedResponse) {
			return;
		}

		addItem(lvFilter);
		ibBkupSetsMaster.setDirtyWindow(true);
		ibTableViewFltrs.reloadData();
	} // pshFilterAdd
	
	/**
	 * Responds to the Remove button by removing the selected filter (if any).
	 * @param sender
	 */
	
	protected void pshFilterDelete(NSButton sender) {
		if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 3)) {
			return;
		}
		
		if (ibTableViewFltrs.selectedRow() >= 0) {
			removeItem(ibTableViewFltrs.selectedRow());
			ibTableViewFltrs.reloadData();
			ibBkupSetsMaster.setDirtyWindow(true);
		}
	} // pshFilterDelete

	/**
	 * Responds to the Options button by editing the selected filter.
	 * @param sender
	 */
	
	protected void pshFilterEdit(NSButton sender) {
		if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 3)) {
			return;
		}
		
		int lvRow = ibTableViewFltrs.selectedRow();
		if (lvRow  < 0) {
			return;
		}

		// This is the same object held in the list, and updateItem writes it back to the same row,
		// which is read before the modal run.
		BJdbFilter lvFilter = getItem(lvRow);
		if (ivFltrWinCntrl == null) {
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
		}
		// 1 = edit mode
		if (!ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_EDIT, lvFilter, null)) {
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
		}

		int lvResult = 0;
		lvResult = NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		ivFltrWinCntrl.close();

		// -1001 = cancelled
		if (lvResult == NSApplication.RunAbortedResponse) {
			return;
		}
		
		// Replacing does not post BJListBoxChanged, unlike add and remove, so an edit only marks
		// the window dirty.
		updateItem(lvFilter, lvRow);
		ibTableViewFltrs.reloadData();
		ibBkupSetsMaster.setDirtyWindow(true);
	} // pshFilterEdit

	/**
	 * Sets the list count text field.
	 * @param pCount the number of filters in this list
	 */
	
	private void setListCount(int pCount) {
		String lvText = "";
		// The singular is used only for exactly one: 0 gives "0 filters", 1 gives "1 filter", 3
		// gives "3 filters".
		if (pCount == 1) {
			lvText = "1 filter";
		} else {
			lvText = Integer.toString(pCount) + " filters";
		}
		ibTxtListCount.setStringValue(lvText);
	} // setListCount
	
	/**
	 * Response to the table view receiving a mouse click.
	 * @param sender
	 */
	
	protected void tableClickFilter(NSTableView sender) {
	}

	/**
	 * Response to the table view receiving a mouse double click.
	 * @param sender
	 */
	
	protected void tableDblClickFilter(NSTableView sender) {
		if (ibTableViewFltrs.selectedRow() < 0) {
			return;
		}
		
		// A double-click runs the Options button's action, so it follows the same path as pressing
		// the button.
		ibBtnFltrOptions.performClick(sender);
	}

	/**
	 * Response to table view selection change.
	 * @param aNotification
	 */
	
	protected void tableViewSelectionDidChange(NSNotification aNotification) {
		int lvRow = ibTableViewFltrs.selectedRow();
		// Remove and Options act on the selected row, so both are enabled only while a row is
		// selected.
		if (lvRow  < 0) {
			ibBtnFltrRemove.setEnabled(false);
			ibBtnFltrOptions.setEnabled(false);
		} else {
			ibBtnFltrRemove.setEnabled(true);
			ibBtnFltrOptions.setEnabled(true);
		}		
	} // tableViewSelectionDidChange
	
	/**
	 * Returns the count of rows in the table view.
	 * @param pTableView the table view
	 * @return the number of rows in the table view
	 */
	
	protected int numberOfRowsInTableView(NSTableView pTableView) {
		if (ivVector != null) {
			return (ivVector.size());
		}
		return 0;
	} // numberOfRowsInTableView
	
	/**
	 * Returns the text to display for a particular table view cell.
	 * @param pTableView the table view
	 * @param pTableColumn the column for the cell
	 * @param pRow the row of the cell
	 * @return the text to display
	 */
	
	protected Object tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow) {
		try {
			String lvColID = (String)pTableColumn.identifier();
			
			if (ivVector == null) {
				return "<Vector error>";
			}
			
			BJdbFilter lvFilter = null;
			if (pRow < 0 || pRow >= ivVector.size()) {
				return "<row error>";
			}
			lvFilter = ivVector.elementAt(pRow);
			if (lvFilter == null) {
				return "<null Filter error>";
			}
			
			if (lvColID.equals("Type")) {
				// Every row after the first starts with "or ", so the list reads as alternatives:
				// "File Name is 'a'", then "or Extension is 'b'".
				if (pRow == 0) {
					return doTypeDesc(lvFilter);
				}
				return "or " + doTypeDesc(lvFilter);
			}
			
			if (lvColID.equals("Comment")) {
				return lvFilter.getComments();
			}
			
			if (lvColID.equals("Checked")) {
				// Returning null leaves the cell empty.
				return null;
			}
			
			return "<ClmnError>";
		} catch (RuntimeException e) {
			return "<error>";
		}
	} // tableViewObjectValueForLocation()
	
	/**
	 * Responds to an attempt to accept a file system item drop into the filter table view.  The filter is set if
	 * configuration changes are allowed.
	 * @param pTableView the table view
	 * @param pInfo drag information
	 * @param pRow the row where the drop occurred
	 * @param pOperation
	 */
	
	protected boolean tableViewAcceptDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
		NSPasteboard pboard = pInfo.draggingPasteboard();
		
		String type;
		NSMutableArray pArray = new NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		type = pboard.availableTypeFromArray(pArray);
		
		if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
			NSArray lvFilesArray = (NSArray) pboard.propertyListForType("NSFilenamesPboardType") ;
			
			// Drops pass the same permission check, with code 3, as Add and Options; a refusal
			// returns false so the drop is rejected.
			if (!ibBkupSetsMaster.canMakeConfigChanges(pTableView, 3)) {
				return false;
			}
		
			processNewItemsArray(lvFilesArray);
		} else {
			NSAlertPanel.runAlert("Incorrect Type", "The view has not registered for this drag type",  null, null, null);
		}
		
		return true;
	} // tableViewAcceptDrop
	
	/**
	 * Responds to an attempt to drop a file system item into the filter table view.  The drop is allowed if the
	 * filter rules are editable.
	 * @param pTableView the table view
	 * @param pInfo drag information
	 * @param pRow the row where the drop occurred
	 * @param pOperation
	 */
	
	protected int tableViewValidateDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
		// With no item loaded there is no list to add to, so the drop is refused; otherwise both
		// branches below allow a copy.
		if (ivVector == null) {
			return NSDraggingInfo.DragOperationNone;
		}
		
		// Target the whole table.
		pTableView.setDropRowAndDropOperation(-1, NSTableView.DropOn);
		
		if (pRow == -1) {
			return NSDraggingInfo.DragOperationCopy;
		}
		return NSDraggingInfo.DragOperationCopy;
	} // tableViewValidateDrop
	
	/**
	 * Returns a string describing the filter rule given.
	 * @param pFilterRec the filter rule to describe
	 * @return a brief string explaining the filter rule
	 */
	
	private String doTypeDesc(BJdbFilter pFilterRec) {
		StringBuffer lvToReturn = new StringBuffer();
		
		switch (pFilterRec.getType()) {
			case 0:
			case 1:
			case 10:
				// The outer case limits the type to 0, 1 or 10, so this default cannot be reached;
				// the same holds for the date group below.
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
						break;
				}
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
						lvToReturn.append("<error> ");
						break;
				}
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append("'");
				break;
			case 2:
			case 3:
			case 11:
			case 12:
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
						break;
				}
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is today ");
						break;
					case 1:
						lvToReturn.append("is within ");
						lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
						break;
					// Ops 2, 3, 4 and 7 hold a date as a long string and convert it for display;
					// ops 1 and 6 hold a within tag read by doWithinDesc; ops 0 and 5 ignore the
					// value.
					case 2:
						lvToReturn.append("is before '");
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
						break;
				}
				break;
			// Label rows show only the word, with no operator or value.
			case 4:
				lvToReturn.append("Label ");
				break;
			case 5:
				// The value is shown as kilobytes; op 0 with value 500 gives "Size is less than
				// 500 KB".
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
						break;
				}
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append(" KB");
				break;
			case 6:
			case 8:
			case 9:
				if (pFilterRec.getType() == 6) {
					lvToReturn.append("Extension ");
				} else if (pFilterRec.getType() == 8) {
					lvToReturn.append("Type ");
				} else if (pFilterRec.getType() == 9) {
					lvToReturn.append("Creator ");
				}
				switch (pFilterRec.getCompareOp()) {
					case 0:
						lvToReturn.append("is '");
						break;
					case 1:
						lvToReturn.append("is not '");
						break;
					default:
						lvToReturn.append("<error> ");
						break;
				}
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append("'");
				break;
			// Visibility depends only on the operator; the value is not shown.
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
						break;
				}
				break;
			default:
				// Type 13, for example, gives "<error unknown type: 13>".
				lvToReturn.append("<error unknown type: ").append(pFilterRec.getType()).append(">");
				break;
		}
		
		return (lvToReturn.toString());
	} // doTypeDesc
	
	/**
	 * Returns a string describing the "within" date filter rule given.
	 * @param pWithinValString the "within" filter rule value
	 * @return a string explaining the filter rule
	 */
	
	private String doWithinDesc(String pWithinValString) {
		if (pWithinValString == null) return "<error>";
		String lvToReturn = "";
		
		try {
			// Tags run from 0 to 9, so "3" gives "the last week"; a non-numeric string is logged
			// and, like an out-of-range tag, gives "<error>".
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
					break;
			}
			return lvToReturn;
		} catch (Exception e) {
			BJLogger.addLine("doWithinDesc() exception: " + e.getMessage());
			return "<error>";
		}
	}
} // BJTblCntrlFilters
