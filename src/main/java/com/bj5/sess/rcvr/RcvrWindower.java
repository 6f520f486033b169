/*
 * Owns the restore progress window and a half-second run-loop timer. Each tick refreshes the
 * elapsed and remaining time, then calls the stepper's doStepping(). beginProgress() takes the
 * stepper, shows the window, hides the other windows and starts the timer. It accumulates gathered
 * totals and finished totals, from which the remaining row and the Elapsing estimate are derived.
 * endProgress() stops the timer, closes the window and reshows the windows it hid.
 */
package com.bj5.sess.rcvr;

import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.bridge.Restoring;
import com.bj5.core.BJLogger;
import com.bj5.sess.BJPauseStopHandler;
import com.bj5.util.BJUIFuncs;

public class RcvrWindower implements BJPauseStopHandler,
					Restoring.Windower
	{
	private NSTimer ivTimer;
	private BJRcvrProgWinController ivPrgController;
	private NSMutableArray ivOpenWindows;

	private int ivNumToBackup;
	private boolean ivGatherIsFinished = false;
	private long ivBytesToRcvrOrig;
	private long ivBytesToRcvrStored;

	private int ivNumFinished;
	private long ivBytesFinOrig;
	private long ivBytesFinStored;
		
	private Elapsing ivElapsing = new Elapsing();
	
	private Restoring.Stepper ivStepper;
	private BJPauseStopHandler ivPauseStopHandler;
		
	public void endProgress()
		{
		stopTimer();
		
		isObserverAsync = false;	// order this first

		if (ivPrgController != null)
			{
			ivPrgController.prepareForClose();
			ivPrgController.close();
			ivPrgController = null;
			}
		
		BJUIFuncs.reshowWindows(ivOpenWindows);
		}
	
	public void finished()
		{
		}
	
	/**
	 * The selector "timerStep" with one NSTimer parameter matches timerStep(NSTimer), and the
	 * timer repeats. Only one timer is created; a second call while one exists does nothing.
	 */
	private void startTimer()
		{
		double timerPeriod = 0.5d;
		
		if (ivTimer == null)
			{
			Class<?>[] classes = { NSTimer.class };
			String selectorName = "timerStep";
			NSSelector selector = new NSSelector(selectorName, classes);
			
			ivTimer = new NSTimer(timerPeriod, this, selector, this, true);

			NSRunLoop runLoop = NSRunLoop.currentRunLoop();
			runLoop.addTimerForMode(ivTimer, "NSDefaultRunLoopMode");
			}
		}
		
	private void stopTimer()
		{
		if (ivTimer != null)
			{
			ivTimer.invalidate();
			ivTimer = null;
			}
		}
		
	/**
	 * Any Throwable from the stepper is logged here, so the repeating timer keeps firing on later
	 * ticks.
	 */
	public void timerStep(NSTimer obj)
		{
		timedRefreshing();
		if (ivStepper != null)
			{ 
			try
				{ ivStepper.doStepping(); }
			catch (Throwable t)
				{ BJLogger.addException(t, "Caught in timerStep()"); }
			}
		}
		
	private void timedRefreshing()
		{
		if (ivPrgController == null)
			{ return; }
			
		ivElapsing.mark();
		String elapsed = ivElapsing.elapsedTimeString();
		String remaining = timeRemainingString();

		ivPrgController.setElapsedAndRemaining(elapsed, remaining);
		ivPrgController.refresh();
		}
	
	private static long MSECS_BEFORE_ESTIMATE = 2000;

	/**
	 * Shows "--" until gathering is finished, both stored-byte totals are positive and more than
	 * 2000 ms of work has been counted. After that it shows the Elapsing estimate, which is itself
	 * "--" while the estimate is still negative.
	 */
	private String timeRemainingString()
		{
		if (!ivGatherIsFinished)
			{ return "--"; }
		if ((ivBytesToRcvrStored <= 0) || (ivBytesFinStored <= 0))
			{ return "--"; }
		long l = ivElapsing.msecsAtWork();
		if (l <= 0)
			{ return "--"; }
		if (l <= MSECS_BEFORE_ESTIMATE)
			{ return "--"; }
		l = ivElapsing.msecsRemaining();
		return ivElapsing.format(l);
		}
		
	
	/**
	 * If the stepper also handles pause/stop, the user's pause and stop requests from the window
	 * are passed on to it.
	 */
	public void beginProgress(Restoring.Stepper prmStepper)
		{
		ivStepper = prmStepper;
		if (prmStepper instanceof BJPauseStopHandler)
			{ ivPauseStopHandler = (BJPauseStopHandler) prmStepper; }
		prepareInterface();
		startTimer();
		}
		
	private void prepareInterface()
		{
		ivPrgController = BJRcvrProgWinController.sharedProgControl();
		ivPrgController.setIvParentMaster(this);
		ivPrgController.prepareForDisplay();
		
		ivPrgController.overallProgressIndicator().setIndeterminate(true);
		ivPrgController.transferProgressIndicator().setIndeterminate(true);
		
		ivPrgController.showWindow(null);
		// The hidden windows are kept so that endProgress() can show them again.
		ivOpenWindows = BJUIFuncs.hideWindowsExcept(ivPrgController.window());
		}
		
	public void timerStart()
		{ ivElapsing.startWork(); }
		
	public void timerRelease()
		{ ivElapsing.setWorkPaused(false); }
		
	public void timerSuspend()
		{ ivElapsing.setWorkPaused(true); }

		public void handleUserPauseStop(int prmValue)
			{
			if (ivPauseStopHandler != null)
				{ ivPauseStopHandler.handleUserPauseStop(prmValue); }
			}
	
	/**
	 * The remaining row and the time estimate wait until gathering is finished, because the totals
	 * are still growing before then. For example, 1000 stored bytes gathered and 250 finished
	 * gives 750 remaining and an estimate of three times the work time so far.
	 */
	public synchronized void incrementProcessedItem(long prmBytesOrig, long prmBytesStored)
		{
		ivNumFinished += 1;
		ivBytesFinOrig += prmBytesOrig;
		ivBytesFinStored += prmBytesStored;
		if (ivPrgController != null)
			{ ivPrgController.updateCompletedRow(ivNumFinished, ivBytesFinOrig, ivBytesFinStored); }

		if (ivGatherIsFinished)
			{
			int lvNumRemain = ivNumToBackup - ivNumFinished;
			long lvBytesRemOrig = ivBytesToRcvrOrig - ivBytesFinOrig;
			long lvBytesRemStored = ivBytesToRcvrStored - ivBytesFinStored;
			if (ivPrgController != null)
				{
				ivPrgController.updateRemainingRow(lvNumRemain, lvBytesRemOrig, lvBytesRemStored);
				}
			ivElapsing.reviseTimeRemaining(ivBytesToRcvrStored, ivBytesFinStored);
			}
		}
	
	public synchronized int getRemainingToProcess()
		{ return ivNumToBackup - ivNumFinished; }
	
	public synchronized boolean isGatherFinished()
		{ return ivGatherIsFinished; }
	
	public synchronized void incrementGatheredItem(long pBytesOrig, long pBytesStored)
		{
		BJLogger.addTrace("recover.gather", "orig: " + pBytesOrig + ", stored: " + pBytesStored);
		ivNumToBackup += 1;
		ivBytesToRcvrOrig += pBytesOrig;
		ivBytesToRcvrStored += pBytesStored;
		}

	public synchronized void setGatherFinished()
		{ ivGatherIsFinished = true; }

	public synchronized void setProcessingFinished()
		{ }
	
	private volatile boolean isObserverAsync;
	
	public synchronized void setAsyncStatusUpdates(boolean async)
		{ isObserverAsync = async; }
	
	/**
	 * While async updates are on, the status text is only updated, without the immediate redisplay
	 * used otherwise.
	 */
	private void setObservedStatus(String text)
		{
		if (ivPrgController == null)
			{ return; }
		
		if (isObserverAsync)
			{ ivPrgController.updateStatus1(text); }
		else
			{ ivPrgController.updateAndRedisplayStatus1(text); }
		}

	public void setMainStatus(String text)
		{
		setObservedStatus(text);
		}
	
	public void setPrepStatus(String text)
		{
		if (ivPrgController != null)
			{ ivPrgController.updateStatusFilePrep(text); }
		}
	
	public void refreshGatheredTotals()
		{
		if (ivPrgController != null)
			{ ivPrgController.updateTotalsRow(ivNumToBackup, ivBytesToRcvrOrig, ivBytesToRcvrStored); }
		}

	public ProgressIndicator overallProgressIndicator()
		{
		return ivPrgController.overallProgressIndicator();
		}
	
	public ProgressIndicator transferProgressIndicator()
		{
		return ivPrgController.transferProgressIndicator();
		}
	
	public ProgressIndicator fileprepProgressIndicator()
		{
		return ivPrgController.fileprepProgressIndicator();
		}
	
	}
