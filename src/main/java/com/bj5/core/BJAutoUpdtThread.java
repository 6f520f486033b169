package com.bj5.core;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSProgressIndicator;
import com.bj5.bridge.AutoUpdater;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJNetThreadObserver;

/**
 * Background thread that reports the progress of an AutoUpdate check or
 * download to the progress bar of the modal update window.
 */
class BJAutoUpdtThread extends BJPauseStopper implements BJNetThreadObserver {
    /**
     * Debugging mode flag. <br>
     */
    private static final boolean DEVMODE = false;

    private void log(String text) {
    }

    /* Values representing how this thread is used. */
    public static final int TYPE_CHECK  = 0;
    /**
     * Any other type makes customRunner skip the work but still end the modal session with code 1.
     */
    public static final int TYPE_DWNLOAD = 1;

    /** How this thread is used */
    private int ivUpdtType = -1;
    
    /** The progress bar objt to set progress/animation on */
    private NSProgressIndicator ivProgBar = null;

    /** The AutoUpdate object used for checking or downloading */
    private AutoUpdater ivAutoUpdtMaster = null;

    /** Construct object for thread. */
    BJAutoUpdtThread(int pType, AutoUpdater pAutoUpdtMaster, NSProgressIndicator pProgBar) {
        super("BJAutoUpdt");	  // NOTE thread not started until start() is called
        ivUpdtType = pType;
        ivAutoUpdtMaster = pAutoUpdtMaster;
        ivProgBar = pProgBar;
    }

    /**
     * Implemented where the business of the thread goes on. <br>
     *  All other aspects of running (paused, stopped, etc.) are attended to
     *  elsewhere. <br>
     *  Basically all we need to do here is use the AutoUpdater to do a check or
     *  a download depending on what we are trying to do.
     */
    public void customRunner() {
        try {
            if (!shouldStopThread()) {              // Skip the work if already cancelled
                if (ivUpdtType == TYPE_CHECK)
                    performCheck();
                else if (ivUpdtType == TYPE_DWNLOAD)
                    performDownload();
            }

            // BJAutoUpdate's modal loop ends on this code. Code 1 is sent even when the work was
            // skipped because a stop was already requested.
            NSApplication.sharedApplication().stopModalWithCode(1);
            return;
        }
        catch (Exception e1) {
            BJLogger.addException(e1, "Caught unhandled exception in BJAutoUpdtThread.customRunner()");
            // Matches THRD_RSLTS_ERROR in BJAutoUpdate.
            NSApplication.sharedApplication().stopModalWithCode(3);
            return;
        }
        finally {
            // Stop the animation before releasing the progress bar
            ivProgBar.stopAnimation(null);
            ivProgBar.setUsesThreadedAnimation(false);
            // After this, ivProgBar is null, so later setStatus and prepareForProgress calls leave
            // the bar alone and only report the stop state.
            cleanUpInstance();
        }        
    }
    
    /** Executes the Check, reporting progress to this thread. */
    private void performCheck() throws Exception {
        // The returned update type is ignored. The caller reads the outcome through
        // getLastCheckInfo() on the same updater.
        ivAutoUpdtMaster.performCheck(this, 2);
    }

    /** Executes the Download, reporting progress to this thread. */
    private void performDownload() throws Exception {
        ivAutoUpdtMaster.performDownload(this);
    }
    
    /** Cleans up an instance of this class */
    private void cleanUpInstance() {
        ivProgBar = null;
        ivAutoUpdtMaster = null;
    }

    //
    // Pause/Stop Send
    //
    
    /**
     * Waits until the thread has paused (value 1) or finished its run
     * (values greater than 1).
     */
    public void didInitiatePauseStop(int prmNewValue) {
        // wait() requires the caller to hold this object's monitor. Interrupts are swallowed and
        // polling continues. Values of 0 or below return at once.
        if (prmNewValue == 1)
            while (getIvAmPaused() == false) {
                try { wait(500); } catch (InterruptedException e) { }
            }
        if (prmNewValue > 1)
            while (getIvAmFinishedRun() == false) {
                try { wait(500); } catch (InterruptedException e) { }
            }
    }
    
    //
    // BJNetThreadObserver Methods
    //

    /** Updates status/progress of object thread. */
    public boolean setStatus(String pText, double pPercent) {
        if (ivProgBar != null)          
            ivProgBar.setDoubleValue(pPercent);
        return shouldStopThread();      // "User Cancel check"
    }

    /** When indeterminate, animation of progress bar is started. <br>
     *  When not, the bar is reset to a 0..1 range. <br>
     */
    public boolean prepareForProgress(boolean pIndtrmnt, String pText) {
        if (ivProgBar != null) {
            if (pIndtrmnt) {
                ivProgBar.setIndeterminate(true);
                // Lets the bar animate on its own thread while the main thread sits in the modal
                // loop.
                ivProgBar.setUsesThreadedAnimation(true);
                ivProgBar.startAnimation(null);
            }
            else {
                ivProgBar.setIndeterminate(false);
                ivProgBar.setUsesThreadedAnimation(false);
                // The value is reset to 0 before the 0..1 range is applied.
                ivProgBar.setDoubleValue(0.0);
                ivProgBar.setMaxValue(1.0);
                ivProgBar.setMinValue(0.0);
            }
        }
        return shouldStopThread();      // "User Cancel check"
    }

}
