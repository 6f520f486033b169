/*
 * Shows a nib-loaded progress window and runs it as a modal session polled from Java.
 * initModalSession clears the halt flag, loads the window and sets up its controls;
 * runModalSession then loops on the application's modal session until haltModalSession stops it,
 * and closes the window however the loop ends. As a BJNetThreadObserver it shows status messages
 * and a fraction on the bar, and never asks the sender to abort.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSModalSession;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.rcvr.RebuildingMsgs;

/* Status window with two progress indicators: the spinning wheel and the
 * progress bar, whose value lies between 0 and 1. The modal session is
 * ended through isHalted / stopModalWithCode, not through the Stop button.
 */
public class Progress1WinController extends NSWindowController
	implements BJNetThreadObserver
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Passed to stopModalWithCode and compared with each runModalSession result, so the loop can
	 * tell a stop from an ordinary pass.
	 */
	private static final int STOP_CODE = -1000;
	
		private NSButton ibOutletBtnStop;
		private NSProgressIndicator ibOutletProgress;
		private NSProgressIndicator ibOutletSpinner;
		private NSTextField ibOutletStatusText;
	
	private String nibName;
	private String winTitle;
	
	/**
	 * Volatile, so a halt written on one thread is seen by the polling loop in runModal.
	 */
	private volatile boolean isHalted;
	
	public Progress1WinController(String pNibName, String pTitle)
	{
		super(pNibName);
		nibName = pNibName;
		winTitle = pTitle;
	}
	
	protected void awakeFromNib() {
	}

	/**
	 * Each outlet is null-checked, so an unconnected control is skipped. The bar starts
	 * indeterminate over the range 0 to 1 until prepareForProgress changes that.
	 */
	private void init(String pStatusMsg, boolean pWithWheel, boolean pEnableStop) {
		if (ibOutletStatusText != null && pStatusMsg != null) {
			ibOutletStatusText.setStringValue(pStatusMsg);
		}
		if (ibOutletProgress != null) {
			ibOutletProgress.setIndeterminate(true);
			ibOutletProgress.setDoubleValue(0.0d);
			ibOutletProgress.setMinValue(0.0d);
			ibOutletProgress.setMaxValue(1.0d);
			ibOutletProgress.setUsesThreadedAnimation(true);
			ibOutletProgress.startAnimation(null);
		}
		if (ibOutletSpinner != null) {
			ibOutletSpinner.setUsesThreadedAnimation(pWithWheel);
			if (pWithWheel) {ibOutletSpinner.startAnimation(null);}
			else {ibOutletSpinner.stopAnimation(null);}
		}
		if (ibOutletBtnStop != null) {
			ibOutletBtnStop.setEnabled(pEnableStop);
		}
		if (winTitle != null) {
			window().setTitle(winTitle);
		}		
	}

	/**
	 * The "stop" button only beeps; it does not halt the modal session.
	 * @param sender
	 */
	protected void ibActionPshStop(NSButton sender) {
		NSApplication.beep();
	}

	protected void initModalSession(String pStatusMsg, boolean pWithWheel, boolean pEnableStop)
	{
		isHalted = false;
		// Asking for the window loads the nib, which connects the outlets before init uses them.
		window();
		init(pStatusMsg,pWithWheel,pEnableStop);
	}
	
	protected int runModalSession() {
		try
		{
			int modalResult = runModal();
			return modalResult;
		}
		finally
		{
			BJLogger.addTrace("resync","runModalSession() finally");
			close();
		}
	}
	
	protected void haltModalSession() {
		// A repeated halt only logs, so stopModalWithCode is sent once per session.
		if (isHalted) {
			BJLogger.addTrace("resync","endModalSession() with isHalted already true #####");
			return;
		}
		BJLogger.addTrace("resync","endModalSession()");
		isHalted = true;
		NSApplication.sharedApplication().stopModalWithCode(STOP_CODE);
	}

	private int runModal()
	{
		NSApplication sharedApp = NSApplication.sharedApplication();
		NSModalSession modalSession = sharedApp.beginModalSessionForWindow(window());
		int modalResult = 0;
		try
		{
			/* For our own purposes, stop / isHalted means same thing as did via app.stop() */
			for (int i=0; ;++i)
			{
				// Each pass handles pending events and returns; the 350 ms sleep below means
				// updates and the halt check come roughly three times a second.
				modalResult = sharedApp.runModalSession(modalSession);
				if (modalResult == STOP_CODE) {
					BJLogger.addTrace("resync","stopped at modal counter: " + i);
					return modalResult;
				}
				if (isHalted) {
					BJLogger.addTrace("resync","isHalted at modal counter: " + i);
					return modalResult;
				}
				modalDelayMillis(350);
			}
		}
		finally
		{
			BJLogger.addTrace("resync","runModal() result: " + modalResult);
			sharedApp.endModalSession(modalSession);
		}
	}
	
	/**
	 * A zero or negative delay becomes 200 ms. The sleep blocks this thread, and an interrupt or
	 * other exception is only logged, so polling continues.
	 */
	private void modalDelayMillis(int pDefaultMillis)
	{	/* This is invoked during modal session in this window. */
		int lvDelay = pDefaultMillis;
		if (lvDelay <= 0) {lvDelay = 200;}
		try {Thread.sleep(lvDelay);} catch (Exception e) {
			BJLogger.addException(e,"Caught unexpected exception during modal session");
		}
	}
	
	/**
	 * Always false, so progress callbacks never cancel the work.
	 */
	private boolean observerShouldAbort() {
		return false;
	}
	
	/**
	 * The value goes to a bar ranged 0 to 1, so 0.25 fills a quarter once the bar is determinate.
	 */
	@Override public boolean setStatus(String pMsg, double pPassThrough) {
		safeSetStatus(pMsg);
		if (this.ibOutletProgress != null) {
			this.ibOutletProgress.setDoubleValue(pPassThrough);
		}
		return this.observerShouldAbort();
	}
	
	@Override public boolean prepareForProgress(boolean pIsIndtrmnt, String pInit) {
		this.safeSetStatus(pInit);
		if (this.ibOutletProgress != null) {
			this.ibOutletProgress.setIndeterminate(pIsIndtrmnt);
		}
		return this.observerShouldAbort();
	}

	/**
	 * Messages pass through RebuildingMsgs.statusFilteredText before display; a null message
	 * leaves the text unchanged.
	 */
	private void safeSetStatus(String pMsg) {
		if (this.ibOutletStatusText != null && pMsg != null) {
			this.ibOutletStatusText.setStringValue(RebuildingMsgs.statusFilteredText(pMsg));
		}
	}
}
