/*
 * Drives the catalog maintenance window. A highlight handler picks the action and records whether
 * it needs a list item or a delete date, and resetDisplay then enables Start only when those needs
 * are met. Start hands delete, verify and rebuild to a background BJPauseStopper thread, while
 * compact first asks for a copy folder through a save sheet and then runs on the main thread in
 * savePanelDidEnd. Threads report progress through setter methods that only record values, and a
 * half-second run-loop timer applies those values to the widgets. A thread finishes by posting a
 * UIEvent notice that handle_Notifications routes to a handleFinish method. Work begins with
 * prepareUIforAction and ends in resetUIafterAction, and a null ivActionThrd marks the window as
 * idle.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJdbCatRecord;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.sess.BJPauseConstants;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.NSProgressAdapter;
import com.bj5.sess.bu.BJBEVerifyFilesFullS3;
import com.bj5.sess.maint.BJBEMaintActionThrdObserver;
import com.bj5.sess.maint.BJBEMaintDeleteThrd;
import com.bj5.sess.maint.BJBEMaintRebuildThrd;
import com.bj5.sess.maint.BJBERestoreFromDVDs;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * As the action-thread observer, this controller receives completion through setActionThrdFinished
 * and progress through the setter methods below, none of which change a widget directly.
 */
public class BJMaintWindowController extends NSWindowController implements BJBEMaintActionThrdObserver {
	private static final long serialVersionUID = 1L;

    /**
     * Action codes stored in ivSelectedAction by the highlight methods and matched in
     * pshStartStop's switch; ACTNONE keeps the Start button disabled in resetDisplay.
     */
    private static final int ACTNONE = 0;
    private static final int ACTDELDATE = 1;
    private static final int ACTDELIMMED = 2;
    private static final int ACTVERIFY = 3;
    private static final int ACTREBUILD = 4;
    private static final int ACTCOMPACT = 5;
    private static final int ACTRESTOREDVD = 6;
    
    //////////
	//  OUTLETS
	//////////
    private	NSBox				boxProgFields;
    /**
     * Shown only while the selected action needs a date: resetDisplay adds it to or removes it
     * from the content view each time it runs.
     */
    private	NSBox				boxDelDate;
    private NSButton			btnGetInfo;
    private NSButton			btnFileUtils;
    private NSButton			btnStartStop;
	private NSTextField			lblMDY;
	private NSPopUpButton		popAction;
	private NSProgressIndicator	prgProgBar;
	private NSProgressIndicator	prgProgSpinner;
    private	NSOutlineView		tableViewOutline;
    private NSTextView			txtActionDescription;
	private NSTextField			txtDay;
	private NSTextField			txtMonth;
	private NSTextField			txtYear;
	private NSTextField			txtStatus;
	private NSTextField			txtListItemFullPath;

	//////////
	//  INSTANCE VARIABLES
	//////////
    private boolean				ivActionNeedsDate = false;
    /**
     * Set together with ivActionNeedsDate by every highlight method. When true, resetDisplay
     * requires a selected row whose path matches the path field, and getListSelection re-runs
     * resetDisplay on each selection change.
     */
    private boolean				ivActionNeedsListItem = false;
    /**
     * Text that resetDisplay puts into the description view; each highlight method replaces it
     * before calling resetDisplay.
     */
    private String				ivDescription = "Select an action to perform.";
    private int					ivSelectedAction = ACTNONE;
    /**
     * Becomes true only in pshStartStop's stop branch; resetDisplay, prepareUIforAction and
     * prepBackEndForAction clear it, and resetUIafterAction reads it to choose between the Stopped
     * and complete alerts.
     */
    private boolean				ivUserAborted = false;
    /**
     * Built in the constructor to name savePanelDidEnd with the (NSSavePanel, int, Object)
     * parameter types; it must keep matching that method's signature for the sheet to call back.
     */
    private NSSelector			ivDestSlctr;
	/**
	 * One panel is kept for the controller's life, so promptForDestFolder reads its current
	 * directory on each compact.
	 */
	private NSSavePanel			ivSavePanel = NSSavePanel.savePanel();
    /**
     * Non-null only while a threaded action runs; pshStartStop treats non-null as a request to
     * stop, and resetUIafterAction sets it back to null.
     */
    private BJPauseStopper		ivActionThrd;
    /**
     * Cleared before each thread starts and set only by setActionThrdFinished, so the finish alert
     * reflects the last report from the running thread.
     */
    private boolean				ivActionErrors = false;
    /**
     * Written both by getListSelection and by isSelectedItemValid; doSetDelDate and
     * doDeleteImmediately send whatever it holds to the delete thread.
     */
    private BJOVCatRecord		ivSelectedCatDBItem = null;
    /**
     * Round-trip value for BJOVCatDataSource.reLoadBackGroundArray: each reload passes the
     * previous return value in and stores the new one.
     */
    private	int					ivBckgrndListRfrshCode;
    /**
     * Created on first use by pshGetInfo and reused for later Get Info requests.
     */
    private BJFileInfoWinController ivFileInfoWinCntrl = null;
    /**
     * Created on first use by pshFileUtils and reused afterwards.
     */
    private BJSpprtFileDecryptWinCntrl ivFileUtilsWinCntrl = null;
    /**
     * Name under which the window frame is stored; the constructor restores it and windowDidMove
     * saves it.
     */
    private	String				ivNibName = null;
    // Variable related to controlling UI progress display
    private NSTimer				ivNSTimer;
    /**
     * Each HasChanged flag below marks its paired value as pending. The setter methods raise the
     * flag, and refreshProgress applies the value and lowers the flag, so only changed settings
     * touch the progress widgets.
     */
    private boolean				ivProgAnimateHasChanged;
    private boolean				ivAnimate;
    private boolean				ivSetupProgHasChanged;
    private boolean				ivIndeterminate;
    private double				ivMaxValue;
    private boolean				ivCountHasChanged;
    private double				ivCurCount;
    private boolean				ivTextHasChanged;
    private String				ivCurText;
    private NSMenuItem			ivDVDItem = null;
    private NSSelector			ivSlct = null;
    
    
	/*****
	 * CONSTRUCTORS
	 *****/
	public BJMaintWindowController(String nibName) {
		// The nib name doubles as the frame-save key. If no frame was saved under it yet, the
		// current frame is saved at once so a later setFrameUsingName succeeds.
		super(nibName);
		ivNibName = nibName;
		if (!window().setFrameUsingName(nibName)) {
			window().saveFrameUsingName(nibName);
		}
		// The result of setting the autosave name is not acted on; the if body is empty.
		if (window().setFrameAutosaveName(nibName)) {
		}
	    // The parameter types must match savePanelDidEnd exactly, since the selector is resolved
	    // by name and signature when the sheet ends.
	    Class[] lvClasses = { NSSavePanel.class, int.class, Object.class };
	    ivDestSlctr = new NSSelector("savePanelDidEnd", lvClasses);
	}
	
	/*****
	 * INTERFACE BUILDER STUFF
	 *****/
	public void awakeFromNib() {
		// In the support tool the Get Info and File Utils buttons become visible, and each action
		// menu item is enabled when its tag plus a configurable offset is zero or more. With the
		// default offset 0, a tag of -1 stays disabled; with offset 1 the same item gets 0 and is
		// enabled.
		if (CoreBridge.getIsSupportTool() == true) {
			btnGetInfo.setTransparent(false);
			btnFileUtils.setTransparent(false);
			
	        // The offset comes from the test setting "test.maint.tag.offset" and is 0 when that
	        // setting is absent.
	        int tagOffset = 0;
	        int i, end, tag;
	        NSMenuItem item;
	        tagOffset = BJConstants.getTestInteger("test.maint.tag.offset", 0);
	        end = popAction.numberOfItems();
	        for (i=0; i<end; i++) {
	            item = popAction.itemAtIndex(i);
	            
	            if ((item == null) == false) {
	                tag = item.tag();
	                tag += tagOffset;
	                boolean isEnabled = (tag>=0);
	                item.setEnabled(isEnabled);
	                
	            }
	        }
		}
		else {
			// Outside the support tool both buttons are only made transparent, so pshGetInfo and
			// pshFileUtils also check getIsSupportTool and return at once.
			btnGetInfo.setTransparent(true);
			btnFileUtils.setTransparent(true);
		}
		
		// Registered before the list is shown so catalog changes posted by other views reload this
		// window's list.
		setupCatDBNotify();
		
		// clear the full path
		txtListItemFullPath.setStringValue("");
		
	    // find out which version of cocoa the system supports
	    if (NSApplication.appkitVersionNumber() >= 824.11) {
	      // newer cocoa versions: only the last column autoresizes
	      tableViewOutline.setColumnAutoresizingStyle(4); }
	    else { tableViewOutline.setAutoresizesAllColumnsToFit(false); }
	    // Called after the autoresizing style is chosen so the last column fills the remaining
	    // width from the start.
	    tableViewOutline.sizeLastColumnToFit();
	    // expand the top rows while the list consists of a single chain of rows
	    expandSingles();
	    // With ACTNONE still selected this leaves Start disabled, removes the date box and hides
	    // the progress box.
	    resetDisplay();
	}// awakeFromNib
	
	/*****
	 * UTILITIES
	 *****/
	private void setupCatDBNotify() {
		// Notification to force update of view once scan complete
		BJDNC.addNoticeHandler(this, "handleCatDBHasChanged", "CatDBHasChanged", "UICatDBUpdate");
	}// setupCatDBNotify
	
	/**
	 * BJDNC.removeObserver drops every handler registered for this object, including the UIEvent
	 * handler if one is active.
	 */
	private void removeCatDBNotify() {
		BJDNC.removeObserver(this);
	}// removeCatDBNotify
	
    /**
     * Expands rows while the visible row count equals the loop counter, so it follows a single
     * chain from the top. Example: one root row gives 1 row, which is expanded; if the root has
     * three children there are now 4 rows against a counter of 2, and the loop stops. An empty
     * list gives 0 rows and nothing is expanded.
     */
    private void expandSingles() {
        int lvRows;
        lvRows = 1;
        while (lvRows == tableViewOutline.numberOfRows()) {
            Object rowObj = tableViewOutline.itemAtRow(lvRows-1);
            if (rowObj != null) {
                tableViewOutline.expandItem(rowObj); }
            ++lvRows;
        }
    }// expandSingles
    
    /**
     * Reloads the outline through the data source and keeps the returned refresh code for the next
     * call.
     */
    private void redisplayFileList() {
    	ivBckgrndListRfrshCode = BJOVCatDataSource.reLoadBackGroundArray(tableViewOutline, ivBckgrndListRfrshCode);
    }// redisplayFileList
    
	/**
	 * Entry point named in setupCatDBNotify; the raw item is turned into a Notice by
	 * BJDNC.receivedNotice, and a null result is ignored.
	 */
	public void handleCatDBHasChanged(Object item) {
		Notice notice = BJDNC.receivedNotice(item);
		if ((notice == null) == false) {
			handle_CatDBHasChanged(notice);
		}
	}// handleCatDBHasChanged
	/**
	 * Acts only on a notice whose object is "UICatDBUpdate" followed by BJDNC.getPid(), the same
	 * tag BJDNC.postWithPid produces in the handleFinish methods. Any other object or name is
	 * logged and ignored.
	 */
	private void handle_CatDBHasChanged(Notice notice) {
        String lvEvent;
        
        if (notice.name() == null) {
            BJLogger.addLine("handleCatDBHasChanged received null notification.name(): " + notice);
            return;
        }
        if (notice.object() == null) {
            BJLogger.addLine("handleCatDBHasChanged received null notification.object(): " + notice);
            return;
        }
        if (((String)notice.object()).equals("UICatDBUpdate" + BJDNC.getPid()) == false) {
            BJLogger.addLine("handleCatDBHasChanged received notification not understood: " + notice);
            return;
        }
        
        lvEvent = notice.name();
        
        if (lvEvent.equals("CatDBHasChanged")) {
        	redisplayFileList();
        	}
        else {
            BJLogger.addLine("handleCatDBHasChanged received Event not understood: " + lvEvent);
        }
        
    }// handleCatDBHasChanged
    
    /**
     * Called on every selection change. Stores the selected record and shows its full catalog
     * path, with a "/" appended for folders, so a folder at /Docs appears as /Docs/.
     * isSelectedItemValid builds the path the same way and compares it with this field, so the two
     * must stay in step.
     */
    private void getListSelection() {

        int lvRow;
        String lvPath;
        
        // A negative selectedRow means no selection; the record is cleared and the path field
        // emptied.
        lvRow = tableViewOutline.selectedRow();
        if (lvRow < 0) {
            // Nothing selected
            ivSelectedCatDBItem = null;
        }
        else {
            ivSelectedCatDBItem = (BJOVCatRecord) tableViewOutline.itemAtRow(lvRow);
        }
        
        // set the full list item
        if (ivSelectedCatDBItem == null) {
            txtListItemFullPath.setStringValue("");
        }
        else {
            lvPath = BJdbCatalogDB.sharedInstance().getPathFromCatID(ivSelectedCatDBItem.ivDBUniqueID());
            if (ivSelectedCatDBItem.ivDBAFolder() == true) {
                lvPath = lvPath + "/";
            }
            txtListItemFullPath.setStringValue(lvPath);
        }

        // if the current action needs to know the selected item, reset display so start button is enabled only if item selected
        if (ivActionNeedsListItem == true) {
            resetDisplay();
        }
    }// getListSelection
    
    /**
     * Returns to the idle state: no action, no item or date needed, and resetDisplay will disable
     * Start.
     */
    public void highlightNone(Object sender) {
        // Scrolls the description view near its start; resetDisplay then replaces its text.
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        ivSelectedAction = ACTNONE;
        ivActionNeedsListItem = false;
        ivActionNeedsDate = false;
        ivDescription = "Select an action to perform.";
        resetDisplay();
    }// highlightNone
    
    public void highlightSetDelDate(Object sender) {
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        ivSelectedAction = ACTDELDATE;
        ivActionNeedsListItem = true;
        ivActionNeedsDate = true;
        // The description is built with the application name from BJConstants.appName().
        ivDescription = "You can select a file or folder in the list and have it automatically deleted on the date you specify.  The automatic deletion will take place at the end of a normal backup process you execute on or after the date you set.  If the item you set is covered by a backup set (now or in the future) and therefore should not be deleted, " + BJConstants.appName() + " will automatically remove the Delete Date during that backup set's execution.";
        
        // Set the date text fields to today if they don't contain valid data
        if (validateDateEntered() <= 0L) {
            GregorianCalendar lvNow = new GregorianCalendar();
            
            txtDay.setIntValue(lvNow.get(Calendar.DAY_OF_MONTH));
            txtMonth.setIntValue(lvNow.get(Calendar.MONTH)+1);
            txtYear.setIntValue(lvNow.get(Calendar.YEAR));
        }
        
        resetDisplay();
    }// highlightSetDelDate
    
    public void highlightDeleteMarked(Object sender) {
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        ivSelectedAction = ACTDELIMMED;
        // Needs a selected item but no date, so the date box is removed and Start depends only on
        // the selection.
        ivActionNeedsListItem = true;
        ivActionNeedsDate = false;
        ivDescription = "Delete Immediately will permanently delete the selected file or folder from the remote backup servers.  This will occur even if those items are part of an existing backup set (they will get backed up again during the next execution of the backup set).  Use this to manually remove revisions or to delete items that are no longer covered by a backup set and you no longer require a backup.";
        resetDisplay();
    }// highlightDeleteMarked
    
    public void highlightVerify(Object sender) {
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        // Verify works on the whole catalog, so neither a selection nor a date is required.
        ivSelectedAction = ACTVERIFY;
        ivActionNeedsListItem = false;
        ivActionNeedsDate = false;
        ivDescription = "Performs a full verification of all files you currently have backed up.  The process verifies the integrity of your local Catalog database and ensures all files exist properly on the remote storage servers by comparing a checksum.  This does not guarantee you will be able to successfully recover the files if you do not have the correct encryption passphrase.";
        resetDisplay();
    }// highlightVerify
    
    public void highlightRestoreDVD(Object sender) {
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        ivSelectedAction = ACTRESTOREDVD;
        ivActionNeedsListItem = false;
        ivActionNeedsDate = false;
        ivDescription = "Rebuilds FileStorage from snapshot of data and then untars files from DVDs.  Performs full verify if successful.";
        resetDisplay();
    }// highlightRestoreDVD
    
    public void highlightRebuild(Object sender) {
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        // Rebuild needs no selection or date; its description draws the user and username wording
        // from BJConfig.words().
        ivSelectedAction = ACTREBUILD;
        ivActionNeedsListItem = false;
        ivActionNeedsDate = false;
        ivDescription = "Rebuild your local list of files.  This process clears your local Catalog database of any files backed up and rebuilds them from the remote storage servers.  Use this if your local database has become corrupted, you are installing " + BJConstants.appName() + " on a new computer or if you have changed" + " your " + BJConfig.words().user() + " and would like to see the list of files backed up under a different " + BJConfig.words().username() + ".";
        resetDisplay();
    }// highlightRebuild
    
    public void highlightCompact(Object sender) {
        txtActionDescription.scrollRangeToVisible(new NSRange(1, 1));
        // Compact needs no selection or date; pressing Start opens the save sheet that asks for a
        // copy folder.
        ivSelectedAction = ACTCOMPACT;
        ivActionNeedsListItem = false;
        ivActionNeedsDate = false;
        ivDescription = "Compacting the database removes free space in your local copy of the file catalog and re-indexes.  You can perform this whenever you like but it is probably most beneficial after deleting large quantities of files from your backup.  This will also repair any damage to the database caused by power outages or system crashes.  Compacting is safe in that you will always be prompted to make a copy of the database prior to the compacting process proceeding.";
        resetDisplay();
    }// highlightCompact
    
    /**
     * Support-tool only. Builds a full catalog record from the selected outline item's unique ID
     * and shows it in the FileInfo window as a modal session. Unless the session returns
     * RunAbortedResponse, the possibly edited record is written back to the catalog and the list
     * is reloaded to show it.
     */
    public void pshGetInfo(NSButton sender) {
        int lvRow;
        BJdbCatRecord lvCatItem;
        BJOVCatRecord lvOVCatItem;
        BJdbCatalogDB lvCatDB;
    	if (CoreBridge.getIsSupportTool() == false) {
    		return;
    	}
        NSSystem.log("pshGetInfo called");
        lvRow = tableViewOutline.selectedRow();
        if (lvRow < 0) {
            BJLogger.addLine("BJMaintWindowController.pshGetInfo() called but no line selected.");
            return;
        }
        
        lvOVCatItem = (BJOVCatRecord) tableViewOutline.itemAtRow(lvRow);
        if (lvOVCatItem == null) {
            BJLogger.addLine("BJMaintWindowController.pshGetInfo() received a null lvOVCatItem.");
            return;
        }
        lvCatDB = BJdbCatalogDB.sharedInstance();
        // The outline row holds only a BJOVCatRecord; makeCatRecord fetches the editable
        // BJdbCatRecord that the info window and the later update use.
        lvCatItem = lvCatDB.makeCatRecord(lvOVCatItem.ivDBUniqueID());
        if (lvCatItem == null) {
            BJLogger.addLine("BJMaintWindowController.pshGetInfo() received a null lvCatItem.");
            return;
        }
        // Set up and run file info window
        if (ivFileInfoWinCntrl == null) {
            String lvNibName = "FileInfo";
            ivFileInfoWinCntrl = new BJFileInfoWinController(lvNibName);
        }
        
        // Set up file info object
        if (ivFileInfoWinCntrl.prepareForDisplay(lvCatItem) != true) {
            BJLogger.addLine("Could not prepare the FileInfo window for display.");
            return;
        }
        
        int lvResult = 0;
        
        // Blocks until the info window ends the modal session; its return code decides whether the
        // edits are saved.
        lvResult = NSApplication.sharedApplication().runModalForWindow(ivFileInfoWinCntrl.window());
        ivFileInfoWinCntrl.close();
        if (lvResult == NSApplication.RunAbortedResponse) {
            return;
        }
        
        // Any response other than RunAbortedResponse reaches this save, and a failed update is
        // only logged, with no list reload.
        if (BJdbCatalogDB.sharedInstance().updateDBFromCatRecord(lvCatItem) != true) {
            BJLogger.addLine("Error saving file info to local Catalog.");
            return;
        }
        
        // Refresh the list to show the changed record
        redisplayFileList();

    }// pshGetInfo
    
    /**
     * Support-tool only. Opens the file decrypt and utilities window modally for the selected
     * outline record; unlike Get Info, nothing is written back afterwards.
     */
    public void pshFileUtils(NSButton sender) {
        int lvRow;
        BJOVCatRecord lvOVCatItem;
    	if (CoreBridge.getIsSupportTool() == false) {
    		return;
    	}
        NSSystem.log("pshFileUtils called");
        lvRow = tableViewOutline.selectedRow();
        if (lvRow < 0) {
            BJLogger.addLine("BJMaintWindowController.pshFileUtils() called but no line selected.");
            return;
        }
        
        lvOVCatItem = (BJOVCatRecord) tableViewOutline.itemAtRow(lvRow);
        if (lvOVCatItem == null) {
            BJLogger.addLine("BJMaintWindowController.pshFileUtils() received a null lvOVCatItem.");
            return;
        }
        // Set up and run file decrypt/utils window
        if (ivFileUtilsWinCntrl == null) {
            String lvNibName = "SpprtFileDecryptUtils";
            ivFileUtilsWinCntrl = new BJSpprtFileDecryptWinCntrl(lvNibName);
        }
        
        // Prepare the window for the selected item
        if (ivFileUtilsWinCntrl.prepareForDisplay(lvOVCatItem, true) != true) {
            BJLogger.addLine("Could not prepare the FileUtils window for display.");
            return;
        }
        
        int lvResult = 0;
        
        lvResult = NSApplication.sharedApplication().runModalForWindow(ivFileUtilsWinCntrl.window());
        ivFileUtilsWinCntrl.close();
        if (lvResult == NSApplication.RunAbortedResponse) {
            return;
        }
    }// pshFileUtils

    /**
     * Acts as Start when no thread is running and as Stop otherwise. Stopping sets ivUserAborted
     * first, so resetUIafterAction later reports Stopped, and it asks the thread to stop only when
     * it has not already finished its run.
     */
    public void pshStartStop(Object sender) {
        BJLogger.addLine((String) null);
        switch (ivSelectedAction) {
            case ACTDELDATE:
                BJLogger.addLine("Maintenance -- Start Set Delete Date");
                if (ivActionThrd == null) {
                    doSetDelDate();
                }
                else {
                    ivUserAborted = true;
                    // A thread that has finished its run but not yet been cleared is left alone;
                    // its finished notice will still reset the window.
                    if (ivActionThrd.getIvAmFinishedRun() == false) {
                        stopActionThread();
                    }
                }
                break;
            case ACTDELIMMED:
                BJLogger.addLine("Maintenance -- Start Delete Immediately");
                if (ivActionThrd == null) {
                    doDeleteImmediately();
                }
                else {
                    ivUserAborted = true;
                    if (ivActionThrd.getIvAmFinishedRun() == false) {
                        stopActionThread();
                    }
                }
                break;
            case ACTVERIFY:
                BJLogger.addLine("Maintenance -- Start Verify");
                if (ivActionThrd == null) {
                    doVerifyAll();
                }
                else {
                    ivUserAborted = true;
                    if (ivActionThrd.getIvAmFinishedRun() == false) {
                        stopActionThread();
                    }
                }
                break;
            case ACTREBUILD:
                BJLogger.addLine("Maintenance -- Start Rebuild");
                if (ivActionThrd == null) {
                    doRebuildList();
                }
                else {
                    ivUserAborted = true;
                    if (ivActionThrd.getIvAmFinishedRun() == false) {
                        stopActionThread();
                    }
                }
                break;
                
            // Compact has no thread to stop; doCompactDB only opens the save sheet, and the work
            // happens in savePanelDidEnd.
            case ACTCOMPACT:
                BJLogger.addLine("Maintenance -- Start Compact");
                doCompactDB();
                break;
            case ACTRESTOREDVD:
                BJLogger.addLine("Maintenance -- Start Restore DVD");
                if (ivActionThrd == null) {
                	  BJLogger.addLine("You have to enable doRestoreDVD() to get this working.");
                	  NSSystem.log("You have to enable doRestoreDVD() to get this working.");
                }
                else {
                    ivUserAborted = true;
                    if (ivActionThrd.getIvAmFinishedRun() == false) {
                        stopActionThread();
                    }
                }
                
                break;
                
            default:
                break;
        }
    }// pshStartStop
    
    public void selectAction(Object sender) {
    }// selectAction

    /**
     * Re-reads the selection, also refreshing ivSelectedCatDBItem, and returns true only when the
     * selected record's rebuilt path equals the text in the path field. No selection, or a null
     * row item, gives false.
     */
    private boolean isSelectedItemValid() {
        int lvRow;
        String lvPath;
        lvRow = tableViewOutline.selectedRow();
        if (lvRow < 0) {
            return false; }
        
        ivSelectedCatDBItem = (BJOVCatRecord) tableViewOutline.itemAtRow(lvRow);
        if (ivSelectedCatDBItem == null) {
            return false; }
        
        lvPath = BJdbCatalogDB.sharedInstance().getPathFromCatID(ivSelectedCatDBItem.ivDBUniqueID());
        if (ivSelectedCatDBItem.ivDBAFolder() == true) {
            lvPath = lvPath + "/"; }
        
        if (lvPath.equals(txtListItemFullPath.stringValue())) {
            return true; }
        
        return false;
    }// isSelectedItemValid
    
    /**
     * Returns 0 when all three fields are empty, -1 when the entered day is before today's local
     * midnight, and otherwise the entered day's midnight in epoch milliseconds. On success the
     * fields are rewritten with the normalised values.
     */
    private long validateDateEntered() {
        GregorianCalendar lvEntered;
        GregorianCalendar lvMidnight;
        GregorianCalendar lvNow;
        // Only all three fields empty counts as no date; doSetDelDate passes that 0 to the thread,
        // and its alert text describes an empty date as clearing the delete date.
        if (txtYear.stringValue().equals("") && txtMonth.stringValue().equals("") && txtDay.stringValue().equals("")) {
            return 0L; }
        lvNow = new GregorianCalendar();
        // Today at 00:00:00, so a date entered as today compares equal, not before, and is
        // accepted.
        lvMidnight = new GregorianCalendar(lvNow.get(Calendar.YEAR), lvNow.get(Calendar.MONTH), lvNow.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        
        // GregorianCalendar is lenient by default, so out-of-range parts roll over: day 31 with
        // month 4 becomes day 1 of month 5.
        lvEntered = new GregorianCalendar(txtYear.intValue(), (txtMonth.intValue() - 1), txtDay.intValue());
        if (lvEntered == null) {
            return -1L; }
        if (lvEntered.before(lvMidnight)) {
            return -1L; }
        
        // Writing the normalised parts back shows the user the date that will actually be used.
        txtDay.setIntValue(lvEntered.get(Calendar.DAY_OF_MONTH));
        txtMonth.setIntValue(lvEntered.get(Calendar.MONTH)+1);
        txtYear.setIntValue(lvEntered.get(Calendar.YEAR));
        return lvEntered.getTime().getTime();
    }// validateDateEntered
    
    /**
     * Start is enabled only if an action is chosen, any required selection matches the path field,
     * and any required date is not in the past; an empty date (0) passes the date check. Also
     * resets the abort flag, enables or disables the date fields, shows the description, shows or
     * hides the date box and hides the progress box.
     */
    private void resetDisplay() {
        boolean lvEnableStart = true;
        
        if (ivActionNeedsListItem == true) {
            // check if we have a valid selected item
            if (isSelectedItemValid() != true) {
                lvEnableStart = false; }
        }
        
        if (ivActionNeedsDate == true) {
            // check if we have a valid date entered
            if (validateDateEntered() < 0L) {
                lvEnableStart = false; }
        }
        if (ivSelectedAction == ACTNONE) {
            lvEnableStart = false; }
        
        // now enable or disble start button based on above
        btnStartStop.setEnabled(lvEnableStart);
        ivUserAborted = false;
        
        // reset the labels and fields according to options selected
        lblMDY.setEnabled(ivActionNeedsDate);
        txtDay.setEnabled(ivActionNeedsDate);
        txtMonth.setEnabled(ivActionNeedsDate);
        txtYear.setEnabled(ivActionNeedsDate);
        
        // reset description
        txtActionDescription.setString(ivDescription);
        
        // add the date box if necessary
        if (ivActionNeedsDate == true) {
            // Adds the date box back whenever a date is needed; it is removed in the else branch
            // below.
            window().contentView().addSubview(boxDelDate);
        }
        else {
            // The frame is read before removal so the area the box occupied can be marked for
            // redraw, since the removal itself requests none.
            NSRect lvBoxRect = boxDelDate.frame();
            boxDelDate.removeFromSuperviewWithoutNeedingDisplay();
            window().contentView().setNeedsDisplay(lvBoxRect);
        }
        
        // hide progress fields, since we've just reset
        hideProgressBox();
    }// resetDisplay
    
    /**
     * Same removal technique as the date box: take the frame, remove without display, then mark
     * the vacated area dirty.
     */
    private void hideProgressBox() {
        NSRect lvProgRect = boxProgFields.frame();
  		boxProgFields.removeFromSuperviewWithoutNeedingDisplay();
        window().contentView().setNeedsDisplay(lvProgRect);
    }// hideProgressBox
    
    /**
     * Sets a delete date on the selected item through a BJBEMaintDeleteThrd in SETDELDATE mode. A
     * past date shows an alert sheet before any UI preparation, so no reset is needed on that
     * path. Completion comes back as the setDelDateFinished notice.
     */
    private void doSetDelDate() {
        long lvDelDate;
        
        
        // Validate the date
        lvDelDate = validateDateEntered();
        if (lvDelDate < 0L) {
            NSAlertPanel.beginCriticalAlertSheet("Incorrect Delete Date.", "OK", null, null, window(), this,
                    null, null, null,
                    "The Delete Date must be greater than or equal to today's date, or left empty to clear a date.  Enter a new delete date and try again.");
            return;
        }
        
        // Prepare UI
        if (prepareUIforAction("Set Delete Date") != true) {
            // A silent reset (null description) because prepareUIforAction has already shown its
            // own alert.
            resetUIafterAction(null);
            return;
        }
        
        // Prepare back end
        if (prepBackEndForAction("Set Delete Date") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Create an array for the function
        Vector<BJOVCatRecord> lvTempVect = new Vector<BJOVCatRecord>();
        // The delete thread takes a Vector of records; here it always holds just the current
        // selection.
        lvTempVect.add(ivSelectedCatDBItem);
        
        // set up and start the back end (0 = set delete date)
        ivActionErrors = false;
        // The thread receives this controller as observer and the window, together with the date
        // in milliseconds, or 0 when the fields were empty.
        ivActionThrd = new BJBEMaintDeleteThrd(lvTempVect, BJBEMaintDeleteThrd.SETDELDATE, lvDelDate, this, window());
        ivActionThrd.start();
        
        // The same button now stops the thread; pshStartStop sees the non-null ivActionThrd and
        // takes the stop branch.
        btnStartStop.setTitle("Stop");
        btnStartStop.display();
    }// doSetDelDate
    
    private void doDeleteImmediately() {
        BJLogger.addTrace("maint", "" + BJdbCatalogDB.sharedInstance());
        // The catalog must report isSafeForUse; otherwise a modal alert is shown and nothing is
        // prepared or started.
        if (BJdbCatalogDB.sharedInstance().isSafeForUse() != true) {
            NSAlertPanel.runCriticalAlert("Catalog Error", "The local Catalog is not safe for this maintenance action.", null, null, null);
            return;
        }
        
        // Prepare UI
        if (prepareUIforAction("Delete Immediately") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Prepare back end
        if (prepBackEndForAction("Delete Immediately") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Create an array for the function
        Vector<BJOVCatRecord> lvTempVect = new Vector<BJOVCatRecord>();
        lvTempVect.add(ivSelectedCatDBItem);
        
        // set up and start the back end (1 = delete immediately)
        ivActionErrors = false;
        // Same thread class as the delete-date action but in DELETENOW mode; completion comes back
        // as setDeleteImmedFinished.
        ivActionThrd = new BJBEMaintDeleteThrd(lvTempVect, BJBEMaintDeleteThrd.DELETENOW, -1L, this, window());
        ivActionThrd.start();
        
        btnStartStop.setTitle("Stop");
        btnStartStop.display();
    }// doDeleteImmediately
    
    private void doVerifyAll() {
        BJLogger.addTrace("maint", "" + BJdbCatalogDB.sharedInstance());
        // Verify also requires a catalog that isSafeForUse before anything is prepared.
        if (BJdbCatalogDB.sharedInstance().isSafeForUse() != true) {
            NSAlertPanel.runCriticalAlert("Catalog Error",
                    "The local Catalog is not safe for this maintenance action.", null, null, null);
            return;
        }
        
        // Prepare UI
        if (prepareUIforAction("Verify Files") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Prepare back end
        if (prepBackEndForAction("Verify Files") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // set up and start the back end
        ivActionErrors = false;
        // The NSProgressAdapter wraps the progress bar for the verify thread, which also holds
        // this controller as its observer.
        ivActionThrd = new BJBEVerifyFilesFullS3(this, new NSProgressAdapter(prgProgBar));
        ivActionThrd.start();
        
        btnStartStop.setTitle("Stop");
        btnStartStop.display();
    }// doVerifyAll
    
    /**
     * Unlike delete and verify, no isSafeForUse check is made before the rebuild starts. The
     * RebuiltCatalogCheck is attached before start so it is in place when the rebuild ends.
     */
    private void doRebuildList() {
        BJLogger.addTrace("maint", "" + BJdbCatalogDB.sharedInstance());
        
        // Prepare UI
        if (prepareUIforAction("Rebuild List") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Prepare back end
        if (prepBackEndForAction("Rebuild List") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // set up and start the back end
        ivActionErrors = false;
        BJBEMaintRebuildThrd maintRebuild = new BJBEMaintRebuildThrd(this, prgProgBar);
        maintRebuild.setActionAfterRebuild(new RebuiltCatalogCheck());
        ivActionThrd = maintRebuild;
        ivActionThrd.start();
        
        // Start is disabled instead of becoming Stop, so a rebuild cannot be stopped from this
        // window; resetUIafterAction enables the button again.
        btnStartStop.setEnabled(false);
        btnStartStop.display();
    }// doRebuildList
    
    private void doCompactDB() {
        promptForDestFolder();
    }// doCompactDB
    
    /**
     * Suggests the first unused copy name in the panel's directory: the base name, then base plus
     * " 1", " 2" and so on. If the base name and the " 1" name exist, the suggestion is the " 2"
     * name. The sheet calls savePanelDidEnd through ivDestSlctr when it ends.
     */
    public void promptForDestFolder() {
    	int lvCounter;
    	
        String lvStartName = BJConstants.appName() + " CatalogDB copy";
        String lvStartDir = ivSavePanel.directory();
        
        String lvFinalName = lvStartName;
        lvCounter = 0;
        File lvNewFile = new File (lvStartDir, lvFinalName);
        while(lvNewFile.exists()) {
        	lvCounter++;
        	lvFinalName = lvStartName + " " + lvCounter;
            lvNewFile = new File (lvStartDir, lvFinalName);
        }
        ivSavePanel.setMessage("");
        ivSavePanel.beginSheetForDirectory(lvStartDir, lvFinalName, window(), this, ivDestSlctr, null);
    }
    
    /**
     * Prepares the UI and back end like the other threaded actions, then starts a
     * BJBERestoreFromDVDs thread built only inside the support-tool branch.
     */
    public void doRestoreDVD() {
        if (prepareUIforAction("Restore DVD") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Prepare back end
        if (prepBackEndForAction("Restore DVD") != true) {
            resetUIafterAction(null);
            return;
        }
        
        ivActionErrors = false;

        if (CoreBridge.getIsSupportTool() == true) {
            ProgressIndicator progBar = new NSProgressAdapter(prgProgBar);
            ivActionThrd = new BJBERestoreFromDVDs(this, progBar, 2, window());
        }
        ivActionThrd.start();
        btnStartStop.setTitle("Stop");
        btnStartStop.display();
    }// doRestoreDVD
    
    /**
     * Runs the whole compact on the main thread once a destination is accepted, in four steps
     * shown on a determinate bar: close the catalog, copy its files into a new folder, reopen with
     * compaction, finish. Every failure reopens the catalog without compaction where it was
     * closed, shows an alert sheet, fills the bar and shows Error.
     */
    public void savePanelDidEnd(NSSavePanel pSheet, int pReturnCode, Object pContextInfo) {
    	boolean lvContinue;
    	int sChunk;
    	FileInputStream lvInFileStrm;
    	FileOutputStream lvOutFileStrm;
    	File lvCurFile;
    	byte[] buffer;
    	Iterator lvFileIterator;
    	Vector lvSpecificFiles;
    	
        // Any result other than OK leaves the catalog untouched and skips all preparation.
        if (pReturnCode != NSPanel.OKButton) {
            return;
        }
        
        // Dismiss the sheet
        pSheet.orderOut(null);
        
        // Prepare UI
        if (prepareUIforAction("Compact Database") != true) {
            resetUIafterAction(null);
            return;
        }
        
        // Switch bar
        prgProgBar.setIndeterminate(false);
        prgProgBar.stopAnimation(null);
        prgProgBar.setUsesThreadedAnimation(false);
        prgProgBar.setMaxValue(4);
        prgProgBar.setDoubleValue(0);
        
        // Close db
        prgProgBar.incrementBy(1);
        txtStatus.setStringValue("Closing database");
        // The explicit display calls redraw the box right away, since the main thread stays busy
        // until the compact ends.
        boxProgFields.display();

        BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();
        File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();
        // The catalog is closed before its files are copied, and every failure path below reopens
        // it with doReopenNOCompact.
        lvCatDB.doCloseDB();
        
        // Copy
        prgProgBar.incrementBy(1);
        txtStatus.setStringValue("Copying database");
        boxProgFields.display();
        lvContinue = true;
        String lvMsg = "There is a problem with the Destination you chose.  \n\nReason:  ";
        
        // The chosen name becomes a new folder. Its parent must already exist and the folder
        // itself must not, because mkdir creates only the last level.
        File lvDBCopyFolder = new File(pSheet.filename() + File.separator);
        if (lvDBCopyFolder == null) {
        	lvMsg += "Null value returned.";
        	lvContinue = false;
        }
        else if (lvDBCopyFolder.getParentFile() == null) {
        	lvMsg += "Null value return by enclosing parent folder.";
        	lvContinue = false;
        }
        else if (lvDBCopyFolder.getParentFile().exists() == false) {
        	lvMsg += "The enclosing parent folder is no longer valid.";
        	lvContinue = false;
        }
        else if (lvDBCopyFolder.exists() == true) {
        	lvMsg += "A folder with the same name already exists in this location.";
        	lvContinue = false;
        }
        
        if (lvContinue == true) {
        	if (lvDBCopyFolder.mkdir() == false) {
        		lvMsg = "The Destination you selected could not be created in the chosen Folder."
        			+ "  Would you like to Set it again?";
            	lvContinue = false;
        	}
        }
        
        // Any destination problem reopens the catalog uncompacted and shows the reason collected
        // in lvMsg.
        if (lvContinue == false) {
            lvCatDB.doReopenNOCompact(lvDBFolder, false);
            BJLogger.addLine(lvMsg);
            NSAlertPanel.beginCriticalAlertSheet("Compact action can not continue", "OK", null, null, window(), this,
                    null, null, null,
                    lvMsg);
            prgProgBar.setDoubleValue(prgProgBar.maxValue());
            txtStatus.setStringValue("Error");
            resetUIafterAction(null);
            return;
        }
        
        // The catalog supplies the list of its files; a null list means there is nothing to copy,
        // so the compact stops before any copying.
        lvSpecificFiles = lvCatDB.specificDBFiles();
        if (lvSpecificFiles == null) {
            lvCatDB.doReopenNOCompact(lvDBFolder, false);
            NSAlertPanel.beginCriticalAlertSheet("Compact action can not continue", "OK", null, null, window(), this,
                    null, null, null,
                    "The local catalog could not be located");
            prgProgBar.setDoubleValue(prgProgBar.maxValue());
            txtStatus.setStringValue("Error");
            resetUIafterAction(null);
            return;
        }
        
        lvCurFile = null;
        lvInFileStrm = null; lvOutFileStrm = null;
        // One 32 KB buffer is reused for every file; each existing file is copied under its own
        // name into the copy folder, and a listed file that does not exist is skipped.
        sChunk = 32768;
        buffer = new byte[sChunk];
        lvFileIterator = lvSpecificFiles.iterator();
        
        while (lvFileIterator.hasNext()) {
        	lvCurFile = (File) lvFileIterator.next();
        	
        	if (lvCurFile.exists() == true) {
        		try {
        			lvInFileStrm = new FileInputStream(lvCurFile);
        			lvOutFileStrm = new FileOutputStream(lvDBCopyFolder.getAbsolutePath()
		        			+ File.separator + lvCurFile.getName());
        			int length;
        			while ((length = lvInFileStrm.read(buffer, 0, sChunk)) != -1) {
        				lvOutFileStrm.write(buffer, 0, length);
        			}
        		}
        		catch (IOException e) { 
        			// The IOException message becomes the alert text shown below.
        			lvMsg = e.getMessage();
        			lvContinue = false;
        		}
        		// Catching Exception rather than IOException also absorbs the NullPointerException
        		// raised when a stream was never opened.
        		try {
        			lvInFileStrm.close();
        			lvOutFileStrm.close();
        		}
        		catch (Exception e) { 
        			// Close failures are ignored
        		}
        	}
        	
        	// The first failing file stops the loop; files already copied stay in the copy folder.
        	if (lvContinue == false) {
                lvCatDB.doReopenNOCompact(lvDBFolder, false);
                NSAlertPanel.beginCriticalAlertSheet("Compact action can not continue", "OK", null, null, window(), this,
                        null, null, null,
                        lvMsg);
                prgProgBar.setDoubleValue(prgProgBar.maxValue());
                txtStatus.setStringValue("Error");
                resetUIafterAction(null);
                return;
        	}
        }
        
        // Compact
        prgProgBar.incrementBy(1);
        txtStatus.setStringValue("Compacting");
        boxProgFields.display();
        // Compaction happens during the reopen; on failure the message points the user to the copy
        // made above.
        if (lvCatDB.doReopenWithCompact(lvDBFolder, true) != true) {
            lvMsg = "A serious database error occurred during the Compact phase."
                    + "  You may need to re-install the copy you stored at: " + lvDBCopyFolder.getAbsolutePath()
            		+ File.separator + ".  See Log for further error details.";
            NSAlertPanel.beginCriticalAlertSheet("Compacting Error", "OK", null, null, window(), this,
                    null, null, null,
                    lvMsg);
            prgProgBar.setDoubleValue(prgProgBar.maxValue());
            txtStatus.setStringValue("Error");
            resetUIafterAction(null);
            return;
        }
        
        // Finish up
        prgProgBar.incrementBy(1);
        txtStatus.setStringValue("Finished");
        lvMsg = "The database compact action is now complete."
                + "  Once you are satisfied the database has been compacted properly, you may delete the copy"
                + " you stored at: " + lvDBCopyFolder.getAbsolutePath() + File.separator;
        NSAlertPanel.beginInformationalAlertSheet("Compact action complete.", "OK", null, null, window(), this,
                null, null, null,
                lvMsg);
        // A silent reset, so the completion sheet above is the only alert and the progress box
        // stays visible with Finished.
        resetUIafterAction(null);
        BJLogger.addLine("Maintenance -- Finish Compact");
    }// savePanelDidEnd

    
    /*****
	 * UI Prep for Actions
	 *****/
    private boolean prepareUIforAction(String pActionDesc) {
        // Ensure no windows opened
        BJSettingsDB.setEnteringData(true);
        
        // Stop the back up timer, just in case
        BJBackupTimer.sharedInstance().turnOff();
        
        // Shows the progress box with the bar and spinner animating, registers the UIEvent
        // handler, prevents sleep and starts the progress timer. Callers treat a false return as
        // already reported and only reset silently.
        ivUserAborted = false;
        window().contentView().addSubview(boxProgFields);
        // display the progress indicator and set it to indeterminate and animate
        prgProgBar.setIndeterminate(true);
        prgProgBar.setUsesThreadedAnimation(true);
        prgProgBar.startAnimation(null);
        prgProgSpinner.setIndeterminate(true);
        prgProgSpinner.setUsesThreadedAnimation(true);
        prgProgSpinner.startAnimation(null);
        txtStatus.setStringValue("Starting");
        boxProgFields.display();

        // Threaded actions end only through handle_Notifications, so the UIEvent handler is
        // registered before any thread is started.
        if (addNotifyObserver() != true) {
            txtStatus.setStringValue("Error");
            NSAlertPanel.beginCriticalAlertSheet(pActionDesc + " aborted.", "OK", null, null, window(), this,
                    null, null, null,
                    pActionDesc + " could not continue.  The notification center could not be established.");
            return false;
        }
        
        // Clear status field
        txtStatus.setStringValue("");
        txtStatus.display();
        
        // Actions may take a very long time, don't allow sleep
        IOKitJNIWrapper.getInstance().preventSleep();
        
        // Start the UI timer for controlling progress
        startTimer();

		return true;
	}// prepareUIforAction

    /**
     * With a null description this is a silent reset: no alert, and the progress box stays in the
     * window. Either way, the action thread is dropped and all notice observers are removed; the
     * catalog-changed handler is then added again.
     */
    private void resetUIafterAction(String pActionDesc) {
        
    	// Stop UI timer and associated updates
        stopTimer();
        
    	// Allow sleep
    	IOKitJNIWrapper.getInstance().allowSleep();

    	// Allow popups
    	BJSettingsDB.setEnteringData(false);
    	
    	// Start back up timer, just in case
    	BJBackupTimer.sharedInstance().resetTimer();
    	
    	// Re-export the crontab
    	BJAppDelegate.sharedInstance().exportCronTab();
    	
    	// Reset the UI
    	prgProgBar.setIndeterminate(false);
    	// Fills the bar whether the action finished, stopped or failed.
    	prgProgBar.setDoubleValue(prgProgBar.maxValue());
    	prgProgSpinner.stopAnimation(null);
    	prgProgSpinner.setUsesThreadedAnimation(false);
    	//reset the progress items
        btnStartStop.setTitle("Start");
        btnStartStop.setEnabled(true);

        // Release the action thread
        ivActionThrd = null;
        
        // reset objects and advise user of completion/error if applicable
        if (pActionDesc != null) {
            // Four outcomes are distinguished: stopped with or without errors, and completed with
            // or without errors; ivActionErrors comes from setActionThrdFinished.
            if (ivUserAborted == true) {
                txtStatus.setStringValue("Stopped by User");
                boxProgFields.display();
                
                if (ivActionErrors == true) {
                    NSAlertPanel.beginCriticalAlertSheet(pActionDesc + " Stopped.", "OK", null, null, window(), this,
                            null, null, null,
                            "Errors were encountered during the " + pActionDesc + " process.  See Log for details.");
                }
                else {
                    NSAlertPanel.beginInformationalAlertSheet(pActionDesc + " Stopped.", "OK", null, null, window(), this,
                            null, null, null,
                            pActionDesc + " process has been stopped.  No errors encountered so far.");
                }
            }
            else {
                txtStatus.setStringValue("Finished " + pActionDesc);
                boxProgFields.display();
                // The beep sounds only on completion, not when the user stopped the action.
                NSApplication.beep();
                
                if (ivActionErrors == true) {
                    NSAlertPanel.beginCriticalAlertSheet(pActionDesc + " complete.", "OK", null, null, window(), this,
                            null, null, null,
                            "Errors were encountered during the " + pActionDesc + " process.  See Log for details.");
                }
                else {
                    NSAlertPanel.beginInformationalAlertSheet(pActionDesc + " complete.", "OK", null, null, window(), this,
                            null, null, null,
                            pActionDesc + " process completed successfully.  No errors were encountered.");
                }
            }
            // hide the progress box
            hideProgressBox();
        }
        
        // remove notification observers (the action's handler is re-added next time an action is
        // called; the catalog-changed handler at once)
        removeNotifyObserver();
        setupCatDBNotify();
    }// resetUIafterAction

    /*****
	 * Back End Prep for Actions
	 *****/
	private boolean prepBackEndForAction(String pActionDesc) {
        
        // Only adjusts the UI and always returns true; stopping the bar animation leaves the
        // thread to set up the bar through setupProgBar and progBarAnimation.
        ivUserAborted = false;
        
        txtStatus.setStringValue("Connecting...");
        boxProgFields.display();
        
        // stop the progress indicator animation
        prgProgBar.setUsesThreadedAnimation(false);
        prgProgBar.stopAnimation(null);
		return true;
	}// prepBackEndForAction

    /*****
	 * Protocol Methods
	 *****/
	public synchronized void setActionThrdFinished(boolean pActionErrs, String pErrLog) {
        // tell the main thread that the action is finished
        notifyAll();
        
        // The error text is logged only when errors are reported and the text is non-empty.
        // resetUIafterAction reads ivActionErrors, so this call must come before the finished
        // notice is handled for the right alert to appear.
        if (pActionErrs == true && pErrLog != null && pErrLog.equals("") == false) {
            BJLogger.addLine("The process reported the following errors: \n" + pErrLog); }
        
        ivActionErrors = pActionErrs;
	}// setActionThrdFinished

	/*****
	 * Handle progress UI updating
	 *****/
    public void setupProgBar(boolean pIndeterminate, double pMaxValue) {
        // Only records the new bar setup; refreshProgress applies it on the next timer tick and
        // resets the value to 0.
        ivSetupProgHasChanged = true;
        ivIndeterminate = pIndeterminate;
        ivMaxValue = pMaxValue;
        
    }// setupProgBar;

    /**
     * Records whether the bar should animate; refreshProgress turns threaded animation on or off
     * on the next tick.
     */
    public void progBarAnimation(boolean pAnimate) {
        ivProgAnimateHasChanged = true;
        ivAnimate = pAnimate;
    }// progBarAnimation

    /**
     * Only the latest count before a tick is shown: several calls between ticks overwrite each
     * other.
     */
    public void setCount(double pCurCount) {
        ivCountHasChanged = true;
        ivCurCount = pCurCount;
        
    }// setCount

    /**
     * The status text is shown on the next tick, and as with the count only the last text set
     * before that tick appears.
     */
    public void setText(String pText) {
        ivTextHasChanged = true;
        ivCurText = pText;
        
    }// setText
    
	/*****
	 * Timer for progress UI updating
	 *****/
    private void startTimer() {
        // Repeating half-second timer added in the default run-loop mode of the thread that calls
        // it, the one running prepareUIforAction; the null check prevents a second timer from
        // being stacked on the first.
        if (ivNSTimer == null) {
            // Configure and add new timer
            Class[] classes = new Class[] { NSTimer.class };
            ivNSTimer = new NSTimer (0.5d, this, new NSSelector("timerStep", classes), this,
                    true);
            NSRunLoop.currentRunLoop().addTimerForMode(ivNSTimer, NSRunLoop.DefaultRunLoopMode);
        }
    }// startTimer
    
    private void stopTimer() {
        if (ivNSTimer != null) {
            // Invalidating removes the timer from its run loop, and nulling the field lets
            // startTimer create a fresh one for the next action.
            ivNSTimer.invalidate();
            ivNSTimer = null;
        }
    }// stopTimer
    
    /**
     * Named by the selector in startTimer, so its single NSTimer parameter must match the class
     * array there.
     */
    public void timerStep(NSTimer pNSTimer) {
        refreshProgress();
    }// timerStep

    /**
     * Applies pending changes in a fixed order: animation, bar setup, count, then text. Because
     * setup resets the value to 0 before the count is applied, setupProgBar(false, 200) followed
     * by setCount(50) in the same interval shows 50 of 200.
     */
    private void refreshProgress() {
        if (ivProgAnimateHasChanged) {
            if (ivAnimate) {
                prgProgBar.setUsesThreadedAnimation(true);
                prgProgBar.startAnimation(null);
            }
            else {
                prgProgBar.stopAnimation(null);
                prgProgBar.setUsesThreadedAnimation(false);
            }
            ivProgAnimateHasChanged = false;
        }
        
        if (ivSetupProgHasChanged) {
            prgProgBar.setIndeterminate(ivIndeterminate);
            prgProgBar.setMaxValue(ivMaxValue);
            prgProgBar.setUsesThreadedAnimation(false);
            prgProgBar.setDoubleValue(0.0);
            prgProgBar.setMinValue(0.0);
            ivSetupProgHasChanged = false;
        }
        
        // to make sure the display updates, if there are multiple changes since last poll
        if (ivCountHasChanged) {
            prgProgBar.setDoubleValue(ivCurCount);
            ivCountHasChanged = false;
        }
        
        if (ivTextHasChanged) {
            txtStatus.setStringValue(ivCurText);
            ivTextHasChanged = false;
        }
    }// refreshProgress

	/*****
	 * Handling actual results of successful maintenance action
	 *****/
    private void handleFinishSetDelDate() {
        // Resets with a description so the completion or stop alert appears, then reloads the
        // list. The catalog handler is removed while the change is posted, so this window, having
        // just reloaded, is not registered during its own notice.
        resetUIafterAction("Set Delete Date");
        // Refresh the list, then tell other views that the catalog has changed
        removeCatDBNotify();
        redisplayFileList();
        BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
        setupCatDBNotify();

        BJLogger.addLine("Maintenance -- Finish Set Delete Date");
    }// handleFinishSetDelDate

    private void handleFinishDeleteImmed() {
        resetUIafterAction("Delete Immediately");
        // Refresh the list, then tell other views that the catalog has changed
        removeCatDBNotify();
        redisplayFileList();
        BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
        setupCatDBNotify();

        BJLogger.addLine("Maintenance -- Finish Delete Immediately");
        
    }// handleFinishDeleteImmed

    /**
     * Verify does not reload the list; it only resets with an alert and logs.
     */
    private void handleFinishVerify() {
        resetUIafterAction("Verify Files");
        BJLogger.addLine("Maintenance -- Finish Verify");
    }// handleFinishVerify

    /**
     * Same reload-and-post order as the delete handlers, since a rebuild replaces the catalog
     * contents.
     */
    private void handleFinishRebuildList() {
        resetUIafterAction("Rebuild List");
        removeCatDBNotify();
        redisplayFileList();
        BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
        setupCatDBNotify();
        
        BJLogger.addLine("Maintenance -- Finish Rebuild");
    }// handleFinishRebuildList

	/*****
	 * Thread control methods
	 *****/
    private void stopActionThread() {
        // Copies the field into a final local for the anonymous thread, and runs performPauseStop
        // on a new thread so the main thread returns at once. The action then ends through its
        // finished notice, where ivUserAborted selects the Stopped alert.
        final BJPauseStopper lvThrd = ivActionThrd;
        if (lvThrd != null) {
            new Thread() {
                public void run() { lvThrd.performPauseStop(BJPauseConstants.USERSTOP); } }.start();
        }
    }// stopActionThread

	/*****
	 * Notification management methods
	 *****/
    private boolean addNotifyObserver() {
        // Registers for every notice name whose object is "UIEvent"; handle_Notifications then
        // checks the pid suffix and dispatches by name. Always reports success.
        BJDNC.addNoticeHandler(this, "handleNotifications", null, "UIEvent");
        return true;
    }// addNotifyObserver
    

    public void removeNotifyObserver() {
    	// Removes every registration of this controller, the catalog-changed handler included;
    	// resetUIafterAction re-adds that one right after.
    	BJDNC.removeObserver(this);
    }// removeNotifyObserver


    /**
     * Entry point named in addNotifyObserver; a null result from BJDNC.receivedNotice is ignored.
     */
    public void handleNotifications(Object item) {
		Notice notice = BJDNC.receivedNotice(item);
		if ((notice == null) == false) {
			handle_Notifications(notice);
		}
    	
    }// handleNotifications
    /**
     * Ignores notices while no action thread is set, such as one arriving after a reset. It
     * accepts only the pid-tagged UIEvent object and maps four finish names to their handleFinish
     * methods, logging any other name.
     */
    private void handle_Notifications(Notice notice) {
        String lvEvent;
        
        if (ivActionThrd == null) {
            BJLogger.addLine("ivActionThrd was null in handleNotifications so no action taken");
            return;
        }
        if (notice.name() == null) {
            BJLogger.addLine("handleNotifications received null notification.name(): " + notice);
            return;
        }
        if (notice.object() == null) {
            BJLogger.addLine("handleNotifications received null notification.object(): " + notice);
            return;
        }
        if (((String)notice.object()).equals("UIEvent" + BJDNC.getPid()) == false) {
            BJLogger.addLine("handleNotifications received notification not understood: " + notice);
            return;
        }
        
        lvEvent = notice.name();
        
        if (lvEvent.equals("verifyFinished")) {
            handleFinishVerify();
        }
        else if (lvEvent.equals("setDelDateFinished")) {
            handleFinishSetDelDate();
        }
        else if (lvEvent.equals("setDeleteImmedFinished")) {
            handleFinishDeleteImmed();
        }
        else if (lvEvent.equals("setRebuildListFinished")) {
            handleFinishRebuildList();
        }
        else {
            BJLogger.addLine("handleVerifyNotifies received Event not understood: " + lvEvent);
        }
    }// handleNotifications

    
	/*****
	 * NSOutlineView Delegate methods
	 *****/
	public boolean outlineViewShouldEditTableColumn(NSOutlineView outlineView, NSTableColumn tableColumn, Object item) {
	      // Returning false keeps every outline cell read-only.
	      return false;
	}//outlineViewShouldEditTableColumn

	/**
	 * Each selection change refreshes the stored record and the path field through
	 * getListSelection.
	 */
	public void outlineViewSelectionDidChange(NSNotification aNotification) {
	    getListSelection();
	}//outlineViewSelectionDidChange

	/**
	 * Any text edit reported to this delegate disables Start until the date is checked when
	 * editing ends.
	 */
	public void controlTextDidChange(NSNotification aNotification) {
	    // disable start until the edited date has been validated
	    btnStartStop.setEnabled(false);
		
	}// controlTextDidChange

	/**
	 * An invalid date keeps Start disabled. A valid one re-runs resetDisplay only if Start is off,
	 * and resetDisplay repeats every check, the selection included, so a valid date alone may
	 * still leave Start disabled.
	 */
	public void controlTextDidEndEditing(NSNotification aNotification) {
	    if (ivActionNeedsDate == true) {
	        if (validateDateEntered() < 0) {
	            btnStartStop.setEnabled(false);
	        }
	        else {
	            if (btnStartStop.isEnabled() != true) {
	                resetDisplay();
	            }
	        }
	    }
	}// controlTextDidEndEditing

    public void windowWillClose(NSNotification aNotification) {
    	
    }

    /**
     * Saving the frame on each move keeps the position the constructor restores with
     * setFrameUsingName.
     */
    public void windowDidMove(NSNotification aNotification) {
		if ((ivNibName == null) == false) {
			window().saveFrameUsingName(ivNibName);
		}
	}// windowDidMove

}
