package com.bj5.sess.rcvr;

import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.bridge.Restoring;
import com.bj5.core.AppUtil;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJBackupTimer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopHandler;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.util.BJUIFuncs;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.io.File;
import java.util.Vector;

/**
 * 
 * This class takes control of a recovery.
 * 
 **/

public class BJRcvrMaster implements BJNetThreadObserver, BJPauseStopHandler, Restoring.Stager {

	/** -- Client configurable --------------------------------------------------------------------------------- 	**/
	private final static boolean ivSyncB4Gather = true;
	private final static boolean ivPreviewOnly = false;

	/** -- Blackjack core objects, etc. ------------------------------------------------------------------------ 	**/
	private NSTimer					ivTimer;
	private BJRcvrFileTrans			ivTheDispatcher;
	private BJRcvrGather			ivTheGatherer;
	private BJRcvrTempDB			ivTempDB;
	private BJBackEndController		ivBackend;
	private BJdbPrefs				ivPrefsRec;

	
	// Handles the stages of the recovery process as managed by the Master.
	private int						ivCurrentBackupStage;
	// True if the progress window is to be shown.
	private boolean					ivShowInterface;
	// True if this recovery is launched manually.
	private boolean					ivManualExecution;
	// The button setting, if any: --> 0 continue, 1 pause, 2+ stop.
	private int						ivPauseStop;
	// True once the Gather accumulation process is known complete.
	private boolean					ivGatherIsFinished;
	// Handles the stages of the process as managed by the file Dispatcher.  Very basic.
	private int						ivDispatcherStage;
	// The progress window controller for this recovery process; may be null when ! ivShowInterface.
	private BJRcvrProgWinController	ivPrgController;
	// Array of open windows hidden due to initiation of the recovery.
	private NSMutableArray			ivOpenWindows;
	private ProgressIndicator ivPrgOverall;
	// Holds the calculated total number of items to recover, and total size.
	private int						ivNumToBackup;
	private long				    ivBytesToRcvrOrig;
	private long				    ivBytesToRcvrStored;

	// Holds the running tallies of processed files.
	private int						ivNumFinished;
	private long					ivBytesFinOrig;
	private long					ivBytesFinStored;
	
	// The RestorableItems to be recovered; a Vector of RestorableItems.
	private Vector<RestorableItem> ivRcvrItemToDoVect;
	
	// The destination for the recoveries.
	private File ivDestFolder;
	
	// Keeps track of and can compute elapsed and remaining time, once work processing starts.
	private Elapsing ivElapsing;

	/**
	 * startRecovery()  Provides an entry point into the recovery process.
	 * 
	 * @param pRcvrItemToDoVect - a Vector of RestorableItems of things to recover; must be non-NULL.
	 * @param pDestFolder - the destination for the recoveries; must be non-NULL.
	 * @param prmShowInterface - TRUE to show the progress window.
	 * @param prmManual
	 * @param pNumRevs - the number of revisions available.
	 */

	public void startRecovery(Vector<RestorableItem> pRcvrItemToDoVect, File pDestFolder, boolean prmShowInterface, boolean prmManual, int pNumRevs) {
		BJLogger.addLine(null);
		BJLogger.addLine("Start Recovery.");
		// These returns happen before sleep is prevented or any state is set, so there is nothing
		// to undo.
		if (pRcvrItemToDoVect == null) {
			return;
		}
		if (pDestFolder == null) {
			// TODO: null path option not implemented/supported.
			return;
		}
		ivElapsing = new Elapsing();
	
		ivShowInterface = prmShowInterface;
		ivManualExecution = prmManual;

		ivGatherIsFinished = false;
		ivRcvrItemToDoVect = pRcvrItemToDoVect;
		ivDestFolder = pDestFolder;

		// Sleep is prevented from here on. Every later exit must call allowSleep(), directly or
		// through finishProcessing().
		IOKitJNIWrapper.getInstance().preventSleep();
		try {
			if (!prepPreExecution()) {
				IOKitJNIWrapper.getInstance().allowSleep();
				return;
			}
		} // Try
		catch (Exception e) {
			BJLogger.addLine("Caught unhandled exception(1) in BJRcvrMaster: " + e.getMessage());
			IOKitJNIWrapper.getInstance().allowSleep();
			return;
		}
		// Good to go; begin timed staging.
		startTimedStaging();
	} // startRecovery()
	
	private boolean prepPreExecution() {
		BJSettingsDB.setEnteringData(true);
		ivPrefsRec = BJSettingsDB.sharedPrefs();
		if (ivPrefsRec == null) {
			BJLogger.addLine("prepPreExecution() could not obtain Prefs record.");
			BJSettingsDB.setEnteringData(false);
			return false;
		}
		
		ivTempDB = BJRcvrTempDB.sharedInstance();
		if (!ivTempDB.initialize()) {
			BJLogger.addLine("Could not prepare Temp DB.");
			BJSettingsDB.setEnteringData(false);
			return false;
		} // of temp DB
		
		// The interface is built before the timer starts, so the first tick already has a
		// controller to refresh.
		if (ivShowInterface)
			prepareInterface();

		ivCurrentBackupStage = 0;
		ivDispatcherStage      = 0;
		
		startTimer();
		try {
			// The timer is already running here, so every exit from this point goes through
			// finishProcessing() to stop it.
			if (versionMustHalt()) {
				finishProcessing();
				return false;
			}
		} // try
		catch (Exception e) {
			BJLogger.addLine("Could not complete Software Update process: " + e);
			try {
				finishProcessing();
			}
			catch (Exception e2) {
				BJLogger.addException(e2, "Caught unhandled exception in BJRcvrMaster.prepPreExecution()");
			}
			finally {
				CoreBridge.coreAlerter().runCriticalAlert("Software Update error",  "An error occurred while checking for software updates. Please see log for more details.", null, null, null);
			}
			return false;
		} // catch

		// If the user has already paused, this blocks until they continue or stop.
		if (shouldStopThread()) {
			finishProcessing();
			return false;
		}
		return true;
	}

	/** versionMustHalt() -- TRUE if this app version may not run; the user has been alerted. **/
	
	private boolean versionMustHalt() throws Exception {

		AutoUpdater updater = CoreBridge.bridge().createAutoUpdater();

		if (AppUtil.isThisAppVersionOK(updater, this, 0))
			return false;
		
		CoreBridge.coreAlerter().runCriticalAlert(updater.getAlertableTitle(), updater.getAlertableMessageForButton("OK"), "OK", null, null);
		return true;
	} // versionMustHalt

	private void startTimedStaging() {
		// isObserverAsync is set right after the back end is created; finishProcessing() clears
		// it.
		ivBackend = new BJBackEndController(BJBackEndController.TYPE_RECOVER, "", this, ! ivManualExecution, ivShowInterface & ivManualExecution);
		isObserverAsync = true;
		
		ivTheGatherer = new BJRcvrGather(this, ivBackend, ivRcvrItemToDoVect, ivDestFolder);
		ivTheGatherer.start();
		ivCurrentBackupStage = 5;
	}
		
	/**
	 * Every step is guarded or repeatable, so this can run from any point after prepPreExecution()
	 * starts.
	 */
	private void finishProcessing() {		
		stopTimer();
		isObserverAsync = false;
		if (ivTempDB != null)
			ivTempDB.doCloseDB();
		if (ivBackend != null) {
			ivBackend.goodByeSync();
			ivBackend = null;  // GC.
		}
		if (ivPrgController != null) {
			ivPrgController.prepareForClose();
			ivPrgController.close();
			ivPrgController = null;
		}	
		IOKitJNIWrapper.getInstance().allowSleep();
		// Restores the windows hidden by prepareInterface().
		BJUIFuncs.reshowWindows(ivOpenWindows);
		// Resets the shared backup timer that startTimer() turned off.
		BJBackupTimer.sharedInstance().resetTimer();
		BJSettingsDB.setEnteringData(false);
	} // finishProcessing()
	
	private void startTimer() {
		double timerPeriod = 1.000;
		// The shared backup timer stays off for the whole recovery.
		BJBackupTimer.sharedInstance().turnOff();
		// The null check stops a resume after a pause from adding a second timer.
		if (ivTimer == null) {
			// Repeating timer that calls timerStep() on the current run loop.
			Class[] classes = new Class[] { NSTimer.class };
			ivTimer = new NSTimer(timerPeriod, this, new NSSelector("timerStep", classes), this, true);
			NSRunLoop.currentRunLoop().addTimerForMode(ivTimer, "NSDefaultRunLoopMode");
		}
	}

	private void stopTimer() {
		if (ivTimer != null) {
			ivTimer.invalidate();
			ivTimer = null;
		}
	}
	
	public void timerStep(NSTimer timer) {
		// Refresh runs before staging, so the display reflects the state from before this tick's
		// transition.
		timedRefreshing();
		timedStaging();
	}
	
	private void timedRefreshing() {
		if (ivPrgController == null) {
			return;
		}
		ivElapsing.mark();
		String elapsed   = ivElapsing.elapsedTimeString();
		String remaining = timeRemainingString();
		ivPrgController.setElapsedAndRemaining(elapsed, remaining);
		ivPrgController.refresh();
	} // timedRefreshing
	
	private static long MSECS_BEFORE_ESTIMATE = 2000;

	private String timeRemainingString() {
		// Totals still grow while gathering, so any estimate before then would be too low.
		if (!ivGatherIsFinished) {
			return "--";
		}
		if ((ivBytesToRcvrStored <= 0) || (ivBytesFinStored <= 0)) {
			return "--";
		}
		long millis = ivElapsing.msecsAtWork();
		if (millis <= 0) {
			return "--";
		}
		// No estimate during the first 2000 ms of work. At 1500 ms this still shows "--"; at 2500
		// ms it asks ivElapsing for the remaining time.
		if (millis <= MSECS_BEFORE_ESTIMATE) {
			return "--";
		}
		millis = ivElapsing.msecsRemaining();
		return ivElapsing.format(millis);
	} // timeRemainingString
	
	private int tracedStage = -1;
	/**
	 * Read from setObservedStatus(); volatile so a change made on one thread is seen on others.
	 */
	private volatile boolean isObserverAsync;

	private void traceStaging() {
		if (! BJLogger.willTrace("recover.stage")) {
			return;
		}
		// Logs only when the stage changes, not on every one-second tick.
		if (ivCurrentBackupStage == tracedStage) {
			return;
		}
		BJLogger.addTrace("recover.stage", "currentBackupStage: " + ivCurrentBackupStage);
		tracedStage = ivCurrentBackupStage;
	} // traceStaging

	private void timedStaging() {
		traceStaging();
		// Stages advance once per tick: 0 idle, 5 waiting for hello, 10 gathering, 15 starting the
		// dispatch, 20 dispatching, 25, then 50 closes down.
		switch(ivCurrentBackupStage) {
		case 0: // finished loading settings
			break;

		case 5: // wait for the backend's hello to finish
			if (ivBackend.helloCalled()) {
				if (ivBackend.helloCalledOK()) {
					ivCurrentBackupStage = 10;
				}
				else {
					// Hello failed: finishProcessing() stops the timer, and stage 0 makes any tick
					// still in flight do nothing.
					finishProcessing();
					ivCurrentBackupStage = 0;
					return;
				}
			}
			break;

		case 10: // Finished gathering...
			// The refreshGatheredTotals() really only matters for UI updates post-setMainStatus().
			refreshGatheredTotals();
			if (ivGatherIsFinished) {
				refreshGatheredTotals();
				ivCurrentBackupStage = 15;
			}
			break;
			
		case 15: // prepare to Dispatch files for processing, unless we have nothing to do
			if (ivDispatcherStage == 0) {
				// With nothing gathered, no dispatcher is created and the run goes straight to
				// close-down.
				if (ivNumToBackup > 0) {
					ProgressIndicator transferBar = null;
					ProgressIndicator prepBar     = null;
					if (ivPrgController != null) {
						transferBar = ivPrgController.transferProgressIndicator();
						prepBar     = ivPrgController.fileprepProgressIndicator();
					}
					// The work clock starts only here, so gathering time is left out of the
					// remaining-time estimate.
					ivElapsing.startWork();
					ivTheDispatcher = new BJRcvrFileTrans(this, 6, transferBar, prepBar, ivBackend);
					ivTheDispatcher.start();
					ivDispatcherStage = 1;
					ivCurrentBackupStage = 20;
				}
				else
					ivCurrentBackupStage = 25;
			}
			else {
				// The dispatcher already exists; move on to waiting, and nudge it if it is still
				// running.
				ivCurrentBackupStage = 20;
				// Yep, it's time to wake up, get to work...!
				if (ivDispatcherStage == 1)
					ivTheDispatcher.doWakeUpFromMaster();
			}
			break;

		case 20:  // waiting for dispatcher to finish
			// Dispatcher stage is 0 before start, 1 while running, and 2 after
			// setProcessingFinished().
			if (ivDispatcherStage > 1)
				ivCurrentBackupStage = 25;
			break;

		case 25:
			
			ivCurrentBackupStage = 50;
			break;
			
		case 50: // finished recoveries! -- close down
			finishProcessing();
			break;
			
		default:
			BJLogger.addLine("timerStep() case: " + ivCurrentBackupStage + " DEFAULT CASE");
		} // switch
	} // timedStaging
		
	private void prepareInterface() {
		ivPrgController = BJRcvrProgWinController.sharedProgControl();
		ivPrgController.setIvParentMaster(this);
		ivPrgController.prepareForDisplay();
		ivPrgOverall = ivPrgController.overallProgressIndicator();
		// Both bars stay indeterminate until progress is reported.
		ivPrgOverall.setIndeterminate(true);
		ivPrgController.transferProgressIndicator().setIndeterminate(true);
		ivPrgController.showWindow(null);
		// All other windows are hidden while the recovery runs; the returned list is used to
		// reshow them.
		ivOpenWindows = BJUIFuncs.hideWindowsExcept(ivPrgController.window());
	} // prepareInterface
	
	public void handleUserPauseStop(int prmValue) {
		synchronized (this) {
			ivPauseStop = prmValue;
			// Wake any thread waiting in shouldStopThread().
			notifyAll();
		}
		// The new value is set and waiters are woken before the gatherer and dispatcher are told,
		// so no thread stays parked on a stale pause.
		processPauseStop(ivPauseStop);
		// 0 restarts the timer and the work clock. Any other value stops the timer, which halts
		// both refreshing and staging, and pauses the clock.
		if (prmValue == NORMAL) {
			startTimer();
			ivElapsing.setWorkPaused(false);
		}
		else {
			stopTimer();
			ivElapsing.setWorkPaused(true);
		}
		// 2 or more is a stop: shut everything down now instead of waiting for the stage machine.
		if (ivPauseStop > PAUSE) {
			finishProcessing();
		}
	} // handleUserPauseStop
		
	
	private void processPauseStop(int prmValue) {
		BJLogger.addLine("processPauseStop() in Master BEGIN received: " + prmValue);
		
		if (ivTheGatherer != null) {
			if (! ivTheGatherer.getIvAmFinishedRun()) {
				ivTheGatherer.performPauseStop(prmValue);
			} // if 
			else {
				BJLogger.addLine("processPauseStop() reported a Gatherer is already finished so it won't be PausedStopped.");
			}
		} // if 
		else {
			BJLogger.addLine("processPauseStop() reported a NULL Gatherer.");
		}
		if (ivTheDispatcher != null) {
			ivTheDispatcher.performPauseStop(prmValue);
		}
		else {
			BJLogger.addLine("processPauseStop() reported a NULL dispatcher.");
		}
		
		BJLogger.addLine("processPauseStop() in Master END received: " + prmValue);
	}
	
	/** -- Calls from Dispatcher --------------------------------------------------------------------------------------	**/
	
	public synchronized void incrementProcessedItem(long prmBytesOrig, long prmBytesStored) {
		ivNumFinished++;
		ivBytesFinOrig += prmBytesOrig;
		ivBytesFinStored += prmBytesStored;
		if (ivPrgController != null)
			ivPrgController.updateCompletedRow(ivNumFinished, ivBytesFinOrig, ivBytesFinStored);
		// The remaining row is shown only once the totals are final. Example: 10 gathered and 4
		// finished shows 6 remaining.
		if (ivGatherIsFinished) {
			int  lvNumRemain            = ivNumToBackup - ivNumFinished;
			long lvBytesRemOrig         = ivBytesToRcvrOrig - ivBytesFinOrig;
			long lvBytesRemStored       = ivBytesToRcvrStored - ivBytesFinStored;
			
			if (ivPrgController != null)
				ivPrgController.updateRemainingRow(lvNumRemain, lvBytesRemOrig, lvBytesRemStored);
			ivElapsing.reviseTimeRemaining(ivBytesToRcvrStored, ivBytesFinStored);
		}
	}

	public synchronized int getRemainingToProcess() {
		return ivNumToBackup - ivNumFinished;
	}
	
	/** -- Calls from Gather --------------------------------------------------------------------------------------	**/

	public synchronized boolean isGatherFinished() {
		return ivCurrentBackupStage >= 20;
	}
	
	public synchronized void incrementGatheredItem(long pBytesOrig, long pBytesStored) {
		BJLogger.addTrace("recover.gather", "orig: " + pBytesOrig + ", stored: " + pBytesStored);
		ivNumToBackup++;
		ivBytesToRcvrOrig   += pBytesOrig;
		ivBytesToRcvrStored += pBytesStored;
		// Stage 1 means the dispatcher is running; waking it lets it pick up the newly gathered
		// item.
		if (ivDispatcherStage == 1)
			if (ivTheDispatcher != null)
				ivTheDispatcher.doWakeUpFromMaster();
	}

	public synchronized void setGatherFinished() {
		ivGatherIsFinished = true;
		setMainStatus("Finished Gathering...");
	}

	public synchronized void setProcessingFinished() {
		ivDispatcherStage = 2;
	}
	
	/** -- BJPauseStopHandler implementors --------------------------------------------------------------------------------------	**/

	// If paused, we wait here until continued or stopped.
	private synchronized boolean shouldStopThread() {
		if (ivPauseStop == NORMAL)
			return false;
		if (ivPauseStop > PAUSE) {
			return true;
		}
		try {
			// Blocks the calling thread while paused (value 1). wait() releases the monitor, so
			// handleUserPauseStop() can change the value and notifyAll() wakes this loop.
			while (ivPauseStop == PAUSE) {
				wait();
			}
			if (ivPauseStop == NORMAL) {
				return false;
			}
			if (ivPauseStop > PAUSE) {
				return true;
			}
			// Hit the bottom --> should never happen
			BJLogger.addLine("Master hit bottom in shouldStopThread() (should never happen).");
			return true;
		} // try{deep}
		catch(InterruptedException e) {
			// An interrupted wait is treated as a stop.
			return true;
		}
	} // shouldStopThread
	

	private void setObservedStatus(String text) {
		if (ivPrgController == null)
			return;
		// While the back end is active, status text is only stored and shown on the next timer
		// refresh. Otherwise it is drawn at once, because no tick will come.
		if (isObserverAsync)
			ivPrgController.updateStatus1(text);
		else
			ivPrgController.updateAndRedisplayStatus1(text);
	}
	
	/**
	 * setStatus() from BJBackendController // BJPauseStopHandler
	 * 
	 * @return  TRUE if we should close down the process; FALSE if it is OK to continue.
	 */
	public boolean setStatus(String pText, double pPercent) {
		setObservedStatus(pText);
		if (ivPrgOverall != null) {
			ivPrgOverall.setDoubleValue(pPercent);
			ivPrgOverall.display();
		}
		// The caller's thread may block here while the user has paused.
		return shouldStopThread();
	} // setStatus
	
	/**
	 * prepareForProgress() // BJPauseStopHandler
	 * @param pIndtrmnt
	 * @param pText
	 * @return	TRUE if we should close down the process; FALSE if it is OK to continue.
	 */
	
	public boolean prepareForProgress(boolean pIndtrmnt, String pText) {
		setObservedStatus(pText);
		if (ivPrgOverall != null) {
			// The determinate mode uses a 0 to 100 scale, so the percent passed to setStatus() is
			// expected in that range.
			if (pIndtrmnt) {
				ivPrgOverall.setIndeterminate(true);
				ivPrgOverall.setUsesThreadedAnimation(true);
			}
			else {
				ivPrgOverall.setIndeterminate(false);
				ivPrgOverall.setUsesThreadedAnimation(false);
				ivPrgOverall.setDoubleValue(0.0);
				ivPrgOverall.setMaxValue(100.0);
				ivPrgOverall.setMinValue(0.0);
			}
			ivPrgOverall.display();
		}
		return shouldStopThread();
	} // prepareForProgress

	/**
	 * setMainStatus() -- shows a status line prefixed with "MAIN: ".
	 */
	public void setMainStatus(String text) {
		if (ivPrgController != null)
			ivPrgController.updateStatus1("MAIN: " + text);
	} // setMainStatus
	
	/**
	 * setPrepStatus() -- shows the file preparation status.
	 */
	public void setPrepStatus(String text) {
		if (ivPrgController != null)
			ivPrgController.updateStatusFilePrep(text);
	} // setPrepStatus
	
	/** -- Local -----------------------------------------------------------------------------------------------------	**/
	
	
	private void refreshGatheredTotals() {
		if (ivPrgController != null)
			ivPrgController.updateTotalsRow(ivNumToBackup, ivBytesToRcvrOrig, ivBytesToRcvrStored);
	}

} // BJRcvrMaster
