package com.bj5.ib;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbBackupSet;

import java.text.DateFormat;
import java.util.Date;

/**
 * 
 * This window displays the state of a pending backup
 * that will start in N seconds.<br><br>
 * 
 * Basically we create an object for this, then set its
 * contents, start the timer and show it on the screen. The
 * <code>pSeconds</code> parameter gives the number of seconds
 * the user has to back out if they want.<br><br>
 * 
 *
 */
public class BJBackupCountdownWinController extends NSWindowController
    {

    private static final long serialVersionUID = 1L;

    private String ivNibName = null;
	/**
	 * The medium style for the date and the short style for the time.
	 */
	private DateFormat ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

    private int ivSecondsToCount = 0; 
    // Seconds left in the countdown. Each second we decrement this and
    // when it reaches 0 we treat that as if the user pushed "Try Now".
	
	private NSTimer ivTimer;
	private NSApplication ivApp;
	private int ivAttnResult;

	// The component references. These names *must* match
	// the names of the outlets in the NIB, since Cocoa connects
	// them automatically by name.
   
	NSButton btnStop;
	NSButton btnTryNow;
	NSTextField txtCounter;
	NSTextField txtMessage;
    NSTextField txtSchedTime;
    NSTextField txtSetName;

    public BJBackupCountdownWinController(String prmNibName)
        {
        // The super-class will then automatically load
        // the .nib file we specified (including the
        // Cocoa references for button connections, etc)
        super(prmNibName);

        // Keep the window above other windows.
        window().setLevel(100);

        // If a previous frame definition was saved under this name,
        // then it is used and setFrameUsingName() returns true.
        // Otherwise the current frame is saved under our name.
        if (!window().setFrameUsingName(prmNibName))
			window().saveFrameUsingName(prmNibName);
        // Lets Cocoa save the frame itself on later moves and resizes. A refusal is only logged.
        if (!window().setFrameAutosaveName(prmNibName))
            {
            BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
            }
        
        // Kept so windowDidMove() saves the frame under the same name.
        ivNibName = prmNibName;
        }
    
    public void pshStop(NSButton sender)
    {
        stopTimer();

        // Stop any requests for the app to be brought to the foreground.
		stopAttnRequest();
        // Stop ends the session with stopModal. Try Now and the timeout use abortModal, so the
        // modal run returns a different response for each.
        ivApp.stopModal();
    }
    
    public void pshTryNow(NSButton sender)
    {
        // The timer is stopped first so a tick cannot call doTryNow() a second time.
        stopTimer();
        doTryNow();
    }
	
    /**
     * Fills in the window and starts the countdown.
     *
     * @param pWinTitle the window title
     * @param pMsg the message to show
     * @param pBUSet the backup set that is about to run
     * @param pDoTryNow whether the "Try Now" button is shown
     * @param pSeconds the number of seconds to count down
     * @return true
     */
    public boolean prepareForDisplay(String pWinTitle,
                                     String pMsg,
                                     BJdbBackupSet pBUSet,
                                     boolean pDoTryNow,
                                     int pSeconds)
  		{
		window().setTitle(pWinTitle);
    	// pBUSet must not be null.
    	txtSetName.setStringValue(pBUSet.getName());
    	txtCounter.setIntValue(pSeconds); 
    	// The first tick comes one second later and shows pSeconds - 1. With pSeconds 10, Try Now
    	// happens after about 10 seconds.
    	ivSecondsToCount = pSeconds;
		txtMessage.setStringValue(pMsg);
        if (pBUSet.getNextExecTS() == null)
            // no scheduled time
        	txtSchedTime.setStringValue("Manually");
        else
        	{
        	Date lvDate = pBUSet.getNextExecTS().getTime();
        	txtSchedTime.setStringValue(ivDateFormat.format(lvDate));
        	}
        
        // The button is hidden by making it transparent rather than by removing it from the
        // window.
        btnTryNow.setTransparent(!pDoTryNow);
      
        // Ask for the user's attention. When done make sure
        // we cancel the request again.

		ivApp = NSApplication.sharedApplication();
        // Request type 0 is the critical kind. The returned id is kept so stopAttnRequest() can
        // cancel this request.
        ivAttnResult = ivApp.requestUserAttention(0);

		startTimer();
		return true;
    	}
 
	private void startTimer()
		{
		// Guards against a second repeating timer if the window is prepared again while a
		// countdown runs.
		if (ivTimer == null)
			{
           	Class[] classes = new Class[] { NSTimer.class };         
			// Fires every 1.0 seconds and repeats until stopTimer() invalidates it.
			ivTimer = new NSTimer(1.0,
							      this,
							      new NSSelector("timerStep",classes),
							      this,
							      true
							      );

            // Add the timer in the modal panel run loop mode
			// so it fires while the window runs modally.
			NSRunLoop.currentRunLoop().addTimerForMode(ivTimer, "NSModalPanelRunLoopMode");
			}
		}

	private void stopTimer()
		{
		if (ivTimer != null) 
			{
			// Invalidating removes the timer from the run loop. Setting the field to null lets
			// startTimer() create a new one.
			ivTimer.invalidate();
			ivTimer = null;	
			} 
		}

    // Must be public so the timer's selector can find it by reflection.
    public void timerStep(NSTimer obj)
        {
        ivSecondsToCount--;
        txtCounter.setIntValue(ivSecondsToCount);
        // "<= 0" means a start value of 0 or less also ends at the first tick.
        if (ivSecondsToCount <= 0)
            {
            stopTimer();
            doTryNow();
            }
        }
     
    private void doTryNow()
        {
        stopAttnRequest();
        // ivApp is set only in prepareForDisplay(), so that method must have run before any button
        // or tick reaches here.
        ivApp.abortModal();
        }
    
    private void stopAttnRequest()
        {
        ivApp.cancelUserAttentionRequest(ivAttnResult);
        }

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
