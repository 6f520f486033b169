/*
 * Abstract base for rebuild controllers. It holds the user-visible texts in a map keyed by the
 * public constants and tracks a catalog-corrupted marker file. rebuildBegins and rebuildEnds are
 * final; they log, toggle the data-entry flag and the backup timer, and then call the subclass
 * session hooks. RebuildObserver calls rebuildBegins when a run starts and rebuildEnds with the
 * outcome.
 */
package com.bj5.sess.rcvr;

import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJBackupTimer;
import com.bj5.ib.RebuildSuppressedException;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public abstract class Rebuilding {

	// These are also used as keys into the msg maps
	public static String TASKNAME     = "TASKNAME";
	public static String SAVE_TASK    = "SAVE_TASK";
	public static String SAVE_MSG     = "SAVE_MSG";
	public static String IN_SYNC      = "IN_SYNC";
	public static String SUCCESS_TITLE = "SUCCESS_TITLE";
	public static String SUCCESS_MSG   = "SUCCESS_MSG";
	public static String SAVE_TITLE    = "SAVE_TITLE";
	public static String PROGRESS_TITLE= "PROGRESS_TITLE";
	public static String FAIL_TITLE    = "FAIL_TITLE";
	public static String FAIL_MSG      = "FAIL_MSG";
	public static String FAIL_BTN      = "FAIL_BTN";
	
	/*-----------------------------------------------------------------------*
	 * Access variables
	 *-----------------------------------------------------------------------*/
	
	public static boolean isRebuildDisabled () {
		// The feature flag defaults to true, so rebuilding is enabled unless configured off.
		return ! BJConfig.getBoolean("feature.enable.refresh", true);
	}
	
	/**
	 * Corruption is simply the marker file's existence. The result is false whenever rebuilding is
	 * disabled or the catalog directory is unknown.
	 */
	public static boolean isCatalogCorrupted () {
		if (isRebuildDisabled())
			return false;
			
		File marker = markerFile();
		if (marker == null)
			return false;
			
		return marker.isFile();
	}

	public static void setCatalogCorrupted (boolean pSetCorrupt) {
		if (isRebuildDisabled())
			return;

		File marker = markerFile();
		if (marker == null)
			return;
			
		// Opening in append mode and closing creates an empty marker without truncating an
		// existing one; a failure is only logged.
		if (pSetCorrupt) try {
				new FileOutputStream(marker, true).close();
		
		} catch (IOException ioEx) {
			BJLogger.addLine("Couldn't create marker file: " + marker);
		}
		
		else marker.delete();
	}
	
	/**
	 * The marker lives inside the catalog directory, so renaming that directory aside takes the
	 * marker along with it.
	 */
	private static final String CORRUPTED_MARKER = ".catalogInconsistent";
	
	private static File markerFile () {
		File catBaseDir = BJUserDataDirs.sharedInstance().getCatDBDir();
		if (catBaseDir == null)
			return null;
		else
			return new File(catBaseDir, CORRUPTED_MARKER);
	}

	/*-----------------------------------------------------------------------*
	 * Instance variables
	 *-----------------------------------------------------------------------*/
	
	protected Map<String, String> rebuildMsgs;
	protected RebuildObserver rebuildHelper;
	/**
	 * Volatile so that a value written by rebuildEnds is visible to reads from other threads.
	 */
	protected volatile Throwable rebuildEndedWith;
	
	/*-----------------------------------------------------------------------*
	 * RebuildingController api
	 *-----------------------------------------------------------------------*/
		
	protected Rebuilding (Map<String, String> pMsgMap) {
		
		// Without a map, the basic texts for a task named "Rebuild Catalog" are used.
		if (pMsgMap == null)
			pMsgMap = RebuildingMsgs.msgsForBasicTask("Rebuild Catalog");
		rebuildMsgs = pMsgMap;
	}
	
	public String taskName () {
		return textFor(TASKNAME);
	}
	
	/**
	 * Returns a placeholder for a null key, and the key itself when there is no map. For a key
	 * absent from the map it returns null, which the alert helpers treat as "not set".
	 */
	public String textFor (String pKey) {
		if (pKey == null)
			return "NULL_MSG_KEY";
		else if (rebuildMsgs == null)
			return pKey;
		else
			return rebuildMsgs.get(pKey);
	}
	
	protected void put (String pKey, String pStr) {
		if ((pKey == null) || (rebuildMsgs == null))
			return;
		
		// Passing a null text removes the key, which makes the alert helpers fall back to
		// defaults.
		if (pStr == null)
			rebuildMsgs.remove(pKey);
			
		else
			rebuildMsgs.put(pKey, pStr);
	}

	protected void rebuildSetActive (boolean pActive) {
		// While active, the data-entry flag is set and backups are switched off; on end, the
		// backup timer is reset.
		BJSettingsDB.setEnteringData(pActive);
		
		if (pActive)
			BJBackupTimer.sharedInstance().turnOff();
		else
			BJBackupTimer.sharedInstance().resetTimer();
	}
	
	protected boolean isSuccess (Throwable pCaused) {
		if (pCaused == null)
			return true;
		// A run skipped because everything was already in sync counts as a success.
		if (pCaused instanceof RebuildSuppressedException)
			return true;
			
		return false;
	}
	
	protected abstract void rebuildBeginsSession (String pTitle);
	protected abstract void rebuildEndsSession (Throwable pCaught);
	
	/*-----------------------------------------------------------------------*
	 * RebuildingController internal
	 *-----------------------------------------------------------------------*/
	
	public final void rebuildBegins (String pTitle) {
		
		BJLogger.addLine(null);
		BJLogger.addLine("Start " + taskName() + ".");
		
		// Cleared first so that a finished result from a previous run is not seen during this one.
		rebuildEndedWith = null;
		rebuildSetActive(true);
		rebuildBeginsSession(pTitle);
	}
	
	public final void rebuildEnds (Throwable pCaught) {
		
		BJLogger.addTrace("resync", "resyncEnds(): " + pCaught);
		
		rebuildEndedWith = pCaught;
		rebuildSetActive(false);
		BJLogger.addLine(RebuildingMsgs.loggableFinishMessageFor(pCaught, this));
		rebuildEndsSession(pCaught);
	}
}
