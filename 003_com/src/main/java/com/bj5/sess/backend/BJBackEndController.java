package com.bj5.sess.backend;

import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.AppUtil;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.CoreException;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.tornetia.syncing.ObserverAbortException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

/**
 * Implements BJBJCommLostObserver. Each instance serves one session: hello runs at most once, and
 * goodByeSync releases the server, prefs and observer references, so a new instance is needed for
 * each session.
 */
public class BJBackEndController implements BJBJCommLostObserver {

	private boolean allowPassphraseAlert = true;

	/**
	 * Static, so the value is shared by every controller. goodByeSync sets it from
	 * forcePassphraseTest.
	 */
	public static volatile boolean shouldIgnoreFinishAction = false;
	public static volatile boolean shouldDisplayPrefs = false;

	public static final int TYPE_PREVIEW			= 0;	//	ALL Preview Operations
	public static final int TYPE_BACKUP				= 1;	//	ALL Backup Operations
	public static final int TYPE_RECOVER			= 2;	//	ALL Recover Operations
	public static final int TYPE_DELDATE			= 3;
	public static final int TYPE_DELIMMED			= 4;
	public static final int TYPE_REBUILD			= 5;
	public static final int TYPE_VERIFY				= 6;
	public static final int TYPE_LIGHTWEIGHT		= 8;	//	LightWeight backup type
	public static final String SYNC_NULL_STREAM_ERROR = "NULL_INPUT";
	// Constants for DB Remote Backups
	private static final String DBBU_DB_LOCAL		= "Database.data";
	private static final String DBBU_DB_NEW			= "dbnew.gz";
	private static final String DBBU_DB_GOLD		= "dbnewGOLD.gz";
	private static final String DBBU_DB_FINAL		= "db.gz";
	private static final String DBBU_DB_OLD			= "dbold.gz";
	private static final String DBBU_SCR_LOCAL		= "Database.script";
	private static final String DBBU_SCR_NEW		= "scrnew.gz";
	private static final String DBBU_SCR_GOLD		= "scrnewGOLD.gz";
	private static final String DBBU_SCR_FINAL		= "scr.gz";
	private static final String DBBU_SCR_OLD		= "scrold.gz";
	private static final String DBBU173_LCL_DB		= "Catalog.data";
	private static final String DBBU173_LCL_SCR		= "Catalog.script";
	private static final String DBBU173_LCL_PRP		= "Catalog.properties";
	private static final String DBBU173_NEW			= "cat.z";
	private static final String DBBU173_GOLD		= "catnewGOLD.z";
	private static final String DBBU173_FINAL		= "cat.z";
	private static final String DBBU173_OLD			= "catold.z";
	//	Constants for Sync Remote Backups
	private static final String SYNC_SYNC_DIR		= "Sync/";
	private static final String SYNC_SYNC_CODE		= "code";
	private static final String SYNC_SYNC_USER		= "user";
	private static final String SYNC_SYNC_WRITABLE	= "writeAtSetup";
	private static final String SYNC_DBLOG_DIR		= "DBLogs/";
	private static final String SYNC_DBLOGSOLD_DIR	= "DBLogsOld/";
	private static final String SYNC_DBBU_DIR		= "DBBackups/";
	private static final String SYNC_SETTINGS_DIR	= "settings/";
	private static final String SYNC_SETTINGS_FILENAME = "settingsbu";
	private static final String SYNC_CRYPTO_DIR		= "crypto/";
	private static final String SYNC_CRYPTO_HASH	= "hash";
	private static final String SYNC_CRYPTO_HINT	= "hint";
	private static final String FILE_FILESTORE_DIR	= "FileStorage/";
	public static final String FILE_TODELETE_DIR	= "VerifyErrors/";
	//	Constants for Files on the SyncServer
	private static final int MAX_FILES_PER_DIR		= 500;
	/** Number of milliseconds in 2 hours */
	private	static final long TWOHRS_IN_MILLIS		= (long) (2.0 * 3600.0 * 1000.0);
	private int ivActionType;
	private String ivActionOrigin = "";
	private String ivSessionName;
	private BJHttpPOSTer ivHttper;

	private BJSyncServerInfo ivSyncInfo = null;
	private BJdbPrefs ivPrefsRec = null;
	private BJProtocolInterface ivSyncServer;
	private OutputStream ivDBLogStream;
	private int ivDBLogCurNum;
	private BJNetThreadObserver ivNetObsrvr;		//	For Progress Dialog, etc.
	private String ivDBHostOrIP;
	private int ivThisSyncCode;
	private boolean ivUnattended;
	private boolean ivDisplayDialogs;
	private boolean ivUserStopped = false;
	private boolean ivShouldDeleteUSERFileOnFinish = false;
	private boolean ivShouldCloseSessionOnFinish = false;
	/**
	 * SimpleDateFormat is not thread-safe, so use this instance from one thread at a time.
	 */
	private SimpleDateFormat ivDBTimeStampFrmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	//	Only true if this is a normal Sync that normally increments the SyncCode.
	private boolean normalSyncOnFinish;
	private boolean ivShouldIncrementSyncOnFinish;
	private boolean forcePassphraseTest;
	//	File SyncServer support objects
	private BJProtocolInterface ivFSSrvrPrtcl;
	private BJFSRCNEWInfo ivFSRCNEWInfo = null;
	private int ivFSRCNEWCountFiles = 0;
	private int ivFSRCNEWCountDirs = 1;
	private String ivFSRCCurrSessDirPrefix;
	private String ivFSRCCurrSessDirName = null;
	private BJFSRCMapItem[] ivFSRCMap = null;
	private int ivFSRCCurrentServer;
	private int ivFSRCVrfyAftDateCode;
	private boolean ivFSRCVrfyPartialOnly = false;
	private int ivFSRCVrfyNewStatus;
	private boolean ivFSRCVrfyDidAttempt = false;
	private String ivDVDRestoreFTPPrefixSync = "";
	private String ivDVDRestoreFTPPrefixFiles = "";
	private boolean ivDVDRestoreIsActive = false;
	private BJBEPricePlan ivPricePlan = null;
	private boolean ivNewVrsnAvail = false;
	private boolean ivDontResumeUploads = false;
	//	Whether we were able to communicate during the last session.
	private boolean ivPossibleConnErrors = false;
	
	private String ivHashOnServer = null;
	private String ivHintOnServer = null;
	private volatile boolean didHello, didHelloOK;
	private boolean ivFailOnRebuild;
	private volatile boolean allowExceptions;

	public BJNetThreadObserver getObserver() {
		return ivNetObsrvr;
	}
	public boolean possibleErrors() {
		return ivPossibleConnErrors;
	}

	public BJBackEndController(int pActionType, String pSessName, BJNetThreadObserver pObsrvr, boolean pUnattended, boolean pDispDlgs) {

		// Every wait and retry loop reports through the observer and checks it for a user stop, so
		// a null observer is refused here.
		if (pObsrvr == null) {
			throw new IllegalArgumentException("BJNetThreadObserver can not be null");
		}
		ivActionType = pActionType;
		ivSessionName = pSessName;
		ivNetObsrvr = pObsrvr;
		ivUnattended = pUnattended;
		ivDisplayDialogs = pDispDlgs;
		// A support tool session does not raise the SyncCode on finish unless
		// setFailOnRebuild(true) turns it back on.
		if (isSupportTool()) {
			normalSyncOnFinish = false;
		} else {
			normalSyncOnFinish = true;
		}
		ivPrefsRec = BJSettingsDB.sharedPrefs();
		ivDBHostOrIP = ivPrefsRec.getAccHost();
		ivDVDRestoreFTPPrefixSync =
		  "/Users/sampleuser/BJX_StorageBin/" + ivPrefsRec.getAccAcctID() + "_" + ivPrefsRec.getAccCompID();
		ivDVDRestoreFTPPrefixFiles =
		  "/Users/sampleuser/BJX_StorageBin/" + ivPrefsRec.getAccAcctID() + "_" + ivPrefsRec.getAccCompID();
		ivThisSyncCode = ivPrefsRec.getSyncCode();
		
		String CGI_BASEPATH = BJConfig.config().findUserOrConfigString("cgiBasePath", "MISSING");
		BJLogger.addTrace("CGI", "ivDBHostOrIP: " + ivDBHostOrIP);
		BJLogger.addTrace("CGI", "cgiBasePath: " + CGI_BASEPATH);
		
		//	Always use port 443.
		ivHttper = BJHttpPOSTer.newInstance(ivDBHostOrIP, 443, CGI_BASEPATH, ivPrefsRec);
		
		// Set to true for every instance, whatever the action type.
		ivDontResumeUploads = true;
		
		BJLogger.addTrace("cgi.raw", "HttpPOSTer type: " + ivHttper.getClass().getName());

	}

	private boolean isSupportTool() {
		return CoreBridge.getIsSupportTool();
	}

	private int runCriticalAlert(String title, String message, String defaultButton,
			String alternateButton, String otherButton)
	{
		return CoreBridge.coreAlerter().runCriticalAlert(title, message, defaultButton, alternateButton, otherButton);
	}
	
	//	= = = = = = = = = =
	//	M A I N   H E L L O
	//	= = = = = = = = = =

	public void setFailOnRebuild(boolean isRebuild) {
		ivFailOnRebuild = isRebuild;
		// Passing false leaves normalSyncOnFinish as it was; only true changes it.
		if (isRebuild) {
			normalSyncOnFinish = true;
		}
	}

	public boolean helloCalled() {
		return didHello;
	}
	public boolean helloCalledOK() {
		return didHelloOK;
	}
	
	/** Ignores its arguments and calls hello(), which returns false on ANY exception */
	public boolean hello(boolean pRebuildOnNoSync, boolean pDoDBLogStrm) {
		return hello();
	}
	
	public boolean hello() {
		try {
			return helloAllowingExceptions(false);
		} catch (CoreException e) {
			helloCaughtUnexpected(e);
		}
		return false;
	}
	
	/**
	 * Attempt initialize interaction with sync server. Runs only once; later calls return the first result.
	 * Throws CoreException only if allowConnectExceptions is true.
	 */
	public boolean helloAllowingExceptions(boolean allowConnectExceptions) throws CoreException {
		// didHello is set in finally, so even a thrown or caught failure counts as the one
		// attempt. Later calls return didHelloOK without connecting again.
		if (false == didHello) {
			allowExceptions = allowConnectExceptions;
			try {
				didHelloOK = this.hello1();
			} catch (ThreadDeath d) {
				throw d;
			} catch (CoreException e) {
				// When this rethrows, didHelloOK keeps its earlier value, which is false on a
				// first call.
				if (allowConnectExceptions) { throw e; }
				helloCaughtUnexpected(e);
			} catch (Throwable e) {
				helloCaughtUnexpected(e);
			} finally {
				didHello = true; // assume we caught all exceptions
			}
		}
		return didHelloOK;
	}
	
	private void helloCaughtUnexpected(Throwable e) {
		didHelloOK = false;
		BJLogger.addFullException(e, "Caught unexpected exception during hello");
	}
	
	private boolean hello1() throws CoreException {
		shouldDisplayPrefs = false;
		if (!this.helloPingRemote(this.ivDBHostOrIP)) {
			utilCoreErrorHandler("Connection Error", "Could not establish a connection to remote storage servers.", false);
			return false;
		}
		String lvVldtRslt = helloValidateAcctGetVersion();
		if (lvVldtRslt == null) {
			utilCoreErrorHandler("Validate Error", "Unexpected null response from helloValidateAcctGetVersion().", false);
			return false;
		}
		if (!lvVldtRslt.equals("OK")) {
			utilCoreErrorHandler("Validate Error", "Account Validation Failed.  Reason: " + lvVldtRslt, true);
			return false;
		}
		if (!helloConnectToSyncServer()) {
			utilCoreErrorHandler("Verify Error", "User Verification Failed.", true);
			return false;
		}
		if (!helloSetUSERfile2()) {
			String msg = "Setting up Session Failed.  See log for details.";
			utilCoreErrorHandler("Session Error", msg, true, false);
			return false;
		}
		// Set only after the USER file was written, so goodbye deletes only a file this session
		// created.
		ivShouldDeleteUSERFileOnFinish = true;
		if (!helloProtectUserSettings()) {
			utilCoreErrorHandler("Settings Error", "Setting up User Settings Failed.", true);
			return false;
		}
		String lvGoldMsg = "Synchronization Cleanup Failed.  Reason: ";
		boolean lvGoldError = false;
		//	Backup prevously terminated and never started again.
		if (ivSyncServer.doesFileExist(syncPath(SYNC_DBBU_DIR), DBBU173_GOLD)) {
			BJLogger.addLine("Previous Synchronization files exist.  Performing clean-up.");
			if (!buDBPrepForNewBU(false)) {
				lvGoldMsg += " Unexpected error in clean-up process.";
				lvGoldError = true;
			}
		} else {
			//	It is NOT an error if file doesn't exist.
			//	It IS an error if the file doesn't exist but we don't find out that it doesn't.
			if (ivSyncServer.getLastCmdResult() == 2) {	//	2: file not found
				// Success.  The GOLD file doesn't exist, which is normal.
			} else {
				lvGoldMsg += "ivSyncServer.doesFileExist() in hello() reported false but didn't report FileNotFound condition: " + DBBU173_GOLD;
				lvGoldError = true;
			}
		}
		if (lvGoldError) {
			this.utilCoreErrorHandler("Synchronization Error", lvGoldMsg, true);
			return false;
		}
		if (!this.helloTryEarlyChangeover()) { return false; }
		boolean mustRebuild = (ivActionType == BJBackEndController.TYPE_REBUILD);
		String lvSyncRslt = helloCheckInSync();
		if (lvSyncRslt == null) {
			utilCoreErrorHandler("Synchronization Error", "Unexpected null response from helloCheckInSync().", false);
			return false;
		}
		if (!lvSyncRslt.equals("OK")) {
			if (lvSyncRslt.equals("REBUILD")) {
				if (ivActionType != BJBackEndController.TYPE_REBUILD) {
					BJLogger.addLine(
					  "Your Synchronization does not match the remote storage servers.  Your File List will be Rebuilt automatically.");
				}
				mustRebuild = true;
			} else {
				utilCoreErrorHandler("Synchronization Error", "Synchronization Check Failed.  Reason: " + lvSyncRslt, true);
				return false;
			}
		}
		if (!helloOpenSession()) {
			utilCoreErrorHandler("Open Session Error", "Open Session Failed.", false);
			return false;
		}
		// Set only after the session opened, so goodbye never closes a session that was not
		// opened.
		ivShouldCloseSessionOnFinish = true;
		boolean testRebuild = false;
		// The forced rebuild applies only in the test phase, for backups with SyncCode above 3,
		// and never when rebuilds are forbidden.
		if (	//	Forced in BJC no default rebuild
				BJConstants.bjkInTestPhase &&
				!this.ivFailOnRebuild &&
				this.ivThisSyncCode > 3 &&
				this.ivActionType == BJBackEndController.TYPE_BACKUP) {
			BJLogger.addLine(" -- Forced Catalog Rebuild in place during test phase.");
			BJLogger.addLine("     Incoming mustRebuild: " + mustRebuild);
			testRebuild = true;
		}
		BJLogger.addTrace("BJBackEnd", "in hello() ivFailOnRebuild: " + this.ivFailOnRebuild + ", mustRebuild: " + mustRebuild + ", testRebuild: " + testRebuild);
		if (mustRebuild | testRebuild) {
			String title = "Rebuild Error";
			// If rebuilds are forbidden, any need to rebuild fails hello instead of changing the
			// catalog.
			if (this.ivFailOnRebuild) {
				utilCoreErrorHandler(title,
						"Rebuild forbidden, but state is mustRebuild: " + mustRebuild + ", testRebuild: " + testRebuild, false);
				return false;
			}
			String msg = "Could not Rebuild File List to match Synchronization of remote storage servers.";
			try {
				if (!BJdbCatalogDB.sharedInstance().jrnlPerformRebuild(
						ivNetObsrvr, connectedSyncServer(), logsDirOnSyncServer(), ivThisSyncCode)) {
					utilCoreErrorHandler(title, msg, true);
					return false; 
				}
				BJLogger.addTrace("rebuild", "After rebuild: " + BJdbCatalogDB.sharedInstance());
			} catch (ObserverAbortException e) {
				ivUserStopped = true;
				e.printStackTrace();
				msg += "  ObserverAbortException: " + e.getLocalizedMessage();
				this.utilCoreErrorHandler(title, msg, true);
				return false; 
			} catch (SyncFailedException e) {
				this.utilCaughtException(e, false, title, msg);
				return false;
			} catch (IOException e) {
				this.utilCaughtException(e, true, title, msg);
				return false;
			} catch (SQLException e) {
				this.utilCaughtException(e, true, title, msg);
				return false;
			}
		}

		if (!helloGetStrgPlan()) {
			utilCoreErrorHandler("Open Session Error", "Open Session Failed.", false);
			return false;
		}

		//	Set new syncCode if crashedLastSession is on
		if (AppUtil.getCrashedLastSession()) {
			ivThisSyncCode++;
			if (!ssSyncCodeSetNew(ivThisSyncCode)) {
				utilCoreErrorHandler("Sync Code Error", "Could not set new SyncCode in hello() to " + ivThisSyncCode, true);
				return false;
			}
			ivPrefsRec.setSyncCode(ivThisSyncCode);
			if (!BJSettingsDB.saveToDisk()) {
				utilCoreErrorHandler("Sync Code Error",
						"Preferences for new SyncCode could not be saved to disk in hello().", false);
				return false;
			}
			if (!BJdbCatalogDB.sharedInstance().updateSyncCode()) {
				utilCoreErrorHandler("Sync Code Error",
						"Could not set local Catalog's new SyncCode in hello() to " + ivThisSyncCode, false);
				return false;
			}
			AppUtil.setCrashedLastSession(false);
		}
		// Set only at the end of a successful hello. A hello that fails earlier leaves this false,
		// so goodbye does not raise the SyncCode.
		ivShouldIncrementSyncOnFinish = normalSyncOnFinish;
		if (ivActionType == TYPE_BACKUP) {
			if (!fsFSRCNEWConfirm()) {
				ivPossibleConnErrors = true;
				return false;
			}
		}
		return true;
	}

	//	= = = = = = = = = = =
	//	M A I N   G O O D B Y E
	//	= = = = = = = = = = =

	/**
	 * Does nothing unless hello() has been called.
	 */
	public void goodByeSync() {
		if (helloCalled()) {
			// Cleared first so helloCalledOK reports false after goodbye. didHello stays true, so
			// hello cannot run again on this instance.
			didHelloOK = false;
			try {
				this.goodByeSync1();
			} catch (ThreadDeath d) {
				throw d;
			} catch (Throwable t) {
				BJLogger.addFullException(t, "Caught unhandled exception in goodByeSync()");
			}
		}
	}

	private void goodByeSync1() {
		if (ivNetObsrvr != null) ivNetObsrvr.prepareForProgress(true, "Closing Session");
		fsFSRCNEWGoodBye();
		if (!ssDBLogStrmClose()) {
		}
		try {
			if (ivSyncServer == null) {
				return;
			}
			if (ivShouldIncrementSyncOnFinish) {
				// A DVD restore raises the code by 10 instead of 1. For example, 41 becomes 51
				// rather than 42.
				int lvNewSyncCode = ivThisSyncCode + (ivDVDRestoreIsActive ? 10 : 1);
				// The server is updated before prefs and catalog. If the server update fails, the
				// local code keeps its old value.
				if (!ssSyncCodeSetNew(lvNewSyncCode)) {
					ivPossibleConnErrors = true;
					BJLogger.addLine("Could not set new SyncCode in goodByeSync() to " + lvNewSyncCode);
				} else {
					ivPrefsRec.setSyncCode(lvNewSyncCode);
					if (!BJSettingsDB.saveToDisk()) {
						BJLogger.addLine("Preferences could not be saved to disk in goodByeSync().");
					}
					if (!BJdbCatalogDB.sharedInstance().updateSyncCode()) {
						BJLogger.addLine("Could not set local Catalog's new SyncCode in goodByeSync() to " + lvNewSyncCode);
						ivPossibleConnErrors = true;
						return;
					}
					if (goodByeShouldBackupDB(100)) {
						goodByeBackupDBMasterControl173();
					}
				}
			}
			if (goodByeRecalcStats()) {
				if (ivShouldCloseSessionOnFinish && !goodByeCloseSession()) {
					ivPossibleConnErrors = true;
					BJLogger.addLine("Could not Close Session in goodByeSync().");
				}
			}
			if (ivShouldDeleteUSERFileOnFinish) {
				if (!ivSyncServer.deleteFile(syncRoot() + SYNC_SYNC_DIR, SYNC_SYNC_USER)) {
					BJLogger.addLine("Could not delete user file in goodByeSync().  This will cause error on next session. ");
					ivPossibleConnErrors = true;
				}
			}
			goodByeDisconnectFromSyncServer();
			// Static flags are set for whatever acts after this session ends.
			shouldIgnoreFinishAction = forcePassphraseTest;
			shouldDisplayPrefs = false;

			if (allowPassphraseAlert && forcePassphraseTest)
				utilRunPassphraseAlert();
		} finally {
			// These references are always released, even on an early return or an exception. Any
			// later call that needs the server, prefs or observer will fail.
			ivHttper = null;
			ivSyncInfo = null;
			ivPrefsRec = null;
			ivSyncServer = null;
			ivDBLogStream = null;
			ivNetObsrvr = null;
			ivPricePlan = null;
		}
	}
	
	public boolean convertPreviewToBackupActionType() {
		try {
			if (!fsFSRCNEWConfirm()) {
				ivPossibleConnErrors = true;
				return false;
			}
			// The action type changes only after the FSRCNEW confirmation succeeds. On failure the
			// session stays a preview.
			ivActionType = TYPE_BACKUP;
		} catch (CoreException shouldntHappen) {
			BJLogger.addFullException(shouldntHappen, "Unexpected exception in convertPreviewToBackupActionType");
			ivPossibleConnErrors = true;
			return false;
		}
		return true;
	}

	/**
	 * Each minute is four 15-second waits, with a stop check before each one. For example, 10
	 * minutes means up to 40 checks. Returns true after the full wait so the caller retries, and
	 * false if the user stopped.
	 */
	private synchronized boolean allSystemsWaitForReconnect(int pMinutes, String pText) {
		int lvWaitMinutes = pMinutes;
		String lvMsg = pText + "  Will re-try in " + lvWaitMinutes + " minute(s).";
		BJLogger.addLine(lvMsg);
		while (lvWaitMinutes > 0) {
			String lvMsgMin = pText + "  Will re-try in " + lvWaitMinutes + " minute(s).";
			if (ivNetObsrvr.prepareForProgress(true, lvMsgMin)) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try {
				// wait() needs this object's monitor, which the synchronized method holds. An
				// interrupt only ends this 15-second slice early.
				wait(15000);
			} catch (InterruptedException e) {
				//	Ignored.
			}
			if (ivNetObsrvr.prepareForProgress(true, lvMsgMin)) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try {
				wait(15000);
			} catch (InterruptedException e) {
				//	Ignored.
			}
			if (ivNetObsrvr.prepareForProgress(true, lvMsgMin)) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try {
				wait(15000);
			} catch (InterruptedException e) {
				//	Ignored.
			}
			if (ivNetObsrvr.prepareForProgress(true, lvMsgMin)) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try {
				wait(15000);
			} catch (InterruptedException e) {
				//	Ignored.
			}
			lvWaitMinutes--;
		}
		return true;
	}
	
	public boolean commLostDidUserStop(String pMsg) {
		// A true result from prepareForProgress means the user asked to stop.
		if (ivNetObsrvr.prepareForProgress(true, pMsg)) {
			ivUserStopped = true;
			return true;
		}
		return false;
	}
	
	public BJProtocolInterface connectedSyncServer() throws IOException {
		// Any caller that finds the server missing or disconnected marks the session as having
		// possible connection errors.
		if (ivSyncServer == null || !ivSyncServer.shouldBeConnected()) {
			ivPossibleConnErrors = true;
			throw new IOException("SyncServer not ready.");
		}
		return ivSyncServer;
	}
	public String logsDirOnSyncServer() throws IOException {
		if (ivSyncServer == null || !ivSyncServer.shouldBeConnected()) {
			ivPossibleConnErrors = true;
			throw new IOException("SyncServer not ready.");
		}
		return syncRoot() + SYNC_DBLOG_DIR;
	}

	private boolean ssDBLogStrmClose() {
		if (ivSyncServer == null) {return false;}
		if (ivDBLogStream == null) {
			return false;
		}
		return ivSyncServer.closeUploadStream(ivDBLogStream);
	}

	//	= = = = = = = = = = = = = = = = = = = =
	//	H E L L O   M E T H O D   S U P P O R T
	//	= = = = = = = = = = = = = = = = = = = =

	//	Hello Subsection II:  Connection Helpers
	
	private synchronized boolean helloPingRemote(String pHost) {
		if (ivHttper == null) {
			BJLogger.addLine("Null HTTPer encountered in helloPingRemote().");
			ivPossibleConnErrors = true;
			return false;
		}
		// Each round makes up to 10 socket attempts, each with a 15-second timeout and a 5-second
		// pause. After that it waits 10 minutes and starts again. The loop ends only on a
		// connection or a user stop.
		do {
			for (int i = 1; i <= 10; i++) {
				String lvMsg;
				if (i > 1) {
					lvMsg = "Connecting (attempt " + i + ")";
				} else {
					lvMsg = "Connecting";
				}
				if (ivNetObsrvr.prepareForProgress(true, lvMsg)) {
					ivUserStopped = true;
					return false;
				}
				if (ivHttper.justSocketConnect(15000)) { return true; }
				if (ivNetObsrvr.prepareForProgress(true, lvMsg)) {
					ivUserStopped = true;
					return false;
				}
				try {
					wait(5000);
				} catch (InterruptedException e) {
					//	Ignored.
				}
			}
		} while (allSystemsWaitForReconnect(10, "Could not establish connection."));
		// Reached only when the reconnect wait returned false, which happens only after a user
		// stop.
		ivUserStopped = true;
		return false;
	}

	
}
