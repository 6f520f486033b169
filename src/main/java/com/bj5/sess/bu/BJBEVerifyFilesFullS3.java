/*
 * Verifies a backup's remote store against the local catalog database. Every item revision is
 * first copied into a temporary ToVerify table, then the catalog's own parent pointers and
 * per-item revision counts and byte totals are checked. Next each remote file is matched to its
 * ToVerify row, and the row is removed when the file checks out. Rows left over afterwards are
 * reported as missing remote files. Counters shared by all phases feed a numeric status, which
 * customRunner stores in settings and passes to the backend and observers. Corrections (catalog
 * recounts, catalog deletes, remote deletes) are gated by config flags, a delete budget and a
 * safety check.
 */
package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBERemoteFile;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.maint.BJBEMaintActionThrdObserver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

/**
 * Runs the verify as a pausable and stoppable task, with customRunner as the entry point that
 * drives every phase. It also receives the backend's progress callbacks through
 * BJNetThreadObserver.
 */
public class BJBEVerifyFilesFullS3 extends BJPauseStopper implements BJNetThreadObserver
{
	private static final boolean VERBOSE = false;
	private static final boolean TESTONLY = false;
	
	/**
	 * Prepended to the summary log lines so that verify output can be picked out of the shared
	 * log.
	 */
	private String prefix = "  -- Verify";
	
	/**
	 * Set only by the package constructor; told the run's outcome through setVerifyFinished in
	 * customRunner's finally block.
	 */
	private BJBUMaster ivMaster = null;
	/**
	 * Prepared once in setupDBQueries and rebound for each row in the per-row loops.
	 * ivVrfyRemoteStmnt runs against the temp DB and the other two against the catalog.
	 */
	private PreparedStatement ivSelectParentStmnt, ivVrfyRemoteStmnt, ivFitItemsConsistentStmt;
	/**
	 * Taken from the shared catalog when the object is constructed, refreshed in localSetup, and
	 * nulled by cleanUpInstance.
	 */
	private BJdbCatalogDB ivCatDB = BJdbCatalogDB.sharedInstance();
	private BJBEMaintActionThrdObserver ivObserver;
	private BJBackEndController ivBackEnd;
	private BJBUTempDB ivTempDB;
	/**
	 * True only for the observer constructor. It decides whether localSetup and localShutdown
	 * create and close the temp DB and the backend, or just reuse the caller's.
	 */
	private final boolean isBackEndLocallyManaged;
	/**
	 * Outcome counters read by calcRawStatus, possibleErrors and isSafeForLimitedDelete.
	 * ivCountFubars also counts every reportError call, so any internal failure adds 200 to the
	 * final status.
	 */
	private int ivCountFubars, ivCountExtraFiles, ivCountMissingFiles, ivCountRecentFilesMissing;
 	private int ivCountConsistencyErrors, ivCatDBItemRevMiscounts, ivCatDBCorrections, ivCatDBDupSessIDs;
 	/**
 	 * isFrank turns on frankly() logging, isCorrecting allows catalog recounts and deletes, and
 	 * isFixingConsistencyErrors allows remote deletes when a remote file contradicts its record.
 	 */
 	private boolean testFubars, isFrank, isCorrecting, isFixingConsistencyErrors;
 	/**
 	 * Passed through to recountFinderItemRevs when a FinderItem's revision count is corrected.
 	 */
 	private boolean isAllowingZeroRecounts;
 	/**
 	 * Controls only the per-file "Recent file" log lines; recent missing files are counted either
 	 * way.
 	 */
 	private boolean isFrankAboutRecentMissing;
 	private boolean isSupportTool;
 	/**
 	 * Remaining number of extra remote files (files with no ToVerify row) that may be deleted.
 	 * deleteLimitedRemote decrements it, and zero disables those deletes.
 	 */
 	private int ivDeleteLimit;
	
	private BackupStager ivPrgController;
	private ProgressIndicator ivProgBar;

	/**
	 * Used with a caller-owned backend, so localSetup only picks up the shared temp DB and
	 * localShutdown does nothing.
	 */
	BJBEVerifyFilesFullS3(BJBUMaster pMaster, BackupStager pPrgController, BJBackEndController pBackEnd) {
		super("VerifyFiles");
		
		ivMaster=pMaster;
		ivPrgController=pPrgController;
		if (ivPrgController != null) ivProgBar = ivPrgController.overallProgressIndicator();
		
		ivBackEnd = pBackEnd;
		isBackEndLocallyManaged = false;
		
		init();
	}

	/**
	 * Used without a backend: localSetup later creates the temp DB and its own backend controller,
	 * and localShutdown disposes of both.
	 */
	public BJBEVerifyFilesFullS3(BJBEMaintActionThrdObserver pObserver, ProgressIndicator pProgBar) {
		super("VerifyFiles");
		
		ivObserver=pObserver;
		ivProgBar = pProgBar;
		
		isBackEndLocallyManaged = true;
				
		init();
	}
	
	/**
	 * Settings are applied in layers: the test-phase default, then support-tool forcing, then
	 * config keys that can override both. Each one-shot marker is deleted as it is read, so it
	 * affects only a single run.
	 */
	private void init() {
		isSupportTool = CoreBridge.getIsSupportTool();
		isFixingConsistencyErrors = BJFileUtil.secretMarkerExistsAndDelete("Once_FixConsistencyErrors");
		isAllowingZeroRecounts = BJFileUtil.secretMarkerExistsAndDelete("Once_AllowFitIDRecountZero");
		testFubars = BJConfig.getUserOrConfigBoolean("test.verify.fubars", false);
		// The chained assignment gives both flags the test-phase value before the later overrides.
		isFrank = isCorrecting = BJConstants.bjkInTestPhase;
		if (isSupportTool) isCorrecting = isFrank = true;
		// Config is read after the support-tool forcing, so an explicit config value wins even in
		// the support tool.
		isFrank = BJConfig.getUserOrConfigBoolean("log.verify.isFrank", isFrank);
		isCorrecting = BJConfig.getUserOrConfigBoolean("opt.verify.isCorrecting", isCorrecting);
		isFrankAboutRecentMissing = isFrank;
		boolean isFaking = BJConstants.getTestBoolean("test.s3.uploads.fake");
		// With silent faked uploads, recent files are expected to be absent remotely, so only
		// their log lines are dropped.
		if (isFaking && BJConstants.getTestBoolean("test.s3.uploads.fake.silent")) {
			isFrankAboutRecentMissing = false;
		}
		
		// Fixing consistency errors also requires general correcting, so the marker alone never
		// enables remote deletes.
		isFixingConsistencyErrors &= isCorrecting;
		
		ivDeleteLimit = 0;
		boolean isDeletingExtraRemotes = BJConfig.getUserOrConfigBoolean("opt.verify.isDeletingExtraRemotes", false);
		// The delete budget is read only when correcting or when extra-remote deletion is enabled,
		// and is clamped to zero and up. For example, not correcting, deleting extras true and
		// max.delete.extras 50 give a budget of 50, and correctingState reports "extra-remotes".
		if (isCorrecting || isDeletingExtraRemotes)
			ivDeleteLimit = BJConfig.getUserOrConfigNumber("opt.verify.max.delete.extras", 0, 0, Integer.MAX_VALUE).intValue();	
	}

/******************************************************************************
 * customRunner()
 * Runs the whole verification and always reports the resulting status.
 *****************************************************************************/

	public void customRunner() {
		// This pool is popped as the last step of the finally block, so the push and pop pair up
		// on every exit path.
		int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
		try {
			frankly(prefix + " - Controller setup, is correcting: " + correctingState());
			frankly(prefix + " - Max extra-remotes to delete: " + ivDeleteLimit);
			// A setup failure goes through reportError, which counts a fubar, so the status
			// computed in finally includes +200.
			if (!localSetup()) {
				Exception e = new Exception("Failed to setup TempDB or Backend.");
				reportError(e, "in customRunner() after localSetup()");
				return;
			}
			if (!shouldStopThread()) masterControl();
		} catch (Exception e) {
			final String msg = "Caught unhandled exception in BJBEVerifyFilesFullS3.customRunner()";
			reportError(e, msg, true);
		} catch (Error e) {
			final String msg = "Caught unhandled error in BJBEVerifyFilesFullS3.customRunner()";
			reportError(e, msg, true);
		} finally {
			// The status is computed and saved before localShutdown and cleanUpInstance.
			// calcRawStatus reads the backend and cleanUpInstance nulls every reference, so this
			// order matters.
			final int lvVrfyStatus = calcVerifyStatus();
			boolean recommendRebuild = false;			
			if (ivCatDBCorrections > 0) {				
				frankly(prefix + " - Local Catalog corrections: " + ivCatDBCorrections);
				// A rebuild is recommended only when the support tool made at least one catalog
				// correction.
				if (isSupportTool) recommendRebuild = true; 
			}
			frankly(prefix + " - Completed. status: " + lvVrfyStatus);
			if (recommendRebuild) {
				frankly("--------------------------------------------------");
				frankly(prefix + " ### Force User Rebuild recommended ###");
				frankly("--------------------------------------------------");
			}
			BJSettingsDB.sharedPrefs().setVrfyErrCode(lvVrfyStatus);
			if (ivBackEnd != null) ivBackEnd.setFSRCVrfyNewStatus(lvVrfyStatus);
			localShutdown();
			// possibleErrors leaves out recent missing files and duplicate session IDs, so those
			// can give a nonzero status without flagging reportable errors.
			final boolean hasReportableErrors = possibleErrors();
			if (ivObserver != null) ivObserver.setActionThrdFinished(hasReportableErrors, "");
			if (ivMaster != null) ivMaster.setVerifyFinished(hasReportableErrors, "");
			BJDNC.postWithPid("verifyFinished", "UIEvent");
			// References are dropped here, so the instance can't run again after this.
			cleanUpInstance();
			CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
		}
	}
	
/*
 * Some localMethods 
 */

	private boolean localSetup() {
		// A shared backend means the caller owns both the backend and the temp DB lifetime.
		if (!isBackEndLocallyManaged) {
			ivTempDB = BJBUTempDB.sharedInstance();
			return true;
		}
		
	    ivTempDB = BJBUTempDB.setupSharedInstance();
	    // setupSharedInstance returning null aborts setup before any backend is created.
	    if (ivTempDB == null) return false;
	    
		// The backend is given this object as its observer, so its progress reaches setStatus and
		// prepareForProgress.
		ivBackEnd = new BJBackEndController(BJBackEndController.TYPE_VERIFY, "", this, false, true);
		if (!ivBackEnd.hello()) {
			// The backend is nulled before localShutdown so no goodbye is sent to a backend that
			// failed hello, while the temp DB is still shut down.
			ivBackEnd = null;
			localShutdown();
			return false;
		}
		ivCatDB = BJdbCatalogDB.sharedInstance();
		return true;
	}

	private void localShutdown() {
		if (!isBackEndLocallyManaged) return;
		
		// The finally block shuts down the shared temp DB even if goodByeSync throws.
		try {
			if (ivBackEnd != null) ivBackEnd.goodByeSync();
		} finally {
			ivTempDB = null;
			BJBUTempDB.shutdownSharedInstance();
		}
	}
// END: localMethods  ------------------------------------------------------------------------------------------------   
 
/*
 * Main.
 */

	private void masterControl() {
		// Logs DB and network health at the start and end only when correcting; the result does
		// not change the flow.
		dbAndNetworkCheck(prefix + " - Controller start");
		ivCountRecentFilesMissing = 0;
		
		// The first three phases abort the run when they fail. compareRemoteWithDB must run before
		// lookForDBRecsNotVerified, because it deletes the ToVerify rows of matched files, leaving
		// only unmatched rows for the missing-file pass.
		if (!setupDBQueries()) return;
		if (shouldStopThread()) return;
		if (!addItemRevsToTempDB()) return;
		if (shouldStopThread()) return;
		
		// Any FinderItem miscount makes this return false, so a catalog inconsistency stops the
		// run before remote files are compared.
		if (!checkParentPointers()) return;
		if (shouldStopThread()) return;
		
		// Remote-comparison and missing-file results are ignored here; their problems reach the
		// status only through the counters.
		if (!compareRemoteWithDB()) { }
		if (shouldStopThread()) return;
		if (!lookForDBRecsNotVerified()) { }
		boolean logRecentTotal = isSupportTool | BJConstants.getTestBoolean("");
		if (logRecentTotal && ivCountRecentFilesMissing > 0)
			BJLogger.addLine(prefix + " - Recent file total count: " + ivCountRecentFilesMissing);
		
		dbAndNetworkCheck(prefix + " - Controller finish");
	}
// END: Main. ------------------------------------------------------------------------------------------------
	
/******************************************************************************
 * setupDBQueries()
 * Called once at the beginning.  Sets up all LARGE-NUMBER and PERFORMANCE SENSITIVE 
 * stmnts that are used elsewhere in this class. 
 *****************************************************************************/

	private boolean setupDBQueries() {
		// Must run before addItemRevsToTempDB, because countFinderItemsForFitID uses
		// ivSelectParentStmnt for every revision.
		try {
			String lvSQL = "SELECT FIT_UniqueID FROM FinderItem WHERE FIT_UniqueID = ?";
			ivSelectParentStmnt = ivCatDB.prepareStatement(lvSQL);
		
			lvSQL = "SELECT VFY_PathOnServer, VFY_BytesStored, VFY_VerifyFlag, VFY_AFolder FROM ToVerify WHERE VFY_UniqueID = ?";
			ivVrfyRemoteStmnt = ivTempDB.prepareStatement(lvSQL);
			
			// Ordering by session and then revision ID puts a FinderItem's revisions from the same
			// session on adjacent rows, which checkFitIDExtended's duplicate detection depends on.
			lvSQL = "SELECT IRV_UniqueID, IRV_BytesStored, IRV_BackedUpSessID, IRV_PathOnServer, IRV_Diff_BasisID " 
					+ "FROM ItemRevision "
					+ "WHERE IRV_FinderItemID = ? "
					+ "ORDER BY IRV_BackedUpSessID, IRV_UniqueID";
			ivFitItemsConsistentStmt = ivCatDB.prepareStatement(lvSQL);

			return true;
		} catch (SQLException e) {
			reportError(e, "creating statement in setupDBQueries(1)");	
		} catch (Exception e) {
			reportError(e, "creating statement in setupDBQueries(1)");			
		}
		return false;
	}
	
/******************************************************************************
 * addItemRevsToTempDB()
 * Called once at the beginning.  All ItemRevs get added to TempDB under the 
 * ToVerify table.  Evolves into removing ItemRevs from the ToVerify (and adds 
 * misfits to the ToVerify misfit table).
 * --
 * Uses very large number stmnts. Even if it can be done in 1 call, need to have
 * incremental execution with ProgressIndicator. 
 *****************************************************************************/
	
	private boolean addItemRevsToTempDB() {
		showStatus("Preparing for Verification");
		try {
			// Add a reasonable count for progress -----------------------------------------------------------
			long revCount = countRevisions();
			if (revCount >= 0 && ivProgBar != null) {
				ivProgBar.setIndeterminate(false);
				ivProgBar.setDoubleValue(0.0);
				ivProgBar.setMaxValue(revCount);
			}
			frankly(prefix + " - Total revisions to check: " + revCount);
			
			// Add all revisions to temp database -------------------------------------------------------------
			boolean isIncremental = true;
			// Batched copying is the default; opt.verify.stepwise false selects the single-query
			// path.
			isIncremental = BJConfig.getBoolean("opt.verify.stepwise", isIncremental);
			String sqlSelectFrom = "SELECT "
					+ "IRV_UniqueID, IRV_AFolder, IRV_IsSymLink, IRV_PathOnServer, "
					+ "IRV_BytesStored, IRV_VerifyFlag, IRV_Segmented, IRV_FinderItemID "
					+ "FROM ItemRevision";
			long millis = System.currentTimeMillis();
			long addedToTemp = 0;
			if (isIncremental) {
				addedToTemp = addIncrementalRevsToTempDB(sqlSelectFrom);
			} else {
				addedToTemp = addAllRevsToTempDB(sqlSelectFrom);
			}
			millis = System.currentTimeMillis() - millis;
			BJLogger.addTrace("verify.step", "elapsed ms: " + millis);
			// The modes treat a mismatch differently. Incremental throws, which is caught below
			// and aborts the run; for example, an expected 1000 with 998 added stops
			// masterControl. All-at-once only logs and carries on.
			if (addedToTemp == revCount) return true;
			if (isIncremental) throw new SQLException("Expected to add " + revCount 
					+ " ItemRevs to TempDB, but added " + addedToTemp + ".");
			frankly(prefix + " - Unexpectedly different count of ItemRevs: " + addedToTemp);
			return true;
		} catch (SQLException e) {
			reportError(e, "in addItemRevsToTempDB()");	
		}
		return false;
	}
	
	/**
	 * COUNT(*) always yields one row, so the next() result is not checked.
	 */
	private long countRevisions() throws SQLException {
		java.sql.Statement stmt = ivCatDB.createStatement();
		try {
			ResultSet result = stmt.executeQuery("SELECT COUNT(*) FROM ItemRevision");
			result.next();
			return result.getLong(1);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Reads the whole ItemRevision table in one result set.
	 */
	private long addAllRevsToTempDB(String sqlSelectFrom)
		throws SQLException
	{
		BJLogger.addTrace("verify.step", " -- ALL AT ONCE");
		java.sql.Statement stmt = ivCatDB.createStatement();
		try {
			return addSomeItemRevsToTempDB(stmt.executeQuery(sqlSelectFrom));
		} finally {
			stmt.close();
		}		
	}
	
	/**
	 * Pages through revision IDs in half-open ranges [base, base+step) up to the current unique ID
	 * plus 100. With a step of 5000 and an upperLimit of 12100, the ranges are [0,5000),
	 * [5000,10000) and [10000,15000); the loop stops when base reaches 15000.
	 */
	private long addIncrementalRevsToTempDB(String sqlSelectFrom) 
			throws SQLException
	{
		final String sql = sqlSelectFrom + " WHERE IRV_UniqueID >= ? AND IRV_UniqueID < ?";
		PreparedStatement queryStmt = ivCatDB.prepareStatement(sql);
		try {
			long addedRevs = 0;
			long upperLimit = ivCatDB.getCurrentUnique() + 100;
			// The step is clamped to 5..100000 and defaults to 5000.
			int step = BJConfig.getUserOrConfigNumber("opt.verify.step", 5000, 5, 100000).intValue();
			BJLogger.addTrace("verify.step", "by: " + step + ", upperLimit: " + upperLimit);
			for (long base = 0; base <= upperLimit; base += step) {
				queryStmt.setLong(1, base);
				queryStmt.setLong(2, base + step);
				ResultSet result = queryStmt.executeQuery();
				try {
					int got = addSomeItemRevsToTempDB(result);
					addedRevs += got;
					BJLogger.addTrace("verify.step", "got: " + got + " for [" + base + ".." + (base + step) + ")");
				} finally {
					// Each batch's result set is closed before the statement is rebound for the
					// next range.
					result.close();
				}
			}
			return addedRevs;
		} finally {
			queryStmt.close();
		}
	}
	
	/**
	 * For each row it advances the progress bar, copies columns 1 to 7 into ToVerify and checks
	 * that its FinderItem exists exactly once. Failures are reported as fubars but the loop goes
	 * on, so the return value counts rows read, not rows added.
	 */
	private int addSomeItemRevsToTempDB(ResultSet rslt) 
		throws SQLException
	{
		int counter = 0;
		while (rslt.next()) {
			counter++;
			if (ivProgBar != null) ivProgBar.incrementBy(1);
			int revId = rslt.getInt(1);
			if (!ivTempDB.addToVerify(rslt.getInt(1), rslt.getBoolean(2), rslt.getBoolean(3), 
					rslt.getString(4), rslt.getLong(5), rslt.getByte(6), rslt.getByte(7)))
			{
				SQLException e = new SQLException("Could not add Revision to TempDB.  RevID: " + revId);
				reportError(e, "in addSomeItemRevsToTempDB()");	
			}
			// Check for valid FinderItem ----------------------------------------------------------
			int fitID = rslt.getInt(8);
			int fitCount = countFinderItemsForFitID(fitID);
			// A count of 0 means no parent item, 2 means two or more, and -1 means the lookup
			// itself failed.
			if (fitCount != 1) {
				Exception e = new Exception("Could not locate Parent FinderItem.  RevID: " 
							+ revId + ", FitID: " + fitID + ", count: " + fitCount);
				reportError(e, "in addSomeItemRevsToTempDB()"); 
			}
		}
		return counter;
	}
	
	/**
	 * Reads at most two rows, so 2 stands for two or more. It returns -1 after reporting an SQL
	 * error.
	 */
	private int countFinderItemsForFitID(int pFitId) {
		try {
			ivSelectParentStmnt.setInt(1, pFitId);
			ResultSet result = ivSelectParentStmnt.executeQuery();
			try {
				if (!result.next()) return 0;
				if (!result.next()) return 1;
				return 2;
			} finally {
				result.close();
			}
		} catch (SQLException e) {
			reportError(e, "counting FinderItems in countFinderItemsForFitID()");	
		}
		return -1;
	}
	
/******************************************************************************
 * checkParentPointers()
 * Called once at the beginning.  This is an integrity check on the Catalog 
 * DB itself, not dependent on the rest of the Verify() process. 
 *****************************************************************************/
	
	private boolean checkParentPointers() {
		// Walks every FinderItem once. It checks that each non-root parent exists exactly once and
		// that the item's stored revision count (and, in extended mode, byte total) matches its
		// ItemRevisions.
		long millis = System.currentTimeMillis();
		boolean lvToReturn = true;
		
		showStatus("Preparing for Verification");
	
		java.sql.Statement lvStmnt = null;
		try {
			lvStmnt = ivCatDB.createStatement();
	
			//
			// Sets up the indicator with an estimate count
			//
			if (ivProgBar != null) {
				// The FinderItem count sizes the progress bar; the bar is left untouched when no
				// indicator is attached.
				ResultSet rslt = lvStmnt.executeQuery("SELECT COUNT(*) FROM FinderItem");
				if (rslt.next()) {
					ivProgBar.setIndeterminate(false);
					ivProgBar.setDoubleValue(0.0);
					ivProgBar.setMaxValue(rslt.getDouble(1));
				}
				rslt.close();
			}
			
			ResultSet result = lvStmnt.executeQuery("SELECT FIT_UniqueID, FIT_ParentID, " +
					"FIT_NumberOfRevs, FIT_BytesTotalStored, FIT_Name FROM FinderItem");
			
			while (result.next()) {
				if (ivProgBar != null) ivProgBar.incrementBy(1);
				
				int lvFitID = result.getInt(1);
				int lvParentID = result.getInt(2);
				int lvRevCount = result.getInt(3);
				long lvTotalStored = result.getLong(4);
				String lvFitName = result.getString(5);
				
				/* -- Check that the parent FinderItem exists exactly once */
				if (lvParentID != 0) {
					int parentCount = countFinderItemsForFitID(lvParentID);
					if (parentCount != 1) {
						Exception e = new Exception(
							"Expected 1 Parent FinderItem with ID: " + 
								lvParentID + ", but got count: " + parentCount);
						reportError(e, "in checkParentPointers()");	
						lvToReturn = false;
						// A negative count means the SQL lookup failed, which aborts the pass.
						// Other wrong counts only mark the result false and scanning continues.
						if (parentCount < 0) return false;
					}
				}
				
				/* -- Check consistency of FinderItems and ItemRevs */
				if (!checkFitIDConsistency(lvFitID, lvFitName, lvRevCount, lvTotalStored))
					lvToReturn = false;
				
				/* -- Check for Pause or Stop */
				if (shouldStopThread()){
					return false;
				}
			}
		} catch (SQLException e) {
			reportError(e, "in checkParentPointers()");
			return false;
		} finally {  
			if (lvStmnt != null) {
				try {
					lvStmnt.close();
				} catch (SQLException e) {
					reportError(e, "closing statement in checkParentPointers()");
				}
			}
			millis = System.currentTimeMillis() - millis;
			// useNewRevCheck is declared below but is a field initializer, so it is already set
			// when any method runs.
			BJLogger.addTrace("verify.itemrevs", "-- checkParentPointers(" + useNewRevCheck + ") took: " + millis + " ms");		
			
			showStatus("Finished Verifying internal folder structure");
			// The bar is left indeterminate because the next phase doesn't know its total in
			// advance.
			if (ivProgBar != null) ivProgBar.setIndeterminate(true);
		}
		
		return lvToReturn;
	}
	
	/**
	 * Both flags are read from config once per instance. useNewRevStat8 decides whether
	 * duplicate-session revisions count toward the status value 8.
	 */
	private boolean useNewRevCheck = BJConfig.getBoolean("opt.verify.itemrevs.new", true);
	private boolean useNewRevStat8 = BJConfig.getBoolean("opt.verify.itemrevs.status8", true);
	
	/**
	 * Extended mode also checks byte totals and duplicate sessions; simple mode compares only
	 * revision counts.
	 */
	private boolean checkFitIDConsistency(int fitID, String fitName, 
				int expectRevCount, long expectTotalStored) 
	{
		if (useNewRevCheck) {
			return checkFitIDExtended(fitID, fitName, expectRevCount, expectTotalStored);
		}
		return checkFitIDSimple(fitID, fitName, expectRevCount);
	}
	
	/**
	 * A miscount adds one to the miscount counter. When correcting, the item is recounted and the
	 * attempt counts as a correction whether or not it succeeds.
	 */
	private boolean checkFitIDSimple(int fitID, String fitName, int expectRevCount) {
		int actualRevs = ivCatDB.countItemRevsForFitID(fitID);
		if (actualRevs == expectRevCount) return true;
		
		frankly("Error.  FinderItemID '" + fitID + "' has a count of "
					+ expectRevCount + " but " + actualRevs + " ItemRevs were found.");

		ivCatDBItemRevMiscounts++;
		if (isCorrecting()) {
			ivCatDBCorrections++;
			if (!ivCatDB.recountFinderItemRevs(fitID, isAllowingZeroRecounts))
				BJLogger.addLine("Uncorrected for FinderItemID: " + fitID);
		}
		return false;
	}
	
	/**
	 * In one pass over the item's revisions, sorted by session and ID, it counts rows, sums bytes
	 * and looks for duplicates. A duplicate is a row with the same session as the previous row
	 * whose path marker (path up to its last underscore) was already seen. For example,
	 * (7,"A_1"),(7,"A_2") give markers A and A, so one duplicate; (7,"A_1"),(7,"B_1") give none.
	 */
	private boolean checkFitIDExtended(int fitID, String fitName, 
				int expectRevCount, long expectTotalStored) 
	{
		int actualRevs = 0;
		long actualStored = 0;
		int dupSessIDs = 0;
		
		try {
			ivFitItemsConsistentStmt.setInt(1, fitID);
			ResultSet result = ivFitItemsConsistentStmt.executeQuery();
			try {
				int prevSessID = -1;
				HashSet<String> knownSessDirs = new HashSet<String>();
				while (result.next()) {
					actualRevs++;
					int revID = result.getInt(1);
					actualStored += result.getLong(2);
					int curSessID = result.getInt(3);
					String path = result.getString(4);
					// Null paths share one marker, so two null-path revisions in the same session
					// count as a duplicate.
					if (path == null) {
						path = "null-session-dir";
					} else {
						int index = path.lastIndexOf('_');
						// An index of 0 or -1 leaves the whole path as the marker.
						if (index > 0) path = path.substring(0, index); // makes path-marker
					}
					if (curSessID != prevSessID) {
						prevSessID = curSessID;
						// The first row of each session always records its marker.
						knownSessDirs.add(path);
					} else {
						BJLogger.addTrace("verify.itemrevs", "fitID: " + fitID + ", revID: " + revID + ", sessDir: " + path);
						if (!knownSessDirs.contains(path)) {
							prevSessID = curSessID;
							knownSessDirs.add(path);
						} else {
							dupSessIDs++;
							if (isFrank()) {
								String basis = "";
								int basisID = result.getInt(5);
								if (basisID != 0) basis = ", basisID: " + basisID;
								BJLogger.addLine(" Dup for FinderItemID: " + fitID + ", revID: " + revID
										+ ", session: " + path + basis);
							}
						}
					}
				}
			} finally {
				result.close();
			}
		} catch (SQLException e) {
			reportError(e, "checking ItemRevisions in checkFitIDExtended()");	
			return false;
		}
		
		boolean success = true;
		if (actualRevs != expectRevCount) {
			frankly("Error.  FinderItemID '" + fitID + "' has a count of "
					+ expectRevCount + ", but " + actualRevs + " ItemRevs were found.");
		}
		if (actualStored != expectTotalStored) {
			frankly("Error.  FinderItemID '" + fitID + "' has total stored of "
					+ expectTotalStored + ", but " + actualStored + " from its ItemRevs.");
		}
		// A wrong count or a wrong byte total each raise the miscount counter once per item, even
		// when both are wrong.
		if (actualRevs != expectRevCount || actualStored != expectTotalStored) {
			ivCatDBItemRevMiscounts++;
			success = false;
			if (isCorrecting()) {
				ivCatDBCorrections++;
				if (!ivCatDB.recountFinderItemRevs(fitID, isAllowingZeroRecounts))
					BJLogger.addLine("Uncorrected for FinderItemID: " + fitID);
			}
		}
		// Duplicates are only a warning: they never change the returned success and reach the
		// status only when useNewRevStat8 is set.
		if (dupSessIDs > 0) {
			frankly(new StringBuilder()
					.append("Warning. FinderItemID '").append(fitID)
					.append("' has ").append(dupSessIDs).append(" ItemRevs with duplicated session-IDs.")
					.append("\n   path: ").append(ivCatDB.getPathFromFitID(fitID))
					.toString());
			if (useNewRevStat8) ivCatDBDupSessIDs += dupSessIDs;
		}
		return success; 
	}
	
/******************************************************************************
 * compareRemoteWithDB()
 * Called once near the beginning.  This is the main health check between what's 
 * on disk and what's in the database. 
 *****************************************************************************/
	
	/**
	 * iterate over the filesystem and test that each file exists in database
	 * not checking symlinks
	 */
	private boolean compareRemoteWithDB() {
		// Walks every file in every session directory that the backend lists and checks each one
		// against ToVerify. A null iterator means nothing is checked and the pass reports success.
		boolean lvToReturn = true;

		showStatus("Verifying files stored on remote server");
		if (ivProgBar != null) ivProgBar.setIndeterminate(true);
		
		Iterator<BJBERemoteFile> lvFileIterator = ivBackEnd.fsGetAllFilesInAllSessDirs(false);
		if (lvFileIterator == null) return true;

		while (true) {
			
			BJBERemoteFile lvRemoteFile = null;
			
			//get a file
			try {
				// Listing can fail partway through, so any exception from the iterator stops the
				// pass with false.
				if (!lvFileIterator.hasNext()) break; //While loop
				lvRemoteFile = lvFileIterator.next();   //got file, parsing possible IOException
				
			} catch (Exception e) {
				reportError(e, "in compareRemoteWithDB(), Did not verify all remote files");	
				return false;
			}

			BJLogger.addTrace("verify.item", "" + lvRemoteFile);
			
			//ensure interrupt allowed
			if (shouldStopThread()){
				return false;
			}
			
			//should be file
			if (lvRemoteFile.getIsFolder()){
				frankly("Found an item in " + lvRemoteFile.getSessDir() + " that is not a valid file: "
						+ lvRemoteFile.getName() ); 

				lvToReturn = false;
				ivCountExtraFiles++;
			} else {
				
				/*			    
				 *  parse clientCatUID from <clientCatID>.bjezc (assumes no symlink folders in sessDir)
				 */
				String errMsg = null;
				int revID = 0;
				try { 
					String lvRawName = lvRemoteFile.getName();
					// The name up to its first dot is read as the revision ID, so "1234.bjezc"
					// gives 1234. A name with no dot makes substring throw
					// StringIndexOutOfBoundsException, and "abc.bjezc" throws
					// NumberFormatException.
					revID = Integer.parseInt(lvRawName.substring(0, lvRawName.indexOf(".")));
				} catch (NumberFormatException e) {
					errMsg = "Error.  Could not extract CatID for " + lvRemoteFile.pathname();
				} catch (StringIndexOutOfBoundsException f) {
					errMsg = "StringIndexOutOfBoundsException Error.  Could not extract CatID for "
								+ lvRemoteFile.pathname();
				}
				if (errMsg != null) {
					frankly(errMsg);
					lvToReturn = false;
					ivCountExtraFiles++;												
				} else {
					/*
					 *  query the local clients for the file revision entry
					 */
					if (testFubars && revID <= 0 /*zero is error code for error test*/ ) {
						Exception e = new Exception("Trigger for reportError(): " + revID);
						reportError(e, "in test branch of compareRemoteWithDB()");
						lvToReturn = false;
						ivCountExtraFiles++;
					} else if (!verifyRemoteWithDB(lvRemoteFile.getSessDir(), revID, lvRemoteFile.getSize())) {
						lvToReturn = false;
					} 
				}
			}

		}//end of while	
		return lvToReturn;
	}
	
	/**
	 * Checked on each use, because isSafeForLimitedDelete looks at the current counters and the DB
	 * and backend state.
	 */
	private boolean isFixingConsistencyErrors() {
		return isFixingConsistencyErrors && isSafeForLimitedDelete();
	}
	
	/**
	 * Looks up the remote file's revision in ToVerify. A file with no row is an extra file; a
	 * folder row, a null or different session dir, or a size mismatch are consistency errors. Only
	 * a full match removes the row, so files returned early for a session mismatch keep their row
	 * and can later be reported as missing.
	 */
	private boolean verifyRemoteWithDB(String pSessDir, int revID, long pBytes) {
		boolean lvToReturn = true;
				
		try {
		// this ResultSet needs to be out here for close() on function exit
			ResultSet result = null; 
			try{
				String lvFullPath = remotePath(pSessDir, revID);
				ivVrfyRemoteStmnt.setInt(1, revID);
				result = ivVrfyRemoteStmnt.executeQuery();
				
				// if not found
				if (!result.next()) {
					
					frankly(new StringBuilder()
						.append("Could not find the database record for ")
						.append(lvFullPath)
						.append("  This is probably not a serious error as it may have been")
						.append(" a failed/partial transfer or a file didn't get deleted properly.")
						.toString());
				
					ivCountExtraFiles++;
					// Extra files are deleted remotely only while the delete budget lasts and the
					// safety check passes.
					deleteLimitedRemote(pSessDir, revID);
					return false; 
				}
				
				// temps for closing the result as soon as possible
				String lvDBSessDir = result.getString(1);
				long tempSize = result.getLong(2); 
				// Column 3 (VFY_VerifyFlag) is selected but not read.
				boolean tempIsFolder = result.getBoolean(4);
								
				if (tempIsFolder){
					frankly("SERIOUS ERROR!  A file was found on remote server but the local database has the file ID "
							+ "reserved as a folder reference:  " + lvFullPath); 

					ivCountConsistencyErrors++;
					if (isFixingConsistencyErrors())
						deleteRemote(pSessDir, revID);
					return false;
				}
				
				// A null session dir marks failure but carries on to the size check. The row then
				// stays in ToVerify unless a size mismatch removes it.
				if (lvDBSessDir == null) {
					frankly("SERIOUS ERROR!  A null session directory was found in the database when a valid one was "
							+ "expected (" + pSessDir + ") for  " + lvFullPath); 

					ivCountConsistencyErrors++;
					lvToReturn = false;
				} else if (!lvDBSessDir.equals(pSessDir)) {
					frankly("SERIOUS ERROR!  Session Directory of file on remote server (" 
							+ pSessDir + ") doesn't match directory in database (" 
							+ lvDBSessDir + ") for " + lvFullPath); 

					ivCountConsistencyErrors++;
					//leave remote, but not set as verified, hopefully we get new catid next time
					//this can also occur if two versions of the same catid are uploaded and the earlier
					//one never makes it into the database local
				
					if (isFixingConsistencyErrors())
						deleteRemote(pSessDir, revID);
					return false;
				}
				
				// On a size mismatch the row is always removed from ToVerify, so the file isn't
				// also reported as missing. When fixing, the catalog revision is deleted first,
				// and the remote file only if that succeeds.
				if (tempSize != pBytes) {
					frankly("SERIOUS ERROR!  Size of file on remote server (" 
							+ pBytes + ") doesn't match size in database ("
							+ tempSize + ") for  " + lvFullPath + "  ("
							+ clientPath(revID) + ")");

					ivCountConsistencyErrors++;
					lvToReturn = false;
					if (isFixingConsistencyErrors()) {
						if (deleteCatalogRev(revID)) {
							deleteRemote(pSessDir, revID);
						} else {
							//not sure what to do here, our database entry is hosed, but what to do about remote file
						}
						deleteAsVerified(revID);
					} else {
						deleteAsVerified(revID);
					}
				}
				
				// catalog is borked, more than one path to the same
				if (result.next()) {
					deleteAsVerified(revID);
					throw new SQLException("Found more than one catalog record for "
							+  lvFullPath 
							+ "  Only the first one will be verified."
							+ "  There is a problem with the catalog.");
				}
	
			} finally { //for nested try/finally
				// Runs before the outer catch, so the parameters are cleared and the result is
				// closed even on error.
				ivVrfyRemoteStmnt.clearParameters();
				if (result != null) result.close();
			}
		} catch (SQLException e) {
			reportError(e, "in verifyRemoteWithDB()");	
			return false;
		}

		// Only a fully matched file reaches this point with lvToReturn still true, and removing
		// its row marks it as verified.
		if (lvToReturn && !deleteAsVerified(revID))
			lvToReturn = false;
		return lvToReturn;
	}

	private String clientPath(int catID) {
		return ivCatDB.getPathFromCatID(catID);
	}

	/**
	 * Failing to remove a temp row counts as a fubar, which adds 200 to the status and blocks
	 * limited remote deletes.
	 */
	private boolean deleteAsVerified(int revID) {
		if (ivTempDB.deleteToVerify(revID))
			return true;
		BJLogger.addLine("Could not delete the Temp Verify for ID = " + revID);
		ivCountFubars++;
		return false;
	}
	
/******************************************************************************
 * lookForDBRecsNotVerified()
 * Called once near the end.  Looks for catalog records whose remote files 
 * were not found on the server. 
 *****************************************************************************/
	
	private boolean lookForDBRecsNotVerified() {
		// Any non-folder, non-symlink ToVerify row still present had no matching remote file. Each
		// is sorted by its session dir's date code into recent (counted), old (ignored) or missing
		// (counted and, when correcting, deleted from the catalog).
		boolean lvToReturn = true;
		
		showStatus("Looking for missing remote files");
		
		java.sql.Statement lvStmnt = null;
		try {
			lvStmnt = ivTempDB.createStatement();
			
			if (ivProgBar != null) {
				ResultSet rslt = lvStmnt.executeQuery("SELECT COUNT(*) FROM ToVerify " + 
										"WHERE VFY_AFolder = 0 AND VFY_IsSymLink = 0");
				if (rslt.next()) {
					ivProgBar.setIndeterminate(false);
					ivProgBar.setDoubleValue(0.0);
					ivProgBar.setMaxValue(rslt.getDouble(1));
				}
				rslt.close();
			}
			
			ResultSet result = lvStmnt.executeQuery("SELECT VFY_UniqueID, VFY_PathOnServer " + 
										"FROM ToVerify WHERE VFY_AFolder = 0 AND VFY_IsSymLink = 0");
			
			// The lower bound comes from the backend and the upper bound from the current date
			// shifted back by the configured offset.
			int earliestDateCode = ivBackEnd.getFSRCVrfyAftDateCode();
			int latestDateCode = latestCorrectableDateCode();
			frankly(prefix + " - After datecode " + earliestDateCode + " and before " + latestDateCode);
			
			while (result.next()) {
				if (ivProgBar != null) ivProgBar.incrementBy(1);
				
				int revID = result.getInt(1);
				String sessDir = result.getString(2);
				
				// A row with no server path can't be dated, so it counts as a fubar and is
				// skipped.
				if (sessDir == null || sessDir.length() == 0){
					frankly("Missing path on server to verify RevID: " + revID);
					ivCountFubars++;
					continue;
				}
				
				// A session dir whose first eight characters aren't digits, or that is shorter
				// than eight, throws a runtime exception. That exception is not the SQLException
				// caught below, so it ends the run in customRunner's catch.
				int lvDateCodeOfFile = dateCode(sessDir);
				// Recent files only raise their counter and don't make the pass fail; only files
				// dated strictly between the two bounds count as missing.
				if (lvDateCodeOfFile >= latestDateCode) {
					if (isFrankAboutRecentMissing)
						frankly("Recent file: " + clientPath(revID) 
								+ "\n   Remote path: " + remotePath(sessDir, revID)
								+ ", on or after " + latestDateCode);
					ivCountRecentFilesMissing++;
				} else if (lvDateCodeOfFile <= earliestDateCode) {
					// ignore these, the entry needs to be removed
					//from the local database maybe, its just an entry that points
					//to the server and the file doesn't exist
				} else {
					ivCountMissingFiles++;
					lvToReturn = false;
					frankly("Missing Remote: " + remotePath(sessDir, revID)
							+ "\n   Client path: " + clientPath(revID));
					if (isCorrecting())
						deleteCatalogRev(revID);
				}							
			}
			
			result.close();
		} catch (SQLException e) {
			reportError(e, "in lookForDBRecsNotVerified()");	
			// On an SQL error the pass returns what it had found so far; the reportError call has
			// already counted a fubar.
			return lvToReturn;
		} finally {		
			if (lvStmnt != null) {
				try {
					lvStmnt.close();
				} catch (SQLException e) {
					reportError(e, "closing statement in lookForDBRecsNotVerified()");
				}
			}
			showStatus("Finished looking for missing files");
			if (ivProgBar != null) ivProgBar.setIndeterminate(true);
		}

		return lvToReturn;
	}
	
	/**
	 * Zero means not yet computed, so the cutoff is fixed once per instance and every row in the
	 * pass is compared with the same value.
	 */
	private int latestCalculatedDateCode = 0;
	private int latestCorrectableDateCode() {
		if (latestCalculatedDateCode <= 0) {
			// The default offset is 2 days back, so sessions from the last two days and today
			// count as recent. The support tool's -1 moves the cutoff one day ahead, so today's
			// sessions count as missing. Config can override the offset, which is capped at 10
			// with no lower bound.
			int offset = isSupportTool ? -1 : 2;
			offset = BJConfig.getNumber("opt.verify.offset.days", offset).intValue();
			if (offset > 10) offset = 10;

			Calendar cal = new GregorianCalendar(Locale.US);
			cal.add(Calendar.DATE, -(offset));
			int year = cal.get(Calendar.YEAR);	
			// Calendar months are zero-based, hence the +1, which gives the same
			// year*10000+month*100+day layout that dateCode reads from session dirs.
			int month = cal.get(Calendar.MONTH) +1; //0 ... 11
			int day = cal.get(Calendar.DAY_OF_MONTH);

			latestCalculatedDateCode = 
				year*10000 + month*100 + day;
		}
		return latestCalculatedDateCode;
	}
	
	/**
	 * Reads the first eight characters of the session dir as an integer, to compare with
	 * latestCorrectableDateCode.
	 */
	private int dateCode(String sessDir) {
		return Integer.valueOf(sessDir.substring(0, 8)).intValue();
	}

// END: lookForDBRecsNotVerified things ------------------------------------------------------------------------------------------------

//--------------------------------------------------------------------------------
//--------------------------------------------------------------------------------
// Auxiliaries
//--------------------------------------------------------------------------------
		
	private void dbAndNetworkCheck(String logMsg) {
		// Runs only when correcting; the health result is logged and never acted on.
		if (isCorrecting()) {
			boolean okay = dbAndNetworkOkay();
			BJLogger.addLine(logMsg + " dbAndNetworkOkay: " + okay);
		}
	}
	
/*
 * DB and Network Connection.  OK to put further in customRunner()
 */
	private boolean dbAndNetworkOkay() {
		// It is healthy only if all three stores report no errors and this run's own counters are
		// clean.
		boolean lvToReturn = isDBAndBackendOK();

		if (possibleErrors()) {
			BJLogger.addLine(prefix + " - Local Catalog reporting possible errors.");
			lvToReturn = false;
		}
		
		return lvToReturn;
	}

	/**
	 * Recent missing files and duplicate session IDs are left out on purpose, so they never count
	 * as reportable errors.
	 */
	private boolean possibleErrors() {
		return ivCountMissingFiles != 0 || ivCountExtraFiles != 0 || ivCountConsistencyErrors != 0
					||  ivCountFubars != 0 || ivCatDBItemRevMiscounts != 0;
	}
	
	/**
	 * Every store is checked without short-circuiting, so each failing one gets its own log line.
	 * It needs ivBackEnd to be non-null.
	 */
	private boolean isDBAndBackendOK() {
		boolean lvToReturn = true;
	
		if (ivTempDB.possibleErrors()) {
			BJLogger.addLine(prefix + " - TempDB reporting possible errors.");
			lvToReturn = false;
		}
	
		if (ivCatDB.possibleErrors()) {
			BJLogger.addLine(prefix + " - CatalogDB reporting possible errors.");
			lvToReturn = false;
		}
		
		if (ivBackEnd.possibleErrors()) {
			BJLogger.addLine(prefix + " - BackEndController reporting possible errors.");
			lvToReturn = false;
		}
		
		return lvToReturn;
	}

/*
 * Memory cleanup helper for customRunner()
 */
	private void cleanUpInstance() {
		// Nulls every reference after the run ends, so calling any phase method afterwards would
		// fail.
		ivMaster = null;
		ivSelectParentStmnt = ivVrfyRemoteStmnt = ivFitItemsConsistentStmt = null;
		ivTempDB = null;
		ivCatDB = null;
		ivObserver = null;
		ivBackEnd = null;
	
		ivPrgController = null;
		ivProgBar = null;
	}
	
/*********************************************************************
 * didInitiatePauseStop()
 *********************************************************************/

	/**
	 * 1 - pause
	 * greater than 1 - stop
	 */
	public void didInitiatePauseStop(int prmNewValue) {		
		// Polls every 500 ms until the run reports that it is paused (PAUSE) or finished (any
		// larger value), and ignores interrupts. this.wait requires the caller to hold this
		// object's monitor.
		if (prmNewValue == PAUSE) {
			while (!getIvAmPaused()) {
				try {
					this.wait(500);
				} catch (InterruptedException e) {}
			}
		}

		if (prmNewValue > PAUSE) {
			while (!getIvAmFinishedRun()) {
				try {
					this.wait(500);
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * BJNetThreadObserver
	 * setStatus()
	 * Called by backend
	 */
	public boolean setStatus(String pText, double pPercent) {
		// Returning true tells the backend callback that this task is stopping, and the update is
		// skipped.
		if (shouldStopThread()){
			return true;
		}
		if (ivObserver != null) ivObserver.setText(pText);
		if (ivProgBar != null) ivProgBar.setDoubleValue(pPercent);
		return false;
	}
		
	
	/**
	 * BJNetThreadObserver
	 * prepareForProgress()
	 * Called by backend
	 * @param pIndtrmnt indeterminate
	 */
	public boolean prepareForProgress(boolean pIndtrmnt, String pText) {
		if (shouldStopThread()){
			return true;
		}
		
		if (ivObserver != null) ivObserver.setText(pText);
		if (ivProgBar != null) {
			if (pIndtrmnt) {
				ivProgBar.setIndeterminate(true);
				ivProgBar.setUsesThreadedAnimation(true);
			} else {
				ivProgBar.setIndeterminate(false);
				ivProgBar.setUsesThreadedAnimation(false);
				ivProgBar.setDoubleValue(0.0);				ivProgBar.setMaxValue(100.0);
				ivProgBar.setMinValue(0.0);
			}
		}
		return false;
	}

 
 	/**
 	 * Adds flags to the raw code: +200 for any fubar and +100 for any temp DB misfit. For example,
 	 * missing files on a partial run with a fubar and no misfits give 19 + 200 = 219.
 	 */
 	private int calcVerifyStatus() {
 		int statusCode = calcRawStatus();
 		if (ivCountFubars != 0) statusCode += 200; // + 200
		int misFitCount = BJBUTempDB.MISFIT_COUNT();
		if (misFitCount > 0){
			BJLogger.addLine(" ----- Verify found misfits: " + misFitCount);
		 	statusCode += 100;
		}
 		return statusCode;
 	}
 	
 	/**
 	 * The first nonzero counter in priority order decides the code: 20, 18, 15, 12, 10 or 8. A
 	 * partial-only backend run subtracts 1, so a clean partial run gives 1 and a partial run with
 	 * only extra files gives 9.
 	 */
 	private int calcRawStatus() {
 		// when not doing enough iterations, the verify isn't finished and
 		// we need to handle errors that appeared as handled
 		int partial = 0;
		if (ivBackEnd != null && ivBackEnd.getFSRCVrfyPartialOnly()) 
			partial = 1;
		
		if (ivCountMissingFiles != 0) return 20 - partial;
		if (ivCountRecentFilesMissing != 0) return 18 - partial;
		if (ivCountConsistencyErrors != 0) return 15 - partial;
		if (ivCatDBItemRevMiscounts != 0) return 12 - partial;
		if (ivCountExtraFiles != 0) return 10 - partial;
		if (ivCatDBDupSessIDs != 0) return 8 - partial;
		return partial;
 	}
 	
/*****************************************************************************
 * showStatus()
 *****************************************************************************/
	private void showStatus(String message) {
		// Status text goes to whichever of the stager and the observer is attached; the
		// constructor used decides which one that is.
		if (ivPrgController != null) ivPrgController.setMainStatus(message);
		if (ivObserver != null) ivObserver.setText(message);
	}
	
	private void reportError(Throwable caught, String text) {
		reportError(caught, text, false);
	}
	
	/**
	 * Every call counts a fubar, so reported errors also raise the status and block limited
	 * deletes. The newline is left out when the text already ends with one.
	 */
	private void reportError(Throwable caught, String text, boolean stackTrace) {
		String newline = "\n";
		if (text.endsWith(newline)) newline = "";
		BJLogger.addLine("Error occurred " + text + newline + "  Reason: " + caught);
		ivCountFubars++;
		if (stackTrace || BJLogger.isFullExceptions()) {
			BJLogger.addFullException(caught, null);
		}
	}
	
	private boolean isCorrecting() {
		return isCorrecting;
	}
	
	/**
	 * Used only for the start-of-run log line.
	 */
	private String correctingState() {
		if (isCorrecting()) return "all";
		if (ivDeleteLimit > 0) return "extra-remotes";
		return "none";
	}
	
	private boolean isFrank() {
		return isFrank;
	}
	
	/**
	 * Returns whether the line was written, which lets callers tell if frank logging was on.
	 */
	private boolean frankly(String logMsg) {
		boolean lvFrank = isFrank();
		if (lvFrank) BJLogger.addLine(logMsg);
		return lvFrank;
	}
	
	/**
	 * The client path is read before the record is deleted so the log line can name it. The
	 * correction counter rises whether or not the delete succeeds.
	 */
	private boolean deleteCatalogRev(int revID) {
		String clientPath = clientPath(revID);
		ivCatDBCorrections++;
		boolean success = ivCatDB.deleteCatRecord(this, revID, false, false);
		if (success) {
			BJLogger.addLine("Deleted file from local Catalog: " + clientPath);
		} else {
			frankly("Error.  Could not delete record from Catalog: " + clientPath);
		}
		return success;
	}
	
	/**
	 * The budget is spent only after the safety check passes, so refused deletes don't use it up.
	 */
	private void deleteLimitedRemote(String sessDir, int revID) {
		if (ivDeleteLimit <= 0) return;
		if (!isSafeForLimitedDelete()) return;
		ivDeleteLimit--;
		deleteRemote(sessDir, revID);
	}
	
	/**
	 * Any missing file or fubar so far, or any store reporting errors, blocks remote deletes for
	 * the rest of the check.
	 */
	private boolean isSafeForLimitedDelete() {
		// do not allow limited deletion if we find discrepencies
		if (ivCountMissingFiles != 0 || ivCountFubars != 0) {
			frankly("... unsafe for remote deletes (missingFiles=" + ivCountMissingFiles
					+ ", fubars=" + ivCountFubars + ").");
			return false;
		}
		boolean isOK = isDBAndBackendOK();
		if (!isOK) frankly("... unsafe for remote deletes (isDBAndBackendOK: " + isOK + ").");
		return isOK;
	}
	
	/**
	 * Rejects an empty session dir before contacting the backend. It tries the delete once and
	 * retries with the last argument false before giving up.
	 */
	private boolean deleteRemote(String sessDir, int revID) {
		if (sessDir == null || sessDir.length() == 0) {
			Exception e = new Exception("Illegal session-dir: " + sessDir + " for revID: " + revID);
			reportError(e, "in deleteRemote()");	
			return false;
		}
		// The backend gets the bare file name "<id>.bjezc" alongside the session dir, while the
		// log gets the joined path.
		String remoteFile = remotePath(null, revID);
		String loggedPath = remotePath(sessDir, revID);
		
		//try to delete file
		boolean wasSuccessful = ivBackEnd.fsDeleteFileOrFolder(
			true, sessDir, remoteFile, true);
		if (wasSuccessful) {
			BJLogger.addLine("Removed remote file: " + loggedPath);
			return true;
		}
		//try to delete file the alternate way
		wasSuccessful = ivBackEnd.fsDeleteFileOrFolder(
			true, sessDir, remoteFile, false);
		if (wasSuccessful) {
			BJLogger.addLine("Removed remote file: " + loggedPath);
			return true;
		}
		BJLogger.addLine("Could not remove remote file: " + loggedPath);
		return false;
	}
	
	/**
	 * Joins the session dir and the ID with a slash, so "S" and 42 give "S/42.bjezc". A null
	 * session dir gives just "42.bjezc".
	 */
	private String remotePath(String sessDir, int catID) {
		String sep = "/";
		if (sessDir == null) { //token sess-dir
			sep = ""; sessDir = "";
		}
		return sessDir + sep + catID + ".bjezc";
	}
	
}
