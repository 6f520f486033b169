/*
 * Drives the restore tab. It proposes a destination folder named from the application name,
 * "Restore" and today's date, and shows it in a text field that the save-panel sheet can replace.
 * On Recover or Restore All it checks that path, creates the folder and passes the items to
 * RcvrStager. It then proposes a fresh destination. ivDestDir and ivDestName are shared state:
 * generateUniqueDestLocation writes them and the awake and restore paths display them. A failed
 * check shows an alert sheet whose default button clicks the Dest button outlet; a separate resync
 * button hands its work to ResyncDirector.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.sess.rcvr.RcvrStager;
import com.bj5.sess.rcvr.RcvrWindower;
import com.bj5.sess.rcvr.Rebuilding;
import com.bj5.sess.rcvr.RebuildingMsgs;
import com.bj5.sess.rcvr.RestorableItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public /*non-final*/ class BJRcvr_TabViewCntrl extends NSObject {

    private static final long serialVersionUID = 1L;

    private static final boolean DEVMODE = false;



    /**
     * One panel serves the controller's whole life, so its directory() keeps the last folder
     * browsed and generateUniqueDestLocation reads it first.
     */
    private NSSavePanel ivDestSavePanel =  NSSavePanel.savePanel();
    /**
     * The three selectors are built in the constructor and the sheets call back by name, so each
     * name and Class array must match the signature of its callback method.
     */
    private NSSelector ivDestSavePanelSlctr;
    private NSSelector ivRcvrErrorAlrtEndSlctr;
    private NSSelector ivRcvrErrorAlrtDismissSlctr;


    protected NSView ibTabContentView;

    protected BJRcvrTblCntrlFITBrwsr ibFitBrwsrController;
    protected BJRstrItemToRstrTblCntrl ibRcvrItemsController;
    protected NSButton ibOtltBtnDest;
    protected NSButton ibOtltBtnRecover;
    protected NSTextField ibOtltDestTxt;

    /**
     * Both are written only by generateUniqueDestLocation; the text field shows them as dir +
     * separator + name + separator.
     */
    private String ivDestDir;
    private String ivDestName;

    // =============================================
    private NSButton ibResyncBtn;
    private NSTextField ibResyncTxt;
    private NSProgressIndicator ibResyncSpinner;
    private NSProgressIndicator ibResyncProgress;
	private ResyncDirector ivResyncDirector;
    // =============================================


    protected BJRcvr_TabViewCntrl() {

        // Matches destSavePanelDidEnd(NSSavePanel, int, Object); a mismatch would stop the
        // callback from being found.
        Class[] lvClasses1 = {NSSavePanel.class, Integer.TYPE, Object.class};
        ivDestSavePanelSlctr = new NSSelector("destSavePanelDidEnd", lvClasses1);

        Class[] lvClasses2 = {NSWindow.class, Integer.TYPE, Object.class};
        // Both alert callbacks share the (NSWindow, int, Object) signature.
        ivRcvrErrorAlrtEndSlctr = new NSSelector("rcvrErrorAlertDidEnd", lvClasses2);
        ivRcvrErrorAlrtDismissSlctr = new NSSelector("rcvrErrorAlertDismiss", lvClasses2);


        // A single director, built with messages for a "Refresh List" task, is reused by every
        // resync press.
        ivResyncDirector = new ResyncDirector(RebuildingMsgs.msgsForBasicTask("Refresh List"));
    }

    /**
     * Implementation of this method is optional. This method is called at the end
     * of the nib loading, to properly initialize your object before it is displayed.
     */
    public void awakeFromNib() {

        NSNotificationCenter lvNC = NSNotificationCenter.defaultCenter();

        lvNC.addObserver(this,
                 new NSSelector("handleOVCollapseExpand",
                         new Class[]{NSNotification.class}),
                 "OutlineViewItemDidExpandNotification",
                 null);

        // Outlets are connected by this point, so the first proposed destination can be computed
        // and shown before the user chooses anything.
        generateUniqueDestLocation();
        ibOtltDestTxt.setStringValue(ivDestDir + File.separator + ivDestName + File.separator);


        // Hides the resync button when rebuilding is disabled.
        resyncAwakeFromNib();
    }



    protected void finalize() throws Throwable {

        BJDNC.removeObserver(this);

        super.finalize();
    }



    public void handleOVCollapseExpand(NSNotification notification) {
    }


    public void ibActPshSetDest(NSButton sender) {

        // Recomputes the name first so the sheet never proposes a folder that now exists, such as
        // one made by the previous restore.
        generateUniqueDestLocation();

        ivDestSavePanel.setMessage("");
        // The sheet runs on the tab's window and returns at once; the user's choice arrives later
        // through destSavePanelDidEnd.
        ivDestSavePanel.beginSheetForDirectory(ivDestDir,
                      ivDestName,
                      ibTabContentView.window(),
                      this,
                      ivDestSavePanelSlctr,
                      null);

    }


    /**
     * Builds "<app> Restore yyyy-MM-dd" in a folder taken from the panel, then the saved
     * preference, then the home folder, and appends " 1", " 2" and so on until no such file
     * exists. If "… Restore D" and "… Restore D 1" both exist, ivDestName becomes "… Restore D 2".
     * Nothing is created here.
     */
    private void generateUniqueDestLocation() {

        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String lvStartName = BJConstants.appName() + " Restore " + formatter.format(now);


        // Filepath of most recently used Folder, or the user's Home (last resort).
        ivDestDir = ivDestSavePanel.directory();
        // The preference is the parent folder that destSavePanelDidEnd stores after an OK.
        if (ivDestDir == null) {
            ivDestDir =
            NSPathUtilities.stringByExpandingTildeInPath(
                    NSUserDefaults.standardUserDefaults().stringForKey("BJRcvrDestLastRootDir"));

            // Falls back to the home folder when no folder is known yet.
            if (ivDestDir == null) {
                ivDestDir = BJUserDataDirs.sharedInstance().getUserHomeFolder().getAbsolutePath();
            }
        }


        int lvCounter = 0;

        ivDestName = lvStartName;
        File lvNewFile = new File(ivDestDir, ivDestName);
        while (lvNewFile.exists()) {
            lvCounter++;
            ivDestName = lvStartName + " " + lvCounter;

            lvNewFile = new File(ivDestDir, ivDestName);
        }

    }



    /**
     * Called when the Destination save panel sheet closes. On OK, remembers
     * the chosen folder's parent and shows the chosen path.
     */
    protected void destSavePanelDidEnd(NSSavePanel pSheet,
                    int pReturnCode, Object pContextInfo) {

        // 1 == OK button
        if (pReturnCode != NSPanel.OKButton) {
            // On Cancel the field and the preference keep their previous values.
            return;
        }


        // filename() is the full path of the folder name the user typed. Only its parent is
        // stored, so the next panel opens in that folder.
        File lvDestChosen = new File(pSheet.filename());
        String lvParent = lvDestChosen.getParent();

        // Remember the parent folder in User Prefs for the next request.
        NSUserDefaults.standardUserDefaults().setObjectForKey(lvParent, "BJRcvrDestLastRootDir");

        // Provide the ending path delimiter.
        ibOtltDestTxt.setStringValue(pSheet.filename() + File.separator);
    }



    public void ibActPshRestoreAll(NSButton sender) {
        NSSystem.log("Single-button Restore All.");

        // true restores the catalog's base item instead of the rows in the table.
        performRestore(true);
    }


    public void ibActPshRecover(NSButton sender) {

        performRestore(false);
    }

    /**
     * Checks the destination, creates it, gathers the items, starts recovery and proposes a new
     * destination. Any failed check shows the alert sheet and returns before anything is created.
     */
    private void performRestore(boolean isRestoreAll) {

        boolean lvContinue = true;
        String lvMsg = "There is a problem with the Destination.  Would you like to Set it now?\n\nReason:  ";

        // The path comes straight from the text field with its trailing separator. File drops that
        // separator, so getParentFile() yields the enclosing folder.
        File lvRecoveryFolder = new File(ibOtltDestTxt.stringValue());
        if (lvRecoveryFolder == null) {
            lvMsg += "Null value returned.";
            lvContinue = false;

        } else if (ibOtltDestTxt.stringValue().equals("")) {
            lvMsg = "The Destination Folder to save the Recovered files into has not been set.  Would you like to Set it now?";
            lvContinue = false;

        } else if (lvRecoveryFolder.getParentFile() == null) {
            lvMsg += "Null value return by enclosing parent folder.";
            lvContinue = false;

        } else if (!lvRecoveryFolder.getParentFile().exists()) {
            lvMsg += "The enclosing parent folder is no longer valid.";
            lvContinue = false;

        } else if (lvRecoveryFolder.exists()) {
            lvMsg += "The Recovery folder already exists in this location.";
            lvContinue = false;
        }


        if (lvContinue) {
            // mkdir creates only the last level; the parent's existence was checked above.
            if (! lvRecoveryFolder.mkdir()) {
                lvMsg = "The Destination you selected could not be created in the chosen Folder.  Would you like to Set it again?";
                lvContinue = false;
            }
        }


        if (!lvContinue) {
            BJLogger.addLine(lvMsg);

            NSAlertPanel.beginAlertSheet(
                    "Restore can not continue",
                     "Set Destination",                 //    Default button
                     "Cancel",                          //    Alternate button
                     null,                              //    Other button
                     ibTabContentView.window(),         //    Window the sheet is attached to
                     this,                              //    This class
                     ivRcvrErrorAlrtEndSlctr,           //    Our AlertDidEnd() delegate method
                     ivRcvrErrorAlrtDismissSlctr,       //    Our AlertDismiss() delegate method
                     null,                              //    Context info
                     lvMsg);                            //    Alert text
            return;
        }



        int lvNumRevs = 1;


		List<RestorableItem> itemsToRestore = null;
        if (isRestoreAll) {
            // Yields one base item, or null if the catalog lookup throws.
            itemsToRestore = restorableAll();

        } else {
            // Only active rows are returned, and null comes back when the table has no rows.
            itemsToRestore = ibRcvrItemsController.getRcvrItemsVector();
        }
        if (itemsToRestore == null) {
			// Removes the folder just created, so that a retry does not fail the "already exists"
			// check.
			lvRecoveryFolder.delete();
			NSApplication.beep();
        	return;
        }

		try {
            // A failure is only logged; the destination is still renewed below.
            new RcvrStager().startRecovery(itemsToRestore,
			                               lvRecoveryFolder,
										   new RcvrWindower());
        } catch (Throwable e) {
        	BJLogger.addException(e, "Caught in startRecover()");
        }


        //
        // Prepare a fresh Destination for the next restore.
        //
        generateUniqueDestLocation();
        ibOtltDestTxt.setStringValue(ivDestDir + File.separator + ivDestName + File.separator);
    }




    /**
     * Wraps the catalog base item in a one-element list. On any exception it returns null, which
     * performRestore treats as nothing to restore.
     */
    private List<RestorableItem> restorableAll() {
    	
    	try {
			RestorableItem singleItem = BJdbCatalogDB.sharedInstance().restorableItemBase();
			BJLogger.addTrace("restore.single", "name: " + singleItem.getName());
			
			List<RestorableItem> restorables = new Vector<RestorableItem>();
			restorables.add(singleItem);
			return restorables;
			
    	} catch (Exception e) {
    		BJLogger.addException(e, "Caught exception in restorableAll()");
    		
    		return null;
    	}
    }


	/**
	 * Intentionally empty; the button choice is handled in rcvrErrorAlertDismiss.
	 */
	public void rcvrErrorAlertDidEnd(NSWindow sheet,
	                          int returnCode,
	                          Object contextInfo) {
	}


	/**
	 * Receives the alert's button code. Default ("Set Destination") simulates a click on the Dest
	 * button outlet, and Cancel does nothing.
	 */
	public void rcvrErrorAlertDismiss(NSWindow sheet,
	                                  int returnCode,
	                                  Object contextInfo) {

        // 1 == default button ("Set Destination")
        if (returnCode == NSAlertPanel.DefaultReturn) {
            // Set the proper Destination
            ibOtltBtnDest.performClick(null);
        }
	}




	// =====================================================================
	// =====================================================================
	// -- BEGIN SUPPORT FOR RESYNCHRONIZING --

	private void resyncAwakeFromNib() {
        // Guarded because the outlet may be left unconnected.
        if (ibResyncBtn != null) {
            ibResyncBtn.setHidden(Rebuilding.isRebuildDisabled());
        }
	}


	/**
	 * Beeps and refuses while data entry is in progress or rebuilding is disabled. Otherwise it
	 * passes the corrupted-catalog flag, the tab's window and the Option-key state to the
	 * director.
	 */
	public void ibActPshResync(NSButton sender) {		
		if (BJSettingsDB.enteringData()) {
			beep();
			return;
		}

		if (Rebuilding.isRebuildDisabled()) {
			beep();
			return;
		}

		sender.highlight(false);
		boolean saveCatalog = Rebuilding.isCatalogCorrupted();
		NSWindow window = ibTabContentView.window();
		// Holding Option while clicking sets skipSyncCheck to true.
		boolean skipSyncCheck = hasOptionModifierInCurrentEvent();
		ivResyncDirector.performResync(saveCatalog, window, skipSyncCheck, "Restore");
	}


	void beep() {
		NSApplication.beep();
	}

	boolean hasOptionModifierInCurrentEvent() {
		// Option (Alternate) key modifier mask
    	return hasAllModifiersInCurrentEvent(NSEvent.AlternateKeyMask);
	}

    /**
     * True only when every bit of the mask is set; Option+Shift therefore still satisfies the
     * Option mask.
     */
    private boolean hasAllModifiersInCurrentEvent(int modifierMask) {
		int modifierFlags = NSApplication.sharedApplication().currentEvent().modifierFlags();
		return (modifierFlags & modifierMask) == modifierMask;
    }

	// -- END SUPPORT FOR RESYNCHRONIZING --
	// =====================================================================
	// =====================================================================




}
