/*
 * Runs the application's launch and quit sequence through one shared instance. setupEnvironment
 * checks the expiry date and platform versions, then prepares local folders, logging, settings and
 * catalog, showing a critical alert and stopping the app at most failures. It rebuilds backup
 * totals when the settings' abort-quit flag shows the last session ended badly, then sets that
 * flag for the new session. shutDownEnvironment refuses to quit while settings data is being
 * entered; otherwise it clears the flag, saves settings, writes the schedule file, closes the
 * catalog and removes the temp folder.
 */
package com.obvenex.core.engine;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.localsettings.BJdbSchedule;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * Provides support for setting up and shutting down the application.
 *
 */
public class OPEnvironment {

  private static final boolean DEVMODE = false;
  private boolean ivIsSupportTool = false;
  /**
   * Set true only when the settings file cannot be opened; shutDownEnvironment then skips all of
   * its save-and-close work.
   */
  private boolean ivAbortLaunch;              // every startup method should use this to stop the process
  /**
   * Set at launch when the abort-quit flag was found still set, meaning the previous session never
   * reached a clean shutdown.
   */
  private boolean ivCrashedLastSession;
  private static OPEnvironment cvThisInstance;
  
  /**
   * Static initialization.  Do statics only.
   */
  static 
  {
    System.err.println(" ### Static initializer in OPEnvironment ###"); // debugging statement
    cvThisInstance = null;
  }
  
  /* constructor */
  private OPEnvironment() {}
  
  /**
   * Singleton accessor for this class.
   */
  public static OPEnvironment sharedInstance()
  {
    // Created lazily on the first call; every later call returns the same object, so the launch
    // and shutdown fields stay shared.
    if(cvThisInstance == null)
      cvThisInstance = new OPEnvironment();
    return cvThisInstance;
  }
  
  /**
   * Returns false on any failure and true only after every step has passed. The steps must run in
   * this order because BJLogger output is only used after local directories and the logger have
   * been set up. Most failures also show a critical alert and terminate the app, but failures
   * while writing new-install preferences only return false.
   */
  public boolean setupEnvironment()
  {
    boolean lvSettingsClosedClean = true;   // whether the settings file was closed cleanly during
                                            //   the previous session.
    boolean lvCatalogClosedClean = true;    // whether the database file was closed cleanly during
                                            //   the previous session.
    System.out.println("OPEnvironmentsetupEnvironment() check to make sure both settings and catalog were closed cleanly");
    
    // Both checks run before the logger exists, so they report through NSSystem.log and alerts
    // rather than BJLogger.
    checkDateForBetaVersion();
    checkOperatingSystem();
    BJUserDataDirs lvDir = BJUserDataDirs.sharedInstance();
    // Local directories must be prepared before BJLogger.doInit is called.
    if( ! lvDir.doSetupInstance() )
    {
      // may need calls to BJLogger which will suppress output until -> BJLogger.doInit() succeeds
      NSSystem.log("An error occurred setting up local directories.  " + BJConstants.bjkPleaseContactSupportToReportProblem());
      NSAlertPanel.runCriticalAlert(null, "An error occurred setting up local directories.  " + BJConstants.bjkPleaseContactSupportToReportProblem(), null, null, null);
      NSApplication.sharedApplication().terminate(this);
      return false;
    }
    if( ! BJLogger.doInit() )
    {
      // may need calls to BJLogger which will suppress output until -> BJLogger.doInit() succeeds
      NSSystem.log("The logging facility could not be set up.  " + BJConstants.bjkPleaseContactSupportToReportProblem());
      NSAlertPanel.runCriticalAlert(null, "The logging facility could not be set up.  " + BJConstants.bjkPleaseContactSupportToReportProblem(), null, null, null);
      NSApplication.sharedApplication().terminate(this);
      return false;
    }
    ivAbortLaunch = false;
    
    // --------- Can call BJLogger functions after this point ----------
    
    BJLogger.addLine(null);           // extra spacer line in log file
    String lvArch = BJConstants.bjkArchCode();
    String lvVersString = BJConstants.bjkVersString();
    // The runtime version and arch code are joined with no separator between them, followed by an
    // underscore and the version string.
    BJLogger.addLine( "Application Launched (" + System.getProperty("java.runtime.version") + lvArch + "_" + lvVersString + ").");
    
    if( ! lvDir.doLocalSettingsSetup() )
    {
      // Setting this before terminate makes the shutdown path skip saving settings that were never
      // opened.
      ivAbortLaunch = true;
      BJLogger.addLine("An error occurred while attempting to access " + BJConstants.appName() + "'s Settings file.  " + BJConstants.bjkPleaseContactSupportToReportProblem());
      NSAlertPanel.runCriticalAlert(null, "An error occurred while attempting to access " + BJConstants.appName() + "'s Settings file.  " + BJConstants.bjkPleaseContactSupportToReportProblem(), null, null, null);
      NSApplication.sharedApplication().terminate(this);
      return false;
    }
    
    // On a new install the preferences are filled with placeholder account and destination values
    // and saved at once. A null preferences object, a failed save or an exception returns false
    // without an alert.
    if( lvDir.getIsNewInstall() )
    {
      NSAlertPanel.runInformationalAlert(null, "A new installation has been detected so the Account Manager tab should be activated.  For now, fake settings have been inserted.", null, null, null);
      try
      {
        BJdbPrefs ivPrefs = BJSettingsDB.sharedPrefs();
        if( ivPrefs == null )
          return false;

        ivPrefs.setAccAcctID("setAccAcctID");
        ivPrefs.setAccPswd("setAccPswd");
        ivPrefs.setAccCompID("setAccCompID");
        ivPrefs.setSendSessEmails(false);
        ivPrefs.setEmailToAddress("setEmailToAddress");
        ivPrefs.setSMTPServer("setSMTPServer");
        ivPrefs.setDestUser("setDestUser");
        ivPrefs.setDestPswd("setDestPswd");
        ivPrefs.setKeyIsSetup(true);
        ivPrefs = null;
        if( !   BJSettingsDB.saveToDisk() )
        {
          BJLogger.addLine("Preferences could not be saved to disk.");
          return false;
        }
      }
      catch(Exception e)
      {
        BJLogger.addLine("Exception while attempting to set Preferences:  " + e.getMessage());
        return false;
      }
    }
    
    if( ! BJdbCatalogDB.doLocalCatalogSetup() )
    {
      BJLogger.addLine("An error occurred while attempting to access " + BJConstants.appName() + "'s local Catalog.  " + BJConstants.bjkPleaseContactSupportToReportProblem());
      NSAlertPanel.runCriticalAlert(null, "An error occurred while attempting to access " + BJConstants.appName() + "'s local Catalog.  " + BJConstants.bjkPleaseContactSupportToReportProblem(), null, null, null);
      NSApplication.sharedApplication().terminate(this);
      return false;
    }
    BJTempDir.doInit();   // we will ignore return value - if it fails, that is okay
    BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
    // The flag is set on every launch and cleared only by a clean shutDownEnvironment, so finding
    // it still set means the previous run ended without that shutdown.
    if( lvPrefs.getAbortQuit() )
    {
      // was previous crash detected?
      ivCrashedLastSession = true;
      BJLogger.addLine("Generating Statistics.");
      BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();
      // The stats array is read as file count at index 0 (narrowed to int), original bytes at
      // index 1 and final bytes at index 2.
      long[] lvStats = lvCatDB.getBackedUpStats();
      if( lvStats == null )
      {
        BJLogger.addLine( "Could not get new backup statistics after detecting previous abort.  Local database may be corrupted.  " + BJConstants.bjkPleaseContactSupportToReportProblem() );
        NSAlertPanel.runCriticalAlert(null, "Could not get new backup statistics after detecting previous abort.  " + "Local database may be corrupted.  " + BJConstants.bjkPleaseContactSupportToReportProblem(), null, null, null);
        NSApplication.sharedApplication().terminate(this);
        return false;
      }
      else
      {
       lvPrefs.setActualNumFiles((int)lvStats[0]);
       lvPrefs.setActualBytesOrig(lvStats[1]);
       lvPrefs.setActualBytesFinal(lvStats[2]);
      }
    }
    // Marks this session as running; if the app stops without a clean shutdown, the next launch
    // will see the flag and rebuild the totals.
    lvPrefs.setAbortQuit(true);
    // Clears the entering-data state so that shutDownEnvironment does not refuse to quit because
    // of a value left from an earlier run.
    BJSettingsDB.setEnteringData(false);    
    // A failed save is only logged, and launch still returns true.
    if( !   BJSettingsDB.saveToDisk() )
    {
      BJLogger.addLine("BJAppDelegate.applicationDidFinishLaunching() could not save the settings file to disk.");
    }
     
    System.out.println("OPEnvironment.setupEnvironment() must still implement starting of the backup timer");
    
    return true;
  }

  /**
   * Compares a fixed expiry moment with the current time and, once that moment has passed, logs,
   * alerts and asks the application to terminate. Calendar.getInstance keeps the current time of
   * day when only year, month and day are set, so the cutoff falls on the expiry day at the hour
   * this check runs.
   */
  private void checkDateForBetaVersion()
  {
    Calendar lvExpDate = Calendar.getInstance();
    lvExpDate.set(2008, Calendar.FEBRUARY, 12);
    Date lvToday = new Date();
    
    // A negative result means the expiry moment is earlier than now.
    int lvCompare = lvExpDate.getTime().compareTo(lvToday);
    if( lvCompare < 0 )
    {
      System.out.println("THIS VERSION HAS EXPIRED.");
      
      String lvMsg = "This version has Expired.  To obtain a newer version, please" + BJConstants.bjkObtainNewer();
      NSSystem.log(lvMsg);
      NSAlertPanel.runCriticalAlert(null, lvMsg, null, null, null);
      NSApplication.sharedApplication().terminate(this);
    }
  }
  
  /**
   * Leads to three outcomes: compatible versions pass silently; framework versions that are too
   * low bring a warning alert but let launch continue; a 1.3 Java runtime or any exception or
   * Error from the checks brings an alert and termination.
   */
  private void checkOperatingSystem()
  {
    // foundation version must be at least 462 and appKit version at least 663,
    //   and Java must be newer than v1.3
    
    boolean lvIncompatVersion = false;
    boolean lvForceQuit = false;
    double lvFoundationVers;
    double lvAppKitVers;
    String lvMsg = "";
    try
    {
      lvFoundationVers = NSSystem.foundationVersionNumber(); 
      lvAppKitVers = NSApplication.appkitVersionNumber();
    
      NSSystem.log("FVN: " + lvFoundationVers + " AVN: " + lvAppKitVers);
      NSSystem.log("NSApplication.AppKitVersionNumber10_2_3: 663.6");

      NSSystem.log("NSSystem.FoundationVersionNumber10_1: 425.0");
      NSSystem.log("java.runtime.version: " + System.getProperty("java.runtime.version")); 

      // For example, a foundation version of 500 with an AppKit version of 650 fails here, sets
      // only lvIncompatVersion and so gives a warning alert without quitting.
      if(( lvFoundationVers < 462 ) || ( lvAppKitVers < 663 ))
      {
        lvIncompatVersion = true;
      }

      // The Java version is checked only when both framework versions passed.
      if( ! lvIncompatVersion )
      {
        // Java v1.3 is not supported
        String javaVersion = System.getProperty("java.version");
        // A version such as "1.3.1" forces a quit, while "1.4.2" passes.
        if(javaVersion.startsWith("1.3"))
        {
          lvIncompatVersion = true;
          lvForceQuit = true;
        }
      }

      if( lvIncompatVersion)
      {
        lvMsg = "You must upgrade your operating system to at least OSX v10.2.8 with " + "Java v1.4.1 to ensure complete compatibility with this version "
              + "of " + BJConstants.appName() + ". (" + String.valueOf(lvFoundationVers) + "/"  
              + String.valueOf(lvAppKitVers) + "/"
              + System.getProperty("java.runtime.version") + ")";
      }
    }
    catch( java.lang.Error e )
    {
      // Any Error thrown by the version queries is treated as an unsupported system and forces
      // termination.
      lvIncompatVersion = true;
      lvForceQuit = true;
      lvMsg = "You must upgrade your operating system to at least OSX v10.2.8 with " +
      "Java v1.4.1 before running " + BJConstants.appName() + " on this computer.";
    }
    catch( Exception ex )
    {
      // this is an unanticipated exception and I don't know whether the version of OS is valid
      lvIncompatVersion = true;
      lvForceQuit = true;
      lvMsg = "You must upgrade your operating system to at least OSX v10.2.8 with " +
      "Java v1.4.1 before running " + BJConstants.appName() + " on this computer.";
    }
    // The message is shown in every incompatible case, but termination happens only when
    // lvForceQuit was set.
    if( lvIncompatVersion )
    {
      NSSystem.log(lvMsg);
      NSAlertPanel.runCriticalAlert(null, lvMsg, null, null, null);
      if( lvForceQuit )
        NSApplication.sharedApplication().terminate(this);
    }
  }
  
  /**
   * Always returns false.
   */
  public boolean isSetupRequired() 
  {
    return false;
  }

  /**
   * The flag starts false and nothing in this class changes it.
   */
  public boolean getIsSupportTool()
  {
    return ivIsSupportTool;
  }
  
  /**
   * Returns false when termination needs to be canceled.
   */
  public boolean shutDownEnvironment()
  {
    // skip the shutdown work if the launch was aborted
    if( ! ivAbortLaunch)
    {
      // While settings are being edited, termination is refused with a beep, and false tells the
      // caller to cancel the quit.
      if( BJSettingsDB.enteringData() )
      {
        NSSystem.log("Disallowing Application termination.");
        NSApplication.beep();
        return false;
      }
      else
      {
        System.out.println("OPEnvironment.shutDownEnvironment() must still implement turning off the backup timer");
      }
      // Clearing the abort-quit flag before the save below is what marks this session as a clean
      // exit for the next launch.
      if( BJSettingsDB.sharedInstance() != null )
      {
        // A session that began after a detected abort also clears the flag on a clean quit,
        // because the totals were already rebuilt at launch.
        if( ivCrashedLastSession )
        {
          BJSettingsDB.sharedPrefs().setAbortQuit( false );
        }
        else
        {
          BJSettingsDB.sharedPrefs().setAbortQuit( false );
        }
      }
      // A failed save is only logged; the remaining shutdown steps still run.
      if( !   BJSettingsDB.saveToDisk() )
      {
        BJLogger.addLine("BJAppDelegate.applicationShouldterminate() could not save the settings file to disk.");
      }

      // write cron tab if necessary
      exportCronTab();

      // CLOSE THE DATABASE FILE
      BJdbCatalogDB.sharedInstance().doCloseDB();

      // DELETE TEMP DIRECTORY
      BJTempDir.deleteFolder();

      BJLogger.addLine("Application Quit.");
      // The log is closed last so that every earlier shutdown step can still write to it.
      BJLogger.closeFile(true);
    }
    // True is returned both after normal shutdown and after an aborted launch.
    return true;
  }
  
  /**
   * export crontab if necessary.  Depends on AutoLaunch having been instantiated and DeferAutoExec
   *   being set if AutoLaunch codes should not be updated.
   */
  public void exportCronTab()
  {
    // With no configured file name, no schedule file is written or replaced.
    String lvFileName = BJConstants.bjkAutoLaunchName();
    if( lvFileName == null || lvFileName.length() == 0)
    {
      return;
    }

    // Gathers the schedules of every backup set whose auto-exec is not deferred; deferred sets add
    // no lines to the file.
    Vector<BJdbSchedule> lvAllScheds = new Vector<BJdbSchedule>();
    Vector lvAllSets = BJSettingsDB.sharedInstance().getAllBUSets();
    Iterator lvIterator = lvAllSets.iterator();
    while( lvIterator.hasNext() )
    {
      BJdbBackupSet lvBackupSet = (BJdbBackupSet)lvIterator.next();
      if( lvBackupSet == null )
      {
        // A null entry ends the scan, so sets listed after it are not included.
        break;
      }
      if( ! lvBackupSet.getDeferAutoExec() )
      {
        lvAllScheds.addAll( lvBackupSet.getScheds() );
      }
    }
    
    // make path to main Application
    String lvPathToApp = "error";
    // Without a main bundle the path stays "error", and that text is written into every line.
    NSBundle lvMainBundle = NSBundle.mainBundle();
    if( lvMainBundle == null)
      BJLogger.addLine("BJAppDelegate.exportCronTab() reported Main bundle was null.");
    else
      lvPathToApp = lvMainBundle.bundlePath();
    
    // set loop variables
    BJdbSchedule lvSched = null;
    GregorianCalendar lvGCal = null;
    GregorianCalendar lvNextRun = null;
    StringBuffer lvStringBuff = new StringBuffer();
    
    // START ITERATING THROUGH EACH SCHEDULED TASK - COMPUTE TIME AND ADD LINE TO BUFFER
    Iterator<BJdbSchedule> lvIterTwo = lvAllScheds.iterator();
    while( lvIterTwo.hasNext() )
    {
      lvSched = lvIterTwo.next();
      if( lvSched == null )
      {
        break;
      }
      lvGCal = lvSched.getStartDateTime();
      // A fresh calendar, cut down to the minute, is built from the start time, so advancing
      // lvNextRun below does not change the schedule's own start calendar. Seconds are dropped.
      lvNextRun = new GregorianCalendar( lvGCal.get(Calendar.YEAR), lvGCal.get(Calendar.MONTH),
        lvGCal.get(Calendar.DATE), lvGCal.get(Calendar.HOUR_OF_DAY),
        lvGCal.get(Calendar.MINUTE) );
      
      if( lvNextRun != null )
      {
        int cronMinute = 0;
        int cronHour = 0;
        int cronDay = 0;
        int cronMonth = 0;
        int cronDayOfWeek = 0;
        int cronYear = 0;
        
        // Type 0 writes one line, type 1 writes seven lines at a fixed interval, and type 2 writes
        // seven lines on the selected weekdays.
        switch( lvSched.getType() )
        {
          case 0:   // run once
            // perform simple one-time cron
            cronMinute = lvNextRun.get(GregorianCalendar.MINUTE);
            cronHour = lvNextRun.get(GregorianCalendar.HOUR_OF_DAY);
            cronDay = lvNextRun.get(GregorianCalendar.DAY_OF_MONTH);
            // For example, March has month index 2 and is written as 3.
            cronMonth = (lvNextRun.get(GregorianCalendar.MONTH) + 1);   // uses index, that goes from 0-11
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; computeCronLine shifts it to
            // 0–6.
            cronDayOfWeek = lvNextRun.get(GregorianCalendar.DAY_OF_WEEK);
            cronYear = lvNextRun.get(GregorianCalendar.YEAR);
            lvStringBuff.append( computeCronLine(cronMinute, cronHour, cronDay, cronMonth,
              cronDayOfWeek, cronYear, lvPathToApp) );
            break;
                              
          // Writes seven lines, starting with the start time and stepping each time by getEveryNum
          // units. For every 6 hours from 22:00 the lines fall at 22:00, 04:00, 10:00, 16:00,
          // 22:00, 04:00, 10:00. An unknown every-type logs a message and does not advance, so the
          // same time is repeated.
          case 1:   // repeat every
            // compute entries for the next seven runs
            for(int i = 0; i< 7; i++)
            {
              cronMinute = lvNextRun.get(GregorianCalendar.MINUTE);
              cronHour = lvNextRun.get(GregorianCalendar.HOUR_OF_DAY);
              cronDay = lvNextRun.get(GregorianCalendar.DAY_OF_MONTH);
              cronMonth = (lvNextRun.get(GregorianCalendar.MONTH) + 1);   // uses index, that goes from 0-11
              cronDayOfWeek = lvNextRun.get(GregorianCalendar.DAY_OF_WEEK);
              cronYear = lvNextRun.get(GregorianCalendar.YEAR);
              lvStringBuff.append( computeCronLine(cronMinute, cronHour, cronDay, cronMonth,
                cronDayOfWeek, cronYear, lvPathToApp) );
              switch( lvSched.getEveryType() )
              {
                case 0: // hours
                  lvNextRun.add(GregorianCalendar.HOUR_OF_DAY, lvSched.getEveryNum());
                  break;
                case 1: // days
                  lvNextRun.add(GregorianCalendar.DAY_OF_MONTH, lvSched.getEveryNum());
                  break;
                case 2: // weeks
                  // Adding weeks keeps the same weekday and time of day.
                  lvNextRun.add(GregorianCalendar.WEEK_OF_YEAR, lvSched.getEveryNum());
                  break;
                case 3: // months
                  lvNextRun.add(GregorianCalendar.MONTH, lvSched.getEveryNum());
                  break;
                default:
                  BJLogger.addLine("An unexpected 'EveryType' was encountered in BJAppDelegate.exportCronTab().  "
                    + "Value: " + lvSched.getEveryType() );
                  break;
              }
            }
            break;

          // At least one weekday must be selected; otherwise the day search below would never find
          // a match, and this schedule writes no lines.
          case 2:   // weekly
            if( lvSched.getSun() || lvSched.getMon() || lvSched.getTue() || lvSched.getWed()
              || lvSched.getThu() || lvSched.getFri() || lvSched.getSat() )
            {
              // Minute and hour stay fixed from the start time; only the date moves forward.
              cronMinute = lvNextRun.get(GregorianCalendar.MINUTE);
              cronHour = lvNextRun.get(GregorianCalendar.HOUR_OF_DAY);
              for(int i = 0; i< 7; i++)
              {
                boolean lvMatchDay = false;
                /* iterate through days to find valid 'dayOfWeek' */
                while(   ! lvMatchDay )
                {
                  // The current day is tested first, so a start on a selected weekday produces
                  // that day as the first line.
                  switch( lvNextRun.get(GregorianCalendar.DAY_OF_WEEK) )
                  {
                    case GregorianCalendar.SUNDAY:
                      if( lvSched.getSun() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    case GregorianCalendar.MONDAY:
                      if( lvSched.getMon() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    case GregorianCalendar.TUESDAY:
                      if( lvSched.getTue() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    case GregorianCalendar.WEDNESDAY:
                      if( lvSched.getWed() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    case GregorianCalendar.THURSDAY:
                      if( lvSched.getThu() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    case GregorianCalendar.FRIDAY:
                      if( lvSched.getFri() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    case GregorianCalendar.SATURDAY:
                      if( lvSched.getSat() )
                      {
                        lvMatchDay = true;
                      }
                      break;
                    }
                  if( ! lvMatchDay ) /* selected day of week found yet? */
                  /* increment 'nextRun' by one day */
                  {
                    // Steps one day at a time until a selected weekday is reached. For Monday and
                    // Thursday starting on a Wednesday, the lines fall on Thursday, Monday,
                    // Thursday, Monday and so on.
                    lvNextRun.add(GregorianCalendar.DAY_OF_MONTH, 1);  // go to next day
                  }
                }  // end while(!lvMatchDay)
                cronDay = lvNextRun.get(GregorianCalendar.DAY_OF_MONTH);
                cronMonth = (lvNextRun.get(GregorianCalendar.MONTH) + 1);   // uses index, that goes from 0-11
                cronDayOfWeek = lvNextRun.get(GregorianCalendar.DAY_OF_WEEK);  // indicate ending day
                cronYear = lvNextRun.get(GregorianCalendar.YEAR);
                lvStringBuff.append( computeCronLine(cronMinute, cronHour, cronDay, cronMonth,
                  cronDayOfWeek, cronYear, lvPathToApp) );
                
                // then skip to next day for next outer loop iteration
                lvNextRun.add(GregorianCalendar.DAY_OF_MONTH, 1);
              }
            }
            break;
          // Unknown schedule types are logged and add no lines.
          default:
            BJLogger.addLine("An unexpected 'Type' was encountered in BJAppDelegate().exportCronTab().  Value: " + lvSched.getType() );
            break;
        }
      }
      else
      {
        BJLogger.addLine("lvNextRun was null in BJAppDelegate.exportCronTab().");
        break;
      }
    }
    // The schedule file lives in the main user data folder under the configured name.
    File lvFile = new File(BJUserDataDirs.sharedInstance().getMainFolder(), lvFileName);
    if( lvFile == null )
    {
      BJLogger.addLine("BJAppDelegate.exportCronTab() reported the AutoLaunch object was null.");
      return;
    }

    // see whether a valid object was found
    if( lvFile.isDirectory() )
    {
      BJLogger.addLine("BJAppDelegate.exportCronTab() was passed a folder but it needs a file.");
      return;
    }

    if( lvFile.exists() ) // an existing file must be readable and writable
    {
      try
      {
        if( ! lvFile.canRead() )
        {
          BJLogger.addLine("BJAppDelegate.exportCronTab() doesn't have Read access to the Settings file:  " + lvFile.getCanonicalPath());
          return;
        }
        else if( ! lvFile.canWrite() )
        {
          BJLogger.addLine("BJAppDelegate.exportCronTab() doesn't have Write access to the Settings file:  " + lvFile.getCanonicalPath());
          return;
        }
      }
      catch( Exception e )
      {
        BJLogger.addLine("BJAppDelegate.exportCronTab() File exists exception.");
        return;
      }
    }
    
    // Each line already ends in "\r", so this adds one more terminator at the end. With no
    // schedules the file holds only this character.
    lvStringBuff.append("\r");   // terminate last line
    
    FileWriter fw;
    try
    {
      // FileWriter replaces any existing content of the file.
      fw = new FileWriter( lvFile );
      PrintWriter pw= new PrintWriter( fw );
      pw.print( lvStringBuff.toString() );
      fw.close();
    }
    catch( Exception e )
    {
      BJLogger.addLine("BJAppDelegate.exportCronTab() exception writing file.");
      return;
    }
  }
  
  /**
   * Builds one tab-separated, "\r"-terminated line and shifts day of week down by one. For
   * example, Monday (2) is written as 1 and Sunday (1) as 0.
   */
  private String computeCronLine(int pMin, int pHr, int pDay, int pMnth, int pDayOfWk, int pYr, String pPath)
  {
    // tab-separated fields: minute, hour, day, month, day of week (0-6), year, path
    String lvReturn = (pMin + "\t" + pHr + "\t" + pDay + "\t" + pMnth + "\t" + (pDayOfWk - 1) + "\t" + pYr + "\t" + pPath + "\r");
    return lvReturn;
  }
  
  /**
   * Determines whether the item selected for inclusion in a backup set is the root of 
   *   a Samba volume.  This is achieved by resolving an Alias.
   */
  public static boolean isSMBRoot(FileForker pMBTKForker, File pFile)
  {
    // Both arguments must be non-null. The item must be an alias that is not a directory while its
    // File view is an existing directory. Any other case, or an exception during resolution,
    // returns false, and the exception is logged.
    if( pMBTKForker != null && pFile != null)
    {
      boolean lvIsSMBRoot = false;
      if( pMBTKForker.exists() && pMBTKForker.isAlias() && ! pMBTKForker.isDirectory() &&
        pFile.exists() && pFile.isDirectory() )
      {
        try
        {
          // Resolves the alias and then looks at the target both through a new FileForker and
          // through java.io.File.
          Pathname lvSMBTestRslvdPath = pMBTKForker.makeResolved();
          FileForker lvMBTKForker = FileForker.MakeOne();
          lvMBTKForker.usePathname( lvSMBTestRslvdPath );
          File lvSMBTestFile = new File( lvSMBTestRslvdPath.getPath() );
          // The item counts as a Samba root only when FileForker sees the resolved target as an
          // existing non-alias directory but java.io.File reports that the same path does not
          // exist.
          if( lvMBTKForker.exists() && ! lvMBTKForker.isAlias() && lvMBTKForker.isDirectory() &&
            ! lvSMBTestFile.exists() )
          {
            lvIsSMBRoot = true;
          }
        }
        catch( Exception e )
        {
          BJLogger.addLine( "Could not obtain reference to selected item( " + pFile.getAbsolutePath() + ").  Reason:  " + e.getMessage() );
        }
      }
      return ( lvIsSMBRoot );
    }
    else
      return false;
  }
  
}
