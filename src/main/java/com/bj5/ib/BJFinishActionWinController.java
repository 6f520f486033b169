package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is similar to BJBackupCountdownWinController but is available to show any
 * kind of <q>you can do N or cancel</q> type of message.<br>
 *<br>
 * Basically we create an object for this, then set its
 * contents, start the timer and show it on the screen. The
 * <code>pSeconds</code> parameter gives the number of seconds
 * the user has to back out if they want.<br><br>
 *
 *
 */
public class BJFinishActionWinController extends NSWindowController
    {

    private static final long serialVersionUID = 1L;

    private String ivNibName = null;

    private int ivSecondsToCount = 0;
    // Seconds left in the countdown. Each second we decrement this and
    // when it reaches 0 we treat that as if the user pushed "Do It Now".

    private Timer controlTimer;
    private TimerTask controlTask;


	private NSApplication ivApp;
	private int ivAttnResult;

    // The UI components, like buttons and text-fields,
	// need "Connections" in Interface Builder.

	// The name must be exactly the same since the
	// binding is done automatically by Cocoa.

	NSButton btnDoItNow;
	NSButton btnCancel;
	NSTextField txtCounter;
	NSTextField txtMessage;

    public BJFinishActionWinController(String prmNibName)
        {
        // The super-class will then automatically load
        // the .nib file we specified (including the
        // Cocoa references for button connections, etc)
        super(prmNibName);

        // If a previous frame definition was saved under this name,
        // then it is used and setFrameUsingName() returns true.
        // Otherwise the current frame is saved under our name.
        if (!window().setFrameUsingName(prmNibName))
			window().saveFrameUsingName(prmNibName);
        if (!window().setFrameAutosaveName(prmNibName))
            {
            BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
            }

        ivNibName = prmNibName;
        }

    public void pshCancel(Object sender)
        {
        stopTimer();

        // Stop any requests for the app to be brought to the foreground.
		stopAttnRequest();
        ivApp.stopModal();
        }

    public void pshDoItNow(Object sender)
        {
        stopTimer();
        doDoItNow();
        }

    /**
     * Fills in the window and starts the countdown.
     *
     * @param pWinTitle the window title; an empty string keeps the current one
     * @param pMsg the message to show
     * @param pSeconds the number of seconds to count down
     * @return true
     */
    public boolean prepareForDisplay(String pWinTitle,
                                     String pMsg,
                                     int pSeconds)
  		{
    	return prepareForDisplay(pWinTitle, pMsg, pSeconds, null);
    	}
 
    /**
     * Same thing - just changes the text label on the accept button if needed.<br><br>
     *
     * @param pWinTitle the window title; an empty string keeps the current one
     * @param pMsg the message to show
     * @param pSeconds the number of seconds to count down
     * @param btnVerb Set to null if you don't want to alter the button label
     * @return true
     */
    public boolean prepareForDisplay(String pWinTitle,
                                     String pMsg,
                                     int pSeconds,
                                     String btnVerb)
  		{
	    // A null or empty verb keeps the nib's label. The check on btnDoItNow covers a nib without
	    // that outlet. "Restart" becomes "Restart Now".
	    if ((btnVerb != null) && (btnVerb.length() > 0))
	    	{
	    	if (btnDoItNow != null)
	    		{
	    		btnDoItNow.setTitle("" + btnVerb + " Now");
	    		}
	    	}
	    // pWinTitle must not be null. "" keeps the title from the nib.
	    if (!pWinTitle.equals(""))
	    	{
	    	window().setTitle(pWinTitle);
	    	}

    	txtCounter.setIntValue(pSeconds);
    	ivSecondsToCount = pSeconds;

    	txtMessage.setStringValue(pMsg);

        // Ask for the user's attention. When done make sure
        // we cancel the request again.

		ivApp = NSApplication.sharedApplication();
        // Request type 0 is the critical kind. The id is kept for stopAttnRequest().
        ivAttnResult = ivApp.requestUserAttention(0);

		startTimer();
		return true;
    	}

	private void startTimer()
		{
		// Drops the task from any earlier countdown so two countdowns never run at once.
		if (controlTask != null)
			{
			if (controlTask.cancel()) { } // no hurry just set to null and go on
  			controlTask = null;
			}

		// A TimerTask can be scheduled only once, so a new one is made on every start.
		controlTask = new TimerTask()
			{
			@Override
			public void run() { timerStep();}
			};

		if (controlTimer != null)
			{
			controlTimer.cancel();
			controlTimer = null;
			}

		// A cancelled Timer cannot take new tasks, so a new one is created. Its steps run on the
		// Timer's own background thread, not the Cocoa main thread.
		controlTimer = new Timer();
		// With no initial delay the first step runs at once, so pSeconds 10 shows 9 straight away
		// and the action fires after about 9 seconds.
		controlTimer.schedule(
				controlTask/*task*/,
				0L/*delay*/,
				1000L/*msecs between step*/);
		}

	private void stopTimer()
		{
		// Cancelling ends all further steps. startTimer() replaces the timer on the next start.
		if (controlTimer != null) controlTimer.cancel();
		}

    private void timerStep()
        {
        ivSecondsToCount--;
        txtCounter.setIntValue(ivSecondsToCount);
        // "<= 0" means a start value of 1 or less fires on the first, immediate step.
        if (ivSecondsToCount <= 0)
            {
            stopTimer();
            doDoItNow();
            }
        }

    private void doDoItNow()
        {
        stopAttnRequest();
        // Do It Now and the timeout both use abortModal, while Cancel uses stopModal, so the two
        // outcomes return different responses.
        ivApp.abortModal();
        }

    private void stopAttnRequest()
        {
        // Uses the id saved in prepareForDisplay(), which must have run first.
        ivApp.cancelUserAttentionRequest(ivAttnResult);
        }

    // =========================================================================
	// NSWindow delegate callbacks
	// =========================================================================

    public void windowWillClose(NSNotification aNotification)
        {
        }

    public void windowDidMove(NSNotification aNotification)
        {
        // Saves the frame under the nib name on every move.
        if (ivNibName != null)
			window().saveFrameUsingName(ivNibName);
        }

    }
