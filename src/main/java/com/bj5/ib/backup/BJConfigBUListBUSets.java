package com.bj5.ib.backup;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSButtonCell;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJAppDelegate;
import com.bj5.ib.BJBackupTimer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.sess.bu.BJBUPrimer;
import com.bj5.util.BJFilterFuncs;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/*
 * Controller and data source for the main backup sets' table of the backup configuration window.
 */
public class BJConfigBUListBUSets extends NSObject {

	private static final long serialVersionUID = 1L;

		private BJConfigBackupWinController ibWinController; 
		private NSTableView				ibTableViewSets;		
		private BJConfigBUListItems		ibDataSourceItems;		//Backup [I]tems
		private BJConfigBUListFilters	ibDataSourceFltrs;		//File and Folder [F]ilters
		private BJConfigBUListScheds	ibDataSourceScheds;		//[S]chedule
		private NSButton				ibBtnSetAdd;
		private NSButton				ibBtnSetDelete;
		private NSButton				ibBtnSetDuplicate;
		private NSBox					ibBoxPrvwExcute;
		private NSButton				ibBtnPreview;
		private NSButton				ibBtnExecuteNow;
		private NSBox					ibBoxSaveCncl;
		private NSButton				ibBtnCancel;
		private NSButton				ibBtnSave;
		
		/*
		 * This is the cached list of all the backup sets, used by the main backup sets' table.
		 */
		private Vector 					ivAllSetsVect = null;
		/**
		 * Null when no row is selected or the selected row has no set. Only
		 * tableViewSelectionDidChange assigns it.
		 */
		private BJdbBackupSet			ivCurrentSet = null;	//convenience var for sub-controllers to pick up the selected set.
		
		
		/**
		 * Medium date with short time, used for the next and last execution columns.
		 */
		private DateFormat				ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.SHORT);
		
		private final static int SET_NONE = 0;
		private final static int SET_SELECTED_CLEAN = 1;
		private final static int SET_SELECTED_DIRTY = 2;
		
		
		private boolean					ivDirtyWindow = false;
		
		public void awakeFromNib() {
			ivAllSetsVect = BJSettingsDB.sharedInstance().getAllBUSets();
			//No titles and no borders on the group boxes
			ibBoxPrvwExcute.setTitlePosition(0);
			ibBoxPrvwExcute.setBorderType(0);
			ibBoxSaveCncl.setTitlePosition(0);
			ibBoxSaveCncl.setBorderType(0);
			setDirtyWindow(false);
			swapSaveCancel(SET_NONE);
        }
		
		/** 
		 * Sets the controller's dirty flag, shows the Save and Cancel buttons if the window is dirty, 
		 * and enables/disables the add button.  It also sets the application's "entering data" flag 
		 * and the window's edited flag.
		 */
		public void setDirtyWindow(boolean pIsDirty) {
				ivDirtyWindow = pIsDirty;              
				BJSettingsDB.setEnteringData(ivDirtyWindow);    
				if (ivDirtyWindow) {
					swapSaveCancel(SET_SELECTED_DIRTY);
				}
				
				// Adding a set is blocked while unsaved edits exist. Clearing the flag does not
				// hide Save/Cancel; that waits for the next selection change to call
				// swapSaveCancel.
				ibBtnSetAdd.setEnabled(!ivDirtyWindow);
			
				//Now mark the window as "dirty" within the documentEdited flag so that we will catch 
				//window close calls and prompt as appropriate.
				ibWinController.window().setDocumentEdited(ivDirtyWindow);
		}
		
		/**
		 * There are three states. None hides Save/Cancel and disables Preview, Execute, Duplicate
		 * and Delete. Clean shows Preview/Execute and enables all four. Dirty shows Save/Cancel
		 * and disables Duplicate and Delete. Any other value is logged and treated as none.
		 */
		private void swapSaveCancel(int pSetState) {
			boolean lvShowSaveCancel;
			boolean lvEnablePreviewExecute;
			if (pSetState == SET_NONE) {
				lvShowSaveCancel = false;
				lvEnablePreviewExecute = false;
			} else if (pSetState == SET_SELECTED_CLEAN) {
				lvShowSaveCancel = false;
				lvEnablePreviewExecute = true;
			} else if (pSetState == SET_SELECTED_DIRTY) {
				lvShowSaveCancel = true;
				lvEnablePreviewExecute = false;
			} else {
				BJLogger.addLine("Illegal state passed to ConfigBUSets.swapSaveCancel(): " + pSetState);
				lvShowSaveCancel = false;
				lvEnablePreviewExecute = false;
			}
			
			//We remove whichever set of buttons we don't need, set the properties of the one we are 
			//keeping, then add it back in to its parent box, and re-add the box to its superview.
			if (lvShowSaveCancel) {
				ibBtnPreview.removeFromSuperview();
				ibBtnExecuteNow.removeFromSuperview();
				ibBoxSaveCncl.addSubview(ibBtnCancel);
				ibBoxSaveCncl.addSubview(ibBtnSave);
				
				//force window behind ibBoxSaveCncl to redraw
				NSView lvView = ibBoxSaveCncl.superview();
				ibBoxSaveCncl.removeFromSuperviewWithoutNeedingDisplay();
				// Adding the box back places it last among its siblings, so it draws on top of
				// them.
				lvView.addSubview(ibBoxSaveCncl);
				
			} else {
				ibBtnCancel.removeFromSuperview();
				ibBtnSave.removeFromSuperview();
				ibBtnPreview.setEnabled(lvEnablePreviewExecute);
				ibBtnExecuteNow.setEnabled(lvEnablePreviewExecute);
				ibBoxPrvwExcute.addSubview(ibBtnPreview);
				ibBoxPrvwExcute.addSubview(ibBtnExecuteNow);
				
				//force window behind ibBoxPrvwExcute to redraw
				NSView lvView = ibBoxPrvwExcute.superview();
				ibBoxPrvwExcute.removeFromSuperviewWithoutNeedingDisplay();
				lvView.addSubview(ibBoxPrvwExcute);
			}
			
			//These buttons are not in either box, so they are only enabled/disabled.
			ibBtnSetDuplicate.setEnabled(lvEnablePreviewExecute);
			ibBtnSetDelete.setEnabled(lvEnablePreviewExecute);
		}
		
		/**
		 * Returns whether the window currently holds unsaved changes.
		 */
		public boolean getDirtyWindow() {
			return ivDirtyWindow;
		}
		
		/**
		 * Called before the window closes.  If the window is dirty, then prompt whether to save or 
		 * not, cancelling the close if they wish, and then return appropriately.  If it is not dirty, 
		 * then there is no danger in losing data, so return "true".  
		 */
		public boolean canWindowClose() {
			int lvReturn;
			if (ivDirtyWindow) {
				// Reaching here while dirty assumes a set is selected; a null from getCurrentSet()
				// would throw.
				lvReturn = NSAlertPanel.runAlert("Close", "Save changes to " + getCurrentSet().getName() + "?", "Save", "Don't Save", "Cancel");
				
				//Save
				if (lvReturn == NSAlertPanel.DefaultReturn) {
					pshSave(null);
					return true;
				}
				
				//Don't Save
				if (lvReturn == NSAlertPanel.AlternateReturn) {
					pshCancel(null);
					return true;
				}
				
				//Cancel
				return false;
			} else {
				return true;
			}
		}
		
		/**
		 * So subwins can hang off the main window.
		 */
		public NSWindow getMainWindow() {
			return ibWinController.window();
		}

		public NSTableView getMainSetsTable() {
			return ibTableViewSets;
		}
		
		/**
		 * An existing selection is kept. An empty table gets a new set, which pshBUSetAdd then
		 * selects.
		 */
		public void selectFirstLineOrCreateNew() {
			if (ibTableViewSets.numberOfRows() > 0) {
				if (ibTableViewSets.selectedRow() < 0) {
					ibTableViewSets.selectRow(0, false);
				}
			} else {
				pshBUSetAdd(null);
			}
		}
		
		private void forceTableToReselectRow() {
			final int lvCurRow;
			
			lvCurRow = ibTableViewSets.selectedRow();
			// Deselecting first turns the reselect into a real selection change.
			// tableViewSelectionDidChange then runs again even when the row index is the same,
			// which restores the clean buttons and hands the stored set to the child tables.
			// Callers must clear the dirty flag before this, since that handler returns early
			// while dirty.
			ibTableViewSets.deselectAll(null);
			// An index past the end falls back to row 0. For example, after deleting the last of 3
			// rows, row 2 no longer exists among the 2 left. An empty table ends with no
			// selection.
			if (lvCurRow < ibTableViewSets.numberOfRows() && lvCurRow >= 0) {
				ibTableViewSets.selectRow(lvCurRow, false);
			} else {
				if (ibTableViewSets.numberOfRows() > 0) {
					ibTableViewSets.selectRow(0, false);
				}
			}
		}
		
		/**
		 * Saves the current values of this window to the model.  This method doesn't check if the 
		 * window is dirty or not.  
		 */
		public void pshSave(NSButton sender) {
			ibWinController.saveToDefaults();
			doTheSave();
			// The flag is cleared before the reselect so the selection-change handler is not
			// skipped.
			setDirtyWindow(false);
			forceTableToReselectRow();
		}
		
		/**
		 * Cancels out of mutation mode and refreshes the window from the old data.  This method doesn't 
		 * check if the window is dirty or not.  
		 */
		public void pshCancel(NSButton sender) {
			// Nothing is written to the DB here. The reselect below hands the stored set back to
			// the child tables in place of their edited arrays.
			ibWinController.saveToDefaults();
			setDirtyWindow(false);
			forceTableToReselectRow();
		}
		
		/**
		 * Ensures the set is saved, then requests BackupPrimer to do a preview backup on this set.  
		 * Popup alert if there is an error.
		 * 
		 * @param sender
		 */
		public void pshPreview(NSButton sender) {
			ibWinController.saveToDefaults();
			if (ivDirtyWindow) {
				NSAlertPanel.runCriticalAlert("Error", "This backup set must be saved first.", null, null, null);
				return;
			}
			final BJBUPrimer lvPrimer = new BJBUPrimer();
			if (!lvPrimer.startPreview(ivCurrentSet, true)) {
				NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Preview this Backup Set (see log for details).", null, null, null);
			}
		}
		
		/**
		 * Ensures the set is saved, then requests BackupPrimer to start executing a backup of this 
		 * set immediately.  Popup alert if there is an error.
		 * 
		 * @param sender
		 */
		public void pshExecuteNow(NSButton sender) {
			ibWinController.saveToDefaults();
			if (ivDirtyWindow) {
				NSAlertPanel.runCriticalAlert("Error", "This backup set must be saved first.", null, null, null);
				return;
			}
			final BJBUPrimer lvPrimer = new BJBUPrimer();
			if (!lvPrimer.startBackup(ivCurrentSet, true, true)) {
				NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Execute this Backup Set (see log for details).", null, null, null);
			}
		}
		
		/**
		 * Indicates the button to add a backup set was pressed.  Creates the new set with a default 
		 * name, inserts it in to the DB, saves preferences, and reloads the table.  Note: Datasources
		 * handle all the data editing of this table so this method only has to handle
		 * add/remove/duplicate of the table. 
		 */
		public void pshBUSetAdd(NSButton sender) {
			ibWinController.saveToDefaults();
			final short lvNextUnique = nextSetUniqueID();
			final BJdbBackupSet lvBUSet = new BJdbBackupSet(lvNextUnique, ensureUniqueName("New Backup Set"));
			lvBUSet.setFilters(BJFilterFuncs.defaultFilters());
			if (!BJSettingsDB.sharedInstance().insertSingleBUSet(lvBUSet)) {
				BJLogger.addLine("Error creating new Backup Set.");
				NSAlertPanel.runCriticalAlert("Error", "Error creating new Backup Set.", null, null, null);
				return;
			}
			if (!BJSettingsDB.saveToDisk()) {
				BJLogger.addLine("Preferences could not be saved to disk.");
				NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
    			return;
			}
			// Cleared before reloading so the selection change from selectRow below is not ignored
			// by tableViewSelectionDidChange.
			setDirtyWindow(false); //New document is clean until they start doing edits
			
			//Reloading data will probably deselect the selected row -- that's ok
			ibTableViewSets.reloadData();
			
			//Select the last row -- has to be after the reload 
			final int lvRows = ibTableViewSets.numberOfRows();
			if (lvRows > 0) {
				ibTableViewSets.selectRow(lvRows - 1, false);
			}
		}
		
		/**
		 * Indicates the button to delete a set was pressed.  If there is no row selected in the main
		 * table then beep.  
		 * @param sender
		 */
		public void pshBUSetDelete(NSButton sender) {
			ibWinController.saveToDefaults();
			if (ibTableViewSets.selectedRow() < 0) {
				NSApplication.beep();
			} else {
				// The selected row index is passed as the set's position, so this relies on the
				// table rows being in the same order as the DB's list.
				BJSettingsDB.sharedInstance().deleteSingleBUSet(ibTableViewSets.selectedRow());
				if (!BJSettingsDB.saveToDisk()) {
					BJLogger.addLine("Preferences could not be saved to disk.");
					NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
	    			return;
				}
				setDirtyWindow(false);
				BJBackupTimer.sharedInstance().resetTimer();
				
				//Because the schedule changed
				BJAppDelegate.sharedInstance().exportCronTab();
				
				//Reloading data will probably deselect the selected row -- that's ok
				ibTableViewSets.reloadData();
				
				//Try to reselect the row by the same index.  If not possible then select
				//the first row.
				forceTableToReselectRow();
			}
		}		
		
		/*
		 * Indicates the button to duplicate a set was pressed.  If there is no row selected in the main
		 * table then nothing happens.
		 */
		public void pshBUSetDupe(NSButton sender) {
			ibWinController.saveToDefaults();
			final int lvRow;
			
			lvRow = ibTableViewSets.selectedRow();
			if (lvRow < 0)
				return;
			
			final BJdbBackupSet lvBUSet = getBUSetItem(lvRow);
			final BJdbBackupSet lvNewBUSet = duplicateSet(lvBUSet);
			
			// The new set is written before its unique name and ID could be taken by another set,
			// since both were computed from the cached list just above.
			BJSettingsDB.sharedInstance().insertSingleBUSet(lvNewBUSet);
			if (!BJSettingsDB.saveToDisk()) {
				BJLogger.addLine("Preferences could not be saved to disk.");
				NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
				return;
			}

			setDirtyWindow(false); //Modified object saved, so currently clean
			BJBackupTimer.sharedInstance().resetTimer();
    		
    		//Because the schedule changed
			BJAppDelegate.sharedInstance().exportCronTab();
			
			//Reloading data will probably leave the selection the same -- that's what we want
			ibTableViewSets.reloadData();
		}
		
		/**
		 * Creates a copy of the given backup set (with a new unique ID and name), including copies of 
		 * its items, filters and schedules.  Returns null if the given set is null.
		 */
		public BJdbBackupSet duplicateSet(BJdbBackupSet pOrig) {
			if (pOrig == null) return null;
			
			//The copy needs a unique ID and a unique, default name
			final short lvNextSetUnique = nextSetUniqueID();
			Vector 			lvAVectToDupe = null;
			
			//New backup set, basic info
			final	BJdbBackupSet	lvNewSet = new BJdbBackupSet(lvNextSetUnique, ensureUniqueName(pOrig.getName() + " copy"));
			lvNewSet.setFinishAction(pOrig.getFinishAction());
			lvNewSet.setDeferAutoExec(pOrig.getDeferAutoExec());
			// new String(...) throws NullPointerException on a null argument, so these three
			// fields must be non-null on the original.
			lvNewSet.setEmailAddresses(new String(pOrig.getEmailAddresses()));
			lvNewSet.setAScrpBefore(new String(pOrig.getAScrpBefore()));
			lvNewSet.setAScrpAfter(new String(pOrig.getAScrpAfter()));
			
			//Clone the Items
			Vector<BJdbBUItem> lvANewVect = null;
			lvANewVect = new Vector<BJdbBUItem>();
			lvAVectToDupe = pOrig.getBUItems();
			Iterator lvIterator = null;
			BJdbBUItem lvCurItem = null;
			BJdbBUItem lvNewItem = null;
			lvIterator = lvAVectToDupe.iterator();
			while (lvIterator.hasNext()) {
				lvCurItem = (BJdbBUItem)lvIterator.next();
				// Each copied item takes a fresh item ID, advancing the shared counter once per
				// item.
				final short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
				lvNewItem = new BJdbBUItem(lvNextItemUnique, new File(lvCurItem.getFullPath()));
				lvNewItem.setItemName(lvCurItem.getItemName());
				lvNewItem.setVolume(lvCurItem.getVolume());
				lvNewItem.setComputerName(lvCurItem.getComputerName());
				lvNewItem.setUsername(lvCurItem.getUsername());
				lvNewItem.setPassword(lvCurItem.getPassword());
				lvNewItem.setZone(lvCurItem.getZone());
				lvNewItem.setRemoteVol(lvCurItem.getRemoteVol());
				lvNewItem.setRevOption(lvCurItem.getRevOption());
				lvNewItem.setRevOpt1Copies(lvCurItem.getRevOpt1Copies());
				lvNewItem.setRevOpt2Copies(lvCurItem.getRevOpt2Copies());
				lvNewItem.setRevOpt2Days(lvCurItem.getRevOpt2Days());
				lvNewItem.setDelOption(lvCurItem.getDelOption());
				lvNewItem.setDelOpt1Days(lvCurItem.getDelOpt1Days());
				lvNewItem.setDelOpt2DaysAll(lvCurItem.getDelOpt2DaysAll());
				lvNewItem.setDelOpt2DaysRevs(lvCurItem.getDelOpt2DaysRevs());
				lvNewItem.setResolveAliases(lvCurItem.getResolveAliases());
				lvNewItem.setFollowSymLinks(lvCurItem.getFollowSymLinks());
				lvNewItem.setDontRecompress(lvCurItem.getDontRecompress());
				lvNewItem.setAScrpBefore(lvCurItem.getAScrpBefore());
				lvNewItem.setAScrpAfter(lvCurItem.getAScrpAfter());
				lvNewItem.setFilters(lvCurItem.getFilters());
				lvNewItem.setScanTtlBytes(lvCurItem.getScanTtlBytes());
				lvNewItem.setScanTtlFiles(lvCurItem.getScanTtlFiles());
				lvNewItem.setScanTtlFolders(lvCurItem.getScanTtlFolders());
				lvNewItem.setScanFltBytes(lvCurItem.getScanFltBytes());
				lvNewItem.setScanFltFiles(lvCurItem.getScanFltFiles());
				lvNewItem.setScanFltFolders(lvCurItem.getScanFltFolders());
				lvNewItem.setScanPrmssnErrs(lvCurItem.getScanPrmssnErrs());
				lvNewItem.setScanStatus(lvCurItem.getScanStatus());
				lvNewItem.setSelectorType(lvCurItem.getSelectorType());
				lvNewItem.setIncludeInManualBackups(lvCurItem.getIncludeInManualBackups());
				lvNewItem.setUseCstmFltrs(lvCurItem.getUseCstmFltrs());
				lvNewItem.setUseGlblFltrs(lvCurItem.getUseGlblFltrs());
				lvNewItem.setUseSetFltrs(lvCurItem.getUseSetFltrs());
				lvNewItem.setRootFitUniqueId(lvCurItem.getRootFitUniqueId());
				lvNewItem.setIsDeletedFromSet(lvCurItem.getIsDeletedFromSet());
				lvNewItem.setTSAdded(lvCurItem.getTSAdded());
				lvNewItem.setTSModified(lvCurItem.getTSModified());
				lvNewItem.setTSDeletedFromSet(lvCurItem.getTSDeletedFromSet());
				lvNewItem.setAliasRefBlob(lvCurItem.getAliasRefBlob());
				lvNewItem.setPendActnType(lvCurItem.getPendActnType());
				lvNewItem.setPendOrigAliasRefBlob(lvCurItem.getPendOrigAliasRefBlob());
				lvNewItem.setPendOrigFullPath(lvCurItem.getPendOrigFullPath());
				lvNewItem.setRltvPathType(lvCurItem.getRltvPathType());				
				lvNewItem.setRltvPathPath(lvCurItem.getRltvPathPath());
				lvNewItem.setScanPrmssnErrArray(lvCurItem.getScanPrmssnErrArray());	
				lvANewVect.add(lvNewItem);
			}
			lvNewSet.setBUItems(lvANewVect);
			
			//Clone the Filters.
			Vector<BJdbFilter> lvANewVectFilter = null;
			lvANewVectFilter = new Vector<BJdbFilter>();
			lvAVectToDupe = pOrig.getFilters();
			BJdbFilter lvCurFilter = null;
			BJdbFilter lvNewFilter = null;
			lvIterator = lvAVectToDupe.iterator();
			while (lvIterator.hasNext()) {
				lvCurFilter = (BJdbFilter)lvIterator.next();
				lvNewFilter = new BJdbFilter();
				lvNewFilter.setType(lvCurFilter.getType());
				lvNewFilter.setCompareOp(lvCurFilter.getCompareOp());
				lvNewFilter.setValue(lvCurFilter.getValue());
				lvNewFilter.setComments(lvCurFilter.getComments());
				lvNewFilter.setPath(lvCurFilter.getPath());
				lvANewVectFilter.add(lvNewFilter);
			}
			lvNewSet.setFilters(lvANewVectFilter);
			
			//Clone the Schedules.
			Vector<BJdbSchedule> lvANewVectSched = null;
			lvANewVectSched = new Vector<BJdbSchedule>();
			lvAVectToDupe = pOrig.getScheds();
			BJdbSchedule lvCurSched = null;
			BJdbSchedule lvNewSched = null;
			GregorianCalendar lvGCal = null;
			lvIterator = lvAVectToDupe.iterator();
			while (lvIterator.hasNext()) {
				lvCurSched = (BJdbSchedule)lvIterator.next();
				lvNewSched = new BJdbSchedule();
				lvNewSched.setType(lvCurSched.getType());
				lvNewSched.setEveryNum(lvCurSched.getEveryNum());
				lvNewSched.setEveryType(lvCurSched.getEveryType());
				lvNewSched.setSun(lvCurSched.getSun());
				lvNewSched.setMon(lvCurSched.getMon());
				lvNewSched.setTue(lvCurSched.getTue());
				lvNewSched.setWed(lvCurSched.getWed());
				lvNewSched.setThu(lvCurSched.getThu());
				lvNewSched.setFri(lvCurSched.getFri());
				lvNewSched.setSat(lvCurSched.getSat());
				lvGCal = lvCurSched.getStartDateTime();
				// The copy is rebuilt from year, month, day, hour and minute only, in the default
				// time zone. Seconds and milliseconds are dropped, so a start at 10:15:42 becomes
				// 10:15:00.
				lvNewSched.setStartDateTime(new GregorianCalendar(lvGCal.get(Calendar.YEAR), lvGCal.get(Calendar.MONTH),lvGCal.get(Calendar.DATE), lvGCal.get(Calendar.HOUR_OF_DAY), lvGCal.get(Calendar.MINUTE)));
				lvANewVectSched.add(lvNewSched);
			}
			lvNewSet.setScheds(lvANewVectSched);
			
			// Must follow setScheds, since the next execution time is derived from the copied
			// schedules.
			lvNewSet.recalcNextExecTS();
			
			return lvNewSet;
		}
		
		/**
		 * Looks in the array of backup sets and returns a virgin unique ID that is not in use.
		 */	
		public short nextSetUniqueID() {
			short largestUnique = 0;
			BJdbBackupSet lvCurSet;
			
			for (final Iterator lvIter = ivAllSetsVect.iterator(); lvIter.hasNext();) {
				lvCurSet = (BJdbBackupSet)lvIter.next();
				if (lvCurSet.getUniqueID() > largestUnique) 
					largestUnique = lvCurSet.getUniqueID();
			}
			// IDs come from the largest in use plus one, so sets 1, 4 and 2 give 5, and an empty
			// list gives 1. Gaps are never refilled, but deleting the set with the largest ID lets
			// that ID be issued again. At Short.MAX_VALUE the increment wraps to a negative short.
			return ++largestUnique;
		}
		
		/**
		 * Looks at the array of backup sets and returns a modified name that is not in use by any of 
		 * them.  Delegates heavy work to a helper.
		 */
		public String ensureUniqueName(String pProposedName) {
			String lvFinalName = pProposedName;
			int lvCounter = 0;
			
			while (doesNameExist(lvFinalName)) {
				lvCounter ++;
				// The counter is appended to the original proposal, not to the previous try. If
				// "New Backup Set" is taken this gives "New Backup Set 1", then "New Backup Set
				// 2". Matching is exact and case-sensitive.
				lvFinalName = pProposedName + " " + lvCounter;
			}
			return lvFinalName;
		}
		
		private boolean doesNameExist(String pName) {
			BJdbBackupSet lvCurSet;
			
			for (final Iterator lvIter = ivAllSetsVect.iterator(); lvIter.hasNext();) {
				lvCurSet = (BJdbBackupSet)lvIter.next();
				if (lvCurSet.getName().equals(pName)) 
					return true;
			}
			return false;
		}
		
		/*
		 * Retrieves the DB info for just one row.
		 */
		public BJdbBackupSet getBUSetItem(int pRow) {
			// A negative row passes this check and makes elementAt throw. Callers must test for
			// row < 0 first, as the duplicate and selection handlers do.
			if (pRow < ivAllSetsVect.size()) {              
				return (BJdbBackupSet)ivAllSetsVect.elementAt(pRow);
			} else {
				return null;   
			}
		}
		
		/**
		 * Returns the controller's notion as to which backupset is the currently selected one.   
		 * Could return null.
		 */
		public BJdbBackupSet getCurrentSet() {
			return ivCurrentSet;
		}
		

		/**
		 * Saves the current instance variables to the correct slots in the DB and in memory.  Saves preferences.  
		 * Updates the "next execute field" and reactivates backup timers.
		 */
		private void doTheSave() {
			ivCurrentSet.setBUItems(ibDataSourceItems.getArray());
			ivCurrentSet.setFilters(ibDataSourceFltrs.getArray());
			ivCurrentSet.setScheds(ibDataSourceScheds.getArray());
			
			//The defer flag gets cleared when there are no schedules
			if (ibDataSourceScheds.getArray() == null || ibDataSourceScheds.getArray().size() == 0) {
				ivCurrentSet.setDeferAutoExec(false);
			}
			
			//We do this regardless because a change of schedules can change the next execute timestamp.
			ivCurrentSet.recalcNextExecTS();
			
			if (!BJSettingsDB.saveToDisk()) {
				BJLogger.addLine("Preferences could not be saved to disk.");
				NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
    			return;
			}
			setDirtyWindow(false); //Modified object saved, so currently clean
						
    		//Force timers to recalculate next alarm firings from all the saved backup sets
    		BJBackupTimer.sharedInstance().resetTimer();
    		
    		//Make sure crontab matches reality
    		BJAppDelegate.sharedInstance().exportCronTab();
		}
		
		/**************************************************************************************************
		 * Called when a sheet ends.  No sheet return codes are handled yet.
		 *************************************************************************************************/
		public void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {	
			switch(returnCode) {
			}
			return;
		}
		
		public void sheetDidDismiss(NSWindow sheet, int returnCode, Object contextInfo) {
			switch(returnCode){  
				case NSAlertPanel.AlternateReturn:
					break;
				case NSAlertPanel.DefaultReturn:
					break;
				case NSAlertPanel.ErrorReturn:
					break;
				case NSAlertPanel.OtherReturn:
					break;
				default:
					BJLogger.addLine("configBUSets.sheetDidDismiss() default CASE statement!!!");
					break;
			}
		}

		
		/************************************************************************************************************************
		 *EVENTS FROM OUR TABLEVIEW.
		 *****  BEGIN TABLEVIEW EVENTS
		 ************************************************************************************************************************/
		
		  /**************************************************************************************************
		 * Asks the table view's delegate (us) if it's OK to change the selection.  The selection may not 
		 * change while the window is dirty.
		 **************************************************************************************************/
		public boolean selectionShouldChangeInTableView(NSTableView aTableView) {
			// While dirty the selection is locked, so the child tables' edits stay tied to
			// ivCurrentSet until Save or Cancel.
			if (ivDirtyWindow) {
				return false;
			} else {
				return true;
			}
		}
			  
			  /**************************************************************************************************
			 * Tells the delegate that the user selected a new row (or clicked on the same one). 
			 * Updates the current set, the buttons, the bottom split and the child tables.
			 * 
			 * @param aNotification
			 **************************************************************************************************/
			public void tableViewSelectionDidChange(NSNotification aNotification) {
				if (ivDirtyWindow) {
					//Our table can't change while the window is in the middle of a change.
					BJLogger.addLine("tableViewSelectionDidChange() called but window was dirty.");
					//This should never happen
					return;
				}
				
				int lvRow = ibTableViewSets.selectedRow();

				if (lvRow < 0) {
					//Turn off edit mode
					swapSaveCancel(SET_NONE);
					//No selection -- clear model
					ivCurrentSet = null;
					
					//Hide bottom split
					ibWinController.doHideBottomSplit(true);					
				} else {
					ivCurrentSet = getBUSetItem(lvRow);
					if (ivCurrentSet != null) {
						swapSaveCancel(SET_SELECTED_CLEAN);
						
						//Show bottom split
						ibWinController.doHideBottomSplit(false);
					} else {
						//Turn off edit mode since we got null for current set.
						swapSaveCancel(SET_NONE);
						
						//Hide bottom split
						ibWinController.doHideBottomSplit(true);
					}
				}
				
				//Set the model up with the new item (possibly null) and reload the child tables
				ibDataSourceItems.mainSetsTableDidChange(ivCurrentSet);
				ibDataSourceFltrs.mainSetsTableDidChange(ivCurrentSet);
				ibDataSourceScheds.mainSetsTableDidChange(ivCurrentSet);

				
				//Let listeners know that the selected set changed
				NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
			}
			
			/*****************************************************************
			 * Alter the dataCell before the cell is drawn.  The "autoExec" 
			 * column shows a clock image for no schedule, deferred, or active.
			 *****************************************************************/
			public void tableViewWillDisplayCell(NSTableView pTableView, Object pCell, NSTableColumn pTableColumn, int pRow) {
				String lvColID;
				
				lvColID = (String) pTableColumn.identifier();
				if (ivAllSetsVect == null) {
					BJLogger.addLine("tableViewWillDisplayCell <Vector error>");
					return; //I guess we have to....
				}
				
				//Get the DB object representing this row
				BJdbBackupSet lvSet = (BJdbBackupSet)ivAllSetsVect.elementAt(pRow); 
				if (lvSet == null) 
					return;
				
				
				//Pick the image by whether the set has schedules and whether auto execute is deferred
				if (lvColID.equals("autoExec")) {
					NSButtonCell lvCell = (NSButtonCell)pCell;
					// No schedules takes priority over the defer flag, so a deferred set without
					// schedules shows the no-schedule image.
					if (lvSet.getScheds().size() == 0) {
						lvCell.setImage(NSImage.imageNamed("ClockNoSched.tiff"));
					} else if (lvSet.getDeferAutoExec()) {
						lvCell.setImage(NSImage.imageNamed("ClockNotActive.tiff"));
					} else {
						lvCell.setImage(NSImage.imageNamed("ClockActive.tiff"));
					}
				}
			}
			
			/*****************************************************************
			 *  How many rows are shown in the table
			 *****************************************************************/
			public int numberOfRowsInTableView(NSTableView pTableView) {
				return (ivAllSetsVect != null) ? ivAllSetsVect.size() : 0;
			}		
			
			/*****************************************************************
			 * Returns the value to display for the given column and row.
			 * 	@param pTableView the table
			 * 	@param pTableColumn ID used to know which column we are doing
			 * 	@param pRow the row
			 * @return displayable representation of the data in the primary model
			 *****************************************************************/
			public Object tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow) {
				String lvColID;
				
				lvColID = (String) pTableColumn.identifier();
				if (ivAllSetsVect == null) {
					return "<Vector error>"; //I guess we have to....
				}
				
				//Get the DB object representing this row
				BJdbBackupSet lvSet = (BJdbBackupSet)ivAllSetsVect.elementAt(pRow); 
				if (lvSet == null) {
					return "<null error>";
				}
				
				if (lvColID.equals("autoExec")) {
					//We return a number because the column is also defined as a switch
					if (lvSet.getDeferAutoExec()) {
						// The switch shows the inverse of the flag: 0 when deferred, 1 when armed.
						// tableViewSetObjectValueForLocation reads the same mapping back.
						return new Integer(0); //Deferred
					} else {
						return new Integer(1); //Armed
					}
				} else if (lvColID.equals("setName")) {
					return lvSet.getName(); 
				} else if (lvColID.equals("nextExec")) {
					if (lvSet.getNextExecTS() == null)
						return "";
					final Date lvDate = lvSet.getNextExecTS().getTime();
					return ivDateFormat.format(lvDate);
				} else if (lvColID.equals("lastExec")) {
					if (lvSet.getLastExecTS() == null)
						return "";
					final Date lvDate = lvSet.getLastExecTS().getTime();
					return ivDateFormat.format(lvDate);
				} else if (lvColID.equals("finAction")) {
					//Returns the index of the selected finish action.
					return new Integer(lvSet.getFinishAction());
				} else {
					return "<error>";
				}
			}
			
			public void tableViewSetObjectValueForLocation(NSTableView pTableView, Object pObj, NSTableColumn pTableColumn, int pRow) {
				String lvColID;
				
				lvColID = (String) pTableColumn.identifier();
				if (ivAllSetsVect == null) {
					BJLogger.addLine("tableViewSetObjectValueForLocation <Vector error>");
					return; //I guess we have to....
				}
				
				//Get the DB object representing this row
				BJdbBackupSet lvSet = (BJdbBackupSet)ivAllSetsVect.elementAt(pRow); 
				if (lvSet == null) {
					BJLogger.addLine("tableViewSetObjectValueForLocation <null error>");
					return;
				}
				
				if (lvColID.equals("autoExec")) {
					final int lvChkValue = ((Integer) pObj).intValue();
							
					//We show the flag as being active when the flag is NOT deferred, 
					//which is 0 is deferred, 1 is not deferred.
					if (lvChkValue == 0) {
						//Only defer if there is a next execution scheduled
						if (lvSet.getNextExecTS() == null) {
							lvSet.setDeferAutoExec(false);
						} else {
							lvSet.setDeferAutoExec(true);
						}
					} else {
						lvSet.setDeferAutoExec(false);
					}
					
					//Any change to this button impacts timers
					lvSet.recalcNextExecTS();
					
					if (!BJSettingsDB.saveToDisk()) {
						BJLogger.addLine("Preferences could not be saved to disk.");
						NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
		    			return;
					}
					 
					//Force timers to recalculate next alarm firings from all the saved backup sets
					BJBackupTimer.sharedInstance().resetTimer();
					
					//Because the schedule changed
					BJAppDelegate.sharedInstance().exportCronTab();
					
					//We changed the value of a cell in the table -- need to reload
					pTableView.reloadData(); 
				} else if (lvColID.equals("setName")) {
					String lvNewSetName = (String) pObj;
					
					//Set the new value in the object model
					lvSet.setName(lvNewSetName);
					
					if (!BJSettingsDB.saveToDisk()) {
						BJLogger.addLine("Preferences could not be saved to disk.");
						NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
		    			return;
					}
				} else if (lvColID.equals("nextExec")) {
					//Not editable field
				} else if (lvColID.equals("lastExec")) {
					//Not editable field
				} else if (lvColID.equals("finAction")) { 
					//Determine which option they picked
					final int lvPopValue;
					lvPopValue = ((Integer) pObj).intValue();
					// The value is the popup's selected index, stored unchanged and returned as-is
					// for display.
					lvSet.setFinishAction(lvPopValue);
					
					if (!BJSettingsDB.saveToDisk()) {
						BJLogger.addLine("Preferences could not be saved to disk.");
						NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
	        			return;
					}
				} else {
					return;
				}
			}
}
