package com.bj5.sess.maint;

import com.apple.cocoa.application.NSProgressIndicator;
import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJDNC;
import com.bj5.core.BJExplainableException;
import com.bj5.core.BJLogger;
import com.bj5.ib.RebuildException;
import com.bj5.ib.RebuildSuppressedException;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BackendAction;

/**
 * Runs a rebuild session against the backend on its own thread, with optional actions before
 * hello, after a successful hello and after goodbye, then reports the outcome to the maintenance
 * observer.
 */
public class BJBEMaintRebuildThrd extends BJPauseStopper implements BJNetThreadObserver {
// =======================================
// things to be set up
// =======================================

// The Observer responsible for this instance
private BJBEMaintActionThrdObserver ivMaintObserver;

	private boolean ivHadErrs;
	private String ivErrLog = "";



//The Back End Controller takes care of all Session communication, right down to the OpenChannels
private BJBackEndController ivBackEnd;

// =======================================
// things to be gained while running
// =======================================
//The progress bar for the session
	private NSProgressIndicator ivProgBar;
	//The progress observer can be set to NetThread class that 
	//will handle all session messages and progress reports
	private BJNetThreadObserver ivProgressObserver;
//BackEnd communication
private final boolean allowPassphraseAlerts = false;
/**
 * When true, hello may throw instead of returning false, and backend dialogs are switched off.
 */
private boolean allowHelloExceptions = false;
private String actionOrigin = null;

// =======================================
// backend actions
// =======================================
	private BackendAction actionBeforeHello = null;
	private BackendAction actionAfterRebuild = null;
	private BackendAction actionAfterGoodbye = null;
	/**
	 * Taken from the backend in the finally block, so it is set even when the run failed; cleared
	 * at the start of each run.
	 */
	private boolean rebuildFinishedWithForcedPassphraseTest;

// =======================================
// "machinery"
// =======================================
	/**
	 * Run a rebuild operation in the backend
	 */
	public BJBEMaintRebuildThrd(BJBEMaintActionThrdObserver pObserver, NSProgressIndicator pProgBar) {
		// Without a progress observer, progress goes to pObserver's text and to pProgBar.
		this(pObserver, pProgBar, null, null);
	}
	public BJBEMaintRebuildThrd(BJBEMaintActionThrdObserver pObserver, NSProgressIndicator pProgBar,
			BJNetThreadObserver pProgObserver, String backendActionOrigin) {
	super("MaintRebuild");
	ivMaintObserver = pObserver;
	ivProgBar = pProgBar;
	ivProgressObserver = pProgObserver;
		this.actionOrigin = backendActionOrigin;
	}

	public void setAllowBackendExceptions(boolean allowExceptions) {
		allowHelloExceptions = allowExceptions;
	}
	/**
	 * @param action an action to be executed before hello is attempted
	 */
	public void setActionBeforeHello(BackendAction action) {
		actionBeforeHello = action;
	}
	/**
	 * @param action an action to be executed after the rebuild sequence
	 */
	public void setActionAfterRebuild(BackendAction action) {
		actionAfterRebuild = action;
	}
	/**
	 * @param action an action to be executed after goodbye and before
	 * the observer has finished its work.  NB: This should be short actions
	 * that don't take much implicit time.
	 */
	public void setActionAfterGoodbye(BackendAction action) {
		actionAfterGoodbye = action;
	}
	
	/**
	 * Meaningful only after customRunner has finished.
	 */
	public boolean rebuildFinishedWithForcedPassphraseTest() {
		return rebuildFinishedWithForcedPassphraseTest;
	}

public void customRunner()
{
int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
ivHadErrs = false;
ivErrLog = "";
rebuildFinishedWithForcedPassphraseTest = false;
	try{
		//init remote backend
		boolean allowDialogs = !allowHelloExceptions;
		ivBackEnd = new BJBackEndController(
				BJBackEndController.TYPE_REBUILD, "",  this,
				false, allowDialogs);
		ivBackEnd.setAllowPassphraseAlert(allowPassphraseAlerts);
		ivBackEnd.setActionOrigin(actionOrigin);
		if (actionBeforeHello != null) {
			actionBeforeHello.doAction(ivBackEnd);
		}
		if(!ivBackEnd.helloAllowingExceptions(allowHelloExceptions)) {
			ivHadErrs = true;
			return;
		}
		// Runs only after a successful hello; a failed hello skips it and ends the run with
		// errors.
		if (actionAfterRebuild != null) {
			actionAfterRebuild.doAction(ivBackEnd);
		}
	} catch (BJExplainableException e) {
		if (e.loggable()) BJLogger.addException(e, "Rebuild failed.  Reason");
		caught(e);
	}  catch (RebuildSuppressedException e) {
		// A suppressed rebuild is forwarded to the observer but does not set ivHadErrs.
		didCatch(e);		
	} catch (RebuildException e) {
		BJLogger.addException(e, "Rebuild failed.  Reason");
		caught(e);
	} catch (ThreadDeath death) {
		// Rethrown so stopping the thread is not handled as an ordinary error; the finally block
		// still runs.
		throw death;
	} catch (Throwable e) { 
		BJLogger.addFullException(e, "Caught unhandled exception in BJBEMaintRebuildThrd.customRunner()");
		caught(e);
	}
	finally{
		// Goodbye, the after-goodbye action and the observer notice run on every exit, including a
		// failed hello.
		if (ivBackEnd != null) ivBackEnd.goodByeSync();
		BJLogger.addTrace("maint", "CatDB after MaintRebuildThread: "
				+ BJdbCatalogDB.sharedInstance());
		// Read before cleanUpInstance drops the backend reference.
		if (ivBackEnd != null) rebuildFinishedWithForcedPassphraseTest = ivBackEnd.forcedPassphraseTest();
		// Runs before setActionThrdFinished so its errors reach the observer in ivHadErrs and
		// ivErrLog.
		doActionAfterGoodbye();
		//the finish message shows errors if !ivHadErrs is false
		ivMaintObserver.setActionThrdFinished(ivHadErrs, ivErrLog);
		BJDNC.postWithPid("setRebuildListFinished", "UIEvent");
		
		cleanUpInstance();
		CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
	}
}

/**
 * Marks the run as failed and forwards the throwable to the observer if it accepts caught
 * exceptions.
 */
private void caught(Throwable e) {
	ivHadErrs = true;
	didCatch(e);
}

private void didCatch(Throwable e) {
	if (ivMaintObserver instanceof BackendAction.CaughtObserver) {
		((BackendAction.CaughtObserver) ivMaintObserver).didCatch(e);
	}
}
private void doActionAfterGoodbye() {
	if (actionAfterGoodbye == null) return;
	try {
		actionAfterGoodbye.doAction(ivBackEnd);
	} catch (ThreadDeath death) {
		throw death;
	} catch (Throwable e)  {
		caught(e);			
		// Appended so earlier text in the log is kept.
		ivErrLog += "Caught exception after goodbye action: " + e;
		if (e instanceof RebuildException) {
			BJLogger.addException(e, "Rebuild failed.  Reason");
		} else {
			BJLogger.addFullException(e, "Caught unhandled exception after goodbye action");
		}
	}
}

// =======================================
// close-up
// =======================================

private void cleanUpInstance() {
	// release for garbage collection
	ivMaintObserver = null;
	
	ivErrLog = null;

	

	ivBackEnd = null;
	
	ivProgBar = null;
	ivProgressObserver = null;
	
	actionOrigin = null;
	actionBeforeHello = null;
	actionAfterRebuild = null;
	actionAfterGoodbye = null;
	}

// =======================================
// Overriding didInitiatePauseStop()
// =======================================
/*
for any call with prmNewValue = 0, we don't need to do anything.
*/
	protected void didInitiatePauseStop(int prmNewValue) {
		if(prmNewValue == PAUSE) {
	while (!getIvAmPaused()) {
		try { wait(500);}
		catch (InterruptedException e){}	
		}
			}
		if(prmNewValue > PAUSE) {
	while (!getIvAmFinishedRun()) {
		try { wait(500);}
		catch (InterruptedException e){}	
		}
			}
		}

// =======================================
// BJNetThreadObserver Methods
// =======================================
/**
 Allows to signal in-session progress.<br>
 @return  Whether the user has canceled a Thread.  If true, the owner
 of the Thread can check it and then return.  This allows the thread's owner to finish its work by
 itself and free resources for garbage collection.  Merely assigning {@code null} to the
 reference, on the other hand, does not get rid of the thread itself
 */
    public boolean setStatus(
        String pText, double pPercent
	    ) {
		if (shouldStopThread()) return true;
		// A given progress observer takes all progress, and its answer, including its own stop
		// request, is returned.
		if (ivProgressObserver != null) return ivProgressObserver.setStatus(pText, pPercent);
		else {
			if (ivMaintObserver != null) ivMaintObserver.setText(pText);
			if (ivProgBar != null) ivProgBar.setDoubleValue(pPercent);
			}
		return false;
		}


/**
 pIndtrmnt indicates whether the progress bar will be used in the indeterminate form
 See description of {@code setStatus} for return value.
 */
    public boolean prepareForProgress(
        boolean pIndtrmnt, String pText
	    ) {
		if (shouldStopThread() ) return true;
		if (ivProgressObserver != null) return ivProgressObserver.prepareForProgress(pIndtrmnt, pText);
		else {
			if (ivMaintObserver != null) ivMaintObserver.setText(pText);
			if(ivProgBar!=null)
				{
				if (pIndtrmnt) {
					ivProgBar.setIndeterminate(true);
					ivProgBar.setUsesThreadedAnimation(true);
					}
				else {
					ivProgBar.setIndeterminate(false);
					ivProgBar.setUsesThreadedAnimation(false);
					// Switching to determinate starts the bar empty on a 0 to 100 scale, matching
					// the percentages sent to setStatus.
					ivProgBar.setDoubleValue(0);
					ivProgBar.setMaxValue(100.0);
					ivProgBar.setMinValue(0.0);
					}
				}
			}
		return false;
	}

}
