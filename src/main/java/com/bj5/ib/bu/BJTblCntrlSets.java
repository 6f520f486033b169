package com.bj5.ib.bu;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSDatePicker;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSSegmentedControl;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSIndexSet;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimeZone;
import com.bj5.bridge.Notice;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.ib.BJAppDelegate;
import com.bj5.ib.BJBackupTimer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.bu.BJBUPrimer;
import com.bj5.util.BJFilterFuncs;
import com.bj5.util.BJSchedFuncs;
import com.veldero.util.BJContinuumBuSetFuncs;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/*
** Filename...: BJTblCntrlSets.java
** Classname..: BJTblCntrlSets
**
** Controller class for the Sets (table) portion of the Configuration Main Panel.
**
*/


public class BJTblCntrlSets extends NSObject
{
	
	//
	// Attributes
	//
	
	// Class constants.
	private static final long serialVersionUID  = 1L;
	/**
	 * These are the layouts that swapSaveCancel accepts.
	 */
	private static final int SET_NONE           = 0;
	private static final int SET_SELECTED_CLEAN = 1;
	private static final int SET_SELECTED_DIRTY = 2;
	private static final boolean DEVMODE        = BJConstants.booleanFalse;

	private BJTblCntrlItems  ibDataSourceItems;
	private BJTblCntrlGlbFltrs ibDataSourceGlbFltrs;

	private BJBU_TabViewCntrl ibTabViewController;
	
	private DateFormat    ivDateFormat                   = new SimpleDateFormat("EEE, d MMM yyyy h:mm a");
	private boolean       ivDirtyWindow                  = BJConstants.booleanFalse;
	private BJdbBackupSet ivBackupSet                    = null;
	/**
	 * This is the set's first schedule, the only one the window edits.
	 */
	private BJdbSchedule  ivUserConfigurableSched        = null;
	private boolean       ivUserDidChangeSched           = BJConstants.booleanFalse;
	/**
	 * Updated by storage notices and read whenever Execute Now is enabled or dimmed.
	 */
	private boolean       ivSlctdStrgExceedsAvail        = BJConstants.booleanFalse;
	private long          pastTotalBytesSelected;

	private NSDatePicker      ibOtltDailyBackupTime;
	private NSButton          ibOtltChkDoDailyBackup;
	private NSButton          ibOtltChkDoSendEmail;
	private NSSegmentedControl ibOtltSgmntdWkly;
	private NSPopUpButton     ibOtltPopFinishAction;
	private NSButton          ibBtnSave;
	private NSButton          ibBtnCancel;
	private NSButton          ibBtnPreview;
	private NSButton          ibBtnExecuteNow;
	private NSBox             ibBoxPrvwExcute;
	private NSBox             ibBoxSaveCncl;

	private BJWinCntrlSheetAuth        ivOtltSheetAuthWinCntrl = null;


	//
	// Instance Methods
	//
	

	public void awakeFromNib()
	{
		// Register for notifications.
		addStrgNotifyObserver();
		addProcessControlNotifyObserver();
		addBUMasterNotifyObserver();
	}  // END awakeFromNib()
	
	
	protected void prepareForDisplay()
	{
		// Load the backup set.
		loadSingleBackupSet();

		// Clear out the scan status in all Items (fleeting value only).
		resetScanStatusForAllItems();

		// Hide the titles and borders of the button boxes.
		ibBoxPrvwExcute.setTitlePosition(NSBox.NoTitle);
		ibBoxPrvwExcute.setBorderType(NSBox.NoBorder);
		ibBoxSaveCncl.setTitlePosition(NSBox.NoTitle);
		ibBoxSaveCncl.setBorderType(NSBox.NoBorder);
	}  // END prepareForDisplay()
	

	private void loadSingleBackupSet()
	{
		// Before loading the set, a little preserving:
		//
		// 1. Keep track of which rows were selected prior to refresh, so they can be re-selected after table has been reloaded.
		NSIndexSet lvSlctdItemRows = ibDataSourceItems.deselectAllRows();
		//
		// 2. Deselect the rows for current filters.
		ibDataSourceGlbFltrs.deselectAllRows();

		// Re-load a single BackupSet.
		Vector<BJdbBackupSet> lvBJSetVect = BJSettingsDB.sharedInstance().getAllBUSets();
		// Only the set at index 0 is loaded. The vector is used only to check that a set exists.
		if (lvBJSetVect != null && lvBJSetVect.size() > 0)
			ivBackupSet = BJSettingsDB.sharedInstance().selectSingleBUSet(0);

		// If no set was found, create one.
		if (ivBackupSet == null)
		{
			// When TM-aware, failing to create the set quits the application. The return stops any
			// field from being configured afterwards.
			if (BJConfig.isTMAware())
			{
				ivBackupSet = BJContinuumBuSetFuncs.createOnTheFlyBuSet();
				if (ivBackupSet == null)
				{
					String lvMsg = "An error occurred while attempting to create " + BJConstants.appName() + "'s backup configuration." + "  " +
					               BJConstants.bjkPleasePhoneOrContactSupportToReportProblem() + "\n\n" + BJConstants.appName() + " will now Quit.";
					NSSystem.log(lvMsg);
					BJLogger.addLine(lvMsg);
					NSAlertPanel.runCriticalAlert("Setup Error", lvMsg, "Ok", null, null);
					NSApplication.sharedApplication().terminate(this);
					return ;
				}  // Bad news.  Results in a termination.
			}
			else
				ivBackupSet = createDfltBackupSet();
		}
		
		// Depending on whether we actually have a set at all, we'll enable/disable certain controls and show or hide the bottom split.
		if (ivBackupSet != null)
		{
		    // A freshly loaded set starts clean: Save and Cancel are hidden and Execute Now may be
		    // enabled.
		    swapSaveCancel(SET_SELECTED_CLEAN);
		    ibTabViewController.doHideBottomSplit(BJConstants.booleanFalse);
		}
		else
		{
		    swapSaveCancel(SET_NONE);
		    ibTabViewController.doHideBottomSplit(BJConstants.booleanTrue);
		    return;
		}
		
		// Now we can configure the rest of the fields.
		
		// A set that defers automatic backups leaves the daily backup checkbox off.
		if (ivBackupSet.getDeferAutoExec())
			ibOtltChkDoDailyBackup.setState(NSButton.OffState);
		else
			ibOtltChkDoDailyBackup.setState(NSButton.OnState);
		// Enable the schedule fields only when the daily backup checkbox is on.
		enDisableSchedFields(ibOtltChkDoDailyBackup.state() == NSButton.OnState);

		if (ivBackupSet.getDoSendEmail())
			ibOtltChkDoSendEmail.setState(NSButton.OnState);
		else
			ibOtltChkDoSendEmail.setState(NSButton.OffState);
		// The popup item is chosen by tag, not by position.
		ibOtltPopFinishAction.selectItemAtIndex(ibOtltPopFinishAction.indexOfItemWithTag(ivBackupSet.getFinishAction()));
		
		// The first schedule of the set is the one the user can configure.
		ivUserConfigurableSched = ivBackupSet.getScheds().firstElement();
		//
		GregorianCalendar lvGregCal = ivUserConfigurableSched.getStartDateTime();
		int lvYear   = lvGregCal.get(Calendar.YEAR);
		int lvMonth  = lvGregCal.get(Calendar.MONTH) + 1;	// Calendar counts from 0, the date from 1
		int lvDay    = lvGregCal.get(Calendar.DAY_OF_MONTH);
		int lvHour   = lvGregCal.get(Calendar.HOUR_OF_DAY);
		int lvMinute = lvGregCal.get(Calendar.MINUTE);
		// Only the hour and minute of this date are read back on save. Seconds are fixed at 0 to
		// match the schedule.
		NSGregorianDate lvGregDate = new NSGregorianDate(lvYear, lvMonth, lvDay, lvHour, lvMinute, 0, NSTimeZone.defaultTimeZone());
		ibOtltDailyBackupTime.setDateValue(lvGregDate);
		//
		ivUserDidChangeSched = BJConstants.booleanFalse;
		
		// Segment indexes 0 to 6 run from Sunday to Saturday. The save code reads them back in the
		// same order.
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getSun(), 0);
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getMon(), 1);
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getTue(), 2);
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getWed(), 3);
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getThu(), 4);
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getFri(), 5);
		ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getSat(), 6);

		// Let the items and filters DataSources know of the MainSet's existence (and change).
		ibDataSourceItems.mainSetsTableDidChange(ivBackupSet);
		ibDataSourceGlbFltrs.mainSetsTableDidChange(ivBackupSet);
	    // This is posted with a null object, so observers must not filter on the sender.
	    NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
		
		// Force a reload.
		ibDataSourceItems.forceTableReload();

		// Now reselect all the previously selected items prior to the refresh.
		if (lvSlctdItemRows != null)
			ibDataSourceItems.reselectRow(lvSlctdItemRows);
 
		// Leave the window tagged as not dirty.
		setDirtyWindow(BJConstants.booleanFalse);
	}  // END loadSingleBackupSet()
	
	
	public void setDirtyWindow(boolean pIsDirty)
	{
		// Clearing the flag does not bring back Preview or Execute Now. That happens only through
		// swapSaveCancel in loadSingleBackupSet.
		ivDirtyWindow = pIsDirty;
		// The DB's entering-data flag is read by isNoob, so the Backup Assistant is held back
		// while edits are pending.
		BJSettingsDB.setEnteringData(ivDirtyWindow);

		if (ivDirtyWindow)
			swapSaveCancel(SET_SELECTED_DIRTY);

		// Marks the main window as edited, so its close control shows that changes are pending.
		ibTabViewController.window().setDocumentEdited(ivDirtyWindow);
	}
	

	/**
	 * Enables or disables the schedule fields.
	 */
	private void enDisableSchedFields(boolean pEnable)
	{
        ibOtltDailyBackupTime.setEnabled(pEnable);
		ibOtltSgmntdWkly.setEnabled(pEnable);
	}  // END enDisableSchedFields()
	

	private void swapSaveCancel(int pSetState)
	{
	    boolean lvShowSaveCancel;
	    boolean lvEnablePreviewExecute;
		
		if (pSetState == SET_NONE)
        {
		    lvShowSaveCancel      = BJConstants.booleanFalse;
		    lvEnablePreviewExecute = BJConstants.booleanFalse;
        }
		else if (pSetState == SET_SELECTED_CLEAN)
		{
		    lvShowSaveCancel      = BJConstants.booleanFalse;
		    lvEnablePreviewExecute = BJConstants.booleanTrue;
		}
		else if (pSetState == SET_SELECTED_DIRTY)
		{
		    lvShowSaveCancel       = BJConstants.booleanTrue;
		    lvEnablePreviewExecute = BJConstants.booleanFalse;
		}
		else
		{
			// An unknown state is logged and then gets the same layout as SET_NONE.
			BJLogger.addLine("Illegal state passed to ConfigBUSets.swapSaveCancel(): " + pSetState);
		    lvShowSaveCancel       = BJConstants.booleanFalse;
		    lvEnablePreviewExecute = BJConstants.booleanFalse;
		}
		
		if (lvShowSaveCancel)
		{
            ibBtnPreview.removeFromSuperview();
            ibBtnExecuteNow.removeFromSuperview();
            ibBoxSaveCncl.addSubview(ibBtnCancel);
            ibBoxSaveCncl.addSubview(ibBtnSave);
            NSView lvView = ibBoxSaveCncl.superview();
            // Removing the box and adding it back puts it last among its superview's subviews, so
            // it draws on top. Removing it without needing display avoids redrawing the spot it
            // leaves.
            ibBoxSaveCncl.removeFromSuperviewWithoutNeedingDisplay();
            lvView.addSubview(ibBoxSaveCncl);  // Moves it to the front, so that it's fully visible.
		}
		else
		{
			ibBtnCancel.removeFromSuperview();
			ibBtnSave.removeFromSuperview();
	        // In this branch Preview is always disabled and is not added back to its box. Only
	        // Execute Now is re-added.
	        ibBtnPreview.setEnabled(BJConstants.booleanFalse);
	        // Execute Now needs a clean set, a selection that fits the available storage, and at
	        // least one item included in manual backups.
	        ibBtnExecuteNow.setEnabled(lvEnablePreviewExecute && !ivSlctdStrgExceedsAvail && someItemsEnabled());
	        ibBoxPrvwExcute.addSubview(ibBtnExecuteNow);
			NSView lvView = ibBoxPrvwExcute.superview();
			ibBoxPrvwExcute.removeFromSuperviewWithoutNeedingDisplay();
			lvView.addSubview(ibBoxPrvwExcute);  // Moves it to the front, so that it's fully visible.
		}
	}

	
	/**
	 * Returns true if at least one item is included in manual backups.
	 */
	private boolean someItemsEnabled()
	{
		Vector<BJdbBUItem> lvItemVect = ibDataSourceItems.getArray();
		if (lvItemVect == null)
			return BJConstants.booleanFalse;

		BJdbBUItem lvCurItem = null;
		for (Iterator lvIter = lvItemVect.iterator(); lvIter.hasNext();)
		{
			lvCurItem = (BJdbBUItem)lvIter.next();
			// Null entries are skipped, and a null vector counts as no items enabled.
			if (lvCurItem != null && lvCurItem.getIncludeInManualBackups())
				return BJConstants.booleanTrue;
		}

		return BJConstants.booleanFalse;
	}  // END someItemsEnabled()
	
	
	public boolean getDirtyWindow()
	{
		return ivDirtyWindow;
	}
	

	public boolean canWindowClose()
	{
		if (ivDirtyWindow)
		{
			// Save writes the edits, Don't Save reloads the stored set, and Cancel returns false
			// so the window stays open.
			int lvReturn = NSAlertPanel.runAlert("Close", "Save changes to " + ivBackupSet.getName() + "?", "Save", "Don't Save", "Cancel");
			
			if (lvReturn == NSAlertPanel.DefaultReturn)
			{
				pshSave(null);
	        	return BJConstants.booleanTrue;
			}

			else if (lvReturn == NSAlertPanel.AlternateReturn)
			{
				pshCancel(null);
	        	return BJConstants.booleanTrue;
			}
			
			return BJConstants.booleanFalse;
		}
		
		return BJConstants.booleanTrue;
	}
	
	
	/**
	 *	Returns the main window.
	 */
	public NSWindow getMainWindow()
	{
		return ibTabViewController.window();
	}
	

	/**
	 * Method called when user presses Save button.
	 */
	public void pshSave(NSButton sender)
	{
		ibTabViewController.saveToDefaults();

		// Save the user's edits.
		doTheSave();
		
		// Now that we've saved, we can reload the set we just saved.
		loadSingleBackupSet();
	}  // END pshSave()
	
	
	/**
	 * Method called when user presses Cancel button.  The user's edits are discarded by reloading the set.
	 */
	public void pshCancel(NSButton sender)
	{
		ibTabViewController.saveToDefaults();

		// Cancel the user's edits, essentially, by resetting the settings editor.
		loadSingleBackupSet();
	}
	

	public void pshPreview(NSButton sender)
	{
		ibTabViewController.saveToDefaults();

		// Make sure the user isn't mislead into thinking they're previewing something other than what's saved.
		if (ivDirtyWindow)
		{
			// Preview and Execute Now only run on the saved set, so a dirty window is refused.
			NSAlertPanel.runCriticalAlert("Error", "This backup set must be saved first.", null, null, null);
			return;
		}
		
		// We've verified that this set is saved.  Call the Primer.
		BJBUPrimer lvPrimer = new BJBUPrimer();
		if (lvPrimer.startPreview(ivBackupSet, BJConstants.booleanTrue) == BJConstants.booleanFalse)
			NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Preview this Backup Set (see log for details).", null, null, null);
	}  // END pshPreview()
	

	public void pshExecuteNow(NSButton sender)
	{
		ibTabViewController.saveToDefaults();

		// Make sure the user isn't mislead into thinking they're backing up something other than what's saved.
		if (ivDirtyWindow)
		{
			NSAlertPanel.runCriticalAlert("Error", "This backup set must be saved first.", null, null, null);
			return;
		}
		
		// We've verified that this set is saved.  Call the Primer.
		BJBUPrimer lvPrimer = new BJBUPrimer();
		if (lvPrimer.startBackup(ivBackupSet, BJConstants.booleanTrue, BJConstants.booleanTrue) == BJConstants.booleanFalse)
			NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Execute this Backup Set (see log for details).", null, null, null);
	}  // END pshExecuteNow()
	

	protected boolean canMakeConfigChanges(NSControl pSender, int pActionType)
    {
        try
        {
	    	BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
	    	if (lvPrefs == null)
	    	{
	    		BJLogger.addLine("Could not read Preferences when preparing Authorization window.");
	    		return BJConstants.booleanFalse;
	    	}
	    	else if (lvPrefs.getSyncCode() == 1)
	    	{
	    		// A sync code of 1 allows changes without prompting, and the sheet controller is
	    		// never created in that case.
	    		return BJConstants.booleanTrue;
	    	}
	            
	    	// The authorization sheet controller is created on first need and reused afterwards.
	    	if (ivOtltSheetAuthWinCntrl == null)
	    	{
				String lvNibName = "BUAuthSheet";
				ivOtltSheetAuthWinCntrl = new BJWinCntrlSheetAuth(lvNibName);
	    	}

    	    if (ivOtltSheetAuthWinCntrl.needsToPromptUser(pActionType, lvPrefs.getAccAcctID(), lvPrefs.getAccCompID(), lvPrefs.getAccCompIDPswd()) == BJConstants.booleanFalse)
	    	{
	    		return BJConstants.booleanTrue;
	    	}
        	
	        NSApplication lvApp = NSApplication.sharedApplication();
	        int lvResult = 0;
	    	
	    	// Running a modal window.
	    	lvResult = lvApp.runModalForWindow(ivOtltSheetAuthWinCntrl.window());
	    	// The sheet is closed as soon as the modal session ends, before the result is checked.
	    	ivOtltSheetAuthWinCntrl.close();

	    	// Any result other than -1001 from the modal session is treated as a correct
	    	// authorization.
	    	if (lvResult == -1001)
	    		return BJConstants.booleanFalse;

	    	// The user entered a correct Authorization Code
	    	return BJConstants.booleanTrue;
        }
        catch(Exception e)
        {
            // Any exception denies the change.
            BJLogger.addLine("An exception occurred checking if authorization is required to make configuration changes: " + e.getMessage());
            return BJConstants.booleanFalse;
        }

    }  // END canMakeConfigChanges()

	
	public void ibActClkAutoDailyBackup(NSButton sender)
	{
		enDisableSchedFields(ibOtltChkDoDailyBackup.state() == NSButton.OnState);
		setDirtyWindow(BJConstants.booleanTrue);
	}
	

	public void ibActClkDoSendEmail(NSButton sender)
	{
		setDirtyWindow(BJConstants.booleanTrue);
	}
	

	public void ibActPickBackupTime(NSDatePicker pPicker)
	{
		// This flag decides in doTheSave whether the set's schedules are replaced.
		ivUserDidChangeSched = BJConstants.booleanTrue;
		setDirtyWindow(BJConstants.booleanTrue);
	}
	

	public void ibActPickFinishAction(NSPopUpButton sender)
	{
		// Only a tag that differs from the saved finish action marks the window dirty. Choosing
		// the saved value again does not clear it.
		if (sender.selectedTag() != ivBackupSet.getFinishAction())
			setDirtyWindow(BJConstants.booleanTrue);
	}
	

	public void ibActClkSgmntdWkly(NSSegmentedControl sender)
	{
		ivUserDidChangeSched = BJConstants.booleanTrue;
		setDirtyWindow(BJConstants.booleanTrue);
	}
	

	/**
	 * Creates the default backup set with a single weekly schedule, stores it in the settings DB and saves the settings
	 * to disk.  Returns null if the set could not be stored or saved.
	 */
	private BJdbBackupSet createDfltBackupSet()
	{
		ibTabViewController.saveToDefaults();
        
		// The new set always gets unique id 1.
		short lvNextSetUnique = 1;
		BJdbBackupSet lvBUSet = new BJdbBackupSet(lvNextSetUnique, BJConstants.appName());
		
		// Get the items created.
		Vector<BJdbBUItem> lvItemVect = null;
		lvItemVect = lvBUSet.getBUItems();
		if (lvItemVect == null)
			lvItemVect = new Vector<BJdbBUItem>();
		
		BJdbBUItem lvBUItem = null;
		if (BJConfig.bjkSpecialVersionId() == 2 || BJConfig.bjkSpecialVersionId() == 3)
		{
			// The very first item will be a backup of the user's home folder.
			short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
			lvBUItem = new BJdbBUItem(lvNextItemUnique, BJUserDataDirs.sharedInstance().getUserHomeFolder());
			// Create the Alias.
			try
			{
				lvBUItem.setAliasRefBlob(ibDataSourceItems.generateAliasForFile(BJUserDataDirs.sharedInstance().getUserHomeFolder()));
			}
			catch (IOException e)
			{
			    // A failed alias is only logged, and the home folder item is still added.
			    BJLogger.addLine("Alias Reference could not be established for " + lvBUItem.getFullPath() + ".  Error: " + e.getMessage());
			}
			// Add it to the Item Vector.
			lvItemVect.add(lvBUItem);
		}
		
		// Don't forget to set it.
		lvBUSet.setBUItems(lvItemVect);
		
		// Install the default global filters in the Settings DB.
		BJSettingsDB.sharedInstance().setFilters(BJFilterFuncs.defaultFilters());

		lvBUSet.setDoSendEmail(BJSettingsDB.sharedPrefs().getSendSessEmails());

		lvBUSet.setFinishAction(BJdbBackupSet.FNSHQUIT);

		lvBUSet.setDeferAutoExec(BJConstants.booleanFalse);

		// Configure a single schedule.
		BJdbSchedule lvSched = new BJdbSchedule();
		lvSched.setType(2);
		lvSched.setEveryNum(1);
		lvSched.setEveryType(0);
		// Weekdays are always scheduled.
		lvSched.setMon(BJConstants.booleanTrue);
		lvSched.setTue(BJConstants.booleanTrue);
		lvSched.setWed(BJConstants.booleanTrue);
		lvSched.setThu(BJConstants.booleanTrue);
		lvSched.setFri(BJConstants.booleanTrue);

		// Saturday and Sunday are scheduled only for Continuum or special version 3.
		if (BJConfig.isContinuum())
		{
			lvSched.setSat(BJConstants.booleanTrue);
			lvSched.setSun(BJConstants.booleanTrue);
		}
        else if (BJConfig.bjkSpecialVersionId() == 3)
        {
            lvSched.setSat(BJConstants.booleanTrue);
            lvSched.setSun(BJConstants.booleanTrue);
        }
        else
		{
		    lvSched.setSat(BJConstants.booleanFalse);
		    lvSched.setSun(BJConstants.booleanFalse);
		}
		
		// Set the start date and time of the schedule.
		if (BJConfig.isContinuum())
			lvSched.setStartDateTime(BJSchedFuncs.generateContinuumDateTime());
		else if (BJConfig.bjkSpecialVersionId() == 2)
			lvSched.setStartDateTime(BJSchedFuncs.generateRandomDateTime(10, 16)); // 10:00 AM to 4:00 PM
		else if (BJConfig.bjkSpecialVersionId() == 3)
			lvSched.setStartDateTime(BJSchedFuncs.generateRandomDateTime(0, 24));
		else
		{
			// Without a special version, the start is the current time with seconds and
			// milliseconds cleared.
			GregorianCalendar lvDfltDateTime = new GregorianCalendar();
			lvDfltDateTime.set(Calendar.SECOND, 0);
			lvDfltDateTime.set(Calendar.MILLISECOND, 0);
			lvSched.setStartDateTime(lvDfltDateTime);
		}
		
		// Get the existing set of schedules and add our schedule to it.
		Vector<BJdbSchedule> lvSchedVect = null;
		lvSchedVect = lvBUSet.getScheds();
		if (lvSchedVect == null)
			lvSchedVect = new Vector<BJdbSchedule>();

		lvSchedVect.add(lvSched);
		
		// Now, set them into the new backup set object.
		lvBUSet.setScheds(lvSchedVect);

		// The next execution time is computed before the insert, so the stored set already has it.
		lvBUSet.recalcNextExecTS();

		// A failed insert skips the disk write. Either failure returns null to the caller.
		if (BJSettingsDB.sharedInstance().insertSingleBUSet(lvBUSet) == BJConstants.booleanFalse)
		{
			BJLogger.addLine("Error creating new Backup Set.");
			NSAlertPanel.runCriticalAlert("Error", "Error creating new Backup Set.", null, null, null);
			return null;
		}
		else if (BJSettingsDB.saveToDisk() == BJConstants.booleanFalse)
		{
			BJLogger.addLine("Preferences could not be saved to disk.");
		    NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
			return null;
		}
		
		setDirtyWindow(BJConstants.booleanFalse);
		return lvBUSet;
	}  // END createDfltBackupSet()
	

	public BJdbBackupSet getCurrentSet()
	{
		return ivBackupSet;
	}
	

	private void doTheSave()
	{
		// keep track of which rows were selected prior to refresh, so they can be reselected after table has been reloaded.
		NSIndexSet lvSlctdItemRows = ibDataSourceItems.deselectAllRows();
		ibDataSourceGlbFltrs.deselectAllRows();
		
		boolean lvRescanAll = BJConstants.booleanFalse;
		// This must run before the global filters are stored further down, because it compares the
		// edited filters against the ones still held in the settings DB.
		if (BJFilterFuncs.isOrigVectSameAsNewVect(BJSettingsDB.sharedInstance().getFilters(), ibDataSourceGlbFltrs.getArray()) == BJConstants.booleanFalse)
			lvRescanAll = BJConstants.booleanTrue;  // Filters have changed.

		Vector<BJdbBUItem> lvNewItems = ibDataSourceItems.getArray();
		
		// If the global filters have changed, everything must be rescanned.  Otherwise only the items whose own filters
		// have changed are reset.
		if (lvRescanAll)
		{
			for (BJdbBUItem item : lvNewItems)
			{
				// A scan status of 0 makes the item be scanned again.
				if (item != null)
					item.setScanStatus(0);
			}
		}
		else
		{
			// Get the old (original) items from the set.
			Vector<BJdbBUItem> lvOrigBuItems = ivBackupSet.getBUItems();
			
			BJdbBUItem lvAnOldBuItem = null;
			for (BJdbBUItem lvNewBuItem : lvNewItems)
			{
				if (lvNewBuItem != null)
				{
					// An item with no match in the old set, such as a newly added one, keeps its
					// scan status.
					lvAnOldBuItem = findMatchingOldBuItem(lvOrigBuItems, lvNewBuItem.getUniqueId());
					// It's possible that we'll get null for the original item.
					if (lvAnOldBuItem != null &&
					    BJFilterFuncs.isOrigVectSameAsNewVect(lvAnOldBuItem.getFilters(), lvNewBuItem.getFilters()) == BJConstants.booleanFalse)
						lvNewBuItem.setScanStatus(0);
				}
			}
		}
		
		// Store the edited items in the set.
		ivBackupSet.setBUItems(lvNewItems);
		
		// Update the total selected bytes.
		BJSettingsDB.sharedPrefs().setSlctdBytes(totalBytesOfEachItem(ivBackupSet.getBUItems()));
		
		// Store the global filters.
		BJSettingsDB.sharedInstance().setFilters(ibDataSourceGlbFltrs.getArray());
		
		//--------------------------
		// Process User Changes Here
		//--------------------------
        if (ibOtltChkDoDailyBackup.state() == NSButton.OnState)    // Checked -> user is Doing a Daily Backup, hence not deferred
    		ivBackupSet.setDeferAutoExec(BJConstants.booleanFalse);
        else
    		ivBackupSet.setDeferAutoExec(BJConstants.booleanTrue);
		
		ivBackupSet.setDoSendEmail(ibOtltChkDoSendEmail.state() == NSButton.OnState);
		// The set's email choice is also copied to the global preferences, which newly created
		// sets read.
		BJSettingsDB.sharedPrefs().setSendSessEmails(ivBackupSet.getDoSendEmail());
		
		ivBackupSet.setFinishAction(ibOtltPopFinishAction.selectedTag());
		
		// We need to extract the time portion.
		NSDate lvNSDate = ibOtltDailyBackupTime.dateValue();
		// A zero interval from lvNSDate gives a Gregorian view of the same instant, so the hour
		// and minute can be read in the default time zone.
		NSGregorianDate lvNSGregDate = new NSGregorianDate(0.0, lvNSDate);
		int lvHour   = lvNSGregDate.hourOfDay();
		int lvMinute = lvNSGregDate.minuteOfHour();
		GregorianCalendar lvCurDateTime = ivUserConfigurableSched.getStartDateTime();
		// Insert the time portion only.
		lvCurDateTime.set(GregorianCalendar.HOUR_OF_DAY, lvHour);
		lvCurDateTime.set(GregorianCalendar.MINUTE, lvMinute);
		lvCurDateTime.set(GregorianCalendar.SECOND, 0);
		lvCurDateTime.set(GregorianCalendar.MILLISECOND, 0);
        // Go back eight days, keeping the time of day.
        lvCurDateTime.add(Calendar.DAY_OF_MONTH, -8);
		// The start date is moved eight days back from the stored date while keeping the picked
		// time. For example, a stored start of the 20th at 09:15 with 14:30 picked becomes the
		// 12th at 14:30.
		ivUserConfigurableSched.setStartDateTime(lvCurDateTime);
		
		ivUserConfigurableSched.setSun(ibOtltSgmntdWkly.isSelected(0));
		ivUserConfigurableSched.setMon(ibOtltSgmntdWkly.isSelected(1));
		ivUserConfigurableSched.setTue(ibOtltSgmntdWkly.isSelected(2));
		ivUserConfigurableSched.setWed(ibOtltSgmntdWkly.isSelected(3));
		ivUserConfigurableSched.setThu(ibOtltSgmntdWkly.isSelected(4));
		ivUserConfigurableSched.setFri(ibOtltSgmntdWkly.isSelected(5));
		ivUserConfigurableSched.setSat(ibOtltSgmntdWkly.isSelected(6));
		
		// When the time or weekdays were touched, the set's schedules are replaced by this single
		// schedule and any others are dropped. Otherwise only slot 0 is overwritten and the rest
		// stay.
		if (ivUserDidChangeSched)
		{
			// Replace the set's schedules with our schedule.
			Vector<BJdbSchedule> lvSchedVect = null;
			lvSchedVect = new Vector<BJdbSchedule>();
			lvSchedVect.add(ivUserConfigurableSched);
			
			// Now, set them into the backup set object.
			ivBackupSet.setScheds(lvSchedVect);
		}
		else
			ivBackupSet.getScheds().setElementAt(ivUserConfigurableSched, 0);
		
		// Immediately set the new NextExecTS.
		ivBackupSet.recalcNextExecTS();

		// If the write fails, the method stops here: the window stays dirty, the rows are not
		// reselected, the timer is not reset and the CronTab is not exported.
		if (BJSettingsDB.saveToDisk() == BJConstants.booleanFalse)
		{
			BJLogger.addLine("Preferences could not be saved to disk.");
		    NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
			return;
		}
		
		if (lvSlctdItemRows != null)
			ibDataSourceItems.reselectRow(lvSlctdItemRows);
 
		// Leave the window tagged as not dirty.
		setDirtyWindow(BJConstants.booleanFalse);
		
		// Kick the MasterTimer.
		BJBackupTimer.sharedInstance().resetTimer();
		
		// Always export the CronTab.
		BJAppDelegate.sharedInstance().exportCronTab();
	}  // END doTheSave()
	
	
	private BJdbBUItem findMatchingOldBuItem(Vector<BJdbBUItem> lvOrigBuItems, int lvItemUnique)
	{
		// Linear search by unique id, returning null when there is no match. A null vector throws
		// NullPointerException.
		for (BJdbBUItem item : lvOrigBuItems)
		{
			if (item != null && item.getUniqueId() == lvItemUnique)
				return item;
		}

		return null;
	}  // END findMatchingOldBuItem
	

	private long totalBytesOfEachItem(Vector<BJdbBUItem> pItemsVect)
	{
		long lvTotalBytesOfAllItems = 0;
		//
		Iterator<BJdbBUItem> lvIterator = pItemsVect.iterator();
		BJdbBUItem lvBUItem = null;
		while (lvIterator.hasNext())
		{
			lvBUItem = lvIterator.next();
			// Null entries are skipped. For example, items of 100 bytes, null and 250 bytes give
			// 350.
			if (lvBUItem != null)
		    	lvTotalBytesOfAllItems += lvBUItem.getScanTtlBytes();
		}
		
		return lvTotalBytesOfAllItems;
	}  // END totalBytesOfEachItem()
	

	/**
	 *	Called when a sheet ends.  Nothing is done here.
	 */
	public void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo)
	{
		switch (returnCode)
		{
			default:
				return;
		}
	}  // END sheetDidEnd()
	

	/**
	 *	Called after a sheet has been dismissed.  Unknown return codes are logged.
	 */
	public void sheetDidDismiss(NSWindow sheet, int returnCode, Object contextInfo)
	{
		switch (returnCode)
		{
			// Return codes -2 to 1 are accepted silently, and any other code is logged.
			case -2:
			case -1:
			case 0:
			case 1:
				break;
			
			default:
				BJLogger.addLine("configBUSets.sheetDidDismiss() default CASE statement!!!");
				break;
		}  // switch returnCode
	}  // END sheetDidDismiss()
	

	/**
	 * Clears out remnants of past scans before the user can see them.
	 */
	private void resetScanStatusForAllItems()
	{
		Vector<BJdbBUItem> lvItemVect = ibDataSourceItems.getArray();
		
		BJdbBUItem lvCurItem = null;
		for (Iterator lvIter = lvItemVect.iterator(); lvIter.hasNext();)
		{
			lvCurItem = (BJdbBUItem)lvIter.next();
			// Every entry must be non-null here, unlike someItemsEnabled, which skips nulls.
			lvCurItem.setScanStatus(0);
		}
	}  // END resetScanStatusForAllItems()
	

	private void addStrgNotifyObserver()
	{
		BJDNC.addNoticeHandler(this, "handleStrgNtfy", null, "StrgEvent");
	}  // END addStrgNotifyObserver()
	

	private void removeStrgNotifyObserver()
	{
		BJDNC.removeObserver(this);
	}  // END removeStrgNotifyObserver()
	
	
	public void handleStrgNtfy(Object item)
	{
		// A null Notice from BJDNC is ignored.
		Notice notice = BJDNC.receivedNotice(item);
		if (notice != null)
			handle_StrgNtfy(notice);
	}
	

	/**
	 * Handles storage events: updates the Execute button for the selected storage and shows the Backup Assistant to a
	 * new user.
	 */
	private void handle_StrgNtfy(Notice notice)
	{
		if (notice.name() == null){
			BJLogger.addLine("handleStrgNtfy received null notification.name(): " + notice);
			return;
		}
		if (notice.object() == null){
			BJLogger.addLine("handleStrgNtfy received null notification.object(): " + notice);
			return;
		}
		// Only notices whose object is "StrgEvent" followed by this process's pid are handled. An
		// object that is not a String throws ClassCastException.
		if (!(((String)notice.object()).equals("StrgEvent" + BJDNC.getPid())))
		{
			BJLogger.addLine("handleStrgNtfy received notification not understood: " + notice);
			return;
		}

		String lvEvent = notice.name();
		if (lvEvent.equals("slctdStrgChange"))
		{
			// Check whether the selected storage exceeds the available storage.
			try
			{
				// Each step has its own try block, so a failure here still lets the table reload
				// and the new-user check run.
				setupSlctdStrgExceedsAvail(notice);
			}
			catch (Exception e)
			{
				BJLogger.addLine("BJTblCntrlSets.handleStrgNtfy exception in setupSlctdStrgExceedsAvail(): " + e.getMessage());
			}

			// Make sure each item row is properly displayed.
			ibDataSourceItems.forceTableReload();
			
			try
			{
				if (isNoob(notice))
				{
					// Show the Backup Assistant to the new user.
					ibDataSourceItems.showBackupAssistantSheet();
				}
			}
			catch (Exception e)
			{
				BJLogger.addLine("BJTblCntrlSets.handleStrgNtfy exception in isNoob(): " + e.getMessage());
			}
		}
		else
		{
			BJLogger.addLine("handleStrgNtfy received Event not understood: " + lvEvent);
		}
	}  // END handle_StrgNtfy()
	

	private boolean isNoob(Notice notice) throws Exception
	{
		// Not while the user is entering data.
		if (BJSettingsDB.enteringData())
			return BJConstants.booleanFalse;
		
		// If the Items sheet was already shown, we'll not post the Backup Assistant Sheet.
		if (ibDataSourceItems.sheetWasShown())
			return BJConstants.booleanFalse;

		int syncCode = BJSettingsDB.sharedPrefs().getSyncCode();
		if (syncCode != 1)
			return BJConstants.booleanFalse;

		// A user who already has items is not new.
		if (ibDataSourceItems.getArray().size() > 0)
			return BJConstants.booleanFalse;
		
		if (notice == null)
		{
			System.out.println("BJTblCntrlSets.setupSlctdStrgExceedsAvail() received null Notice: " + notice);
			return BJConstants.booleanFalse;
		}
		//
		if (notice.extras() <= 0)
		{
			System.out.println("BJTblCntrlSets.setupSlctdStrgExceedsAvail() received Notice w/o extras: " + notice);
			return BJConstants.booleanFalse;
		}
		//
		long lvTtlBytesSlctd = Conversions.extractLongFromDictObj(notice.extraValueForKey("totalBytesSelected"));
		
		// Anything selected means the user is not new.
		if (lvTtlBytesSlctd > 0)
			return BJConstants.booleanFalse;

		return BJConstants.booleanTrue;
	}  // END isNoob()
	

	private void setupSlctdStrgExceedsAvail(Notice notice) throws Exception
	{
		if (notice == null)
		{
			System.out.println("BJTblCntrlSets.setupSlctdStrgExceedsAvail() received null Notice: " + notice);
			return;
		}
		//
		if (notice.extras() <= 0)
		{
			System.out.println("BJTblCntrlSets.setupSlctdStrgExceedsAvail() received Notice w/o extras: " + notice);
			return;
		}
		//
		long lvTtlBytesSlctd = Conversions.extractLongFromDictObj(notice.extraValueForKey("totalBytesSelected"));
		enableExecuteBtnForSelectedStorage(lvTtlBytesSlctd);
	}  // END setupSlctdStrgExceedsAvail()
	

	/**
	 * Remembers the selected bytes and enables the Execute Now button only if the selection fits in the available storage
	 * and some item is enabled.
	 */
	private void enableExecuteBtnForSelectedStorage(long totalBytesSelected)
	{
		pastTotalBytesSelected = totalBytesSelected;

		long lvAvail = BJBEPricePlan.getAvailStorageBytes();
		
		// A selection exactly equal to the available bytes still counts as fitting. For example,
		// 5,000,000 selected against 5,000,000 available leaves Execute Now enabled.
		if (totalBytesSelected > lvAvail)
			ivSlctdStrgExceedsAvail = BJConstants.booleanTrue;
		else
			ivSlctdStrgExceedsAvail = BJConstants.booleanFalse;

		BJLogger.addTrace("strg.avail", "sel: " + totalBytesSelected + ", avail: " + lvAvail);

		// As a result of this data, set the Execute Now button enabled or dimmed.
		ibBtnExecuteNow.setEnabled(!ivSlctdStrgExceedsAvail && someItemsEnabled());
	}  // END enableExecuteBtnForSelectedStorage()


	//================================
	// Observe Process Control messages
	//================================
	private void addProcessControlNotifyObserver()
	{
		NSNotificationCenter lvNC = NSNotificationCenter.defaultCenter();
		// Listens for "mainPushStart" from any object on the default notification center.
		lvNC.addObserver(this, new NSSelector("handleProcessControlNtfy", new Class[]{NSNotification.class}), "mainPushStart", null);
	}  // END addProcessControlNotifyObserver()

    private void removeProcessControlNotifyObserver()
	{
	    BJDNC.removeObserver(this);
	}  // END removeProcessControlNotifyObserver()
	
    protected void handleProcessControlNtfy(NSNotification notification)
	{
        // The receipt is recorded before the name and object are validated.
        BJDNC.received(notification);

    	if (notification.name() == null){
    		BJLogger.addLine("handleProcessControlNtfy received null notification.name(): " + notification.name());
    		return;
    	}
    	if (notification.object() == null){
    		BJLogger.addLine("handleProcessControlNtfy received null notification.object(): " + notification.name());
    		return;
    	}
		
		String lvEvent = notification.name();
		// An unexpected name is only logged and does not stop the run that follows.
		if (!lvEvent.equals("mainPushStart"))
		{
		    BJLogger.addLine("handleProcessControlNtfy received Event not understood: " + lvEvent);
		}
		BJLogger.addLine("handleProcessControlNtfy received Event: " + lvEvent);
		// Runs the saved set with a null sender. A dirty window stops it with the must-be-saved
		// alert.
		pshExecuteNow(null);
	}  // END handleProcessControlNtfy
    

	//========================================
	// Observe Backup Process events.
	//========================================
	/**
	 * Registers for backup window events, which make this controller reload its backup set.
	 */
	public void addBUMasterNotifyObserver()
	{
		BJDNC.addNoticeHandler(this, "handleBUMasterNotifies", null, "BJBUWinEvent");
	}  // END addBUMasterNotifyObserver()
	
	
	private void removeBUMasterNotifyObserver()
	{
        BJDNC.removeObserver(this);
	}  // END removeBUMasterNotifyObserver()

	
    public void handleBUMasterNotifies(Object item)
	{
        Notice notice = BJDNC.receivedNotice(item);
        if (notice != null)
            handle_BUMasterNotifies(notice);
	}
    
	private void handle_BUMasterNotifies(Notice notice) {

        if (notice.name() == null){
            BJLogger.addLine("handleBUMasterNotifies received null notification.name(): " + notice);
            return;
        }
        if (notice.object() == null){
            BJLogger.addLine("handleBUMasterNotifies received null notification.object(): " + notice);
            return;
        }
        // Only notices whose object is "BJBUWinEvent" followed by this process's pid are handled.
        // An object that is not a String throws ClassCastException.
        if (!(((String)notice.object()).equals("BJBUWinEvent" + BJDNC.getPid()))){
            BJLogger.addLine("handleBUMasterNotifies received notification not understood: " + notice);
            return;
        }

		// The set may have been changed elsewhere, so reload it.
		loadSingleBackupSet();
		
	}  // END handleBUMasterNotifies()
	
	
	//
	// Inherited Methods
	//
	@Override
	protected void finalize() throws Throwable
	{
		// Remove observers for notifications.
		removeStrgNotifyObserver();
		// All three remove calls unregister this object from BJDNC.
		removeProcessControlNotifyObserver();
		removeBUMasterNotifyObserver();	
	
		super.finalize();
	}	// END finalize()
	
}  // END Class BJTblCntrlSets
