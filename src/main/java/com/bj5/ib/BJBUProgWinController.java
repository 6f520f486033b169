package com.bj5.ib;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSAttributedString;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNumberFormatter;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.sess.BJPauseConstants;
import com.bj5.sess.NSProgressAdapter;
import com.bj5.sess.bu.BJBUMaster;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The BJBUProgWinController class controls the behavior of its associated window.
 *
 */
public class BJBUProgWinController extends NSWindowController implements BackupStager {
	// fields
	private static final long serialVersionUID = 1L;
	private static BJBUProgWinController cvBUProgControl = null ;
	private              String          ivNibName       = null ;

	// instance variables
	private boolean             ivPauseBackup        = false;
	private BJBUMaster ivParentMaster       = null ;
	private int                 ivFinishAction              ;

	private NSTextField fileCmp;
	private NSTextField fileRem;
	private NSTextField fileTot;
	private NSTextField finCmp;
	private NSTextField finRem;
	private NSTextField origCmp;
	private NSTextField origRem;
	private NSTextField origTot;
	private NSButton pauseContinue;
	private NSButton btnStop;
	private NSPopUpButton popUpFinishAction;
	private NSProgressIndicator progressOverall;
	private NSProgressIndicator progressTransfer;
	private NSTextField statusOne;
	private NSTextField statusTwo;
	private NSTextField timeElapsed;
	private NSTextField timeRemaining;
	private NSTextField timeStarted;
	private NSTextField trnsfrBytes;
	private NSTextField trnsfrRate;
	private NSTimer     ivNSTimer         ;
	private Date     ivTimeStarted         ;
	private long    ivGMTOffset     ;
	private long     ivTmrStartMillis    ;
	private long     ivTmrElapsed        ;
   private long     ivTmrTotPausedTime  = 0;
	private long     ivPauseMillis       ;
	private String   ivTmrPrefix         = "";
	private long     ivTmrDays           ;
	private SimpleDateFormat
	               ivTmrSecsDateFrmt   = new SimpleDateFormat("HH:mm:ss") ;
	private float    ivTmrRate           ;
	private double   ivTmrRemaining      ;
	private long     ivPrevMillis        ;
	private int      ivPrevNumRemain     ;
	private String   ivMainStatus        ;
	private boolean  ivMainStatusHasChanged ;
	private boolean  ivSuspendTimer         ;   // controls whether or not the Progress Reporting will continue to run the in the background
	private int      ivNumToBackup       ;
	private long     ivBytesToBackup     ;
	private float    ivBytesToBUDisplay  = 0 ;
	private NumberFormat
	                 ivByteFormatter     = NumberFormat.getInstance() ;
	private int      ivNumFinished       ;
	private long     ivBytesFinOrig      ;
	private float    ivBytesFinOrigDisplay = 0 ;
	private long     ivBytesFinFinal     ;
	private float    ivBytesFinFinalDisplay = 0 ;
	private int      ivNumRemain         ;
	private long     ivBytesRemOrig      ;
	private float    ivBytesRemOrigDisplay = 0 ;
	private float    ivCmprsdFinal       ;
	private float    ivCmprsdFinalDisplay;
	private boolean  ivToBackupCountHasChanged   ;
	private boolean  ivFinishedCountHasChanged   ;
	private boolean  ivGatherIsFinished  = false ;
	private boolean  ivGatherFinalStatsCompleted = false ;
	private boolean  ivFileBUIsFinished = false ;
	

	NSRect ivStopButtonOrigRect = null ;
	// class behaviors
	/**
	 * Returns the shared instance of the window controller.
	 */
	public static BJBUProgWinController sharedBUProgControl() {
		// The instance is created lazily on first call and shared afterwards, and this check is
		// not synchronized.
		if ( cvBUProgControl == null ) {
			cvBUProgControl = new BJBUProgWinController("BackupProgress") ;
		}
		return cvBUProgControl ;
	}
	
	/**
	 * Creates a new instance of BJBUProgWinController
	 */
	private BJBUProgWinController (String prmNibName) {
		super(prmNibName);
		
		ivNibName = prmNibName ;
		
		// Throws if the nib did not produce a window. Every later call on the window and its
		// outlets depends on it.
		if ( window() == null ) {
			throw new IllegalArgumentException("null BJBUProgWinController window") ;
		}
		// Uses the saved frame if there is one, otherwise saves the current frame under the nib
		// name. The autosave name below keeps later changes.
		if ( window().setFrameUsingName(prmNibName) ) {
			// frame was given from saved value
		} else {
			window().saveFrameUsingName(prmNibName);
		}
		if ( window().setFrameAutosaveName(prmNibName) ) {
			// frame will be saved in user defaults
		}
		// Number fields show "--" when their formatter receives a value that is not a number.
		NSAttributedString lvAttrStr = new NSAttributedString("--");
		((NSNumberFormatter) fileCmp.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		((NSNumberFormatter) fileRem.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		((NSNumberFormatter) fileTot.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		((NSNumberFormatter) finCmp.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		((NSNumberFormatter) finRem.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		((NSNumberFormatter) origCmp.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		((NSNumberFormatter) origRem.formatter()).setAttributedStringForNotANumber(lvAttrStr);
		// Byte sizes show at most one decimal place.
		ivByteFormatter.setMaximumFractionDigits(1) ;
	} // end constructor

	protected void awakeFromNib () {
		ivStopButtonOrigRect = btnStop.frame() ;
	}
	
	// instance behaviors

	/**
	 * Prepares the Backup Progress Window for display; must be called prior to displaying
	 */
	public boolean prepareForDisplay(BJBUMaster pParent, BJdbBackupSet prmBUSet, Date prmStartTS) {
		if ( pParent == null ) {
			BJLogger.addLine("pParent passed to BJBJProgWinController.prepareForDisplay() was null.  Returning prematurely.") ;
			return false ;
		}
		if ( prmBUSet == null ) {
			BJLogger.addLine("backup set passed to BJBJProgWinController.prepareForDisplay() was null.  Returning prematurely.") ;
			return false ;
		}
		if ( prmStartTS == null ) {
			BJLogger.addLine("TimeStamp passed to BJBJProgWinController.prepareForDisplay() was null.  Returning prematurely.") ;
			return false ;
		}
		
		ivPauseBackup        = false ;
		ivParentMaster       = pParent ;
		ivFinishAction       = prmBUSet.getFinishAction() ;
		
		ivTimeStarted         = prmStartTS ;
		ivTmrStartMillis      = ivTimeStarted.getTime() ;
		// The zone offset is taken near the epoch, where durations are formatted, and reused for
		// every elapsed and remaining display.
		ivGMTOffset           = TimeZone.getDefault().getOffset(0L) ;
		ivTmrElapsed          = 0L ;
		ivTmrTotPausedTime    = 0L ;
		ivPauseMillis         = 0L ;
		ivTmrPrefix           = "" ;
		ivTmrDays             = 0L ;
		ivTmrRate             = 0.0F ;
		ivTmrRemaining        = 0.0 ;
		ivPrevMillis          = 0L ;
		ivPrevNumRemain       = 0 ;
		ivMainStatus          = "" ;
		ivMainStatusHasChanged      = true ;
		ivSuspendTimer        = false ;
		ivNumToBackup         = 0 ;
		ivBytesToBackup       = 0L ;
		ivBytesToBUDisplay    = 0.0F ;
		ivNumFinished         = 0 ;
		ivBytesFinOrig        = 0L ;
		ivBytesFinOrigDisplay = 0.0F ;
		ivBytesFinFinal       = 0L ;
		ivBytesFinFinalDisplay= 0.0F ;
		ivNumRemain           = 0 ;
		ivBytesRemOrig        = 0L ;
		ivBytesRemOrigDisplay = 0.0F ;
		ivCmprsdFinal         = 0.0F ;
		ivCmprsdFinalDisplay  = 0.0F ;
		ivToBackupCountHasChanged = false ;
		ivFinishedCountHasChanged = false ;
		ivGatherIsFinished    = false ;
		ivGatherFinalStatsCompleted = false ;
		ivFileBUIsFinished    = false ;

		java.util.Date lvDate = prmStartTS ;
		java.text.DateFormat lvMyFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
		timeStarted.setStringValue(lvMyFormat.format(lvDate));
		timeElapsed.setStringValue("--");
		timeRemaining.setStringValue("--");
		statusOne.setStringValue("Starting");
		statusTwo.setStringValue("");
		fileCmp.setStringValue("--");
		fileRem.setStringValue("--");
		fileTot.setStringValue("--");
		finCmp.setStringValue("--");
		finRem.setStringValue("--");
		origCmp.setStringValue("--");
		origRem.setStringValue("--");
		origTot.setStringValue("--");
		trnsfrBytes.setStringValue("");
		trnsfrRate.setStringValue("");
		pauseContinue.setTitle("Pause");
		pauseContinue.setKeyEquivalent("");
		// The backup set's finish action is used directly as the popup item index, and
		// choseNewFinishAction() reads it back the same way.
		popUpFinishAction.selectItemAtIndex(prmBUSet.getFinishAction());
		progressOverall.setIndeterminate(true);
		progressTransfer.setIndeterminate(true);

		// Synchronizes first so the hide-stop setting reflects the current defaults.
		NSUserDefaults.standardUserDefaults().synchronize() ;
		if ( NSUserDefaults.standardUserDefaults().booleanForKey(
			"BJHideBUStop") ) {
			btnStop.setEnabled(false);
			btnStop.setTransparent(true);
			NSRect lvBtnRect;
			// Hides the stop button by disabling it, making it transparent and moving its frame
			// outside the visible area.
			lvBtnRect = new NSRect(-25, -25, 20, 20);
			btnStop.setFrame(lvBtnRect) ;
		} else {
			// Restores the stop button only when it is both disabled and transparent, which is the
			// hidden state set above. It uses the frame captured in awakeFromNib().
			if ( (!btnStop.isEnabled()) && btnStop.isTransparent() ) {
				btnStop.setEnabled(true) ;
				btnStop.setTransparent(false) ;
				btnStop.setFrame(ivStopButtonOrigRect);
			}
		}
		
		startTimer();

		return true ;
	} // end prepareForDisplay()
	
	/**
	 * Prepares for close by removing pointers to any other objects and stopping timers.
	 */
	public void prepareForClose() {
		// Dropping the parent means pause and stop must not be used until prepareForDisplay() runs
		// again.
		ivParentMaster       = null ;

		stopTimer();
	} // end prepareForClose()


	protected void pushedPause (com.apple.cocoa.application.NSButton sender) {
		ivPauseBackup = !ivPauseBackup ;
		if ( ivPauseBackup ) {
			// paused
			statusOne.setStringValue("Pausing") ;
			// Draws "Pausing" now rather than waiting for the run loop, so it is visible before
			// handleUserPauseStop() runs.
			statusOne.displayIfNeeded() ;
			pauseContinue.setTitle("Continue");
			// now signal pause of backup to the parent
			IOKitJNIWrapper.getInstance().allowSleep();
			// handleUserPauseStop() is called with 1 here for pause, 0 when continuing and 2 from
			// the stop button. It requires prepareForDisplay() to have set the parent; after
			// prepareForClose() it would throw a NullPointerException.
			ivParentMaster.handleUserPauseStop(BJPauseConstants.PAUSE) ;
			statusOne.setStringValue("Paused") ;
			timerSuspend();
			// While paused, the Return key triggers Continue. The key equivalent is cleared again
			// on resume.
			pauseContinue.setKeyEquivalent("\r");
		} else {
			// button now reads "continue"
			statusOne.setStringValue("Continuing") ;
			statusOne.displayIfNeeded() ;
			pauseContinue.setTitle("Pause");
			// now signal continuation of backup to the parent
			IOKitJNIWrapper.getInstance().preventSleep();
			ivParentMaster.handleUserPauseStop(BJPauseConstants.NORMAL) ;
			timerRelease();
			pauseContinue.setKeyEquivalent("");
		}

	} // end pushedPause()

	public void timerSuspend() {
		ivSuspendTimer = true;
		ivPauseMillis = System.currentTimeMillis();
	} // end timerSuspend()

	public void timerRelease() {
		// Adds the length of this pause to the paused total, which is then subtracted from the
		// elapsed time. For example, a five-minute pause adds 300,000 ms. This must follow
		// timerSuspend(), because ivPauseMillis is 0 after prepareForDisplay().
		ivTmrTotPausedTime += System.currentTimeMillis() - ivPauseMillis;
		ivSuspendTimer = false;
	} // end timerRelease()

	protected void pushedStop (com.apple.cocoa.application.NSButton sender) {
		statusOne.setStringValue("Stopping") ;
		statusOne.displayIfNeeded() ;
		ivParentMaster.handleUserPauseStop(BJPauseConstants.USERSTOP) ;
	} // end pushedStop()

	protected void choseNewFinishAction
							(com.apple.cocoa.application.NSPopUpButton sender) {
		ivFinishAction = sender.indexOfSelectedItem();
	} // end choseNewFinishAction()

	// timer methods
	private void startTimer() {
		// Only one repeating one-second timer exists at a time, and stopTimer() clears it so it
		// can be started again.
		if ( ivNSTimer == null ) {
			Class[] formalArgs = {NSTimer.class};
			ivNSTimer =
				new NSTimer(1.0, this, new NSSelector("timerStep",
					formalArgs), this, true);
			// The timer is registered only in the default run loop mode, so it does not fire while
			// the run loop is in other modes.
			NSRunLoop.currentRunLoop().addTimerForMode(ivNSTimer,
				"NSDefaultRunLoopMode");
		}
	} // end startTimer()

	private void stopTimer () {
		if ( ivNSTimer != null ) {
			ivNSTimer.invalidate();
			ivNSTimer = null ;
		}
	} // end stopTimer()
	
	protected void timerStep(NSTimer obj) {
		// While suspended, nothing in the window is refreshed, so the elapsed clock appears
		// frozen.
		if ( !ivSuspendTimer ) refreshProgWindow() ;
	} // end timerStep()

	// Refresh the Progress Window
	// This method is called every second by timerStep()
	private void refreshProgWindow () {
		// if the threads have drawn ahead and stuff the variables
		// with new values, then update the labels in the progress
		// window now

		// Update Time Card
		// Backup Timer
		ivTmrElapsed = System.currentTimeMillis() - ivTmrStartMillis
			- ivTmrTotPausedTime;
		ivTmrPrefix = "";
		// The day prefix is added only when the elapsed time is strictly more than 24 hours. For
		// example, 90,000,000 ms gives 1 day, which is shown as "1 day, 01:00:00".
		if ( ivTmrElapsed > (24 * 60 * 60 * 1000) ) {
			ivTmrDays = Math.round(Math.floor(ivTmrElapsed /
				(1.0 * 24 * 60 * 60 * 1000)));
			if ( ivTmrDays > 1 ) {
				ivTmrPrefix = String.valueOf(ivTmrDays) + " days, ";
			} else {
				ivTmrPrefix = String.valueOf(ivTmrDays) + " day, ";
			}
		}
		// Formats the elapsed milliseconds as a time of day. The epoch zone offset is
		// subtracted so that the local formatter shows the duration itself. For example, 3,725,000
		// ms is shown as 01:02:05. HH wraps at 24, so whole days come only from the prefix.
		updateTimeElapsed(ivTmrPrefix + ivTmrSecsDateFrmt.format(new java.util.Date(
			ivTmrElapsed - ivGMTOffset))) ;

		// Update the display with counts of items to be backed up
		if ( ivToBackupCountHasChanged ) {
			ivToBackupCountHasChanged = false ;
			refreshGatheredTotals() ;
		}
		// Runs once per backup, because ivGatherFinalStatsCompleted latches. It shows the final
		// gathered totals and switches the overall bar to determinate, with the item count as its
		// maximum.
		if ( (!ivGatherFinalStatsCompleted) && ivGatherIsFinished ) {
			// update gathered totals one last time now that gathering is done
			ivToBackupCountHasChanged = false ;
			refreshGatheredTotals() ;

			// we can now turn off the gather indicator and start tracking our files backed up
			ivGatherFinalStatsCompleted = true ;
			if ( progressOverall != null ) {
				progressOverall.setIndeterminate(false);
				progressOverall.setDoubleValue(0.0);
				progressOverall.setMaxValue(ivNumToBackup);
			}
		}

		// Update the display of finished counts and bytes backed up
		if ( ivFinishedCountHasChanged ) {
			ivFinishedCountHasChanged = false ;
			refreshFinishedStats() ;

			// If finished counts arrive while the bar is still indeterminate, the bar is switched
			// here. Its maximum is whatever item count is known at that moment.
			if ( progressOverall.isIndeterminate() ) {
				progressOverall.setIndeterminate(false);
				progressOverall.setDoubleValue(0.0);
				progressOverall.setMaxValue(ivNumToBackup);
			}
			progressOverall.setDoubleValue(ivNumFinished);
		}

		// Update the Time Remaining label
		// don't display rate until some files have been moved
		if ( ivGatherIsFinished && (ivBytesFinOrig > 0) && (!ivFileBUIsFinished) ) {
			// While the remaining item count holds steady, the last estimate is counted down by
			// the wall time since the previous tick instead of being recalculated.
			if ( ivNumRemain == ivPrevNumRemain ) {
				// no change in number of files remaining, and therefore no
				// change in remaining time
				ivTmrRemaining = ivTmrRemaining - (1.0 *
					(System.currentTimeMillis() - ivPrevMillis));
				ivPrevMillis = System.currentTimeMillis();
			} else {
				// change in number remaining so update auto parms
				// base remaining time on averages
				ivTmrRate      = 1.0F * ivTmrElapsed / ivBytesFinOrig ;
				ivTmrRemaining = ivTmrRate * (ivBytesToBackup - ivBytesFinOrig) ;
				ivPrevMillis   = System.currentTimeMillis() ;
				ivPrevNumRemain = ivNumRemain ;
			}
			// Clamps the countdown at zero so it never shows a negative time. This matters when
			// the countdown runs past the last estimate, or when ivPrevMillis is still 0 on the
			// first pass.
			if ( ivTmrRemaining < 0 ) {
				ivTmrRemaining = 0;
			}
			ivTmrPrefix = "";
			if ( ivTmrRemaining > (24 * 60 * 60 * 1000) ) {
				ivTmrDays = Math.round(Math.floor(ivTmrRemaining /
					(1.0 * 24 * 60 * 60 * 1000)));
				if ( ivTmrDays > 1 ) {
					ivTmrPrefix = String.valueOf(ivTmrDays) + " days, ";
				} else {
					ivTmrPrefix = String.valueOf(ivTmrDays) + " day, ";
				}
			}
			updateTimeRemaining(
				ivTmrPrefix
					+ ivTmrSecsDateFrmt
						.format(new java.util.Date(Math.round(ivTmrRemaining)
							- ivGMTOffset)));
		}

		// Update the main status text, unless in the middle of pausing
		if ( ivMainStatusHasChanged ) {
			ivMainStatusHasChanged = false ;
			updateStatusOne(ivMainStatus) ;
		}
	} // end refreshProgWindow()

	private void refreshGatheredTotals() {
		ivTmrPrefix = "";
		updateFileTot(String.valueOf(ivNumToBackup)) ;
		// Units use 1024-based steps with strict comparisons. So 1,572,864 bytes shows as 1.5 MB,
		// while exactly 1,048,576 bytes stays in KB as 1024. ivTmrPrefix is reused here as the
		// unit suffix.
		if ( ivBytesToBackup > (1024 * 1024) ) {
			ivBytesToBUDisplay = ivBytesToBackup / (1024.0F * 1024.0F) ;
			ivTmrPrefix = " MB" ;
		} else {
			if ( ivBytesToBackup > (1024) ) {
			ivBytesToBUDisplay = ivBytesToBackup / 1024.0F ;
			ivTmrPrefix = " KB" ;
			} else {
				ivBytesToBUDisplay = ivBytesToBackup ;
				ivTmrPrefix = " B " ;
			}
		} 
		updateOrigTot(ivByteFormatter.format(ivBytesToBUDisplay) + ivTmrPrefix) ;
	} // end refreshGatheredTotals()

	// Update the display of finished counts and bytes backed up
	private void refreshFinishedStats() {
		updateFileCmp(String.valueOf(ivNumFinished)) ;
		ivTmrPrefix = "";
		if ( ivBytesFinOrig > (1024 * 1024) ) {
			ivBytesFinOrigDisplay = ivBytesFinOrig / (1024.0F * 1024.0F) ;
			ivTmrPrefix = " MB" ;
		} else {
			if ( ivBytesFinOrig > (1024) ) {
			ivBytesFinOrigDisplay = ivBytesFinOrig / 1024.0F ;
			ivTmrPrefix = " KB" ;
			} else {
				ivBytesFinOrigDisplay = ivBytesFinOrig ;
				ivTmrPrefix = " B " ;
			}
		}
		updateOrigCmp(ivByteFormatter.format(ivBytesFinOrigDisplay) + ivTmrPrefix) ;
		if ( ivBytesFinFinal > (1024 * 1024) ) {
			ivBytesFinFinalDisplay = ivBytesFinFinal / (1024.0F * 1024.0F) ;
			ivTmrPrefix = " MB" ;
		} else {
			if ( ivBytesFinFinal > (1024) ) {
			ivBytesFinFinalDisplay = ivBytesFinFinal / 1024.0F ;
			ivTmrPrefix = " KB" ;
			} else {
				ivBytesFinFinalDisplay = ivBytesFinFinal ;
				ivTmrPrefix = " B " ;
			}
		}
		updateFinCmp(ivByteFormatter.format(ivBytesFinFinalDisplay) + ivTmrPrefix) ;

		// Update the Items Remaining count
		// Note that the number remaining can only be changed after finished count has changed
		if ( ivGatherIsFinished ) {
			updateFileRem(String.valueOf(ivNumRemain)) ;

			// Update the estimated remaining orig byte count
			if ( ivBytesRemOrig > (1024 * 1024) ) {
				ivBytesRemOrigDisplay = ivBytesRemOrig / (1024.0F * 1024.0F) ;
				ivTmrPrefix = " MB" ;
			} else {
				if ( ivBytesRemOrig > (1024) ) {
				ivBytesRemOrigDisplay = ivBytesRemOrig / 1024.0F ;
				ivTmrPrefix = " KB" ;
				} else {
					ivBytesRemOrigDisplay = ivBytesRemOrig ;
					ivTmrPrefix = " B " ;
				}
			}
			updateOrigRem(ivByteFormatter.format(ivBytesRemOrigDisplay) + ivTmrPrefix) ;

			// Update the estimated remaining final byte count
			if ( ivBytesFinOrig > 0 ) {
				// we can't have a divide by zero error
				// in ivBytesFinOrig is 0, we know we haven't transferred anything yet and that the % compressed should remain 0
				ivCmprsdFinal = ivBytesFinFinal / (1.0F * ivBytesFinOrig)
						* ivBytesRemOrig ;
				ivCmprsdFinalDisplay = 0.0F ;
				if ( ivCmprsdFinal > (1024 * 1024) ) {
					ivCmprsdFinalDisplay = ivCmprsdFinal / (1024.0F * 1024.0F) ;
					ivTmrPrefix = " MB" ;
				} else {
					if ( ivCmprsdFinal > (1024) ) {
						ivCmprsdFinalDisplay = ivCmprsdFinal / 1024.0F ;
						ivTmrPrefix = " KB" ;
					} else {
						ivCmprsdFinalDisplay = ivCmprsdFinal ;
						ivTmrPrefix = " B " ;
					}
				}
				updateFinRem("≈ " + ivByteFormatter.format(ivCmprsdFinalDisplay)
						+ ivTmrPrefix) ;
			}
		}
	} // end refreshFinishedStats()

	// Methods to set values in the display
	// These methods only change data values
	// No GUI updates are performed within them, that work is left up to the refreshProgWindow() method called within timerStep()
	private void setItemsToBackup(int pCount, long pBytes, int pScanCount) {
		ivNumToBackup = pCount ;
		ivBytesToBackup = pBytes ;
		ivToBackupCountHasChanged = true ;
	} // end setItemsToBackup()

	private synchronized void setGatherFinished(int pCount, long pBytes, int pScanCount) {
		// Wakes any thread waiting on this controller's monitor before the final gathered totals
		// are stored.
		notifyAll() ;
		ivNumToBackup = pCount ;
		ivBytesToBackup = pBytes ;
		ivToBackupCountHasChanged = true ;
		ivGatherIsFinished = true ;
	} // end setGatherFinished()
	
	private void setBackedUpCounts(int pCount, long pBytesOrig, long pBytesFinal) {
		ivNumFinished = pCount ;
		ivBytesFinOrig = pBytesOrig ;
		ivBytesFinFinal = pBytesFinal ;
		// if all gathered totals are known you can update the number of files remaining
		if ( ivGatherIsFinished ) {
			// Remaining counts are derived only after gathering has reported its final totals.
			// They are clamped at zero in case more items or bytes finish than were gathered.
			ivNumRemain = ivNumToBackup - ivNumFinished ;
			if ( ivNumRemain < 0 ) {
				ivNumRemain = 0 ;
			}
			ivBytesRemOrig = ivBytesToBackup - ivBytesFinOrig ;
			if ( ivBytesRemOrig < 0 ) {
				ivBytesRemOrig = 0 ;
			}
		}
		ivFinishedCountHasChanged = true ;
	} // end setBackedUpCounts()

	private synchronized void setBackupsFinished() {
		ivFinishedCountHasChanged = true ;
		ivFileBUIsFinished = true ;
	} // end setBackupsFinished()

	public synchronized void setMainStatus(String pStr) {
		ivMainStatusHasChanged = true ;
		ivMainStatus = statusFilteredText(pStr) ;
	} // end setMainStatus()

	/**
	 * return the potentially-modified status info string for presentation to the UI.
	 * Journal status lines are replaced by a generic message unless running as the support tool.
	 * @param text the status info text that would otherwise be displayed
	 * @return the text for display
	 */
	private String statusFilteredText(String text) {

		String prefix = "JRNL:" ;
		// The text must not be null. Any status beginning with "JRNL:" is replaced unless running
		// as the support tool.
		if (text.startsWith(prefix) && (!CoreBridge.getIsSupportTool())) {
			return "Synchronizing File History..." ;
		}

		return text ;
	}

	public int getFinishAction()	{ return ivFinishAction ; }

	public ProgressIndicator overallProgressIndicator() {
		// Each call wraps the bar in a new adapter.
		return new NSProgressAdapter(progressOverall) ;
	}

	public ProgressIndicator transferProgressIndicator() {
		return new NSProgressAdapter(progressTransfer) ;
	}
	
	public void setProcessTitle(String title) {
		procTrace("setProcessTitle") ;
		window().setTitle(title);
	}

	public void setGatheringCounts(int itemCount, long totalBytes, int scanCount) {
		procTrace("setGatheringCounts") ;
		setItemsToBackup(itemCount, totalBytes, scanCount) ;
	}

	public void setGatheringFinished(int itemCount, long totalBytes, int scanCount) {
		procTrace("setGatheringFinished") ;
		setGatherFinished(itemCount, totalBytes, scanCount) ;
	}

	public void setProcessingCounts(int itemCount, long totalBytesOrig, long totalBytesFinal) {
		procTrace("setProcessingCounts") ;
		setBackedUpCounts(itemCount, totalBytesOrig, totalBytesFinal) ;
	}

	public void setProcessingFinished() {
		procTrace("setProcessingFinished") ;
		setBackupsFinished();
	}

	private void procTrace(String funcName) {
		BJLogger.addTrace("processing", "--- at " + funcName) ;
	}

	/**
	 * Each label update catches and logs any exception, so one failed update does not stop the
	 * rest of the refresh.
	 */
	private void updateTimeElapsed(String lvStr) {
		try {
			timeElapsed.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateTimeElapsed(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateTimeElapsed(): " + e.getMessage()) ;
		}
	}
	private void updateTimeRemaining(String lvStr) {
		try {
			timeRemaining.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateTimeRemaining(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateTimeRemaining(): " + e.getMessage()) ;
		}
	}
	private void updateStatusOne(String lvStr) {
		try {
			statusOne.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateStatusOne(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateStatusOne(): " + e.getMessage()) ;
		}
	}
	private void updateFileCmp(String lvStr) {
		try {
			fileCmp.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateFileCmp(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateFileCmp(): " + e.getMessage()) ;
		}
	}
	private void updateFileRem(String lvStr) {
		try {
			fileRem.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateFileRem(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateFileRem(): " + e.getMessage()) ;
		}
	}
	private void updateFileTot(String lvStr) {
		try {
			fileTot.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateFileTot(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateFileTot(): " + e.getMessage()) ;
		}
	}
	private void updateFinCmp(String lvStr) {
		try {
			finCmp.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateFinCmp(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateFinCmp(): " + e.getMessage()) ;
		}
	}
	private void updateFinRem(String lvStr) {
		try {
			finRem.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateFinRem(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateFinRem(): " + e.getMessage()) ;
		}
	}
	private void updateOrigCmp(String lvStr) {
		try {
			origCmp.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateOrigCmp(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateOrigCmp(): " + e.getMessage()) ;
		}
	}
	private void updateOrigRem(String lvStr) {
		try {
			origRem.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateOrigRem(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateOrigRem(): " + e.getMessage()) ;
		}
	}
	private void updateOrigTot(String lvStr) {
		try {
			origTot.setStringValue(lvStr) ;
		} catch ( Exception e ) {
			NSSystem.log("NSInternalInconsistencyException in updateOrigTot(): " + e.getMessage()) ;
			BJLogger.addLine("NSInternalInconsistencyException in updateOrigTot(): " + e.getMessage()) ;
		}
	}

	/**
	 * Closing the window leaves the timer running; only prepareForClose() stops it.
	 */
	protected void windowWillClose(NSNotification aNotification) {
		// Do nothing!!!
	}

	protected void windowDidMove(NSNotification aNotification) {
		if ( ivNibName != null ) window().saveFrameUsingName(ivNibName) ;
	}

}
