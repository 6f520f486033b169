/*
 * Runs one catalog rebuild on a backend maintenance thread and undoes it if the rebuilt catalog is
 * not marked safe for use. startRebuild hands the thread three hooks. Before the session,
 * doBeforeHello checks the app version and the sync codes, closes the catalog, optionally saves a
 * copy, renames the catalog directory aside and opens a fresh one. After the session,
 * doAfterGoodbye either deletes the aside copy or restores it. The first throwable reported
 * through didCatch becomes the outcome passed to the parent's rebuildEnds. rebuildSavesCatalogTo
 * must succeed before startRebuild for a copy to be saved.
 */
package com.bj5.sess.rcvr;

import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.AppUtil;
import com.bj5.core.BJConfig;
import com.bj5.core.BJExplainableException;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.core.CoreException;
import com.bj5.ib.RebuildException;
import com.bj5.ib.RebuildSuppressedException;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BackendAction;
import com.bj5.sess.maint.BJBEMaintActionThrdObserver;
import com.bj5.sess.maint.BJBEMaintRebuildThrd;
import lombok.SneakyThrows;

import java.io.File;

public class RebuildObserver implements BJBEMaintActionThrdObserver,
		BackendAction.CaughtObserver {

	private String ivOrigin;
	private Rebuilding ivParent;
	
	/**
	 * Catalog directory captured by startRebuild; doAfterGoodbye deletes it and renames the aside
	 * copy back onto it when undoing.
	 */
	private File catBaseDir;
	/**
	 * Path of the renamed original catalog, or null when nothing has been moved in this run;
	 * doAfterGoodbye uses it to decide whether to restore.
	 */
	private File catMovedAside;
	/**
	 * Stays null unless rebuildSavesCatalogTo created the destination folder, so saving a copy is
	 * opt-in per run.
	 */
	private CatalogSaver catSaver;
	/**
	 * Keeps only the first non-null throwable reported by didCatch; it takes priority over the
	 * thread's generic error flag.
	 */
	private Throwable didCatch;
	/**
	 * catWasOpen records whether the catalog was open just before doBeforeHello closed it, so a
	 * failed rebuild reopens it only in that case.
	 */
	private boolean skipSyncCheck, catWasOpen;
	
	/*-----------------------------------------------------------------------*
	 * Constructor
	 *-----------------------------------------------------------------------*/
	
	public RebuildObserver (Rebuilding pParent, String pOrigin) {
		ivParent = pParent;
		ivOrigin = pOrigin;
		// Resets the per-run fields; catWasOpen is not reset here and is assigned again in
		// doBeforeHello.
		clear();
	}
	
	protected void clear () {
		catBaseDir    = null;
		catMovedAside = null;
		catSaver      = null;
		didCatch      = null;
		skipSyncCheck = false;
	}
		
	/*-----------------------------------------------------------------------*
	 * CatalogSaver
	 *-----------------------------------------------------------------------*/
	
	public Exception rebuildSavesCatalogTo (File pSaveTo) {
		// Failures are returned rather than thrown; a null return means the folder now exists and
		// a CatalogSaver is set up.
		Exception checkMsg = RebuildingMsgs.checkDestinationOK(pSaveTo);
		if (checkMsg != null)
			return checkMsg;
			
		// checkDestinationOK has already required an existing parent folder and no existing item,
		// so a failure here means the folder itself could not be made.
		if (! pSaveTo.mkdir())
			return RebuildingMsgs.problemWithDestination
				("The Destination you selected could not be created.");
		
		catSaver = new CatalogSaver(pSaveTo);
		return null;
	}
	
	/*-----------------------------------------------------------------------*
	 * Rebuild
	 *-----------------------------------------------------------------------*/
	
	@SneakyThrows
	public void startRebuild (boolean pSkipSyncCheck, BJNetThreadObserver pMainObsv) {
		
		// Read once per run so that both hooks work on the same directory.
		catBaseDir = BJUserDataDirs.sharedInstance().getCatDBDir();
		skipSyncCheck = pSkipSyncCheck;
				
		BJLogger.addTrace
			("resync", "catSaver: " + catSaver);
		BJLogger.addTrace
			("resync", "catDB at: " + catBaseDir);
				
		ivParent.rebuildBegins("");
		
		BJBEMaintRebuildThrd rebuildThrd = new BJBEMaintRebuildThrd
			(this, null, pMainObsv, ivOrigin);
		rebuildThrd.setAllowBackendExceptions(true);
		
		BackendAction beforeHello = new BackendAction() {
			public void doAction (BJBackEndController bec) throws Exception {
				doBeforeHello(bec);
			}
		};
		
		BackendAction afterRebuild = new CatalogBasicCheck();
		
		BackendAction afterGoodbye = new BackendAction() {
			public void doAction (BJBackEndController bec) throws Exception {
				doAfterGoodbye(bec);
			}
		};
		
		rebuildThrd.setActionBeforeHello(beforeHello);
		rebuildThrd.setActionAfterRebuild(afterRebuild);
		rebuildThrd.setActionAfterGoodbye(afterGoodbye);
		
		// start returns at once; the result arrives later through setActionThrdFinished.
		rebuildThrd.start();
	}
	
	/*-----------------------------------------------------------------------*
	 * BEMaint start actions 
	 *-----------------------------------------------------------------------*/
	
	protected void doBeforeHello (BJBackEndController pBEC) throws Exception {
		
		BJLogger.addTrace("resync", "beforeHello(): " + pBEC);
		
		// Cleared first so that, if a check below throws, doAfterGoodbye finds nothing moved and
		// reopens the catalog only if it was open.
		catMovedAside = null;
		catWasOpen    = BJdbCatalogDB.sharedInstance().isActive();
		BJNetThreadObserver mainObsv = pBEC.getObserver();
		
		// Either check can throw, including RebuildSuppressedException when everything is already
		// in sync, before anything is closed or moved.
		checkAppVersion(mainObsv);
		checkInSync(mainObsv);
		
		// Read again right before closing, so the value doAfterGoodbye relies on matches the state
		// at close time.
		catWasOpen = BJdbCatalogDB.sharedInstance().isActive();
		BJdbCatalogDB.sharedInstance().doCloseDB();
		
		if (catSaver != null)
			catSaver.catSave(catBaseDir, ivParent.textFor(Rebuilding.SAVE_TASK), mainObsv);

		// catMoveAside also sets catMovedAside itself before opening the new catalog; this
		// assignment stores the same file.
		catMovedAside = catMoveAside(catBaseDir);
	}
	
	private void checkAppVersion (BJNetThreadObserver pMainObsv) throws Exception {
				
		AutoUpdater auto = CoreBridge.bridge().createAutoUpdater();
		// On an unacceptable version the updater's title and alert text become a CoreException
		// that stops the run.
		if (! AppUtil.isThisAppVersionOK(auto, pMainObsv, 0)) {
			String msg = auto.getAlertableMessageForButton("OK");
			throw new CoreException (auto.getAlertableTitle(), msg, false);
		}
	}
	
	private void checkInSync (BJNetThreadObserver pMainObsv) throws Exception {

		BJLogger.addTrace("resync", "skipSyncCheck: " + skipSyncCheck);
		
		if (skipSyncCheck)
			return;
			
		// Three sync codes are compared: local preferences, the catalog and the sync server. For
		// example prefs 7, remote 7, catalog 6 fails the test, so the rebuild goes ahead.
		int syncPref = BJSettingsDB.sharedPrefs().getSyncCode();
		int syncCat = BJdbCatalogDB.sharedInstance().getCurrentSyncCode();
		
		// Separate backend controller just for fetching the remote sync code
		BJBackEndController backend = new BJBackEndController
			(BJBackEndController.TYPE_LIGHTWEIGHT, "", pMainObsv, false, false);
			
		int syncRemote = backend.retrieveSyncCodeFromSyncServer();
		String debug = "";
		
		// The codes are added to exception messages only when detailed tracing is on, prefixed by
		// a newline.
		if (BJLogger.willTrace("resync.detail")) {
			debug = "in prefs: " + syncPref + ", remote: " + syncRemote + ", catalog: " + syncCat;
			BJLogger.addTrace("resync.detail", "checkInSync(): " + debug);
			debug = "\n" + debug;
		}
		
		if ((syncPref == syncRemote) && (syncPref == syncCat)) {
			// Already in sync: mark the catalog safe and skip the rebuild
			BJdbCatalogDB.sharedInstance().setSafeForUse(true);
			throw new RebuildSuppressedException
				(ivParent.textFor(Rebuilding.IN_SYNC) + debug);
		}
		
		// Configuration switch that forces a failure after the sync check, before the catalog is
		// closed.
		if (BJConfig.getBoolean("test.refresh.fails.early"))
			throw new RebuildException("Forced stop from test.refresh.fails.early." + debug);
	}
	
	private File catMoveAside (File pCatDBthere) throws Exception {

		// catUniqueAside always returns a file, so this branch is always taken.
		File unique = catUniqueAside(pCatDBthere);
		if (unique != null) {
			BJLogger.addTrace("resync", " -- RENAME TO: " + unique);
			
			renameWithException(pCatDBthere, unique, " before rebuild.");
			// Stored before the new catalog is opened, so that if opening or updateSyncCode
			// throws, doAfterGoodbye still finds the renamed original and restores it.
			catMovedAside = unique;
			
			// Allow completely new history to build ...
			String errMsg = "Couldn't open temp file history before rebuild.";
			// Opens a new, empty catalog at the original path, now that the old one has been
			// renamed away.
			catOpen(errMsg);
			
			if (! BJdbCatalogDB.sharedInstance().updateSyncCode())
				throw new RebuildException(errMsg);
			
			BJLogger.addTrace("resync", " -- RECREATED CAT DB");
		}
		
		return unique;
	}
	
	private void renameWithException (File pThis, File pThat, String pMsgTail) throws Exception {
		if (! pThis.renameTo(pThat))
			throw new RebuildException("Couldn't rename " + pThis.getName() + pMsgTail);
	}
	
	/**
	 * Picks the first free sibling name by counting up: for "catdb", it tries "catdb(old)1", then
	 * "catdb(old)2" if that exists, and so on without limit.
	 */
	private File catUniqueAside (File pCatDBthere) {
		
		File enclDir = pCatDBthere.getParentFile();
		String baseFilenm = pCatDBthere.getName();
		int ii = 1;
		
		while (true) {
			File unique = new File (enclDir, baseFilenm + "(old)" + ii);
			if (! unique.exists()){
				return unique;
			}
			ii++;
		}
	}
	
	/*------------------------------------------------------------------------*
	 * BEMaint end actions
	 *------------------------------------------------------------------------*/
	
	protected void doAfterGoodbye (BJBackEndController pBEC) throws Exception {
		
		BJLogger.addTrace("resync", "afterGoodbye(): " + pBEC);
		
		try {
			BJdbCatalogDB catDB= BJdbCatalogDB.sharedInstance();
			
			BJLogger.addTrace("resync", "  catMovedAside: " + catMovedAside);
			BJLogger.addTrace("resync", "          catDB: " + catDB);
			
			// A safe catalog keeps the rebuild. The corrupted marker is cleared and the aside copy
			// is deleted.
			if (catDB.isSafeForUse()) {
				Rebuilding.setCatalogCorrupted(false);
				BJFileUtil.deleteItem(catMovedAside);
			} else {
				
				catDB.doCloseDB();
				
				// Undo all changes so far
				if (catMovedAside != null) {
					BJLogger.addTrace("resync", " -- DELETING: " + catBaseDir);
					// Removes the partly rebuilt catalog first, because the rename back onto the
					// same path needs that path free.
					BJFileUtil.deleteItem(catBaseDir);
					
					BJLogger.addTrace("resync", " -- RECOVERING: " + catMovedAside);
					renameWithException(catMovedAside, catBaseDir, " after rebuild.");
				}
				
				if (catWasOpen)
					catOpen("Couldn't reopen original file history after failed rebuild.");
			}
		
		} finally {
			// Cleared even when the undo throws, so a later run starts with nothing marked as
			// moved.
			catMovedAside = null;
		}
	}
	
	private void catOpen (String pErrMsg) throws Exception {
		// Catalog setup reports failure through its return value; the catalog's last caught
		// exception is attached as the cause.
		if (! BJdbCatalogDB.doLocalCatalogSetup()) {
			Exception cause = BJdbCatalogDB.sharedInstance().caughtLast();
			throw new RebuildException(pErrMsg, cause);
		}
		// Sent only after a successful setup.
		BJdbCatalogDB.sharedInstance().notifyCatDBHasChanged();
	}
	
	/*-----------------------------------------------------------------------*
	 * BJBEMaintActionThrdObserver api 
	 *-----------------------------------------------------------------------*/
	
	public void	setupProgBar (boolean pIndeterminate, double pMaxValue) {}
	public void progBarAnimation (boolean pAnimate) {}
	public void setCount (double pCurCount) {}
	public void setText (String pText) {}
	
	public void setActionThrdFinished (boolean pActionErrs, String pErrLog) {

		// Outcome rule: a caught throwable wins. Otherwise a generic explainable error is used
		// when errors were flagged, and otherwise the value is null, which means success.
		Throwable cause = didCatch;
		if ((cause == null) && (pActionErrs))
			cause = new BJExplainableException("An error occurred.  Please see the log for details.");
			
		// The error log is written only when errors were flagged and the log text is non-empty.
		if ((pActionErrs) && ((pErrLog != null) && ! pErrLog.equals("")))
			BJLogger.addLine("The process reported the following errors: \n" + pErrLog);
		
		ivParent.rebuildEnds(cause);
	}
	
	/*-----------------------------------------------------------------------*
	 * CaughtObserver api 
	 *-----------------------------------------------------------------------*/
	
	public synchronized void didCatch (Throwable pCaused) {
		// Synchronized so concurrent reports cannot overwrite each other; only the first non-null
		// throwable is kept.
		if ((pCaused != null) && (didCatch == null))
			didCatch = pCaused;
	}
	
}
