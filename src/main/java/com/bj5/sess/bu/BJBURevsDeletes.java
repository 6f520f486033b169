/*
 * Prunes the backup catalog once a backup session has run. customRunner calls masterControl, which
 * runs a fixed sequence of steps and checks for a stop request between each one. The steps are:
 * prepare the shared queries, build the list of paths to visit, measure stored bytes against the
 * price plan, set delete dates for filtered, long soft-deleted and removed items, and walk each
 * path. The walk stages old revisions in the temp DB's RevDeletes table, and those are removed
 * afterwards. Last, every revision whose item's delete date has arrived is deleted. Counters kept
 * along the way go to the back end when the run ends.
 */
package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.cnfg.BJCnfgIncmpltFldr;
import com.veldero.util.BJContinuumBuSetFuncs;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * A pausable, stoppable worker whose work runs in customRunner; as a BJNetThreadObserver it also
 * receives pause and stop requests through didInitiatePauseStop.
 */
public class BJBURevsDeletes extends BJPauseStopper
                                implements BJNetThreadObserver {

    /**
     * Compile-time switch; when true, customRunner logs one extra line after the run finishes.
     */
    private static final boolean VERBOSE = false;
    // if true log more details than normal.
    private static final boolean DEVMODE = false;

    /**
     * Supplies the hit folder and file paths, and is told through setRevDelFinished when the run
     * ends, whether it succeeded, failed or was stopped.
     */
    private BJBUMaster ivMaster = null;
    /**
     * The backup items for this run; in Continuum mode the constructor may replace them with a
     * cleaned list. When null, computeFinalHitPaths leaves the final path list empty, so no path
     * is walked.
     */
    private Vector<BJdbBUItem> ivBUItems = null;
    /**
     * Current session id, written with every delete-info change and used in
     * doSetForceDeleteIfNeccsry to derive the session cutoff.
     */
    private int ivSessID;
    /**
     * Built by computeFinalHitPaths in this order: backup item paths, then the remaining hit
     * folders, then the remaining hit files. masterControl walks it in that order, and
     * processFolderRevsAndDels reads it to skip children owned by another entry.
     */
    private ArrayList<BJBUHitPath> ivFinalHitPaths;    // unique paths (Folders & Files) to process
    /**
     * Catalog holding the FinderItem and ItemRevision tables; every prepared statement below is
     * created on it.
     */
    private BJdbCatalogDB ivCatDB = BJdbCatalogDB.sharedInstance();
    /**
     * Temp DB holding the Filtered and RevDeletes tables; checkRevsForFitFile writes staged
     * revision deletes into it.
     */
    private BJBUTempDB ivTempDB = BJBUTempDB.sharedInstance();
    /**
     * Six columns in this order: id, folder flag, name, delete date, force flag, reappear counter.
     * Three walkers share it. In JDBC, re-executing a statement closes its previous result set, so
     * a caller must not execute it again while still reading an earlier result.
     */
    private PreparedStatement ivFitChildrenFromParID;
    /**
     * Returns revisions newest first; checkRevsForFitFile relies on the first row being the most
     * recent.
     */
    private PreparedStatement ivRevsForFinderItemID;
    /**
     * Looks up a FinderItem by name, parent and folder flag, for the rows of the Filtered table.
     */
    private PreparedStatement ivFitRecForFilterStmnt;
    /**
     * Same six columns as ivFitChildrenFromParID, so the column numbers used in
     * clearRootItemDeleteDateIfReqd match.
     */
    private PreparedStatement ivFitFromUnqIdStmnt;
    /**
     * Revisions removed from the catalog and storage by doLiveRevisionDeletes.
     */
    private int ivStatsNumRevDlts;
    /**
     * Non-folder revisions deleted by handleDeleteDatesTodayOrEarlier because their delete date
     * arrived.
     */
    private int ivStatsNumDltImmed;
    /**
     * Delete dates set on files; folder updates are not counted.
     */
    private int ivStatsNumDltDates;
    /**
     * May be null; every status update is guarded by a null check.
     */
    private BackupStager ivPrgController;
    /**
     * Taken from the progress controller in the constructor; stays null when there is no
     * controller.
     */
    private ProgressIndicator ivProgBar;
    /**
     * Supplies the price plan, deletes files on the storage server and receives the final
     * counters.
     */
    private BJBackEndController ivBackEnd;
    /**
     * Source of every revision, delete and force-delete setting, unless a backup item's own
     * options are used for revisions and deletes.
     */
    private BJBEPricePlan ivPricePlan = null;
    /**
     * Set once in masterControl, before any walk; clearDeleteDateIfPossible reads it to decide
     * whether a reappearing file's counter grows.
     */
    private boolean ivIsOverReserved = false;

/**
 * Stores the inputs and reads the price plan at once, so pBackEnd must not be null even though
 * customRunner later checks it. If cleaning the items for Continuum throws, the error is logged
 * and the original items are kept.
 */
BJBURevsDeletes(BJBUMaster prmMaster, BackupStager pPrgController,
                Vector<BJdbBUItem> prmBUItems, int prmSessID, 
                BJBackEndController pBackEnd) {
    super("RevDelVrfyFnsh");
    
    ivMaster = prmMaster;
    ivPrgController = pPrgController;  // may be null
    if (ivPrgController != null)
        ivProgBar = ivPrgController.overallProgressIndicator();
    ivBUItems = prmBUItems;
    if (BJConfig.isContinuum()) {
        try {
            // If this throws, the assignment never happens and ivBUItems keeps the caller's
            // vector.
            ivBUItems = BJContinuumBuSetFuncs.cleanItemsForBackup(ivBUItems);
        }
        catch (Exception e) {
            BJLogger.addLine("Caught exception in BJBURevsDeletes.init().  See console.log for details.");
            System.out.println("Caught exception in BJBURevsDeletes.init(): " + e.getMessage());
        }
    }
    ivSessID = prmSessID;
    ivBackEnd = pBackEnd;
    ivPricePlan = ivBackEnd.getPricePlan();
}
    
/**
 * Runs masterControl unless a stop was already requested. The finally block always runs, after
 * normal completion, an early return on stop, or an exception.
 */
@Override
public void customRunner() {
    try {
        if (!shouldStopThread())
            masterControl();
    }
    catch (Exception e) {
        BJLogger.addLine("Caught unhandled exception in BJBURevsDeletes.customRunner(): " + e.getMessage());
        e.printStackTrace(System.out);
    }
    finally {
        // Signalled on every exit path, so the master is never left waiting after a failure.
        ivMaster.setRevDelFinished();
        
        // The counters may be partial when the run was stopped or failed part way through.
        if (ivBackEnd != null)
            ivBackEnd.updateStatsRevsAndDeletes(ivStatsNumRevDlts, ivStatsNumDltImmed, ivStatsNumDltDates);
        
        if (VERBOSE)  BJLogger.addLine("  Finished doing some revisons and deletions");

        // Must run last, because it nulls ivBackEnd and ivMaster, which the lines above use.
        cleanUpInstance();    // make GC-eligible
    }
}

/**
 * The order of the steps matters. Queries must exist before any walk. The over-reserve flag must
 * be set before the folder walk reads it. Revision deletes are staged during the walk and applied
 * only after it ends. Date-based deletion runs last, so delete dates cleared this run (items found
 * again) are no longer selected.
 */
private void masterControl() throws Exception {
        
    if (ivPrgController != null) {
            ivPrgController.setMainStatus("Preparing for Revision Handling");        
        if (ivProgBar != null)
            ivProgBar.setIndeterminate(true);
    }
    // prepare the default querys for later.
    if (!setupDBQueries())
        return;

    
    if (shouldStopThread()) return;    // check if user canceled
    // ----- Compute list of final paths to process
    computeFinalHitPaths();
    
    if (shouldStopThread()) return;    // check if user canceled
    // Compares the total of FIT_LastBytesReal over all items with the price plan's reserve; an SQL
    // error here ends the run through the exception.
    ivIsOverReserved = ivPricePlan.isOverReserved(ftchTotalFITStorage());

    if (shouldStopThread()) return;    // check if user canceled
    // ----- Set delete dates for filtered items
    doSetFitDeletDatesForFilters();
    
    if (shouldStopThread()) return;    // check if user canceled
    // ----- Force delete items whose soft delete has lasted long enough
    doSetForceDeleteIfNeccsry();
    
    if (shouldStopThread()) return;    // check if user canceled
    // ----- Set Delete Dates for items that are no longer covered by BUItems
    doDltFitRecsNotCoveredByBUItem(0);
    
    if (shouldStopThread()) return;    // check if user canceled
    
    // Backup item paths come first in this list, so each is walked before the hit paths that
    // follow them.
    Iterator<?> lvItmIterator = ivFinalHitPaths.iterator();
    
    while (lvItmIterator.hasNext()) {
        BJBUHitPath lvHitPath = (BJBUHitPath)lvItmIterator.next();
        // The flag comes from the backup item type, or from the master's folder and file arrays.
        if (lvHitPath.getIsFolder())
            processFolderRevsAndDels(lvHitPath);
        else
            processFileRevs(lvHitPath);
        
        if (shouldStopThread()) return;    // check if user canceled
    }    
    
    if (shouldStopThread()) return;    // check if user canceled
    // ----- Process each revision Delete
    doLiveRevisionDeletes();
    
    if (shouldStopThread()) return;    // check if user canceled
    // ----- remove the ToBeDeleted items and their revisions past their dates
    handleDeleteDatesTodayOrEarlier();

    if (shouldStopThread()) return;    // check if user canceled
}

/**
 * Nulls all four statement fields first, so that after a failure the ones not created stay null
 * and cleanUpInstance's closeStmnt skips them. Returns false on the first SQLException.
 */
private boolean setupDBQueries() {
    // prepare the queries used repeatedly during processing
    String lvSelect = null;
    ivFitChildrenFromParID = null;
    ivRevsForFinderItemID = null;
    ivFitRecForFilterStmnt = null;
    ivFitFromUnqIdStmnt = null;
    
    try {    // to try
        // Rows are ordered by folder flag, then name, then newest backup first; callers read
        // columns by the numbers noted here.
        lvSelect = "SELECT FIT_UniqueID, "          // 1
                + "FIT_AFolder, "          // 2
                + "FIT_Name, "          // 3
                + "FIT_ToDeleteDate, "          // 4
                + "FIT_DltForce, "          // 5
                + "FIT_DltApprCntr "          // 6
                + "FROM FinderItem "
                + "WHERE FIT_ParentID = ? "
                + "ORDER BY FIT_AFolder, FIT_Name, FIT_LastBackedUpSecs DESC";
        
        // Scroll-insensitive and read-only; callers only move forward with next().
        ivFitChildrenFromParID = ivCatDB.prepareStatement(lvSelect,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        
        // Column 5 is the diff basis id; checkRevsForFitFile treats any value above 0 as a block
        // diff.
        lvSelect = "SELECT IRV_UniqueID, "    //  1
                + "IRV_PathOnServer, "    // 2
                + "IRV_IsSymLink, "    // 3
                + "IRV_BackedUpMillis, "    // 4
                + "IRV_Diff_BasisID "    // 5
                + "FROM ItemRevision "
                + "WHERE IRV_FinderItemID = ? "
                + "ORDER BY IRV_BackedUpMillis DESC";
        
        ivRevsForFinderItemID = ivCatDB.prepareStatement(lvSelect,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        
        // Parameter order is name, parent id, folder flag, as set in setFitDelDateForFilter.
        lvSelect = "SELECT FIT_UniqueID FROM FinderItem WHERE FIT_Name = ? "
                + "and FIT_ParentID = ? and FIT_AFolder=?";
        
        ivFitRecForFilterStmnt = ivCatDB.prepareStatement(lvSelect,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        
        // Fetches one FinderItem by its unique id, for the root checks.
        lvSelect = "SELECT FIT_UniqueID, "          // 1
                + "FIT_AFolder, "          // 2
                + "FIT_Name, "          // 3
                + "FIT_ToDeleteDate, "          // 4
                + "FIT_DltForce, "          // 5
                + "FIT_DltApprCntr "          // 6
                + "FROM FinderItem "
                + "WHERE FIT_UniqueID = ?";
        
        ivFitFromUnqIdStmnt = ivCatDB.prepareStatement(lvSelect,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        
        return true;
    }
    catch (SQLException ex) {    // trap SQL errors
        BJLogger.addLine("An error occured creating statement in setupDBQueries(1)\n"
                + "The SQLException message is: " + ex.getMessage());
        return false;
    }
}

/**
 * Merges the backup items with the master's hit paths into ivFinalHitPaths. Hit paths equal to a
 * backup item are dropped, hit folders nested in an earlier kept hit folder are dropped, and hit
 * files inside a kept hit folder are dropped.
 */
private void computeFinalHitPaths() {
    Iterator<?> lvItmIterator = null;
    BJBUHitPath lvCurItem = null;
    
    // ----- First, we add the BUItem paths to ivFinalHitPaths and remove
                //them from the Hit* Tree sets.
        ArrayList<BJBUHitPath> hitFolderPathArray = ivMaster.getHitFolderPathArray();
    // Copying into TreeSets means the removals below leave the master's arrays untouched; elements
    // the set's ordering treats as equal collapse into one.
    TreeSet<BJBUHitPath> lvHitFolders = new TreeSet<BJBUHitPath>(hitFolderPathArray);
        ArrayList<BJBUHitPath> hitFilePathArray = ivMaster.getHitFilePathArray();
    TreeSet<BJBUHitPath> lvHitFiles = new TreeSet<BJBUHitPath>(hitFilePathArray);
    // A fresh list on each call; if ivBUItems is null the method returns with it empty.
    ivFinalHitPaths = new ArrayList<BJBUHitPath>();
    
    if (ivBUItems == null) return;    // sanity check
    
    lvItmIterator = ivBUItems.iterator();
    while (lvItmIterator.hasNext()) {
            BJdbBUItem lvCurBUItemObj = (BJdbBUItem)lvItmIterator.next();
        // The path is marked as a folder only when the item type is TYP_FOLDER; every other type
        // is handled as a file.
        BJBUHitPath lvHitPath = new BJBUHitPath(lvCurBUItemObj.getFullPath(), lvCurBUItemObj,
                lvCurBUItemObj.getType() == BJdbBUItem.TYP_FOLDER);
        
            ivFinalHitPaths.add(lvHitPath);    // assumes no duplicates in passed Vector

        // Removes any hit entry equal to the backup item path, so the same path is not queued
        // twice. It scans the whole set with equals rather than relying on the set's ordering.
        if (lvCurBUItemObj.getType() == BJdbBUItem.TYP_FOLDER) {    // a folder item
            Iterator<?> lvItratr = lvHitFolders.iterator();
            while (lvItratr.hasNext()) {
                lvCurItem = (BJBUHitPath)lvItratr.next();
                if (lvCurItem.equals(lvHitPath)) lvItratr.remove();
            }
        }
        else {
            Iterator<?> lvItratr = lvHitFiles.iterator();
            while (lvItratr.hasNext()) {
                lvCurItem = (BJBUHitPath)lvItratr.next();
                if (lvCurItem.equals(lvHitPath)) lvItratr.remove();
            }
        }
    }
    
    // ----- Process just the Folders and check for duplicates (i.e. paths within other paths)
    String lvPrevPath = null;
    String lvCurPath = null;
    
    // Each folder is compared only with the last kept one, so this relies on the set's ordering
    // putting a folder just before the paths inside it. Example: keep "/Users/a/Docs/";
    // "/Users/a/Docs/Sub/" starts with it and is removed; "/Users/b/" does not, and becomes the
    // new comparison base. Backup item paths added above are not consulted here.
    lvItmIterator = lvHitFolders.iterator();
    // With an empty set, lvPrevPath stays null and the loop below never runs.
    if (lvItmIterator.hasNext())
        lvPrevPath = ((BJBUHitPath)lvItmIterator.next()).getFullPath();
    while (lvItmIterator.hasNext()) {    
        lvCurPath = ((BJBUHitPath)lvItmIterator.next()).getFullPath();    
        if (lvCurPath.startsWith(lvPrevPath))
            lvItmIterator.remove();
        else
            lvPrevPath = lvCurPath;
    }
    
    // ----- get the files in hitfiles set and traverse hitfolders to see if these files are in folders
    String lvFilePath = null;
    // A plain string prefix test: with hit folder "/Users/a/Docs/", the file "/Users/a/Docs/x.txt"
    // is removed because that folder's walk already covers it.
    Iterator<?> lvFileItratr = lvHitFiles.iterator();
    while (lvFileItratr.hasNext()) {
        lvFilePath = ((BJBUHitPath)lvFileItratr.next()).getFullPath();
        lvItmIterator = lvHitFolders.iterator();
        while (lvItmIterator.hasNext()) {
            lvCurPath = ((BJBUHitPath)lvItmIterator.next()).getFullPath();
            if (lvFilePath.startsWith(lvCurPath)) {    // so in a folder already
                lvFileItratr.remove();
                break;
            }
        }
    }    
    
    // ----- Lastly, we add the unqiue paths (remaining) to the final list
    lvItmIterator = lvHitFolders.iterator();
    while (lvItmIterator.hasNext())
        ivFinalHitPaths.add((BJBUHitPath)lvItmIterator.next());
    
    lvItmIterator = lvHitFiles.iterator();
    while (lvItmIterator.hasNext())
        ivFinalHitPaths.add((BJBUHitPath)lvItmIterator.next());
}

/**
 * Sums FIT_LastBytesReal over every FinderItem row. On an empty table SUM yields NULL, which
 * getLong reads as 0. An SQLException is logged and rethrown wrapped, which ends masterControl.
 */
private long ftchTotalFITStorage() throws Exception {
    long lvTotalInDB = 0;
    Statement lvStmnt = null;

    try {    // to try
        lvStmnt = ivCatDB.createStatement();
        ResultSet result = null;
        
        try {
            result = lvStmnt.executeQuery("SELECT SUM(FIT_LastBytesReal) FROM FinderItem");
            if (result.next())
                lvTotalInDB = result.getLong(1);
        }
        finally {
            if (lvStmnt != null)   lvStmnt.close();
            if (result != null)   result.close();
        }
        return lvTotalInDB;
    }
    catch (SQLException ex) {    // trap SQL errors
        BJLogger.addLine("An error occured creating statement in ftchTotalFITStorage()\n"
                                    + "The SQLException message is: " + ex.getMessage());
        throw new Exception(ex);
    }
}

/**
 * Flags only files that have a delete date and force flag 0, and that meet either the session
 * cutoff or the date cutoff. Items flagged here are deleted later only once their delete date
 * arrives.
 */
private void doSetForceDeleteIfNeccsry() {
    // Flags soft deleted files for forced delete (3) once the soft delete has
    // lasted for the configured number of backups or days.
    int lvDltEventSessIdsB4 = ivSessID - ivPricePlan.getBkupsB4ForceDelete() + 1;
    GregorianCalendar lvNow = new GregorianCalendar();
    // Example: 30 days before force delete moves the cutoff to 30 days before now; rows whose
    // delete event date is earlier qualify.
    lvNow.add(Calendar.DATE, (ivPricePlan.getDaysB4ForceDelete() * -1));
    java.sql.Date lvDltEventDatesB4 = new java.sql.Date(lvNow.getTimeInMillis());
    
    if (ivPrgController != null)
            ivPrgController.setMainStatus("Checking File Delete Dates");
    
    PreparedStatement lvPrepdStmnt = null;
    String lvQry = null;
    try {    // to try        
        ResultSet result = null;
        // =============== for ProgressIndicator determine how many items in scope
        if (ivProgBar != null) {
            lvQry = "SELECT COUNT(*) FROM FinderItem "
                    + "WHERE FIT_DltForce = 0 "
                    + "AND FIT_AFolder=false "
                    + "AND FIT_ToDeleteDate IS NOT NULL "
                    + "AND (FIT_DltEventSessID < ? OR FIT_DltEventDate < ?)";
            
            try {    // to try
                lvPrepdStmnt = ivCatDB.prepareStatement(lvQry);
                lvPrepdStmnt.setInt(1,lvDltEventSessIdsB4);
                lvPrepdStmnt.setDate(2,lvDltEventDatesB4);
                result = lvPrepdStmnt.executeQuery();
                if (result.next()) {
                    ivProgBar.setIndeterminate(false);
                    ivProgBar.setDoubleValue(0.0);
                    ivProgBar.setMaxValue(result.getDouble(1));
                }
            }
            finally {
                // The same variable is reused for the next statement, so this statement is closed
                // here before the reassignment.
                lvPrepdStmnt.clearParameters();
                lvPrepdStmnt.close();
                if (result != null)   result.close();
            }
        }
        lvQry = "SELECT FIT_UniqueID, FIT_DltForce FROM FinderItem "
                + "WHERE FIT_DltForce = 0 "
                + "AND FIT_AFolder=false "
                + "AND FIT_ToDeleteDate IS NOT NULL "
                + "AND (FIT_DltEventSessID < ? OR FIT_DltEventDate < ?)";
        
        try {    // to try
            lvPrepdStmnt = ivCatDB.prepareStatement(lvQry);
            lvPrepdStmnt.setInt(1,lvDltEventSessIdsB4);
            lvPrepdStmnt.setDate(2,lvDltEventDatesB4);
            result = lvPrepdStmnt.executeQuery();
            // Each row gets force flag 3. A failed update is logged and the loop goes on; a stop
            // request returns, and the finally blocks still close the statement and restore the
            // bar.
            while (true) {
                if (result.next()) {
                    if (ivProgBar != null)  ivProgBar.incrementBy(1.0);
                    if (!ivCatDB.setFitDltForceFlag(this,result.getInt(1), (byte)3))
                        BJLogger.addLine("doSetForceDeleteIfNeccsry() failed for FitId: " + result.getInt(1));
                } else
                    break;
                
                if (shouldStopThread()) return;    // check if user canceled
            }
        }
        finally {
            lvPrepdStmnt.clearParameters();
            lvPrepdStmnt.close();
            if (result != null)   result.close();
        }
    }    
    catch (SQLException ex) {    // trap SQL errors
        BJLogger.addLine("An error occured creating statement in " +
                        "BJBURevsDeletes.doSetForceDeleteIfNeccsry().  The SQLException " +
                        "message is: " + ex.getMessage());
    }
    finally {
        // Runs on every exit, so the bar is always indeterminate again for the next step.
        if (ivPrgController != null)
                ivPrgController.setMainStatus("Finished File Delete Dates");
        if (ivProgBar != null)
                    ivProgBar.setIndeterminate(true);
    }
}
    
/**
 * Prunes the revisions of one file path. Revision option 0 keeps no extra copies, 1 keeps a set
 * number, 2 returns without pruning, and 3 keeps a number of copies and also drops copies older
 * than a number of days. Any other option is logged and returns.
 */
private void processFileRevs(BJBUHitPath pHitPath) {
    
    int lvRevOption = 0;
    int lvRevXtraCopies = 0;
    int lvRevMaxDays = 0;
    // determine our revision Option
    if (ivPricePlan.getUseRevDelSymLinkOptsFromBUItem()) {
        lvRevOption = pHitPath.getBUItem().getRevOption();    // from BUItem
        if (lvRevOption == 0)
            lvRevXtraCopies = 0;
        else if (lvRevOption == 1) {
            lvRevXtraCopies = pHitPath.getBUItem().getRevOpt1Copies();
        }
        else if (lvRevOption == 2)
            return;    // nothing's to do no rev deletes for this path
        else if (lvRevOption == 3) {
            lvRevXtraCopies = pHitPath.getBUItem().getRevOpt2Copies();
            lvRevMaxDays = pHitPath.getBUItem().getRevOpt2Days();
        }
        else {
            BJLogger.addLine("Error.  Unknown Revision Option in " +
                            "getFileRevsAndDels(). Path: " +
                            pHitPath.getBUItem().getFullPath() +
                            ".  OptionId: " + lvRevOption);
            return;
        }
    }
    else {    // obtain defaults from the Price Plan
        lvRevOption = ivPricePlan.getRevOption();    // from PricePlan for all items
        if (lvRevOption == 0)
            lvRevXtraCopies = 0;    // never delete, just keep last
        else if (lvRevOption == 1) {
            lvRevXtraCopies = ivPricePlan.getRevOpt1Copies();
        }
        else if (lvRevOption == 2)
            return;    // nothing's to do no rev deletes for this path
        else if (lvRevOption == 3) {
            lvRevXtraCopies = ivPricePlan.getRevOpt2Copies();
            lvRevMaxDays = ivPricePlan.getRevOpt2Days();
        }
        else {
            BJLogger.addLine("Error.  Unknown Revision Option in " +
                            "getFileRevsAndDels(). Path: " +
                            pHitPath.getBUItem().getFullPath() +
                            ".  OptionId: " + lvRevOption);
            return;
        }
    }
    long lvOldestMillis = 0l;
    // The variable holds epoch milliseconds, for comparison with
    // IRV_BackedUpMillis. Example: with 30 max days it is now minus 30 days. For any option other
    // than 3 it is now, and it is only read for option 3.
    GregorianCalendar lvNow = new GregorianCalendar();
    lvNow.add(Calendar.DATE, (lvRevMaxDays * -1));
    lvOldestMillis = lvNow.getTimeInMillis();
    
    // The file's catalog id comes from the backup item. If no row is found, or a set delete date
    // cannot be cleared, the revisions are left alone.
    if (!clearRootItemDeleteDateIfReqd(pHitPath.getBUItem().getRootFitUniqueId())) {
        BJLogger.addLine("processFileRevs() failed in clearRootItemDeleteDateIfReqd().  " +
                "Returning without checking revisions.");
        return;
    }
    
    // The root FinderItem id is passed as the item whose revisions are read.
    checkRevsForFitFile(pHitPath.getBUItem().getRootFitUniqueId(), pHitPath, lvRevOption,
                        lvRevXtraCopies, lvOldestMillis);

    // Files have no child nodes, so no FIT records are deleted here.
}

/**
 * Walks the catalog tree below one folder path depth-first, comparing each child with the local
 * disk. Existing files have their revisions pruned and any delete date cleared. Missing files get
 * a delete date. Missing folders are collected and finished in handleMissingFolders.
 */
private void processFolderRevsAndDels(BJBUHitPath pHitPath) {
    // ------------------ Walks the folder's FinderItem children: handles the
    //          revisions of existing files and sets delete dates on missing items.
            
    Vector<BJBURevItem> lvIncompleteFolders = new Vector<BJBURevItem>();
    BJBURevItem lvRevFileObj = null;
    int lvChildFitID = 0;
    // One FileForker is reused for every child by pointing it at each new path.
    FileForker lvAnItem = FileForker.MakeOne();
    String lvItemName = "";
    // Full paths of every other final hit path; children matching one of them are skipped, because
    // that entry's own walk handles them.
    ArrayList<String> lvOtherRefs = new ArrayList<String>();
    int lvLastItem;
    int lvRevOption = 0;
    int lvRevXtraCopies = 0;
    int lvRevMaxDays = 0;

    // Only delete options 1 and 2 pass the checks below; any other value logs and returns before
    // the walk.
    int lvDelOption = 0;
    int lvDelDays = 0;
    
    
    if (ivPricePlan.getUseRevDelSymLinkOptsFromBUItem()) {
        lvRevOption = pHitPath.getBUItem().getRevOption();    // from BUItem
        if (lvRevOption == 0)
            lvRevXtraCopies = 0;
        else if (lvRevOption == 1) {
            lvRevXtraCopies = pHitPath.getBUItem().getRevOpt1Copies();
        }
        else if (lvRevOption == 2)
            return;    // nothing's to do no rev deletes for this path
        else if (lvRevOption == 3) {
            lvRevXtraCopies = pHitPath.getBUItem().getRevOpt2Copies();
            lvRevMaxDays = pHitPath.getBUItem().getRevOpt2Days();
        }
        else {
            BJLogger.addLine("Error.  Unknown Revision Option in " +
                            "getFolderRevsAndDels(). Path: " +
                            pHitPath.getBUItem().getFullPath() +
                            ".  OptionId: " + lvRevOption);
            return;
        }
            
            // Option 1 reads the days from DelOpt1Days and option 2 from DelOpt2DaysAll; both feed
            // the same date calculation.
            lvDelOption = pHitPath.getBUItem().getDelOption();
            if (lvDelOption == 1) {
            lvDelDays = pHitPath.getBUItem().getDelOpt1Days();
        }
        else if (lvDelOption == 2) {
                lvDelDays = pHitPath.getBUItem().getDelOpt2DaysAll();
        }
        else {
            BJLogger.addLine("Error.  Unknown Delete Option in " +
                            "getFolderRevsAndDels(). Path: " +
                            pHitPath.getBUItem().getFullPath() +
                            ".  OptionId: " + lvDelOption);
            return;
        }
    }
    else {    // obtain defaults from the Price Plan
        lvRevOption = ivPricePlan.getRevOption();    // from PricePlan for all items
        if (lvRevOption == 0)
            lvRevXtraCopies = 0;    // never delete, just keep last
        else if (lvRevOption == 1) {
            lvRevXtraCopies = ivPricePlan.getRevOpt1Copies();
        }
        else if (lvRevOption == 2)
            return;    // nothing's to do no rev deletes for this path
        else if (lvRevOption == 3) {
            lvRevXtraCopies = ivPricePlan.getRevOpt2Copies();
            lvRevMaxDays = ivPricePlan.getRevOpt2Days();
        }
        else {
            BJLogger.addLine("Error.  Unknown Revision Option in " +
                            "getFolderRevsAndDels(). Path: " +
                            pHitPath.getBUItem().getFullPath() +
                            ".  OptionId: " + lvRevOption);
            return;
        }
            
            lvDelOption = ivPricePlan.getDelOption();
            if (lvDelOption == 1) {
            lvDelDays = ivPricePlan.getDelOpt1Days();
        }
        else if (lvDelOption == 2) {
                lvDelDays = ivPricePlan.getDelOpt2DaysAll();
        }
        else {
            BJLogger.addLine("Error.  Unknown Delete Option in " +
                            "getFolderRevsAndDels(). Path: " +
                            pHitPath.getBUItem().getFullPath() +
                            ".  OptionId: " + lvDelOption);
            return;
        }
    }
    // Now minus the revision max days, in epoch milliseconds; only option 3 compares revisions
    // against it.
    long lvOldestMillis = 0l;
    GregorianCalendar lvNow = new GregorianCalendar();
    lvNow.add(Calendar.DATE, (lvRevMaxDays * -1));
    lvOldestMillis = lvNow.getTimeInMillis();

    String lvThisRev = null;
    boolean lvItemExists;
    
    // missing folders are collected here and later get delete dates set
    // for themselves and their children.
    TreeSet<BJBUMissingFolder> lvMissingFolderIDs = new TreeSet<BJBUMissingFolder>();
    
    Iterator<?> lvItmIterator = ivFinalHitPaths.iterator();
        
        // ----- prepare the list of paths to be checked for deletion
    while (lvItmIterator.hasNext()) {    // build the lvOtherRefs list
            BJBUHitPath lvHitPath = (BJBUHitPath)lvItmIterator.next();
            if (pHitPath.getFullPath().equals(lvHitPath.getFullPath()) == false) {
            lvOtherRefs.add(lvHitPath.getFullPath());
        }
    }

    String lvCurFileName = "";
    // Example: 14 delete days gives a date 14 days after now, in milliseconds, used for every
    // missing file below.
    long lvDeleteMillisToSet = calcDeleteMilliSecs(lvDelDays);
    
    // ----- Call routine that handles any revisions and removes deleted items
    lvItemExists = false;
    // Resolves the folder's catalog id one path component at a time; any result of 0 or less logs
    // the path and returns.
    lvChildFitID = getCatIDForPath(pHitPath.getFullPath());

    if (lvChildFitID > 0) {
        // ------- Check if this folder has some clearing to do
        if (!clearRootItemDeleteDateIfReqd(lvChildFitID)) {
            BJLogger.addLine("processFolderRevsAndDels() failed in clearRootItemDeleteDateIfReqd().  " +
                                    "Returning without checking revisions.");
            return;
        }
        Pathname lvAPathObj = new Pathname();
        lvAPathObj.setPath(pHitPath.getFullPath());
        // Seeds the stack with the folder itself; its id is the parent id for the first children
        // query.
        lvIncompleteFolders.add(new BJBURevItem(lvAPathObj, lvChildFitID, true));
    }
    else {
        BJLogger.addLine("Error in getFolderRevsAndDels() as FinderItem " +
                            "doesn't exist. Path: " + pHitPath.getBUItem().getFullPath() +
                            ".  Id: " + lvChildFitID);
        return;
    }
    
    // Each pass pops one folder and reads all of its children before the next pop.
    while (!lvIncompleteFolders.isEmpty()) {    // begin while
        lvLastItem = lvIncompleteFolders.size() - 1;
        lvRevFileObj = lvIncompleteFolders.get(lvLastItem);
        lvIncompleteFolders.remove(lvLastItem);
        
            try {    // to try
            // Nothing else executes this statement while lvChldrnResult is being read, so that
            // result stays open. checkRevsForFitFile uses a different statement.
            ivFitChildrenFromParID.setInt(1, lvRevFileObj.getFitUniqueID());
                    ResultSet lvChldrnResult = ivFitChildrenFromParID.executeQuery();
            while (true) {    // begin while            
                if (lvChldrnResult.next()) {
                    // Column 2 is the folder flag; folders and files take separate branches.
                    if (lvChldrnResult.getBoolean(2)) {
                        // --  we are examining a Folder
                        lvChildFitID = lvChldrnResult.getInt(1);
                        lvItemName = lvChldrnResult.getString(3);
                        Pathname lvAPathObj = new Pathname();
                        // The child's disk path is the parent's path, a separator, and the catalog
                        // name.
                        lvAPathObj.setPath(lvRevFileObj.getPathObj().getPath() 
                                            + File.separator + lvItemName);
                        lvAnItem.usePathname(lvAPathObj);

                        // check to see if this Folder is also part of some
                        // other backup item.  If it is then we don't want to
                        // delete any of its children that also appear in the
                        // that other backup item
                        if (lvOtherRefs.contains(lvAPathObj.getPath() + File.separator) == false) {    // if OtherRef  
                                // Folder paths are matched with a trailing separator, file paths
                                // without. A folder is skipped only if another hit entry's full
                                // path is exactly this path plus a separator.
                                lvItemExists = (lvAnItem.exists() && lvAnItem.isDirectory());
        
                            // Link checks are skipped when BJConfig reports Time Machine
                            // awareness; there, any existing directory counts as present.
                            if (lvItemExists  &&  !BJConfig.isTMAware()) {    
                                //----------- proxy to resolve symbolic or alias links to destination
                                try {
                                    File lvFile = new File(lvAPathObj.getPath());
                                    // A symbolic-linked folder counts as missing unless it is an
                                    // alias, in which case it counts as present. If the check
                                    // throws, the folder is assumed present.
                                    lvItemExists = !BJFileUtil.isSymlink(lvFile);
                                    // handle aliases now
                                    if (!lvItemExists) {    // if no link, check for alias
                                        if (lvAnItem.isAlias())
                                            lvItemExists = true;    // treat alias folders as actual
                                    }
                                }
                                catch (IOException e) {
                                    BJLogger.addLine("Could not derive Canonical Path.  Assuming folder exists: " + lvAPathObj.getPath());
                                    lvItemExists = true;
                                }
                            }    // end proxy code
                            
                            // Present folders are pushed and walked. Missing ones are collected
                            // with their delete date and reappear counter, and are not walked
                            // here.
                            if (lvItemExists)    // if subfolder exists we dig into it
                                lvIncompleteFolders.add(new BJBURevItem(lvAPathObj, lvChildFitID, true));
                            else if (lvDelOption != 0) {
                                // does not exist so save for later processing
                                lvMissingFolderIDs.add(new BJBUMissingFolder(lvChildFitID
                                        ,lvChldrnResult.getDate(4)
                                        ,lvChldrnResult.getByte(6)));
                        }
                        
                            // A present folder with a delete date has it cleared, unless its force
                            // flag is set.
                            if (lvItemExists  &&  lvChldrnResult.getDate(4) != null)    // if exists and date set, clear it
                                clearDeleteDateIfPossible(lvChildFitID, true, lvChldrnResult.getByte(5),
                                                    lvChldrnResult.getByte(6), lvAPathObj.getPath());
                        }    // end if OtherRef
                    }
                    else {
                        // we are examining a File
                        lvChildFitID = lvChldrnResult.getInt(1);
                        lvItemName = lvChldrnResult.getString(3);
                        Pathname lvAPathObj = new Pathname();
                        lvAPathObj.setPath(lvRevFileObj.getPathObj().getPath() 
                                            + File.separator + lvItemName);
                        lvAnItem.usePathname(lvAPathObj);
        
                        if (lvOtherRefs.contains(lvAPathObj.getPath()) == false) {    // if OtherRef
                                lvItemExists = (lvAnItem.exists() && lvAnItem.isFile());
        
                            if (lvItemExists  &&  !BJConfig.isTMAware()) {    
                                //----------- proxy to resolve symbolic or alias links to destination
                                try {
                                    File lvFile = new File(lvAPathObj.getPath());
                                    // A file counts as present only when its absolute path equals
                                    // its canonical path. Example: "/Users/a/link.txt" resolving
                                    // to "/Users/a/real.txt" differs, so it counts as missing
                                    // unless it is an alias.
                                    lvItemExists = lvFile.getAbsolutePath()
                                        .equals(lvFile.getCanonicalFile().getAbsolutePath());
                                           // handle aliases now
                                    if (!lvItemExists) {    // if no link, check for alias
                                        if (lvAnItem.isAlias())
                                            lvItemExists = true;    // treat aliases as actual
                                    }
                                }
                                catch (IOException e) {
                                    BJLogger.addLine("Could not derive Canonical Path.  Assuming file exists: " + lvAPathObj.getPath());
                                    lvItemExists = true;
                                }
                            }    // end proxy code
        
                            // A present file with a delete date has it cleared, unless its force
                            // flag is set, and its counter may grow.
                            if (lvItemExists  &&  lvChldrnResult.getDate(4) != null)    // if exists and date set, clear it
                                clearDeleteDateIfPossible(lvChildFitID, false, lvChldrnResult.getByte(5),
                                                    lvChldrnResult.getByte(6), lvAPathObj.getPath());
                            
                            // Present files have their revisions pruned against the options chosen
                            // above, which are shared by the whole walk.
                            if (lvItemExists  &&  lvRevOption != 2)    // get revisions for this item based upon options
                                checkRevsForFitFile(lvChildFitID, pHitPath, lvRevOption, lvRevXtraCopies, lvOldestMillis);
                            else if (lvItemExists == false  &&  lvDelOption != 0
                                        &&  lvChldrnResult.getDate(4) == null) {    // if NOT up, but OK to delete
                                // Example: with a maximum of 3 reappearances, a counter of 3 gives
                                // force flag 4, while 2 gives 0 (soft delete). Both share the same
                                // date and are counted.
                                if (lvChldrnResult.getByte(6) >= ivPricePlan.getMaxRapprB4ForceDelete()) {
                                // Force Immediate Delete    
                                    if (!ivCatDB.setFitDeleteInfo(this,lvChildFitID, lvDeleteMillisToSet, ivSessID, (byte)4))
                                        BJLogger.addLine("Error.  Could not set delete info: " + 
                                                        lvCurFileName + ".  FittID: " + lvChildFitID);
                                    else
                                        ivStatsNumDltDates++;
                                }
                                else {    // saw before, BUT not too many R's So soft delete for now
                                    if (!ivCatDB.setFitDeleteInfo(this,lvChildFitID, lvDeleteMillisToSet, ivSessID, (byte)0))
                                        BJLogger.addLine("Error.  Could not set delete info: " + 
                                                        lvCurFileName + ".  FittID: " + lvChildFitID);
                                    else
                                        ivStatsNumDltDates++;
                                }
                            }
                        }    // end if OtherRef
                    }
                }
                else
                    break;    // if (lvChldrnResult.next())
                
                // A stop request returns without handling the missing folders collected so far.
                if (shouldStopThread()) return;    // check if user canceled
            }    // end while
        }
        catch (SQLException ex) {    // trap SQL errors
            // An SQL error ends the whole walk, and handleMissingFolders is skipped too.
            BJLogger.addLine("An error occured creating statement in getFolderContents(2)\n"
                            + "The SQLException message is: " + ex.getMessage());
            return;
        }
            
        if (shouldStopThread()) return;    // check if user canceled
    }    // end while

    // Missing folders are handled only after the walk has read every reachable child.
    handleMissingFolders(lvMissingFolderIDs, lvDelDays);

}

/**
 * Clears a found item's delete date. A force flag other than 0 leaves the item as it is.
 */
private void clearDeleteDateIfPossible(int pFitID, boolean pAFolder, 
                            byte pForceDeleteState, byte pReappearCounter, String pFullPath) {
        // Only items not flagged for forced delete get their delete date cleared.
        // When over reserve, files also get their reappear counter raised.
    if (pForceDeleteState != 0) return;
    
    if (ivIsOverReserved) {
        if (pAFolder) {
            if (!ivCatDB.clearFitDeleteInfo(this,pFitID, ivSessID, (byte)0))
                BJLogger.addLine("Error.  Could not clear delete info: " + 
                           pFullPath + ".  FitID: " + pFitID);
        }
        else {
            // Example: a counter of 2 is written as 3. The byte cast keeps only the low eight
            // bits, so 127 would be written as -128.
            if (!ivCatDB.clearFitDeleteInfo(this,pFitID, ivSessID, (byte)(pReappearCounter + 1))) 
                BJLogger.addLine("Error.  Could not clear delete info: " + 
                           pFullPath + ".  FitID: " + pFitID);
        }
    }
    else {
        // When not over reserve, files and folders alike get their counter reset to 0.
        if (!ivCatDB.clearFitDeleteInfo(this,pFitID, ivSessID, (byte)0))
            BJLogger.addLine("Error.  Could not clear delete info: " + 
                       pFullPath + ".  FitID: " + pFitID);
    }
}

/**
 * Returns true when the row exists and either has no delete date or its date was cleared. It
 * returns false when the row is missing, the clear fails, or SQL fails; both callers then skip the
 * path.
 */
private boolean clearRootItemDeleteDateIfReqd(int pFitId) {
    try {    // to try
        ivFitFromUnqIdStmnt.setInt(1, pFitId);
        ResultSet result = null;
        try {    // to try
            result = ivFitFromUnqIdStmnt.executeQuery();        
            if (result.next()) {
                if (result.getDate(4) != null) {    // delete date set for root item
                    BJLogger.addLine("Delete Date for Root Item was set and " +
                                "therefore has to be cleared.  FitId: " + pFitId);
                    // The date is cleared even when a force flag is set; the flag is only logged.
                    if (result.getByte(5) != 0)
                        BJLogger.addLine("  -- evn though delete flag set to " + result.getByte(5));
                    if (!ivCatDB.clearFitDeleteInfo(this,pFitId, ivSessID, (byte)0)) {
                        BJLogger.addLine("Error.  Could not clear delete.  FitID: " + pFitId);
                        return false;
                    }
                }
                return true;
            }
            else {
                BJLogger.addLine("clearRootItemDeleteDateIfReqd NO MATCH.  FitId: " + pFitId);
                return false;
            }
        }
        finally {
            // Clears the parameters so this shared statement is reusable, and closes the result.
            ivFitFromUnqIdStmnt.clearParameters();
            if (result != null)   result.close();
        }
    }
    catch (SQLException ex) {    // trap SQL errors
        BJLogger.addLine("An error occured creating statement in clearRootItemDeleteDateIfReqd()\n"
                            + "The SQLException message is: " + ex.getMessage());
        return false;
    }
}

/**
 * Reads the item's revisions newest first and stages those to delete in the temp DB. The newest
 * revision is always kept. The first full revision seen at the start or after any block diff is
 * kept too, so the newest full revision below each diff run survives. Any other revision is
 * removed when its 1-based position exceeds extra copies plus 1, or, under option 3, when it is
 * older than the cutoff.
 */
private void checkRevsForFitFile(int pFitId, BJBUHitPath pHitPath, int pRevOption, int pRevXtraCopies,
                    long pOldestMillis) {

    try {    // get the revisions for this FIT rec
        ivRevsForFinderItemID.setInt(1, pFitId);
        ResultSet result = ivRevsForFinderItemID.executeQuery();
        // An item with no revision rows is logged, using the backup item's root id, and skipped.
        if (!result.next()) {    // if false there are NO revision recs.  Must be error
            BJLogger.addLine("--- No revisions found for Item: " + pHitPath.getFullPath() +
                             " Id: " + pHitPath.getBUItem().getRootFitUniqueId());
            return;
        }
        else {
            boolean lvItmIsBlockDiff = false;
            boolean lvHaveSeenFullSinceLastDiff = false;
            int lvLoopCounter = 0;
            while (true) {    // begin while
                lvLoopCounter++;
                int lvItmCatID = result.getInt(1);
                long lvItmBackedUpMillis = result.getLong(4);
                // Column 5 above 0 marks a block diff; a diff resets the flag, so the next full
                // revision down is kept.
                lvItmIsBlockDiff = (result.getInt(5) > 0);
                    boolean lvSafeToRemoveItem = true;                    
        
                if (lvItmIsBlockDiff) {
                    lvHaveSeenFullSinceLastDiff = false;
                }
                else if (lvHaveSeenFullSinceLastDiff) {    // allow revision
                }
                else {    // we must allow the first occurence of a non-diff
                    lvSafeToRemoveItem = false;
                    lvHaveSeenFullSinceLastDiff = true;
                }
        
                    if (lvLoopCounter == 1)    // keep the most recent
                        lvSafeToRemoveItem = false;
        
                    if (lvSafeToRemoveItem) {    // check the options now to see if rev needs to be removed
                    lvSafeToRemoveItem = false;
                // Example: extra copies 1 and revisions full, diff, full, full (newest first). The
                // first three are kept. The fourth full follows a kept full, and position 4
                // exceeds 2, so it is staged.
                if (lvLoopCounter > (pRevXtraCopies + 1)) {    // Remember our first is not a copy and 
                        lvSafeToRemoveItem = true;                // greatest is allowed
                }
                else {
                            if (pRevOption == 3
                                    &&   lvItmBackedUpMillis < pOldestMillis)
                            lvSafeToRemoveItem = true;
                    }
                }
                
                // Only staged here; doLiveRevisionDeletes deletes it after the whole walk. A
                // failed insert is logged and the loop goes on.
                if (lvSafeToRemoveItem)
                    if (!ivTempDB.addRevDelete(lvItmCatID, result.getString(2), result.getBoolean(3)))
                        BJLogger.addLine("Error.  Could not add Revision to Delete to TempDB.  CatID: " +
                                         lvItmCatID);
        
                if (!result.next())
                    break;        // break out of while
            }    // end while
        }
    }    
    catch (SQLException ex) {    // trap SQL errors
        BJLogger.addLine("An error occured creating statement in getFolderContents(2)\n"
                        + "The SQLException message is: " + ex.getMessage());
        return;
    }
}

/**
 * Walks the whole catalog tree from parent 0, asking the decisionator about each item. RSLT_PARENT
 * folders are walked further. RSLT_NOMATCH items get force flag 1 and a date, and a matching
 * folder's whole subtree gets the same. Any other result leaves the item alone.
 */
private void doDltFitRecsNotCoveredByBUItem(int pSetId) {
    // walks the FinderItem table and sets delete dates
    // on all the items that have been removed from Backup

        long lvDeleteMillisToSet = calcDeleteMilliSecs(ivPricePlan.getItemRemoveDelDays());
    
    if (ivPrgController != null)
            ivPrgController.setMainStatus("Checking items removed from backup");    
    if (ivProgBar != null)
            ivProgBar.setIndeterminate(true);

    BJBUXtraItemsDecisionator lvXtraBrain = new BJBUXtraItemsDecisionator(ivBUItems);
    int lvFoundFitId = 0;
    int lvLastItem = 0;
    Vector<BJBUXtraItemsIncmpltFIT> lvIncompleteFolders = new Vector<BJBUXtraItemsIncmpltFIT>();
    BJBUXtraItemsIncmpltFIT lvFITIncmplt = null;
    // A pseudo root with empty path and id 0, so top-level children get paths such as the
    // separator followed by "Users".
    lvIncompleteFolders.add(new BJBUXtraItemsIncmpltFIT("",0,true));
    String lvPathCurItem = "";
    int lvXtraResult = -1;
    
    while (!lvIncompleteFolders.isEmpty()) {    //----------------------------------- BEGIN
        lvLastItem = lvIncompleteFolders.size() - 1;
        lvFITIncmplt = lvIncompleteFolders.get(lvLastItem);
        lvIncompleteFolders.remove(lvLastItem);
        
        try {    // to try
            ivFitChildrenFromParID.setInt(1, lvFITIncmplt.getFitUniqueID());
            // setFitDelDateForFolder prepares its own statement, so this result stays open while
            // subtrees are updated.
            ResultSet result = ivFitChildrenFromParID.executeQuery();
            while (true) {    //---------------------------------------------------- start while
                if (result.next()) {
                        lvFoundFitId = result.getInt(1);
                        lvPathCurItem = lvFITIncmplt.getFullPath()+ File.separator + 
                                         result.getString(3);
                        if (result.getBoolean(2)) {    // is a Folder
                                lvXtraResult = lvXtraBrain.checkStatusOfPath(
                                                           lvPathCurItem, true);
                            if (lvXtraResult == BJBUXtraItemsDecisionator.RSLT_PARENT) {    // look into this folder
                                    lvIncompleteFolders.add(new BJBUXtraItemsIncmpltFIT(
                                                           lvPathCurItem, result.getInt(1), true));
                            }
                                else if (lvXtraResult == BJBUXtraItemsDecisionator.RSLT_NOMATCH) {    // removed from backup
                                    if (!ivCatDB.setFitDeleteInfo(this,lvFoundFitId, lvDeleteMillisToSet, 
                                                        ivSessID, (byte)1)) {
                                        BJLogger.addLine("Error.  Could not set delete info.  FitID: " + 
                                                         lvFoundFitId);
                                }
                                else {    // folder removed, so set all its children too
                                        // That call throws SQLException on failure; the catch
                                        // below then ends the whole walk. Folder updates are not
                                        // counted in ivStatsNumDltDates.
                                        setFitDelDateForFolder(lvFoundFitId, lvDeleteMillisToSet, 
                                                        (byte)1);
                                }
                            }
                            // DoNOTHing is default
                        }
                        else {    // a file
                            lvXtraResult = lvXtraBrain.checkStatusOfPath(
                                                            lvPathCurItem, false);
                            // Files are only checked for RSLT_NOMATCH; other results leave them
                            // alone.
                            if (lvXtraResult == BJBUXtraItemsDecisionator.RSLT_NOMATCH) {    // removed from backup
                                if (!ivCatDB.setFitDeleteInfo(this,lvFoundFitId, lvDeleteMillisToSet, 
                                                       ivSessID, (byte)1)) {
                                    BJLogger.addLine("Error.  Could not set delete info.  FitID: " + 
                                                     lvFoundFitId);
                                }
                                else
                                    ivStatsNumDltDates++;
                            }
                        }
                }    // end if next
                else
                    break;    // next in the Result Set
                
                if (shouldStopThread()) return;    // check if user canceled
            }    // end while
    }
    catch (SQLException ex) {    // trap SQL errors
            BJLogger.addLine("An error occured creating statement in doDelDateFolder(2)\n"
                    + "The SQLException message is: " + ex.getMessage());
        return;
    }    //---------------------------------------------------- end while
            
        if (shouldStopThread()) return;    // check if user canceled
    }    //----------------------------------------------- END
            
    if (shouldStopThread()) return;    // check if user canceled

    if (ivPrgController != null)
            ivPrgController.setMainStatus("Finished Checking items removed from backup");
}

/**
 * Reads every row of the temp DB's Filtered table and passes it to setFitDelDateForFilter, with
 * one date for the whole run taken from FilteredDelDays.
 */
private void doSetFitDeletDatesForFilters() {
    // Sets delete dates in the FinderItem table for filtered items.
    // 
    // algorithm:
    // for each rec in Filtered create a query to get
    // a potential rec in FinderItem.  When the matching item is a Folder
    // its children get the delete date too.

        long lvDeleteMillisToSet = calcDeleteMilliSecs(ivPricePlan.getFilteredDelDays());
    
    if (ivPrgController != null)
            ivPrgController.setMainStatus("Setting Filter Delete Dates");
    
    Statement lvStmnt = null;
    try {    // try
            // Opened on the temp DB, because the Filtered table lives there.
            lvStmnt = BJBUTempDB.sharedInstance().createStatement();
            if (ivProgBar != null) {    // for ProgressIndicator determine how many items in scope
                // The count is read and closed before the same Statement runs the main query.
                ResultSet rslt = lvStmnt.executeQuery("Select COUNT(*) from Filtered");
                if (rslt.next()) {
                        ivProgBar.setIndeterminate(false);
                    ivProgBar.setDoubleValue(0.0);
                    ivProgBar.setMaxValue(rslt.getDouble(1));
                }
                rslt.close();
            }
    
            ResultSet result = lvStmnt.executeQuery("Select FLT_ParentID, FLT_Name, " +
                    "FLT_AFolder from Filtered");
            int lvParentID = 0;
            while (true) {
                if (result.next() == false) break;
                if (ivProgBar != null)   ivProgBar.incrementBy(1.0);
                lvParentID = result.getInt(1);
                String lvName = result.getString(2);
                boolean lvAFolder = result.getBoolean(3);
                
                // Each row is matched against FinderItem; unmatched rows change nothing.
                setFitDelDateForFilter(lvParentID,lvName,lvAFolder, lvDeleteMillisToSet);
                if (shouldStopThread()) return;    // check if user canceled
            }
        lvStmnt.close();
        result.close();
    }
    catch (SQLException ex) {    // trap SQL errors
        BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()\n"
                            + "The SQLException message is: " + ex.getMessage());
    }
    finally {
        // Closes the statement on every exit, including a stop request or an SQL error.
        closeStmnt(lvStmnt);
        if (ivPrgController != null)
                ivPrgController.setMainStatus("Finished Revisions");    
        if (ivProgBar != null)
                ivProgBar.setIndeterminate(true);
    }
}

/**
 * Gives each FinderItem matching name, parent and folder flag force flag 2 and the given date. A
 * matching folder's whole subtree gets the same. Every match is processed, and more than one is
 * logged afterwards.
 */
private void setFitDelDateForFilter(int pParentID, String pName, boolean pAFolder, long pDeleteMillis) {

    try {    // trap SQL errors
            ivFitRecForFilterStmnt.setString(1, pName);             // FIT_Name
            ivFitRecForFilterStmnt.setInt(2, pParentID);             // FIT_ParentID
            ivFitRecForFilterStmnt.setBoolean(3, pAFolder);           // FIT_AFolder
        int lvFoundRows = 0;
        int lvFoundFitId = 0;
            
        ResultSet result = null;
        try {    // try to try
            result = ivFitRecForFilterStmnt.executeQuery();
            while (result.next()) {    // assuming result set is not unique
                lvFoundRows++;
                lvFoundFitId = result.getInt(1);
                if (pAFolder) {
                        if (!ivCatDB.setFitDeleteInfo(this,lvFoundFitId, pDeleteMillis, 
                                                ivSessID, (byte)2)) {
                            BJLogger.addLine("Error.  Could not set delete info.  FitID: " + 
                                             lvFoundFitId);
                        }
                        else
                            setFitDelDateForFolder(lvFoundFitId, pDeleteMillis, 
                                                   (byte)2);
                }
                else {
                        if (!ivCatDB.setFitDeleteInfo(this,lvFoundFitId, pDeleteMillis, 
                                              ivSessID, (byte)2))
                            BJLogger.addLine("Error.  Could not set delete info.  FitID: " + 
                                             lvFoundFitId);
                        else
                            ivStatsNumDltDates++;
                }
            }
                // More than one match is logged only after all matches were updated.
                if (lvFoundRows > 1)
                BJLogger.addLine("Error: setFitDelDateForFilter() encountered more than 1 item " +
                        "when attempting to set a delete date (all were processed).  ParId: " +
                        pParentID + " Name: " + pName + " AFolder: " + pAFolder);
        }
        finally {
                // Parameters are cleared so the next filter row starts clean.
                ivFitRecForFilterStmnt.clearParameters();
            if (result != null)   result.close();
        }
    }
    catch (SQLException ex) {    // trap SQL errors
            BJLogger.addLine("An error occured creating statement in setFitDelDateForFilter()\n"
                            + "The SQLException message is: " + ex.getMessage());
    }
}

/**
 * Only the descendants change here; callers set the folder's own row first. It prepares its own
 * statement, so a caller's open result on the shared children statement survives. SQL errors are
 * logged and rethrown, and the return values of the updates are not checked.
 */
private void setFitDelDateForFolder(int pFitId, long pDeleteMillis, byte pFrcDltFlag) 
                                                    throws SQLException {
    // Sets the delete date and flag on all children (recursively) of the given folder.

    Vector<BJCnfgIncmpltFldr> lvIncompleteFolders = new Vector<BJCnfgIncmpltFldr>();
    lvIncompleteFolders.add(new BJCnfgIncmpltFldr(pFitId));    // we just need these to use their FitID
    
    PreparedStatement lvPrepdStmnt = null;
    BJCnfgIncmpltFldr lvIncmpltFItFldrObj = null;
    int lvLastItem = 0;
    int lvChildFitID = 0;
    ResultSet result = null;
    try {    // trap SQL errors        
            String lvSlct;
            
            lvSlct = "SELECT  FIT_UniqueID, FIT_AFolder "    // children's IDs
                   + "FROM FinderItem "
                   + "WHERE FIT_ParentID= ?";
        lvPrepdStmnt = ivCatDB.prepareStatement(lvSlct);
    }
        catch (SQLException ex) {    // trap SQL errors
            BJLogger.addLine("An error occured creating statement in setFitDelDateForFolder(1)\n"
                            + "The SQLException message is: " + ex.getMessage());
            // If the statement cannot be prepared, the error is rethrown and no descendant
            // changes.
            throw ex;    // we are at the start so rethrow it
    }
        
        try {
        while (!lvIncompleteFolders.isEmpty()) {    //----------------------------------- start while
            lvLastItem = lvIncompleteFolders.size() - 1;
            lvIncmpltFItFldrObj = lvIncompleteFolders.get(lvLastItem);
            lvIncompleteFolders.remove(lvLastItem);
            
            try {    // to try
                lvPrepdStmnt.setInt(1, lvIncmpltFItFldrObj.getFitUniqueID());    // 
                result = lvPrepdStmnt.executeQuery();
            try {    // to try
                        lvPrepdStmnt.setInt(1, lvIncmpltFItFldrObj.getFitUniqueID());
                result = lvPrepdStmnt.executeQuery();
                // Every child gets the same date and flag; child folders are pushed so their own
                // children follow.
                while (result.next()) {    //---------------------------------------------------- start while
                        lvChildFitID = result.getInt(1);
                        if (result.getBoolean(2)) {    // is a Folder
                        ivCatDB.setFitDeleteInfo(this,lvChildFitID, pDeleteMillis, ivSessID, pFrcDltFlag);
                        lvIncompleteFolders.add(new BJCnfgIncmpltFldr(lvChildFitID));    // add to incompFldrs
                    }
                    else {    // a file
                            lvChildFitID = result.getInt(1);
                            ivCatDB.setFitDeleteInfo(this,lvChildFitID, pDeleteMillis, ivSessID, pFrcDltFlag);
                    }    // end if result isFolder
                }    //---------------------------------------------------- end while
            }
            finally {
                        lvPrepdStmnt.clearParameters();        // just to be good
                if (result != null)   result.close();        // just to be good
            }
                }
                        catch (SQLException ex) {    // trap SQL errors
                BJLogger.addLine("An error occured creating statement in setFitDelDateForFolder(3)\n"
                                        + "The SQLException message is: " + ex.getMessage());
                throw ex;
            }
        }    //----------------------------------------------- end while
        }
        finally {
            // Closes this private statement whether the walk finishes or throws.
            closeStmnt(lvPrepdStmnt);
        }
}

/**
 * Applies the staged rows in RevDeletes, in catalog id order. Each catalog record is deleted
 * first; only when that succeeds is the stored file removed, unless the revision is a symlink.
 */
private void doLiveRevisionDeletes() {
        // -- go through the TempDB RevDeletes and remove each revision
        if (ivPrgController != null)
                ivPrgController.setMainStatus("Removing Old Revisions");
    
    Statement lvStmnt = null;
    try {
            lvStmnt = BJBUTempDB.sharedInstance().createStatement();
            if (ivProgBar != null) {    // for ProgressIndicator determine how many items in scope
                ResultSet rslt = lvStmnt.executeQuery("Select COUNT(*) from RevDeletes");
                if (rslt.next()) {
                        ivProgBar.setIndeterminate(false);
                    ivProgBar.setDoubleValue(0.0);
                    ivProgBar.setMaxValue(rslt.getDouble(1));
                }
                rslt.close();
            }
    
            ResultSet result = lvStmnt.executeQuery("Select RevDel_CATUniqueID, " +
                    "RevDel_CATServerDir, RevDel_HasSymLink from RevDeletes ORDER BY RevDel_CATUniqueID");
            int lvCatID = 0;
        while (true) {
                if (result.next() == false) break;
                if (ivProgBar != null) ivProgBar.incrementBy(1.0);
                lvCatID = result.getInt(1);
                String lvServerDir = result.getString(2);
                boolean lvIsSymLink = result.getBoolean(3); 
                // The path is read before the record is deleted and is used only in log lines.
                String lvFullPath = ivCatDB.getPathFromCatID(lvCatID) + " (ID: " + lvCatID + ")";
        
                // Symlink revisions have no stored file, so for them the catalog delete alone
                // counts as success.
                if (ivCatDB.deleteCatRecord(this, lvCatID, false, lvIsSymLink)) {
                    if (lvIsSymLink == false) {
                        // ---------------------  Delete file from Storage Server
                        if (ivBackEnd.fsDeleteFileOrFolder(true,lvServerDir,lvCatID + ".bjezc",true)) {
                            BJLogger.addLine("Deleted Revision: " + lvFullPath);
                            ivStatsNumRevDlts++;
                        }
                        else if (ivBackEnd.fsDeleteFileOrFolder(true,lvServerDir,lvCatID + ".bjezc",false)) {
                            BJLogger.addLine("Deleted Revision: " + lvFullPath);
                            ivStatsNumRevDlts++;
                        }
                        else {
                            BJLogger.addLine("Error.  Could not delete File from Storage Server " +
                                            "after 2 attempts: " + lvFullPath);
                        }
                    }
                    else {
                        BJLogger.addLine("Deleted Revision: " + lvFullPath);
                        ivStatsNumRevDlts++;
                    }
                }
                else {
                    BJLogger.addLine("Error.  Could not delete File from ItemRevision.  ID: " + lvFullPath);
                }
            if (shouldStopThread()) return;    // check if user canceled
        }
        lvStmnt.close();
        result.close();
    }
        catch (SQLException ex) {    // trap SQL errors
            BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()\n"
                                    + "The SQLException message is: " + ex.getMessage());
    }
    finally {
        closeStmnt(lvStmnt);
        if (ivPrgController != null)
                ivPrgController.setMainStatus("Finished Revisions");    
        if (ivProgBar != null)
                ivProgBar.setIndeterminate(true);
    }
}

/**
 * Deletes every revision whose FinderItem delete date is today or earlier, working from the
 * highest item id down. Folder revisions are removed from the catalog only and are not counted.
 * Symlink revisions are removed from the catalog and counted. Other revisions also lose their
 * stored file and are counted only when that succeeds.
 */
private void handleDeleteDatesTodayOrEarlier() {    
        if (ivPrgController != null)
                ivPrgController.setMainStatus("Deleting Old Items");
    
    Statement lvStmnt = null;
    try {
            lvStmnt = ivCatDB.createStatement();
            String lvSQLStmnt = null;
            if (ivProgBar != null) {    // for ProgressIndicator determine how many items in scope
                // Counts joined revision rows, not items, so the bar advances once per revision
                // deleted below.
                lvSQLStmnt = "SELECT COUNT(*) FROM ItemRevision, FinderItem " +
                        "WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID " +
                "AND FinderItem.FIT_ToDeleteDate <= CURRENT_DATE " +
                "AND FinderItem.FIT_ToDeleteDate IS NOT NULL";
                ResultSet rslt = lvStmnt.executeQuery(lvSQLStmnt);
                if (rslt.next()) {
                        ivProgBar.setIndeterminate(false);
                    ivProgBar.setDoubleValue(0.0);
                    ivProgBar.setMaxValue(rslt.getDouble(1));
                }
                rslt.close();
            }
            
            lvSQLStmnt = "SELECT ItemRevision.IRV_UniqueID, " +    // 1 to delete
                    "ItemRevision.IRV_PathOnServer, " +    // 2 server directory
                    "FinderItem.FIT_AFolder, " +    // 3 is a folder
                    "ItemRevision.IRV_IsSymLink " +    // 4 is symbolic link
                    "FROM ItemRevision, FinderItem " +
                    "WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID " +
            "AND FinderItem.FIT_ToDeleteDate <= CURRENT_DATE " +
            "AND FinderItem.FIT_ToDeleteDate IS NOT NULL " +
            "ORDER BY FinderItem.FIT_UniqueID DESC";
                // ^--  ordered by FinderItem id, highest first
    
            ResultSet result = lvStmnt.executeQuery(lvSQLStmnt);
        int lvCatID = 0;
            
        while (true) {
                if (result.next() == false) break;
                if (ivProgBar != null)   ivProgBar.incrementBy(1.0);
                lvCatID = result.getInt(1);
                String lvServerDir = result.getString(2);
                boolean lvIsFolder = result.getBoolean(3);
                boolean lvIsSymLink = result.getBoolean(4);
                String lvFullPath = ivCatDB.getPathFromCatID(lvCatID) + " (ID: " + lvCatID + ")";
        
                // The folder flag is passed through, so folder records are handled as folders by
                // the catalog.
                if (ivCatDB.deleteCatRecord(this, lvCatID, lvIsFolder, lvIsSymLink)) {
                    if (lvIsFolder)
                        BJLogger.addLine("Deleted old Folder: " + lvFullPath);
                    else if (lvIsSymLink) {
                        BJLogger.addLine("Deleted old File: " + lvFullPath);
                        ivStatsNumDltImmed++;
                    }
                    else {    // ---------------------  Delete file from Storage Server
                        // Same storage file naming and second attempt as in doLiveRevisionDeletes.
                        if (ivBackEnd.fsDeleteFileOrFolder(true,lvServerDir,lvCatID + ".bjezc",true)) {
                            BJLogger.addLine("Deleted old File: " + lvFullPath);
                            ivStatsNumDltImmed++;
                        }
                        else if (ivBackEnd.fsDeleteFileOrFolder(true,lvServerDir,lvCatID + ".bjezc",false)) {
                            BJLogger.addLine("Deleted old File: " + lvFullPath);
                            ivStatsNumDltImmed++;
                        }
                        else {
                            BJLogger.addLine("Error.  Could not delete File from Storage Server: " + lvFullPath);
                        }
                    }
                }
                else {
                    BJLogger.addLine("Error.  Could not delete record from ItemRevision: " + lvFullPath);
                }
            
            if (shouldStopThread()) return;    // check if user canceled
        }
        lvStmnt.close();
        result.close();
    }
        catch (SQLException ex) {    // trap SQL errors
            BJLogger.addLine("An error occured creating statement in " +
                    "BJBURevsDeletes.handleDeleteDatesTodayOrEarlier().  The SQLException " +
                    "message is: " + ex.getMessage());
    }
    finally {
        closeStmnt(lvStmnt);
        if (ivPrgController != null)
                ivPrgController.setMainStatus("Finished Revisions");    
        if (ivProgBar != null)
                ivProgBar.setIndeterminate(true);
    }
}


/**
 * Resolves a path by looking up each component under the id found so far, starting from parent 0.
 * Example: "/Users/a/Docs" looks up "Users" under 0, then "a" under that id, then "Docs".
 * StringTokenizer skips empty tokens, so leading or trailing separators are ignored, and an empty
 * path returns 0.
 */
private int getCatIDForPath(String pPath) {
    // step through the path presented and determine if it exists in the current DB
    // take it in steps and each time do the ftchUnqIDForParIDAndName(lvCatIDSoFar, lvCurNameFromPath);
    // the base case will be a 0 and the first item of a newly tokenized path.
    int lvCatIDSoFar = 0;
    java.util.StringTokenizer lvToken = new java.util.StringTokenizer(pPath, File.separator);
    
    String lvCurNameFromPath;
    
    while (lvToken.hasMoreTokens()) {
            lvCurNameFromPath = lvToken.nextToken();
            lvCatIDSoFar = ivCatDB.ftchUnqIDForParIDAndName(lvCatIDSoFar, lvCurNameFromPath);
    }
    return lvCatIDSoFar;
}

/**
 * Now plus the given days in epoch milliseconds; 30 gives 30 days from now, and a negative value
 * gives a past time.
 */
private long calcDeleteMilliSecs(int pDelDays) {
    GregorianCalendar lvNow = new GregorianCalendar();
    lvNow.add(Calendar.DATE, pDelDays);
    
    return lvNow.getTime().getTime();
}

/**
 * Each collected missing folder gets force flag 0 and a date, but only if it has no date yet. Its
 * subtree is then walked: child folders are pushed with their own dates, and child files without a
 * date get flag 4 or 0 by their reappear counter. Files that already have a date are left as they
 * are.
 */
private void handleMissingFolders(TreeSet<BJBUMissingFolder> pMissingFolderIDs, int pDelDays) {
    // ------------------ for each Folder that we need to set/create date for
    //        set/create deletion date for the folder and all children Folders
    //        set/create deletion date for all children Files
    
    int lvFitID = 0;
    int lvLastItem = 0;        
    long lvDeleteMillisToSet = calcDeleteMilliSecs(pDelDays);
    Vector<BJBUMissingFolder> lvIncompleteFolders = new Vector<BJBUMissingFolder>();
    BJBUMissingFolder lvCurMissingItem = null;
    
    Iterator<BJBUMissingFolder> lvMissFolderItrtr = pMissingFolderIDs.iterator();
    while (lvMissFolderItrtr.hasNext()) {
        // Each missing folder's subtree is finished before the next folder starts.
        lvIncompleteFolders.add(lvMissFolderItrtr.next());
    
        while (!lvIncompleteFolders.isEmpty()) {    // begin while
            lvLastItem = lvIncompleteFolders.size() - 1;
            lvCurMissingItem = lvIncompleteFolders.get(lvLastItem);
            lvIncompleteFolders.remove(lvLastItem);
            lvFitID = lvCurMissingItem.getFitID();
            if (lvCurMissingItem.getDeleteDate() == null)  
                if (!ivCatDB.setFitDeleteInfo(this,lvFitID, lvDeleteMillisToSet, ivSessID, (byte)0))
                    BJLogger.addLine("Error.  Could not set FOLDER delete info.  FitID: " + lvFitID);
            // now get children Folders & Files and set the delete date appropriately
            try {    // to try
                ivFitChildrenFromParID.setInt(1, lvFitID);
                // This shared statement is safe here because processFolderRevsAndDels has finished
                // reading its own result, and each result is read to the end before the next
                // execute.
                ResultSet result = ivFitChildrenFromParID.executeQuery();
                while (true) {    //---------------------------------------------------- start while
                    if (result.next()) {
                        if (result.getBoolean(2)) {    // is a Folder
                            lvIncompleteFolders.add(new BJBUMissingFolder(result.getInt(1)
                                    ,result.getDate(4)
                                    ,result.getByte(6)));
                        }
                        else {    // a file
                            lvFitID = result.getInt(1);
                            if (result.getDate(4) == null) {
                                // Same rule as for missing files in the folder walk: a counter at
                                // or above the plan maximum gives flag 4.
                                if (result.getByte(6) >= ivPricePlan.getMaxRapprB4ForceDelete()) {
                                    if (!ivCatDB.setFitDeleteInfo(this,lvFitID, lvDeleteMillisToSet, ivSessID, (byte)4))
                                        BJLogger.addLine("Error.  Could not set File delete info.  FitID: " + lvFitID);
                                    else
                                        ivStatsNumDltDates++;
                                }
                                else {
                                    if (!ivCatDB.setFitDeleteInfo(this,lvFitID, lvDeleteMillisToSet, ivSessID, (byte)0))
                                        BJLogger.addLine("Error.  Could not set File delete info.  FitID: " + lvFitID);
                                    else
                                        ivStatsNumDltDates++;
                                }
                                }
                        }    // end if result isFolder
                    }    // end if next
                    else
                        break;    // do while result set
                    
                        if (shouldStopThread()) return;    // check if user canceled
                }    //---------------------------------------------------- end while
                    
            }
                catch (SQLException ex) {    // trap SQL errors
                    BJLogger.addLine("An error occured creating statement in handleMissingFolders(2)\n"
                            + "The SQLException message is: " + ex.getMessage());
                return;
            }
                
                if (shouldStopThread()) return;    // check if user canceled
        }    // end while
            
            if (shouldStopThread()) return;    // check if user canceled
    }
}

    /**
     * Progress callback: the text is ignored, the bar gets the value, and the result is true when
     * a stop has been requested, so a caller can abort.
     */
    public boolean setStatus(String pText, double pPercent) {
    if (ivProgBar != null)
            ivProgBar.setDoubleValue(pPercent);
    return shouldStopThread();    // if OK just return, else return true
}

/**
 * Either turns the bar indeterminate, or resets it to a 0 to 1 range so that values passed to
 * setStatus act as fractions. Returns true when a stop has been requested.
 */
public boolean prepareForProgress(boolean pIndtrmnt, String pText) {
    if (ivProgBar != null) {
        if (pIndtrmnt) {
            ivProgBar.setIndeterminate(true);
            ivProgBar.setUsesThreadedAnimation(true);
        }
        else {
            ivProgBar.setIndeterminate(false);
            ivProgBar.setUsesThreadedAnimation(false);
            ivProgBar.setDoubleValue(0.0);
            ivProgBar.setMaxValue(1.0);        // force setStatus to be in percentage
            ivProgBar.setMinValue(0.0);
        }
    }
    return shouldStopThread();    // if OK just return, else return true
}

/**
 * Skips null and ignores any SQLException from close, so cleanup paths never throw.
 */
private void closeStmnt(Statement pStmnt) {
    if (pStmnt == null) return;
    try { pStmnt.close(); }
    catch (SQLException e) { }
}

/**
 * Closes the four shared statements and drops references for garbage collection; nothing may use
 * this instance after customRunner's finally block.
 */
private void cleanUpInstance() {
    closeStmnt(ivFitChildrenFromParID);
    closeStmnt(ivRevsForFinderItemID);
    closeStmnt(ivFitRecForFilterStmnt);
    closeStmnt(ivFitFromUnqIdStmnt);
    ivMaster = null;
    ivBUItems = null;
    ivFinalHitPaths = null;
    ivCatDB = null;
    ivTempDB = null;
    ivFitChildrenFromParID = null;
    ivRevsForFinderItemID = null;

    ivPrgController = null;
    ivProgBar = null;
    ivBackEnd = null;
}

// =============================================================== BJNetThreadObserver ===
@Override
public void didInitiatePauseStop(int prmNewValue) {
    // Blocks the caller: on PAUSE it waits in 500 ms steps until the run reports it is paused; for
    // any larger value it waits until the run has finished. Interruptions are ignored and the wait
    // goes on.
    if (prmNewValue == PAUSE)    // pause
        while(getIvAmPaused() == false)
            try { wait(500); }
            catch (InterruptedException e) {  }
    if (prmNewValue > PAUSE)
        while(getIvAmFinishedRun() == false)
            try { wait(500); }
            catch (InterruptedException e) {  }
}    
// ============================================================= END BJNetThreadObserver ===
}
