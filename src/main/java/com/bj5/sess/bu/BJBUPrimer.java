/*
 * Runs a preview or a backup of one backup set while the user's other windows are hidden behind a
 * progress window, and puts everything back when the run ends. startPreview and startBackup claim
 * the BJSettingsDB entering-data flag, build a BJBUMaster, optionally set up the interface through
 * prepareInterface, block system sleep and start the master. The master reports back with a
 * "BJBUWinEvent" notice through BJDNC, which handleBUMasterNotifies dispatches by event name to
 * close the progress window, possibly run a finish-action countdown and reopen the hidden windows.
 * cleanUpInstance is the only place that clears the flag, so each branch that ends a run calls it.
 */
package com.bj5.sess.bu;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJAppDelegate;
import com.bj5.ib.BJBUPreviewWinController;
import com.bj5.ib.BJBUProgWinController;
import com.bj5.ib.BJBackupTimer;
import com.bj5.ib.BJFinishActionWinController;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.backend.BJBEPricePlan;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.util.Date;

public class BJBUPrimer
{
	/**
	 * Set to the newest primer by the constructor and cleared by cleanUpInstance.
	 */
	private static BJBUPrimer cvThisInstance = null;
	private BJBUMaster ivMaster;
	/**
	 * Windows hidden by prepareInterface, for openOthers to restore; stays null when no interface
	 * was shown, and openOthers then does nothing.
	 */
	private NSMutableArray ivOpenWindows = null;
	private BJBUProgWinController ivPrgController;
	/**
	 * Kept after the run starts so the auto-update branch can store this set's unique ID.
	 */
	private BJdbBackupSet ivSet = null;
	
	public BJBUPrimer()
	{
		super();
		cvThisInstance = this;
	}
	
	/**
	 * Returns false without changing any state when the set is null or the flag is already held by
	 * another run or a settings edit. A preview always shows the interface.
	 */
	public boolean startPreview(BJdbBackupSet pBUSet, boolean pSyncB4Gather)
	{
		if( null == pBUSet )
		{	BJLogger.addLine("The Backup Set passed to BJBUPrimer.startPreview() was null.");
			return false;
		}

		if( BJSettingsDB.enteringData() )
		{
			BJLogger.addLine("BJBUPrimer.startPreview() was called but a backup is already in progress or user is changing settings.  No action taken.");
			return false;
		}
		
		ivSet = pBUSet;

		// Claimed before any other work so a second start is refused; if prepareInterface fails,
		// cleanUpInstance releases it again.
		BJSettingsDB.setEnteringData( true );

		ivMaster = new BJBUMaster( pBUSet
						, true
						, BJBUProgWinController.sharedBUProgControl()
						, true   // fPreviewMode
						, pSyncB4Gather );

		Date lvTimeStarted = new Date();

		if( !prepareInterface( pBUSet, ivMaster, true, lvTimeStarted ) )
		{	
			cleanUpInstance();
			return false;
		}

		// Sleep is blocked only once the interface is ready, and handle_BUMasterNotifies allows it
		// again when the master's notice arrives.
		IOKitJNIWrapper.getInstance().preventSleep();
		
		ivMaster.start();

		return true;
	}
	
	public boolean startBackup(BJdbBackupSet pBUSet, boolean pShowInterface, boolean pManual)
	{
		return startBackup(pBUSet, pShowInterface, pManual, false);
	}
	
	/**
	 * Same guards as startPreview; progress is null when no interface is wanted, so the master
	 * runs without a progress window and ivOpenWindows stays null.
	 */
	public boolean startBackup(BJdbBackupSet pBUSet, boolean pShowInterface, boolean pManual, boolean isForcedRebuild)
	{
		if( null == pBUSet )
		{	BJLogger.addLine("The Backup Set passed to BJBUPrimer.startBackup() was null.");
			return false;
		}

		if( BJSettingsDB.enteringData() )
		{
			BJLogger.addLine("BJBUPrimer.startBackup() was called but a backup is already in progress or user is changing settings.  No action taken.");
			return false;
		}
		
		ivSet = pBUSet;
		BJLogger.addTrace("BJBUPrimer", "startBackup() isForcedRebuild: " + isForcedRebuild);

		BJSettingsDB.setEnteringData( true );   // backup in progress
		
		BackupStager progress = pShowInterface ? BJBUProgWinController.sharedBUProgControl() : null;

		ivMaster = new BJBUMaster( pBUSet, progress, pManual );
		
		// The forced-rebuild choice has to reach the master before start() is called.
		ivMaster.prepareForForcedRebuild(isForcedRebuild);

		// Because of the short-circuit, prepareInterface (and with it the observer registration
		// and window hiding) runs only when pShowInterface is true.
		if( pShowInterface && !prepareInterface( pBUSet, ivMaster, false, new Date() ) )
		{	
			cleanUpInstance();
			return false;
		}

		IOKitJNIWrapper.getInstance().preventSleep();
		
		ivMaster.start();

		return true;
	}
	
	/**
	 * Recomputes the set's next run and exports the schedule, shows the progress window titled
	 * with the set name plus " -- Preview" or " -- Backup", registers for master notices, then
	 * hides the other windows. Any false return leads the caller to call cleanUpInstance.
	 */
	private boolean prepareInterface( BJdbBackupSet pBUSet, BJBUMaster pMaster, boolean pPreviewFirst, Date pTimeStarted )
	{
		pBUSet.recalcNextExecTS();
		
		// Export the recalculated schedule every time
		BJAppDelegate.sharedInstance().exportCronTab();

		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
				
		if( lvPrefsRec == null )
		{	BJLogger.addLine("BJBUPrimer.prepareInterface() could not obtain Prefs record.");
			return false;
		}
		
		ivPrgController = BJBUProgWinController.sharedBUProgControl();
		
		if( !ivPrgController.prepareForDisplay( pMaster, pBUSet, pTimeStarted ) )
		{
			BJLogger.addLine("BJBUPrimer.prepareInterface() could not prepare Progress window.");
			return false;
		}
		
		if( pPreviewFirst )
		{
			ivPrgController.window().setTitle( pBUSet.getName() +" -- Preview" );
		}
		else
		{
			ivPrgController.window().setTitle( pBUSet.getName() +" -- Backup" );
		}

		ivPrgController.showWindow(null);
		
		if( !addBUMasterNotifyObserver( pMaster ) )
		{
			return false;
		}
		
		ivOpenWindows = new NSMutableArray();
		NSArray windows = NSApplication.sharedApplication().windows();
		int lvWinCount = windows.count();
		NSWindow window;

		// The post-decrement tests the count before lowering it, so with 3 windows the indices
		// visited are 2, 1, 0.
		while( 0 != lvWinCount-- )
		{
			window = (NSWindow) windows.objectAtIndex( lvWinCount );
			
			if( ( ivPrgController.window() == window ) || !(   window.isVisible() || window.isMiniaturized() ) )
			{	continue;	// skip the progress window and windows neither visible nor minimized
			}

			// The array ends up in reverse order: app windows A, B, C are stored as C, B, A, and
			// openOthers brings A and then B to the front and makes C the key window.
			ivOpenWindows.addObject( window );
			
			// Deminiaturized before hiding so that orderFront in openOthers brings it back as a
			// normal window.
			if( window.isMiniaturized() )
			{	window.deminiaturize(null);
			}
			window.orderOut(null);
		}
		
		return true;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------------------
	//                                   n o t i f y   o b s e r v e r   h a n d l e r   m e t h o d s
	// ------------------------------------------------------------------------------------------------------------------------------------------

	public boolean addBUMasterNotifyObserver( BJBUMaster pMaster )
	{
		// Refuses a null master, leaving any earlier registration untouched.
		if( null == pMaster )
		{	BJLogger.addLine("pMaster passed to BJAppDelegate.setupBUMasterNotifications was null");
			return false;
		}
		// In the prepareInterface path this is the same master the start method already stored.
		ivMaster = pMaster;
		
		// The handler is named by string, so it must stay public and keep the name
		// handleBUMasterNotifies.
		BJDNC.addNoticeHandler( this, "handleBUMasterNotifies", null, "BJBUWinEvent" );

		return true;
	}
	
	public void removeBUMasterNotifyObserver()
	{
		// Drops every BJDNC registration of this object; cleanUpInstance calls it.
		BJDNC.removeObserver( this );
	}

	public void handleBUMasterNotifies(Object item)
	{
		// The raw item is unpacked into a Notice; an item that yields null is ignored.
		Notice notice = BJDNC.receivedNotice( item );
		
		if( null != notice )
		{	handle_BUMasterNotifies( notice );
		}

		return;
	}

	private void handle_BUMasterNotifies(Notice notice)
	{
		// Notices are dropped, with no cleanup, when no run is active or the name or object is
		// missing.
		if( null == ivMaster )
		{
			BJLogger.addLine("ivMaster was null in handleMasterNotifies so no action taken");
			return;
		}
		
		if( null == notice.name() )
		{	BJLogger.addLine("handleBUMasterNotifies received null notice.name(): "+ notice);
			return;
		}
		
		if( null == notice.object() )
		{	BJLogger.addLine("handleBUMasterNotifies received null notice.object(): "+ notice);
			return;
		}
		
		String lvObject = (String) notice.object();

		// Only notices whose object is "BJBUWinEvent" followed by BJDNC.getPid() are handled.
		if( !lvObject.equals( "BJBUWinEvent" + BJDNC.getPid() ) )
		{	BJLogger.addLine("handleBUMasterNotifies received notification not understood: " + notice);
			return;
		}
		
		// Allow sleep when we receive these notifications
		IOKitJNIWrapper.getInstance().allowSleep();
		// The stats are read once, and filesNotOK is shared by the summary log and the
		// closeProgress(int) alert.
		BUStats stats = BJBEPricePlan.getStats();
		int filesNotOK = stats.endFilesNotOK;
		
		// log summary at end of backup iff the corresponding end-of-backup option is set
		if(BJConfig.isOptionInString('S', "bjkBUEndOptions")) {
			if (filesNotOK > 0) BJLogger.addLine(fileCountMsg(filesNotOK) + " not backed up this session.");
			BJLogger.addLine(" - - - Backup summary: " + stats.toString());
		}
		
		String lvEvent = notice.name();
		
		// This is the only event that leaves the run going on success: openPreview resumes the
		// master, which later posts one of the finish events.
		if( lvEvent.equals( "openPreviewEvent" ) )
		{
			try
			{
				openPreview();
			}
			catch( Exception e )
			{
				BJLogger.addLine("Caught an exception opening the Preview window: " + e.getMessage());
				NSSystem.log("Caught an exception opening the Preview window: " + e.getMessage());
				closeProgress();
				openOthers();
				cleanUpInstance();
			}
		}
		else if( lvEvent.startsWith( "finishDisplayPrefsFAEvent" ) )
		{	
			// Matched by prefix, so any event name starting with finishDisplayPrefsFAEvent lands
			// here; the prefs window opens only when custom.ui is false.
			BJLogger.addTrace("passphraseOK", "BJBUPrimer event: " + lvEvent);
			closeProgress();
			openOthers();
			
			if(!BJConfig.getBoolean( "custom.ui" )) {
				BJAppDelegate.sharedInstance().displayPrefs( true );
			}
			
			cleanUpInstance();
		}
		else if( lvEvent.equals( "finishNoFAEvent" ) )
		{	
			BJLogger.addTrace("passphraseOK", "BJBUPrimer event: " + lvEvent);
			// closeProgress(int) may show the modal files-not-backed-up alert before the window
			// closes.
			closeProgress( filesNotOK );
			openOthers( filesNotOK );
			cleanUpInstance();
		}
		else if( lvEvent.equals( "finishQuitFAEvent" ) )
		{	closeProgress( filesNotOK );
			
			// True from the countdown means the action goes ahead; cleanup runs before terminate
			// so the flag and observer are released first.
			if( doFinishCountdown( "Quit", "Quit " + BJConstants.appName() + "..." ) )
			{	
				cleanUpInstance();
				NSApplication.sharedApplication().terminate(this);
			}
			else
			{
				openOthers( filesNotOK );
				cleanUpInstance();
			}
		}
		else if( lvEvent.equals( "finishSleepFAEvent" ) )
		{	closeProgress( filesNotOK );
			if( doFinishCountdown( "Sleep" ) )
			{
				// Unlike quit, restart, shut down and log out, the hidden windows come back before
				// sleeping, because the app keeps running after it wakes.
				openOthers();
				cleanUpInstance();
				BJAppDelegate.sharedInstance().appSleep();
			}
			else
			{
				openOthers( filesNotOK );
				cleanUpInstance();
			}
		}
		else if( lvEvent.equals( "finishRestartFAEvent" ) )
		{	closeProgress( filesNotOK );
			if( doFinishCountdown( "Restart" ) )
			{
				cleanUpInstance();
				BJAppDelegate.sharedInstance().appRestart();
			}
			else
			{
				openOthers( filesNotOK );
				cleanUpInstance();
			}
		}
		else if( lvEvent.equals( "finishShutDownFAEvent" ) )
		{	closeProgress( filesNotOK );
			if( doFinishCountdown( "Shut Down" ) )
			{
				cleanUpInstance();
				BJAppDelegate.sharedInstance().appShutdown();
			}
			else
			{
				openOthers( filesNotOK );
				cleanUpInstance();
			}
		}
		else if( lvEvent.equals( "finishLogOutFAEvent" ) )
		{	closeProgress( filesNotOK );
			if( doFinishCountdown( "Log Out" ) )
			{
				cleanUpInstance();
				BJAppDelegate.sharedInstance().appLogout();
			}
			else
			{
				openOthers( filesNotOK );
				cleanUpInstance();
			}
		}
		else if( lvEvent.equals( "finishAutoUpdateQuitFAEvent" ) )
		{
			// Stores true under BJAutoUpdateLaunch and the set's ID under BJAutoUpdateSetId; a
			// failed synchronize is only logged. The hidden windows are not reopened in this
			// branch.
			NSUserDefaults lvDefaults = NSUserDefaults.standardUserDefaults();
			
			NSUserDefaults.standardUserDefaults().setBooleanForKey( true, "BJAutoUpdateLaunch" );
			NSUserDefaults.standardUserDefaults().setIntegerForKey( ivSet.getUniqueID(), "BJAutoUpdateSetId" );
			if( !lvDefaults.synchronize() )
			{	BJLogger.addLine("Could not save AutoUpdate flag in defaults.");
			}
			
			closeProgress();
			
			cleanUpInstance();
		}
		else
		{	BJLogger.addLine("handleBUMasterNotifies received Event not understood: " + lvEvent);
			// Unknown events still end the run, so the flag is released.
			closeProgress();
			openOthers();
			cleanUpInstance();
		}
		
		return;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------------
	//                                                     e v e n t   h a n d l e r   m e t h o d s
	// ------------------------------------------------------------------------------------------------------------------------------------------
	// This method blocks while the user interacts with the preview results and the choice to go or not.

	private void openPreview()
	{
		// Stays 0 if prepareForDisplay fails, which counts the same as the user declining.
		int lvResult = 0;
		
		BJBUPreviewWinController lvWinController = BJBUPreviewWinController.sharedBUProgControl();
		
		if( lvWinController.prepareForDisplay() )
		{
			try
			{
				// Blocks until the modal session ends
				lvResult = NSApplication.sharedApplication().runModalForWindow( lvWinController.window() );
			}
			catch( Exception e )
			{
				BJLogger.addLine("An exception occurred while trying to open the Preview window: " + e.getMessage());
				lvResult = 0;
			}

			try
			{
				// A failure while hiding the window also forces 0, even if the user chose to
				// proceed.
				lvWinController.window().orderOut(null);
			}
			catch( Exception e )
			{
				BJLogger.addLine("An exception occurred while trying to close the Preview window: " + e.getMessage());
				lvResult = 0;
			}
		}
		
		// Zero tells the master not to proceed; any other modal result resumes it with sleep
		// blocked again.
		if( 0 == lvResult )
		{	ivMaster.wakeUpFromPreviewNotify( false );
		}
		else
		{	
			// the backup proceeds after the preview, so keep the machine awake again
			IOKitJNIWrapper.getInstance().preventSleep();
			ivMaster.wakeUpFromPreviewNotify( true );
		}
	}
	
	/**
	 * Alerts only when there are errors or files over the storage limit and option 'A' is set. For
	 * example, 3 errors and 0 over the limit give "A total of 3 files were not backed up." plus
	 * the log note, with no second paragraph.
	 */
	private void mayModalAlert(int statsErrorCount)
	{
		int filesOverLimit = BJBEPricePlan.getStats().filesOverStrgLimit;
		if(statsErrorCount <= 0 && filesOverLimit <= 0) return;	// nothing to report
		if (false == BJConfig.isOptionInString('A', "bjkBUEndOptions")) 
			return; // user doesn't want to be alerted about files not backed up
		
		String title = "Some Files Weren't Backed Up";
		String msg1 = fileCountMsg(statsErrorCount) + " not backed up."
						+ "\nDetails are in the log.";
		String msg2 = "";
		if(filesOverLimit > 0) {
			msg2 = "\n\n" + fileCountMsg(filesOverLimit) 
				+ " over the storage limit."
				+ "\nThis may be temporary, or"
				+ " you may need to raise your remote-storage limit"
				+ " for the backup to succeed.";
		}
		String msg = msg1 + msg2;
	
		CoreBridge.coreAlerter().runCriticalAlert(title, msg,
				"OK", null, null);
	}
	/**
	 * 1 gives "One file was"; any other value, including 0, uses the plural, for example 0 gives
	 * "A total of 0 files were".
	 */
	private String fileCountMsg(int count) {
		if (count == 1)
			return  "One file was";
		else
			return "A total of " + count + " files were";
	}
	
	// close-progress wrapper for code convenience and understandability
	private void closeProgress( int statsErrorCount )
	{
		// The alert is modal, so the progress window stays open until it is dismissed.
		mayModalAlert(statsErrorCount);
		closeProgress();
	}
	
	// open-others wrapper for code convenience and understandability
	private void openOthers( int statsErrorCount )
	{
		 openOthers();
	}
	
	/**
	 * The timer reset and schedule export run even when no progress window exists; after the first
	 * call, the controller is null and the close steps are skipped.
	 */
	private void closeProgress()
	{
		BJBackupTimer.sharedInstance().resetTimer();

		// Export the recalculated schedule every time
		BJAppDelegate.sharedInstance().exportCronTab();
        
		if( null == ivPrgController )
		{	return;
		}
		
		ivPrgController.prepareForClose();
		ivPrgController.close();
		ivPrgController = null;
	}
	
	private void openOthers()
	{
		if( null == ivOpenWindows )
		{	return;
		}
		
		int lvWinCount = ivOpenWindows.count();
		NSWindow window;
		
		while( 0 != lvWinCount-- )
		{
			window = (NSWindow) ivOpenWindows.objectAtIndex( lvWinCount );
			
			// Index 0 comes last, so that window ends up key and frontmost.
			if( 0 == lvWinCount )
			{	// the last window restored becomes the key window
				window.makeKeyAndOrderFront(null);
			}
			else
			{
				window.orderFront(null);
			}
		}

		// tell the catalog views to refresh
		BJDNC.postWithPid( "CatDBHasChanged", "UICatDBUpdate");
		
		return;
	}
	
	private boolean doFinishCountdown( String buttonVerb )
	{
		return doFinishCountdown(buttonVerb, null);
	}
	private boolean doFinishCountdown( String buttonVerb, String actionText )
	{
		// For example, "Sleep" with no text gives "Sleep...", which produces "Waiting to Sleep..."
		// in the window.
		if (actionText == null || actionText.length() == 0)
			actionText = "" + buttonVerb + "...";
		BJLogger.addTrace("finish", "in doFinishCountdown(), verb: "+buttonVerb + ", text: "+actionText);

		String lvNibName = "FinishActionCount";
		
		BJFinishActionWinController lvWinController = new BJFinishActionWinController( lvNibName );
		
		// The 15 and the verb are passed to the countdown window; a failure to prepare counts as
		// cancelling the action.
		if( !lvWinController.prepareForDisplay( "", "The Backup Process is now Complete.\nWaiting to " + actionText, 15, buttonVerb ) )
		{	BJLogger.addLine("Could not prepare the Countdown window for display.");
			return false;
		}
		
		int lvResult = 0;
		// Blocks until the modal session ends
		lvResult = NSApplication.sharedApplication().runModalForWindow( lvWinController.window() );
		
		// Closed whatever the result, before the result is checked.
		lvWinController.close();
		
		// Only a modal result of -1001 lets the finish action go ahead; any other value cancels
		// it.
		if( -1001 == lvResult )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does not touch windows, so callers close the progress window and reopen the others first.
	 * The flag is cleared last, after the observer is removed, so a new start cannot overlap with
	 * this run's notices.
	 */
	private void cleanUpInstance()
	{
		removeBUMasterNotifyObserver();
		cvThisInstance = null;
		ivMaster = null;
		ivOpenWindows = null;
		ivPrgController = null;
		BJSettingsDB.setEnteringData( false );
	}
}
