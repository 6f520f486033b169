/*
 * Runs one restore as a staged state machine. startRecovery() checks its inputs and settings,
 * prepares the temp DB, blocks sleep, turns off the backup timer and opens progress, then runs a
 * version check. After that it creates the backend and starts the gatherer thread. From then on
 * doStepping(), called repeatedly by the Windower's stepper timer, moves ivCurrentBackupStage from
 * 5 to 10, 15, 20, 25 and 50: it waits for the backend hello, waits for gathering to finish,
 * starts the file dispatcher and waits for it, then tears down. The gatherer and dispatcher report
 * progress through the synchronized increment and status callbacks. Those callbacks block in
 * shouldStopThread() while the user has paused and report a stop request back to the caller.
 */
package com.bj5.sess.rcvr;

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
import com.tornetia.iokit.IOKitJNIWrapper;

import java.io.File;
import java.util.List;

public class RcvrStager 
		implements BJNetThreadObserver, BJPauseStopHandler,
			Restoring.Stager, Restoring.Stepper
	{	
	private final boolean ivManualExecution = true;
	private final boolean ivShowInterface = false;
	private static final boolean ivSyncB4Gather = true;

	private BJBackEndController ivBackend;
	
	private volatile int ivCurrentBackupStage;		// read by timer, thread
	
	private int ivPauseStop;						// pause/stop
	
	private BJRcvrGather ivTheGatherer;
	private BJRcvrFileTrans ivTheDispatcher;
	private BJRcvrTempDB ivTempDB;
	
	private boolean ivGatherIsFinished;
	private int ivDispatcherStage;
			// 0 - not started
			// 1 - started
			// 2 - finished

	private Restoring.Windower ivPrgController;

	
	/**
	 * prep0 and prep1 can throw. A prep1 failure is rethrown only after finishProcessing() has
	 * undone whatever setup already happened.
	 */
	public void startRecovery(List<RestorableItem> prmList, File pIntoFolder,
				Restoring.Windower pPrgCtlr) throws Exception
		{
		if (pPrgCtlr == null)
			{ throw new IllegalArgumentException("Restoring.Windower must not be null"); }
		
		BJLogger.addLine(null);
		BJLogger.addLine("Start Restoring.");
		// Nothing has been set up and the controller is not stored yet, so the only call made is
		// finished(), with no teardown.
		if ((prmList == null) || (pIntoFolder == null))
			{
			pPrgCtlr.finished();
			return;
			}

		ivPrgController = pPrgCtlr;
		// Reset first so a reused instance starts idle: at stage 0, doStepping() does nothing
		// until startStaging() sets stage 5.
		ivCurrentBackupStage = 0;
		ivDispatcherStage = 0;
		gatherCount = 0;
		ivGatherIsFinished = false;

		prep0();

		try
			{ prep1(); }
		catch (Throwable t)
			{
			finishProcessing();
			throw new Exception("Caught exception in startRecovery()", t);
			}
		
		if (!prep2())
			{ return; }

		if (shouldStopThread())
			{
			finishProcessing();
			return;
			}

		startStaging(prmList, pIntoFolder);
		return;
		}

	private void prep0()
		throws Exception
		{
		BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
		if (lvPrefsRec == null)
			{
			throw new Exception("Could not obtain Prefs record before restoring.");
			}
		}
	
	private void prep1()
		throws Exception
		{
		ivTempDB = BJRcvrTempDB.sharedInstance();
		boolean b = ivTempDB.initialize();
		if (!b)
			{
			throw new Exception("Could not prepare Temp DB before restoring.");
			}

		IOKitJNIWrapper.getInstance().preventSleep();

		BJSettingsDB.setEnteringData(true);
		BJBackupTimer.sharedInstance().turnOff();
	
		ivPrgController.beginProgress(this);
		}
		
	/**
	 * Returns true only when the version check passes. On a halt, or on an exception, it tears
	 * down before returning false, so the caller just returns. The error alert sits in finally, so
	 * it appears even if the teardown itself throws.
	 */
	private boolean prep2()
		{
		try
			{
			boolean b = versionMustHalt();
			if (b)
				{
				finishProcessing();
				return false;
				}
			return true;
			}
		catch (Exception ex)
			{
			BJLogger.addLine("Could not complete Software Update process: " + ex);
			}
		try
			{ finishProcessing(); }
		catch (Exception e)
			{ BJLogger.addException(e, "Caught unhandled exception in prep2()"); }
		finally
			{
			CoreBridge.coreAlerter().runCriticalAlert("Software Update error",
				"An error occurred while checking for software updates. Please see log for more details.",
				null, null, null);
			}
		return false;
		}
		
	private boolean versionMustHalt()
		throws Exception
		{
		AutoUpdater updater = CoreBridge.bridge().createAutoUpdater();
		if (AppUtil.isThisAppVersionOK(updater, this, 0))
			{ return false; }
		CoreBridge.coreAlerter().runCriticalAlert(
			updater.getAlertableTitle(),
			updater.getAlertableMessageForButton("OK"),
			"OK", null, null);
			
		return true;
		}
		
	private void startStaging(List<RestorableItem> prmList, File pIntoFolder)
		{
		ivBackend = new BJBackEndController(BJBackEndController.TYPE_RECOVER, "",
									this, false, false);
		ivPrgController.setAsyncStatusUpdates(true);
		ivTheGatherer = new BJRcvrGather(this, ivBackend, prmList, pIntoFolder);
		ivTheGatherer.start();
		// Stage 5 is set only after the gatherer has started, so the stepper never polls a backend
		// that is still null.
		ivCurrentBackupStage = 5;
		}
		
	/**
	 * Can run from any point of setup (prep1 failure, version halt, failed hello, user stop or
	 * normal end), so each resource is null-checked. Nulling the backend and controller means a
	 * repeated call skips those steps.
	 */
	private void finishProcessing()
		{
		if (ivPrgController != null)
			{ ivPrgController.setAsyncStatusUpdates(false); }
		if (ivTempDB != null)
			{ ivTempDB.doCloseDB(); }
		if (ivBackend != null)
			{
			ivBackend.goodByeSync();
			ivBackend = null;
			}
		if (ivPrgController != null)
			{ ivPrgController.endProgress(); }

		IOKitJNIWrapper.getInstance().allowSleep();
		BJBackupTimer.sharedInstance().resetTimer();
		BJSettingsDB.setEnteringData(false);

		if (ivPrgController != null)
			{
			ivPrgController.finished();
			ivPrgController = null;
			}
		}
		
	private int tracedStage=-1;
	/**
	 * Logs only when the stage has changed since the last trace, so repeated ticks at one stage
	 * write a single line.
	 */
	private void traceStaging()
		{
		if (BJLogger.willTrace("recover.stage") && (ivCurrentBackupStage != tracedStage))
			{
			BJLogger.addTrace("recover.stage", "currentBackupStage: " + ivCurrentBackupStage);
			tracedStage = ivCurrentBackupStage;
			}
		}

	/**
	 * Each call does at most one stage transition, so the run advances one stage per timer tick.
	 */
	public void doStepping()
		{
		traceStaging();
		switch (ivCurrentBackupStage)
			{
			case 0:
				break;
			// Waits until the backend reports hello. A failed hello tears down and drops back to
			// the idle stage 0.
			case 5:
				if (ivBackend.helloCalled())
					{
					if (ivBackend.helloCalledOK())
						{
						ivCurrentBackupStage = 10;
						}
					else	// helloCalledOK == false
						{
						finishProcessing();
						ivCurrentBackupStage = 0;
						return;
						}
					}
				break;
			case 10:
				refreshGatheredTotals();
				if (ivGatherIsFinished)
					{
					ivCurrentBackupStage = 15;
					}
				break;
			case 15:
				if (ivDispatcherStage == 0)
					{
					BJLogger.addTrace("recover.gather", "gatherCount: " + gatherCount);
					// If the gatherer reported no items, the dispatcher is skipped and the run
					// goes straight to teardown via 25.
					if (gatherCount <= 0)
						{
						ivCurrentBackupStage = 25;
						break;
						}
					ProgressIndicator transferBar =
						ivPrgController.transferProgressIndicator();
					ProgressIndicator prepBar =
						ivPrgController.fileprepProgressIndicator();

					ivPrgController.timerStart();

					ivTheDispatcher = new BJRcvrFileTrans(this,
							6,
							transferBar, prepBar,
							ivBackend);
					ivTheDispatcher.start();
					ivDispatcherStage = 1;
					ivCurrentBackupStage = 20;
					break;
					}

				// Reached only if the dispatcher was already started. The stage moves to 20, and a
				// running dispatcher is woken so it sees that gathering has finished.
				ivCurrentBackupStage = 20;
				if (ivDispatcherStage == 1)
					{
					ivTheDispatcher.doWakeUpFromMaster();
					}
				break;
			case 20:
				if (ivDispatcherStage > 1)	// finished
					{ ivCurrentBackupStage = 25; }
				break;
			case 25:
				ivCurrentBackupStage = 50;
				break;
			// The stage is left at 50, so each further tick calls finishProcessing() again; the
			// null checks in it keep the repeat calls harmless.
			case 50:
				finishProcessing();
				break;
			default:
				BJLogger.addLine("timerStep() case: "
						+ ivCurrentBackupStage 
						+ " DEFAULT CASE");
				break;
			}
		}
		
			/**
			 * The value is stored under the lock, and notifyAll releases workers blocked in
			 * shouldStopThread(). The request is then passed on to the gatherer and dispatcher.
			 * NORMAL resumes the work clock and any other value suspends it, and values above
			 * PAUSE end the whole run.
			 */
			public void handleUserPauseStop(int prmValue)
				{
				synchronized (this)
					{
					ivPauseStop = prmValue;
					// wake any thread waiting in shouldStopThread()
					notifyAll();
					}
				processPauseStop(ivPauseStop);
				if (prmValue == NORMAL)
					{ ivPrgController.timerRelease(); }
				else
					{ ivPrgController.timerSuspend(); }

				if (ivPauseStop > PAUSE)
					{ finishProcessing(); }
				}
		
		private void processPauseStop(int prmValue)
			{
			BJLogger.addLine("processPauseStop() in Master BEGIN received: " + prmValue);
			if (ivTheGatherer != null)
				{
				if (!ivTheGatherer.getIvAmFinishedRun())
					{
					ivTheGatherer.performPauseStop(prmValue);
					}
				else
					{
					BJLogger.addLine(
						"processPauseStop() reported a Gatherer is already finished"
						+ " so it won't be PausedStopped.");
					}
				}
			else
				{
				BJLogger.addLine("processPauseStop() reported a NULL Gatherer.");
				}
			if (ivTheDispatcher != null)
				{ ivTheDispatcher.performPauseStop(prmValue); }
			else
				{
				BJLogger.addLine("processPauseStop() reported a NULL dispatcher.");
				}
			BJLogger.addLine("processPauseStop() in Master END received: " + prmValue);
			}
	
		public synchronized void incrementProcessedItem(long prmBytesOrig, long prmBytesStored)
			{
			ivPrgController.incrementProcessedItem(prmBytesOrig, prmBytesStored);
			}
		
		public synchronized int getRemainingToProcess()
			{
			return ivPrgController.getRemainingToProcess();
			}
		
		/**
		 * Derived from the stage, not from ivGatherIsFinished, so it is true only once the
		 * dispatcher has been started (stage 20) or skipped (stage 25 and on).
		 */
		public synchronized boolean isGatherFinished()
			{
			return ivCurrentBackupStage >= 20;
			}
		
		private int gatherCount;
		
		/**
		 * gatherCount decides at stage 15 whether a dispatcher is needed. A running dispatcher is
		 * woken on each new item so it can pick the item up.
		 */
		public synchronized void incrementGatheredItem(long pBytesOrig, long pBytesStored)
			{
			BJLogger.addTrace("recover.gather", "orig: " + pBytesOrig + ", stored: " + pBytesStored);
			gatherCount++;
			ivPrgController.incrementGatheredItem(pBytesOrig, pBytesStored);
			if ((ivDispatcherStage == 1) && (ivTheDispatcher != null))
				{ ivTheDispatcher.doWakeUpFromMaster(); }
			}
	
		public synchronized void setGatherFinished()
			{
			ivGatherIsFinished = true;
			setMainStatus("Finished Gathering...");
			ivPrgController.setGatherFinished();
			}
		
		public synchronized void setProcessingFinished()
			{
			ivDispatcherStage = 2;
			}
		
		/**
		 * Returns false to keep going and true to stop. While the value is PAUSE the calling
		 * worker thread waits here, and the loop re-checks after each wake-up. An interrupt counts
		 * as stop.
		 */
		private synchronized boolean shouldStopThread()
			{
			if (ivPauseStop == NORMAL)
				{ return false; }
			
			if (ivPauseStop > PAUSE)
				{ return true; }

			try
				{
				while (ivPauseStop == PAUSE)
					{ wait(); }
				if (ivPauseStop == NORMAL)
					{ return false; }
				if (ivPauseStop > PAUSE)
					{ return true; }
				}
			catch (InterruptedException e)
				{ return true; }
			
			BJLogger.addLine("Master hit bottom in shouldStopThread()"
				+ " (should never happen).");
			return true;
			}
			
		private void setObservedStatus(String text)
			{
			ivPrgController.setMainStatus(text);
			}

		/**
		 * Used by worker threads. The return value is shouldStopThread(), so the call may block
		 * while paused and tells the caller whether to stop.
		 */
		public boolean setStatus(String pText, double pPercent)
			{
			setObservedStatus(pText);
			
			ProgressIndicator lvPrgOverall =
				ivPrgController.overallProgressIndicator();
			if (lvPrgOverall != null)
				{ lvPrgOverall.setDoubleValue(pPercent); }

			return shouldStopThread();
			}

		public boolean prepareForProgress(boolean pIndtrmnt, String pText)
			{
			setObservedStatus(pText);
			BJLogger.addTrace("recover.overall", "prepareForProgress(): " + pText);
			
			ProgressIndicator lvPrgOverall =
				ivPrgController.overallProgressIndicator();
			if (lvPrgOverall != null)
				{
				if (pIndtrmnt)
					{
					lvPrgOverall.setIndeterminate(true);
					lvPrgOverall.setUsesThreadedAnimation(true);
					}
				else	// determinate
					{
					lvPrgOverall.setIndeterminate(false);
					lvPrgOverall.setUsesThreadedAnimation(false);
					lvPrgOverall.setDoubleValue(0.0);
					lvPrgOverall.setMaxValue(100.0);
					lvPrgOverall.setMinValue(0.0);
					}
				}
				
			return shouldStopThread();
			}

		
		public void setMainStatus(String text)
			{
			if (ivPrgController != null)
				{ ivPrgController.setMainStatus("MAIN: " + text); }
			}
		
		public void setPrepStatus(String text)
			{
			if (ivPrgController != null)
				{ ivPrgController.setPrepStatus(text); }
			}
		
		private void refreshGatheredTotals()
			{
			if (ivPrgController != null)
				{ ivPrgController.refreshGatheredTotals(); }
			}
	
	}
