/*
 * Controls the progress window of a recovery, either as one lazily created shared instance or as a
 * fresh resync instance with Pause disabled and the transfer and file-prep bars detached. Status
 * text and the totals, completed and remaining rows are first stored in refresher objects through
 * the update methods, and refresh() then pushes them onto the text fields, so the master updates
 * and then refreshes once per timer tick. The refreshers exist only after awakeFromNib has run.
 * The Pause and Stop buttons forward to the handler given by setIvParentMaster, which
 * prepareForClose clears.
 */
package com.bj5.sess.rcvr;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.sess.BJPauseConstants;
import com.bj5.sess.BJPauseStopHandler;
import com.bj5.sess.NSProgressAdapter;
import com.tornetia.iokit.IOKitJNIWrapper;

import java.text.DateFormat;
import java.util.Date;

/**
 * 
 * This class controls the progress display during a recover. An instance of it can also be set up
 * for a resync, with pausing and the transfer and file prep indicators disabled.
 * 
 **/

public class BJRcvrProgWinController extends NSWindowController {

	private static final long serialVersionUID = 1L;

	/**
	 * Created on the first sharedProgControl call and reused for every later recovery; resync
	 * controllers never replace it.
	 */
	private static BJRcvrProgWinController cvProgControl=null;
	public NSTextField timeElapsed;
	public NSTextField timeRemaining;
	private NSTextField timeStarted;
	private NSTextField statusOne;
	private NSTextField statusTwo;
	private NSTextField statusFilePrep;
	private NSTextField fileTot;
	private NSTextField origTot;
	private NSTextField finTot;
	private NSTextField fileCmp;
	private NSTextField origCmp;
	private NSTextField finCmp;
	private NSTextField fileRem;
	private NSTextField origRem;
	private NSTextField finRem;

	private NSButton pauseContinue;
	private NSProgressIndicator progressOverall;
	private NSProgressIndicator progressTransfer;
	private NSProgressIndicator progressFilePrep;
	private String				ivNibName = null;
	private boolean				ivPauseBackup = false;
	private BJPauseStopHandler	ivParentMaster = null;
	
	// The refreshers hold pending values for the nib fields; refresh() copies them onto the controls.
	private Refresher				oneRef, prepRef;
	// The row refreshers do the same for the totals, completed and remaining rows.
	private RowRefresher			totRow, cmpRow, remRow;
	private NSProgressIndicator unusedTransfer, unusedFilePrep;

	
	/**
	 * Returns the same object each time, so prepareForDisplay must reset whatever an earlier
	 * recovery left on the window.
	 */
	public static BJRcvrProgWinController sharedProgControl() {
		if (cvProgControl == null)
			cvProgControl = new BJRcvrProgWinController("RecoverProgress");
		return cvProgControl;
	} // sharedProgControl()

	/**
	 * Builds a new controller on each call, separate from the shared one, so a resync does not
	 * take over the recovery window.
	 */
	public static BJRcvrProgWinController makeResyncProgWinController() {
		BJRcvrProgWinController ctrlr = new BJRcvrProgWinController("RecoverProgress");
		ctrlr.initForResync();
		return ctrlr;
	} // makeResyncProgWinController()

	/**
	 * If no frame has been saved under the nib name, the current frame is saved first; the
	 * autosave name then keeps it current.
	 */
	private BJRcvrProgWinController(String prmNibName) {
		super(prmNibName);
		ivNibName = prmNibName;
		if (!window().setFrameUsingName(prmNibName))
			window().saveFrameUsingName(prmNibName);
		if (window().setFrameAutosaveName(prmNibName)) {
			;
		}
	} // BJRcvrProgWinController()

	// Called once the nib's outlets are connected.
	protected void awakeFromNib() {
		initRefreshers();
	} // awakeFromNib()

	public void setIvParentMaster(BJPauseStopHandler theParent) {
		ivParentMaster = theParent;
	} // setIvParentMaster
	
	
	/**
	 * Each call wraps the indicator in a new adapter; after initForResync the transfer and
	 * file-prep fields are null, so those adapters wrap null.
	 */
	public ProgressIndicator overallProgressIndicator() {
		return new NSProgressAdapter(progressOverall);
	} // overallProgressIndicator()

	public ProgressIndicator transferProgressIndicator() {
		return new NSProgressAdapter(progressTransfer);
	}

	public ProgressIndicator fileprepProgressIndicator() {
		return new NSProgressAdapter(progressFilePrep);
	}

	/* ------------------------------------------------------------------------------------------------------------- *
	 * Local / non-delegate methods                                                                                   *
	 * ------------------------------------------------------------------------------------------------------------- *
	 */

	public void prepareForDisplay() {
		Date startTS = new Date();
		ivPauseBackup = false;
		
		// Shows the start time in the locale's medium date and time style.
		DateFormat lvMyFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		timeStarted.setStringValue(lvMyFormat.format(startTS));
		timeElapsed.setStringValue("---");
		timeRemaining.setStringValue("---");
		statusTwo.setStringValue("");
		// Blanks both status lines and sets every row to -1, then refreshes, so figures from an
		// earlier run do not stay on screen.
		prepareRefreshers();
		pauseContinue.setTitle("Pause");
		// With an empty key equivalent, Return does not press the button until the window is
		// paused.
		pauseContinue.setKeyEquivalent("");
		prepProgress(progressOverall);
		prepProgress(progressTransfer);
		prepProgress(progressFilePrep);
	}
	
	private void prepProgress(NSProgressIndicator prog) {
		if (prog != null)
			prog.setIndeterminate(true);
	}
	
	public void prepareForClose() {
		// Drops the master so that the shared controller does not keep a finished recovery alive.
		ivParentMaster = null;
	}
	
    public void pushedPause(NSButton sender)
    {
        // Each press flips the state: the first pauses, the next continues. Pausing allows sleep
        // and makes Return the Continue shortcut. Continuing prevents sleep again and removes the
        // shortcut.
        ivPauseBackup = ! ivPauseBackup;
        if (ivPauseBackup) {
        	oneRef.update("Pausing...");
            oneRef.refresh();
        	pauseContinue.setTitle("Continue");
        	IOKitJNIWrapper.getInstance().allowSleep();
        	// The master stops its timer while paused, so the "Paused" text set below is not
        	// replaced by a timed refresh until Continue is pressed.
        	ivParentMaster.handleUserPauseStop(BJPauseConstants.PAUSE); // "just pause"
        	statusOne.setStringValue("Paused");
        	pauseContinue.setKeyEquivalent("\r");
        } // if
        else {
        	oneRef.update("Continuing...");
        	oneRef.refresh();
        	pauseContinue.setTitle("Pause");
        	IOKitJNIWrapper.getInstance().preventSleep();
        	ivParentMaster.handleUserPauseStop(BJPauseConstants.NORMAL); // "continue"
        	pauseContinue.setKeyEquivalent("");
        } // else
        
    } // pushedPause()

    public void pushedStop(NSButton sender)
    {
    	oneRef.update("Stopping...");
        oneRef.refresh();
    	// The master ends the whole recovery for any value above PAUSE, which closes this window
    	// through finishProcessing.
    	ivParentMaster.handleUserPauseStop(BJPauseConstants.USERSTOP); // "stop"
    } // pushedStop()
    
    public void windowWillClose(NSNotification aNotification) {
    }
    
    // Saves the window frame whenever the window moves.
    public void windowDidMove(NSNotification aNotification)
    {
        // The frame is saved under the nib name, so the next window opens where this one was left.
        if (ivNibName != null)
            window().saveFrameUsingName(ivNibName);
    } // windowDidMove()
    
    protected void setElapsedAndRemaining(String elapsed, String remaining) {
        // A null argument leaves that field's current text in place.
        if (elapsed != null)
        	timeElapsed.setStringValue(elapsed);
        if (remaining != null)
        	timeRemaining.setStringValue(remaining);
    }
    
    /** ------------------------------------------------- Common elements to refreshing --------------------------------------	**/
    
    // Refreshing moves the pending values onto the nib controls.
    
    private void initRefreshers() {
    	oneRef  = new Refresher(statusOne);
    	prepRef = new Refresher(statusFilePrep);
    	totRow  = new RowRefresher(fileTot, origTot, finTot);
    	cmpRow  = new RowRefresher(fileCmp, origCmp, finCmp);
    	remRow  = new RowRefresher(fileRem, origRem, finRem);
	}
    
    private void prepareRefreshers() {
    	oneRef.update("");
    	prepRef.update("");
    	totRow.updateValues(-1, -1, -1);
    	cmpRow.updateValues(-1, -1, -1);
    	remRow.updateValues(-1, -1, -1);
    	refresh();
    }
    
    /**
     * Called from the master's timed refresh after the elapsed and remaining times are set.
     */
    protected void refresh() {
		oneRef.refresh();
		prepRef.refresh();
    	totRow.refresh();
    	cmpRow.refresh();
    	remRow.refresh();
	}

	protected void updateStatus1(String text) {
		oneRef.update(text);
	}

	/**
	 * The master uses this instead of updateStatus1 when its observer is not asynchronous, which
	 * is the case before staging starts and after processing finishes.
	 */
	protected synchronized void updateAndRedisplayStatus1(String text) {
		oneRef.setText(text);
	}

	protected void updateStatusFilePrep(String text) {
		prepRef.update(text);
	}

	protected void updateTotalsRow(int fileCount, long origSize, long finSize) {
		totRow.updateValues(fileCount, origSize, finSize);
	}

	protected void updateCompletedRow(int fileCount, long sizeCompleted, long finCompleted) {
		cmpRow.updateValues(fileCount, sizeCompleted, finCompleted);
	}

	protected void updateRemainingRow(int fileCount, long sizeRemaining, long finRemaining) {
		remRow.updateValues(fileCount, sizeRemaining, finRemaining);
	}
	
	 /**
	  * Keeps the transfer and file-prep controls in the unused fields but nulls the live ones, so
	  * prepareForDisplay skips them and the adapters handed to the dispatcher wrap null.
	  */
	 private void initForResync() {
	    if (pauseContinue != null)
	    	pauseContinue.setEnabled(false);
	    unusedTransfer = progressTransfer;
	    progressTransfer = null;
		disableProgress(unusedTransfer);
	    unusedFilePrep = progressFilePrep;
	    progressFilePrep = null;
		disableProgress(unusedFilePrep);
	}
	
	private void disableProgress(NSProgressIndicator progress) {
		// An outlet that the nib did not connect is null, so it is skipped.
		if (progress == null)
			return;
		progress.setIndeterminate(false);
		progress.setUsesThreadedAnimation(false);
		// A 0-to-1 range at value 0 shows an empty, still bar.
		progress.setMaxValue(1.);
		progress.setMinValue(0.);
		progress.setDoubleValue(0.);
	} // disableProgress
	
}  // BJRcvrProgWinController
