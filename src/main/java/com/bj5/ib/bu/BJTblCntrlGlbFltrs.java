/*
 * Manages the global filter list shown next to the backup-set list. It keeps a working list of
 * filter records, serves it to the table view as the data source, and edits it through Add, Remove
 * and Options buttons, a modal filter window and file drags. When the sets table changes,
 * mainSetsTableDidChange reloads the list from the shared settings database, or clears it when no
 * set is selected. Each add or remove refreshes the count label and posts "BJListBoxChanged". Each
 * user edit first passes the owning sets controller's canMakeConfigChanges check and then marks
 * its window dirty; doTypeDesc turns each filter's numeric codes into the text the rows show.
 */
package com.bj5.ib.bu;

import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;

import java.io.File;

public class BJTblCntrlGlbFltrs extends com.apple.cocoa.foundation.NSObject
{
	private final static boolean DEVMODE							= false;

	private static final long serialVersionUID = 1L;

	//  Ivars
	private java.util.Vector<BJdbFilter> ivVector					= null;
	/**
	 * Created on the first Add or Options action, then reused for every later one, so the nib
	 * loads only once.
	 */
	private BJWinCntrlAuxFilter ivFltrWinCntrl						= null;

	// IB Bound Controls
	private com.apple.cocoa.application.NSButton ibBtnFltrAdd;
	private com.apple.cocoa.application.NSButton ibBtnFltrRemove;
	private com.apple.cocoa.application.NSButton ibBtnFltrOptions;
	private com.apple.cocoa.application.NSTableView ibTableViewFltrs;

	/**
	 * Owning sets controller: it gates every edit through canMakeConfigChanges and is told through
	 * setDirtyWindow that the filters changed.
	 */
	private BJTblCntrlSets ibBkupSetsMaster							= null;

	private com.apple.cocoa.application.NSTextField ibTxtListCount;

	/**
	 * Runs once the nib's outlets are connected. Any outlet used here must already be wired, or
	 * these calls fail.
	 */
	protected void awakeFromNib()
	{
		com.apple.cocoa.foundation.NSMutableArray pTypes = new com.apple.cocoa.foundation.NSMutableArray();
		// The table accepts only file-name drags; tableViewAcceptDrop checks for this same type
		// again.
		pTypes.addObject("NSFilenamesPboardType");
		this.ibTableViewFltrs.registerForDraggedTypes(pTypes);

		Class[] lvClasses = new Class[1];
		lvClasses[0] = com.apple.cocoa.application.NSTableView.class;
		// The selector name and its single NSTableView parameter must match tableDblClickFilter
		// exactly, or double-clicks reach no method.
		com.apple.cocoa.foundation.NSSelector lvSelector = new com.apple.cocoa.foundation.NSSelector("tableDblClickFilter", lvClasses);
		this.ibTableViewFltrs.setDoubleAction(lvSelector);
		lvSelector = null;

		// Add stays off until mainSetsTableDidChange receives a non-null set, because until then
		// the list is null and addItem has nothing to append to.
		this.ibBtnFltrAdd.setEnabled(false);

		this.setListCount(0);  //  The filter table starts with 0 rows.
	}

	/**
	 * Replaces the working list with a new list of the clone() results of pVector's elements, in
	 * the same order, or with null when pVector is null. The count label is updated either way.
	 */
	private void setArray(java.util.Vector<BJdbFilter> pVector)
	{
		if (pVector == null)
			{
			this.ivVector = null;
			this.setListCount(0);
			}
		else
			{
			// The label is set from the incoming size before the copy loop, so it shows the count
			// even if a clone fails.
			this.setListCount(pVector.size());
			this.ivVector = new java.util.Vector<BJdbFilter>(pVector.size());
			BJdbFilter lvNewFilter = null;
			for (BJdbFilter lvOrigFilter : pVector)
				{
				try {
					lvNewFilter = (BJdbFilter) lvOrigFilter.clone();
					}
				catch (CloneNotSupportedException e) {
					BJLogger.addLine("CloneNotSupportedException setting Global Filter Vector.  " +
							"Reason:  " + e.getMessage());
					}
				this.ivVector.add(lvNewFilter);
				}
			}
	}
	/**
	 * Returns the live working list, not a copy, so callers see every later add, edit and removal,
	 * and null while no set is selected.
	 */
	public java.util.Vector<BJdbFilter> getArray()
	{
		return this.ivVector;
	}

	/**
	 * Needs a non-null list, so it is reachable only while a set is selected. The label is
	 * refreshed and listeners are notified on every append.
	 */
	private void addItem(BJdbFilter pFilter)
	{
		this.ivVector.add(pFilter);

		this.setListCount(this.ivVector.size());

		com.apple.cocoa.foundation.NSNotificationCenter.defaultCenter().postNotification
			("BJListBoxChanged", null, null);
	}
	/**
	 * pRow must be a valid index from the table's selection; callers check for -1 first.
	 */
	private BJdbFilter getItem(int pRow)
	{
		return this.ivVector.elementAt(pRow);
	}
	private void updateItem(BJdbFilter pItem, int pRow)
	{
		this.ivVector.setElementAt(pItem, pRow);
	}
	/**
	 * Same pattern as addItem: the list shrinks, then the label and listeners are updated.
	 */
	private void removeItem(int pRow)
	{
		this.ivVector.removeElementAt(pRow);

		this.setListCount(this.ivVector.size());

		com.apple.cocoa.foundation.NSNotificationCenter.defaultCenter().postNotification
			("BJListBoxChanged", null, null);
	}
	public void deselectAllRows()
	{
		this.ibTableViewFltrs.deselectAll(null);
	}
	/**
	 * Only pBUSet's nullness matters here. The filters always come from the shared settings
	 * database, because they are global and not tied to one set.
	 */
	public void mainSetsTableDidChange(BJdbBackupSet pBUSet)
	{
		if (pBUSet == null)
			{
			this.setArray(null);
			this.ibBtnFltrAdd.setEnabled(false);
			}
		else
			{
			this.setArray(BJSettingsDB.sharedInstance().getFilters());
			this.ibBtnFltrAdd.setEnabled(true);
			}
		// Reload so the table asks numberOfRowsInTableView and tableViewObjectValueForLocation
		// again for the new list.
		this.ibTableViewFltrs.reloadData();
	}

	// Actions
	@SuppressWarnings("unchecked")
	private void processNewItemsArray(com.apple.cocoa.foundation.NSArray pFilesArray)
	{
		// A pasteboard without a file-name list adds nothing and leaves the dirty flag untouched.
		if (pFilesArray == null)
			{
			return;
			}

		java.util.Enumeration enumerator = pFilesArray.objectEnumerator();
		while (enumerator.hasMoreElements())
			{
			Object anObject = enumerator.nextElement();
			try {
				// Make a File object out of it
				File lvChosenItem = new File( (String) anObject);
				File lvCanonItem;
				try {
					// Canonicalizing resolves relative parts such as "." and ".." before the path
					// is stored. An item that fails here is logged and skipped, and the loop goes
					// on.
					lvCanonItem = lvChosenItem.getCanonicalFile();
					}
				catch (Exception e) {
					BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
					continue;
					}

				// Each dropped path becomes type 10 with compare code 0, which doTypeDesc shows
				// as, for example, "Full Path is '/Users/me/Temp'". The path is stored both as the
				// value and as the path.
				BJdbFilter lvFilter = new BJdbFilter();
				lvFilter.setType(10);
				lvFilter.setCompareOp(0);
				lvFilter.setValue(lvCanonItem.getAbsolutePath());
				lvFilter.setComments("");
				lvFilter.setPath(lvCanonItem.getAbsolutePath());

				addItem(lvFilter);
				}
			catch (Exception e) {
				// A failure on one item, including a non-string element, is logged and does not
				// stop the rest of the drop.
				BJLogger.addLine("Caught exception processing Items to add.  Reason:  " + e.getMessage());
				}
			}  //  for each dropped item

		// The window is marked dirty once after the loop, and one reload shows every added row.
		ibBkupSetsMaster.setDirtyWindow(true);
		ibTableViewFltrs.reloadData();
	}
	/**
	 * Opens the filter window modally on a new, empty record. After OK, that same record object is
	 * appended to the list.
	 */
	protected void pshFilterAdd(com.apple.cocoa.application.NSButton sender)
	{
		if ( this.ibBkupSetsMaster.canMakeConfigChanges(sender, 2) == false)  return;

		BJdbFilter lvFilter = new BJdbFilter();

		if (ivFltrWinCntrl == null)
			{
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
			}
		if ( this.ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_ADD, lvFilter, null) == false)
			{
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
			}

		int lvResult = 0;
		// runModalForWindow blocks until the filter window's buttons call stopModal or abortModal.
		// The window is closed right afterwards, whatever the result.
		lvResult = com.apple.cocoa.application.NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		ivFltrWinCntrl.close();
		if (lvResult == com.apple.cocoa.application.NSApplication.RunAbortedResponse)  return; //  user hit Cancel

		//  User hit OK, add the filter:
		this.addItem(lvFilter);
		this.ibBkupSetsMaster.setDirtyWindow(true);
		this.ibTableViewFltrs.reloadData();
	}
	/**
	 * Acts only when a row is selected; selectedRow returns -1 when none is.
	 */
	protected void pshFilterDelete(com.apple.cocoa.application.NSButton sender)
	{
		if ( this.ibBkupSetsMaster.canMakeConfigChanges(sender, 2) == false)  return;

		if (this.ibTableViewFltrs.selectedRow() >= 0)
			{
			this.removeItem(this.ibTableViewFltrs.selectedRow());
			this.ibTableViewFltrs.reloadData();
			this.ibBkupSetsMaster.setDirtyWindow(true);
			}
	}
	/**
	 * Hands the selected row's own record object to the filter window in edit mode, then writes
	 * that object back at the same row after OK.
	 */
	protected void pshFilterEdit(com.apple.cocoa.application.NSButton sender)
	{
		if ( this.ibBkupSetsMaster.canMakeConfigChanges(sender, 2) == false)  return;

		int lvRow = this.ibTableViewFltrs.selectedRow();
		if (lvRow < 0)  return;
		BJdbFilter lvFilter = getItem(lvRow);

		if (ivFltrWinCntrl == null)
			{
			String lvNibName = "Filter";
			ivFltrWinCntrl = new BJWinCntrlAuxFilter(lvNibName);
			}
		if ( this.ivFltrWinCntrl.prepareForDisplay(BJWinCntrlAuxFilter.MODE_EDIT, lvFilter, null) == false)
			{
			BJLogger.addLine("Could not prepare the Filter window for display.");
			return;
			}

		int lvResult = 0;
		lvResult = com.apple.cocoa.application.NSApplication.sharedApplication().runModalForWindow(ivFltrWinCntrl.window());
		ivFltrWinCntrl.close();
		if (lvResult == com.apple.cocoa.application.NSApplication.RunAbortedResponse)  return; //  user hit Cancel

		//  User hit OK, update the filter:
		this.updateItem(lvFilter, lvRow);
		this.ibTableViewFltrs.reloadData();
		this.ibBkupSetsMaster.setDirtyWindow(true);
	}
	/**
	 * Picks the singular form only for exactly one: 1 gives "1 filter", while 0 gives "0 filters"
	 * and 3 gives "3 filters".
	 */
	private void setListCount(int pCount)
	{
		String lvText = "";
		if (pCount == 1)
			{
			lvText = "1 filter";
			}
		else
			{
			lvText = pCount + " filters";
			}
		this.ibTxtListCount.setStringValue(lvText);
	}


	// Delegate Methods
	protected void tableClickFilter(com.apple.cocoa.application.NSTableView sender)
	{
	}
	/**
	 * With a row selected, clicking the Options button programmatically runs its action exactly as
	 * a real click would, including its enabled state.
	 */
	protected void tableDblClickFilter(com.apple.cocoa.application.NSTableView sender)
	{
		if (this.ibTableViewFltrs.selectedRow() < 0)  return;
		//  Implement as if user clicked the Edit button:
		this.ibBtnFltrOptions.performClick(sender);
	}
	/**
	 * Remove and Options need a target row, so both are enabled only while a row is selected.
	 */
	protected void tableViewSelectionDidChange(com.apple.cocoa.foundation.NSNotification aNotification)
	{
		int lvRow = this.ibTableViewFltrs.selectedRow();
		if (lvRow < 0)
			{
			this.ibBtnFltrRemove.setEnabled(false);
			this.ibBtnFltrOptions.setEnabled(false);
			}
		else
			{
			this.ibBtnFltrRemove.setEnabled(true);
			this.ibBtnFltrOptions.setEnabled(true);
			}
	}
	/**
	 * A null list, meaning no set is selected, shows as an empty table.
	 */
	protected int numberOfRowsInTableView(com.apple.cocoa.application.NSTableView pTableView)
	{
		if(this.ivVector != null)  return this.ivVector.size();
		return 0;
	}
	/**
	 * Returns the text for one cell, chosen by the column identifier. Bad state comes back as
	 * visible "<...>" text instead of an exception, and any runtime exception becomes "<error>".
	 */
	protected Object tableViewObjectValueForLocation(com.apple.cocoa.application.NSTableView pTableView, com.apple.cocoa.application.NSTableColumn pTableColumn, int pRow)
	{
		try {
			String lvColID = (String) pTableColumn.identifier();

			if (this.ivVector == null)  return "<Vector error>";

			BJdbFilter lvFilter = null;
			if(pRow >= 0 && pRow < ivVector.size())
				{
				lvFilter = this.ivVector.elementAt(pRow);
				}
			else
				{
				return "<row error>";
				}
			if(lvFilter == null)
				{
				return "<null Filter error>";
				}

			// Rows after the first get an "or " prefix, so the column reads as one list of
			// alternatives: row 0 shows "Size is less than 10 KB", and row 1 shows "or Extension
			// is 'tmp'".
			if (lvColID.equals("Type") == true)
				{
				if (pRow == 0)  return doTypeDesc(lvFilter);
				return "or " + doTypeDesc(lvFilter);
				}
			else if (lvColID.equals("Comment") == true)
				{
				return lvFilter.getComments();
				}
			else if (lvColID.equals("Checked") == true)
				{
				// The Checked column gets no value from this data source.
				return null;
				}
			else
				{
				return "<ClmnError>";
				}
			}

		catch(RuntimeException e) {
			return "<error>";
			}
	}

	/**
	 * Reads the dropped file names. If the sets controller refuses the change, the drop is
	 * rejected with false; otherwise the files become full-path filters.
	 */
	protected boolean tableViewAcceptDrop(com.apple.cocoa.application.NSTableView pTableView, com.apple.cocoa.application.NSDraggingInfo pInfo, int pRow, int pOperation)
	{
		com.apple.cocoa.application.NSPasteboard pboard = pInfo.draggingPasteboard();
		com.apple.cocoa.foundation.NSMutableArray pArray = new com.apple.cocoa.foundation.NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		String type = pboard.availableTypeFromArray(pArray);
		// availableTypeFromArray is asked only about the file-name type, so a match here means the
		// pasteboard has that type.
		if (type.equalsIgnoreCase("NSFilenamesPboardType"))
			{
			com.apple.cocoa.foundation.NSArray lvFilesArray = (com.apple.cocoa.foundation.NSArray) pboard.propertyListForType("NSFilenamesPboardType");
			if ( this.ibBkupSetsMaster.canMakeConfigChanges(pTableView, 2) == false)  return false;
			this.processNewItemsArray(lvFilesArray);
			}
		else
			{
			com.apple.cocoa.application.NSAlertPanel.runAlert("Incorrect Type", "The view has not registered for this drag type", null, null, null);
			}

		return true;  //  true = Success!
	}
	/**
	 * Row -1 with 0 (NSTableViewDropOn) targets the whole table. 1 is NSDragOperationCopy and is
	 * returned for every row while a list is loaded, so new filters are always appended.
	 */
	protected int tableViewValidateDrop(com.apple.cocoa.application.NSTableView pTableView, com.apple.cocoa.application.NSDraggingInfo pInfo, int pRow, int pOperation)
	{
		// No backup set is selected, so there is no list to add to (NSDragOperationNone).
		if (this.ivVector == null)  return 0;
		//  Drop onto the whole table, as a copy
		pTableView.setDropRowAndDropOperation(-1, 0);
		// Both branches return 1, so the drop is a copy whatever row was proposed.
		if (pRow == -1)
			{
			return 1;
			}
		else
			{
			return 1;
			}
	}

	/**
	 * Builds a row's text from the type, the compare code and the value. An unknown code adds an
	 * "<error>" marker instead of failing. Type 5, code 1, value "500" gives "Size is greater than
	 * 500 KB", and type 13 gives "<error unknown type: 13>".
	 */
	private String doTypeDesc(BJdbFilter pFilterRec)
	{
		StringBuffer lvToReturn = new StringBuffer();

		switch (pFilterRec.getType())
			{
			case 0:
			case 1:
			case 10:
				{
				switch (pFilterRec.getType())
					{
					case 0:
						{
						lvToReturn.append("File Name ");
						break;
						}
					case 1:
						{
						lvToReturn.append("Folder Name ");
						break;
						}
					case 10:
						{
						lvToReturn.append("Full Path ");
						break;
						}
					default:
						{
						lvToReturn.append("<type error> ");
						break;
						}
					}  //  switch.type

				switch (pFilterRec.getCompareOp())
					{
					case 0:
						{
						lvToReturn.append("is '");
						break;
						}
					case 1:
						{
						lvToReturn.append("contains '");
						break;
						}
					case 2:
						{
						lvToReturn.append("starts with '");
						break;
						}
					case 3:
						{
						lvToReturn.append("ends with '");
						break;
						}
					case 4:
						{
						lvToReturn.append("is not '");
						break;
						}
					case 5:
						{
						lvToReturn.append("does not contain '");
						break;
						}
					case 6:
						{
						lvToReturn.append("does not start with '");
						break;
						}
					case 7:
						{
						lvToReturn.append("does not end with '");
						break;
						}
					case 8:
						{
						lvToReturn.append("matches RegEx '");
						break;
						}
					case 9:
						{
						lvToReturn.append("does not match RegEx '");
						break;
						}
					default:
						{
						lvToReturn.append("<error> ");
						break;
						}
					}  //  switch.compareOp
				// Name and path filters always end with the quoted value, whatever the compare
				// code.
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append("'");
				break;
				}  //  name and path filters

			case 2:
			case 3:
			case 11:
			case 12:
				{
				switch (pFilterRec.getType())
					{
					case 2:
						{
						lvToReturn.append("Date File Modified ");
						break;
						}
					case 3:
						{
						lvToReturn.append("Date File Created ");
						break;
						}
					case 11:
						{
						lvToReturn.append("Date Folder Modified ");
						break;
						}
					case 12:
						{
						lvToReturn.append("Date Folder Created ");
						break;
						}
					default:
						{
						lvToReturn.append("<type error> ");
						break;
						}
					}  //  switch.type
				switch (pFilterRec.getCompareOp())
					{
					case 0:
						{
						lvToReturn.append("is today ");
						break;
						}
					case 1:
						{
						lvToReturn.append("is within ");
						// The "within" codes store a period index rather than a date, so
						// doWithinDesc translates the index.
						lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
						break;
						}
					case 2:
						{
						lvToReturn.append("is before '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
						}
					case 3:
						{
						lvToReturn.append("is after '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
						}
					case 4:
						{
						lvToReturn.append("is exactly '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
						}
					case 5:
						{
						lvToReturn.append("is not today ");
						break;
						}
					case 6:
						{
						lvToReturn.append("is not within ");
						lvToReturn.append(doWithinDesc(pFilterRec.getValue()));
						break;
						}
					case 7:
						{
						lvToReturn.append("is not exactly '");
						lvToReturn.append(BJWinCntrlAuxFilter.convertLongStringToDateString(pFilterRec.getValue()));
						lvToReturn.append("'");
						break;
						}
					default:
						{
						lvToReturn.append("<error> ");
						break;
						}
					}  //  swich.compareOp
				break;
				}  //  time filters

			case 4:
				{
				// Label filters show only the word "Label", without their compare code or value.
				lvToReturn.append("Label ");
				break;
				}  //  label filters

			case 5:
				{
				lvToReturn.append("Size ");
				switch (pFilterRec.getCompareOp())
					{
					case 0:
						{
						lvToReturn.append("is less than ");
						break;
						}
					case 1:
						{
						lvToReturn.append("is greater than ");
						break;
						}
					default:
						{
						lvToReturn.append("<error> ");
						break;
						}
					}  //  switch.compareOp
				// The value is appended as stored, and only the " KB" unit is added.
				lvToReturn.append(pFilterRec.getValue());
				lvToReturn.append(" KB");
				break;
				}  //  size filters

			case 6:
			case 8:
			case 9:
			{
			// Types 6, 8 and 9 share the same is / is not wording and differ only in this leading
			// word.
			if (pFilterRec.getType() == 6)
				{
				lvToReturn.append("Extension ");
				}
			else if (pFilterRec.getType() == 8)
				{
				lvToReturn.append("Type ");
				}
			else if (pFilterRec.getType() == 9)
				{
				lvToReturn.append("Creator ");
				}
			switch (pFilterRec.getCompareOp())
				{
				case 0:
					{
					lvToReturn.append("is '");
					break;
					}
				case 1:
					{
					lvToReturn.append("is not '");
					break;
					}
				default:
					{
					lvToReturn.append("<error> ");
					break;
					}
				}  //  switch.compareOp
			lvToReturn.append(pFilterRec.getValue());
			lvToReturn.append("'");
			break;
			}  //  ext, type and creator filters

			case 7:
			{
			lvToReturn.append("Visibility ");
			switch (pFilterRec.getCompareOp())
				{
				case 0:
					{
					lvToReturn.append("is visible ");
					break;
					}
				case 1:
					{
					lvToReturn.append("is not visible ");
					break;
					}
				default:
					{
					lvToReturn.append("<error> ");
					break;
					}
				}  //  switch.compareOp
			break;
			}  //  visibility filters

			default:
				{
				lvToReturn.append("<error unknown type: ").append(pFilterRec.getType()).append(">");
				break;
				}
			}  //  swich.type
		return lvToReturn.toString();
	}
	/**
	 * Maps a stored period index to a phrase: "3" gives "the last week". An index outside 0 to 9
	 * gives "<error>". Null or non-numeric text, such as "abc", also gives "<error>", and a parse
	 * failure is logged.
	 */
	private String doWithinDesc(String pWithinValString)
	{
		if (pWithinValString == null)  return "<error>";
		String lvToReturn = "";
		try {
			int  lvWithinTag = Integer.parseInt(pWithinValString);
			switch (lvWithinTag)
				{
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
				}  //  swich
			return lvToReturn;
			}
		catch (Exception e) {
			BJLogger.addLine("doWithinDesc() exception: " + e.getMessage());
			return "<error>";
			}
	}


}  //end Class
