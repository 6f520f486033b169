/*
 * Runs the backup-set tab of the main window. It loads the single stored backup set, or creates a
 * default one for a new user, and copies its values into the checkboxes, finish-action popup, time
 * picker and weekday segmented control. Any edit marks the window dirty, which swaps Save/Cancel
 * in place of Execute until the user saves (controls written back to the set and disk) or cancels
 * (set reloaded). Notification handlers set up in awakeFromNib react to storage changes, a
 * "mainPushStart" request and main-window events. The shared state is the current set, its first
 * schedule, the dirty flag and the over-storage flag.
 */
package com.veldero.ib.bu;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSDatePicker;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSSegmentedControl;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSGregorianDate;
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
import com.bj5.sess.bu.LaunchAgentMgr;
import com.bj5.util.BJFilterFuncs;
import com.bj5.util.BJSchedFuncs;
import com.veldero.util.BJContinuumBuSetFuncs;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public class BJTblCntrlSets extends NSObject {

      private static final long serialVersionUID = 1L;


      
      
      /**
       * Button-box states passed to swapSaveCancel: no set (Execute disabled), a set shown
       * unedited (Execute may be enabled), and a set with unsaved edits (Save/Cancel shown).
       */
      private static final int SET_NONE      = 0;
        private static final int SET_SELECTED_CLEAN   = 1;
        private static final int SET_SELECTED_DIRTY   = 2;
        
        
        private static final boolean DEVMODE = false;
        /**
         * Created on first use in canMakeConfigChanges and reused after that, so the authorization
         * sheet's nib is loaded only once.
         */
        private BJWinCntrlSheetAuth ivOtltSheetAuthWinCntrl = null;
      
      
        
      
      private BJBU_TabViewCntrl ibTabViewController;
      private NSButton ibBtnPreview;
      private NSButton ibBtnExecuteNow;
      private NSButton ibBtnSave;
      private NSButton ibBtnCancel;
      private NSBox ibBoxPrvwExcute;
      private NSBox ibBoxSaveCncl;
      private BJTblCntrlItems ibDataSourceItems;
    private BJTblCntrlGlbFltrs ibDataSourceGlbFltrs;
      
      private NSPopUpButton ibOtltPopFinishAction;
      private NSDatePicker ibOtltDailyBackupTime;
      private NSButton ibOtltChkDoDailyBackup;
      private NSButton ibOtltChkDoSendEmail;
    private NSSegmentedControl ibOtltSgmntdWkly;

      private DateFormat ivDateFormat = new SimpleDateFormat("EEE, d MMM yyyy h:mm a");

      /**
       * True while the controls hold edits not yet written to the settings DB; Preview and Execute
       * refuse to run while it is set.
       */
      private boolean ivDirtyWindow = false;
      
      /**
       * The set shown in the tab; always the one at index 0 in the settings DB, or a newly created
       * default set.
       */
      private BJdbBackupSet ivBackupSet = null;
    /**
     * The set's first schedule. The time picker and the weekday segments read from and write to
     * this object.
     */
    private BJdbSchedule ivUserConfigurableSched = null;
    /**
     * Set by the time picker and weekday actions. When true, doTheSave replaces the set's whole
     * schedule vector with just this one schedule, instead of putting it back at index 0.
     */
    private boolean ivUserDidChangeSched = false;
    /**
     * True when selected bytes exceed the price plan's available bytes. swapSaveCancel also reads
     * it, so Execute stays disabled after later state swaps.
     */
    private boolean ivSlctdStrgExceedsAvail = false;
      
      /*
       * --------------------------------------------
       * Methods Called by NIB
       * --------------------------------------------
       */
      
      // CALLED AUTOMATICALLY BY JAVA BRIDGE
      public void awakeFromNib() 
    {
        // All three registrations stay in place until finalize removes them.
        addStrgNotifyObserver();
        addProcessControlNotifyObserver();
        addBUMasterNotifyObserver();
        
    }
    
      /**
       * Must run before the tab is shown: it loads the set into the controls first, so the scan
       * reset below works on the items the data source has just received.
       */
      protected void prepareForDisplay()
    {
        loadSingleBackupSet();
        
        //reset the scan status of all items
        resetScanStatusForAllItems();
        
          //setup the box windows:
        ibBoxPrvwExcute.setTitlePosition(NSBox.NoTitle);
            ibBoxPrvwExcute.setBorderType(NSBox.NoBorder);
            ibBoxSaveCncl.setTitlePosition(NSBox.NoTitle);
            ibBoxSaveCncl.setBorderType(NSBox.NoBorder);
            
    }
        
        
        /**
         * Rebuilds every control from stored data and discards any unsaved edits. Save, Cancel and
         * main-window notices call it, so it ends with the window clean.
         */
        private void loadSingleBackupSet()
    {
        //deselect all
        ibDataSourceItems.deselectAllRows();
        // Cleared first so that no row selection from the previous set survives a reload.
        ibDataSourceGlbFltrs.deselectAllRows();

        // Setup backup set
        Vector<BJdbBackupSet> lvBJSetVect = BJSettingsDB.sharedInstance().getAllBUSets();
        
        // If there is at least one backup set retrieve it and fill this location
        if (lvBJSetVect != null && lvBJSetVect.size() > 0)
        {
            // Only index 0 is ever used, so this tab works on exactly one backup set.
            this.ivBackupSet = BJSettingsDB.sharedInstance().selectSingleBUSet(0); // set to static 0 value
        }
        
        // If this is a NEW USER then create a default backup Set
        if (ivBackupSet == null)
        {
          // In this mode a failure to build the set is fatal: the alert is followed by terminate,
          // and the return keeps the rest of this method from running on a null set.
          if (BJConfig.isTMAware())
          {
            ivBackupSet = BJContinuumBuSetFuncs.createOnTheFlyBuSet();
            if (this.ivBackupSet == null)
            {
              String lvMsg = "An error occurred while attempting to create " + BJConstants.appName() 
                    + "'s backup configuration.  " 
                    + BJConstants.bjkPleasePhoneOrContactSupportToReportProblem() + "\n\n"
                    + BJConstants.appName() + " will now Quit.";
              
              NSSystem.log(lvMsg);
              BJLogger.addLine(lvMsg);
              NSAlertPanel.runCriticalAlert("Setup Error", lvMsg, "Ok", null, null);
              
              NSApplication.sharedApplication().terminate(this);
              
              return;
            }
          }
          else
          {
            // Returns null if the database insert or the disk save fails. The null is handled
            // below by disabling Preview and Execute.
            ivBackupSet = createDfltBackupSet();
          }
        }
        /*******************************
        * *****************************
        * MAIN LOGIC BELOW
        * *****************************
        * *****************************
        */

        if (ivBackupSet != null)
        {
          //if there is a valid bu set .. send enabled for preview/execute:
            swapSaveCancel(SET_SELECTED_CLEAN);
        }
        else
        {// send DISABLED FOR PREVIEW / EXECUTE:
            // With no set, none of the steps below can read values, so the method stops here and
            // leaves the controls as they were.
            swapSaveCancel(SET_NONE);
            return;
        }
      
        // Backup Set - Do Daily Backup
        if (ivBackupSet.getDeferAutoExec())
        {
            ibOtltChkDoDailyBackup.setState(NSCell.OffState);
        }
        else
        {
            ibOtltChkDoDailyBackup.setState(NSCell.OnState);
        }
        // Greys out the time picker and weekday segments when daily backup is off, so they match
        // the checkbox right after loading.
        enDisableSchedFields((ibOtltChkDoDailyBackup.state() == NSCell.OnState));

        // Backup Set - Do Send Email
        if (ivBackupSet.getDoSendEmail())
        {
            ibOtltChkDoSendEmail.setState(NSCell.OnState);
        }
        else
        {
            ibOtltChkDoSendEmail.setState(NSCell.OffState);
        }


      // Trace-only logging of the set's items, written before and after the controls are filled.
      debug_TraceBackupSet("early");
      

        // Backup Set - Finish Action
        // Pre-Condition : List of menu items should already be added via NIB
        ibOtltPopFinishAction.selectItemAtIndex(ibOtltPopFinishAction.indexOfItemWithTag(ivBackupSet.getFinishAction()));

        // Backup Set - Daily Backup Time (user configurable schedule)
        ivUserConfigurableSched = ivBackupSet.getScheds().firstElement();

        // Daily Backup Time
        GregorianCalendar lvGregCal = ivUserConfigurableSched.getStartDateTime();
        int lvYear   = lvGregCal.get(GregorianCalendar.YEAR);
        // GregorianCalendar months start at 0 while NSGregorianDate expects 1 to 12, so March (2)
        // becomes 3.
        int lvMonth   = lvGregCal.get(GregorianCalendar.MONTH) + 1;
        int lvDay     = lvGregCal.get(GregorianCalendar.DATE);
        int lvHour = lvGregCal.get(GregorianCalendar.HOUR_OF_DAY);
        int lvMinute = lvGregCal.get(GregorianCalendar.MINUTE);
        // Seconds are forced to 0 and the default time zone is used, so the picker shows only the
        // stored wall-clock hour and minute.
        NSGregorianDate lvGregDate = new NSGregorianDate(lvYear, lvMonth, lvDay, lvHour, lvMinute, 0, NSTimeZone.defaultTimeZone());
        ibOtltDailyBackupTime.setDateValue(lvGregDate);

      // Sched - Weekly Segmented
        ivUserDidChangeSched = false; // initial state (neither time nor segmented controls have changed)
        // Segment order is Sunday at index 0 through Saturday at index 6; doTheSave reads the
        // segments back with the same indices.
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getSun(), 0);
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getMon(), 1);
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getTue(), 2);
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getWed(), 3);
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getThu(), 4);
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getFri(), 5);
        ibOtltSgmntdWkly.setSelected(ivUserConfigurableSched.getSat(), 6);

        // Backup Set - Backup Items and Items Tbl view
      ibDataSourceItems.mainSetsTableDidChange(this.ivBackupSet);
        
        // Backup Set - Global Filters
      ibDataSourceGlbFltrs.mainSetsTableDidChange(this.ivBackupSet);
      
        // Posted with no object or userInfo; it only tells listeners that the list contents have
        // been replaced.
        NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
      
        ibDataSourceItems.forceTableReload();
    
        // Always reset window's dirty state to false since this window and its tabs *should* display
        // values queried from the database (saved, non-edited values).
        setDirtyWindow(false);
        debug_TraceBackupSet("end");
    }


      /**
       * Writes each item's full path, whether its relative path type is
       * RLTVPATH_TIMEMACHINE_LATEST, and its fully resolved path under the "tbl.backupset" trace
       * module. An empty item list is logged as an exception, but the loop still runs with nothing
       * to print.
       */
      private void debug_TraceBackupSet(String label)
  {
    String MOD = "tbl.backupset";

    BJLogger.addTrace(MOD, "---------- " + label);
    BJLogger.addTrace(MOD, "ivBackupSet: ");
    if (this.ivBackupSet == null) { return; }
    
    Vector<BJdbBUItem> items = ivBackupSet.getBUItems();
    if (items == null)
    {
      BJLogger.addTrace(MOD, " items: null");
      return;
    }
    else if (items.size() == 0)
    {
      BJLogger.addException(new Exception("#####"), "The getBUItems() is empty");
    }
    
    Iterator<BJdbBUItem> it = items.iterator();
    while(it.hasNext())
    {
      BJdbBUItem buItem = it.next();
      
      boolean tmRel = buItem.getRltvPathType() == BJdbBUItem.RLTVPATH_TIMEMACHINE_LATEST;
      String resolvedPath = BJContinuumBuSetFuncs.fullyResolvedPathForItem(buItem);
      
      BJLogger.addTrace(MOD, " path: " + buItem.getFullPath());
      BJLogger.addTrace(MOD, "   TM: " + tmRel + " : " + resolvedPath);
    }
  }

      /**
       * The single place where edit state changes: it also tells BJSettingsDB whether data is
       * being entered and sets the window's edited mark. Only a true value swaps the buttons;
       * callers that pass false must restore the clean layout themselves, as loadSingleBackupSet
       * does.
       */
      public void setDirtyWindow(boolean pIsDirty)
    {
          this.ivDirtyWindow = pIsDirty;
          
          //notify BJSettingsDB that data is being entered or not
          BJSettingsDB.setEnteringData(this.ivDirtyWindow);
          
          if(this.ivDirtyWindow) { swapSaveCancel(SET_SELECTED_DIRTY); }
          ibTabViewController.window().setDocumentEdited(this.ivDirtyWindow);  // for NSWindow
      }
      
      /**
       * The time picker and weekday segments are enabled or disabled together, always following
       * the daily-backup checkbox.
       */
      private void enDisableSchedFields(boolean pEnable) {
          ibOtltDailyBackupTime.setEnabled(pEnable);
          ibOtltSgmntdWkly.setEnabled(pEnable);
      }
      
      /*
       * --------------------------------------------
       * Private 'Non-NIB Connected' Methods
       * --------------------------------------------
       */
      private void swapSaveCancel(int pSetState)
    {
        boolean lvShowSaveCancel;
        boolean lvEnablePreviewExecute;
        
        if (pSetState == SET_NONE)
        {
            lvShowSaveCancel     = false;
            lvEnablePreviewExecute = false;
        }
        else if (pSetState == SET_SELECTED_CLEAN)
        {
            lvShowSaveCancel     = false;
            lvEnablePreviewExecute = true;
        }
        else if (pSetState == SET_SELECTED_DIRTY)
        {
            lvShowSaveCancel     = true;
            lvEnablePreviewExecute = false;
        }
        else
        {
            BJLogger.addLine("Illegal state passed to ConfigBUSets.swapSaveCancel(): " + pSetState);
            lvShowSaveCancel     = false;
            lvEnablePreviewExecute = false;
        }
        // Swap in save and cancel (from preview and execute)
        if (lvShowSaveCancel)
        {
            // remove preview AND execute
            ibBtnPreview.removeFromSuperview();
            ibBtnExecuteNow.removeFromSuperview();
            
            // add save and cancel to sub-view
            ibBoxSaveCncl.addSubview(ibBtnCancel);
            ibBoxSaveCncl.addSubview(ibBtnSave);
            
            // re-add the box to its superview so it is drawn on top
            NSView lvView = ibBoxSaveCncl.superview ();
            ibBoxSaveCncl.removeFromSuperviewWithoutNeedingDisplay ();
            lvView.addSubview(ibBoxSaveCncl);
        }
        
        else    // swap in preview or execute
        {
            // remove save and cancel from sub-view
            ibBtnCancel.removeFromSuperview();
            ibBtnSave.removeFromSuperview();
            
            // Preview is turned off in every non-dirty state; only Execute is added back to the
            // box below.
            ibBtnPreview.setEnabled(false);
            ibBtnExecuteNow.setEnabled(lvEnablePreviewExecute && !ivSlctdStrgExceedsAvail && ibDataSourceItems.someItemsEnabled());
            
            // add EXECUTE BACK to main box view
            ibBoxPrvwExcute.addSubview(ibBtnExecuteNow);
            
            // re-add the box to its superview so it is drawn on top
            NSView lvView = ibBoxPrvwExcute.superview ();
            ibBoxPrvwExcute.removeFromSuperviewWithoutNeedingDisplay ();
            lvView.addSubview(ibBoxPrvwExcute);
            
        }
        
    }
    
    public boolean getDirtyWindow() { return ivDirtyWindow; }

    /**
     * Asks about unsaved edits before closing. Save writes through pshSave; Don't Save goes
     * through pshCancel, which reloads stored values; either way the window may close. Cancel
     * returns false so the window stays open. When the window is clean it always returns true.
     */
    public boolean canWindowClose()
    {
        if (ivDirtyWindow)
        {
            int lvReturn = NSAlertPanel.runAlert("Close", 
                                    "Save changes to " + this.ivBackupSet.getName() + "?",
                                    "Save",
                                    "Don't Save",
                                    "Cancel");
            if (lvReturn == NSPanel.AlertDefaultReturn)
            {
                pshSave(null);
                return true;
            }
            else if (lvReturn == NSPanel.AlertAlternateReturn)
            {
                pshCancel(null);
                return true;
            }
            return false;
            
        }
        else
        {
            return true;
        }
    }

    public NSWindow getMainWindow() { return ibTabViewController.window(); }

    /*
     * --------------------------------------------
     * Main 'NIB Connected' Methods
     * --------------------------------------------
     */
    // This single window (View) has OUTLETS and receives ACTIONS
    // It is the 'controller for the Backup Set tab'.
      
      public void pshSave(NSButton sender)
      {
          // Window-level defaults are stored first, then the controls are written to the set, and
          // then the set is reloaded so the controls show what was actually stored.
          ibTabViewController.saveToDefaults();
            doTheSave();
            loadSingleBackupSet();
      }
      
      public void pshCancel(NSButton sender)
    {
          // Discarding edits simply means reloading the set from the settings DB.
          ibTabViewController.saveToDefaults();
            loadSingleBackupSet();
      }
      
    public void pshPreview(NSButton sender)
    {
          ibTabViewController.saveToDefaults();
        // Preview reads the stored set, so unsaved edits in the controls would not be used; the
        // action is refused until they are saved.
        if(ivDirtyWindow)
        {
          // Since window is in user edit mode, state of the backup set DB not accurate, so return (do nothing, really)
            NSAlertPanel.runCriticalAlert("Error", "This backup set must be saved first.", null, null, null);
            return;
        }
        
        BJBUPrimer lvPrimer = new BJBUPrimer();
        // A false return only triggers the alert; the details are left to the primer's own
        // logging.
        if (!lvPrimer.startPreview(this.ivBackupSet, true))
        {
            NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Preview this Backup Set (see log for details).", null, null, null);
        }
      }
      
        public void pshExecuteNow(NSButton sender)
    {
          ibTabViewController.saveToDefaults();
        if (this.ivDirtyWindow)
        {
          // Since window is in user edit mode, state of the backup set DB not accurate, so return (do nothing, really)
            NSAlertPanel.runCriticalAlert("Error", "This backup set must be saved first.", null, null, null);
            return;
        }

        BJBUPrimer lvPrimer = new BJBUPrimer();
        // As with Preview, a false result only produces an alert pointing to the log.
        if (!lvPrimer.startBackup(this.ivBackupSet, true, true))
        {
            NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Execute this Backup Set (see log for details).", null, null, null);
        }
      }
      
      /*
       * --------------------------------------------
       * Delegate Methods - 'NIB Connected' Methods
       * --------------------------------------------
       */
    protected boolean canMakeConfigChanges(NSControl pSender, int pActionType)
    {
      try
      {
        BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
        if (lvPrefs == null)
        {
          BJLogger.addLine("Could not read Preferences when preparing Authorization window.");
          return false;
        }
        
          if (this.ivOtltSheetAuthWinCntrl == null)
            {
              // Create ivAuthWinCntrl for first time
            String lvNibName = "BUAuthSheet";
              this.ivOtltSheetAuthWinCntrl = new BJWinCntrlSheetAuth(lvNibName);
            }
            
            // determine if prompt is needed DEPENDING UPON SPECIFICS
            if (!this.ivOtltSheetAuthWinCntrl.needsToPromptUser(pActionType, lvPrefs.getAccAcctID(), lvPrefs.getAccCompID(), lvPrefs.getAccCompIDPswd()))
            {
                return true;
            }
            
            // Run modal runs for the window and returns the code entered by the user
            int lvResult = 0;
        lvResult = NSApplication.sharedApplication().runModalForWindow (this.ivOtltSheetAuthWinCntrl.window());
            // Closed right after the modal session ends, whatever the result, so the reused
            // controller starts hidden the next time.
            this.ivOtltSheetAuthWinCntrl.close();

            if(lvResult != NSApplication.RunAbortedResponse)
            {
                return true;
            }
            return false;
      }
      catch (Exception e)
      {
        BJLogger.addLine("An exception occurred checking if authorization is required to make configuration changes: " + e.getMessage());
        return false;
      }
    }

      /**
       * Only the enabled state of the schedule fields changes here; ivUserDidChangeSched is not
       * set, so a save keeps the schedule at index 0 in place.
       */
      public void ibActClkAutoDailyBackup(NSButton sender)
    {
        enDisableSchedFields((ibOtltChkDoDailyBackup.state() == NSCell.OnState)); // greys time fields, as appropriate
        setDirtyWindow(true);
      }
      
      public void ibActClkDoSendEmail(NSButton sender)
    {
        setDirtyWindow(true);
      }
      
      public void ibActPickBackupTime(NSDatePicker pPicker)
    {
        ivUserDidChangeSched = true;
        setDirtyWindow(true);
      }
      
      public void ibActPickFinishAction(NSPopUpButton sender)
    {
        // Picking the tag that is already stored does not mark the window dirty, but it also does
        // not clear earlier edits.
        if (sender.selectedTag() != ivBackupSet.getFinishAction())
        {
          setDirtyWindow(true);
        }
      }
    
    public void ibActClkSgmntdWkly(NSSegmentedControl sender)
    {
        ivUserDidChangeSched = true;
        setDirtyWindow(true);
    }
    
      /*
       * --------------------------------------------
       * Private Methods and Handle SaveCancel Notifications
       * --------------------------------------------
       */
      
      private BJdbBackupSet createDfltBackupSet()
    {
          ibTabViewController.saveToDefaults();
        
        short lvNextSetUnique = 1;
        BJdbBackupSet lvBUSet = new BJdbBackupSet(lvNextSetUnique, BJConstants.appName());


        // create BJdbBUItems corresponding to system's "home" directory
        short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
        BJdbBUItem lvBUItem = new BJdbBUItem(lvNextItemUnique, BJUserDataDirs.sharedInstance().getUserHomeFolder());
        try {
              // If the alias cannot be made, the failure is only logged; the home-folder item is
              // still added without an alias.
              lvBUItem.setAliasRefBlob(ibDataSourceItems.generateAliasForFile(BJUserDataDirs.sharedInstance().getUserHomeFolder()));
        }
        catch (IOException e) {
            BJLogger.addLine("Alias Reference could not be established for " + lvBUItem.getFullPath() + ".  Error: " + e.getMessage());
        }

        Vector<BJdbBUItem> lvItemVect = null;
        lvItemVect = lvBUSet.getBUItems();
        if (lvItemVect == null) {
            lvItemVect = new Vector<BJdbBUItem>();
        }
        lvItemVect.add(lvBUItem);
        lvBUSet.setBUItems(lvItemVect);

        
        // create BJdbFilters corresponding to default filter selections
        BJSettingsDB.sharedInstance().setFilters(BJFilterFuncs.defaultFilters());

        // Copies the preference that doTheSave updates, so a new set inherits the user's last
        // email choice.
        lvBUSet.setDoSendEmail(BJSettingsDB.sharedPrefs().getSendSessEmails());
        lvBUSet.setFinishAction(BJdbBackupSet.FNSHQUIT);
        lvBUSet.setDeferAutoExec(false);

        // create BJSchedule
        BJdbSchedule lvSched = new BJdbSchedule();
        lvSched.setType(2);
        lvSched.setEveryNum(1);
        lvSched.setEveryType(0);
        
        lvSched.setMon(true);
        lvSched.setTue(true);
        lvSched.setWed(true);
        lvSched.setThu(true);
        lvSched.setFri(true);
        
        // Weekend days are turned on for Continuum and for special version id 3; in every other
        // case the schedule runs Monday to Friday only.
        if (BJConfig.isContinuum())
        {
          lvSched.setSat(true);
          lvSched.setSun(true);
        }
        else if (BJConfig.bjkSpecialVersionId() == 3)
        {
          lvSched.setSat(true);
          lvSched.setSun(true);
        }
        else
        {
          lvSched.setSat(false);
          lvSched.setSun(false);
        }
        
        if (BJConfig.isContinuum()) {
          lvSched.setStartDateTime(BJSchedFuncs.generateContinuumDateTime());
        } else {
            // Spreads default start times across the 6-to-17 hour range instead of giving every
            // new user the same hour.
            lvSched.setStartDateTime(BJSchedFuncs.generateRandomDateTime(6, 17)); // generate time between 6am and 5pm
        }
        // save added schedule
        Vector<BJdbSchedule> lvSchedVect = null;
        lvSchedVect = lvBUSet.getScheds();
        if (lvSchedVect == null) {
            lvSchedVect = new Vector<BJdbSchedule>();
        }
        lvSchedVect.add(lvSched);
        lvBUSet.setScheds(lvSchedVect);

        // set next_exec_ts
        lvBUSet.recalcNextExecTS(); // relies on schedule

        if (!BJSettingsDB.sharedInstance().insertSingleBUSet(lvBUSet))
        {
            BJLogger.addLine("Error creating new Backup Set.");
            NSAlertPanel.runCriticalAlert("Error", "Error creating new Backup Set.", null, null, null);
            return null;
        }

        
        if (!BJSettingsDB.saveToDisk())
        {
            BJLogger.addLine("Preferences could not be saved to disk.");
            NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
            return null;
        }

        
        // set latest window updated state: false
        this.setDirtyWindow(false);
        return lvBUSet;
        
    }

    public BJdbBackupSet getCurrentSet() { return ivBackupSet; }
      
      /**
       * Writes every control back into ivBackupSet and the shared prefs, then recomputes the next
       * run, updates the launch agent, and saves to disk. On success it clears the dirty flag,
       * resets the backup timer and exports the crontab. If the disk save fails, those last steps
       * are skipped after the alert.
       */
      private void doTheSave()
    {
        // Backup Set - Backup Items and Items Tbl view
        ivBackupSet.setBUItems(ibDataSourceItems.getArray());

        // The stored byte total is taken from the items just copied from the table, so it matches
        // what is being saved.
        BJSettingsDB.sharedPrefs().setSlctdBytes(totalSelectedBytes(this.ivBackupSet.getBUItems()));

        BJSettingsDB.sharedInstance().setFilters(ibDataSourceGlbFltrs.getArray());


        // Backup Set - Do Daily Backup
        boolean isScheduledExec = ( ibOtltChkDoDailyBackup.state() == NSCell.OnState );
        // The set stores the opposite of the checkbox: a checked daily backup means automatic
        // execution is not deferred.
        ivBackupSet.setDeferAutoExec(!isScheduledExec);

        // Backup Set - Do Send Email
        ivBackupSet.setDoSendEmail((ibOtltChkDoSendEmail.state() == NSCell.OnState));

        // Store default sendEmail in the prefs
        BJSettingsDB.sharedPrefs().setSendSessEmails(ivBackupSet.getDoSendEmail());

        // Backup Set - Finish Action
        ivBackupSet.setFinishAction(ibOtltPopFinishAction.selectedTag());

        // Backup Set - Backup Time
        // copy over the daily time values to db schedule:
        NSDate lvNSDate = ibOtltDailyBackupTime.dateValue();
        // Wraps the picker's date with zero offset only so that its hour and minute can be read.
        NSGregorianDate lvNSGregDate = new NSGregorianDate(0.0, lvNSDate);
        int lvHour = lvNSGregDate.hourOfDay();
        int lvMinute = lvNSGregDate.minuteOfHour();
        
        GregorianCalendar lvCurDateTime = ivUserConfigurableSched.getStartDateTime();
        lvCurDateTime.set(GregorianCalendar.HOUR_OF_DAY, lvHour);
        lvCurDateTime.set(GregorianCalendar.MINUTE, lvMinute);
        lvCurDateTime.set(GregorianCalendar.SECOND, 0);
        lvCurDateTime.set(GregorianCalendar.MILLISECOND, 0);
        // Keeps the stored date but moves it 8 days earlier. For example, a start at 09:15 with
        // the picker at 14:30 becomes 14:30:00.000 eight days before the old date. This keeps the
        // start in the past, so no weekday is skipped before the first run.
        lvCurDateTime.add(GregorianCalendar.DATE, -8 ); // move start date back more than a week
        ivUserConfigurableSched.setStartDateTime(lvCurDateTime);

        // Backup Set - Sched - Weekly
        ivUserConfigurableSched.setSun(ibOtltSgmntdWkly.isSelected(0));
        ivUserConfigurableSched.setMon(ibOtltSgmntdWkly.isSelected(1));
        ivUserConfigurableSched.setTue(ibOtltSgmntdWkly.isSelected(2));
        ivUserConfigurableSched.setWed(ibOtltSgmntdWkly.isSelected(3));
        ivUserConfigurableSched.setThu(ibOtltSgmntdWkly.isSelected(4));
        ivUserConfigurableSched.setFri(ibOtltSgmntdWkly.isSelected(5));
        ivUserConfigurableSched.setSat(ibOtltSgmntdWkly.isSelected(6));
        
        // clear and re-save new schedule
        if (ivUserDidChangeSched) {
            Vector<BJdbSchedule> lvSchedVect = null;
            lvSchedVect = new  Vector<BJdbSchedule>();
            // The new vector holds only this schedule, so any other schedules the set had are
            // dropped.
            lvSchedVect.add(ivUserConfigurableSched);
            ivBackupSet.setScheds(lvSchedVect);
        } else {
            // ivUserConfigurableSched was taken from index 0, so this puts the same, now modified,
            // object back in place.
            ivBackupSet.getScheds().setElementAt(ivUserConfigurableSched, 0);
        }

        // set next_exec_ts
        ivBackupSet.recalcNextExecTS(); // relies on schedule

        // Runs after recalcNextExecTS so the agent is managed against the updated schedule, and
        // before the disk save.
        LaunchAgentMgr mgr = new LaunchAgentMgr();
        mgr.manageAgent();

        // save to disk
        if (!BJSettingsDB.saveToDisk())
        {
          BJLogger.addLine("Preferences could not be saved to disk.");
            NSAlertPanel.runCriticalAlert("Error", "The new settings could not be saved to disk.", null, null, null);
        return;
        }
        
      // Reached only when the disk save succeeded, so a failed save leaves the window marked as
      // edited.
      setDirtyWindow(false);

        // Set new backup time 
      BJBackupTimer.sharedInstance().resetTimer();

      // export crontab
      BJAppDelegate.sharedInstance().exportCronTab();
      
    }
    
      
      /**
       * Linear search that skips null entries and returns the first item with the given unique id,
       * or null when none matches.
       */
      private BJdbBUItem findMatchingOldBuItem(Vector<BJdbBUItem> lvOrigBuItems, int lvItemUnique)
    {
        for (BJdbBUItem item : lvOrigBuItems) {
            if (item == null) continue;
            if (item.getUniqueId() == lvItemUnique) return item;
        }
        return null;
    }

      /**
       * Adds up each item's selected storage as reported by BJContinuumBuSetFuncs; an empty vector
       * gives 0, and a null vector throws when its iterator is requested.
       */
      private long totalSelectedBytes(Vector<BJdbBUItem> pItemsVect)
    {
          long lvTotalBytesOfAllItems = 0;
          Iterator<BJdbBUItem> lvIterator = pItemsVect.iterator();
          BJdbBUItem lvBUItem = null;
          while(lvIterator.hasNext())
        {
            lvBUItem = lvIterator.next();
              lvTotalBytesOfAllItems += BJContinuumBuSetFuncs.selectedStorageForItem(lvBUItem);
          }
        return lvTotalBytesOfAllItems;
      }
      
      
      
      
    
    /*
     * Window Delegate sheetDidEnd Methods:
     */
     public void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo)
    {
        // No return code gets special handling; every code falls through to default.
        switch (returnCode)
        {
            default:
                break;
        }
        
    }
    
     public void sheetDidDismiss(NSWindow sheet, int returnCode, Object contextInfo)
    {
        // receives window's return code saved with endSheet method
        switch (returnCode)
        {
            // Codes -2 to 1 are accepted silently; any other code is logged and otherwise ignored.
            case -2:
            case -1:
            case 0:
            case 1:
                break;
            default:
                BJLogger.addLine("configBUSets.sheetDidDismiss() " + "default CASE statement!!!");
                break;
        }
        
    }
    
    
      
    /**
     * Sets scan status 0 on each item currently in the items data source, so earlier scan results
     * do not carry over into this display.
     */
    private void resetScanStatusForAllItems()
    {
        // reset the scan status of all items
        Vector<BJdbBUItem> lvItemVect = ibDataSourceItems.getArray();
        BJdbBUItem lvCurItem = null;
        for (Iterator lvIter = lvItemVect.iterator(); lvIter.hasNext(); ) {
            lvCurItem = (BJdbBUItem) lvIter.next();
            lvCurItem.setScanStatus(0);
        }
    }
    
    
    /*
* -------------------------------------------------
* Storage change notification listener
* -------------------------------------------------
*/
      private void addStrgNotifyObserver()
    {
        // Receives only notices posted under the "StrgEvent" name; the handler also checks the
        // process id.
        BJDNC.addNoticeHandler(this, "handleStrgNtfy", null, "StrgEvent");
    }
    
      private void removeStrgNotifyObserver()
    {
        BJDNC.removeObserver(this);
    }
    
    public void handleStrgNtfy(Object item)
    {
        // Returns null for input it cannot turn into a Notice, and such input is dropped here.
        Notice notice = BJDNC.receivedNotice(item);
        if (notice != null) {
            handle_StrgNtfy(notice);
        }
    }

    /**
     * Accepts only notices whose object equals "StrgEvent" plus this process's id, such as
     * "StrgEvent412" for pid 412. Of those, only the "slctdStrgChange" event is handled. An
     * exception from the storage check is logged and the items table is reloaded anyway.
     */
    private void handle_StrgNtfy(Notice notice)
    {
        if (notice.name () == null) {
            BJLogger.addLine("handleStrgNtfy received null notification.name(): " + notice);
            return;
        }
        else if (notice.object() == null) {
            BJLogger.addLine("handleStrgNtfy received null notification.object(): " + notice);
            return;
        }
      else if (!((String)notice.object()).equals( "StrgEvent" + BJDNC.getPid() ))
        {
            BJLogger.addLine("handleStrgNtfy received notification not understood: " + notice );
            return;
        }

        String lvEvent = notice.name();
      if ( lvEvent.equals("slctdStrgChange") )
      {
        try { storageDidChange(notice); }
          catch (Exception e) {
                BJLogger.addLine("BJTblCntrlSets.handleStrgNtfy exception in " 
                        + "setupSlctdStrgExceedsAvail(): " + e.getMessage());
            }
            ibDataSourceItems.forceTableReload();  //refresh the items table after selected storage has changed
      }
      else
      {
            BJLogger.addLine("handleStrgNtfy received Event not understood: " + lvEvent );
      }
    }
      
    /**
     * Reads the "totalBytesSelected" extra and hands it to the check that matches the price plan.
     * A null notice, or one with no extras, is printed to standard output and ignored.
     */
    private void storageDidChange(Notice notice) throws Exception
  {
    String MOD = "strg.avail";
    BJLogger.addTrace(MOD, "storageDidChange: " + notice);
    
        if (notice == null)
    {
            System.out.println("BJTblCntrlSets.storageDidChange() " 
                    + "received null userInfo dict: " + notice);
            return;
        }
        else if (notice.extras() <= 0)
    {
            System.out.println("BJTblCntrlSets.storageDidChange() " 
                    + "received EMPTY userInfo dict: " + notice);
            return;
        }
        long lvTtlBytesSlctd = Conversions.extractLongFromDictObj(
                notice.extraValueForKey("totalBytesSelected"));
        
        if (BJBEPricePlan.isLimitedByStoredSize())
        {
          storageDidChange_Stored();
        }
        else
        {
          storageDidChange_Selected(lvTtlBytesSlctd);
        }
    
  }

    /**
     * For plans limited by stored size, Execute depends only on whether some item is enabled; the
     * over-storage flag is left as it was.
     */
    private void storageDidChange_Stored() throws Exception
  {
    ibBtnExecuteNow.setEnabled(ibDataSourceItems.someItemsEnabled());
  }

  /**
   * Compares selected bytes with the plan's available bytes. For example, 5,000 selected against
   * 4,000 available sets the flag and disables Execute, while 4,000 against 4,000 does not,
   * because only a strictly larger selection counts.
   */
  private void storageDidChange_Selected(long lvTtlBytesSlctd) throws Exception
  {
    String MOD = "strg.avail";
        
      long lvAvail = BJBEPricePlan.getAvailStorageBytes();
        
        //COUNT TOTAL BYTES SELECTED             VS. BYTES AVAILABLE
      if (lvTtlBytesSlctd > lvAvail)
    {
            ivSlctdStrgExceedsAvail = true;
        } else {
            ivSlctdStrgExceedsAvail = false;
        }
      
        BJLogger.addTrace(MOD, "sel: " + lvTtlBytesSlctd + ", avail: " + lvAvail);
        ibBtnExecuteNow.setEnabled((!ivSlctdStrgExceedsAvail) && 
                                    ibDataSourceItems.someItemsEnabled());
      
    }
    
    
    
/**
* =====================================
*  
* BU PROCESS NTFY LISTENER
*  
*/
    
    private void addProcessControlNotifyObserver()
    {
          NSNotificationCenter lvNC = NSNotificationCenter.defaultCenter();
          // Registered directly with the default NSNotificationCenter for "mainPushStart", unlike
          // the two BJDNC notice handlers.
          lvNC.addObserver(this, new NSSelector("handleProcessControlNtfy",new Class[]{NSNotification.class}), "mainPushStart", null);
          
    }
    
      private void removeProcessControlNotifyObserver()
    {
        BJDNC.removeObserver(this);
    }
    
    /**
     * After the null name and object checks, a wrong event name is only logged; pshExecuteNow runs
     * in both cases, and it still refuses while the window is dirty.
     */
    protected void handleProcessControlNtfy(NSNotification notification)
    {
      BJDNC.received(notification);
      
        if (notification.name () == null) {
            BJLogger.addLine("handleProcessControlNtfy received null notification.name(): "
                + notification.name());
            return;
        }
        else if (notification.object() == null) {
            BJLogger.addLine("handleProcessControlNtfy received null notification.object(): "
                + notification.name());
            return;
        }
        
        
        // --
        String lvEvent = notification.name();
        if (!lvEvent.equals("mainPushStart"))
        {
            BJLogger.addLine("handleProcessControlNtfy received Event not understood: " + lvEvent );
        }
        BJLogger.addLine("handleProcessControlNtfy received Event: " + lvEvent );
        
        pshExecuteNow(null);
    }
    
    
    
/**
* ======================================
*  
* Backup MAIN WINDOW NOTIFY LISTENER
*  
*/
    
    public void addBUMasterNotifyObserver()
    {
      // Listens for main-window notices; the handler accepts only those whose object carries this
      // process's id.
      BJDNC.addNoticeHandler(this, "handleBUMasterNotifies", null, "BJBUWinEvent");
    }
    
      private void removeBUMasterNotifyObserver()
    {
        BJDNC.removeObserver(this);
    }
    
    public void handleBUMasterNotifies(Object item)
    {
        Notice notice = BJDNC.receivedNotice(item);
        if (notice != null) {
            handle_BUMasterNotifies(notice);
        }
    }

    /**
     * After the same name, object and process-id checks as the storage handler, it reloads the
     * set. Reloading overwrites any unsaved edits in the controls and clears the dirty flag.
     */
    private void handle_BUMasterNotifies(Notice notice)
    {
        if (notice.name () == null) {
            BJLogger.addLine("handleBUMasterNotifies received null notification.name(): "
                + notice);
            return;
        }
        else if (notice.object() == null) {
            BJLogger.addLine("handleBUMasterNotifies received null notification.object(): "
                + notice);
            return;
        }
      else if (!((String)notice.object()).equals( "BJBUWinEvent" + BJDNC.getPid() ))
        {
            BJLogger.addLine("handleBUMasterNotifies received notification not understood: " + notice );
            return;
        }
        
        loadSingleBackupSet();
    }    
    
    
    /**
     * Unregisters the observers set up in awakeFromNib when the object is collected, then lets
     * NSObject finish its own cleanup.
     */
    protected void finalize() throws Throwable
  {
        removeStrgNotifyObserver();
          removeProcessControlNotifyObserver();
          removeBUMasterNotifyObserver();
        
        super.finalize();
      } //end of finalize() method
      
    
      
      
} //end of class BJTblCntrlSets
