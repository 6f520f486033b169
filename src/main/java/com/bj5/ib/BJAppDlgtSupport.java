/*
 * Backs a support-tool window: it collects account credentials, sets up local data folders,
 * logging, settings and the catalog, and offers buttons that open the backup, log, maintenance,
 * preferences, recovery and file-utility windows. Launch only sets the support-tool flags, checks
 * the OS version and leaves ivAbortLaunch true, so a quit before setup skips all shutdown work.
 * Pressing the retrieve button runs setupForUser, which clears that flag, saves the base settings
 * and enables the action buttons. Editing any text field disables those buttons again until setup
 * is repeated. On quit the class saves settings, rewrites the AutoLaunch schedule file, closes the
 * catalog and deletes the temp folder.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.ib.bu.BJWinCntrlMain;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.sess.bu.BJBUPrimer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * Window controller that acts as the support tool's application delegate and as a singleton
 * reached through sharedInstance().
 */
public class BJAppDlgtSupport extends NSWindowController {

    private static final long serialVersionUID = 1L;
    /**
     * Set by the private constructor, so the first constructed instance becomes the one returned
     * by sharedInstance().
     */
    private static BJAppDlgtSupport cvThisInstance = null;

    /**
     * Each window controller below is created on first use by its display method and then reused
     * for later calls.
     */
    BJWinCntrlMain configBUWinController;
    BJMaintWindowController maintWinController;
    BJPrefsWinController prefsWinController;
    BJLogWinController logWinController;
    BJRecoverWinControl recoverWinController;
    /**
     * Created by displayFileUtils() on first use and reused for every later call.
     */
    private BJSpprtFileDecryptWinCntrl ivFileUtilsWinCntrl = null;

    /**
     * Setup fields: setupForUser() copies their text into the shared preferences, and
     * controlTextDidChange() edits them as the user types.
     */
    NSTextField ibAcctID;
    NSSecureTextField ibPswd;
    NSTextField ibCompID;
    
    NSButton ibLogsBtn;
    NSButton ibMaintBtn;
    NSButton ibRebuildBtn;
    NSButton ibSetupBtn;
    NSButton ibFileUtilsBtn;
    
    /**
     * Statistics fields filled by updateStatistics() from the byte and file counts stored in the
     * preferences.
     */
    private NSTextField txtStatCompression;
    private NSTextField txtStatFinalBytes;
    private NSTextField txtStatNumFiles;
    private NSTextField txtStatOrigBytes;
    private NSTextField txtVersString;

    /**
     * True from launch until setupForUser() passes its directory and logging checks; while true,
     * applicationShouldTerminate() skips saving and cleanup.
     */
    private boolean ivAbortLaunch;
    /**
     * Starts false and is only cleared in the shown code; applicationShouldTerminate() writes its
     * value as the stored Abort/Quit flag.
     */
    private boolean ivCrashedLastSession;

    /**
     * Lazily builds the singleton; the constructor stores itself in cvThisInstance, which is why
     * the new instance is not assigned here.
     */
    public static BJAppDlgtSupport sharedInstance() {
        if (cvThisInstance == null) {
            new BJAppDlgtSupport();
        }
        return cvThisInstance;
    } // sharedInstance()

    private BJAppDlgtSupport() {
        cvThisInstance = this;
    }

    /**
     * Runs once the interface is loaded, so the outlets are connected and can be filled in.
     */
    public void awakeFromNib() {
        String lvVersFrmtString = BJConstants.bjkVersFrmtString();
        txtVersString.setStringValue(lvVersFrmtString);
        if (BJConfig.getBoolean("woappIsDemo")) {
            tint(txtVersString);
        }

        // Prefill the account from the 'current.account' property and lock it.
        String configAcct = System.getProperty("current.account");
        if (configAcct != null) {
            ibAcctID.setStringValue(configAcct);
            ibAcctID.setEditable(false);
        }

    }

    /**
     * Blends 60% white into yellow to give the field a pale yellow background;
     * setDrawsBackground(true) is needed or the colour would not show. A null field is ignored.
     */
    private void tint(NSTextField target) {
        if (target != null) {
            NSColor tint = NSColor.yellowColor();
            tint = tint.blendedColorWithFractionOfColor(0.6f, NSColor.whiteColor());
            target.setDrawsBackground(true);
            target.setBackgroundColor(tint);
        }
    }

    /**
     * Marks the app as the support tool, then arms ivAbortLaunch so that quitting before the user
     * completes setup does not save settings or touch the catalog.
     */
    public void applicationDidFinishLaunching(NSNotification aNotification) {

        // Set SupportTool flags.
        BJAppDelegate.sharedInstance().setIsSupportTool();

        ivAbortLaunch = true;

        checkOperatingSystem();


    } // applicationDidFinishLaunching

    /**
     * Button action that runs the full setup with the values currently typed in the account
     * fields.
     */
    public void pshRetrieveInfo(NSButton sender) {
        setupForUser();
    }

    /** Forces a catalog rebuild by running a transient Backup Set
     * that is never auto-executed.
     */
    public void forceUserReload(NSButton sender) {

        // Stops before creating anything if the catalog reports it is unsafe, so no backup run
        // starts on a damaged catalog.
        if (!BJdbCatalogDB.sharedInstance().isSafeForUse()) {
            com.apple.cocoa.application.NSAlertPanel.runCriticalAlert("Catalog Error",
                                                  "The local Catalog is not safe for this maintenance action.",
                                                  null, null, null);
            return;
        }

        // This Backup Set is transient and is only used to start the rebuild.
        short lvNextItemUnique = 1;
        // Unique value 1 and a fixed name identify this one-off set; it is built in memory and
        // passed straight to the primer.
        BJdbBackupSet lvBUSet = new BJdbBackupSet(lvNextItemUnique, "BJSupport ForceRebld");
        lvBUSet.setFinishAction(BJdbBackupSet.FNSHNONE);
        // Deferring auto-exec also keeps this set's schedules out of the AutoLaunch file, since
        // exportCronTab() only exports sets with DeferAutoExec off.
        lvBUSet.setDeferAutoExec(true);

        // A false result from startBackup is reported to the user; the details are expected in the
        // log.
        if (!(new BJBUPrimer()).startBackup(lvBUSet, true, true, true)) {
            NSAlertPanel.runCriticalAlert("Error", "An error occurred while attempting to Execute this Backup Set " +
                                          "(see log for details).", null, null, null);
        }

    }

    /**
     * Appends the standard contact-support sentence to a message; callers end their text with
     * spaces so the two parts stay separated.
     */
    private String pleaseContact(String message) {
        return message + BJConstants.bjkPleaseContactSupportToReportProblem();
    }

    /**
     * Setup runs in a fixed order: directories, logging, settings file, catalog, temp folder, then
     * preferences. Each failing step alerts the user and requests termination, and the steps after
     * it do not run.
     */
    private void setupForUser() {

        // Logging is not set up yet, so this failure and the next are reported with NSSystem.log
        // rather than BJLogger.
        if (!BJUserDataDirs.sharedInstance().doSetupInstance()) {
            NSSystem.log(pleaseContact("An error occurred setting up local directories.  "));
            NSAlertPanel.runCriticalAlert(null, pleaseContact("An error occurred setting up local directories.  "),
                                          null, null, null);
            NSApplication.sharedApplication().terminate(this);
            return;
        }

        // BJLogger is only used after this succeeds; every later message goes through it.
        if (!BJLogger.doInit()) {
            NSSystem.log(pleaseContact("The logging facility could not be set up.  "));
            NSAlertPanel.runCriticalAlert(null, pleaseContact("The logging facility could not be set up.  "), null, null, null);
            NSApplication.sharedApplication().terminate(this);
            return;
        }

        // Clearing the flag here means a terminate from any later failure goes through the full
        // shutdown path in applicationShouldTerminate().
        ivAbortLaunch = false; // Checks succeeded so can proceed.
        // Log application launch info.
        String lvVersString = BJConstants.bjkVersString();
        // A null line is added before the launch banner that records the JVM version and
        // application version.
        BJLogger.addLine(null);
        BJLogger.addLine("Application Launched (" + System.getProperty("java.vm.version") + "_" + lvVersString + ").");

        if (!BJUserDataDirs.sharedInstance().doLocalSettingsSetup()) {
            // Re-arms the abort flag so the terminate below skips saving a settings file that
            // could not be opened.
            ivAbortLaunch = true;
            BJLogger.addLine("An error occurred while attempting to access " + BJConstants.appName() + "'s Settings file.  "
                             + pleaseContact(""));
            NSAlertPanel.runCriticalAlert(null, "An error occurred while attempting to access " + BJConstants.appName()
                                          + "'s Settings file.  " + pleaseContact(""), null, null, null);
            NSApplication.sharedApplication().terminate(this);
            return;
        }

        if (!BJdbCatalogDB.doLocalCatalogSetup()) {
            BJLogger.addLine("An error occurred while attempting to access " + BJConstants.appName()
                             + "'s local Catalog.  " + pleaseContact(""));
            NSAlertPanel.runCriticalAlert(null, "An error occurred while attempting to access " + BJConstants.appName()
                                          + "'s local Catalog.  " + pleaseContact(""), null, null, null);
            NSApplication.sharedApplication().terminate(this);
            return;
        }

        // Create the BJTempDir.
        BJTempDir.doInit();

        // Set preferences.
        BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
        // Credentials come straight from the text fields; the single password field supplies both
        // the account password and the CompID password.
        lvPrefs.setAccAcctID(ibAcctID.stringValue());
        lvPrefs.setAccPswd(ibPswd.stringValue());
        lvPrefs.setAccCompID(ibCompID.stringValue());
        lvPrefs.setAccCompIDPswd(ibPswd.stringValue());
        // Session emails are turned off and Abort/Quit is set true; a normal quit through
        // applicationShouldTerminate() stores the crash flag's value in its place.
        lvPrefs.setSendSessEmails(false);
        // Start with the Abort/Quit flag set.
        lvPrefs.setAbortQuit(true);
        // Clearing the entering-data flag lets applicationShouldTerminate() allow a quit.
        BJSettingsDB.setEnteringData(false);

        // Lastly write the base settings file.
        if (!BJSettingsDB.saveToDisk()) {
            // When the save fails the buttons stay disabled, so the user cannot start actions on
            // unsaved settings.
            BJLogger.addLine("BJAppDelegate.applicationDidFinishLaunching() could not save the settings file to disk.");
        } else {
            // Enable buttons now that user is setup.
            enableButtons(true);
        }

       

    }

    /**
     * Passing true enables Logs, Maintenance and Rebuild and disables Setup; passing false does
     * the reverse. The file-utilities button is not changed here.
     */
    private void enableButtons(boolean pUserIsSetup) {
        ibLogsBtn.setEnabled(pUserIsSetup);
        ibMaintBtn.setEnabled(pUserIsSetup);
        ibRebuildBtn.setEnabled(pUserIsSetup);
        ibSetupBtn.setEnabled(!pUserIsSetup);
    }


    /**
     * Called on each keystroke in any field this object delegates for, so setup must be run again
     * after any edit.
     */
    public void controlTextDidChange(NSNotification aNotification) {

        // Always disable buttons so that no actions can take place
        // if user edits setup information.
        enableButtons(false);

        NSControl lvTextObj = null;
        try {
            // The cast is guarded because the notification object may not be a control; a failed
            // cast is logged and leaves the value null.
            lvTextObj = (NSControl)aNotification.object();
        } catch (Exception e) {
            BJLogger.addLine("An error occurred in the Preferences window with controlTextDidChange() notification: " +
                             e.getMessage());
        }

        if (lvTextObj == null) {
            BJLogger.addLine("A null value object value was given in the Preferences window with controlTextDidChange() notification.");
            return;
        }

        if (lvTextObj.equals(ibCompID)) {

            String lvCompID = "";

            lvCompID = ibCompID.stringValue();

            // Spaces are not kept in the CompID: typing "my comp" turns the field into "my_comp".
            if (lvCompID.indexOf(' ') >= 0) {
                ibCompID.setStringValue(lvCompID.replace(' ', '_'));
            }

        } else if (lvTextObj.equals(ibAcctID)) {
            // Normalize the account ID to trimmed upper case.
            ibAcctID.setStringValue(ibAcctID.stringValue().trim().toUpperCase());
        }
    }

    /**
     * Compares the Foundation and AppKit version numbers with fixed minimums. Versions below them
     * only warn, while an Error raised inside the check forces the app to quit after the alert.
     */
    private void checkOperatingSystem() {

        boolean lvIncompatVersion = false;
        boolean lvForceQuit = false;
        String lvMsg = "";

        // Both version numbers are read before the try block, so only the comparison and message
        // building are covered by the catch.
        double lvFoundationVers = NSSystem.foundationVersionNumber();
        double lvAppKitVers = NSApplication.appkitVersionNumber();

        // Specify that at least OSX version 10.2 is needed.
        // Default action is to use a warning, but if the version check
        // throws an error then the user must upgrade their OS.
        try {
            // Either number below its minimum is enough to show the warning; the numbers found are
            // included in the message.
            if ( (lvFoundationVers < 462.0) || (lvAppKitVers < 663.0) ) {
                // Not an immediate failure.
                lvIncompatVersion = true;
                lvMsg = "You should upgrade your operating system to at least OSX v10.2 to ensure complete compatibility with this version of " + BJConstants.appName() + ". (" + String.valueOf(lvFoundationVers) + "/" + String.valueOf(lvAppKitVers) + ")";
            }
        } catch (Error e) {
            lvIncompatVersion = true;
            lvForceQuit = true;
            lvMsg = "You must upgrade your operating system to at least OSX v10.2 (10.2.2 or greater is recommended) before running " + BJConstants.appName() + " on this computer.";
        }

        if (lvIncompatVersion) {
            // If the incompatibility is known to be a fatal error, then
            // quit the application.
            NSSystem.log(lvMsg);
            NSAlertPanel.runCriticalAlert(null, lvMsg, null, null, null);
            if (lvForceQuit) {
                NSApplication.sharedApplication().terminate(this);
            }
        }

    }
    
    
    /**
     * Returns false only when setup completed and settings are being edited. Otherwise it runs the
     * shutdown steps and allows the quit; closing the log comes last because every earlier step
     * may write to it.
     */
    public boolean applicationShouldTerminate(NSApplication app) {

        // 'ivAbortLaunch' is true if setup did not complete.
        if (!ivAbortLaunch) {

            // Disallow quitting while data is being edited.
            if (BJSettingsDB.enteringData()) {
                // Refusing here cancels the quit; the beep tells the user why nothing happened.
                NSSystem.log("Disallowing Application termination.");
                NSApplication.beep();
                return false;
            }

            // Make sure the timer cannot fire an action after quitting.
            BJBackupTimer.sharedInstance().turnOff();

            // Store the Abort/Quit state for the next launch.
            if (BJSettingsDB.sharedInstance() != null) {
                // With the flag false, a normal quit stores false, replacing the true that
                // setupForUser() saved at launch.
                if (ivCrashedLastSession) {
                    BJSettingsDB.sharedPrefs().setAbortQuit(true);
                } else {
                    BJSettingsDB.sharedPrefs().setAbortQuit(false);
                }
            }

            if (!BJSettingsDB.saveToDisk()) {
                BJLogger.addLine("BJAppDelegate.applicationShouldterminate() could not save the settings file to disk.");
            }

            // Update the AutoLaunch file from the Backup Sets that
            // have 'DeferAutoExec' turned off.
            exportCronTab();

            // Close the Catalog DB on quit.
            BJdbCatalogDB.sharedInstance().doCloseDB();

            // Remove the temp folder.
            BJTempDir.deleteFolder();


            BJLogger.addLine("Application Quit.");
            BJLogger.closeFile(true);

        } // if (!ivAbortLaunch)

        return true;

    } // applicationShouldTerminate

    /** Writes the schedules of every Backup Set whose 'DeferAutoExec'
     * is off to the AutoLaunch file in the user's main data folder,
     * one cron-style line per run.
     */
    public void exportCronTab() {

        String lvFileName = BJConstants.bjkAutoLaunchName();
        // A missing or empty file name means there is nowhere to write, so the existing file is
        // left untouched.
        if ( (lvFileName == null) || (lvFileName.length() == 0) ) {
            return;
        }

        Vector<BJdbSchedule> lvAllScheds = new Vector<BJdbSchedule>();

        Vector lvAllSets = BJSettingsDB.sharedInstance().getAllBUSets();
        for (Iterator lvIterator = lvAllSets.iterator(); lvIterator.hasNext(); ) {
            BJdbBackupSet lvBackupSet = (BJdbBackupSet)lvIterator.next();
            // The first null entry ends collection; sets after it are not exported.
            if (lvBackupSet == null) {
                break;
            } else {

                if (!lvBackupSet.getDeferAutoExec()) {
                    // Schedule this Backup Set through the AutoLaunch file.
                    lvAllScheds.addAll(lvBackupSet.getScheds());
                }
            }
        }

        // Get the path to the application bundle.
        String lvPathToApp = "error";

        

        // Every line names the application bundle path as the command to run.
        lvPathToApp = CoreBridge.coreWorkspace().mainBundlePath();

        BJdbSchedule lvSched = null;
        GregorianCalendar lvGCal = null;
        GregorianCalendar lvNextRun = null;
        StringBuffer lvStringBuff = new StringBuffer();
        for (Iterator<BJdbSchedule> lvIterTwo = lvAllScheds.iterator(); lvIterTwo.hasNext(); ) {
            lvSched = lvIterTwo.next();
            // As with sets, a null schedule stops processing of the remaining schedules.
            if (lvSched == null) {
                break;
            }

            lvGCal = lvSched.getStartDateTime();
            // Copies the start time to minute precision into a fresh calendar, so seconds are
            // dropped and advancing it does not change the schedule's own calendar.
            lvNextRun = new GregorianCalendar(lvGCal.get(GregorianCalendar.YEAR),
                                              lvGCal.get(GregorianCalendar.MONTH),
                                              lvGCal.get(GregorianCalendar.DATE),
                                              lvGCal.get(GregorianCalendar.HOUR_OF_DAY),
                                              lvGCal.get(GregorianCalendar.MINUTE)
                                             );

            if (lvNextRun != null) {
                int cronMinute = 0;
                int cronHour = 0;
                int cronDay = 0;
                int cronMonth = 0;
                int cronDayOfWeek = 0;
                int cronYear = 0;

                switch(lvSched.getType()) {

                // Type 1 (interval): writes seven runs from the start time. A start of 09:30 every
                // 2 hours gives 09:30, 11:30 and so on up to 21:30.
                case 1: {
                    // Interval schedule: write the next 7 runs.
                    for (int i=0; i < 7; i++ ) {
                        cronMinute = lvNextRun.get(GregorianCalendar.MINUTE);
                        cronHour = lvNextRun.get(GregorianCalendar.HOUR_OF_DAY);
                        cronDay = lvNextRun.get(GregorianCalendar.DATE);
                        // Calendar months count from 0, so 1 is added to get the usual 1 to 12
                        // month number.
                        cronMonth = (lvNextRun.get(GregorianCalendar.MONTH) + 1);
                        cronDayOfWeek = lvNextRun.get(GregorianCalendar.DAY_OF_WEEK);
                        cronYear = lvNextRun.get(GregorianCalendar.YEAR);
                        lvStringBuff.append(computeCronLine(cronMinute, cronHour, cronDay, cronMonth, cronDayOfWeek, cronYear, lvPathToApp));
                        // Advance by the schedule's 'every' unit (hour/day/week/month).
                        switch (lvSched.getEveryType()) {
                            case 0: {
                                lvNextRun.add(GregorianCalendar.HOUR_OF_DAY, lvSched.getEveryNum());
                            } break;
                            case 1: {
                                lvNextRun.add(GregorianCalendar.DATE, lvSched.getEveryNum());
                            } break;
                            case 2: {
                                lvNextRun.add(GregorianCalendar.WEEK_OF_YEAR, lvSched.getEveryNum());
                            } break;
                            case 3: {
                                lvNextRun.add(GregorianCalendar.MONTH, lvSched.getEveryNum());
                            } break;
                            // With an unknown unit the calendar does not move, so all seven lines
                            // name the same run and the message is logged seven times.
                            default: {
                                BJLogger.addLine("An unexpected 'EveryType' was encountered in BJAppDelegate.exportCronTab().  Value: " + lvSched.getEveryType());
                            }
                        } // switch
                    }
                } break;

                // Type 2 (weekdays): hour and minute stay fixed from the start time, and the date
                // steps forward to each selected weekday in turn.
                case 2: {


                    // This guard is required: with no day selected, the search loop below would
                    // never find a match and would never stop.
                    if (!(lvSched.getSun() || lvSched.getMon() || lvSched.getTue() || lvSched.getWed() || lvSched.getThu() ||
                          lvSched.getFri() || lvSched.getSat())) {

                        // No days selected; nothing to schedule.

                    } else {

                        cronMinute = lvNextRun.get(GregorianCalendar.MINUTE);
                        cronHour = lvNextRun.get(GregorianCalendar.HOUR_OF_DAY);

                        boolean lvMatchDay = false;

                        for (int i=0; i < 7; i++ ) {
                            lvMatchDay = false;
                            // Steps forward one day at a time until the weekday is selected. With
                            // Monday and Thursday selected and a Tuesday start, the lines fall on
                            // Thursday, Monday, Thursday and so on.
                            while (!lvMatchDay) {
                                switch (lvNextRun.get(GregorianCalendar.DAY_OF_WEEK)) {
                                    case GregorianCalendar.SUNDAY: {
                                        if (lvSched.getSun()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    case GregorianCalendar.MONDAY: {
                                        if (lvSched.getMon()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    case GregorianCalendar.TUESDAY: {
                                        if (lvSched.getTue()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    case GregorianCalendar.WEDNESDAY: {
                                        if (lvSched.getWed()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    case GregorianCalendar.THURSDAY: {
                                        if (lvSched.getThu()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    case GregorianCalendar.FRIDAY: {
                                        if (lvSched.getFri()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    case GregorianCalendar.SATURDAY: {
                                        if (lvSched.getSat()) {
                                            lvMatchDay = true;
                                        }
                                    } break;
                                    default: {
                                    }
                                }

                                if (!lvMatchDay) {
                                    lvNextRun.add(GregorianCalendar.DATE, 1);
                                }
                            }

                            cronDay = lvNextRun.get(GregorianCalendar.DATE);
                            cronMonth = (lvNextRun.get(GregorianCalendar.MONTH) + 1);
                            cronDayOfWeek = lvNextRun.get(GregorianCalendar.DAY_OF_WEEK);
                            cronYear = lvNextRun.get(GregorianCalendar.YEAR);

                            // Write a line for each of the next 7 matching days.
                            lvStringBuff.append(computeCronLine(cronMinute, cronHour, cronDay, cronMonth, cronDayOfWeek, cronYear, lvPathToApp));
                            // Moving past the matched day stops the next iteration from matching
                            // the same date again.
                            lvNextRun.add(GregorianCalendar.DATE, 1);
                        }

                    }
                } break;

                // Type 0: a single run at the start time.
                case 0: {
                    cronMinute = lvNextRun.get(GregorianCalendar.MINUTE);
                    cronHour = lvNextRun.get(GregorianCalendar.HOUR_OF_DAY);
                    cronDay = lvNextRun.get(GregorianCalendar.DATE);
                    cronMonth = (lvNextRun.get(GregorianCalendar.MONTH) + 1);
                    cronDayOfWeek = lvNextRun.get(GregorianCalendar.DAY_OF_WEEK);
                    cronYear = lvNextRun.get(GregorianCalendar.YEAR);
                    lvStringBuff.append(computeCronLine(cronMinute, cronHour, cronDay, cronMonth, cronDayOfWeek, cronYear, lvPathToApp));
                } break;

                default: {
                    BJLogger.addLine("An unexpected 'Type' was encountered in BJAppDelegate().exportCronTab().  Value: " + lvSched.getType());
                }

                } // switch

            } else {
                BJLogger.addLine("lvNextRun was null in BJAppDelegate.exportCronTab().");
                // Break out now if a null pointer appears
                // to avoid repeating this error message.
                break;
            }

        } // for Schedules

        // The file lives in the user's main data folder under the AutoLaunch name.
        File lvFile = new File(BJUserDataDirs.sharedInstance().getMainFolder(), lvFileName);

        if (lvFile == null) {
            BJLogger.addLine("BJAppDelegate.exportCronTab() reported the AutoLaunch object was null.");
            return;
        }

        // A folder at that path cannot be replaced by a file, so the export stops.
        if (lvFile.isDirectory()) {
            BJLogger.addLine("BJAppDelegate.exportCronTab() was passed a folder but it needs a file.");
            return;
        }

        // An existing file must be both readable and writable, or the export gives up without
        // changing it. A new file skips these checks.
        if (lvFile.exists()) {
            try {
                if (!lvFile.canRead()) {
                    BJLogger.addLine("BJAppDelegate.exportCronTab() doesn't have Read access to the Settings file:  " + lvFile.getCanonicalPath());
                    return;
                }

                if (!lvFile.canWrite()) {
                    BJLogger.addLine("BJAppDelegate.exportCronTab() doesn't have Write access to the Settings file:  " + lvFile.getCanonicalPath());
                    return;
                }
            } catch (Exception e) {
                BJLogger.addLine("BJAppDelegate.exportCronTab() File exists exception.");
                return;
            }
        }

        try {
            // FileWriter truncates the file, so the whole file is replaced; with no exportable
            // schedules it is left empty.
            FileWriter fw = new FileWriter(lvFile);
            PrintWriter pw = new PrintWriter(fw);
            pw.print(lvStringBuff.toString());
            // Closing the FileWriter flushes what the PrintWriter wrote; a write failure is only
            // logged.
            fw.close();
        } catch (Exception e) {
            BJLogger.addLine("BJAppDelegate.exportCronTab() exception writing file.");
        }

    } // exportCronTab

    /** Compute a single tab-separated line of the AutoLaunch file:
     * minute, hour, day, month, weekday (0=Sun), year and the command,
     * ending with a carriage return.
     */
    private String computeCronLine(int pMin, int pHr, int pDay, int pMnth, int pDayOfWk, int pYr,
                                   String pPath) {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so 1 is subtracted to give 0 to 6. Minute 30,
        // hour 9, day 5, month 3 on a Tuesday gives "30\t9\t5\t3\t2\t" followed by the year, the
        // path and "\r".
        String lvReturn = pMin + "\t" + pHr + "\t" + pDay + "\t" + pMnth + "\t" + (pDayOfWk - 1) + "\t" + pYr +
                          "\t" + pPath + "\r";
        return lvReturn;
        }

    public void displayBackupSets(NSButton sender) {

        String lvNibName = "ConfigBackup";
        if (configBUWinController == null) {
            configBUWinController = new BJWinCntrlMain(lvNibName);
        }

        // The window opens only when preparation succeeds; otherwise the failure is logged and
        // nothing is shown.
        if (configBUWinController.prepareForDisplay()) {
            configBUWinController.showWindow(this);
        } else {
            BJLogger.addLine("Could not prepare the Backup Sets window for display.");
        }

    } // displayBackupSets

    public void displayLog(NSButton sender) {
        String lvNibName = "LogView";
        if (logWinController == null) {
            logWinController = new BJLogWinController(lvNibName);
        }

        // The window is shown first and then loads its contents, and the load runs again each time
        // the button is used.
        logWinController.showWindow(this);
        logWinController.doInitialLoad();
    }

    public void displayMaintenance(NSButton sender) {
        String lvNibName = "Maintenance";
        if (maintWinController == null) {
             maintWinController = new BJMaintWindowController(lvNibName);
        }

        maintWinController.showWindow(this);

    }// displayMaintance

    public void displayPrefs(NSButton sender) {

        String lvNibName = "WinPrefs";
        if (prefsWinController == null) {
            prefsWinController = new BJPrefsWinController(lvNibName);
        }

        // runModalForWindow blocks until the modal session ends, and then the window is closed.
        if (prefsWinController.prepareForDisplay()) {
            NSApplication.sharedApplication().runModalForWindow(prefsWinController.window());
            prefsWinController.close();
        } else {
            BJLogger.addLine("Could not prepare the Preferences window for display.");
        }

    } // displayPrefs

    public void displayRecover(NSButton sender) {

        String lvNibName = "Recover";
        if (recoverWinController == null) {
            recoverWinController = new BJRecoverWinControl(lvNibName);
        }

        recoverWinController.showWindow(this);

    }

    public void displayFileUtils(NSButton sender) {

        String lvNibName = "SpprtFileDecryptUtils";
        if (ivFileUtilsWinCntrl == null) {
            ivFileUtilsWinCntrl = new BJSpprtFileDecryptWinCntrl(lvNibName);
        }

        // 'prepareForDisplay()' returns false on errors; just log and return.
        if (!ivFileUtilsWinCntrl.prepareForDisplay(null, true)) {
            NSSystem.log("Could not prepare the FileUtils window for display.");
            return;
        }

        int lvResult = 0;
        // Blocks until the modal window ends its session, and then closes the window.
        lvResult = NSApplication.sharedApplication().runModalForWindow(ivFileUtilsWinCntrl.window());
        ivFileUtilsWinCntrl.close();

        if (lvResult == -1001) {
            return;
        }

    }

    /**
     * Reports the flag that applicationShouldTerminate() stores as the Abort/Quit preference.
     */
    public boolean getCrashedLastSession() {
        return this.ivCrashedLastSession;
    }

    public void clearCrashedLastSession() {
        this.ivCrashedLastSession = false;
    }

    // update statistics when this window is focused
    protected void windowDidBecomeMain(NSNotification aNotification) {
        // Refreshes the statistics each time this window becomes the main window.
        updateStatistics();
    }

    private void updateStatistics() {
        BJdbPrefs lvPrefs = null;
        try {
            // If the shared preferences cannot be reached, the fields keep their previous values.
            lvPrefs = BJSettingsDB.sharedPrefs();
        } catch (Exception e) {
            return;
        }

        long lvBytesOrig = lvPrefs.getActualBytesOrig();
        long lvBytesFinal = lvPrefs.getActualBytesFinal();
        float lvDisplayOrig = 0;
        float lvDisplayFinal = 0;

        String lvSuffix = "";
        // Uses the default locale's grouping and decimal symbols.
        NumberFormat lvByteFormatter = NumberFormat.getInstance();

        // Use fewer fraction digits when there is more than a gigabyte.
        if (lvBytesOrig > 1073741824) {
            // Greater than a Gig, use one digit.
            lvByteFormatter.setMaximumFractionDigits(1);

        } else {
            // Smaller amounts need more digits to show anything but 0 GB.
            lvByteFormatter.setMaximumFractionDigits(5);
        }

        try {
            // Both totals are shown in GB even when they are small: 536870912 bytes shows as "0.5
            // GB".
            lvDisplayOrig = (float)((lvBytesOrig) / (float)1073741824);
            lvDisplayFinal = (float)((lvBytesFinal) / (float)1073741824);
            lvSuffix = " GB";
        } catch (Exception e) {
            BJLogger.addLine("Exception in updateStatistics(): " + e.getMessage());
        }

        // The file count is shown unformatted, straight from the preferences.
        this.txtStatNumFiles.setIntValue(lvPrefs.getActualNumFiles());
        this.txtStatOrigBytes.setStringValue(lvByteFormatter.format(lvDisplayOrig) + lvSuffix);
        this.txtStatFinalBytes.setStringValue(lvByteFormatter.format(lvDisplayFinal) + lvSuffix);

        // Percentage is relative -- if you have 4 bytes shrinked to 2 bytes
        // then that's 50%.
        if (lvBytesFinal > 0) {
            // The result is the saved share of the original size: 1000 bytes stored as 250 gives
            // 75.
            this.txtStatCompression.setDoubleValue((1 - ((double)lvBytesFinal/(double)lvBytesOrig)) * 100);
        } else {
            this.txtStatCompression.setDoubleValue(0);
        }

    }



}
