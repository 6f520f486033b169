/*
 * Acts as the Cocoa application delegate that runs launch, quit and the menu actions of the backup
 * application. applicationDidFinishLaunching runs a fixed chain of steps: OS and Java versions,
 * user data folders, logging, Time Machine, settings, expiry, the setup assistant, the local
 * catalog with retry or rebuild, and crash-recovery statistics. It then opens the main window and
 * either resumes a backup requested by an update relaunch or starts the backup timer; a failing
 * step terminates the application, usually after a critical alert. ivAbortLaunch is shared between
 * launch and applicationShouldTerminate: while it is set, quitting skips the settings save,
 * schedule export and catalog close. The display methods create one window controller each on
 * first use and reuse it, and the app* methods click hidden buttons that awakeFromNib moves out of
 * view.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.bridge.Alerter;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.UserDefaults;
import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.AppUtil;
import com.bj5.core.BJAutoUpdate;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.core.Timmy;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.ib.bu.BJWinCntrlMain;
import com.bj5.ib.rcvr.ResyncDirector;
import com.bj5.ib.setup.Plain_SetupAsst;
import com.bj5.ib.setup.SetupAsst;
import com.bj5.ib.setup.StopException;
import com.bj5.ib.setup.WebSignup_SetupAsst;
import com.bj5.ib.setup.XLone_SetupAsst;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.sess.BJMD5CAST;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.bu.BJBUPrimer;
import com.bj5.sess.rcvr.Rebuilding;
import com.bj5.sess.rcvr.RebuildingMsgs;
import com.veldero.util.BJContinuumBuSetFuncs;
import com.obvenex.ui.OPwinMainController;
import com.obvenex.ui.OPwinMainTabViewDelegate;
import com.tornetia.timemachine.TimeMachineException;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public class BJAppDelegate extends NSObject implements BJNetThreadObserver
{
	private static final long serialVersionUID = 1L;
   /**
    * Singleton slot; the private constructor stores itself here, so sharedInstance returns the one
    * delegate and builds a new one only when none exists yet.
    */
   private static BJAppDelegate cvThisInstance = null;

   private static final boolean DEVMODE = false;

   /**
    * Main console controller, created by openMainWindow during launch; the displayXxxTab menu
    * actions call it and so rely on launch having reached that step.
    */
   OPwinMainController ivMainWinController;
   /**
    * This and the controllers below are created on first use by their display methods and then
    * reused, so each window is loaded from its nib once per run.
    */
   BJWinCntrlMain configBUWinController;
   BJMaintWindowController maintWinController;
   BJPrefsWinController prefsWinController;
   BJLogWinController logWinController;
   BJRecoverWinControl recoverWinController;
   /**
    * These four buttons are made transparent and moved out of view in awakeFromNib; appSleep,
    * appShutdown, appRestart and appLogout fire them with performClick, so only their target and
    * action matter.
    */
   protected NSButton btnSleep;
   protected NSButton btnShutdown;
   protected NSButton btnRestart;
   protected NSButton btnLogout;
   /**
    * True from the start of launch until logging is ready, and set again whenever launch aborts
    * later; while true, applicationShouldTerminate lets the app quit without saving settings,
    * exporting schedules or closing the catalog.
    */
   private boolean ivAbortLaunch;
                                 
   /**
    * Creates the delegate on first call; the constructor, not this method, assigns cvThisInstance,
    * which is why the new object is not stored here.
    */
   public static BJAppDelegate sharedInstance()
   {
      if (cvThisInstance == null)
      {
         new BJAppDelegate();
      }
      return cvThisInstance;
   }

   /**
    * Publishes this instance as the singleton and registers BJAutoUpdateKeepCurrent as YES in the
    * registration domain, which applies only while the user has no stored value for that key.
    */
   private BJAppDelegate()
   {
      super();

      cvThisInstance = this;

      NSUserDefaults.standardUserDefaults().registerDefaults(
            new NSDictionary("YES", "BJAutoUpdateKeepCurrent"));
   }

   /**
    * Writes through CoreBridge rather than BJLogger, so it can report problems before
    * BJLogger.doInit has succeeded.
    */
   private static void log(String text)
   {
      CoreBridge.log(text);
   }

   /**
    * Returns the alert's button result code; alert2 compares it with Alerter.DefaultReturn.
    */
   private int runCriticalAlert(String pTextA, String pTextB, String pButton1, String pButton2, String pButton3)
   {
      return CoreBridge.coreAlerter().runCriticalAlert(pTextA, pTextB, 
            pButton1, pButton2, pButton3);
   }

   /**
    * Runs after the nib's outlets are connected, so the four button fields are set by the time
    * they are used here.
    */
   public void awakeFromNib()
   {
      btnSleep.setTransparent(true);
      btnShutdown.setTransparent(true);
      btnRestart.setTransparent(true);
      btnLogout.setTransparent(true);
      
      // A 20x20 frame at (-25,-25) lies wholly left of and below the superview's origin, so the
      // buttons can still be clicked programmatically but are never seen.
      NSRect lvBtnRect = new NSRect(-25.0f, -25.0f, 20.0f, 20.0f);
      
      btnSleep.setFrame(lvBtnRect);
      btnShutdown.setFrame(lvBtnRect);
      btnRestart.setFrame(lvBtnRect);
      btnLogout.setFrame(lvBtnRect);
   }
   
   
   
   
   /**
    * Returns false on any exception so launch can terminate; the controller is built once from the
    * configured MainWindow nib name and reused on later calls.
    */
   private boolean openMainWindow()
   {
      try {
         String nibName = BJConfig.getConfigName("MainWindow");
   
         if (this.ivMainWinController == null)
         {
            this.ivMainWinController = new OPwinMainController(nibName);
         }
         this.ivMainWinController.showWindow(this);
      }
      catch( Exception ex ) {
    	  return false;
      }
      return true;
   }
   
   /**
    * Appends the shared contact-support sentence; callers end their own text with two spaces so
    * the sentences stay apart.
    */
   private String pleaseContact(String what) {
      return what + BJConstants.bjkPleaseContactSupportToReportProblem();
   }


   /**
    * Each step runs only after earlier ones succeeded, because every failure terminates and
    * returns at once; before BJLogger.doInit returns true, problems are reported through
    * CoreBridge.log and alerts only.
    */
   public void applicationDidFinishLaunching(NSNotification aNotification)
   {
      // Stays true through the version, folder, logging and Time Machine checks, so a termination
      // in any of them skips the quit-time bookkeeping.
      ivAbortLaunch = true;
      boolean lvContinue;

      // Both branches end in checkVersionOSandJVM, since checkOperatingSystemVeldero only
      // delegates to it.
      if (BJConfig.isContinuum()) {
         checkOperatingSystemVeldero();
      }
      else {
         checkVersionOSandJVM();
      }

      BJUserDataDirs lvDir = BJUserDataDirs.sharedInstance();
      if (! lvDir.doSetupInstance()) {
         log(pleaseContact("An error occurred setting up local directories.  "));
         runCriticalAlert(null, pleaseContact("An error occurred setting up local directories.  "), null, null, null);
         NSApplication.sharedApplication().terminate(this);
         return;
      }
      
      // The logging failure goes to CoreBridge.log, as BJLogger is not usable at this point.
      if (! BJLogger.doInit()) {
         log(pleaseContact("The logging facility could not be set up.  "));
         runCriticalAlert(null, pleaseContact("The logging facility could not be set up.  "), null, null, null);
         NSApplication.sharedApplication().terminate(this);
         return;
      }
      
      checkForTimeMachine();
      
      // From here a normal quit performs the full shutdown steps, unless a later failure sets the
      // flag again.
      ivAbortLaunch = false;
      BJLogger.addLine(null);
      String lvArch = BJConstants.bjkArchCode();
      String lvVersString = BJConstants.bjkVersString();
      BJLogger.addLine("Application Launched ("
            + System.getProperty("java.runtime.version") 
            + lvArch + "_" + lvVersString + ").");
      BJLogger.addTrace("puid", "= " + CoreBridge.bridge().getNotifier().puid());

      // A settings failure sets ivAbortLaunch again before terminating, so quitting skips saving
      // the settings file that could not be opened.
      if (! lvDir.doLocalSettingsSetup()) {
         ivAbortLaunch = true;
         BJLogger.addLine(pleaseContact("An error occurred while attempting to access " + BJConfig.appName() + "'s Settings file.  "));
         runCriticalAlert(null,pleaseContact("An error occurred while attempting to access " + BJConfig.appName() + "'s Settings file.  "), null, null, null);
         NSApplication.sharedApplication().terminate(this);
         return;
      }
      
      BJMD5CAST.b64TestMasking();

      // bjkEnd is read as seconds and scaled to milliseconds to match currentTimeMillis; 0 is
      // passed as the fallback and a result of 0 disables the check. For example a bjkEnd of 1500
      // becomes 1500000 ms.
      long expiry = BJConfig.config().numberFor("bjkEnd", 0).longValue() * 1000;
      if (expiry != 0 && System.currentTimeMillis() > expiry) {
         ivAbortLaunch = true;
         BJLogger.addLine("This version is expired.");
         this.runCriticalAlert("Expired Version", 
               "This version is expired. You must use a newer version.",
               null, null, null);
         NSApplication.sharedApplication().terminate(this);
         return;
      }
      
      // Recorded so the update-relaunch handling at the end knows whether this launch went through
      // setup.
      boolean lvSetupAssistantDidRun = false;
      // any state other than 3 means the setup assistant still has to run
      if( lvDir.getEasySetupState() != 3 ) {
         lvSetupAssistantDidRun = true;
         // Setup is treated as a fresh install, so the window-state defaults are reset before the
         // assistant runs.
         resetUserDefaultsForReInstall();
         lvContinue = false;

         // The enterprise path is chosen by the setup.asst.enterprise config flag or by an entry
         // named enterprise in the bundle's Contents folder, matched ignoring case.
         if (appHasIndicator("enterprise")) {
            String lvNibName = "SetupAsstEnterprise";

            int lvResult = 0;
            BJSetupEnterpriseWinController lvWinController = new BJSetupEnterpriseWinController(lvNibName);
            try
            {
               if( ! lvWinController.prepareForDisplay(lvDir.getEasySetupState()) )
               {
                  BJLogger.addLine("Could not prepare the Setup Assistant window for display.");
                  NSApplication.sharedApplication().terminate(this);
                  return;
               }
               // Blocks in a modal session; NSApplication.RunStoppedResponse comes back when the
               // session is ended with stopModal and is taken as completion, while any other
               // response is taken as the user quitting.
               lvResult = NSApplication.sharedApplication().runModalForWindow(lvWinController.window());
               // The window is closed before the result is examined, so it is dismissed on both
               // outcomes.
               lvWinController.close();
               if( lvResult == NSApplication.RunStoppedResponse )
               {
                  lvContinue = true;
               }
               else
               {
                  BJLogger.addLine("User Quit Setup Assistant.");
                  NSApplication.sharedApplication().terminate(this);
                  return;
               }
            } catch (Exception e) {
               BJAppDelegate.log("An Exception occurred with the Setup Assistant: " + e.getMessage());
               BJLogger.addLine("An Exception occurred with the Setup Assistant: " + e.getMessage());
               NSApplication.sharedApplication().terminate(this);
               return;
            }

         } else {
            try {
               BJLogger.addTrace("SetupAsst", "-------------");
               // createSetupAsst picks the subclass and calls prepare before doModalRun receives
               // the current setup state.
               SetupAsst asst = createSetupAsst();
               BJLogger.addTrace("SetupAsst", "type: " + asst.getClass().getName());
               asst.doModalRun( lvDir.getEasySetupState() );
               BJLogger.addTrace("SetupAsst", " -- success");
               lvContinue = true;
            }
            catch( StopException stop ) {
               // StopException ends launch with no alert and is caught before the general
               // Throwable handler, which logs the failure as an exception.
               BJLogger.addTrace("SetupAsst", " caught StopException: " + stop);
               NSApplication.sharedApplication().terminate(this);
               return;
            }
            catch (Throwable e) {
               BJAppDelegate.log("An Exception occurred with the Setup Assistant: " + e);
               BJLogger.addException(e,"An Exception occurred with the Setup Assistant");
               NSApplication.sharedApplication().terminate(this);
               return;
            }
         }

         if( lvContinue == false ) {
            this.runCriticalAlert("Setup Error",
                  "An error occurred while attempting to create " + BJConfig.appName() + "'s settings.  " +
                  BJConstants.bjkPleasePhoneOrContactSupportToReportProblem() +
                  "\n\n" + BJConfig.appName() + " will now Quit.",
                  "Quit", null, null);
            NSApplication.sharedApplication().terminate(this);
            return;
         }
      }
      
      // The temp folder is set up before the catalog; applicationShouldTerminate deletes it on
      // quit.
      BJTempDir.doInit();
      // appCatalogSetup has already told the app to terminate whenever it returns false, so only a
      // return is needed here.
      if ( ! appCatalogSetup() ) {
         return;
      }
      BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();

      // Runs only with the crypto.revs trace enabled; the passphrase and key are written just as
      // (none) or (hidden), while hint, hash and test string are written as returned.
      if (BJLogger.willTrace("crypto.revs")) {
         String encPassphrase = lvPrefs.getEncRawPhrs();

         String encHint = lvPrefs.getEncKeyHint();
         String plainHint = lvPrefs.plainHint();
         String hash = lvPrefs.plainHash("appInit");
         String encTest = lvPrefs.getEncTestString();
         String encKey = lvPrefs.getEncKey();

         BJLogger.addLine("  -- encPassphrase: " + (encPassphrase == null || encPassphrase.length() == 0 ? "(none)" : "(hidden)"));
         BJLogger.addLine("  --       encHint: " + encHint);
         BJLogger.addLine("  --     plainHint: " + plainHint);
         BJLogger.addLine("  --          hash: " + hash);
         BJLogger.addLine("  --       encTest: " + encTest);
         BJLogger.addLine("  --        encKey: " + (encKey == null || encKey.length() == 0 ? "(none)" : "(hidden)"));
      }

      // AbortQuit is set true below for the whole session and replaced at quit, so finding it true
      // means the previous session did not end through applicationShouldTerminate with the flag
      // cleared; the stored totals are then recomputed from the catalog.
      if( lvPrefs.getAbortQuit() ) {
         AppUtil.setCrashedLastSession(true);
         
         BJLogger.addLine("Generating Statistics.");
         // Index 0 is the file count, 1 the original bytes and 2 the final bytes; null means the
         // helper has already alerted and terminated.
         long [] lvStats = getBackedUpStats();
         if (lvStats == null) {
            return;
         }
         lvPrefs.setActualNumFiles((int)lvStats[0]);
         lvPrefs.setActualBytesOrig(lvStats[1]);
         lvPrefs.setActualBytesFinal(lvStats[2]);
      }
      
      // Marks the session as running and saves it at once, so an abnormal exit leaves the flag
      // true on disk for the next launch to detect.
      lvPrefs.setAbortQuit(true);

      // applicationShouldTerminate refuses to quit while enteringData is true, so it is cleared
      // before the main window appears.
      BJSettingsDB.setEnteringData(false);
      if (! BJSettingsDB.saveToDisk()) {
         BJLogger.addLine("BJAppDelegate.applicationDidFinishLaunching() could not save the settings file to disk.");
      }

      // No alert is shown here: the failure is only logged through CoreBridge before terminating.
      if( ! openMainWindow() ) {
         log("BJAppDelegate.applicationDidFinishLaunching() could not open main console.");
         NSApplication.sharedApplication().terminate(this);
         return;
      }

      // An update relaunch leaves these two keys behind; they are removed before acting, so the
      // resume is tried at most once even if starting the backup fails.
      if( CoreBridge.coreUserDefaults().booleanForKey("BJAutoUpdateLaunch") == true )
      {
         int lvSetId = CoreBridge.coreUserDefaults().integerForKey("BJAutoUpdateSetId");
         CoreBridge.coreUserDefaults().removeObjectForKey("BJAutoUpdateLaunch");
         CoreBridge.coreUserDefaults().removeObjectForKey("BJAutoUpdateSetId");
         if( lvSetupAssistantDidRun == false ) {
            BJdbBackupSet lvSet = null;
            Vector<BJdbBackupSet> lvBJSetVect = BJSettingsDB.sharedInstance().getAllBUSets();
            if( lvBJSetVect != null && lvBJSetVect.size() > 0 ) {
               // The stored value is the set's unique ID, not its position in the list.
               for( BJdbBackupSet lvEachSet : lvBJSetVect ) {
                  if( lvEachSet.getUniqueID() == lvSetId ) {
                     lvSet = lvEachSet;
                  }
               }
            }
            // With no matching set the normal timer is started, and a failed startBackup also
            // falls back to the timer, so scheduling continues in both cases.
            if( lvSet == null ) {
               BJBackupTimer.sharedInstance().startTimer( 2.0 );
            } else {
               BJBUPrimer bu = new BJBUPrimer();
               boolean lvSuccess = bu.startBackup(lvSet, true, false);
               if( lvSuccess == false ) {
                  BJLogger.addLine("The re-lanch after software update could not start backup:  " + lvSet.getName() );
                  BJBackupTimer.sharedInstance().startTimer( 2.0 );
               }
            }
         }
      }
      else {
         BJBackupTimer.sharedInstance().startTimer( 2.0 );
      }
   }
   
   /**
    * Selection order: standalone mode (BJHttpPOSTer.isAlone) wins, then the web-signup feature
    * flag, else the plain assistant; prepare() is called on whichever is built before it is
    * returned.
    */
   private SetupAsst createSetupAsst() {
      SetupAsst asst;
      if( BJHttpPOSTer.isAlone() ) {
         asst = new XLone_SetupAsst();
      }
      else {
         if( BJConfig.getBoolean("feature.enable.web-signup") ) {
            asst = new WebSignup_SetupAsst();
         }
         else {
            asst = new Plain_SetupAsst();
         }
      }
      asst.prepare();
      return asst;
   }

   /**
    * Returns true unconditionally so fatal-path callers can pass it on as "launch cannot
    * continue"; the alert uses default buttons because b1 and b2 are null.
    */
   private boolean alertAndTerminate(String str) {
      alert2(null, str, null, null);
      NSApplication.sharedApplication().terminate(this);
      return true;
   }

   /**
    * Returns true only when the first button, b1, was chosen; any other response yields false.
    */
   private boolean alert2(String title, String mesg, String b1, String b2) {
      int alertResult = runCriticalAlert(title, mesg, b1, b2, null);
      // 1: the default button was clicked
      return alertResult == Alerter.DefaultReturn;
   }


	/**
	 * Governs both the in-use retry and the rebuild offer, with true passed as the fallback for
	 * the feature.enable.launch-refresh flag.
	 */
	private boolean canRebuild() {
		return BJConfig.getBoolean("feature.enable.launch-refresh", true);
	}

   /**
    * Returns true when the catalog opened or was rebuilt, and false only after the app has been
    * told to terminate. It loops while the open fails because another running copy holds the
    * database and the user keeps choosing Try Again; any other failure leaves the loop for the
    * fatal path.
    */
   private boolean appCatalogSetup() {
	   boolean canRetry = canRebuild();
	   for(;;) {
		   if (BJdbCatalogDB.doLocalCatalogSetup()) {
		      return true;
		   }

		   if (! app_RetryAllowed(canRetry)) {
		   	break;
		   }

		   if (! app_RetryRequested()) {
		   	NSApplication.sharedApplication().terminate(this);
		   	return false;
		   }
	   }

	   // Reached only after the retry loop gives up; appHasFatalCatalog returns true when it
	   // terminated the app, hence the negation below.
	   String originalMsg = pleaseContact(
	         "An error occurred while attempting to access " + BJConfig.appName() + "'s local Catalog.  ");

	   return ! appHasFatalCatalog(originalMsg);
   }
   
   /**
    * A retry is allowed only for the database lock case: rebuild feature enabled, last caught
    * exception an SQLException, error code -1 and a message containing "already in use". A
    * different code or message, or a non-SQL exception, sends launch to the fatal path.
    */
   private boolean app_RetryAllowed(boolean canRetry) {
   	if (! canRetry) {
   		return false;
   	}

      Exception caught = BJdbCatalogDB.sharedInstance().caughtLast();
      if (caught instanceof SQLException) {
         final int HSQLDB_LOCKING_ERROR = -1;
         final String ALREADY_IN_USE = "already in use";
         BJLogger.addTrace("resync", "caught in RETRY code: " + caught);

         SQLException sqlCaught = (SQLException) caught;
         if (sqlCaught.getErrorCode() != HSQLDB_LOCKING_ERROR) {
         	return false;
         }

         if (sqlCaught.getMessage().indexOf(ALREADY_IN_USE) >= 0) {
         	return true;
         }
      }

      return false;
   }

   /**
    * Try Again is passed as the first (default) button, so true means retry and false means quit.
    */
   private boolean app_RetryRequested() {
      final String btnRetry = "Try Again";
      final String btnQuit = "Quit this version";
      String alertTitle = "" + BJConfig.appName() + "'s local Catalog database is already in use";
      String alertMsg = "Your local Catalog appears to be in use by another version of " + BJConfig.appName() + "." +
				"\n\nTo continue with this version you must first switch to" +
				" the other running version, quit it, then Try Again.";

   	return alert2(alertTitle, alertMsg, btnRetry, btnQuit);
   }

   /**
    * Returns true when the app has been terminated; with rebuilding disabled it logs, alerts and
    * terminates, otherwise appRebuildCatalog decides the outcome.
    */
   private boolean appHasFatalCatalog(String fatalMsg) {
	   if (canRebuild()) {
	   	return appRebuildCatalog(fatalMsg);
	   } else {
	   	BJLogger.addLine(fatalMsg);
	   	return alertAndTerminate(fatalMsg);
	   }
   }
   
   /**
    * Returns false only after a finished, successful resync leaves a catalog that reports
    * isSafeForUse; every other outcome ends in terminate and true.
    */
   private boolean appRebuildCatalog(String fatalMsg) {
      Exception caught = BJdbCatalogDB.sharedInstance().caughtLast();
      BJLogger.addTrace("resync", "caught in REBUILDING code: " + caught);
      final String btnRebuild = "Rebuild...";
      final String btnQuit = "Quit";
      String alertTitle = "" + BJConfig.appName() + " can not access local Catalog database";
      String alertMsg = "Your local Catalog appears to be damaged. "
            + "This problem needs to be fixed before " + BJConfig.appName() + " can proceed."
            + "\n\nYou may Rebuild your local Catalog by reading the most recent"
            + " File History from the servers or you may Quit with no further action taken.";
      alertMsg += "\n\n" + BJConstants.bjkExperiencingProblems();

      // Marks the catalog as corrupted before the director is built, and success alerts are
      // suppressed because launch simply continues on success.
      Rebuilding.setCatalogCorrupted(true);
      ResyncDirector director = new ResyncDirector( RebuildingMsgs.msgsForLaunch("Rebuild") );
      director.suppressAlertForSuccess(true);
      boolean saveCatalog = true; 
      // A cancelled resync neither returns nor breaks, so the alert is shown again with
      // saveCatalog still true; a finished attempt either returns on success or leaves the loop on
      // failure, and choosing Quit also leaves it.
      rebuild: for (;;)  {
	      boolean doRebuild = alert2(alertTitle, alertMsg, btnRebuild, btnQuit);
	      if( doRebuild ) {
	      	director.performResync(true, null, saveCatalog, "Corrupt");
	
	      	if (!director.didCancel()) {
	      		saveCatalog = false;
		      	if (director.didSucceed() && BJdbCatalogDB.sharedInstance().isSafeForUse()) {
		      		return false;
		      	} else {
		      		break rebuild;
		      	}
	      	}
	   	}
	   	else {
	   		break;
	   	}
      }

		NSApplication.sharedApplication().terminate(this);
		return true;
	}

	/**
	 * Delegates to the catalog; on null it shows the fatal alert, terminates and returns null so
	 * the caller stops launch.
	 */
	private long[] getBackedUpStats() {
		long [] stats = BJdbCatalogDB.sharedInstance().getBackedUpStats();
		if (stats != null) {
			return stats;
		}

		String fatalMsg = "Could not get new backup statistics after detecting previous abort.  Local database may be corrupted.  " + pleaseContact("");
		alertAndTerminate(fatalMsg);
		return null;
	}

   
   
   /**
    * Checks the config flag setup.asst.<name in lower case> first, for example
    * setup.asst.enterprise, then falls back to scanning the bundle's Contents folder.
    */
   private boolean appHasIndicator(String pIndicatorName)
   {
      if( BJConfig.getBoolean("setup.asst." + pIndicatorName.toLowerCase()) ) {
         log("found indicator property: " + pIndicatorName);
         return true;
      }
      else {
         return appContainsIndicator(pIndicatorName);
      }
   }

   /**
    * File.list returns null when Contents cannot be listed as a directory, which counts as not
    * found; names are compared ignoring case, so an entry named Enterprise matches "enterprise".
    */
   private boolean appContainsIndicator(String pIndicatorName)
   {
	   String appPath = CoreBridge.coreWorkspace().mainBundlePath();
	   File file = new File(appPath, "Contents");
	   String[] names = file.list();
	   if (names == null)
		   return false;
	   for (int i=0; i<names.length; i++) {
         if (pIndicatorName.equalsIgnoreCase(names[i])) {
            log("found indicator: " + pIndicatorName);
            return true;
         }
	   }
	   return false;
   }

   /**
    * Sets CnfgBuItemClpsd false and CnfgBuGlbFltrClpsd true; CnfgBuFltrClpsd is false only for
    * special version id 2 and true otherwise. OP_LastTabView is pointed at the backup tab.
    */
   private void resetUserDefaultsForReInstall()
   {
      UserDefaults lvDflts = CoreBridge.coreUserDefaults();
      lvDflts.setBooleanForKey(false, "CnfgBuItemClpsd");
      if( BJConfig.bjkSpecialVersionId() == 2 ) {
         lvDflts.setBooleanForKey(false, "CnfgBuFltrClpsd");
      }
      else {
         lvDflts.setBooleanForKey(true, "CnfgBuFltrClpsd");
      }
      lvDflts.setBooleanForKey(true, "CnfgBuGlbFltrClpsd");
      lvDflts.setIntegerForKey(OPwinMainTabViewDelegate.TAB_BACKUP, "OP_LastTabView");
   }

   /**
    * BJNetThreadObserver callback; it only logs the text and percent and returns false.
    */
   public boolean setStatus(String pText, double pPercent)
   {
      log("BJAppDelegate.setStatus: " + pText + " " + pPercent);
      return false;
   }

   /**
    * Like setStatus, it only logs its arguments and returns false.
    */
   public boolean prepareForProgress(boolean pIndtrmnt, String pText)
   {
      log("BJAppDelegate.prepareForProgress: " + pText + " " + pIndtrmnt);
      return false;
   }


   /**
    * Reads java.version with 2 components and os.version with 3, turning each into a long with
    * Conversions.decodeDelimitedVersion and MULT 100 so they compare directly against jvmRequired
    * and the OS minimum. A missing property reads as an empty string. If either is below its
    * minimum, the alert shows the OS minimum converted back with encodeDelimitedVersion, then the
    * app terminates.
    */
   private void checkVersionOSandJVM() {
      final int MULT = 100;

      int jvmRequired;
      Number osRequired;

      String versStr = System.getProperty("java.version", "");

      final int iJVM = 2;
      long jvmVersion = Conversions.decodeDelimitedVersion(versStr, iJVM, MULT);
      final int iOS = 3;
      versStr = System.getProperty("os.version", "");
      long osVersion = Conversions.decodeDelimitedVersion(versStr, iOS, MULT);

      jvmRequired = 105;
      osRequired = osRequired(100410);

      if (jvmVersion >= jvmRequired && osVersion >= osRequired.longValue()) {
         return;
      }

      String detail = "\n\nYou have OS version " + System.getProperty("os.version") + ", Java " + System.getProperty("java.runtime.version");

      String title = "Upgrade Required";
      String message = "You must upgrade your operating system to at least Mac OS X v" + 
                       Conversions.encodeDelimitedVersion(osRequired.longValue(), MULT, ".") + 
                       " with Java 5 before running " + BJConfig.appName() + " on this computer." + detail;

      log(message);
      runCriticalAlert(title, message, null, null, null);
      NSApplication.sharedApplication().terminate(this);
   }

   /**
    * The existence of ~/Pretend/SafeOS forces the built-in minimum and skips the osRequired
    * override; otherwise the user or config value osRequired is used, with jMinRequired passed as
    * the fallback.
    */
   private Number osRequired(int jMinRequired) {
      File targetFolder = new File(System.getProperty("user.home"), "Pretend/SafeOS");
      if (targetFolder.exists()) {
         return jMinRequired;
      }

      return BJConfig.getUserOrConfigNumber("osRequired", jMinRequired);
   }

   private void checkOperatingSystemVeldero() {
      checkVersionOSandJVM();
   }

   /**
    * Runs only for TM-aware configurations. Asking for the latest host backup folder is the whole
    * test: a normal return means Time Machine is usable, while any throw leads to an alert and
    * termination.
    */
   private void checkForTimeMachine()
   {
      if( ! BJConfig.isTMAware() ) {
         return;
      }

      Throwable cause = null;
      String remedy = null;

      try {
         File tmLatest = Timmy.getTimeMachine().getLatestHostBackupDir();
         BJLogger.addTrace("timmy.check", "checkForTimeMachine(): " + tmLatest);
         return;
      }
      catch( TimeMachineException tex ) {
         // Only TimeMachineException yields a remedy text; other throwables leave remedy null and
         // contribute just their message.
         cause = tex;
         remedy = BJContinuumBuSetFuncs.getRemedyFor(tex);
      }
      catch( Throwable thr ) {
         cause = thr;
      }

      String baseMsg = 
            "" + BJConfig.appName() + " can not run at this time because" + 
            " Time Machine is not suitably configured on this system.";
      String causeMsg = cause.getMessage();
      // Some throwables carry no message, so toString supplies at least the class name.
      if( causeMsg == null ) {
         causeMsg = cause.toString();
      }

      // Runs right after BJLogger.doInit succeeded, but still falls back to CoreBridge.log when
      // the logger reports itself inactive.
      if( BJLogger.isActive() ) {
         BJLogger.addLine(baseMsg);
         BJLogger.addLine(causeMsg);
         if( remedy != null ) {
            BJLogger.addLine(remedy);
         }
      }
      else {
         log(baseMsg);
         log(causeMsg);
         if( remedy != null ) {
            log(remedy);
         }
      }

      StringBuilder alertMsg = new StringBuilder();
      alertMsg.append( baseMsg );
      alertMsg.append( "\n\nProblem: " ).append( causeMsg );
      if( remedy != null ) {
         alertMsg.append( "\nRemedy: " ).append( remedy );
      }

      runCriticalAlert(null, alertMsg.toString(), null, null, null);
      NSApplication.sharedApplication().terminate(this);
   }

   /**
    * While ivAbortLaunch is true the app quits with no bookkeeping, since settings or catalog may
    * not be open. Otherwise quitting is refused with a beep during data entry; else the timer is
    * stopped, the abort flag stored, settings saved, schedules exported, the catalog closed, the
    * temp folder removed and the log closed last so the earlier steps can still log.
    */
   public boolean applicationShouldTerminate(NSApplication app) {
      if( ! ivAbortLaunch ) {
         if( BJSettingsDB.enteringData() ) {
            log("Disallowing Application termination.");
            NSApplication.beep();
            return false;
         } else {
            BJBackupTimer.sharedInstance().turnOff();
         }
         if( BJSettingsDB.sharedInstance() != null ) {
            // Replaces the in-session true with the crashed-last-session value; the null check
            // covers quits where the settings database was never created.
            BJSettingsDB.sharedPrefs().setAbortQuit(AppUtil.getCrashedLastSession());
         }
         if( ! BJSettingsDB.saveToDisk() ) {
            BJLogger.addLine("BJAppDelegate.applicationShouldterminate() could not save the settings file to disk.");
         }
         this.exportCronTab();
         BJdbCatalogDB.sharedInstance().doCloseDB();

         BJTempDir.deleteFolder();

         BJLogger.addLine("Application Quit.");
         BJLogger.closeFile(true);
      }
      return true;
   }


   /**
    * Writes schedule lines for each backup set that is not deferred into the file named by
    * bjkAutoLaunchName in the main user data folder; a null or empty name disables the export. A
    * one-time schedule adds one line, a repeating one seven, and a weekly one seven when at least
    * one day is chosen.
    */
   public void exportCronTab()
   {
      String lvFileName = BJConstants.bjkAutoLaunchName();
      if( lvFileName == null || lvFileName.length() == 0 ) {
         return;
      }
      Vector<BJdbSchedule> lvAllScheds = new Vector<BJdbSchedule>();
      Vector lvAllSets = BJSettingsDB.sharedInstance().getAllBUSets();
      Iterator lvIterator = lvAllSets.iterator();
      while( lvIterator.hasNext() ) {
         BJdbBackupSet lvBackupSet = (BJdbBackupSet) lvIterator.next();
         // Iteration stops at the first null set, so sets after it are not exported.
         if( lvBackupSet == null ) {
            break;
         }
         if( ! lvBackupSet.getDeferAutoExec() ) {
            lvAllScheds.addAll( lvBackupSet.getScheds() );
         }
      }

      String lvPathToApp = "error";
      lvPathToApp = CoreBridge.coreWorkspace().mainBundlePath();

      BJdbSchedule lvSched = null;
      GregorianCalendar lvGCal = null;
      GregorianCalendar lvNextRun = null;
      StringBuffer lvStringBuff = new StringBuffer();
      Iterator<BJdbSchedule> lvIterTwo = lvAllScheds.iterator();
      while( lvIterTwo.hasNext() ) {
         lvSched = lvIterTwo.next();
         if( lvSched == null ) {
            break;
         }
         lvGCal = lvSched.getStartDateTime();
         // Rebuilt from its fields so seconds and milliseconds are zero, and the add calls below
         // work on this copy rather than on the calendar returned by getStartDateTime.
         lvNextRun = new GregorianCalendar( lvGCal.get(Calendar.YEAR), lvGCal.get(Calendar.MONTH),
                                             lvGCal.get(Calendar.DATE), lvGCal.get(Calendar.HOUR_OF_DAY), lvGCal.get(Calendar.MINUTE));
            if( lvNextRun != null ) {
               int cronMinute = 0;
               int cronHour = 0;
               int cronDay = 0;
               int cronMonth = 0;
               int cronDayOfWeek = 0;
               int cronYear = 0;

                  // schedule types: 0 once, 1 every N units, 2 weekly on chosen days
                  switch( lvSched.getType() ) {
                     case 0 :
                        cronMinute = lvNextRun.get(Calendar.MINUTE);
                        cronHour = lvNextRun.get(Calendar.HOUR_OF_DAY);
                        cronDay = lvNextRun.get(Calendar.DAY_OF_MONTH);
                        // Calendar.MONTH is zero-based, so one is added; day of week stays 1-based
                        // here and computeCronLine shifts it.
                        cronMonth = lvNextRun.get(Calendar.MONTH) + 1;
                        cronDayOfWeek =  lvNextRun.get(Calendar.DAY_OF_WEEK);
                        cronYear = lvNextRun.get(Calendar.YEAR);
                        lvStringBuff.append( computeCronLine(cronMinute, cronHour, cronDay, cronMonth, cronDayOfWeek, cronYear, lvPathToApp) );
                        break;
                     case 1 :
                        // Emits seven occurrences, stepping by getEveryNum units after each.
                        // Example: a 10:30 start every 6 hours gives 10:30, 16:30, 22:30, then
                        // 04:30, 10:30, 16:30 and 22:30 on the following day.
                        for( int lvCounter = 0; lvCounter < 7; lvCounter++ ) {
                           cronMinute = lvNextRun.get(Calendar.MINUTE);
                           cronHour = lvNextRun.get(Calendar.HOUR_OF_DAY);
                           cronDay = lvNextRun.get(Calendar.DAY_OF_MONTH);
                           cronMonth = lvNextRun.get(Calendar.MONTH) + 1;
                           cronDayOfWeek =  lvNextRun.get(Calendar.DAY_OF_WEEK);
                           cronYear = lvNextRun.get(Calendar.YEAR);
                           lvStringBuff.append( computeCronLine(cronMinute, cronHour, cronDay, cronMonth, cronDayOfWeek, cronYear, lvPathToApp) );
                           
                           // every-types: 0 hours, 1 days, 2 weeks, 3 months
                           switch( lvSched.getEveryType() ) {
                              case 0 :
                                 lvNextRun.add(Calendar.HOUR_OF_DAY, lvSched.getEveryNum());
                                 break;
                              case 1 :
                                 lvNextRun.add(Calendar.DATE, lvSched.getEveryNum());
                                 break;
                              case 2 :
                                 lvNextRun.add(Calendar.WEEK_OF_YEAR, lvSched.getEveryNum());
                                 break;
                              case 3 :
                                 lvNextRun.add(Calendar.MONTH, lvSched.getEveryNum());
                                 break;
                              default :
                                 BJLogger.addLine("An unexpected 'EveryType' was encountered in BJAppDelegate.exportCronTab().  Value: "
                                                 + lvSched.getEveryType());
                                }
                           }
                        break;
                     case 2 :
                        // Without any chosen day the weekday search below would never stop, so
                        // such a schedule emits nothing.
                        if( lvSched.getSun() || lvSched.getMon() || lvSched.getTue() || lvSched.getWed() ||
                            lvSched.getThu() || lvSched.getFri() || lvSched.getSat() ) {
                           cronMinute = lvNextRun.get(Calendar.MINUTE);
                           cronHour = lvNextRun.get(Calendar.HOUR_OF_DAY);
                           // Seven occurrences: from the current date, step a day at a time to the
                           // next chosen weekday, emit it, then move one day on. Example: Mon and
                           // Thu chosen with a Sunday start gives Mon, Thu, Mon, Thu, Mon, Thu,
                           // Mon.
                           for( int lvCounter = 0; lvCounter < 7; lvCounter++ ) {
                              boolean lvMatchDay = false;
                              while( lvMatchDay == false ) {
                                 switch( lvNextRun.get(Calendar.DAY_OF_WEEK) ) {
                                    case Calendar.SUNDAY :
                                       if( lvSched.getSun() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                    case Calendar.MONDAY :
                                       if( lvSched.getMon() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                    case Calendar.TUESDAY :
                                       if( lvSched.getTue() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                    case Calendar.WEDNESDAY :
                                       if( lvSched.getWed() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                    case Calendar.THURSDAY :
                                       if( lvSched.getThu() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                    case Calendar.FRIDAY :
                                       if( lvSched.getFri() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                    case Calendar.SATURDAY :
                                       if( lvSched.getSat() ) {
                                          lvMatchDay = true;
                                       }
                                       break;
                                 }
                                 if( lvMatchDay == false ) {
                                    lvNextRun.add(Calendar.DATE, 1);
                                 }
                              }
                              cronDay = lvNextRun.get(Calendar.DAY_OF_MONTH);
                              cronMonth = lvNextRun.get(Calendar.MONTH) + 1;
                              cronDayOfWeek =  lvNextRun.get(Calendar.DAY_OF_WEEK);
                              cronYear = lvNextRun.get(Calendar.YEAR);
                              lvStringBuff.append( computeCronLine(cronMinute, cronHour, cronDay, cronMonth, cronDayOfWeek, cronYear, lvPathToApp) );
                              lvNextRun.add(Calendar.DATE, 1);
                           }
                        }
                        break;
                     default :
                        BJLogger.addLine("An unexpected 'Type' was encountered in BJAppDelegate().exportCronTab().  Value: "
                                        + lvSched.getType());
            }
         }
         else {
            BJLogger.addLine("lvNextRun was null in BJAppDelegate.exportCronTab().");
            break;
         }
      }
 
      // An existing file must be readable and writable; a folder at that path, a missing
      // permission or an exception while checking skips the write, reporting only to the log.
      File lvFile = new File( BJUserDataDirs.sharedInstance().getMainFolder(), lvFileName );
      if( lvFile.isDirectory() ) {
         BJLogger.addLine("BJAppDelegate.exportCronTab() was passed a folder but it needs a file.");
         return;
      }
      if( lvFile.exists() ) {
         try {
            if( ! lvFile.canRead() ) {
               BJLogger.addLine("BJAppDelegate.exportCronTab() doesn't have Read access to the Settings file:  " + lvFile.getCanonicalPath());
               return;
            }
            if( ! lvFile.canWrite() ) {
               BJLogger.addLine("BJAppDelegate.exportCronTab() doesn't have Write access to the Settings file:  " + lvFile.getCanonicalPath());
               return;
            }
         }
         catch( Exception e ) {
            BJLogger.addLine("BJAppDelegate.exportCronTab() File exists exception.");
            return;
         }
      }

      // Each line already ends with \r from computeCronLine; one more \r ends the file, and
      // FileWriter replaces any previous contents.
      lvStringBuff.append("\r");

      try {
         FileWriter fw = new FileWriter(lvFile);
         PrintWriter pw = new PrintWriter(fw);
         pw.print(lvStringBuff.toString());
         fw.close();
      } catch(Exception e) {
         BJLogger.addLine("BJAppDelegate.exportCronTab() exception writing file.");
      }
   }
   
   /**
    * Tab-separated minute, hour, day, month, day of week and year, then the app path and \r.
    * Calendar's SUNDAY..SATURDAY (1..7) become 0..6; for example minute 30, hour 14, day 5, month
    * 2, MONDAY and year y give 30\t14\t5\t2\t1\ty\tpath\r.
    */
   private String computeCronLine(int pMin, int pHr, int pDay, int pMnth, int pDayOfWk, int pYr, String pPath)
   {
      String lvReturn = (pMin + "\t" + pHr + "\t" + pDay + "\t" + pMnth + "\t" + ((pDayOfWk - 1) + "\t" + pYr + "\t" + pPath + "\r"));
      return lvReturn;
   }



   /**
    * The controller is created once; prepareForDisplay runs on every request and the window is
    * shown only when it succeeds.
    */
   public void displayBackupSets(NSButton sender)
   {
      String lvNibName = "BJ5BackupConfig";
      if( configBUWinController == null ) {
         configBUWinController = new BJWinCntrlMain(lvNibName);
      }
      if( configBUWinController.prepareForDisplay() == false ) {
         BJLogger.addLine("Could not prepare the Backup Sets window for display.");
      } else {
         configBUWinController.showWindow(this);
      }
   }

   /**
    * The log view is reloaded each time it is shown, after showWindow.
    */
   public void displayLog(NSButton sender)
   {
      String lvNibName = "LogView";
      if( logWinController == null ) {
         logWinController = new BJLogWinController(lvNibName);
      }
         logWinController.showWindow(this);
   	   logWinController.doInitialLoad();
   }

   public void displayMaintenance(NSButton sender)
   {
      String lvNibName = "Maintenance";
      if( maintWinController == null ) {
         maintWinController = new BJMaintWindowController(lvNibName);
      }
      maintWinController.showWindow(this);
   }

   public void displayPrefs(NSButton sender)
   {
      displayPrefs(false);
   }

   /**
    * Runs the preferences window as a modal session, so this call blocks until the session ends
    * and then closes the window; startInTestSubpane opens it prepared for the encryption test.
    */
   public void displayPrefs(boolean startInTestSubpane)
   {
      if( prefsWinController == null ) {
         String nibName = BJConfig.getConfigName("WinPrefs");
         prefsWinController = new BJPrefsWinController(nibName);
      }
      if( prefsWinController.prepareForDisplay() ) {
         if( startInTestSubpane ) {
            prefsWinController.prepForTestEncryption();
         }
         NSApplication.sharedApplication().runModalForWindow(prefsWinController.window());
         prefsWinController.close();
      }
      else {
         BJLogger.addLine("Could not prepare the Preferences window for display.");
      }
   }

   public void displayRecover(NSButton sender)
   {
      String lvNibName = "Recover";
      if( recoverWinController == null ) {
         recoverWinController = new BJRecoverWinControl(lvNibName);
      }
      recoverWinController.showWindow(this);
   }

   /**
    * Requires openMainWindow to have run; the tab constant selects which pane of the console is
    * shown.
    */
   public void displayBackupTab(NSObject sender) {
      ivMainWinController.menuRequestForTab(OPwinMainTabViewDelegate.TAB_BACKUP);
   }

   public void displayRestoreTab(NSObject sender) {
      ivMainWinController.menuRequestForTab(OPwinMainTabViewDelegate.TAB_RECOVER);
   }

   public void displayAccountTab(NSObject sender) {
      ivMainWinController.menuRequestForTab(OPwinMainTabViewDelegate.TAB_ACCOUNT);
   }

   /**
    * A new BJAutoUpdate is built for each menu request.
    */
   public void checkForUpdateFromMenu(NSObject sender) {
      new BJAutoUpdate().doManualUpdateAsNeeded();
   }


   /**
    * Fires the hidden Logout button's action as a user click would, with this delegate as the
    * sender; appRestart and appShutdown do the same for their buttons.
    */
   public void appLogout() {
      btnLogout.performClick(this);
   }

   public void appRestart() {
      btnRestart.performClick(this);
   }

   public void appShutdown() {
      btnShutdown.performClick(this);
   }

   /**
    * Unlike the other three, passes null as the sender.
    */
   public void appSleep() {
      btnSleep.performClick(null);
   }
   
   /**
    * Forwards the support-tool marking to the CoreBridge bridge.
    */
   protected void setIsSupportTool() {
      CoreBridge.bridge().setIsSupportTool();
   }
}
