package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.core.Timmy;
import com.bj5.core.UpdateHelper;
import com.bj5.ib.BJBackupTimer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopHandler;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.veldero.util.BJContinuumBuSetFuncs;
import com.tornetia.syncing.ObserverAbortException;
import com.tornetia.timemachine.TimeMachine;
import com.tornetia.timemachine.TimeMachineException;

import java.io.IOException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * "Master" Thread for a backup session.
 *
 * Runs the session's worker threads one after another:
 * 		gathering (BJBUGatherItems), file preparation and upload (BJBUFilePrep),
 * 		revision deletes (BJBURevsDeletes), verification (BJBEVerifyFilesFullS3)
 * 		and statistics / email (BJBUStatsAndEmail).
 */
public
class BJBUMaster extends Thread
  implements BJNetThreadObserver, BJPauseStopHandler {


// CONSTANTS
private static class QuitForAutoUpdateHook implements Runnable {

public
void run () {
// Runs just before an automatic update quits the application and posts the quit event with this
// process ID.
int lvPid = BJDNC.getPid();
BJLogger.addTrace("AutoUpdate", "in QuitForAutoUpdateHook, pid: " + lvPid);
  BJDNC.postWithPid("finishAutoUpdateQuitFAEvent", "BJBUWinEvent");
}//end run().
};//end private static class QuitForAutoUpdateHook implements Runnable.

/**
 * While false, trace() logs nothing.
 */
private static final boolean DEVMODE = false;

// VARIABLES
private Date ivTimeStarted = new Date();
private Date ivTimeFinished;

private BJBUFilePrep ivTheDispatcher;
private BJBUGatherItems ivTheGatherer;

/**
 * This is here so we can perform operations required after the Thread is finished.
 */
private BJdbBackupSet ivBackupSet;

private BJBUTempDB ivTempDB;
private BJBackEndController ivBackEnd;
private BJdbPrefs ivPrefsRec;

private int ivCurrentBackupStage = 0;

// ivCurrentBackupStage values
/**
 *	 0: Initial state, start gathering
 *	10: BJBUGatherItems running
 * 	15: Gathering complete, launch BJBUFilePrep or skip ahead
 * 	20: BJBUFilePrep running
 * 	25: Dispatch complete
 * 	30: BJBURevsDeletes running
 * 	35: Revision Deletes complete
 * 	40: BJBEVerifyFilesFullS3 running
 * 	45: Verify complete
 * 	46: BJBUStatsAndEmail running
 * 	49: StatsAndEmail complete
 * 	50: Finished processing
 */

private static final int ST_FRONT_GATHER_N = 10;
private static final int ST_FRONT_GATHER_C = 15; /* C:Complete */
private static final int ST_BACKEND_DISPATCH_N = 20;
private static final int ST_BACKEND_DISPATCH_C = 25;
private static final int ST_REV_DELETES_N = 30;
private static final int ST_REV_DELETES_C = 35;
private static final int ST_VERIFY_N = 40;
private static final int ST_VERIFY_C = 45;
private static final int ST_STATSANDEMAIL_N = 46;
private static final int ST_STATSANDEMAIL_C = 49;


private boolean ivPreviewFirst;
private boolean ivShowInterface;
private boolean ivManualExecution;

/* This session's ID (UId in BackupSession Table) */
private int ivSessID;

private int ivPauseStop = NORMAL;
private boolean ivSyncB4Gather = true; // set up the back end before gathering
private boolean ivGatherIsFinished;
private String ivGatherErrsForEmail = ""; // To send to BJBUStatsAndEmail
/**
 * 0: BJBUFilePrep not started, 1: running, 2: finished.
 */
private int ivDispatcherStage = 0;
private ArrayList<BJBUHitPath> ivHitFolderPathArray = new ArrayList<BJBUHitPath>();
private ArrayList<BJBUHitPath> ivHitFilePathArray = new ArrayList<BJBUHitPath>();

private BJBURevsDeletes ivRevDelThrd;
private boolean ivRevDelsFinished;
private BJBEVerifyFilesFullS3 ivVerifyThrd;
private boolean ivVerifyIsFinished;
private boolean ivVerifyErrors;
private BJBUStatsAndEmail ivStatsEmailThrd;
private boolean ivStatsEmailsFinished;
private BackupStager ivPrgController;

private int ivNumToBackup;
private long ivBytesToBackup;
private NumberFormat ivByteFormatter = NumberFormat.getInstance();
private int ivNumFinished;
private long ivBytesFinOrig;
private long ivBytesFinFinal;

private boolean ivUserStopInProgress;
private boolean ivSkipFinishAction;
/**
 * This gets set by the gatherer in setGatherFinished().
 */
private boolean ivMisCnfgGthrngBuItems = false;
/**
 * This gets set in the BJBUMaster thread.
 */
private boolean ivMisCnfgExceedStrgTrnsfr = false;


private Boolean ivJournalStoppingMode;
private boolean ivForcedRebuild;

// CONSTRUCTOR
public
BJBUMaster (
 BJdbBackupSet buSet
,BackupStager prgCntlr
,boolean isManual
) {
  // Defaults: no preview, and the back end is set up before gathering.
  this(buSet, false, prgCntlr, isManual, true);
}//end constructor f(BJdbBackupSet x BackupStager)

public
BJBUMaster (
 BJdbBackupSet pBackupSet
,boolean pPreviewFirst
,BackupStager prgCntlr
,boolean isManual
,boolean syncB4GatherInd
) {
	super("Master");
	if (pBackupSet == null) {
		throw new IllegalArgumentException("null Backup Set");
	}
	this.ivBackupSet = pBackupSet;

	this.ivPreviewFirst = pPreviewFirst;
	this.ivManualExecution = isManual;
	this.ivSyncB4Gather = syncB4GatherInd;
	this.ivPrgController = prgCntlr;
	// The user interface is driven only when a progress controller is given.
	this.ivShowInterface = (prgCntlr != null);
	this.ivByteFormatter.setMaximumFractionDigits(1);
}//end constructor f(BJdbBackupSet x BackupStager)

public
void prepareForForcedRebuild (boolean ind) {
  this.ivForcedRebuild = ind;
  // Null unless a forced rebuild is requested. The value is handed to jrnlStopForSession() at
  // finish.
  this.ivJournalStoppingMode = null;
  if (ind) {
		this.ivJournalStoppingMode = Boolean.TRUE;
  }//end if rebuilding.
}//end prepareForForcedRebuild().

private
boolean isSupportTool () {

return CoreBridge.getIsSupportTool();

}//end isSupportTool().
private
void trace(String aMsg) {
	if (DEVMODE) {
		aMsg = "BUMaster - " + aMsg;
		BJLogger.addTrace("BUFlow",aMsg);
	}
}
/**
 * Here is where we do all the work. Start here to see the order of things.
 */
public
void run () {

try {
  this.run1();
}//end try to run.
catch (ThreadDeath td) {
 com.bj5.core.BJLogger.addFullException
 (
  td
  ,"Caught ThreadDeath in BJBUMaster()"
 );
 // ThreadDeath is rethrown so the thread really ends. Every other Throwable is logged and dropped.
 throw td;
}//end catch ThrdDth.
catch (Throwable th) {
 com.bj5.core.BJLogger.addFullException
 (
  th
  ,"Caught unexpected error in BJBUMaster()"
 );
}//end catch Throwable.
}//end run().

private
void run1 () {
 trace("run1()");

BJBackupTimer.sharedInstance().turnOff();

BJLogger.addLine(null);

if (this.ivPreviewFirst) {
  BJLogger.addLine("Start Preview -- " + this.ivBackupSet.getName());
}
else {
	BJLogger.addLine("Start Backup -- " + this.ivBackupSet.getName());
}

try {
	if (!prepPreExecution()) {
		cleanUpInstance();
		return;
	}
}
catch (Exception x) {
	BJLogger.addLine
	  ( "Caught unhandled exception(1) in BJBUMaster: "
	  + x.getMessage()
	  );
	 cleanUpInstance();
	return;
}
try {
	/**
	 * Step the stage machine, then wait until a sub thread notifies us.
	 * After stopping, wait until a user pause/stop request has been handed
	 * to the sub threads.
	 */
	while(!shouldStopThread()) {
		synchronized(this) { 
			this.masterControl();
			if (ivPauseStop == NORMAL) {
				// masterControl() runs under the lock, so the notifyAll() in each setXxxFinished()
				// callback cannot be lost between the step and this wait. The wait is skipped once
				// a pause or stop is set, so shouldStopThread() sees it at once.
				wait();
			}
		}
	}
	// A stop set by handleUserPauseStop() can end the loop above before the stop has been passed
	// to the sub threads. Polling each second holds finishAll() back until that hand-off is done.
	while (this.ivUserStopInProgress) {
			synchronized(this) {
				wait(1000);
			}
	} 
}
catch (Exception e) {
	BJLogger.addLine
	  ( "Caught unhandled exception(2) in BJBUMaster: "
	  + e.getMessage()
	  );
}
finally {
	// Order matters: finishAll() still reads the backup set, back end and counters, and
	// cleanUpInstance() nulls them all.
	finishAll();
	cleanUpInstance();
}
}//end run1().

private
boolean prepPreExecution () {
	/**
	 * Prep phase 1: Obtain Prefs Record and initiate Catalog and Temp DBs.
	 */
	this.trace("prepPreExecution()");
	this.ivPrefsRec  = BJSettingsDB.sharedPrefs();
	if (ivPrefsRec == null) {
		BJLogger.addLine
			("prepPreExecution() could not obtain Prefs record.");
		return false;
	}
	// The session ID is the prefs record's sync code.
	this.ivSessID = this.ivPrefsRec.getSyncCode();
  BJLogger.addTrace("BJBUMaster"," getSyncCode(): " + this.ivSessID);
	/**
	 * Prep phase 2: create a new Temp DB, which gets dropped during
	 * cleanup.
	 */
	ivTempDB = BJBUTempDB.setupSharedInstance();
	if (ivTempDB == null) {
		BJLogger.addLine("Could not prepare Temp DB.");
		return false;
	}

	// Dispatcher stages: 0 not started, 1 running, 2 finished.
	ivDispatcherStage = 0;

	// Prep phase 3: Autocheck for Software updates...
	try {
	  UpdateHelper uh = new UpdateHelper();
	  uh.doAutomaticUpdateAsNeeded(
       this /* BJBUMaster */
     , this.ivManualExecution /* is manual? */
     , new QuitForAutoUpdateHook() /* pre-quit hook */
    );
	}//end try to update if needed.
	catch (Exception e) {
		BJLogger.addException(
		  e, "Could not complete Software Update process");
		// Even if finishing throws, the alert is shown and finalFinishSteps() runs from finally.
		try {
			finishProcessing();
		}
		catch (Exception f) {
			BJLogger.addException
				(f, "Caught unhandled exception in BJRcvrMaster.prepPreExecution()");
			return false;
		}
		finally {
			CoreBridge.coreAlerter().runCriticalAlert(
				"Software Update error"
				,"An error occurred while checking for software updates."
				 + " Please see log for more details."
				,null, null, null
			);
			this.finalFinishSteps();
		}
		return false;
	}

	 // If we're TM aware, then check and wait for Daily Backup before Backing Up
	if (BJConfig.isTMAware() && !this.ivManualExecution) {
		long lvSecondsToWaitBetweenChecks = 60L; // check every 60 seconds
		boolean lvAbort = false;
		// Each continue rechecks shouldStopThread(), so a stop ends the 60-second polling.
		while (!lvAbort && !this.shouldStopThread()) {
			TimeMachine timeMachine;
			try {
				timeMachine = Timmy.getTimeMachine();
				int lvTMState = timeMachine.getDailyBackupState();
				switch (lvTMState) {
					// 2: daily backup done
					case TimeMachine.STATE_COMPLETED:
						// All is OK, TM is done running, so lets move along
						break;
					// 1: daily backup in progress
					case TimeMachine.STATE_IN_PROGRESS:
						if (this.ivShowInterface)
							this.ivPrgController.setMainStatus(
  							"Time Machine daily backup currently in progress.  Waiting..."
  						);
						synchronized (this) {
							wait(lvSecondsToWaitBetweenChecks * 1000);
						}
						continue;
					// 0: daily backup not started yet
					case TimeMachine.STATE_NOT_PERFORMED:
						if (this.ivShowInterface)
							this.ivPrgController.setMainStatus("Waiting for Time Machine daily backup...");
						// A break here, or in case 2, leaves only the switch, then reaches the
						// break that ends the loop.
						if (BJContinuumBuSetFuncs.canRunIfDailyNotDone()) break;
						synchronized (this) { 
							wait(lvSecondsToWaitBetweenChecks * 1000); //check every minute
						}
						continue;
					default:
						// An unknown state or any exception aborts the session instead of waiting.
						lvAbort = true;
						continue;
				}//end switch on TM's state.
			} 
			catch (TimeMachineException e) {
				lvAbort = true;
				continue;
			}
			catch (Exception e) {
				lvAbort = true;
				continue;
			}
			break;
		}//end loop watching for TM action.
    if (lvAbort) {
			this.finishAll();
			return false;
		}
	}//end if we're TMAware and BU starting is automatic instead of manual.

	/**
	 * When syncing before gathering, set up the Remote Storage Servers now;
	 * otherwise this happens after gathering in masterControl().
	 */
	if (this.ivSyncB4Gather) {
		try {
			// When syncing before gathering, the back end exists before the gatherer needs its
			// price plan. Otherwise the stage-15 block sets it up.
			if (!setupBackEnd()) {
				BJLogger.addLine("Could not set up the Remote Storage Servers.");
				this.finishAll();
				return false;
			}
		}
		catch (Exception f) {
			BJLogger.addException
				(f, "Caught unhandled exception(1) in BJBUMaster.prepPreExecution()");
			this.finishAll();
			return false;
		}
	}//end if syncing b4 gathering.

	if (this.shouldStopThread()) {
		this.finishAll();
		return false;
	}
	else return true;
}//end prepPreExecution().

private
void finishAll () {
	try {
		finishProcessing();
	}
	catch (Exception f) {
		BJLogger.addException
			(f, "Caught unhandled exception in BJBUMaster.finishAll()");
		return;
	}
	finally {
		finalFinishSteps();
	}
}

private
void masterControl () {
BJLogger.addTrace
  ("buMaster",
   "switch in masterControl(): stage = " + ivCurrentBackupStage);
int i = ivCurrentBackupStage;
switch (i) {
case 0:
	/**
	* Start new gather thread running
	*/
	startGathering();
	break;
case ST_FRONT_GATHER_N:
	BJLogger.addTrace("BJBUMaster"," ivPreviewFirst = " + ivPreviewFirst);
	BJLogger.addTrace("BJBUMaster"," ivGatherIsFinished = " + ivGatherIsFinished);
	if (ivPreviewFirst) {
		if (this.ivGatherIsFinished) {
			ivTheGatherer = null;
			/**
			 * Stop if the price plan's storage or transfer limit was exceeded.
			 */
			if (this.ivBackEnd.getPricePlan().exceededStrgOrTrnsfrHasTriggered()) {
				this.ivMisCnfgExceedStrgTrnsfr = true;
				this.ivPauseStop = 2; // final stop
				break;
			}
			else if (this.ivMisCnfgGthrngBuItems) {
				this.ivPauseStop = 2; // final stop
				break;
			}
			else {
				totalSelectedStatsForBuSet();
				if (ivPrgController != null) {
					synchronized (this) {
						// Short pause before the progress timer is suspended for the preview
						// window.
						try {wait(1200);}catch (Exception x) {}
					}
					ivPrgController.timerSuspend();
				}
				BJDNC.postWithPid(
         "openPreviewEvent", "BJBUWinEvent"
        );
				synchronized(this) {
					try {
						// The lock on this object is held here through run1(), but wait() releases
						// it. That lets wakeUpFromPreviewNotify() run, set the stage and notify.
						// Control then drops to the stage-15 check below.
						wait();
					}
					catch (Exception e) { }
				}
			}
		}
	}// if for ivPreviewFirst
	else {
		if (this.ivGatherIsFinished) {
			ivTheGatherer = null;
			if (this.isSupportTool()) {
				BJLogger.addLine("Skipping results of gathering: ivMisCnfgExceedStrgTrnsfr = "
				 + this.ivMisCnfgExceedStrgTrnsfr
				 + " ivMisCnfgGthrngBuItems = "
				 + this.ivMisCnfgGthrngBuItems
				);
			}
			else {
				this.ivMisCnfgExceedStrgTrnsfr = ivBackEnd.getPricePlan().exceededStrgOrTrnsfrHasTriggered();
				// The support tool skips both misconfiguration checks and always goes to stage 15.
				if (this.ivMisCnfgExceedStrgTrnsfr || this.ivMisCnfgGthrngBuItems) {
					BJLogger.addLine
					  ( "Misconfigured: stopping. ivMisCnfgExceedStrgTrnsfr = "
					  + this.ivMisCnfgExceedStrgTrnsfr
					  + " ivMisCnfgGthrngBuItems = "
					  + this.ivMisCnfgGthrngBuItems
					  );
					ivStatsEmailsFinished = false;
					ivStatsEmailThrd
					= new BJBUStatsAndEmail
						( this, ivPrgController
						, ivSessID, ivVerifyErrors
						, ivBackupSet.getName(), ivTimeStarted, ivBackEnd
						, this.ivGatherErrsForEmail
						, true /* misCnfg */
						);
					ivStatsEmailThrd.start();
					// The break leaves the switch before the stage-15 block. A misconfigured
					// session skips dispatch, revision deletes and verify, and only runs stats and
					// email with misCnfg true.
					this.ivCurrentBackupStage = ST_STATSANDEMAIL_N;
					break;
				}//end if we're miscfg for gather | exceed strg&xfr limit.
			}//end if we're real executable BJBUMaster that should skip net transactions.
			totalSelectedStatsForBuSet();
			ivCurrentBackupStage = ST_FRONT_GATHER_C;
		} // if gather has finished AT ALL.
	}

BJLogger.addTrace
  ("BJBUMaster", " ivCurrentBackupStage = " + ivCurrentBackupStage);
BJLogger.addTrace("BJBUMaster", " ivDispatcherStage = " + ivDispatcherStage);

	// Stage 15 has no case label of its own. It is handled here in the same pass that reaches it:
	// after gathering ends, or after the preview wait returns with ivCurrentBackupStage set to 15
	// by wakeUpFromPreviewNotify(). From here it moves on to 20, 30 or 40, or the pass stops.
	if (ivCurrentBackupStage == ST_FRONT_GATHER_C) {
		// Have we started dispatching (stage 1) or finished (2) ?
		if (ivDispatcherStage == 0) {
			/**
			 * If we are not syncing before gathering, we set up the
			 * back end here.
			 */
			if (!this.ivSyncB4Gather) {
				if (!setupBackEnd()) {
					BJLogger.addLine("Could not verify Destination in timerStep().");
					this.ivPauseStop = USERSTOP; // final stop
					// The break leaves the switch with a final stop, so no sub thread is started.
					break;
				}
			}
			// Launch the FileProcessor if we have items to DO
			if (this.ivNumToBackup > 0) {
				ivTheDispatcher
				  = new BJBUFilePrep
				    (this, 10, ivPrgController, ivSessID, this.ivBackEnd);
				ivTheDispatcher.start();
				ivDispatcherStage = 1;
				ivCurrentBackupStage = ST_BACKEND_DISPATCH_N;
			}
			else {
				/**
				 * No files to back up: go straight on to revision deletes
				 * (or to verification for the support tool).
				 */
				updateBUItemRoots();
				if (this.isSupportTool()) {
					this.ivRevDelsFinished = true; // so we always go to next state...
					this.ivVerifyIsFinished = false;
					this.ivVerifyThrd
					 = new BJBEVerifyFilesFullS3
					  ( this, ivPrgController, this.ivBackEnd
					  );
					this.ivVerifyThrd.start();
					this.ivCurrentBackupStage = ST_VERIFY_N;
				}//end if we're a BackupSupportTool and need to skip net trans.
				else {
					this.ivRevDelsFinished = false;
					this.ivRevDelThrd = new BJBURevsDeletes
					 ( this, ivPrgController, this.ivBackupSet.getBUItems()
					 , ivSessID, this.ivBackEnd
					 );

					this.ivRevDelThrd.start();

					this.ivCurrentBackupStage = ST_REV_DELETES_N;
				}
			}//end else number to backup is not GT 0.
		} // if ivDispatcherStage == 0
		else {
			// Dispatch already started or done. Stage 20 waits for ivDispatcherStage 2, and a
			// running BJBUFilePrep is woken to pick up items.
			this.ivCurrentBackupStage = ST_BACKEND_DISPATCH_N;
			/*
			 * If stage is 1 then uploading is running, wake up BJBUFilePrep.
			 */
			if (this.ivDispatcherStage == 1) {
				this.ivTheDispatcher.doWakeUpFromMaster();
			}
		} // if else for completed stage (ivDispatchStage == 0)
	}// if ivCurrentState == 15.
	break;

case ST_BACKEND_DISPATCH_N:
	/*
	 * ivDispatcherStage 2 means BJBUFilePrep has finished.
	 */
	if (ivDispatcherStage > 1) {
		ivCurrentBackupStage = ST_BACKEND_DISPATCH_C;
	}
	if (ivCurrentBackupStage == ST_BACKEND_DISPATCH_C) {
		if (this.isSupportTool()) {
			this.ivRevDelsFinished = true; // so we always go to next state...
			this.ivVerifyIsFinished = false;
			this.ivVerifyThrd
			 = new BJBEVerifyFilesFullS3
			  ( this, ivPrgController, this.ivBackEnd
			  );
			this.ivVerifyThrd.start();
			this.ivCurrentBackupStage = ST_VERIFY_N;
		}//end if support tool, skip revision deletes.
		else {
			this.ivRevDelsFinished = false;
			this.ivRevDelThrd =
			  new BJBURevsDeletes( this
			                    , ivPrgController
			                    , this.ivBackupSet.getBUItems()
			                    , ivSessID
			                    , this.ivBackEnd
			                    );
			this.ivRevDelThrd.start();

			this.ivCurrentBackupStage = ST_REV_DELETES_N;
		}//end else executable BackupsetMaster.
	}
break;

case ST_REV_DELETES_N:
	if (ivRevDelsFinished)
		ivCurrentBackupStage = ST_REV_DELETES_C;

	if (ivCurrentBackupStage == ST_REV_DELETES_C) {
		this.ivVerifyIsFinished = false;
		this.ivVerifyThrd
		 = new BJBEVerifyFilesFullS3( this, ivPrgController, this.ivBackEnd );
		this.ivVerifyThrd.start();

		this.ivCurrentBackupStage = ST_VERIFY_N;
	}
break;

case ST_VERIFY_N:
	if (ivVerifyIsFinished)
		ivCurrentBackupStage = ST_VERIFY_C;

	if (ivCurrentBackupStage == ST_VERIFY_C) {
		this.ivStatsEmailsFinished = false;
		this.ivStatsEmailThrd = new BJBUStatsAndEmail
		  (
		   this
		  ,ivPrgController
		  ,ivSessID // for Completed Stats item.
		  ,ivVerifyErrors // for items, errs
		  ,ivBackupSet.getName()
		  ,ivTimeStarted // For statistics
		  ,ivBackEnd
			,this.ivGatherErrsForEmail
			,false // isAlreadyDetectedMisCnfg
		  );
		this.ivStatsEmailThrd.start();

		this.ivCurrentBackupStage = ST_STATSANDEMAIL_N;
	}
break;

case ST_STATSANDEMAIL_N:
	if (ivStatsEmailsFinished)
		ivCurrentBackupStage = ST_STATSANDEMAIL_C;

	if (ivCurrentBackupStage == ST_STATSANDEMAIL_C) {
		// Stage 50 has no case. The final stop ends the run1() loop before another pass.
		this.ivCurrentBackupStage = 50; // Actually, finished
		this.ivPauseStop = USERSTOP; // final stop
	}
break;

default:
	BJLogger.addLine("timerStep() case: " + ivCurrentBackupStage + " DEFAULT CASE");
break;
}//end switch.

}//end private masterControl().

private
synchronized
void startGathering () {
ivTheGatherer = new BJBUGatherItems
  (this, ivPrgController, ivBackupSet, ivSessID, this.ivBackEnd.getPricePlan(), ivManualExecution);
ivTheGatherer.start();
ivCurrentBackupStage = ST_FRONT_GATHER_N;
}

private
void finishProcessing () {
// Only sub threads that have not finished get this final stop (3). Any value above 1 is a stop.
sendSubThreadPauseStop(ABORTSTOP); // Final Stop

ivTempDB = null;
BJBUTempDB.shutdownSharedInstance();

BJdbCatalogDB.sharedInstance().resetNextUnique();

// Write the ending session statistics to the catalog.
if (this.ivTimeFinished == null)
	ivTimeFinished = new Date();

try {
  // While the session row is written and journaling is stopped, ivPauseStop is 0, so
  // shouldStopThread() reports no stop. The finally block sets it back to 2.
  ivPauseStop = NORMAL;

	boolean lvRc = BJdbCatalogDB.sharedInstance().updateBackupSession
	  (
	   ivSessID
	  ,ivTimeFinished
	  ,ivNumFinished
	  ,ivBytesFinOrig
      ,ivBytesFinFinal
      ,(ivNumToBackup - ivNumFinished)
      ,(ivBytesToBackup - ivBytesFinOrig)
	  );

	if (!lvRc) {
		BJLogger.addLine
		   ("Final session statistics might not be saved to local catalog.");
	}
	BJLogger.addTrace
	  ("BJBUMaster"," ivJournalStoppingMode: " + ivJournalStoppingMode);
	BJdbCatalogDB.sharedInstance().jrnlStopForSession
	   (this, ivJournalStoppingMode);
}
catch (ObserverAbortException e) {
	BJLogger.addLine
	  ( "ObserverAbortException stopping Journaling in Master: "
	  + e.getMessage()
	  );
}//end catch abort during final jrnl update.
catch (IOException e) {
	BJLogger.addLine
	  ( "IOException stopping Journaling in Master: "
	  + e.getMessage()
	  );
}//end catch I/O during final jrnl update.
catch (SQLException e) {
	BJLogger.addLine
	  ( "SQLException stopping Journaling in Master: "
	  + e.getMessage()
	);
}//end catch SQL during final jrnl update.
finally {
	//release BackEnd controller here:
	if (ivBackEnd != null) {
		// In finally, so the back end is released even when journaling fails.
		ivBackEnd.goodByeSync();
		ivBackEnd = null;
	}
	ivPauseStop = USERSTOP; // final stop
}//end finally.

}//end finishProcessing().

private static final String [] FINISH_EVENTS =
{ "finishNoFAEvent"
, "finishQuitFAEvent"
, "finishSleepFAEvent"
, "finishRestartFAEvent"
, "finishShutDownFAEvent"
, "finishLogOutFAEvent"
};

private
void finalFinishSteps () {
 // these are for last update and save to disk
ivBackupSet.setLastExecTSDate(this.ivTimeFinished);
ivBackupSet.recalcNextExecTS();
boolean lvRC = BJSettingsDB.saveToDisk();
if (!lvRC) {
	BJLogger.addLine
		("Preferences could not be saved to disk.");
}
BJLogger.addLine
  ("Finished Processing.");
BJLogger.addLine (null);

/**
 * What is the finishAction to claim?
 */
int lvFinishAction = -1;
// Preview runs, user stops and the ignore flag all fall back to index 0, "finishNoFAEvent".
if (BJBackEndController.shouldIgnoreFinishAction || this.ivSkipFinishAction
 || this.ivPreviewFirst
) {
	lvFinishAction = 0;
}
else if (ivPrgController != null) {
	lvFinishAction = ivPrgController.getFinishAction();
}
// An out-of-range action also maps to 0. A value of 3 posts "finishRestartFAEvent".
if (lvFinishAction < 0 || lvFinishAction >= FINISH_EVENTS.length)
	lvFinishAction = 0;

String lvEvtName = FINISH_EVENTS [lvFinishAction];

// The display-prefs event replaces only the plain "no action" finish.
if ((lvFinishAction == 0) && BJBackEndController.shouldDisplayPrefs) {
	BJDNC.postWithPid
	( "finishDisplayPrefsFAEvent"
	, "BJBUWinEvent"
	);
}
else {
	BJDNC.postWithPid
	 (lvEvtName, "BJBUWinEvent");
}

}//end finalFinishSteps().

public
void handleUserPauseStop (int pNewValue) {
// ivUserStopInProgress keeps run1() polling until the sub threads have been told.
synchronized(this) {
  this.notifyAll();
	this.ivPauseStop = pNewValue;
	this.ivUserStopInProgress = true;
}
// Sent outside the monitor, so a sub thread can still call the synchronized callbacks while it
// handles the request.
this.sendSubThreadPauseStop(this.ivPauseStop);
// Any stop skips the finish action, so finalFinishSteps() posts event index 0.
if (this.ivPauseStop > PAUSE)
	this.ivSkipFinishAction = true;
synchronized(this) {
 this.notifyAll();
	this.ivUserStopInProgress = false;
}

}//end handleUserPauseStop().


private
void sendSubThreadPauseStop
  (int pNewValue) {
if (this.ivTheGatherer != null && !this.ivTheGatherer.getIvAmFinishedRun())
	this.ivTheGatherer.performPauseStop(pNewValue);

if (this.ivTheDispatcher != null && !this.ivTheDispatcher.getIvAmFinishedRun())
	this.ivTheDispatcher.performPauseStop(pNewValue);

if (this.ivRevDelThrd != null && !this.ivRevDelThrd.getIvAmFinishedRun()) 
	this.ivRevDelThrd.performPauseStop(pNewValue);

if (this.ivVerifyThrd != null && !this.ivVerifyThrd.getIvAmFinishedRun()) 
	this.ivVerifyThrd.performPauseStop(pNewValue);

if (this.ivStatsEmailThrd != null && !this.ivStatsEmailThrd.getIvAmFinishedRun()) 
	this.ivStatsEmailThrd.performPauseStop(pNewValue);
}//end sendSubThreadPauseStop().

public
synchronized
void incrementItemFinished (long prmBytesOrig, long prmBytesFinal) {

ivNumFinished++;
ivBytesFinOrig += prmBytesOrig;
ivBytesFinFinal += prmBytesFinal;

// Under a stored-size plan, the final (post-processing) bytes are also added to the prefs total.
if (BJBEPricePlan.isLimitedByStoredSize()) {
	if (BJSettingsDB.sharedPrefs() != null) {
		BJSettingsDB.sharedPrefs().incActualBytesFinal(prmBytesFinal);
	}
}//end if we are limited by storage capacity.

if (ivGatherIsFinished) {
}
if (this.ivShowInterface) {
		ivPrgController.setProcessingCounts
		(ivNumFinished, ivBytesFinOrig, ivBytesFinFinal);
}

}//end incrementItemFinished (long x long).

public
synchronized
int filesWaiting () {

  return (ivNumToBackup - ivNumFinished);
}//end filesWaiting().

public
synchronized
void incrementItemToBackup (long pBytes, int pNumScanned) {

ivNumToBackup++;
ivBytesToBackup += pBytes;
if (ivShowInterface)
	ivPrgController.setGatheringCounts(ivNumToBackup, ivBytesToBackup, pNumScanned);

// Each newly gathered item wakes a running BJBUFilePrep, so it can start on items before gathering
// ends.
if (this.ivDispatcherStage == 1
 && (this.ivTheDispatcher != null))
	this.ivTheDispatcher.doWakeUpFromMaster();

}//end incrementItemsToBackup().

/**
 * Called by the gatherer when gathering has completed.
 */
public
synchronized
void setGatherFinished
(int pNumScanned, String pGatherErrs, boolean pGatherDetectedMisconfig) {

// The order against the field writes does not matter: the woken master cannot resume until this
// synchronized method returns.
this.notifyAll();
this.ivGatherIsFinished = true;
this.ivGatherErrsForEmail = pGatherErrs;
this.ivMisCnfgGthrngBuItems = pGatherDetectedMisconfig;
if (this.ivShowInterface)
	ivPrgController.setGatheringFinished
	(ivNumToBackup, ivBytesToBackup, pNumScanned);
}//end setGatherFinished().

public
synchronized
void setDispatchFinished () {

// Roots are updated before ivDispatcherStage becomes 2, so the master never moves past dispatch
// with stale root IDs.
updateBUItemRoots(); // Obtain the rootId's of the items we back up.
this.notifyAll();
this.ivDispatcherStage = 2;
if (this.ivShowInterface) {
	ivPrgController.setProcessingFinished();
}

}//end setDispatchFinished().

private
void updateBUItemRoots () {
try {
  Vector<BJdbBUItem> lvBUItems = this.ivBackupSet.getBUItems();
  Iterator<BJdbBUItem> lvItmIterator = lvBUItems.iterator();
  while (lvItmIterator.hasNext()) {
    BJdbBUItem lvCurBUItemObj = lvItmIterator.next();

    // When TM aware, skip items deleted from the set.
    if (lvCurBUItemObj.getIsDeletedFromSet() && BJConfig.isTMAware()) {
			continue;
    }
    int lvCurRootId = lvCurBUItemObj.getRootFitUniqueId();

// Get rebased rootId from database
    int lvDBsRootId
    = BJdbCatalogDB.sharedInstance().ftchFitIdForBUItemRoot
    ( lvCurBUItemObj, this.ivBackupSet.getUniqueID(), false /* dbUpdateOk? */ );

    if (lvCurRootId != lvDBsRootId) {
      // A current root ID of 0 is replaced without a log line.
      if (lvCurRootId != 0) {
        BJLogger.addLine
          ( "updateBUItemRoots() " + lvCurBUItemObj.getFullPath()
          + " rootId different from local catalog.  Orig: " + lvCurRootId
          + " New: " + lvDBsRootId + " Resetting to new Id."
          );
      }
      // A catalog ID of 0 or less leaves the item's current ID in place.
      if (lvDBsRootId <= 0) {
        BJLogger.addLine
          ( "updateBUItemRoots() did not set new Id "
          + lvCurBUItemObj.getFullPath()
          + " Invalid Id returned: " + lvDBsRootId
          );
      }
      else {
        lvCurBUItemObj.setRootFitUniqueId(lvDBsRootId);
        // Prefs are saved after each changed item, not once at the end.
        boolean lvRC = com.bj5.localsettings.BJSettingsDB.saveToDisk();
        if (!lvRC) {
          BJLogger.addLine("Preferences could not be saved to disk.");
        }
      }
    }//end if root IDs differ.

  }//end loop across items.
}//end try.
catch (Exception x) {
  BJLogger.addLine("Master caught exception in updateBUItemRoots(): " + x.getMessage());
}

}//end updateBUItemRoots().

/**
 * Called by BJBURevsDeletes when it is done.
 */
public synchronized
  void setRevDelFinished () {
this.notifyAll();
this.ivRevDelsFinished = true;
}//end setRevDelFinished().

public
synchronized
  void setVerifyFinished (boolean pVerifyErrs, String pErrLog) {
this.notifyAll();
this.ivVerifyErrors = pVerifyErrs;
this.ivVerifyIsFinished = true;
}//end setVerifyFinished().

public
synchronized
  void setStatsEmailFinished (Date pFinishTime) {
this.ivTimeFinished = pFinishTime;
this.ivStatsEmailsFinished = true;
this.notifyAll();
}//end setStatsEmailFinished().

/**
 * Creates the back end controller, says hello, starts journaling and
 * records the backup session in the catalog.
 */
private boolean setupBackEnd () {
	// The support tool refuses a sync code of 1 or less, since it becomes the session ID.
	if (this.isSupportTool() && this.ivSessID <= 1) {
		throw new IllegalStateException
		  ("Detected bad sync code: " + this.ivSessID);
	}

	// Action type 0 is used for preview and 1 for backup. wakeUpFromPreviewNotify() later converts
	// a preview back end to backup.
	if (this.ivPreviewFirst)
		this.ivBackEnd
		 = new com.bj5.sess.backend.BJBackEndController
		    ( BJBackEndController.TYPE_PREVIEW
		    , this.ivBackupSet.getName()
		    , this
		    , false
		    , (this.ivShowInterface && this.ivManualExecution)
		    );
	else
		this.ivBackEnd
		 = new com.bj5.sess.backend.BJBackEndController
		    ( BJBackEndController.TYPE_BACKUP
		    , this.ivBackupSet.getName()
		    , this
		    , !this.ivManualExecution
		    , (this.ivShowInterface && this.ivManualExecution)
		    );
  // A forced rebuild makes the back end fail instead of rebuilding.
  this.ivBackEnd.setFailOnRebuild(this.ivForcedRebuild);
  // If hello fails, no journaling is started and no session row is inserted.
  if (!this.ivBackEnd.hello()) return false;

try {
  BJdbCatalogDB.sharedInstance().jrnlStartForSession
    (this, this.ivBackEnd.connectedSyncServer(), this.ivBackEnd.logsDirOnSyncServer());
}//end try to start journaling.
catch (ObserverAbortException oae) {
	BJLogger.addLine
	  (   "ObserverAbortException setting up Master for Journaling: "
	    + oae.getMessage()
	  );
	return false;
}
catch (IOException ioe) {
 BJLogger.addLine
   ( "IOException setting up Master for Journaling: " + ioe.getMessage() );
 return false;
}
catch (SQLException sqle) {
 BJLogger.addLine
   ( "SQLException setting up Master for Journaling: " + sqle.getMessage() );
 return false;
}


// The session row is inserted only after journaling has started.
if (!BJdbCatalogDB.sharedInstance().insertBackupSession
    (this, this.ivSessID, this.ivBackupSet.getUniqueID(), this.ivTimeStarted)) {
  return false;
}//end Problem creating the BUSession record.

return true;
}//end setupBackEnd().

/**
 * Hint codes:
 * 0 none
 * 1 pause
 * 2 or more stop
 */
private synchronized

boolean shouldStopThread () {
// ivPauseStop 0 means go on, above 1 means stop, and 1 means pause. On a pause the caller blocks
// until another value is set, and an interrupt counts as a stop. setStatus() and
// prepareForProgress() call this, so a sub thread reporting progress is paused here too.
if (this.ivPauseStop == NORMAL)
	return false;
else if (this.ivPauseStop > PAUSE)
	return true;

try {
	while (this.ivPauseStop == PAUSE) {
		// wait() releases the monitor, so handleUserPauseStop() and wakeUpFromPreviewNotify() can
		// change ivPauseStop meanwhile.
		this.wait();
	}
	if (this.ivPauseStop == NORMAL) {
		BJLogger.addLine("Master Continuing after sleeping.");
		return false;
	}
	else if (this.ivPauseStop > PAUSE) {
		BJLogger.addLine("Master Stopping after sleeping.");
		return true;
	}
}
catch(InterruptedException x) {
	return true;
}
BJLogger.addLine(
  "Master hit bottom in shouldStopThread() (should never happen).");

return true;

}//end shouldStopThread().

/**
 * Set status and progress shown to the user.
 */
public
boolean setStatus (String pText, double pPercent) {

if (this.ivShowInterface) {
	ivPrgController.setMainStatus(pText);
	ProgressIndicator lvProgBar = this.ivPrgController.overallProgressIndicator();
	if (lvProgBar != null)
  	lvProgBar.setDoubleValue(pPercent);
} //end if a status should be shown.

// The pause/stop answer is returned, so a caller blocks while paused and learns of a stop.
return this.shouldStopThread();

}//end setStatus().

/**
 * Switch the overall progress bar between indeterminate and
 * determinate behavior, and show the given status text.
 */
public
boolean prepareForProgress (boolean pIndtrmnt, String pText) {

if (this.ivShowInterface) {
	ivPrgController.setMainStatus(pText);
	ProgressIndicator lvProgBar = this.ivPrgController.overallProgressIndicator();
	if (lvProgBar != null) {
		if (pIndtrmnt) {
			lvProgBar.setIndeterminate(true);
			lvProgBar.setUsesThreadedAnimation(true);
		}
		else {
			lvProgBar.setIndeterminate(false);
			lvProgBar.setUsesThreadedAnimation(false);
			lvProgBar.setDoubleValue( 0.0d );
			// Determinate mode runs from 0.0 to 1.0, so callers pass fractions.
			lvProgBar.setMaxValue( 1.0d );
			lvProgBar.setMinValue( 0.0d );
		}//end else in determinate mode.
	}//end if we can play with the progress bar.
} //end if a status should be shown.

// Same pause/stop behavior as setStatus().
return this.shouldStopThread();

}//end prepareForProgress().

public
int getIvCurrentBackupStage () {
  // Read without the lock, so another thread may see a slightly old stage.
  return ivCurrentBackupStage;
}

public
synchronized
int getIvNumToBackup () {
  return ivNumToBackup;
}
public
synchronized
int getIvNumFinished () {
  return ivNumFinished;
}

public
ArrayList<BJBUHitPath> getHitFolderPathArray () {
  return ivHitFolderPathArray;
}

public
ArrayList<BJBUHitPath> getHitFilePathArray () {
  return ivHitFilePathArray;
}

public
synchronized
void wakeUpFromPreviewNotify (boolean pContinue) {
this.notifyAll();
if (!pContinue) {
	this.ivPauseStop = USERSTOP;
}
else {
	this.ivPrgController.setProcessTitle(ivBackupSet.getName() + " -- Backup");
	// Clearing ivPreviewFirst lets finalFinishSteps() honor the user's finish action for the
	// backup that follows.
	this.ivPreviewFirst = false;
	// and now set Backend to BU mode
	if (this.ivBackEnd != null) {
		if (!this.ivBackEnd.convertPreviewToBackupActionType()) {
			this.ivPauseStop = USERSTOP;
			return;
		}
		this.ivCurrentBackupStage = ST_FRONT_GATHER_C;
		if (this.ivPrgController != null)
			ivPrgController.timerRelease();
	}//end if we have a valid BackEnd.
	else {
		// Without a back end the backup cannot go on, so this is a final stop.
		this.ivPauseStop = USERSTOP;
		return;
	}
}//end if else user approved backup after preview.
}//end wakeUpFromPreviewNotify().

private
void totalSelectedStatsForBuSet () {
BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
if (lvPrefs == null) {
	BJLogger.addLine
	 ("Selected Data could not be totaled in totalSelectedGBsForBuSet() due to null Prefs item.");
	return;
}
long lvTotalBytes = 0l;
int lvTotalFiles = 0;
int lvTotalFolders = 0;
Iterator lvSetIterator
  = BJSettingsDB.sharedInstance().getAllBUSets().iterator();
while (lvSetIterator.hasNext()) {
	BJdbBackupSet lvBackupSet = (BJdbBackupSet)lvSetIterator.next();
	// A null set or item ends its loop. It is not skipped.
	if (lvBackupSet == null)
		break;
	Vector<BJdbBUItem> lvAllItemsForSet = lvBackupSet.getBUItems();
	if (BJConfig.isContinuum()) {
		try {
			lvAllItemsForSet
			  = BJContinuumBuSetFuncs.cleanItemsForBackup
			    ( lvAllItemsForSet
		      );
		}
		catch (Exception e) {
	 		BJLogger.addLine
	 		("Caught exception in totalSelectedGBsForBuSet().  See console.log for details.");
	 		System.out.println
	    ("Caught exception in totalSelectedGBsForBuSet(): " + e.getMessage());
		}
	}//end if continuum, clean the item list of each set.
	Iterator<BJdbBUItem> lvItemIterator = lvAllItemsForSet.iterator();
	while (lvItemIterator.hasNext()) {
		BJdbBUItem lvBuItem = lvItemIterator.next();
		if (lvBuItem == null) {
			break;
		}
		lvTotalBytes += lvBuItem.getScanTtlBytes();
		lvTotalFiles += lvBuItem.getScanTtlFiles();
		lvTotalFolders += lvBuItem.getScanTtlFolders();
	}//end loop across items in WS.
}//end loop across WS.

// This is 1,073,741,824 bytes. The int product fits without overflow.
final double GB_FACTOR = 1024 * 1024 * 1024;

double lvSlctd = lvTotalBytes / GB_FACTOR;
// A non-empty selection is never shown as 0 GB. For example, 500,000 bytes is about 0.00047 GB and
// becomes 0.001. Zero bytes stays 0.
if (lvSlctd > 0.0 && lvSlctd < 0.001)
  lvSlctd = 0.001;
lvPrefs.setStrgSlctd( lvSlctd );
lvPrefs.setSlctdBytes(lvTotalBytes);
lvPrefs.setSlctdNumFiles(lvTotalFiles);
lvPrefs.setSlctdNumFolders(lvTotalFolders);

}//end totalSelectedStatsForBuSet().

/**
 * Nulls every reference, so it must be the last thing the thread does.
 */
private
void cleanUpInstance () {

this.ivTimeStarted = null;
this.ivTimeFinished = null;

ivTheDispatcher = null;
ivTheGatherer = null;
ivBackupSet = null;

ivTempDB = null;

ivBackEnd = null;
ivPrefsRec = null;

ivHitFolderPathArray = null;
ivHitFilePathArray = null;

ivRevDelThrd = null;
ivVerifyThrd = null;
ivStatsEmailThrd = null;
ivPrgController = null;
ivByteFormatter = null;

}//end cleanUpInstance().
}//end public class BJBUMaster extends Thread.
