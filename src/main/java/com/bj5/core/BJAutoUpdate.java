package com.bj5.core;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSModalSession;
import com.bj5.ib.BJBackupTimer;
import com.bj5.ib.BJSftwrUpdtWinController;
import com.bj5.localsettings.BJSettingsDB;

/**
 * Provides functionality necessary for AutoUpdate interaction in CocoalBJ. <br>
 *  Currently implemented is a set of updater methods specific to CocoalBJ application. <br>
 *
 */
public class BJAutoUpdate extends UpdateHelper {

    /** Return value type after download finishes */
    final static int THRD_RSLTS_NONE      = 0;
    /**
     * The thread ends the modal session with code 1 on completion and 3 on an exception. These
     * constants must keep those numbers, because downloadNewVersion returns that code unchanged.
     */
    final static int THRD_RSLTS_SUCCESS   = 1;
    final static int THRD_RSLTS_USERSTOP  = 2;
    final static int THRD_RSLTS_ERROR     = 3;

    /**
     * Debugging mode flag. <br>
     */
    private static final boolean DEVMODE = false;

    private void log(String text) {
    }

    /**
     * Kicks off an Update check manually from the Menu item. <br>
     *  Calling on auxiliary method to call window from nib/xib. <br>
     */
    public void doManualUpdateAsNeeded() {
        // Flag data entry as in progress while the update windows are up
        try {
        // The finally block undoes both steps on every exit, including the early returns below.
        BJSettingsDB.setEnteringData(true);
        // Turn off the Timer so it doesn't interfere
        BJBackupTimer.sharedInstance().turnOff();
        // Try to check version info
        try {
            // The result is read afterwards from updater.getLastCheckInfo(); the check thread does
            // not return it.
            modalCheckVersion();
        } catch (Exception e) {
            BJLogger.addException(e, "Check For Update failed");
            runAlert(
                    "Check For Update",
                    "An error occurred while checking for updates.  Please see log for more details.",
                    null, null, null);
            return;
        }
        // Act on the check
        if (updater.getLastCheckInfo() == null) {
            BJLogger.addLine("No version info available.");
            runAlert(
                    "Check For Update",
                    "An error occurred while checking for updates.  Please see log for more details.",
                    null, null, null);
            return;
        }
        if (updater.getLastCheckInfo().isUpToDate()) {
            runAlert("Check For Update", "You are up to date!", null, null, null);
            return;
        }

        // Down here means a new version IS available - prompt about auto download
        int lvResult = runAlert(
                    "Check For Update",
                    "A new version of " + BJConfig.appName() + " (" + getMaxVersionText(updater) +
                        ") is available.  Would you like to download it now?",
                    "Yes", "No", null);
        if (lvResult != 1) // Button 1 is "Yes"
            return;

        // OK, auto-download
        try {
            // Modal window is invoked, and download automatically done in the background.
            int lvDwnldRslts = downloadNewVersion();
            // Only 1 and 3 are acted on. A user stop (2), -1000, -1001 and any other code end the
            // method with no alert.
            if (lvDwnldRslts == THRD_RSLTS_SUCCESS) {
                // Runs only after a fully successful download.
                updater.performUpdate(null);
            // if cancel button clicked, do nothing
            } else if (lvDwnldRslts == THRD_RSLTS_ERROR)
                runAlert(
                    "Check For Update",
                    "An error occurred while downloading the latest version.  Please see log for more details.",
                    null, null, null);
        } catch (Exception e) {
            // Unlike the check failure above, only the exception message is logged, not the
            // exception itself.
            BJLogger.addLine("Check For Update download exception: " + e.getMessage());
            runAlert(
                    "Check For Update",
                    "An error occurred while downloading the latest version.  Please see log for more details.",
                    null, null, null);
            return;
        }
        } finally { // OK, back to regularly scheduled program
            BJSettingsDB.setEnteringData(false);
            BJBackupTimer.sharedInstance().resetTimer();
        }
    }

    /* Runs the version check in a background thread behind a modal progress window. <br>
     * Throws unless the modal session ends with code 1.
     */
    private void modalCheckVersion() throws Exception {
        // Throws if the window cannot be prepared, so no modal session is started in that case.
        BJSftwrUpdtWinController lvWinCntrllr = BJSftwrUpdtWinController.sharedBUProgControl();
        if (!lvWinCntrllr.prepareForDisplay(BJAutoUpdtThread.TYPE_CHECK))
            throw new Exception("Could not prepare window for display.");
        NSApplication lvNSApp = NSApplication.sharedApplication();
        NSModalSession modalSession = null;
    	try {
            modalSession = lvNSApp.beginModalSessionForWindow(lvWinCntrllr.window());
            BJAutoUpdtThread lvUpdtThrd = new BJAutoUpdtThread(BJAutoUpdtThread.TYPE_CHECK, updater,
                                                                       lvWinCntrllr.getProgBarRef());
            lvUpdtThrd.start();
            int i = 0;
            // -1002 is the Cocoa response meaning the modal session should keep running; -1000
            // means stopped and -1001 means aborted.
            int lvModalRslt = -1002;
            // Each pass handles pending window events, then waits up to 350 ms. wait() needs this
            // object's monitor, hence the synchronized block.
            while (lvModalRslt == -1002) { // runs thread
                lvModalRslt = lvNSApp.runModalSession(modalSession);
                synchronized (this) {
                    this.wait(350);
                    i++;
                }
            }
            // Stop the thread if it is still running before we continue.
            if ((lvModalRslt == -1000)
                    && lvUpdtThrd != null && lvUpdtThrd.getIvAmFinishedRun() == false) {
                lvUpdtThrd.performPauseStop(2);
            }
            // Only code 1 from the thread counts as success; 3, -1000 and -1001 all throw.
            if (lvModalRslt != 1)
            	throw new Exception ("Communications error: " + lvModalRslt);
    	} finally {
            // The window is closed and the session ended even when starting or waiting on the
            // thread throws.
            lvWinCntrllr.close();
            lvNSApp.endModalSession(modalSession);
    	}
    }

    /** Like modalCheckVersion(), but downloads the new version; returns the modal result code. */
    private int downloadNewVersion() throws Exception {
        // Same steps as modalCheckVersion, but the loop waits 500 ms per pass and the code is
        // returned instead of thrown on.
        BJSftwrUpdtWinController lvWinCntrllr = BJSftwrUpdtWinController.sharedBUProgControl();
        if (!lvWinCntrllr.prepareForDisplay(BJAutoUpdtThread.TYPE_DWNLOAD))
            throw new Exception("Could not prepare window for display.");
        NSApplication lvNSApp = NSApplication.sharedApplication();
        int lvModalRslt = -1002;
        NSModalSession modalSession = null;
    	try {
            modalSession = lvNSApp.beginModalSessionForWindow(lvWinCntrllr.window());
            BJAutoUpdtThread lvUpdtThrd = new BJAutoUpdtThread(BJAutoUpdtThread.TYPE_DWNLOAD, updater, lvWinCntrllr.getProgBarRef());
            lvUpdtThrd.start();
            int i = 0;
            while (lvModalRslt == -1002) { // runs thread
                lvModalRslt = lvNSApp.runModalSession(modalSession);
                synchronized (this) {
                    this.wait(500);
                    i++;
                }
            }
            // Stop the thread if it is still running before we continue.
            if ((lvModalRslt == -1000)
                    && lvUpdtThrd != null && lvUpdtThrd.getIvAmFinishedRun() == false) {
                        lvUpdtThrd.performPauseStop(2);
            }
            // The caller compares this against THRD_RSLTS_SUCCESS and THRD_RSLTS_ERROR.
            return lvModalRslt;
    	} finally {
            lvWinCntrllr.close();
            lvNSApp.endModalSession(modalSession);
    	}
    }

}
