package com.bj5.sess.backend;

import com.bj5.bridge.Alerter;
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
import com.bj5.catalog.BJBUToBackupRec;
import com.bj5.catalog.BJTempDir;
import com.bj5.core.Conversions;
import com.bj5.core.commdb.CGIUtil;
import com.bj5.localsettings.BJUserDataDirs;
import com.tornetia.syncing.ServiceIOException;
import com.tornetia.syncing.StatusObserving;
import com.tornetia.syncstorage.FileStorage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Implements BJBJCommLostObserver. Each instance serves one session: hello runs at most once, and
 * goodByeSync releases the server, prefs and observer references, so a new instance is needed for
 * each session.
 *
 * Runs the session setup steps against the account server and the sync server. Each step returns a
 * status, and ivUserStopped and ivPossibleConnErrors record why a step ended early.
 *
 * Drives one backup session against the remote server: sync-code check, session open, storage plan
 * fetch and catalog upload. Any failure that may come from the connection sets
 * ivPossibleConnErrors.
 *
 * Talks to the sync server and to a map of file-storage servers keyed by session date.
 * File-storage calls go through ivFSSrvrPrtcl, which is reconnected whenever a session date falls
 * on a different map entry.
 *
 * Back-end controller which talks to the sync server and the file-storage server
 * through BJProtocolInterface, and restores the local settings from the sync server.
 */
public class BJBackEndController implements BJBJCommLostObserver {

	private boolean allowPassphraseAlert = true;

	/**
	 * Static, so the value is shared by every controller. goodByeSync sets it from
	 * forcePassphraseTest.
	 */
	public static volatile boolean shouldIgnoreFinishAction = false;
	/**
	 * Volatile so a value set on the network thread is seen by the thread that shows the
	 * preferences.
	 */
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
	//file storage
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
	//FSRC fields
	private BJProtocolInterface ivFSSrvrPrtcl;
	//used only internally by the fs methods

	private BJFSRCNEWInfo ivFSRCNEWInfo = null;
	private int ivFSRCNEWCountFiles = 0;
	/**
	 * Directory numbering starts at 1, so the first session directory ends in "_1".
	 */
	private int ivFSRCNEWCountDirs = 1;
	private String ivFSRCCurrSessDirPrefix;
	private String ivFSRCCurrSessDirName = null;
	private BJFSRCMapItem[] ivFSRCMap = null;
	//for retrieving all files - code that calls must switch...

	private int ivFSRCCurrentServer;
	//only used internally

	private int ivFSRCVrfyAftDateCode;
	//used: get Date Code from outside function

	private boolean ivFSRCVrfyPartialOnly = false;
	/**
	 * Meaningful only once ivFSRCVrfyDidAttempt is true.
	 */
	private int ivFSRCVrfyNewStatus;	// this is stateful
	private boolean ivFSRCVrfyDidAttempt = false;
	//VERY DANGEROUS
	private String ivDVDRestoreFTPPrefixSync = "";
	private String ivDVDRestoreFTPPrefixFiles = "";
	//VERY DANGEROUS
	private boolean ivDVDRestoreIsActive = false;
	private BJBEPricePlan ivPricePlan = null;
	private boolean ivNewVrsnAvail = false;
	private boolean ivDontResumeUploads = false;
	//	Whether we were able to communicate during the last session.
	/**
	 * Set when a communication problem may have occurred while setting up
	 * the session.
	 *
	 * Set on almost every failure path below and never cleared in this class.
	 */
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
			if (ivSyncServer.getLastCmdResult() == BJProtocolInterface.CMD_FILENOTFOUND) {	//	2: file not found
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
					} else if (goodByeShouldBackupDB(100)) {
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

	


	
	/**
	 * Purpose: validate the account with the server.
	 * Result is a String indicating whether the account was valid
	 *        or a message indicating what kind of problem we encountered.
	 *           "OK" means the account is valid
	 *           "NULL_HTTPER" / "NULL_RESPONSE" mean no request could be made or no reply came
	 *           "USER_STOP" means the user stopped
	 *           anything else is a message describing the problem
	 */
	private String helloValidateAcctGetVersion()
	{
		if (ivHttper == null)
		{
			BJLogger.addLine("Null HTTPer encountered in helloValidateAcctGetVersion().");
			return "NULL_HTTPER";
		}
		// The support tool skips account validation and always reports "OK".
		if (isSupportTool())
		{
			BJLogger.addLine("Skipping helloValidateAcctGetVersion().");
			return "OK";
		}

		String[] lvRespArray;
	
		if (ivNetObsrvr.prepareForProgress(true, "Validating Account"))
		{
			// prepareForProgress returning true means the user asked to stop; every setup step
			// handles it the same way.
			ivUserStopped = true;
			return "USER_STOP";
		}
		
		String[][] lvParamArray = { 	{"RlmCryptRlmId",	String.valueOf(ivPrefsRec.getEncRealmId())} };
		// Each pass sends the same request; it repeats only while allSystemsWaitForReconnect
		// returns true for an unrecognised reply.
		do {
			lvRespArray = ivHttper.doPost("v5-01validateGetVers.qry",lvParamArray);
			// Any non-null reply must have at least one element, because lvRespArray[0] is read
			// without a length check.
			if (lvRespArray == null) {
				BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in helloValidateAcctGetVersion()");
				return "NULL_RESPONSE";
			}
	
			BJLogger.addTrace("CGI","response in helloValidateAcctGetVersion: " + lvRespArray[0] + " for realm "+ ivPrefsRec.getEncRealmId());
	
			if (lvRespArray[0].equals("OK")) {
				return "OK";
			}
			else if (lvRespArray[0].equals("NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("EXPIRED")) {
				return "Your Trial Period has now ended.  If you wish to subscribe to our "
						+ BJConfig.appName() + "\u2122 service please"
						+ BJConstants.bjkContactToActivate();
			}
			else if (lvRespArray[0].equals("INACTIVE")) {
				return "The Account '" + ivPrefsRec.getAccAcctID()
						+ "' is no longer an active " + BJConfig.appName()
						+ "\u2122 account.  If you wish to re-activate this account please"
						+ BJConstants.bjkContactToActivate();
			}
			else if (lvRespArray[0].equals("ERROR_EMPTY")) {
				return "The " + BJConfig.words().username()
						+ " information as entered in your Preferences is currently empty and cannot be verified.";
			}
			else if (lvRespArray[0].equals("ERROR_COMPID_NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("USR_INACTIVE")) {
				return "The " + BJConfig.words().username() + " '"
						+ ivPrefsRec.getAccCompID() + "' is no longer active.";
			}
			else if (lvRespArray[0].equals("COMPID_FRC_PSWD_CHNG")) {
				return "The Password for this "
						+ BJConfig.words().username()
						+ " is no longer valid and needs to be changed.  Please use "
						+ BJConfig.appName() + " Preferences to change your Password.";
			}
			else if (lvRespArray[0].equals("REALM_ID_MISMATCH")) {
				return "The Deployment Realm for this "
						+ BJConfig.words().username()
						+ " does not match.  You are probably using an incorrect download of the deployed software.";
			}
			BJLogger.addLine("A serious error occurred while talking with the "
					+ BJConfig.appName()
					+ "\u2122 servers that has prevented further communication.");
			// Something went wrong with this request; we probably lost our network connection,
			// so wait for a reconnect and retry, or stop.
		} while ( allSystemsWaitForReconnect(10, "Lost remote connection.") );

		// Reached only when the reconnect wait gives up, which is reported the same way as a user
		// stop.
		ivUserStopped = true;
		return "USER_STOP";
	}
	
	private boolean helloTryEarlyChangeover()
	throws CoreException
	{
		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case.
		boolean skipPropertySet = Boolean.getBoolean("opt.catdb.jrnl.skip.early.changeover");
		
		if (skipPropertySet || isSupportTool())
		{
			BJLogger.addLine("Skipping early changeover evaluation."
					+ " skipPropertySet: "+skipPropertySet);
			// A skipped changeover counts as success, so the session carries on.
			return true;
		}
		
		String remoteJournalsDir = null;
		BJProtocolInterface syncServer = null;
		try
		{
			syncServer = connectedSyncServer();
			remoteJournalsDir = logsDirOnSyncServer();
		}
		catch (Exception why)
		{
			BJLogger.addFullException(why, "Synchronization Error");
			utilCoreErrorHandler(
					"Synchronization Error"
					,"Stopping with SyncServer failure: " + why.getMessage()
					, true
					, false);
			return false;
		}
		try
		{
			boolean fullLogMessages = true;
			// Action type 5 is passed on as a rebuild; every other type is not.
			boolean isREBUILD = (ivActionType == TYPE_REBUILD);
			BJdbCatalogDB.sharedInstance().jrnlMayDoEarlyChangeover(
			        fullLogMessages
			        , isREBUILD
			        , ivNetObsrvr
			        , syncServer
			        , remoteJournalsDir
			        );
			return true;
		}
		catch (Exception why)
		{
			// A user abort only sets ivUserStopped and shows no error dialog.
			if (why instanceof ObserverAbortException) {
				ivUserStopped = true;
			}
			else
			{
				BJLogger.addFullException(why, "Journal Changeover Error");
				boolean alwaysShow = true;
				utilCoreErrorHandler(
				        "Journal Changeover Error"
				        ,"Journals on SyncServer are not in sync with local" 
				        	+" database. Cannot proceed. See the log for details."
				        , alwaysShow); 
			}
			return false;
		}
	}

	/**
	 * attempt to connect to the Synchronization Server; 
	 *   if the attempt fails log a message and return false
	 **/
	private boolean helloConnectToSyncServer()
	{
		String result = helloSync_Connect();  // setup the connection to the SyncServer

		if ("OK".equals(result)) {
			return true;
		}

		// The message is logged as is, including "USER_STOP".
		BJLogger.addLine(result);
		ivPossibleConnErrors = true;
		return false;
	}

	
	/**
	 * helloSync_Connect() establishes a connection with the Synchronization server.
	 * 
	 * The BJHostInfo obtained by helloSync_Setup() is used
	 * and the proper BJProtocol* Client class chosen.
	 * @return "OK" if this succeeds, otherwise a message describing the failure.
	 */
	private String helloSync_Connect()
	{
		if (ivHttper == null) 
		{
			ivPossibleConnErrors = true;
			return "Null HTTPer encountered in helloSync_Connect().";
		}
	
		if (ivNetObsrvr.prepareForProgress(true,"Verifying User"))
		{
			ivUserStopped = true;
			ivPossibleConnErrors = true;
			return "USER_STOP";
		}
		
	    String result = helloSync_Setup();  // Get protocol info from server
	    if ( !"OK".equals(result) ) {
	    	ivPossibleConnErrors = true;
	    	return result;
	    }

		// Cleared first so that a failed attempt never leaves an earlier connection in place.
		ivSyncServer = null;

		// ivSyncInfo must have been set by the helloSync_Setup call above, which has just returned
		// "OK".
		BJHostInfo syncHostInfo = ivSyncInfo.getHostInfo(); // sync info from the server reply
		ivSyncServer = createProtocol(syncHostInfo);
		
		if (ivSyncServer == null) {
			ivPossibleConnErrors = true;
			return "Unknown protocol during connection attempt to Synchronization Server: "
					+ syncHostInfo.getProtocolName();
		}
		if ( !ivSyncServer.connect() ) {
			ivSyncServer = null;
			ivPossibleConnErrors = true;
			return "Could not establish connection to Synchronization Server.";
		}
		return "OK";
	}


	
	private BJHostInfo createHostInfo(
			String protocol
			, String host
			, String port
			, String user
			, String pass
			, String s3Bucket
			)
	{
		return new BJHostInfo( 
				protocol
				, host
				, Integer.parseInt(port)
				, user
				, pass
				, ""
				, s3Bucket
				);
	} // end createHostInfo()

	private BJProtocolInterface createProtocol(BJHostInfo hostInfo)
	{
		// The secret is never written to the trace; only a masked placeholder appears.
		BJLogger.addTrace("hostInfo"
				,""+hostInfo.getProtocolName()
				+ " host: " + hostInfo.getHost()
				+ ", username: " + hostInfo.getUsername() 
				+ ", secret: ****"
				+ ", bucket: " + hostInfo.getS3BucketName()
				);
		
		if (hostInfo.getProtocol() == BJHostInfo.FTP) // FTP
		{
			return new BJProtocolFTP(
					hostInfo.getHost()
					, hostInfo.getPort()
					, hostInfo.getUsername()
					, hostInfo.getSecret()
					, true
					, this
					);
		} // end if FTP
		else if (hostInfo.getProtocol() == BJHostInfo.S3) // S3
		{
			return create_S3(hostInfo);
		} // end if S3
		else if (hostInfo.getProtocol() == BJHostInfo.DOTMAC) // DotMac
		{
			return create_DotMac(hostInfo);
		} // end if DotMac
		
		// An unrecognised protocol number yields null, which helloSync_Connect reports as an
		// unknown protocol.
		return null;
	} // end createProtocol()
	
	private BJProtocolInterface create_S3(BJHostInfo hostInfo)
	{
		String k1 = ivHttper.getProp("bjkK1","no-K1");
		String k2 = ivHttper.getProp("bjkK2","no-K2");
		
		return new BJProtocolS3( 
				k1
				, hostInfo.getHost() + k2
				, hostInfo.getS3BucketName()
				, hostInfo.getUsername()
				);
	}

	private BJProtocolInterface create_DotMac(BJHostInfo hostInfo)
	{
		boolean useHTTPS = false;
	        // The secret, host and username fields of the host info feed the username, secret and
	        // path arguments in that crosswise order, so changing the reply layout in
	        // helloSync_SetupFromReply changes all three.
	        String username = hostInfo.getSecret();
	        String secret = hostInfo.getHost();
		String pathname = hostInfo.getUsername();

                Number timeoutSecs = BJConfig.getUserOrConfigNumber("idisk.timeout.secs",45,5,120);
                // A configured value of 45 seconds gives 45000 ms.
                int timeoutMillis = 1000 * timeoutSecs.intValue();

                BJProtocolDotMac2 protocol = new BJProtocolDotMac2(
				useHTTPS
				,username
				,secret
				,timeoutMillis
				);

		protocol.setLogger(DotMacHelper.SHARED_HELPER);
		protocol.setUploadOptions(128000);

		String remotePath = pathname.trim();
		// The path options are set only when the trimmed path is non-empty; otherwise the protocol
		// keeps its own default path.
		if (remotePath.length() > 0)
		{
			protocol.setPathnameOptions(BJConstants.bjkStorageRoot(), remotePath);
		}

		return protocol;
	} // end create_DotMac()

	
	/**
	 *  helloSync_Setup() gets the SyncServer information by calling SERVER CGI
	 * @return "OK" if the sync server information was set up, otherwise a message describing the problem
	 */
	private String helloSync_Setup()
	{
		if (ivHttper == null){
			ivPossibleConnErrors = true;
			return "Null HTTPer encountered in helloSync_Setup().";
		}

		String[] lvRespArray;
		String lvVersOS = BJConstants.bjkVersOS(); 
		String lvVersNumber = BJConstants.bjkVersNumber(); 
		String lvVersString = BJConstants.bjkVersString(); 
		String[][] lvParamArray = { 	
				{"VrsOS",	isSupportTool() ? "" : lvVersOS}, 
				{"VrsNum",	isSupportTool() ? "" : lvVersNumber}, 
				{"VrsTxt",	isSupportTool() ? "" : lvVersString}, 
				{"Vrfy",	computeVrfyStatusForCGI()},
				{"RlmCryptRlmId",	String.valueOf(ivPrefsRec.getEncRealmId())}
				};

		// Loops only while hxCGIResponseUnknown returns null. Every recognised code, and every
		// non-null result from it, ends the loop.
		do {
			// The support tool uses a different query and sends empty version fields.
			if (isSupportTool())
			{
				lvRespArray = ivHttper.doPost("v5-02getSyncServST.qry",lvParamArray);
			} // end if (isSupportTool())
			else {
				lvRespArray = ivHttper.doPost("v5-02getSyncServ434.qry",lvParamArray);
			} // end else block for if (isSupportTool())
			if (lvRespArray == null) {
				ivPossibleConnErrors = true;
				return "NULL Array returned from BJHttpPOSTer.doPost() in helloSync_Setup()";
			}
	
			if (lvRespArray[0].equals("OK") ) {
				return helloSync_SetupFromReply(lvRespArray);
			}
			// follow up with error checks on the CGI response
			else if (lvRespArray[0].equals("ERROR_EMPTY")) {
				return ""+BJConfig.words().username()+" not found.";
			}
			else if (lvRespArray[0].equals("USR_INACTIVE")) {
				return ""+BJConfig.words().username()+" is no longer Active.";
			}
			else if (lvRespArray[0].equals("USR_NOTOSX")) {
				return ""+BJConfig.words().username()+" is not designated as running OSX version.";
			}
			else if (lvRespArray[0].equals("ERROR_NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("ERROR_COMPID_NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("REALM_ID_MISMATCH")) {
				return "The Deployment Realm for this "
						+ BJConfig.words().username()
						+ " does not match.  You are probably using an incorrect download of the deployed software.";
			}
			// if we get here, the response is not recognized as any known response
			String what = hxCGIResponseUnknown(lvRespArray[0],"helloSync_Setup");
			if (what != null) return what;
			// otherwise try again
		} while (true);
	}


	/**
	 * Extract and save the sync server information from the CGI response to sync setup request
	 * CGI returns Array with the following strings
	 * [0] Response 'OK'/'...error...'
	 * [1] protocol
	 * [2] host
	 * [3] port '21'
	 * [4] user 'name, aws_access_key
	 * [5] password, aws_secret_key
	 * [6] userID
	 * [7] bucketName
	 * NOTE: '' means no value was supplied
	 *
	 * @param lvRespArray the SyncServer information from the CGI response
	 */
	private String helloSync_SetupFromReply(String[] lvRespArray)
	{
		try 
		{
			// The reply must have at least eight elements. A shorter array, or a port that is not
			// a plain integer, throws inside this try and comes back as a "DB_ERROR" message
			// rather than an exception.
			BJHostInfo hostInfo = createHostInfo(
					lvRespArray[1]
					, lvRespArray[2]
					, lvRespArray[3]
					, lvRespArray[4]
					, lvRespArray[5]
					, lvRespArray[7]
					);
			if (! hostInfo.isValidProtocol()) {
				ivPossibleConnErrors = true;
				return "Server returned unknown protocol in helloSync_Setup(): " 
					+ hostInfo.getProtocolName();
			}
			if (ivSyncInfo == null) {
				// Whether ivSyncInfo is new or already set, an active DVD restore makes this
				// throw, and the catch below turns that into a "DB_ERROR" reply instead of
				// replacing the host info.
				if (ivDVDRestoreIsActive) throw new IOException("Unsupported when ivDVDRestoreIsActive is true");
				// lvRespArray[6] is parsed only when ivSyncInfo is first created; later calls
				// replace the host info and keep the user ID already stored.
				int dbUserID = Integer.valueOf(lvRespArray[6]);
				ivSyncInfo = new BJSyncServerInfo(
						hostInfo
						, dbUserID
						); 
			} else {
				if (ivDVDRestoreIsActive) throw new IOException("Unsupported when ivDVDRestoreIsActive is true");
				ivSyncInfo.setHostInfo(hostInfo);
			}
		} 
		catch (Exception e) {
			ivPossibleConnErrors = true;
			return "DB_ERROR "
					+ "Response error in helloSync_SetupFromReply()"
					+": "+e.getMessage();
		}

		return "OK";

	}


	
	/**
	 * helloSetUSERfile2() writes the user's Internet address into the sync directory.
	 * Also performs a check to see if someone is already connected to these sync server accounts, and
	 * if so it gives a warning.  The user can stop and abort this session or continue and risk the 
	 * possibility of corrupting the backup.
	 *  
	 * @return false if user chooses to Stop or a step fails, otherwise the result of writing the user file.
	 */
	private boolean helloSetUSERfile2()
	{
		if (ivNetObsrvr.prepareForProgress(true,"Setting up Session"))
		{
			ivUserStopped = true;
			return false;
		}
	
		String funcName = "helloSetUSERfile2";
	
		String localHostAddr = null;
		String remoteUserData = null;
		// Starts as "ok" so the emptiness check below passes when the writable check option is
		// off; only a read that yields null or "" aborts.
		String remoteWritable = "ok";
	
		try {
	    	remoteUserData = readFromSyncServer(	"Sync/", 	"user", funcName);
	    	if (BJConfig.getBoolean("opt.session.check.writable")) {
	    		remoteWritable = readFromSyncServer("Sync/","writeAtSetup", funcName);
	    	}
			localHostAddr = InetAddress.getLocalHost().getHostAddress();
	    }// end try    
	    catch (Exception e) {
	    	BJLogger.addException(e,"Caught in helloSetUSERfile2");
			ivPossibleConnErrors = true;
			return false;
	    }// end catch

		//  ------------------------------------------
	    // If the remote "location" is missing or empty then abort here.
	    //  ------------------------------------------
	    if ((remoteWritable == null) || (remoteWritable.length() == 0))
	    {
	    	final String msg = "The remote sync file 'writeAtSetup' is unexpectedly missing or empty"
	    		+" (helloSetUSERfile2). The remote storage area may be damaged or missing.";
	    	BJLogger.addLine(msg);
	    	// This stop does not set ivPossibleConnErrors, because the read itself succeeded.
	    	return false;
	    }
	    // remoteWritable is ok
	    //  ------------------------------------
	    
	    if ( (remoteUserData == null) ) {
	    	// No other session recorded; record ours.
			return writeTextInSyncDir(localHostAddr, 		"user", funcName);
	    }
	    
		int lvReturn;

		String msg = "The Synchronization Servers are reporting that this "
			+BJConfig.words().username()+ " already has a "+BJConstants.appName()+
			  " session running.  The IP address of"
			+" that session is "+remoteUserData+" (your current IP address is "+localHostAddr+").";
		
		// If the IP is the same hopefully that means the other session was unattended
		// and is pending, so we can just continue if this is also unattended.
		boolean sameLocalAndRemote = localHostAddr.equals(remoteUserData);
		if (sameLocalAndRemote) {
			msg += "  Because the IP numbers are the same, it is likely just an aborted session from one of your previous attempts.";
		}

		BJLogger.addLine(msg);
	
		String msgStopOrOverwrite = " \n\nPress Over-write to continue with this new session (will cause corruption if another session is in progress) or Stop to leave the current session untouched.";

		if (ivDisplayDialogs) {
			lvReturn = runCriticalAlert("Verify Error", msg + msgStopOrOverwrite, "Stop", "Over-write", null);
			// Only a return of 0 continues, as Over-write; every other return value stops the
			// session.
			if (lvReturn != Alerter.AlternateReturn) // only way other than Stop is Over-write
			{
				BJLogger.addLine("User chose to Stop.");
				return false;
			}
			BJLogger.addLine("User chose to Over-write.");
				 
		} else { /* Unattended; i.e., don't display it */
			/* throw it back on the shoulders of the user if IP is different */
			if ( sameLocalAndRemote && ivUnattended && (ivActionType == TYPE_BACKUP) ) {

				BJLogger.addLine("This is an unattended backup and the IP numbers are the same so "+BJConstants.appName()+" is over-writing the file.");
			} 
			else // display the dialog since didn't meet criteria of above IF
			{
				lvReturn = runCriticalAlert("Verify Error", msg + msgStopOrOverwrite, "Stop", "Over-write", null);
				if (lvReturn != Alerter.AlternateReturn) // only way other than Stop is Over-write
				{
					BJLogger.addLine("User chose to Stop.");
					return false;
				}
				BJLogger.addLine("User chose to Over-write.");
			}
		}// end else
		return writeTextInSyncDir(localHostAddr, 		"user", funcName);
	}// end helloSetUSERfile2()

	
	
    /**
     * 	helloSetUSERfile(): check if the SyncServer has a synced user.
     *    If it finds it it will warn the user that a session is running
     *    but give the user an option to ignore it.
     *    
     *  returns true to continue or false to stop.
     */
	private boolean helloSetUSERfile()
	{
		if (ivNetObsrvr.prepareForProgress(true,"Setting up Session"))
		{
			ivUserStopped = true;
			return false;
		}
	
		int lvReturn;
		String lvMsg;

		// assume the file exists unless the server reports FileNotFound
		boolean lvFileExists = true;
		if ( ! ivSyncServer.doesFileExist(syncPath("Sync/"),		"user") )
		{
			int response = ivSyncServer.getLastCmdResult();
			// Any result other than 2 is treated as "file exists", which leads to a download
			// attempt instead of silently skipping the session check.
			if ( response != BJProtocolInterface.CMD_FILENOTFOUND ) // 2: FileNotFound
			{
				BJLogger.addLine("ivSyncServer.doesFileExist() in helloSetUSERfile()"
						+" reported false but didn't report FileNotFound condition"
						+" (" +response+ "): "
						+ "user");
				ivPossibleConnErrors = true;
				lvFileExists = true;
			} else { // response was FileNotFound
				lvFileExists = false;
			}
		}
		String lvUserInfo = "";
		boolean lvResult = false;

    	try {
			lvUserInfo = InetAddress.getLocalHost().getHostAddress();
		}// end try    
	    catch (Exception e) {
	    	BJLogger.addException(e,"Caught in helloSetUSERfile()");
			ivPossibleConnErrors = true;
			return false;
	    }// end catch
	    
		if (lvFileExists ) {
			InputStream lvInputStrm = null;
			try {
				lvInputStrm = ivSyncServer.getDownloadStream(syncPath("Sync/")	, "user");
				if (lvInputStrm != null) {
					String lvOldInfo = utilReadStreamToString(lvInputStrm);
					// A null read becomes "" so the equals calls below cannot throw.
					if (lvOldInfo == null) { lvOldInfo = ""; }
					
					lvMsg =      "The Synchronization Servers are reporting that this "
						+BJConfig.words().username()+ " already has a "+BJConstants.appName()+
						  " session running.  The IP address of"
						+" that session is "+lvOldInfo+" (your current IP address is "+lvUserInfo+").";
					
					if (lvOldInfo.equals(lvUserInfo)) {
						lvMsg += "  Because the IP numbers are the same, it is likely just an aborted session from one of your previous attempts.";
					}

					BJLogger.addLine(lvMsg);
					
					if (ivDisplayDialogs) {
						lvMsg += "  \n\nPress Over-write to continue with this new session (will cause corruption if another session is in progress) or Stop to leave the current session untouched.";
						lvReturn = runCriticalAlert("Verify Error",lvMsg, "Stop", "Over-write", null);                 
						if (lvReturn != Alerter.AlternateReturn) // only way other than Stop is Over-write
						{
							BJLogger.addLine("User chose to Stop.");
							return false;
						}
						BJLogger.addLine("User chose to Over-write.");
				         
					} else { /* Unattended; i.e., don't display it */
						/* throw it back on the shoulders of the user if IP is different */
						if ( lvOldInfo.equals(lvUserInfo) && ivUnattended && (ivActionType == TYPE_BACKUP) ) {
							BJLogger.addLine("This is an unattended backup and the IP numbers are the same so "+BJConstants.appName()+" is over-writing the file.");
						} 
						else // display the dialog since didn't meet criteria of above IF
						{
							lvMsg += "  \n\nPress Over-write to continue with this new session (will cause corruption if another session is in progress) or Stop to leave the current session untouched.";
							lvReturn = runCriticalAlert("Verify Error", lvMsg, "Stop", "Over-write", null);                 
							if (lvReturn != Alerter.AlternateReturn) // only way other than Stop is Over-write
							{
								BJLogger.addLine("User chose to Stop.");
								return false;
							}
							BJLogger.addLine("User chose to Over-write.");
						}
					}// end else
				}
				else { // lvInputStrm == null 
					int response = ivSyncServer.getLastCmdResult();
					// A null stream with result 2 falls through to writing our own user file; any
					// other result stops the session.
					if ( response != BJProtocolInterface.CMD_FILENOTFOUND ) // 2: FileNotFound
					{
						BJLogger.addLine("ivSyncServer.doesFileExist() in helloSetUSERfile()"
								+" reported null stream but didn't report FileNotFound condition: "
								+ "user");
						ivPossibleConnErrors = true;
						return false;
					}// end if response != FileNotFound
				}// end else lvInputStrm == null
				
			} 
			finally {
				// Runs on every exit from the try, including the early returns, so the download
				// stream is always handed back to the server.
				lvResult = ivSyncServer.closeDownloadStream(lvInputStrm);
			}

		}// end if doesFileExist
		//  ----
		//  lvUserInfo was set above.
		return writeTextInSyncDir(lvUserInfo,	   "user", "helloSetUSERfile");
	}// end helloSetUSERfile()

	
	/**
	 *  helloProtectUserSettings(): write the hash and hint to the server,
	 *  but only if the hash doesn't exist.  We don't write anything if
	 *  the hash already exists.
	 *  then do the backup of the settings files for disaster recovery.
	 *  
	 *  
	 *  @return true to continue, or false to abort backup
	 */
	private boolean helloProtectUserSettings()
	{
		// The support tool neither checks the pass phrase hash nor uploads a settings backup.
		if (isSupportTool())
		{
			BJLogger.addLine("Skipping helloProtectUserSettings().");
			return true;
		}
		
		if (ivNetObsrvr.prepareForProgress(true,"Setting up Session"))
		{
			ivUserStopped = true;
			return false;
		}
	
	    String	 remoteHash = null;
	    BJdbPrefs lvPrefsRec = null;

	    try {
	    	remoteHash = readFromSyncServer(	"crypto/", 	"hash", "helloProtectUserSettings");
	    }// end try    
	    catch (Exception e) {
	    	BJLogger.addException(e,"Failed retrieving hash");
			ivPossibleConnErrors = true;
			return false;
	    }// end catch

		lvPrefsRec = BJSettingsDB.sharedPrefs();
		
		if (lvPrefsRec == null) {
			BJLogger.addLine("helloProtectUserSettings() could not obtain Prefs record.");
			return false;
		}
		String lvHashStr = lvPrefsRec.plainHash("helloProtectUserSettings");

		if (lvHashStr == null) return false;
		
		String lvHintStr = lvPrefsRec.plainHint();
		// maybe the HASH file doesn't exist; let's create it
		if (remoteHash == null)
		{
			// write the hash
			if ( ! writeTextInCryptoDir(lvHashStr,		"hash", "helloProtectUserSettings") )
			{
				BJLogger.addLine("Could not set Hash.");
				ivPossibleConnErrors = true;
				return false;
			}
			// and write the hint
			if ( ! writeTextInCryptoDir(lvHintStr,		"hint", "helloProtectUserSettings") )
			{
				// A failed hint write is logged and flagged but does not stop the session; only
				// the hash is required.
				BJLogger.addLine("Could not set Hint.");
				ivPossibleConnErrors = true;
			}
			
		    // read the hash back to confirm the upload, then compare it below
		    try {
		    	// Reads the hash back so that an upload the server did not keep is caught here,
		    	// before the comparison below.
		    	remoteHash = readFromSyncServer(	"crypto/", 	"hash", "helloProtectUserSettings[2]");
		    	if (remoteHash == null) throw new Exception("Newly uploaded hash does not exist on sync-server.");
		    }// end try    
		    catch (Exception e) {
		    	BJLogger.addException(e,"Failed retrieving hash");
				ivPossibleConnErrors = true;
				return false;
		    }// end catch
		    
		}// end if remote hash did not exist
		
		// only proceed if we match the remote hash
	    if (! lvHashStr.equals(remoteHash) )
	     {
	    	BJLogger.addLine("The Encryption Pass Phrase doesn't match.");
	    	return false;
	     }// end if hashes don't match

		// the strings match, so proceed
		File lvSettingsCopy = new File(BJUserDataDirs.sharedInstance().getTempDir(),"settingsbu");
		if ( BJSettingsDB.doMakeBackupFile(lvSettingsCopy) )
		{
			//upload with observer enabled
			String lvPathOnServer = syncPath("settings/");
			try {
				FileStorage lvFileStorage = new FileStorage(ivSyncServer, lvPathOnServer);
			    lvFileStorage.storeFile(lvSettingsCopy, ivNetObsrvr);
			    
			} catch (ObserverAbortException e) {
				BJLogger.addLine("ObserverAbortException backing up settings: "+e.getMessage());
			} catch (IOException e) {
				BJLogger.addLine("IOException backing up settings: "+e.getMessage());
			}
		} // end if doMakeBackupFile
		else 
			{BJLogger.addLine("Could not make backup of settings in helloProtectUserSettings().");}
		
		return true;
	}// end helloProtectUserSettings()


	/**
	 * Returns "USER_STOP", "OK", "REBUILD" or an error text. On "REBUILD" ivThisSyncCode is first
	 * replaced with the server's code.
	 */
	private String helloCheckInSync(){
		if (ivNetObsrvr.prepareForProgress(true, "Checking Synchronization")){
			ivUserStopped = true;
			return "USER_STOP";
		} 
		
		int lvSyncCode = ssSyncCodeRetrieveCurrent();
		
		BJLogger.addTrace("backend.sync", "got lvSyncCode: "+lvSyncCode+", had ivThisSyncCode: "+ivThisSyncCode);
		
		// -1 means the code could not be read or parsed. -2 means the server has no code file.
		if (lvSyncCode == -1){
			ivPossibleConnErrors = true;
			return "Bad reply(2) while incrementing new SyncCode to " + ivThisSyncCode;
		} else if (lvSyncCode == -2){
			boolean allowWriteSyncCode = !isSupportTool();
			// A missing server code is recreated only when the local code is 1, and never from the
			// support tool. Any other local value with no server file is an error.
			if ((ivThisSyncCode == 1) && allowWriteSyncCode){
				boolean lvWroteSC = ssSyncCodeSetNew(ivThisSyncCode);
				if (lvWroteSC)
					return "OK";
				else {
					ivPossibleConnErrors = true;
					return "Could not write new SyncCode to " + ivThisSyncCode;
				}
			} else {
				ivPossibleConnErrors = true;
				return "Could not locate Sync file and local settings show sync file should be set to " + ivThisSyncCode;
			}		
		}
		else if (lvSyncCode != ivThisSyncCode){
			ivThisSyncCode = lvSyncCode;		
			return "REBUILD";
		}
		else if (lvSyncCode != BJdbCatalogDB.sharedInstance().getCurrentSyncCode()){
			ivThisSyncCode = lvSyncCode;
			return "REBUILD";
		}
		return "OK";
	}

	private boolean helloOpenSession()
	{
		forcePassphraseTest = false;

		if (ivHttper == null)	{
			BJLogger.addLine("Null HTTPer encountered in helloOpenSession().");
			ivPossibleConnErrors = true;
			return false;
		}
		if (ivSyncServer == null)	{
			BJLogger.addLine("Null ivSyncServer in helloOpenSession().");
			ivPossibleConnErrors = true;
			return false;
		}

		if (ivNetObsrvr.prepareForProgress(true, "Opening Session"))	{
			ivUserStopped = true;
			return false;
		} 

		String lvVersString = BJConstants.bjkVersString();

		String[][] lvParamArray = {{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
									{"Snm", utilSessionName()},
									{"Eml", ivPrefsRec.getEmailToAddress()},
									{"VrsTxt", lvVersString},
									{"Sts", utilTimeStampAsString()}};
		String[] lvRespArray;
		int lvSessID;
		long lvBytesTrnsfrSoFar;

		// A null reply aborts at once. A non-OK reply is logged and retried while
		// allSystemsWaitForReconnect returns true. When it gives up, the result counts as a user
		// stop.
		do	{
			lvRespArray = ivHttper.doPost("v5-03sessOpen.qry", lvParamArray);
			if (lvRespArray == null)	{
				BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in helloOpenSession()");
				ivPossibleConnErrors = true;
				return false;
			} else {
				CGIUtil.logResponse("CGI", lvRespArray, "helloOpenSession()");
				if (lvRespArray[0].equals("OK"))	{
					try	{
						// Reply layout: [1] session id, [2] bytes moved this month, [4] server
						// time in ms since the epoch. A missing or non-numeric field lands in the
						// catch below.
						lvSessID = Integer.valueOf(lvRespArray[1]);
						lvBytesTrnsfrSoFar = Long.valueOf(lvRespArray[2]);

						long lvServerGMT = Long.valueOf(lvRespArray[4]);
						Date lvDate = new Date();
						long lvThisGMT = lvDate.getTime();	//...returns milliseconds, UTC.
						long lvDiff = lvServerGMT - lvThisGMT;
						// The difference is made absolute so that clocks fast or slow are treated
						// alike. For example, server 1,000,000,000 and local 1,007,300,000 differ
						// by 7,300,000 ms, which is more than 2 hours, so the session is refused.
						if (lvDiff < 0) lvDiff *= -1;

						if (lvDiff > 7200000/*milliseconds in 2 hours*/)
						{
							BJLogger.addLine("Your system clock is more than 2 hours different from the remote backup servers.  New backup sessions can not proceed until your system clock is adjusted using your Date & Time panel in System Preferences.");
							ivPossibleConnErrors = true;
							return false;
						}

						// The session id is stored only after the clock check passes.
						ivSyncInfo.setDBSessionID(lvSessID);
						ivSyncInfo.setDBBytesTrnsfrThisMnth(lvBytesTrnsfrSoFar);
						return true;
					} catch (Exception e)	{
						BJLogger.addLine("DB_ERROR Response error in helloOpenSession(): " + e.getMessage());
						ivPossibleConnErrors = true;
						return false;
					}
				} else {
					BJLogger.addLine("Unknown Response error in helloOpenSession(): " + lvRespArray[0]);
				}
			}
		} while (allSystemsWaitForReconnect(10, "Lost remote connection."));

		ivUserStopped = true;
		return false;
	}

	private boolean helloGetStrgPlan()
	{
		boolean lvIsPreReservedPlan = false;
		int lvTempInt = 0;
		if (ivHttper == null)	{
			BJLogger.addLine("Null HTTPer encountered in helloGetStrgPlan().");
			ivPossibleConnErrors = true;
			return false;
		}

		String[][] lvParamArray = {{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
									{"Bsd", String.valueOf(ivPrefsRec.getActualBytesFinal())},
									{"Bog", String.valueOf(ivPrefsRec.getActualBytesOrig())},
									{"Fsd", String.valueOf(ivPrefsRec.getActualNumFiles())},
									{"Gslct", String.valueOf(ivPrefsRec.getStrgSlctd()) }};
		String[] lvRespArray;
		
		do	{
			lvRespArray = ivHttper.doPost("v5-04getStrgPlan.qry", lvParamArray);
			if (lvRespArray == null)	{
				BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in helloGetStrgPlan()");
				ivPossibleConnErrors = true;
				return false;
			} else {
				if (lvRespArray[0].equals("OK"))	{
					try	{
						lvTempInt = Integer.valueOf(lvRespArray[2]);
						if (lvTempInt == 1)
							lvIsPreReservedPlan = true;
						double lvRate = Double.valueOf(lvRespArray[4]);
						int lvNumGBPrepdStrg = Integer.valueOf(lvRespArray[5]);
						int lvNumGBTrnsfrLimit = Integer.valueOf(lvRespArray[6]);
						int lvNumGBLimitSess = Integer.valueOf(lvRespArray[7]);
						lvTempInt = Integer.valueOf(lvRespArray[8]);
						// The value is widened to long before multiplying. For example, 4 *
						// 1073741824 = 4,294,967,296 would overflow an int.
						long lvCompIdBytesLimit = ((long) lvTempInt * (long) 1073741824);	//	(1024 * 1024 * 1024)
						boolean lvUsrShowFullAcctStats = false;
						lvTempInt = Integer.valueOf(lvRespArray[9]);
						if (lvTempInt == 1) 
							lvUsrShowFullAcctStats = true;
						int lvCompIdStrgUsrAllocGB = Integer.valueOf(lvRespArray[10]);
						String lvUserEmailFromServer = lvRespArray[11];

						BJSettingsDB.sharedPrefs().setStrgAvail(lvCompIdStrgUsrAllocGB);
						BJSettingsDB.sharedPrefs().setEmailToAddress(lvUserEmailFromServer);
						// An existing price plan is kept and only its limit is reset. A new one is
						// built only when none exists yet.
						ivPricePlan = BJBEPricePlan.getInstance();

						if (ivPricePlan == null)
						{
							ivPricePlan = BJBEPricePlan.makeV5Instance(lvCompIdStrgUsrAllocGB);
						}
						else
						{
							ivPricePlan.resetAcctLimitInGBs(lvCompIdStrgUsrAllocGB);
						}
						return true;
					} catch (Exception e)	{
						BJLogger.addLine("DB_ERROR Response error in helloGetStrgPlan(): " + e.getMessage());
						ivPossibleConnErrors = true;
						return false;						
					}
				} else {
					BJLogger.addLine("Unknown Response error in helloGetStrgPlan(): " + lvRespArray[0]);
				}
			}
		} while (allSystemsWaitForReconnect(10, "Lost remote connection."));

		ivUserStopped = true;
		return false;
	}

	private final boolean hxResponse = BJConfig.getBoolean("backend.hx.response");
	/**
	 * The server response is put in front of the message only when backend.hx.response is set and
	 * the response is non-empty. The result reads "<response> -- The Account ID, ...".
	 */
	private String hxErrorMsg1(String response) 
	{
		// prepend message with the server response when enabled
		String prefix = "";
		if (hxResponse) {
			if (response != null && response.length() > 0) {
				prefix += response+" -- ";
			}
		}
		return prefix + "The Account ID, " + BJConfig.words().username()  +" and Password combination entered"
		+ " in the Preferences does not exist on our servers."
		+ "  Please correct this information and try again.";
	}

	/**
	 * Returns null when the caller should retry after a reconnect, and "USER_STOP" when waiting
	 * gave up. The support tool gets the message back without waiting or logging.
	 */
	private String hxCGIResponseUnknown(String response, String funcName) 
	{
		String msg = "Unknown Response error in " + funcName + "(): " + response;
		if (isSupportTool())
		{
			return msg;
		}
		else
		{
			BJLogger.addLine(msg);
			if (allSystemsWaitForReconnect(10, "Lost remote connection."))	{
				return null;	
			}
			else {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return "USER_STOP";
			}
		}
	}

	private boolean ssSyncCodeSetNew(int pSyncCode){
		String valueToWrite = String.valueOf(pSyncCode);
		return writeTextInSyncDir(valueToWrite, "code", "ssSyncCodeSetNew");
	}

	/**
	 * Returns -2 when no code text came back and -1 when reading or parsing fails. Integer.valueOf
	 * rejects surrounding whitespace, so text such as "5\n" gives -1.
	 */
	private int ssSyncCodeRetrieveCurrent(){
		String remoteSyncText = null;
		try{
			remoteSyncText = readFromSyncServer("Sync/", "code", "ssSyncCodeRetrieveCurrent");
			if (remoteSyncText == null){
				// No sync code file on the server
				return -2; 
			}
	    }catch (Exception e){	    	
	    	BJLogger.addException(e, "Failed retrieving SyncCode");
	    	ivPossibleConnErrors = true;
	    	return -1;
	    }

		try{
			return Integer.valueOf(remoteSyncText);
		}catch(Exception e){
    		BJLogger.addException(e, "Failed converting SyncCode");
    		ivPossibleConnErrors = true;
    		return -1;
		}
	}

	public void updateStatsGoodAndErrors(long pSessBytesTrnsfrd, long pSessBytesOrig,
		int pFilesGood, int pFilesErr)
	{
		
		ivSyncInfo.setSessBytesTrnsfr	(pSessBytesTrnsfrd);
		ivSyncInfo.setSessBytesOrig		(pSessBytesOrig);
		ivSyncInfo.setSessNumFilesGood	(pFilesGood);
		ivSyncInfo.setSessNumFilesError	(pFilesErr);
		return;
	}

	public void updateStatsRevsAndDeletes(int pFilesRevDlt, int pFilesDltImmed, int pFilesDltDate){
		ivSyncInfo.setSessNumFilesRevDlts(pFilesRevDlt);
		ivSyncInfo.setSessNumFilesDltImmed(pFilesDltImmed);
		ivSyncInfo.setSessNumFilesDltDates(pFilesDltDate);
		return;
	}

	private boolean goodByeShouldBackupDB(int pChangePercent)
	{
		return false;
	}

/**
 * Single-file variant: the catalog is compressed to cat.z, uploaded, then renamed to catnewGOLD.z
 * on the server.
 */
private void goodByeBackupDBMasterControl173()
{
	if (ivNetObsrvr != null) {
		ivNetObsrvr.prepareForProgress(false, "Synchronizing");
		ivNetObsrvr.setStatus("Synchronizing", 0.1);
	}

	BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();

	File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();  
	if (lvDBFolder == null)
	{
		BJLogger.addLine("Error.  Null db folder returned in goodByeBackupDBMasterControl173().");
		ivPossibleConnErrors = true;
		return;
	}

	File lvTempFolder = BJTempDir.getTempFolder();
	if (lvTempFolder == null)
	{
		BJLogger.addLine("Error.  Null temp folder returned in goodByeBackupDBMasterControl173().");
		ivPossibleConnErrors = true;
		return;
	}

	File lvCmprssdForBU = new File(lvTempFolder, "cat.z");

	try
	{
		// The catalog is closed before compressing so its files are not changing while read.
		lvCatDB.doCloseDB();
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.2);

		if(buDBCompressCatalog(lvCmprssdForBU, lvDBFolder));
		else    
		{
			ivPossibleConnErrors = true;
			return;
		}		
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.4);
	}
	catch (Exception e)
	{
		BJLogger.addLine("Error: Exception preparing database backup in goodByeBackupDBMasterControl173().  Reason:  " + e.getMessage());    	
		ivPossibleConnErrors = true;
		return;
	}
	finally 
	{
		// The catalog is reopened whether preparation succeeded or failed. If reopening fails,
		// this return ends the method even after a successful compression, so nothing is uploaded.
		boolean lvReconnSuccess = lvCatDB.doReopenNOCompact(lvDBFolder, false);	
		if(!lvReconnSuccess)
			return;
		resetDBConnection();
	}

	if (ivNetObsrvr != null)
		ivNetObsrvr.setStatus("Synchronizing", 0.5);

	if (buDBUploadFile(lvCmprssdForBU))			{
		// The local compressed copy is deleted only after its upload succeeds.
		lvCmprssdForBU.delete();

		String lvDBBUFolderPath = syncRoot() + "DBBackups/";

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.7);

		if (ivSyncServer.doesFileExist(lvDBBUFolderPath, "catnewGOLD.z"))		{
			BJLogger.addLine("Old catnewGOLD.z already exists.");
			if (!ivSyncServer.deleteFile(lvDBBUFolderPath, "catnewGOLD.z"))			{
				BJLogger.addLine("Could not delete catnewGOLD.z");
				ivPossibleConnErrors = true;
				return;
			}
		} else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND)		{
			BJLogger.addLine("ivSyncServer.doesFileExist() in goodByeBackupDBMasterControl173() reported false but didn't report FileNotFound condition: catnewGOLD.z");
			ivPossibleConnErrors = true;
			return;
		}

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.8);

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.9);

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 1.0);

		if (!ivSyncServer.renameFile(lvDBBUFolderPath + "cat.z", lvDBBUFolderPath + "catnewGOLD.z"))
		{
			BJLogger.addLine("Could not rename cat.z to catnewGOLD.z");
			ivPossibleConnErrors = true;
			return;
		}

		if(!buDBPrepForNewBU(false))
			return;
	} else {
		ivPossibleConnErrors = true;
	}
}

/**
 * Two-file variant: Database.data and Database.script are compressed and uploaded separately. Only
 * after both uploads are the old GOLD copies removed and the new ones renamed into place.
 */
private void goodByeBackupDBMasterControl()
{
	if (ivNetObsrvr != null) {
		ivNetObsrvr.prepareForProgress(false, "Synchronizing");
		ivNetObsrvr.setStatus("Synchronizing", 0.1);
	}
    BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();
    File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();
    if (lvDBFolder == null)
    {
    	BJLogger.addLine("Error.  Null db folder returned in goodByeBackupDBMasterControl().");
    	ivPossibleConnErrors = true;
    	return;
    }
    File lvTempFolder = BJTempDir.getTempFolder();
    if (lvTempFolder == null)
    {
    	BJLogger.addLine("Error.  Null temp folder returned in goodByeBackupDBMasterControl().");
    	ivPossibleConnErrors = true;
    	return;
    }
    File lvDBFileLive = new File(lvDBFolder, "Database.data");
    File lvDBFileForBU = new File(lvTempFolder, "dbnew.gz");
    File lvDBScrptLive = new File(lvDBFolder, "Database.script");
    File lvDBScrptForBU = new File(lvTempFolder, "scrnew.gz");
    try
    {
    	lvCatDB.doCloseDB();
    	if (ivNetObsrvr != null)
    		ivNetObsrvr.setStatus("Synchronizing", 0.2);
    	if (!buDBCompressFile(lvDBFileLive, lvDBFileForBU))
    	{
    		ivPossibleConnErrors = true;
    		return;
    	}
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.3);
    	if (!buDBCompressFile(lvDBScrptLive, lvDBScrptForBU))
    	{
    		ivPossibleConnErrors = true;
    		return;
    	}
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.4);
    }
    catch (Exception e)
    {
    	BJLogger.addLine("Error: Exception preparing database backup in goodByeBackupDBMasterControl().  Reason:  " + e.getMessage());    	
    	ivPossibleConnErrors = true;
    	return;
    }
    finally
    {
    	// The catalog is reopened even when compression failed. A failed reopen ends the method
    	// here, so nothing is uploaded.
    	boolean lvReconnSuccess = lvCatDB.doReopenNOCompact(lvDBFolder, false);	
    	if (!lvReconnSuccess)
    	{
    		ivPossibleConnErrors = true;
    		return;

    	}
    	else
    	{
    		resetDBConnection();
    	}
    }

	if (ivNetObsrvr != null)
		ivNetObsrvr.setStatus("Synchronizing", 0.5);
	
	if (buDBUploadFile(lvDBFileForBU))
    {
    	lvDBFileForBU.delete();

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.6);

    	if (buDBUploadFile(lvDBScrptForBU))
        {
        	lvDBScrptForBU.delete();

        	String lvDBBUFolderPath = syncRoot() + "DBBackups/";

			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 0.7);

			if (ivSyncServer.doesFileExist(lvDBBUFolderPath, "dbnewGOLD.gz"))
        	{
        		BJLogger.addLine("Old dbnewGOLD.gz already exists.");
        		if (!ivSyncServer.deleteFile(lvDBBUFolderPath, "dbnewGOLD.gz"))
        		{
        			BJLogger.addLine("Could not delete dbnewGOLD.gz");
            		ivPossibleConnErrors = true;
        			return;
        		}
        	}
        	else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND)
        	{
            	BJLogger.addLine("ivSyncServer.doesFileExist() in goodByeBackupDBMasterControl() reported false but didn't report FileNotFound condition: dbnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
        	}
			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 0.8);
			
			if (ivSyncServer.doesFileExist(lvDBBUFolderPath, "scrnewGOLD.gz"))
        	{
        		BJLogger.addLine("Old scrnewGOLD.gz already exists.");
        		if (!ivSyncServer.deleteFile(lvDBBUFolderPath, "scrnewGOLD.gz"))
        		{
        			BJLogger.addLine("Could not delete scrnewGOLD.gz");
            		ivPossibleConnErrors = true;
        			return;
        		}
        	}
        	else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND)
        	{
            	BJLogger.addLine("ivSyncServer.doesFileExist() in goodByeBackupDBMasterControl() reported false but didn't report FileNotFound condition: scrnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
        	}
			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 0.9);
			
			// The script is renamed before the data file. If the second rename fails,
			// scrnewGOLD.gz is already new while dbnewGOLD.gz is still missing.
			if (!ivSyncServer.renameFile(lvDBBUFolderPath + "scrnew.gz", lvDBBUFolderPath + "scrnewGOLD.gz"))
			{
    			BJLogger.addLine("Could not rename scrnew.gz to scrnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
			}

			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 1.0);

			if (!ivSyncServer.renameFile(lvDBBUFolderPath + "dbnew.gz", lvDBBUFolderPath + "dbnewGOLD.gz"))
			{
    			BJLogger.addLine("Could not rename dbnew.gz to dbnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
			}
        	if(!buDBPrepForNewBU(false)) {
        		ivPossibleConnErrors = true;
        		return;
        	}
        }
        else
        {
    		ivPossibleConnErrors = true;
    		return;
        }
    }
    else
    {
		ivPossibleConnErrors = true;
		return;
    }       	
}

private void resetDBConnection()
{

}

private boolean goodByeRecalcStats()
{
	try 
	{
		// Stats layout: [0] file count, narrowed to int, [1] original bytes, [2] final bytes.
		long[] lvStats = BJdbCatalogDB.sharedInstance().getBackedUpStats();
		if (lvStats == null)
		{
			BJLogger.addLine("Could not get new statistics in goodByeRecalcStats().");
			ivPossibleConnErrors = true;
			return false;
		}

		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		lvPrefs.setActualNumFiles((int) lvStats[0]);
		lvPrefs.setActualBytesOrig(lvStats[1]);
		lvPrefs.setActualBytesFinal(lvStats[2]);
		
		// A failed save is only logged. The stats stay in memory and the method still returns
		// true.
		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in goodByeRecalcStats().");
		}		
	} 
	catch (Exception e) 
	{
		BJLogger.addException(e, "Exception caught in goodByeRecalcStats()");
		ivPossibleConnErrors = true;
		return false;
	}
	return true;
}


	/**
	 * Closes out the session with the server.
	 */
	private boolean goodByeCloseSession() {
		
		forcePassphraseTest = false;
		
		if (ivHttper == null) {
			BJLogger.addLine("Null HTTPer encountered in goodByeCloseSession().");
			ivPossibleConnErrors = true;
			return false;
		}
		
		if (ivSyncServer == null) {
			BJLogger.addLine("Null ivSyncServer in goodByeCloseSession().");
			ivPossibleConnErrors = true;
			return false;
		}

		ivNetObsrvr.prepareForProgress(true, "Closing Session");
		
		String[][] lvParamArray = goodBye_ParamArray();
		
		goodbyeLogResults(lvParamArray);
		
		String[] lvRespArray = null;
		
		// Four close queries: support tool or not, crossed with whether a price plan exists. A
		// null price plan selects the after-abort variant and the short parameter list.
		if (isSupportTool()) {
			if (ivPricePlan == null) {
				lvRespArray = ivHttper.doPost("v5-09sessCloseAftAbortST.qry", lvParamArray); 
			} else {
				lvRespArray = ivHttper.doPost("v5-08sessCloseST.qry", lvParamArray); 
			}
		} else {
			if (ivPricePlan == null) {
				lvRespArray = ivHttper.doPost("v5-09sessCloseAftAbort.qry", lvParamArray); 
			} else {
				lvRespArray = ivHttper.doPost("v5-08sessClose50013.qry", lvParamArray);
			}
			
		}
		if (lvRespArray == null) {
			BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in goodByeCloseSession()");
			ivPossibleConnErrors = true;
			return false;
		}

		CGIUtil.logResponse("CGI", lvRespArray, "goodByeCloseSession()");

		// Element 0 is the status word and element 1 is read only after an "OK" status. Any other
		// status counts as a connection error.
		if (lvRespArray[0].equals("OK")) {
			forcePassphraseTest = ConfirmPassphrase.getBoolean(lvRespArray[1], ivActionType);
			BJLogger.addTrace("CGI", "response ConfirmPassphrase: " + lvRespArray[1] + " -> forcePassphraseTest " + forcePassphraseTest);
			return true;
			
		} else {
			BJLogger.addLine("Unknown Response error in goodByeCloseSession(): " + lvRespArray[0]);
			ivPossibleConnErrors = true;
			return false;
		}
	}
	
	private String[][] goodBye_ParamArray() {
		
		// With no price plan only the five identity and selection keys are sent, matching the
		// after-abort queries.
		if (ivPricePlan == null) {
			String[][] lvParamArray = {
				{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
				{"Syc", String.valueOf(ivPrefsRec.getSyncCode())},
				{"Sid", String.valueOf(ivSyncInfo.getDBSessionID())},
				{"Fts", utilTimeStampAsString()},
				{"Gslct", String.valueOf(ivPrefsRec.getStrgSlctd())}	
			};
			return lvParamArray;
		}
		
		// Both "Btr" and "Slm" are derived values. "Btr" is the month's stored total plus this
		// session, e.g. 1000 + 250 sends "1250". "Slm" packs the two limit flags: user only gives
		// "1", account only "2", both "3", neither "0".
		String[][] lvParamArray = {
			{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
			{"Syc", String.valueOf(ivPrefsRec.getSyncCode())},
			{"Vrfy", computeVrfyStatusForCGI()},
			{"Bsd", String.valueOf(ivPrefsRec.getActualBytesFinal())},
			{"Bog", String.valueOf(ivPrefsRec.getActualBytesOrig())},
			{"Ulm", ivPricePlan.getDidHitUserLimit() ? "1" : "0"},
			{"Alm", ivPricePlan.getDidHitAcctLimit() ? "1" : "0"},
			{"Fsd", String.valueOf(ivPrefsRec.getActualNumFiles())},
			{"Btr", String.valueOf(ivSyncInfo.getDBBytesTrnsfrThisMnth() + ivSyncInfo.getSessBytesTrnsfr())},
			{"Sid", String.valueOf(ivSyncInfo.getDBSessionID())},
			{"Slm", (ivPricePlan.getDidHitUserLimit() ? (ivPricePlan.getDidHitAcctLimit() ? "3" : "1") : (ivPricePlan.getDidHitAcctLimit() ? "2" : "0"))},
			{"Fts", utilTimeStampAsString()},
			{"Str", String.valueOf(ivSyncInfo.getSessBytesTrnsfr())},
			{"Org", String.valueOf(ivSyncInfo.getSessBytesOrig())},
			{"Nfg", String.valueOf(ivSyncInfo.getSessNumFilesGood())},
			{"Nfe", String.valueOf(ivSyncInfo.getSessNumFilesError())},
			{"Nfrd", String.valueOf(ivSyncInfo.getSessNumFilesRevDlts())},
			{"Nfdi", String.valueOf(ivSyncInfo.getSessNumFilesDltImmed())},
			{"Nfdd", String.valueOf(ivSyncInfo.getSessNumFilesDltDates())},
			{"Gslct", String.valueOf(ivPrefsRec.getStrgSlctd())},
			{"SlctFls", String.valueOf(ivPrefsRec.getSlctdNumFiles())},
			{"MsCnfg", ivPricePlan.getDoSendMisCnfgToSrvr() ? "1" : "0"}
		};
		
		return lvParamArray;
	}
	
	
	private void goodbyeLogResults(String[][] paramPairs) {
		// Values are logged only when tracing is on and "log.session.results" names their keys,
		// comma separated. An empty setting logs nothing.
		if (BJLogger.willTrace(null)) {
			String str = BJConfig.getString("log.session.results", "");
			Set<String> setToLog = Conversions.asSet(str, ",");
			if (setToLog.size() == 0) {return;}
			
			// Keys not named in the setting are skipped, so the order of the logged lines follows
			// the parameter array, not the setting.
			for (int i=0; i < paramPairs.length; i++) {
				String name = paramPairs[i][0];
				if (setToLog.contains(name)) {
					BJLogger.addLine("..at end: " + name + " = " + paramPairs[i][1]);
				}
			}
		}
	}
	
	private void goodByeDisconnectFromSyncServer() {
		if (ivSyncServer != null) {
			ivSyncServer.disconnect(true);
		}
	}

	/**
	 * Asks the server to send the confirmation email.
	 *   INPUT:  Usr, Syc, Sid           
	 *         , EmlToAddr, EmlBody, EmlHasErrs, EmlSetName
	 */
	public void byeByeSendConfirmationEmail(String pToAddrs, String pBody, boolean pHasErrs, String pSetName) {
		if (ivHttper == null) {
			BJLogger.addLine("Null HTTPer encountered in byeByeSendConfirmationEmail().");
			ivPossibleConnErrors = true;
			return;
		}
		String[][] lvParamArray = {
			{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
			{"Syc", String.valueOf(ivPrefsRec.getSyncCode())},
			{"Sid", String.valueOf(ivSyncInfo.getDBSessionID())},
			{"EmlToAddr", pToAddrs},
			{"EmlBody", pBody},
			{"EmlHasErrs", pHasErrs ? "1" : "0"},
			{"EmlSetName", pSetName}
		};
		
		String[] lvRespArray = ivHttper.doPost("v5-10ConfEmail.qry", lvParamArray);
		if (lvRespArray == null) {
			BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in byeByeSendConfirmationEmail()");
			ivPossibleConnErrors = true;
			return;
		}

		if (lvRespArray[0].equals("OK")) {
			return;

		} else {
			BJLogger.addLine("Unknown Response error in SendConfirmationEmail(): " + lvRespArray[0]);
			ivPossibleConnErrors = true;
		}
	}
	
	
	/**
	 * buDBCompressCatalog() zips the Catalog files from the given folder
	 *         into one zip file.
	 */	
    private boolean buDBCompressCatalog(File pCmprssdFile, File pSrcFolder) {
      boolean lvToReturn = true;
      
      File lvDataLive = new File(pSrcFolder, "Catalog.data"); 
      File lvScrptLive = new File(pSrcFolder, "Catalog.script");
      File lvPropLive = new File(pSrcFolder, "Catalog.properties");
      FileOutputStream lvOutFileStrm = null;
      ZipOutputStream lvZipOut = null;
      
      try {
        lvOutFileStrm = new FileOutputStream(pCmprssdFile);
        lvZipOut = new ZipOutputStream(lvOutFileStrm);

        // Each entry must be opened before its file is written, because compressFileIntoArchive
        // writes into whatever entry is current.
        try {
          ZipEntry lvEntry = new ZipEntry("Catalog.data");
          lvZipOut.putNextEntry(lvEntry); 
        } catch (IOException ioe2) {
          BJLogger.addLine("Error:  buDBCompressCatalog(2) couldn't create output: " + ioe2.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }
        
        if (!compressFileIntoArchive(lvDataLive, lvZipOut)) {
          BJLogger.addLine("Could not prepare local data for synchronization.");
          ivPossibleConnErrors = true;
          return false;
        }
 
        try {
          ZipEntry lvEntry = new ZipEntry("Catalog.script");
          lvZipOut.putNextEntry(lvEntry); 
        } catch (IOException ioe3) {
          BJLogger.addLine("Error:  buDBCompressCatalog(3) couldn't create output: " + ioe3.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }
       
        if (!compressFileIntoArchive(lvScrptLive, lvZipOut)) {  
          BJLogger.addLine("Could not prepare local script for synchronization.");
          ivPossibleConnErrors = true;
          return false;
        }

        try {
          ZipEntry lvEntry = new ZipEntry("Catalog.properties");
          lvZipOut.putNextEntry(lvEntry); 
        } catch (IOException ioe4) {
          BJLogger.addLine("Error:  buDBCompressCatalog(4) couldn't create output: " + ioe4.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }
         
        if (!compressFileIntoArchive(lvPropLive, lvZipOut)) { 
          BJLogger.addLine("Could not prepare local properties for synchronization.");
          ivPossibleConnErrors = true;
          return false;
        }
      
      } catch (IOException ioe) {
        BJLogger.addLine("Error:  buDBCompressCatalog(1) couldn't create output: " + ioe.getMessage());
        lvToReturn = false;
        ivPossibleConnErrors = true;
        
      } finally {
          try {
            // The zip stream is closed before the file stream so the archive's closing records
            // reach the file. A failure here turns an otherwise good result into false.
            lvZipOut.close();
            lvOutFileStrm.close();
          } catch (Exception ioe5) {
            BJLogger.addLine("Error:  buDBCompressCatalog(5) couldn't close output: " + ioe5.getMessage());
            lvToReturn = false;            
            ivPossibleConnErrors = true;
          }
      }

      return lvToReturn;
    }
    
    
    /**
     * Writes the contents of the source file into the current entry of the archive.
     */
    private boolean compressFileIntoArchive(File pSrcFile, ZipOutputStream pZipOut) {
      boolean lvToReturn = true;
      FileInputStream lvInFileStrm = null;
      
      int sChunk=32768;                      //--- This is the internal size of the 
      byte[] buffer = new byte[sChunk];      //    buffer for I/O of file data.
      
      try {
        lvInFileStrm = new FileInputStream(pSrcFile);

        int length;
        // A read may return fewer bytes than the buffer, so only "length" bytes are written each
        // pass. The value -1 marks end of file.
        while ((length = lvInFileStrm.read(buffer, 0, sChunk)) != -1){
          pZipOut.write(buffer, 0, length);
        } 
      } catch (IOException ioe) {
        BJLogger.addLine("Error:  compressFileIntoArchive() couldn't create output: " + ioe.getMessage());
        lvToReturn = false;
        ivPossibleConnErrors = true;
      } finally {
        try {
          if (lvInFileStrm != null) {
            lvInFileStrm.close();
          }

        } catch (IOException ioe2) {
          BJLogger.addLine("Error:  compressFileIntoArchive() couldn't close source: " + ioe2.getMessage());
          lvToReturn = false;
          ivPossibleConnErrors = true;
        }
      }
    
      return lvToReturn;
    }
 
    
    /**
     * buDBCompressFile() compresses the original file into a GZip file.
     */    
    private boolean buDBCompressFile(File pOrigFile, File pNewFile) {
        boolean lvToReturn = true;
        
        FileInputStream lvInFileStrm = null;
        FileOutputStream lvOutFileStrm = null;
        GZIPOutputStream lvZipOut;
        
        int sChunk=32768;          //---- This is the internal size of the buffer for compression.
        byte[] buffer = new byte[sChunk];
        
        try {
        	lvInFileStrm = new FileInputStream(pOrigFile);
            lvOutFileStrm = new FileOutputStream(pNewFile);
            // The streams are opened in one block, so a failure while opening any of them returns
            // before anything is read.
            lvZipOut = new GZIPOutputStream(lvOutFileStrm);
        } catch (IOException e) {
            BJLogger.addLine("Error:  buDBCompressFile(1) couldn't create output: ");
            e.printStackTrace(System.out);
            ivPossibleConnErrors = true;
            return false;
        }

        try {
          int length;
          // A read or write failure only marks the result false. The close step below still runs.
          while ((length = lvInFileStrm.read(buffer, 0, sChunk)) != -1){
            lvZipOut.write(buffer, 0, length);
          } 
        } catch (IOException e) {
            lvToReturn = false;
            ivPossibleConnErrors = true;
        } 
        
        try {
          lvInFileStrm.close();
          // Closing the GZIP stream writes the gzip trailer and closes the file stream beneath it,
          // so the output is only complete after this call.
          lvZipOut.close();
        } catch (Exception e) {
          lvToReturn = false;
          ivPossibleConnErrors = true;
        }
        
        return lvToReturn;
    }

  
    private boolean buDBUploadFile(File pFileToTransfer) {
        boolean lvAborted = false; 
        
        if (ivSyncServer == null) {
            BJLogger.addLine("ERROR: null server encountered in buDBUploadFile().");
            ivPossibleConnErrors = true;
            return false;
        }
        
        // The expected length is passed up front, and the same "DBBackups/" path is used later to
        // check the size on the server.
        OutputStream lvOutStrm = ivSyncServer.getUploadStream(syncRoot() + "DBBackups/", pFileToTransfer.getName(), pFileToTransfer.length());
        
        if (lvOutStrm == null) {
            BJLogger.addLine("An error occurred setting up the output stream in buDBUploadFile().  Aborting transfer.");
            ivPossibleConnErrors = true;
            return false;
        }
 
        FileInputStream lvOrigFileIn = null;
        int length = 0;
        int sChunk=4096;
        // The length is captured before the copy so the error log can compare it with the bytes
        // actually sent if the file changed meanwhile.
        long lvTempOrigLength = pFileToTransfer.length();
        long lvTempLenCounter = 0;
        byte[] buffer = new byte[sChunk];
        
        try {
            lvOrigFileIn = new FileInputStream(pFileToTransfer);
            
           while ((length = lvOrigFileIn.read(buffer, 0, sChunk)) != -1){
               lvOutStrm.write(buffer, 0, length);
               lvTempLenCounter = lvTempLenCounter + length;
           } 
        } catch (IOException e) {
        	BJLogger.addLine("Error: IOException in buDBUploadFile() for " + pFileToTransfer.getName() + ".  Reason:  " + e.getMessage());
            lvAborted = true;
            ivPossibleConnErrors = true;
        }
 
        try {
            if (lvOrigFileIn != null) {
                lvOrigFileIn.close();
            }
        } catch (IOException e) {
        	BJLogger.addLine("Error: IOException closing stream in buDBUploadFile() for " + pFileToTransfer.getName() + ".  Reason:  " + e.getMessage());
            lvAborted = true;
            ivPossibleConnErrors = true;
        }
        
       // the upload stream is closed on every path; its result only counts when nothing failed before
       if (!lvAborted) {      
           lvAborted = !ivSyncServer.closeUploadStream(lvOutStrm);
       } else {
           ivSyncServer.closeUploadStream(lvOutStrm);
       }

       if (!lvAborted) { 
            // Success requires the server's size to equal the local file length, even when every
            // write and close reported no error.
            long lvSize = ivSyncServer.getFileSize(syncRoot() + "DBBackups/", pFileToTransfer.getName()); 
            if (lvSize != pFileToTransfer.length()) {
                BJLogger.addLine("Error in buDBUploadFile().  Size on server (" + lvSize +
                                 ") doesn't match orig (" + pFileToTransfer.length() + 
                                 ").  OutputStream wrote " + lvTempLenCounter +
                                 " bytes and the length before the loop was " + lvTempOrigLength +
                                 " bytes.");
                lvAborted = true;
                ivPossibleConnErrors = true;
            }
        }
        return !lvAborted;
    }
    
 
    private boolean buDBPrepForNewBU(boolean pSpecialRebuildConversion) {
    
        if (ivNetObsrvr != null) {
        	ivNetObsrvr.prepareForProgress(false, "Synchronization Clean-up");
           ivNetObsrvr.setStatus("Synchronization Clean-up", 0.25);
        }
    
        if (ivNetObsrvr != null) {
           ivNetObsrvr.setStatus("Synchronization Clean-up", 0.5);   
        }
       

        /*
         *  If DBLogs/ exists, the old DBLogsOld/ is deleted and DBLogs/ is renamed to DBLogsOld/.
         *  Otherwise DBLogsOld/ is expected to exist and is created if it doesn't.
         *  Last command result: 0 = OK, 2 = file not found.
         */
        if (ivSyncServer.doesDirectoryExist(syncRoot() + "DBLogs/")) {
            // A directory test alone is not trusted. Its last command result must agree (0 for
            // present), or the server state is unknown and the step stops.
            if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_OK) {
                BJLogger.addLine("ivSyncServer.doesFileExist() in buDBPrepForNewBU() reported true but didn't report OK condition: DBLogs/");
                ivPossibleConnErrors = true;
                return false;
            } else {
                // The old DBLogsOld/ is removed before the rename so the target name is free.
                if (!buDBDeleteDBLogsOld()) {
                    ivPossibleConnErrors = true;
                    return false;
                }
                if (!ivSyncServer.renameDirectory(syncRoot() + "DBLogs/",
                                                                    syncRoot() + "DBLogsOld/")) {
            				BJLogger.addLine("Could not rename directory from DBLogs/ to DBLogsOld/");
                    ivPossibleConnErrors = true;
            				return false;
                }
            }
        } else {
            // Reporting "absent" is only believed when the result is 2. Any other code means the
            // check itself failed.
            if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
                BJLogger.addLine("ivSyncServer.doesFileExist() in buDBPrepForNewBU() reported false but didn't report FileNotFound condition: DBLogs/");
                ivPossibleConnErrors = true;
                return false;
    
            } else {
                // get this far if /DBLogs/ doesn't exist    
                

                if (!ivSyncServer.doesDirectoryExist(syncRoot() + "DBLogsOld/")) {
                    if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
                        BJLogger.addLine("ivSyncServer.doesDirectoryExist() in buDBPrepForNewBU() reported false but didn't report FileNotFound condition: DBLogsOld/");
                        ivPossibleConnErrors = true;
                        return false;
                          
                    } else {
                        // The state with neither directory present is repaired by creating
                        // DBLogsOld/, so later steps can rely on it existing.
                        BJLogger.addLine("DBLogs/ doesn't exist so the assumption is that it was previously renamed to DBLogsOld/.  However, DBLogsOld/ doesn't exist either.  For safety I am creating a new DBLogsOld/ directory.");
                        if (!ivSyncServer.createDirectory(syncRoot() + "DBLogsOld/")) {
                            BJLogger.addLine("buDBPrepForNewBU() could not create directory: DBLogsOld/");
                            ivPossibleConnErrors = true;
                            return false;
                        }
                    }
                }
            }
        }
        
        if (ivNetObsrvr != null) {
           ivNetObsrvr.setStatus("Synchronization Clean-up", 0.75);
        }
      
        // The rebuild conversion and the regular path use different movers. Either failing aborts
        // the clean-up before the status reaches 1.0.
        if (pSpecialRebuildConversion) {
            if (!buDBMover()) {
                ivPossibleConnErrors = true;
                return false;
            }
            
        } else {  // regular
            if (!buDBMover173()) {
                ivPossibleConnErrors = true;
                return false;
            }
        }
        
        if (ivNetObsrvr != null) {
           ivNetObsrvr.setStatus("Synchronization Clean-up", 1.0);
        }
        
        return true;
    }


  /**
   * Deletes the files in the remote DBLogsOld folder and then the folder itself.
   * If the folder cannot be deleted, it is renamed instead.  A missing folder is not an error.
   */
  private boolean buDBDeleteDBLogsOld() {
    if (ivSyncServer == null) {
      BJLogger.addLine("Null ivSyncServer in buDBDeleteDBLogsOld().");
      ivPossibleConnErrors = true;
      return false;
    }

    //first check if the dir exists
    String lvRemoteDir = syncRoot() + "DBLogsOld/";
    if (!ivSyncServer.doesDirectoryExist(lvRemoteDir)) {
      // A result code of 2 is the only case treated as file-not-found, so a missing DBLogsOld
      // folder counts as success; any other false result is treated as a connection problem.
      if (ivSyncServer.getLastCmdResult() == BJProtocolInterface.CMD_FILENOTFOUND) {
        return true; //not an error
      }
      BJLogger.addLine("ivSyncServer.doesDirectoryExist() in buDBDeleteDBLogsOld() reported false but didn't report FileNotFound condition: DBLogsOld/");
      ivPossibleConnErrors = true;
      return false;
    }

    //at this point, we know the directory actually does exist
    boolean lvContinue = true;


    String[] lvFileNames = ivSyncServer.listDirectoryContents(lvRemoteDir);

    if (lvFileNames != null) {
      // Deletion goes on past a failed or null entry so as many files as possible are removed, but
      // any such entry keeps the directory itself from being removed. A null listing is treated as
      // an empty folder.
      for (int i = 0; i < lvFileNames.length; i++) {
        if (lvFileNames[i] != null) {
          if (!ivSyncServer.deleteFile(lvRemoteDir, lvFileNames[i])) {
            BJLogger.addLine("Could not delete file in buDBDeleteDBLogsOld(): " + lvFileNames[i]);
            lvContinue = false;
          }
        } else {
          lvContinue = false;
        }
      }
    }

    //abort if there were problems deleting files in the previous step
    if (!lvContinue) {
      ivPossibleConnErrors = true;
      return false;
    }

    //remove the directory.  if that fails, try to rename the directory.  if that fails, give up.
    if (!(ivSyncServer.deleteDirectory(lvRemoteDir) ||
      ivSyncServer.renameDirectory(lvRemoteDir,
        lvRemoteDir.substring(0, lvRemoteDir.length()-1) + new Date().getTime() + "/"))) {
      BJLogger.addLine("Could not delete or rename directory:  " + lvRemoteDir);
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /** Moves cat.z to catold.z, catnewGOLD.z to cat.z, scr.gz to scrold.gz, and moves db.gz to dbold.gz
   */
  private boolean buDBMover173() {
    // Each step returns at its first failure, so moves already done are not undone and the backup
    // folder can be left part-way through the sequence.
    if (ivSyncServer == null) {
      BJLogger.addLine("ERROR: null server encountered in buDBMover173().");
      ivPossibleConnErrors = true;
      return false;
    }
    String lvDBBUPath = syncRoot()+"DBBackups/";
    String lvDBLogsOldPath = syncRoot()+"DBLogsOld/";

    //move cat.z to catold.z
    if (ivSyncServer.doesFileExist(lvDBBUPath, "cat.z")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"cat.z", lvDBLogsOldPath+"catold.z")) {
        BJLogger.addLine("Could not move cat.z to catold.z");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover173() reported false but didn't report FileNotFound condition: cat.z");
      ivPossibleConnErrors = true;
      return false;
    }

    //catnewGOLD.z -> cat.z
    if (!ivSyncServer.renameFile(lvDBBUPath+"catnewGOLD.z", lvDBBUPath+"cat.z")) {
      BJLogger.addLine("Could not rename catnewGOLD.z to cat.z");
      ivPossibleConnErrors = true;
      return false;
    }

    //move scr.gz to scrold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "scr.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"scr.gz", lvDBLogsOldPath+"scrold.gz")) {
        BJLogger.addLine("Could not move scr.gz to scrold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: scr.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    //move db.gz to dbold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "db.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"db.gz", lvDBLogsOldPath+"dbold.gz")) {
        BJLogger.addLine("Could not move db.gz to dbold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: db.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /**
   * Moves scr.gz to scrold.gz and scrnewGOLD.gz to scr.gz.  Moves db.gz to dbold.gz
   *  and dbnewGOLD.gz to db.gz.
   */
  private boolean buDBMover() {
    if (ivSyncServer == null) {
      BJLogger.addLine("ERROR: null server encountered in buDBMover().");
      ivPossibleConnErrors = true;
      return false;
    }
    String lvDBBUPath = syncRoot()+"DBBackups/";
    String lvDBLogsOldPath = syncRoot()+"DBLogsOld/";
    //move scr.gz to scrold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "scr.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"scr.gz", lvDBLogsOldPath+"scrold.gz")) {
        BJLogger.addLine("Could not move scr.gz to scrold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: scr.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    //scrnewGOLD.gz -> scr.gz
    if (!ivSyncServer.renameFile(lvDBBUPath+"scrnewGOLD.gz", lvDBBUPath+"scr.gz")) {
      // A missing scrnewGOLD.gz (result 2) is tolerated and the move goes on to db.gz, while a
      // missing dbnewGOLD.gz below fails the method.
      if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
        BJLogger.addLine("Could not rename scrnewGOLD.gz to scr.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    }

    //move db.gz to dbold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "db.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"db.gz", lvDBLogsOldPath+"dbold.gz")) {
        BJLogger.addLine("Could not move db.gz to dbold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != BJProtocolInterface.CMD_FILENOTFOUND) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: db.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    //dbnewGOLD.gz -> db.gz
    if (!ivSyncServer.renameFile(lvDBBUPath+"dbnewGOLD.gz", lvDBBUPath+"db.gz")) {
      BJLogger.addLine("Could not rename dbnewGOLD.gz to db.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /**
   * Reads until EOF, sticking the results in a string with carriage returns and
   *  line feeds left out.  The stream is not closed in this method.
   */
  private String utilReadStreamToString(InputStream pStream) {
    if (pStream == null) {
      return null;
    }
    StringBuffer lvBuffer = new StringBuffer();
    // The reader uses the platform default charset. Carriage returns and line feeds are dropped,
    // so the lines are joined together with no separator.
    InputStreamReader lvISR = new InputStreamReader(pStream);

    try {
      int lvCharInt; //yes, it's an int, not a char
      while ((lvCharInt=lvISR.read()) != -1) {
        if (lvCharInt != '\r' && lvCharInt != '\n') {
          lvBuffer.append((char)lvCharInt);
        }
      }
    } catch (IOException ioe) {
      BJLogger.addLine("IOException in utilReadStreamToString(): " + ioe.getMessage());
      ivPossibleConnErrors = true;
      return null;
    }

    return lvBuffer.toString();
  }

  private String utilTimeStampAsString() {
    return ivDBTimeStampFrmt.format(new Date());
  }

  public void setActionOrigin(String str) {
    // Null and empty input both become "", so ivActionOrigin is never null after this call.
    if (str == null || str.length() == 0) {
      ivActionOrigin = "";
    } else {
      ivActionOrigin = str;
    }
  }

  private String utilSessionName() {
		boolean isSupportTool = isSupportTool();
    String lvPrefix = isSupportTool ? "ST5 " : "OSX ";
    String lvDesc = "";
    switch (ivActionType) {
    case TYPE_PREVIEW:
      lvDesc = "Prvw-"; break;
    case TYPE_BACKUP:
      lvDesc = "Bkup-"; break;
    case TYPE_RECOVER:
      lvDesc = "Recovery"; break;
    case TYPE_DELDATE:
      lvDesc = "Set Delete Date"; break;
    case TYPE_DELIMMED:
      lvDesc = "Delete Immediately"; break;
    case TYPE_REBUILD:
			if (isSupportTool) {
				lvDesc = "Rebuild List";
			} else {
				String origin = "SetupAsst";
				// An empty origin falls back to "SetupAsst".
				if (ivActionOrigin != null && ivActionOrigin.length() > 0) {
					origin = ivActionOrigin;
				}
				lvDesc = "SyncFileHist-" + origin;
			}
      break;
    case TYPE_VERIFY:
      lvDesc = "Verify All"; break;
    default:
      // An unknown action type leaves both prefix and description empty, so the name is just
      // ivSessionName. Example: action 1 outside the support tool with session "X" gives "OSX
      // Bkup-X".
      lvPrefix = "";
    }

    BJLogger.addTrace("sessname", "'" + lvPrefix + lvDesc + ivSessionName + "'");
    return lvPrefix + lvDesc + ivSessionName;
  }

  private void utilCaughtException(Throwable e, boolean stackTrace, String alertTitle, String summary)
  throws CoreException {

    if (stackTrace) {
      BJLogger.addFullException(e, summary);
    } else {
      BJLogger.addBriefException(e, summary);
    }

    String message = e.getLocalizedMessage();
    // A throwable with no message falls back to its toString in parentheses, so the alert text is
    // never "null".
    if (message == null) {
      message = "(" + e + ")";
    }

    message = summary + "\n" + plainClassNameOf(e) + ": " + message;
    // The exception was already logged above, so logging is turned off here and the message is
    // always shown.
    utilCoreErrorHandler(alertTitle, message, true, false);
  }
  
  public static String plainClassNameOf(final Object o) {
    // Replacing dots with the separator lets File.getName remove the package, e.g.
    // "java.io.IOException" becomes "IOException".
    String className = o.getClass().getName().replace('.', File.separatorChar);
    return new File(className).getName();
  }

  /**
   * Handles errors that should be displayed but don't stop execution.
   * Unless the user has stopped, the message is optionally logged and shown
   * when dialogs are enabled or display is forced.
   */
  private void utilAlertErrorHandler(String pAlertTitle, String pAlertMsg, boolean pAlwaysDisplay, boolean addToLog) {
    // The connection-error flag is set even when the user has stopped and nothing is shown.
    ivPossibleConnErrors = true;

    try {
      if (!ivUserStopped) {
        if (addToLog)
          BJLogger.addLine(pAlertMsg);

        if (ivDisplayDialogs || pAlwaysDisplay) {
          runCriticalAlert(pAlertTitle, pAlertMsg, null, null, null);
        }
      }
    } catch (Exception e) {
      BJLogger.addLine("Exception in utilBasicErrorHandler(): " + e.getMessage());
      ivPossibleConnErrors = true;
    }
  }

  private void utilCoreErrorHandler(String alertTitle, String alertMsg, boolean alwaysShow)
  throws CoreException {
    utilCoreErrorHandler(alertTitle, alertMsg, alwaysShow, true);
  }

  /**
   * Handles errors that are probably unrecoverable.  Nothing is done once the user
   * has stopped; otherwise the error is thrown as a CoreException when exceptions
   * are allowed, or passed on to the alert handler when they are not.
   */
  private void utilCoreErrorHandler(String alertTitle, String alertMsg, boolean alwaysShow, boolean logIt)
  throws CoreException {
    ivPossibleConnErrors = true;

    // Once the user has stopped, errors are neither logged, shown nor thrown, and callers just see
    // their own false return.
    if (ivUserStopped)
      return;

    // With exceptions allowed the message is thrown and not shown here; otherwise it goes to the
    // alert handler, which may show it.
    if (allowExceptions) {
      if (logIt)
        BJLogger.addLine(alertMsg);

      throw new CoreException(alertTitle, alertMsg, false);
    } else
      utilAlertErrorHandler(alertTitle, alertMsg, alwaysShow, logIt);
  }

  /**
   * Retrieves the FSRC New server info, connects to the server and sets up the
   * File Storage session directory.  The connection is shut down if the
   * directory setup fails.
   */
  private boolean fsFSRCNEWConfirm()
  throws CoreException {
    // A true result from prepareForProgress means the user cancelled, so the run is marked as
    // stopped rather than failed.
    if (ivNetObsrvr.prepareForProgress(true, "Preparing for Transfers")) {
      ivUserStopped = true;
      return false;
    }

    if (!fsFSRCNEWGetInfo()) {
      utilCoreErrorHandler("Transfer Error", "Could not retrieve File Storage server info.", false);
      return false;
    }

    //Start Session Directory Code
    if (!fsGetFSRCNEWConnect()) {
      utilCoreErrorHandler("Transfer Error", "Could not connect to File Storage server.", true);
      return false;
    }

    if (!fsGetFSRCNEWSessionDir()) {
      try {
        utilCoreErrorHandler("Transfer Error", "Could not set up session directory on File Storage server.", true);
        return false;
      } finally {
        // The finally block disconnects even when the error handler throws a CoreException.
        fsFSRCNEWGoodBye();
      }
    }

    //if we're here, directory setup succeeded
    return true;
  }

  private boolean fsFSRCNEWGetInfo() {
    if (ivHttper == null) {
      BJLogger.addLine("Null HTTPer encountered in fsFSRCNEWGetInfo().");
      ivPossibleConnErrors = true;
      return false;
    }

    //send query to the server
    String[][] lvParamArray = new String[0][0];

    // Only an unrecognised status is retried. A null response or a bad OK response returns at
    // once, and when allSystemsWaitForReconnect gives up the run counts as stopped by the user.
    do {
      String[] lvRespArray = ivHttper.doPost("v5-05getFSRCNew.qry", lvParamArray);

      if (lvRespArray == null) {
        BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in fsFSRCNEWGetInfo()");
        ivPossibleConnErrors = true;
        return false;

      } else if (lvRespArray[0].equals("OK")) {
        try {
          // The OK response layout is: index 0 status, 1 to 5 and 8 host info, 6 session date, 7
          // minutes until expiry. A short array or a non-numeric expiry ends up in the catch below
          // and returns false.
          BJHostInfo hostInfo = createHostInfo(lvRespArray[1], lvRespArray[2], lvRespArray[3],
            lvRespArray[4], lvRespArray[5], lvRespArray[8]);

          if (!hostInfo.isValidProtocol()) {
            BJLogger.addLine("Server returned unknown protocol in fsFSRCNEWGetInfo(): " + hostInfo.getProtocolName());
            ivPossibleConnErrors = true;
            return false;
          }

          String lvSessDate = lvRespArray[6];
          int lvMinutesTillExpire = Integer.valueOf(lvRespArray[7]).intValue();

          ivFSRCNEWInfo = new BJFSRCNEWInfo(hostInfo, lvSessDate, lvMinutesTillExpire);
          return true;

        } catch (Exception e) {
          BJLogger.addLine("DB_ERROR Response error in fsFSRCNEWGetInfo()" + e.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }


      } else {
        BJLogger.addLine("Unknown Response error in fsFSRCNEWGetInfo(): " + lvRespArray[0]);
        ivPossibleConnErrors = true;
      }
    } while (allSystemsWaitForReconnect(10, "Lost remote connection."));

    ivUserStopped = true;
    return false;
  }

  /**
   * Establishes a connection to the File Storage Server or any other file storage
   * service whose information is stored in the ivFSRCNEWInfo object.
   */
  private boolean fsGetFSRCNEWConnect() {
    // Any earlier File Storage connection is closed first. ivFSRCNEWInfo must already have been
    // set by fsFSRCNEWGetInfo.
    fsFSRCNEWGoodBye();


    BJHostInfo hostInfo = ivFSRCNEWInfo.getHostInfo();
    ivFSSrvrPrtcl = createProtocol(hostInfo);
    if (ivFSSrvrPrtcl == null) {
      BJLogger.addLine("Unknown protocol during connection attempt to FileStorage Server: " + hostInfo.getProtocolName());
      ivPossibleConnErrors = true;
      return false;
    }

    if (!ivFSSrvrPrtcl.connect()) {
      BJLogger.addLine("Could not establish connection to FileStorage Server.");
      //must set to null
      ivFSSrvrPrtcl = null;
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }


  /**
   * Gets the current session directory if it can still be used, assigns a new
   * session dir if needed (based on number of files already in session dir),
   * and creates it on the server when it is new.
   */
  private boolean fsGetFSRCNEWSessionDir() {

    //if the ivFSRCNEWInfo has expired, get new info
    if (ivFSRCNEWInfo.hasExpired()) {
      BJLogger.addLine("Session Directory has expired.");
      ivFSRCCurrSessDirPrefix = null;
      ivFSRCCurrSessDirName = null;

      if (!fsFSRCNEWGetInfo()) {
        BJLogger.addLine("Could not retrieve File Storage server info in fsGetFSRCNEWSessionDir().");
        ivPossibleConnErrors = true;
        return false;
      }
    }

    //figure out session dir prefix that will work with current info
    //format:    SessDate_UserID_SyncCode_Count      e.g.: 20031108_77_50_2
    if (ivFSRCCurrSessDirPrefix == null) {
      ivFSRCCurrSessDirPrefix = fsSessionDirPrefix();
    }

    //if there are too many files already, up the counter
    if (ivFSRCNEWCountFiles >= 500) {
      ivFSRCNEWCountDirs++;
      ivFSRCNEWCountFiles = 0;
    }

    //create a new ivFSRCCurrSessDirName if needed
    String lvNewSessDirName = ivFSRCCurrSessDirPrefix + ivFSRCNEWCountDirs;
    
    boolean lvCreateNewDir = false;
    if (ivFSRCCurrSessDirName == null || !ivFSRCCurrSessDirName.equals(lvNewSessDirName)) {
      lvCreateNewDir = true;
      ivFSRCCurrSessDirName = lvNewSessDirName;
    }

    //create a new directory if needed
    if (lvCreateNewDir && !ivFSSrvrPrtcl.createDirectory(filesRoot() + "FileStorage/" + ivFSRCCurrSessDirName)) {
      BJLogger.addLine("Could not create session directory: " + ivFSRCCurrSessDirName);

      // Clearing both fields makes the next call rebuild the prefix and try the create again,
      // instead of assuming the directory exists.
      ivFSRCCurrSessDirPrefix = null;
      ivFSRCCurrSessDirName = null;
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /**
   * ivFSRCNEWInfo and ivSyncInfo must both be set before this is called.
   */
  private String fsSessionDirPrefix() {
    return ivFSRCNEWInfo.getSessDateStr() + "_" + ivSyncInfo.getDBUserID() + "_" + ivThisSyncCode + "_";
  }

  public int[] fsSessionDirParts(String sessionDirName) throws NumberFormatException {
    if (sessionDirName == null) {
      throw new NumberFormatException("A sessionDir must not be null");
    }
    // sessionDir:  20031108_77_50_2
    StringTokenizer splitter = new StringTokenizer(sessionDirName, "_");

    // StringTokenizer skips empty tokens, so doubled or leading underscores are not counted.
    // Example: "20031108_77_50_2" gives {20031108, 77, 50, 2}.
    if (splitter.countTokens() != 4) {
      throw new NumberFormatException("A sessionDir must be 4 numbers separated by '_', not: " + sessionDirName);
    }

    int[] results = new int[4];

    String datecode = splitter.nextToken();
    // Only the length of the first part is checked; its digits are not checked as a date.
    if (datecode.length() != 8) {
      throw new NumberFormatException("A sessionDir datecode must be 8 digits: " + sessionDirName);
    }
    results[0] = fsSessionNumber(datecode);

    results[1] = fsSessionNumber(splitter.nextToken());
    results[2] = fsSessionNumber(splitter.nextToken());
    results[3] = fsSessionNumber(splitter.nextToken());

    return results;
  }

  private int fsSessionNumber(String num) throws NumberFormatException {
    int value = Integer.parseInt(num);
    // Zero and negative values are rejected; parseInt throws its own NumberFormatException for
    // text that is not a number.
    if (value <= 0) {
      throw new NumberFormatException("sessionDirName must not contain " + value);
    }
    return value;
  }

  private void fsFSRCNEWGoodBye() {
    if (ivFSSrvrPrtcl != null) {
      ivFSSrvrPrtcl.disconnect(true);
    }
  }


  /**
   * Downloads a file from the File Storage server, providing transfer status updates and responding
   *  to the trnObsrvr's call to cancel as needed.
   * @param pTrnObsrvr Observer for handling updates.
   * @param pSessDir Session directory to download the file from.
   * @param pFileToTransfer The local File to download into.
   * @param pFileSize The size in bytes.
   * @return "OK" on success, "ABORT" if the transfer could not be started, or null on cancel or failure.
   */
  public String fsRcvrFileControl(BJNetThreadObserver pTrnObsrvr, String pSessDir, File pFileToTransfer, long pFileSize) {
    BJLogger.addTrace("recover.files", "name: " + pFileToTransfer.getName() + ", len:" + pFileSize);
    
    if (pTrnObsrvr == null) {
      BJLogger.addLine("Null pTrnObsrvr in fsRcvrFileControl().");
      ivPossibleConnErrors = true;
      // "ABORT" means the transfer never started; null means it was cancelled or failed after it
      // started.
      return "ABORT";
    }

    if (pTrnObsrvr.prepareForProgress(false, "")) {
      //the user has canceled
      return null;
    }

    if (!fsFSRCswitchDirIfReqd(pSessDir, false)) {
      ivPossibleConnErrors = true;

      return "ABORT";
    }

    //try to grab file from remote server
    InputStream lvInStrm = null;
    while (lvInStrm == null) {
      // The remote file name is the local file's name; the session directory is relative to the
      // FileStorage folder under filesRoot().
      lvInStrm = ivFSSrvrPrtcl.getDownloadStream(filesRoot() + "FileStorage/" + pSessDir,
        pFileToTransfer.getName());

      if (lvInStrm == null) {
        //could not get an input stream
        ivPossibleConnErrors = true;

        return null;
      }
    }

    //we have the remote file stream:  create an output stream for the local file
    long countReceived = 0L;
    FileOutputStream lvOutStrm = null;
    boolean lvAborted = false;


    try {
      lvOutStrm = new FileOutputStream(pFileToTransfer);
      byte[] buffer = new byte[4 * 1024];
      //main transfer loop here
      while (true) {
        int got = lvInStrm.read(buffer);
        if (got < 0) {
          break;  //only way out of loop that is ok
        }
        lvOutStrm.write(buffer, 0, got);
        countReceived += got;
        if (pTrnObsrvr.setStatus("", (double) countReceived / pFileSize)) {
          //canceled here
          lvAborted = true;
          ivFSSrvrPrtcl.abortTransfer();
          break;
        }
      }
    } catch (IOException e) {
      BJLogger.addLine("Transfer IOException:  " + pFileToTransfer.getName() + ". Reason: " + e.getMessage());
      lvAborted = true;
      ivPossibleConnErrors = true;
    }

    //close inStream
    if (!lvAborted) {
      lvAborted = !ivFSSrvrPrtcl.closeDownloadStream(lvInStrm);
    } else {
      ivFSSrvrPrtcl.closeDownloadStream(lvInStrm);
    }


    // Progress is set to 100% even on cancel or failure, so the observer always gets a final
    // update.
    pTrnObsrvr.setStatus("", 1.0);

    //close outStream
    try {
      if (lvOutStrm != null) {
        lvOutStrm.close();
      }
    } catch (IOException e) {
      BJLogger.addLine("Error: IOException closing stream in fsRcvrFileControl() for " + pFileToTransfer.getName() + ".  Reason: " + e.getMessage());
      lvAborted = true;
      ivPossibleConnErrors = true;
    }

    //just in case
    if (!lvAborted && countReceived != pFileSize) {
      BJLogger.addLine("The size of the file transferred (" + countReceived + ") doesn't match the size expected ( " + pFileSize + ").");
      lvAborted = true;
      ivPossibleConnErrors = true;
    }

    if (lvAborted) {
      return null;
    }
    return "OK";
  }


    /**
     * Ends with a slash so session directory names can be appended directly after filesRoot().
     */
    private static final String   bjkFileStorageRoot = "FileStorage/";


    public boolean fsDeleteFileOrFolder(boolean pIsFile, String pDirName, String pFileName, boolean pIsFirstAttempt) {

        // prepare data
        if ((pDirName == null) || (pDirName.equals(""))) {
            BJLogger.addLine("Null or Empty directory name passed to fsDeleteFileOrFolder().");
            ivPossibleConnErrors = true;
            return false;
        }

        if (pIsFile) {
            if ((pFileName == null) || (pFileName.equals(""))) {
                BJLogger.addLine("Null or Empty file name passed to fsDeleteFileOrFolder().");
                ivPossibleConnErrors = true;
                return false;
            }
        } else {
            // A folder deletion expects a null file name; an empty string is rejected too.
            if (pFileName != null) {
                BJLogger.addLine("Non-null file name passed to fsDeleteFileOrFolder().");
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // switch directory if required
        if (!fsFSRCswitchDirIfReqd(pDirName, false)){
            BJLogger.addLine("Unable to switch FSRC directory in fsDeleteFileOrFolder(): " + pDirName);
            ivPossibleConnErrors = true;
            return false;
        }

        // all is well

        if (pIsFile) {

            // file notification, only on the first attempt
            if (pIsFirstAttempt) {
                // Notifying only on the first attempt keeps a retried deletion from being staged
                // twice. A failed notification is flagged but does not stop the deletion.
                fsNotifyDeletionStaging(pDirName, pFileName);
            }

            // now the deletion
            String lvDir = filesRoot() + bjkFileStorageRoot + pDirName;
            // disabled only for testing:
            if (BJConstants.getTestBoolean("test.fsDelete.disabled")) {
                // The test switch still lets the notification above go out; only the server call
                // is skipped.
                BJLogger.addLine(" >> pretend fsDelete(): " + lvDir + ", " + pFileName);
                return true;
            }
            
            if (ivFSSrvrPrtcl.deleteFile(lvDir, pFileName)) {
                return true;
            } else {
                ivPossibleConnErrors = true;
                return false;
            }

        } else {
            // Folder deletion runs against ivFSSrvrPrtcl, which the directory switch above pointed
            // at the server holding pDirName.
            return ivFSSrvrPrtcl.deleteDirectory(filesRoot() + bjkFileStorageRoot + pDirName);
        }

    }

    private void fsNotifyDeletionStaging(String pDirName, String pFileName) {

        // can't proceed without an HTTPer
        if (ivHttper == null) {
            BJLogger.addLine("Null HTTPer encountered in fsNotifyDeletionStaging().");
            ivPossibleConnErrors = true;
            return;
        }

        // prepare the params

        String [][] lvParamArray =  {
            {"Dir",pDirName},
            {"Fle",pFileName},
            {"Usr",String.valueOf(ivSyncInfo.getDBUserID())},
            {"Syc",String.valueOf(ivPrefsRec.getSyncCode())},
            {"Sid",String.valueOf(ivSyncInfo.getDBSessionID())}
        };

        // call the HTTPer and process the results
        String [] lvRespArray;

        do {
            lvRespArray = ivHttper.doPost("v5-07delStaging.qry",lvParamArray);

            if (lvRespArray == null) {
                BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in fsNotifyDeletionStaging()");
                ivPossibleConnErrors = true;
                return;
            }

            if (lvRespArray[0].equals("OK")) {
                return;
            }

            BJLogger.addLine("Unknown Response error in fsNotifyDeletionStaging(): " + lvRespArray[0]);
            ivPossibleConnErrors = true;

        // retry after reconnecting
        } while (allSystemsWaitForReconnect(10, "Lost remote connection."));

        // When the reconnect wait gives up, the call counts as a user stop; callers get no return
        // value telling them so.
        ivUserStopped = true;

    }

    public boolean fsMoveFileFromFileStorageIntoToDelete(
        String   pDirName,
        String   pFileName) {

        // prepare data
        if ((pDirName == null) || (pDirName.equals(""))) {
            BJLogger.addLine("Null or Empty directory name passed to fsMoveFileFromFileStorageIntoToDelete().");
            ivPossibleConnErrors = true;
            return false;
        }

        if ((pFileName == null) || (pFileName.equals(""))) {
            BJLogger.addLine("Null or Empty file name passed to fsMoveFileFromFileStorageIntoToDelete().");
            ivPossibleConnErrors = true;
            return false;
        }

        // switch directory if required
        if (!fsFSRCswitchDirIfReqd(pDirName, false)){
            BJLogger.addLine("Unable to switch FSRC directory in fsMoveFileFromFileStorageIntoToDelete(): " + pDirName);
            ivPossibleConnErrors = true;
            return false;
        }

        // Unlike fsDeleteFileOrFolder, this sends the staging notice on every call.
        fsNotifyDeletionStaging(pDirName, pFileName);

        // prep for remote directories, creating them when missing
        String lvRmtDirMove = "VerifyErrors/";
        // The parent folder is checked and created before the per-session folder below it. A
        // result code of 2 from the failed check is treated as not found; any other code aborts.
        if (!ivFSSrvrPrtcl.doesDirectoryExist(filesRoot() + lvRmtDirMove)) {
            if (ivFSSrvrPrtcl.getLastCmdResult() == BJProtocolInterface.CMD_FILENOTFOUND) {
                if (!ivFSSrvrPrtcl.createDirectory(filesRoot() + lvRmtDirMove)) {
                    BJLogger.addLine("fsMoveFileFromFileStorageIntoToDelete() could not create directory: " + lvRmtDirMove);
                    ivPossibleConnErrors = true;
                    return false;
                }
            } else {
                // there was another error
                BJLogger.addLine("ivFSSrvrPrtcl.doesDirectoryExist() in fsMoveFileFromFileStorageIntoToDelete() " +
                    "reported false but didn't report FileNotFound condition: "
                    + lvRmtDirMove);
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // make sure dir has a trailing slash
        if (!(pDirName.endsWith("/"))) {
            // The slash lets pDirName + pFileName form a path. The directory switch above already
            // used the name as given, and it reads only the first eight characters.
            pDirName += "/";
        }

        lvRmtDirMove = "VerifyErrors/" + pDirName;
        if (!ivFSSrvrPrtcl.doesDirectoryExist(filesRoot() + lvRmtDirMove)) {
            if (ivFSSrvrPrtcl.getLastCmdResult() == BJProtocolInterface.CMD_FILENOTFOUND) {
                if (!ivFSSrvrPrtcl.createDirectory(filesRoot() + lvRmtDirMove)) {
                    BJLogger.addLine("fsMoveFileFromFileStorageIntoToDelete() could not create directory: " + lvRmtDirMove);
                    ivPossibleConnErrors = true;
                    return false;
                }
            } else {
                // there was another error
                BJLogger.addLine("ivFSSrvrPrtcl.doesDirectoryExist() in fsMoveFileFromFileStorageIntoToDelete() " +
                    "reported false but didn't report FileNotFound condition: "
                    + lvRmtDirMove);
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // finally ready to actually move the file

        if (ivFSSrvrPrtcl.moveFile(
            filesRoot() + bjkFileStorageRoot + pDirName + pFileName,
            filesRoot() + lvRmtDirMove + pFileName)) {
            return true;
        }
        return false;

    }

    public String [] fsGetAllSessionDirs () {

        String [] lvDirsToReturn = null;

        if (ivFSRCMap == null) {
            if(!fsFSRCBuildMap()){
                BJLogger.addLine("Could not build Server map in fsGetAllSessionDirs().");
                ivPossibleConnErrors = true;
                return null;
            }
        }

        // set iterator to end of map -- pulling last server first
        for (int i = (ivFSRCMap.length -1); i >= 0; i--) {

            // is this server part one we need to get from?
            int lvSessDate = ivFSRCMap[i].getSessDateInt();

            // Servers whose session date is not after the verify code are skipped; with a code of
            // 0, every entry with a positive date is listed. ivFSRCCurrentServer is set to the entry
            // just connected (0 when the connect fails), and fsFSRCswitchDirIfReqd compares it to
            // decide whether to reconnect.
            if (ivFSRCVrfyAftDateCode < lvSessDate) {

                // connect and get the directories
                ivFSRCCurrentServer = 0;
                if (fsGetFSRCMapConnect (i) ) {
                    ivFSRCCurrentServer = lvSessDate;

                    // get the directory listing and Add to DirsToReturn
                    String [] lvDirs = ivFSSrvrPrtcl.listDirectoryContents(filesRoot() + bjkFileStorageRoot);

                    // perform array copy only if there is something to put in it
                    if (lvDirs != null) {
                        if (lvDirsToReturn == null) {
                            // initialize with the first listing
                            lvDirsToReturn = lvDirs;
                        } else {
                            // add entry to existing list
                            try {
                                String [] lvTmp = new String[(lvDirs.length) + (lvDirsToReturn.length)];
                                System.arraycopy( lvDirs, 0, lvTmp, 0, lvDirs.length );
                                System.arraycopy( lvDirsToReturn, 0, lvTmp, lvDirs.length, lvDirsToReturn.length );
                                lvDirsToReturn = lvTmp;
                            } catch (Exception e) {
                                BJLogger.addLine("Array copy exception in fsGetAllSessionDirs(): " + e.getMessage());
                                // A copy failure discards everything gathered so far, not just
                                // this listing.
                                lvDirsToReturn = null;
                                ivPossibleConnErrors = true;
                            }
                        }
                    }

                } else {
                    // A server that can't be reached is logged and skipped; the others are still
                    // listed.
                    BJLogger.addLine("Could not connect to new server in fsGetAllSessionDirs(): " + i);
                    ivPossibleConnErrors = true;
                }
            }
        }

        // Null when no server was listed or every listing came back null.
        return lvDirsToReturn;
    }

    public Iterator<BJBERemoteFile> fsGetFilesForSessDir(String pSessionDir, boolean pVerbose) {

        // Switching first makes ivFSSrvrPrtcl point at the server holding this session directory.
        if (!fsFSRCswitchDirIfReqd(pSessionDir, pVerbose)) {
            BJLogger.addLine("Unable to switch FSRC directory in fsGetFilesForSessDir(): " + pSessionDir);
            ivPossibleConnErrors = true;
            return null;
        }

        // all is well
        // get the directory listing
        return ivFSSrvrPrtcl.listDirectoryContentsFULL(filesRoot() + bjkFileStorageRoot + pSessionDir, pVerbose);

    }

    public Iterator<BJBERemoteFile> fsGetAllFilesInAllSessDirs (
        boolean pVerbose) {

        if (ivFSRCMap == null) {
            if(!fsFSRCBuildMap()){
                BJLogger.addLine("Could not build Server map in fsGetAllFilesInAllSessDirs().");
                ivPossibleConnErrors = true;
                return null;
            }
        }

        // connect to the first server
        if (!fsGetFSRCMapConnect(0)) {
            // The listing comes from the first map entry's server only.
            BJLogger.addLine("Could not connect in fsGetAllFilesInAllSessDirs().");
            ivPossibleConnErrors = true;
            return null;
        }

        // get the directory listing
        return ivFSSrvrPrtcl.listAllFilesInFileStorage(filesRoot() + bjkFileStorageRoot, pVerbose);

    }

    private boolean fsFSRCswitchDirIfReqd (
        String  pSessDir,
        boolean pVerbose) {

        // have we yet created the FSRC map?
        if (ivFSRCMap == null) {
            if (pVerbose) {
                BJLogger.addLine("ivFSRCMap == null in fsFSRCswitchDirIfReqd");
            }
            if(!fsFSRCBuildMap()){
                BJLogger.addLine("Could not build Server map in fsFSRCswitchDirIfReqd().");
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // what session does the caller want to talk to?
        if ((pSessDir == null) || (pSessDir.equals("")) || pSessDir.length() < 8) {
            BJLogger.addLine("Null, Empty or invalid directory name passed to fsFSRCswitchDirIfReqd(): " + " " + pSessDir);
            ivPossibleConnErrors = true;
            return false;
        }

        // convert that session to an int looking only at the date value
        int lvDateAsInt = 0;

        try {
            lvDateAsInt = Integer.valueOf(pSessDir.substring(0,8));

        } catch (NumberFormatException nfe){
            BJLogger.addLine("Could not convert date directory in fsFSRCswitchDirIfReqd()" + nfe.getMessage());
            ivPossibleConnErrors = true;
            return false;
        }

        // Zero is rejected because 0 also means "no server found" in the lookup below.
        if (lvDateAsInt == 0) {
            BJLogger.addLine("Zero value date directory in fsFSRCswitchDirIfReqd()");
            ivPossibleConnErrors = true;
            return false;
        }

        // what server did it get put on?
        int lvServerReqd = 0;
        int i = 0;
        // The first map entry whose session date is at or above the requested date wins. For
        // example, a request for 12345678 against entries 12345600 and 12349999 picks 12349999.
        // The loop index is kept because it is reused below to connect to that entry.
        for (i=0; i<ivFSRCMap.length; i++) {
            if (lvDateAsInt <= (ivFSRCMap[i].getSessDateInt())) {
                //then this is the one
                lvServerReqd = (ivFSRCMap[i].getSessDateInt());
                break;
            }
        }

        // did we find a suitable server?
        if (lvServerReqd == 0) {
            BJLogger.addLine("Could not find suitable directory in fsFSRCswitchDirIfReqd()");
            ivPossibleConnErrors = true;
            return false;
        }

        // do we need a new connection?
        if (lvServerReqd != ivFSRCCurrentServer) {

            if (pVerbose) {
                BJLogger.addLine("new server connect required in fsFSRCswitchDirIfReqd()");
            }

            // remember the requested server, then connect to it
            ivFSRCCurrentServer = lvServerReqd;

            // Reaching here means the loop broke with lvServerReqd set, so i is still the matching
            // index and never equals the map length.
            if (!fsGetFSRCMapConnect (i)) {
                ivFSRCCurrentServer = 0;
                BJLogger.addLine("Could not connect to new server in fsFSRCswitchDirIfReqd()");
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // all is well
        return true;
    }

    private boolean fsFSRCBuildMap() {

        int		lvNumServers;

        // what servers have file storage?
        fsFSRCNEWGoodBye();
        // Cleared before the request, so a request that fails before the response is parsed leaves
        // the map null and the next fs call tries again.
        ivFSRCMap = null;

        // can't proceed without an HTTPer
        if (ivHttper == null) {
            BJLogger.addLine("Null HTTPer encountered in fsFSRCBuildMap().");
            ivPossibleConnErrors = true;
            return false;
        }

        // prepare the params

        String [][] lvParamArray =  {
            {"Usr", String.valueOf(ivSyncInfo.getDBUserID())}
        };

        // call the HTTPer and process the results
        String [] lvRespArray;

        do {
            lvRespArray = ivHttper.doPost("v5-06getFSRCMap434.qry",lvParamArray);

            // A null response ends the attempt at once; only a non-OK reply goes on to the
            // reconnect-and-retry loop.
            if (lvRespArray == null) {
                BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in fsFSRCBuildMap()");
                ivPossibleConnErrors = true;
                return false;
            }

            if (lvRespArray[0].equals("OK")) {

                try {

                    // set the Verify indicator from the code
                    // if the new temp code is 0 then we are verifying ALL
                    // if the new temp code is non-zero, we are verifying partial
                    ivFSRCVrfyAftDateCode = Integer.valueOf(lvRespArray[1]);
                    // This flag is only ever set to true, so a later response with code 0 leaves
                    // partial mode on for this object.
                    if (ivFSRCVrfyAftDateCode != 0) {
                        ivFSRCVrfyPartialOnly = true;
                    }

                    int lvSrvrParams = 8;

                    int lvNumNonServerParmsAtStart = 2;

                    //array is response code and verify code, plus lvSrvrParams for each server
                    lvNumServers =  (lvRespArray.length - lvNumNonServerParmsAtStart) / lvSrvrParams;

                    ivFSRCMap = new BJFSRCMapItem[lvNumServers];

                    for (int i = 0; i < ivFSRCMap.length; i++) {

                        // Within a block, field 0 is the session date and fields 1 to 6 feed
                        // createHostInfo; field 7 is not read here.
                        int at = lvNumNonServerParmsAtStart + (i * lvSrvrParams);

                        //protocol, host, port, user, password, S3 bucket
                        BJHostInfo hostInfo = createHostInfo(lvRespArray[at + 1], lvRespArray[at + 2], lvRespArray[at + 3], lvRespArray[at + 4], lvRespArray[at + 5], lvRespArray[at + 6]);
                        
                        if (!hostInfo.isValidProtocol()) {
                            BJLogger.addLine("Server returned unknown protocol in " + "fsFSRCBuildMap(): " + hostInfo.getProtocolName());
                            return false;
                        }
                        
                        int lvSessDate = Integer.parseInt(lvRespArray[at + 0]);
                        
                        // The thrown IOException is caught just below, so building the map always
                        // fails while the restore prefix is active.
                        if (ivDVDRestoreIsActive) {
                            throw new IOException("Unsupported when ivDVDRestoreIsActive is true");
                        }
                        
                        ivFSRCMap[i] = new BJFSRCMapItem(hostInfo, lvSessDate);
                    }

                    return true;

                } catch (Exception e) {
                    BJLogger.addLine("DB_ERROR Response error in fsGetFSRCNEWInfo(): " + e.getMessage());
                    ivPossibleConnErrors = true;
                    return false;
                }

            } else {

                BJLogger.addLine("Unknown Response error in fsFSRCBuildMap(): " + lvRespArray[0]);
                ivPossibleConnErrors = true;

            }

        // retry after reconnecting
        } while (allSystemsWaitForReconnect(10, "Lost remote connection."));
        // Reached only when the reconnect wait declines to retry, which is recorded as a user
        // stop.
        ivUserStopped = true;
        return false;
    }

    private boolean fsGetFSRCMapConnect (int pLine) {

        // one place: disconnect
        fsFSRCMapGoodBye();

        // get to the right host
        BJHostInfo hostInfo = ivFSRCMap[pLine].getHostInfo();
        // The previous connection is closed before the new protocol object replaces it; pLine must
        // be a valid map index.
        ivFSSrvrPrtcl = createProtocol(hostInfo);

        if (ivFSSrvrPrtcl == null) {
            BJLogger.addLine("Unknown protocol during connection attempt to FileStorage Server: " + hostInfo.getProtocolName());
            ivPossibleConnErrors = true;
            return false;
        }

        if (!ivFSSrvrPrtcl.connect()) {
                BJLogger.addLine("Could not establish connection to FileStorage Server.");
                // On a failed connect the protocol is cleared, so later calls do not reuse a
                // half-open one.
                ivFSSrvrPrtcl = null;
                ivPossibleConnErrors = true;
                return false;
        }

        // all is well
        return true;
        
    }

    private void fsFSRCMapGoodBye() {

        if (ivFSSrvrPrtcl != null) {
            ivFSSrvrPrtcl.disconnect(true);
        }

    }

    public int getSyncInfoDBUserID() {
        if (ivSyncInfo == null) {
            // -1 signals that no sync info is held.
            return -1;
        }
        return ivSyncInfo.getDBUserID();
    }

    // VERY DANGEROUS: can only be enabled for the support tool
    private void setDVDRestoreIsActive (boolean pBool) {
        // Outside the support tool the flag is forced off, whatever is passed.
        if (isSupportTool()) {
            ivDVDRestoreIsActive = pBool;
        } else {
            ivDVDRestoreIsActive = false;
        }
    }

    public BJBEPricePlan getPricePlan() {
        return ivPricePlan;
    }

    public boolean getNewVrsnAvail() {
        return ivNewVrsnAvail;
    }

    public int getFSRCVrfyAftDateCode() {
        return ivFSRCVrfyAftDateCode;
    }

    public boolean getFSRCVrfyPartialOnly() {
        return ivFSRCVrfyPartialOnly;
    }

    public void setFSRCVrfyNewStatus(int pNewStatus) {
        ivFSRCVrfyNewStatus = pNewStatus;
        // Nothing here clears this, so once it is set every later computeVrfyStatusForCGI call
        // sends the new status.
        ivFSRCVrfyDidAttempt = true;
    }

    private String computeVrfyStatusForCGI() {
        //send either what we attempt this time...
        if (ivFSRCVrfyDidAttempt) {
            return String.valueOf(ivFSRCVrfyNewStatus);
        }
        //...or just what it was last time...
        if (isSupportTool()) {
            return "2";
        }
        return String.valueOf(ivPrefsRec.getVrfyErrCode());
    }

    public String getHint() {
        return ivHintOnServer;
    }

    public String getHash() {
        return ivHashOnServer;
    }

    // Text read/write utilities

    private String utilTextEncoding() {
        BJdbPrefs prefs = BJSettingsDB.sharedPrefs();
        if (prefs != null) {
            return prefs.remoteTextEncoding();
        }
        // default when no prefs are available
        return "MacRoman";
    }

    private Reader utilTextReader(InputStream in) throws IOException {
        return (new InputStreamReader(in, utilTextEncoding()));
    }

    private byte[] utilTextToBytes(String text, String funcName) {
        String encName = utilTextEncoding();
        try {
            return text.getBytes(encName);
        } catch (Exception e) {
            BJLogger.addException(e, "Can't convert text to " + encName + " bytes for " + funcName + "()");
            ivPossibleConnErrors = true;
            // Callers must handle a null result; the failure is only logged and flagged.
            return null;
        }
    }

    // Path handling
    
    private String syncRoot() {
        return (syncPath(""));
    }
    private String syncPath(String subDir) {
        // very dangerous
        return (
            (ivDVDRestoreIsActive ? ivDVDRestoreFTPPrefixSync : "") +
            (BJConstants.bjkStorageRoot()) + (subDir));
    }
    private String filesRoot() {
        // very dangerous
        return (
            (ivDVDRestoreIsActive ? ivDVDRestoreFTPPrefixSync : "") +
            (BJConstants.bjkStorageRoot()));
    }

    // encryption status file on sync-server

    private String readCXFileObserved(String filename) throws Exception {
        // A true return means the user asked to stop, which is turned into a USER_STOP exception.
        if (ivNetObsrvr.prepareForProgress(true, "Checking Encryption")) {
            ivUserStopped = true;
            throw new Exception("USER_STOP");
        }
        return (readFromSyncServer("crypto/", filename, "readCXFileObserved"));
    }

    private String readFromSyncServer(String subDir, String filename, String funcName) throws Exception {
        BJLogger.addTrace("backend.sync.read", "from " + subDir+filename + " for " + funcName);
        int maxAttempts = 3;
        byte[] bytes = readRetryingFromSyncServer(maxAttempts, subDir, filename, funcName);
        // Null means the file is absent on the server (result code 2), not an error.
        if (bytes == null) {
            return (null);
        }

        InputStream in = new ByteArrayInputStream(bytes);
        try {
            StringBuilder build = new StringBuilder();
            // because the contents are text, not bytes:
            Reader reader = utilTextReader(in);
            int c;
            while (true) {
                c = reader.read();
                if (c < 0) {
                    break;
                }
                // skip CR and LF
                if ((c == 13) || (c == 10)) {
                    continue;
                }
                build.append((char)c);
            }
            BJLogger.addTrace("backend.sync.read", "got: '" + build + "'");
            return (build.toString());

        } catch (Exception rethrown) {
            ivPossibleConnErrors = true;
            throw rethrown;
        } finally {
            in.close();
        }
    }

    private byte[] readRetryingFromSyncServer(int maxAttempts, String subDir, String filename, String funcName) throws IOException {
        return (readResourceFromSyncServer(subDir, filename, funcName));
    }

    private byte[] readResourceFromSyncServer(String subDir, String filename, String funcName) throws IOException {

        // no good if no sync server
        if (ivSyncServer == null) {
            ivPossibleConnErrors = true;
            throw new NullPointerException("Null sync-server for " + funcName + "().");
        }

        // try to get it
        InputStream in = ivSyncServer.getDownloadStream(syncPath(subDir), filename);

        // error or not
        if (in == null) {
            int response = ivSyncServer.getLastCmdResult();
            // file not found
            if (response == BJProtocolInterface.CMD_FILENOTFOUND) {
                // Code 2 is treated as file not found; any other null stream is an error.
                return (null);
            }
            ivPossibleConnErrors = true;
            throw new IOException("Can't read sync-server " + filename + " file for " + funcName + "(), server response code: " + response);
        }

        // read the whole stream into bytes
        boolean success = false;
        try {
            // Reads in 512-byte chunks until end of stream, so the whole file is held in memory.
            byte[] buf = new byte[512];
            ByteArrayOutputStream build = new ByteArrayOutputStream();
            int got;
            while (true) {
                got = in.read(buf);
                if (got < 0) {
                    break;
                }
                build.write(buf, 0, got);
            }

            // final result
            success = true;
            return (build.toByteArray());

        } catch (IOException rethrown) {
            ivPossibleConnErrors = true;
            throw rethrown;
        } finally {
            // Closing is always attempted; a failed close is logged only when the read itself
            // failed.
            if ((!ivSyncServer.closeDownloadStream(in)) && (!success)) {
                BJLogger.addLine("Got false closing sync-server stream of " + filename + " for " + funcName + "()");
            }
        }
    }

    private String WAS_readFromSyncServer(String subDir, String filename, String funcName) throws Exception {
        if (ivSyncServer == null) {
            ivPossibleConnErrors = true;
            throw new IOException("Null sync-server for " + funcName + "().");
        }
        InputStream in = ivSyncServer.getDownloadStream(syncPath(subDir), filename);
        if (in == null) {
            int response = ivSyncServer.getLastCmdResult();
            if (response == BJProtocolInterface.CMD_FILENOTFOUND) {
                return (null);
            }
            ivPossibleConnErrors = true;
            throw new IOException("Can't read sync-server " + filename + " file for " + funcName + "(), server response code: " + response);
        }

        boolean success = false;
        try {
            StringBuilder build = new StringBuilder();
            Reader reader = utilTextReader(in);
            int c = reader.read();
            while (c >= 0) {
                // skip CR and LF
                if (c != 13 && c != 10) {
                    build.append((char)c);
                }
                c = reader.read();

            }
            success = true;
            return (build.toString());

        } catch (Exception rethrown) {
            ivPossibleConnErrors = true;
            throw rethrown;
        } finally {
            if ((!ivSyncServer.closeDownloadStream(in)) && (!success)) {
                BJLogger.addLine("Got false closing sync-server stream of " + filename + " for " + funcName + "()");
            }
        }
    }



	/**
	 * Writes a text value to the server (and it to a file with the given server filename and directory) within the Crypto directory on the server.
	 *
	 * @param valueToWrite The value to be written to the server for the "valueToWrite" will be written to the file named by the string "filename" within the Crypto directory.
	 * @param filename     The name that the file will be known by on the Crypto section of the server.
	 * @param funcName     The method-name of the caller (used in error messages, logging, etc.)
	 * @return <code>true</code> if there was a successful write of the string to the server
	 */
	private boolean writeTextInCryptoDir(String valueToWrite, String filename, String funcName)
	{
		// Only null is rejected here. An empty value is still written, unlike
		// writeTextInSyncDir().
		if (valueToWrite == null)
		{
			BJLogger.addLine("Null valueToWrite for " + funcName + "().");
			ivPossibleConnErrors = true;
			return false;
		}

		return writeToSyncServer(valueToWrite, "crypto/", filename, funcName);
	}


	/**
	 * Writes a text value to the server (under the given server directory) within the Sync directory on the server.
	 *
	 * @param valueToWrite The value to be written to the server for the "valueToWrite" will be written to the directory under the Sync directory under the given directory name.
	 * @param filename     The name that the file will be known by within the Sync directory on the server.
	 * @param funcName     The method-name of the caller
	 * @return <code>true</code> if the writing of the "valueToWrite" was successful.
	 */
	private boolean writeTextInSyncDir(String valueToWrite, String filename, String funcName)
	{
		// Empty values are rejected as well as null.
		if (valueToWrite == null || valueToWrite.length() == 0)
		{
			BJLogger.addLine("Null or empty valueToWrite for " + funcName + "().");
			ivPossibleConnErrors = true;
			return false;
		}

		return writeToSyncServer(valueToWrite, "Sync/", filename, funcName);
	}


	private boolean writeToSyncServer(String valueToWrite, String subDir, String filename, String funcName)
	{
		BJLogger.addTrace("backend.sync.write", "'" + valueToWrite + "' to " + subDir + filename + " for " + funcName);
		// The detail trace logs a stack trace only to show which caller triggered the write.
		if (BJLogger.willTrace("backend.sync.write.detail"))
			BJLogger.addFullException(new Exception("---- stack trace ----"), "writeToSync() for " + funcName);

		if (ivSyncServer == null)
		{
			BJLogger.addLine("Null ivSyncServer for " + funcName + "().");
			ivPossibleConnErrors = true;
			return false;
		}

		byte[] bytesToWrite = utilTextToBytes(valueToWrite, funcName);
		if (bytesToWrite == null)
			return false;

		try
		{
			String pathName = syncPath(subDir);

			OutputStream upload = ivSyncServer.getUploadStream(pathName, filename, bytesToWrite.length);
			if (upload == null) throw new IOException("Failed to start upload");

			try
			{
				upload.write(bytesToWrite);
			}
			finally
			{
				// The close runs in finally, so the upload is ended even when the write throws. A
				// failed close throws here and the write counts as failed.
				boolean success = ivSyncServer.closeUploadStream(upload);
				if (!success) throw new IOException("Failed to close upload");
			}

			return true;
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Can't write to " + subDir + filename + " for " + funcName + "()");
			ivPossibleConnErrors = true;
			return false;
		}
	}


	public boolean retrieveAndConfigBJSettings() throws Exception
	{
		if (ivSyncServer == null)
			if (!helloConnectToSyncServer())
				return false;

		// check for places to stick the settings bu file locally
		File lvTempDir = BJUserDataDirs.sharedInstance().getTempDir();
		if (!lvTempDir.exists())
			if (!lvTempDir.mkdir())
			{
				BJLogger.addLine("Could not create Temp dir to restore BJSettings from remote server.");
				return false;
			}

		// name of local copy of settings & path at obvious spot
		File lvSettingsCopy = new File(lvTempDir, "settingsbu");

		// retrieve the settings file
		String lvPathOnServer = syncPath("settings/");
		FileStorage lvFileStorage = new FileStorage(ivSyncServer, lvPathOnServer);
		// A missing remote copy is logged and nothing is restored.
		if (!lvFileStorage.retrieveLatest(lvSettingsCopy, ivNetObsrvr))
		{
			BJLogger.addLine("BJSettings doesn't exist on remote server.");
			return false;
		}

		// restore this file into the settings database
		if (!BJSettingsDB.restoreFromBackupFile(lvSettingsCopy))
			return false;

		return true;
	}

	public void helloSyncServer() throws CoreException
	{
		helloSyncServer2("Account Validation Error", "");
	}

	private void helloSyncServer2(String failTitle, String failPrefix) throws CoreException
	{
		// Does nothing if a connection is already held, so callers may invoke it freely before
		// each server access.
		if (ivSyncServer != null)
			return;

		String validateMsg = helloSync_Connect();
		// Only the exact reply "OK" counts as success. Any other text becomes the exception
		// message after failPrefix.
		if ("OK".equals(validateMsg)) return; // connected successfully!

		ivPossibleConnErrors = true;

		String m = failPrefix + validateMsg;
		BJLogger.addLine(m);
		throw new CoreException(failTitle, m, false);
	}


	/**
	 * Gets Web-accessible values from the Sync server
	 *
	 * @return  True if everything is all well.
	 * @throws java.lang.Exception if there is a problem using the data.
	 */
	public boolean retrieveHashAndHintFromSyncServer() throws Exception
	{
		// Both values are cleared first, so a failure never leaves values from an earlier call.
		ivHintOnServer = null;
		ivHashOnServer = null;

		// the "hash" part is mandatory for setup... so "throwing property" allowed in this section
		helloSyncServer();

		ivHashOnServer = readCXFileObserved("hash");
		if (ivHashOnServer == null) return false;

		// and the "hint" is optional... so we catch problems (& return later).
		try
		{
			ivHintOnServer = readCXFileObserved("hint");
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Exception retrieving hint");
			ivHintOnServer = null;
		}

		return ivHashOnServer != null;
	}

	public int retrieveSyncCodeFromSyncServer() throws Exception
	{
		helloSyncServer2("Validate Error", "Account Validation Failed.  Reason: ");
		// A true result means the user stopped. The flag is recorded and the call fails with
		// "USER_STOP".
		if (ivNetObsrvr.prepareForProgress(true, "Checking Synchronization"))
		{
			ivUserStopped = true;
			throw new Exception("USER_STOP");
		}
		return ssSyncCodeRetrieveCurrent();
	}

	/**
	 * <p>Writes a test value to the Sync server at setup-time... This helps to make the connection and setup appear to run correctly (As well as the ability to catch errors like "document root not set correctly".</p>
	 *
	 * @param strPrefix The prefix to print at the start of the user-feedback messages.
	 * @throws java.lang.Exception if the account can't be validated, the user stops, or the write- or read-test fails
	 */
	public void writeTestToSyncServer(String strPrefix) throws Exception
	{
		helloSyncServer2("Validate Error", "Account Validation Failed.  Reason: ");
		if (ivNetObsrvr.prepareForProgress(true, "Checking Account..."))
		{
			ivUserStopped = true;
			throw new Exception("USER_STOP");
		}

		// A timestamp is never empty, so it passes the empty check in writeTextInSyncDir().
		String textToWrite = "" + System.currentTimeMillis();

		if (!writeTextInSyncDir(textToWrite, "writeAtSetup", "writeTestToSyncServer"))
		{
			throw AppUtil.alertable("" + strPrefix + "Storage is Unwritable",
					"The write-test failed. The account login information may be incorrect, or the pathname may be misspelled or have the wrong access permissions.");
		}

		// this really is just a test of methodology so we go ahead and read it back as well... nothing but value-added here.
		readFromSyncServer("Sync/", "writeAtSetup", "writeTestToSyncServer");
	}
	public void setAllowPassphraseAlert(boolean inParam) { allowPassphraseAlert = inParam; }
	public boolean forcedPassphraseTest()
	{
		return forcePassphraseTest;
	}

	private void utilRunPassphraseAlert()
	{

		String title = "Encryption Passphrase Test Required";
		String message =
				"Your Account Administrator has requested that you test your Encryption Passphrase. Remember, your unique Encryption Passphrase is used to encrypt your files before they are transferred to the remote storage servers and is therefore required for you to restore your files in the event of a disaster. This message will continue to appear until you perform this test.\n\n" +
						"You can Test Now or perform this test Later using " + BJConfig.appName() + "'s Preferences window and clicking" +
						" the Test\u00A0Encryption... button.";
		String testNow = "Test Now...";
		String later = "Later";
		try
		{
			int result = runCriticalAlert(title, message, testNow, later, null);
			// A result of 1 is treated as "Test Now" and asks for the preferences window to be
			// shown.
			if (result == 1)
			{
				shouldDisplayPrefs = true;
				BJLogger.addTrace("passphraseOK", "test Now");
			}
			else BJLogger.addTrace("passphraseOK", "test Later");
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "In utilRunPassphraseAlert()");
			ivPossibleConnErrors = true;
		}
	}

	// :ULR: UPLOAD---------------------------------------------------------------------
	// ----------------------------------------------------------------------------------

	/** Just a marker method for the following upload code. */
	final void UPLOAD() {} // ":ULR:"

	private final boolean ivUploadConfirm =
			BJConfig.getUserOrConfigBoolean("opt.upload.confirm", false);

	/**
	 * Clamped to 0..10 with a default of 3. Zero switches to the resuming path in
	 * fsFSRCNEWBckpFileControl().
	 */
	private final int ivUploadAttempts =
			BJConfig.getUserOrConfigNumber("opt.upload.attempts", 3, 0, 10).intValue();

	public String fsFSRCNEWBckpFileControl(BJNetThreadObserver pTrnObsrvr, BJBUToBackupRec itemToUpload) {

		if (pTrnObsrvr == null) return uploadXAbort("Null pTrnObsrvr in fsFSRCNEWBckpFileControl().");
		if (ivFSSrvrPrtcl == null) return uploadXAbort("Null ivFSSrvrPrtcl in fsFSRCNEWBckpFileControl().");

		String result = null;
		String retries = "";
		long millis = System.currentTimeMillis();
		// Zero attempts selects the older single-pass path, which resumes on errors. Any other
		// value uses the retrying path, and either way the elapsed time is traced.
		if (ivUploadAttempts == 0)
		{
			result = was_fsFSRCNEWBckpFileControl(pTrnObsrvr, itemToUpload);
			retries = "no ";
		}
		else
		{
			result = uploadWithRetries(pTrnObsrvr, itemToUpload);
			retries = "with ";
		}
		millis = System.currentTimeMillis() - millis;
		BJLogger.addTrace("upload", retries+"retries: " + millis + " ms");

		return result;
	}

	/**
	 * Stops an upload cleanly.
	 *
	 * @param logMsg The message to write to the log.
	 * @return the abort-message
	 */
	private String uploadXAbort(String logMsg)
	{
		BJLogger.addLine(logMsg);
		ivPossibleConnErrors = true;
		return "ABORT";
	}

	private String [] uploadXAttributes(BJBUToBackupRec itemToUpload)
	{
		String [] upAttrs = null;

		String hashStr = itemToUpload.redunHash;
		if (hashStr != null && hashStr.length() > 0)
		{
			// A negative payload clears the hash, so no "rh:" attribute is sent. With no usable
			// hash this returns null.
			if (itemToUpload.bytesPayload < 0) { hashStr = ""; }

			if (hashStr != null && hashStr.length() > 0)
			{
				BJLogger.addTrace("upload.hash",
					"= " + hashStr + " for: " + itemToUpload.fileName());
				upAttrs = new String [1];
				upAttrs[0] = "rh:" + hashStr;
			}
		}

		return upAttrs;
	}

	private boolean uploadXFailedToConfirm(String remoteDir, BJBUToBackupRec itemToUpload)
	{
		// A confirmation is forced for items that were retried or segmented, whatever the config
		// option says.
		boolean doConfirm = ivUploadConfirm | itemToUpload.didRetry | itemToUpload.isSegmented;
		if (!doConfirm)
			return false;

		boolean lvAborted = false;
		BJLogger.addTrace("upload", "confirming: " + itemToUpload);

		File lvFileToTransfer = itemToUpload.ivEncryptedFile();
		long lvFileSize = lvFileToTransfer.length();

		// Returns true when confirmation failed. A missing remote file or a size differing from
		// the local encrypted file both count as failure.
		BJProtocolInfo info = ivFSSrvrPrtcl.getFileInfo(remoteDir, lvFileToTransfer.getName());
		if (info == null)
		{
			BJLogger.addLine("Transfer Error.  No file on server after upload: " + remoteDir + " / " + lvFileToTransfer.getName());
			lvAborted = true;
		}
		else if (info.length() != lvFileSize)
		{
			BJLogger.addLine(
				"Transfer Error.  Size on server (" + info.length() + ") does not match final bytes as set by the FilePrep ("
					+ lvFileSize + " bytes).");
			lvAborted = true;
		}
		else
		{
			// Record that this item is/was redundantized (segmented).
			itemToUpload.isSegmented = info.isSegmented();

			BJLogger.addTrace("upload",
				" confirmed: " + itemToUpload + " -- " + lvFileToTransfer.getName()
					+ ", size: " + info.length() + ", seg: " + info.isSegmented());
		}

		return lvAborted;
	}

	private String was_fsFSRCNEWBckpFileControl(BJNetThreadObserver pTrnObsrvr, BJBUToBackupRec itemToUpload)
	{
		File lvFileToTransfer = itemToUpload.ivEncryptedFile();
		long lvFileSize = lvFileToTransfer.length();

		int sChunk = 4096;
		// Integer division runs before Math.round, so the chunk count is truncated. The +5 leaves
		// room for the steps counted outside the read loop. Example: 10,000 bytes gives 10000/4096
		// = 2, plus 5 = 7 increments, while the run counts 1+1+3+1 = 6.
		long lvTotIncrements = Math.round(lvFileSize / sChunk) + 5;
		long lvCurIncrement = 0;

		// prepareForProgress() and setStatus() return true when the user asked to stop, and this
		// path then returns null.
		if (pTrnObsrvr.prepareForProgress(false, "")) return null;
		lvCurIncrement++;

		ivFSRCNEWCountFiles ++;

		// get the session directory
		if (!fsGetFSRCNEWSessionDir())
		{
			ivPossibleConnErrors = true;
			return "ABORT";
		}
		lvCurIncrement++;
		if (pTrnObsrvr.setStatus("", lvCurIncrement * 1.0 / lvTotIncrements)) return null;

		String remoteDir = filesRoot() + "FileStorage/" + ivFSRCCurrSessDirName;
		String[] upAttrs = uploadXAttributes(itemToUpload);

		// the first pass always starts a fresh upload; later passes resume after a transfer error
		boolean lvDoResume = false;
		long lvRestartOffset = 0L;
		OutputStream lvOutStrm;
		boolean lvAborted = false;
		// The outer loop repeats only when a resume is pending. Every other outcome breaks out or
		// returns.
		while (!lvAborted)
		{
			lvOutStrm = null;
			while (lvOutStrm == null)
			{
				// Start it, lvDoResume could have stayed true from last loop pass                 
				if (lvDoResume)
				{
					StringBuffer lvOffset = new StringBuffer();
					lvOutStrm = ivFSSrvrPrtcl.getUploadStreamResume(remoteDir, lvFileToTransfer.getName(), lvOffset);

					lvRestartOffset = Long.valueOf(lvOffset.toString());
				}
				else
				{
					lvOutStrm = ivFSSrvrPrtcl.beginUploadWithAttributes(remoteDir,
						lvFileToTransfer.getName(), lvFileToTransfer.length(), upAttrs);
				}

				// A null stream, fresh or resumed, ends the whole upload with null and no retry.
				if (lvOutStrm == null)
				{
					ivPossibleConnErrors = true;
					return null;
				}
			} // lvOutStrm == null

			// Record whether this item is/was redundantized (segmented).
			if (lvOutStrm instanceof BJSegInfo)
			{
				boolean isSegmented = ((BJSegInfo) lvOutStrm).isSegmented();
				itemToUpload.isSegmented = isSegmented;
				BJLogger.addTrace("upload",
					"before upload: stream for: " + lvFileToTransfer.getName() + " isSegmented: " + isSegmented);
			}

			// we have a (perhaps bad) lvOutStrm
			int length = 0;
			FileInputStream lvOrigFileIn = null;
			BufferedOutputStream lvBffrdOS = null;
			long lvTempLenCounter = 0L;
			byte[] buffer = new byte[sChunk];
			try
			{
				lvOrigFileIn = new FileInputStream(lvFileToTransfer);

				// skip bytes we've already transfered if there was a loss of connection.
				if (lvDoResume)
				{
					// The resume flag is cleared before skipping, so the next pass resumes only if
					// a later error sets it again.
					lvDoResume = false;
					try
					{
						long lvAmtSkipped = lvOrigFileIn.skip(lvRestartOffset);
						if (lvAmtSkipped != lvRestartOffset)
						{
							lvAborted = true;
							throw new IOException("Resume could not skip intended number of bytes."); // do not try this one again.
						}
					}
					catch (IOException skipioe)
					{
						BJLogger.addLine("Error: IOException skipping bytes while attempting to resume transfer for " +
							lvFileToTransfer.getName() + ".  Reason: " + skipioe.getMessage());
						lvAborted = true;
						ivPossibleConnErrors = true;
					}
				}

				lvBffrdOS = new BufferedOutputStream(lvOutStrm, sChunk);
				while ((length = lvOrigFileIn.read(buffer, 0, sChunk)) != -1)
				{
					lvCurIncrement++;
					if (pTrnObsrvr.setStatus("", lvCurIncrement * 1.0 / lvTotIncrements))
					{
						// user clicked "stop"
						lvAborted = true;
						ivFSSrvrPrtcl.abortTransfer();
						break;
					}

					lvBffrdOS.write(buffer, 0, length);
					lvTempLenCounter += length;
				}
				lvBffrdOS.flush();
			}
			catch (IOException e)
			{
				BJLogger.addLine("Transfer IOException:  " + lvFileToTransfer.getName() + ". Reason: " + e.getMessage());
				lvDoResume = true;  // try one more time
				ivPossibleConnErrors = true;
			}
			
			try
			{
				if (lvOrigFileIn != null)
					lvOrigFileIn.close();
			}
			catch (IOException e)
			{
				BJLogger.addLine("Error: IOException closing stream in fsFSRCNEWBckpFileControl() for " +
					lvFileToTransfer.getName() + ".  Reason: " + e.getMessage());
				lvDoResume = true;  // this block sets the condition for attempting a reconnect.
				ivPossibleConnErrors = true;
			}
					
			// Running the increment automatically because user sent the "stop" already above.
			if (!lvDoResume) // if doing an early "reconnect" attempt, we don't want to confuse the previous status with the new case.
			{
				lvCurIncrement++; 
				pTrnObsrvr.setStatus("", lvCurIncrement * 1.0 / lvTotIncrements);
			}

			// A failed close is treated like a transfer error and requests a resume.
			if (!ivFSSrvrPrtcl.closeUploadStream(lvBffrdOS != null ? lvBffrdOS : lvOutStrm))
				// We have problems at this point
				lvDoResume = true;

			if (lvAborted || !lvDoResume)
				// If we aborted on purpose, stop trying to resume.
				//  If a close-down on the upload-stream is not finished, let it go.
				break;
			else // so we have the DoResume for an early resume (like in the case of a TCP reset or timeout)
			{
				// When resuming is disabled, any pending resume becomes an abort.
				if (ivDontResumeUploads)
				{
					lvAborted = true;
					break;
				}
			}
		}

		pTrnObsrvr.setStatus("", 1.0);
		if (!lvAborted)
			lvAborted |= uploadXFailedToConfirm(remoteDir, itemToUpload);

		if (lvAborted)
		{
			// if total failure, delete the file on the server if it is there.
			if (!ivFSSrvrPrtcl.deleteFile(remoteDir, lvFileToTransfer.getName()))
			{
				BJLogger.addLine("Could not delete file after aborted transfer:  " + lvFileToTransfer.getName());
				// however... let's not stop the user for this one.
			}
			return null;
		}
		// Success returns the session directory name. Callers can tell it apart from null
		// (failure) and "ABORT".
		return ivFSRCCurrSessDirName;
	}  // was_fsFSRCNEWBckpFileControl()



	/**
	 * Uploads the file one or more times, obeying the retry
	 * preferences and eventually updating the BUItem to reflect
	 * whether this file was uploaded as a segmented file.
	 * @param observer the ubiquitous observer on the network thread
	 * @param itemToUpload the ubiquitous BUItem
	 * @return the name of the directory into which we uploaded
	 * the file, "ABORT", or null if the upload failed
	 */
	private String uploadWithRetries(BJNetThreadObserver observer, BJBUToBackupRec itemToUpload)
	{
		ivFSRCNEWCountFiles++;
		if (!fsGetFSRCNEWSessionDir())
			return uploadXAbort("The remote session-dir could not be established.");

		StatusObserving status = new StatusObserving(observer);
		try
		{
			String remoteDir = filesRoot() + "FileStorage/" + ivFSRCCurrSessDirName;
			String remoteName = itemToUpload.ivEncryptedFile().getName();
			// Throws after the last failed attempt. A user stop maps to "ABORT" and any other
			// exception to null.
			uploadWithRetries(status, itemToUpload, ivUploadAttempts, remoteDir, remoteName);
			
			boolean failed = uploadXFailedToConfirm(remoteDir, itemToUpload);
			if (failed)
			{
				// A file that fails confirmation is removed from the server and the item counts as
				// not uploaded.
				ivFSSrvrPrtcl.deleteFile(remoteDir, remoteName);
				return null;
			}
			
			return ivFSRCCurrSessDirName;
		}
		catch (ObserverAbortException abort)
		{
			return uploadXAbort("User requested stop.");
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Upload failed");
			ivPossibleConnErrors = true;
			return null;
		}
	}

	private final int inducedErrorsLimit =
		BJConfig.getNumber("test.upload.errors", 0).intValue();

	/**
	 * Uploads a file, automatically retrying if necessary up to
	 * {@code maxAttempts} times.  The value {@link #inducedErrorsLimit}
	 * sets the number of upload-attempts which should end in an induced
	 * error, or 0 for no induced errors.
	 *
	 * @param status the status-observer for the upload
	 * @param itemToUpload the item which should be uploaded.
	 * @param maxAttempts the maximum number of times we should
	 * try to upload before giving-up
	 * @param remoteDirName the directory on the server into which
	 * to send the upload
	 * @param remoteItemName the name under which to upload for
	 * this attempt
	 * @return the number of bytes uploaded
	 */
	private long uploadWithRetries(StatusObserving status,
		BJBUToBackupRec itemToUpload,
		int maxAttempts,
		String remoteDirName,
		String remoteItemName)
		throws IOException
	{
		byte [] buf = new byte [4096];
		
		// This is to avoid "may be unassigned" from the compiler.
		Throwable cause = null;
		int attempt = 0;
		itemToUpload.didRetry = false;
		do
		{
			cause = null;
			try
			{
				++attempt;
				// The first inducedErrorsLimit attempts are made to fail. Example: a limit of 2
				// with 3 attempts fails attempts 1 and 2 and lets attempt 3 succeed.
				boolean err = attempt <= inducedErrorsLimit;
				long size = uploadOnce(status, itemToUpload, buf, 
					remoteDirName, remoteItemName, err);
				status.complete("");
				if (attempt > 1)
					BJLogger.addLine("Upload attempt "+attempt+" succeeded.");
				return size;
			}
			catch (ObserverAbortException abort)
			{
				// A user stop is passed straight up and never counted as a failed attempt or
				// retried.
				throw abort;
			}
			catch (ServiceIOException why) { cause = why; }
			catch (IOException why) { cause = why; }

			// The partial remote file is deleted after every failed attempt, including the last,
			// so a retry always starts a fresh upload under the same name.
			ivFSSrvrPrtcl.deleteFile(remoteDirName, remoteItemName);
			if (attempt >= maxAttempts)
				break;

			BJLogger.addException(cause, "Upload attempt "+attempt);
			// didRetry is set only when another attempt will follow. A later
			// uploadXFailedToConfirm() then checks this item on the server even if
			// opt.upload.confirm is off.
			itemToUpload.didRetry = true;
			uploadRetryDelay(attempt, maxAttempts);
		}
		while (true);

		// With at most one attempt the original IOException is rethrown unwrapped. Otherwise the
		// last cause is wrapped in a message that gives the attempt count and the local path.
		if (maxAttempts <= 1 && cause instanceof IOException)
			throw (IOException)cause;

		String msg = "Exhausted "+attempt+" upload attempts for " + remoteItemName + "\n  path: " + itemToUpload.fullPath();
		IOException failed = new IOException(msg);
		failed.initCause(cause);
		throw failed;
	}

	/**
	 * Delay briefly before the next retry
	 * @param attempt the currently-failed attempt
	 * @param maxAttempts the max number of attempts
	 */
	private void uploadRetryDelay(int attempt, int maxAttempts)
	{
		// A fixed half-second wait whatever the attempt number. An interrupt is re-flagged so the
		// caller can still see it.
		try { Thread.sleep(500L); } catch (InterruptedException e) { Thread.currentThread().interrupt();  }
	}

	private long uploadOnce(StatusObserving status,
		BJBUToBackupRec itemToUpload,
		byte[] buf,
		String remoteDirName,
		String remoteItemName,
		boolean inducedErrors)
		throws IOException
	{
		String inputName = itemToUpload.fileName();
		status.prepare(false, "");
		RandomAccessFile input = uploadableInputFile(inducedErrors, itemToUpload);
		try
		{
			String [] upAttrs = uploadXAttributes(itemToUpload);
			// This is the number of bytes left from the current position, which is the whole file
			// for a freshly opened input.
			long length = input.length() - input.getFilePointer();
			OutputStream upload = ivFSSrvrPrtcl.
				beginUploadWithAttributes(remoteDirName, remoteItemName, length, upAttrs);

			if (upload == null)
				throw new ServiceIOException("Can't get upload stream: ", remoteDirName, remoteItemName);

			// Record whether this item is/was redundantized (segmented).
			if (upload instanceof BJSegInfo)
			{
				boolean isSegmented = ((BJSegInfo) upload).isSegmented();
				itemToUpload.isSegmented = isSegmented;
				BJLogger.addTrace("upload",
					"before upload: stream for: " + inputName + " isSegmented: " + isSegmented);
			}

			return uploadData(input, inputName, upload, buf, status, "", inducedErrors);
		}
		finally
		{
			// The local file is closed on every exit, including an induced or real transfer error.
			input.close();
		}
	}

	private RandomAccessFile uploadableInputFile(boolean inducedErrors,
		BJBUToBackupRec itemToUpload)
		throws IOException
	{
		RandomAccessFile input = new RandomAccessFile(itemToUpload.ivEncryptedFile(), "r");
		return input;
	}

	private long uploadData(RandomAccessFile input,
		String inputName, 
		OutputStream upload,
		byte[] buf,
		StatusObserving observing,
		String statusText,
		boolean inducedErrors)
		throws IOException
	{
		// Held as a double so the status fraction is not truncated. Example: pointer 2048 of 8192
		// gives 0.25.
		double length = input.length();
		try
		{
			long wrote = 0;
			do
			{
				if (observing != null)
					observing.status(input.getFilePointer() / length , statusText);

				int got = input.read(buf);
				if (got < 0)
				{
					upload.flush();
					if (!ivFSSrvrPrtcl.closeUploadStream(upload))
						throw new ServiceIOException("Failed closing upload of: " + inputName);
		
					return wrote;
				}
				
				upload.write(buf, 0, got);
				wrote += got;
			}
			while (!inducedErrors || !(wrote > (length/2.0)));

			throw new IOException("Induced error on " + inputName);
		}
		catch (IOException cause)
		{
			// The transfer is aborted and the stream closed before rethrowing, so a failed attempt
			// never leaves the upload open. The close result is ignored here.
			ivFSSrvrPrtcl.abortTransfer();
			ivFSSrvrPrtcl.closeUploadStream(upload);
			throw cause;
		}
	}

	// :AEN: END---------------------------------------------------------------------
	// ----------------------------------------------------------------------------------
}
