package com.bj5.catalog;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;
import com.bj5.sess.rcvr.BJRestorableItem;
import com.bj5.sess.rcvr.RestorableItem;
import com.tornetia.dal.db.DB_DAO;
import com.tornetia.dal.journaling.JournalSequence;
import com.tornetia.dal.journaling.Journaler;
import com.tornetia.dal.journaling.Rebuilder;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.syncing.ObserverAbortException;

import ixmeza.io.FileAccess;
import ixmeza.io.FileInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.SyncFailedException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.hsqldb.persist.HsqlProperties;

/**
	Represents the one and only HSQLDB driver-based Catalog Database.
	
	<P>
	
	The Catalog database is identified by the file "Catalog.data" in the Catalog
	folder.  If this does not exist during setup, the folder is created if needed
	and all tables are created when the connection is opened.
 */
public class BJdbCatalogDB {

    /** RevTracker action: the FinderItem went missing. */
    public static final int RVT_WENTMISSING = 0;

    /** RevTracker action: the FinderItem reappeared. */
    public static final int RVT_REAPPEARED = 1;

    /**
     * Set once on first use and never cleared; doCloseDB() closes the connection but keeps this
     * instance.
     */
    private static BJdbCatalogDB cvThisInstance = null;

    /** Local log size in MB, fetched once. */
    private final Number ivDBMaxLogSize;

    /** Active database connection */
    private Connection ivDBConnection;
    /**
     * All statements below are prepared by setupDBQueries() on the connection current at that
     * time.
     */
    private PreparedStatement ivIsBUReqdFileStmnt;
    private PreparedStatement ivUnqIDFrmParIDNameStmnt;
    private PreparedStatement ivPathFromFitIDStmnt;
    private PreparedStatement ivFitSelectVitalsStmnt;
    private PreparedStatement ivFitUpdateForRevStmnt;
    private PreparedStatement ivCountItemRevsStmnt;
    private PreparedStatement ivCatIDVitalsStmnt;

    private PreparedStatement ivFitIDFromRevIDStmnt;
    private PreparedStatement ivSetFitDelDateStmnt;
    private PreparedStatement ivClearFitDelDateStmnt;
    private PreparedStatement ivSetFitDltForceFlagStmnt;

    private PreparedStatement ivDeleteCatRecStmnt;
    private PreparedStatement ivDoChildrenExistStmnt;
    private PreparedStatement catPast;

    private PreparedStatement ivSymDestStmnt;
    private PreparedStatement ivDeleteSymStmnt;

    private PreparedStatement ivGetPrefsStmnt;
    private PreparedStatement ivUpdatePrefsStmnt;

    /** Counter used as the unique ID number for new catalog records. */
    private int ivUniqueID = 0;

    /** When set, the next compacting open marks the database with the 1.7.1 upgrade property. */
    private boolean ivSpecial173UpgradeInProgress = false;

    /**
     * Our special, local diffing interface to the journaling database.
     */
    private DB_DAO diffDAO = new DB_DAO();
    /**
     * Journaling state lives in this one journaler for the life of the instance.
     */
    private Journaler journaler = new Journaler();

    /**
        Is set to true when a database corruption-related error or glitch
        occurs.  It can be reset to false, but it is best to exit and re-enter
        the Catalog database before doing so.
    */
    private boolean ivPossibleDBErrors;

    /** Transient info for UI for rebuild-related results. */
    private int ivRebuildSkipCount;
    /**
     * Once set, this flag stays true until the next jrnlPerformRebuild() clears it.
     */
    private boolean ivDidLaxRebuild;

    /**
        Cleared when the catalog is set up, rebuilt or closed, and guarded
        with an access method.
    */
    private boolean ivSafeForUse;

    /**
     * Volatile so that caughtLast() on another thread sees the latest exception.
     */
    private volatile Exception caught;

    /**
     * The constructor only reads the log size; the connection is opened later by
     * doSetupInstance().
     */
    public static BJdbCatalogDB sharedInstance() {
        if (cvThisInstance == null) {
            cvThisInstance = new BJdbCatalogDB();
        }
        return cvThisInstance;
    }

    /**
        Sets up the shared Catalog instance.  The next file ID is recalculated
        from the catalog if the last quit was aborted or no ID has been stored.
     */
    public static boolean doLocalCatalogSetup() {
        File catDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();
        if (catDBFolder == null) {
            BJLogger.addLine("BJdbCatalogDB.doLocalCatalogSetup() could not obtain path to Catalog.");
            return false;
        }
        if (catDBFolder.isFile()) {
            BJLogger.addLine("BJdbCatalogDB.doLocalCatalogSetup() reported " + catDBFolder + " exists but is not a folder.");
            return false;
        }
        BJSettingsDB lvSettingsDB = BJSettingsDB.sharedInstance();
        if (lvSettingsDB == null) {
            BJLogger.addLine("BJdbCatalogDB.doLocalCatalogSetup() has reported a null Settings file.  It may be corrupted.");
            return false;
        }
        boolean lvShouldResetFileUniqueID = false;
        // A stored next ID of 1 is treated as "no ID stored yet". After an aborted quit the stored
        // value may lag behind the catalog, so it is recalculated from MAX(IRV_UniqueID).
        if (lvSettingsDB.getPrefs().getAbortQuit() || lvSettingsDB.getPrefs().getNextFileID() == 1) {
            lvShouldResetFileUniqueID = true;
        }

        BJdbCatalogDB lvBJdbCatalogDB = BJdbCatalogDB.sharedInstance();
        return lvBJdbCatalogDB.doSetupInstance(catDBFolder, lvShouldResetFileUniqueID);
    }

    private BJdbCatalogDB() {
        // The size is clamped to 1..10 MB and defaults to 2. It is used both as the HSQLDB
        // log_size at each open and as the journaler's log size at its one-time configuration.
        ivDBMaxLogSize = BJConfig.getUserOrConfigNumber("opt.catdb.log.max.mb", 2, 1, 10);
    }

    @Override
    public String toString() {
        return "errs:" + ivPossibleDBErrors + " skips:" + ivRebuildSkipCount + " lax:" + ivDidLaxRebuild + " safe:"
                + ivSafeForUse + ", conn: " + ivDBConnection;
    }

    /**
        Use only with great caution.  This instance will
        generally be considered unsafe if this returns true.
     */
    public boolean possibleErrors() {
        return ivPossibleDBErrors;
    }

    /**
        Only true if jrnlPerformRebuild() achieved results at some point,
        but it did so under "lax" conditions.
     */
    public boolean rebuiltLax() {
        return ivDidLaxRebuild;
    }

    /**
        Marks the catalog as safe or unsafe for use.  Marking it safe also
        clears the possible-errors flag.
     */
    public void setSafeForUse(boolean isSafe) {
        ivSafeForUse = isSafe;
        if (isSafe) {
            // Marking unsafe leaves the error flag as it is; only marking safe clears it.
            ivPossibleDBErrors = false; // no longer guilty until proven innocent
        }
    }

    /** See setSafeForUse(). */
    public boolean isSafeForUse() {
        // With no connection the catalog is never safe, whatever ivSafeForUse holds.
        if (ivDBConnection == null) {
            return false;
        } else {
            return ivSafeForUse;
        }
    } // end connection null test

    /**
     * Sets up this object instance: creates the Catalog folder if needed and
     * opens the Catalog database, creating its tables if it doesn't exist yet.
     *
     * @param pCatDBFolder  The folder that contains the Catalog.
     * @param pRecalcFileID A flag that, if set to true, directs this method to
     * recalculate the next file ID number based upon what is in the catalog.
     * Otherwise, it is read from the user settings file.
     * @return true if the database was opened and set up.
     */
    public boolean doSetupInstance(File pCatDBFolder, boolean pRecalcFileID) {
        // Both flags start cleared. The catalog only becomes safe for use when setSafeForUse(true)
        // is called after setup.
        ivPossibleDBErrors = false;
        ivSafeForUse = false;

        boolean lvCreateNewDB = true;

        File lvDBFile = new File(pCatDBFolder, "Catalog.data");

        // Only Catalog.data decides between creating and opening. When it is absent, every table
        // is created, and each create drops a table of the same name first.
        if (lvDBFile.exists() && lvDBFile.isFile()) {
            // The Catalog database file exists, so the db is probably ready to be opened as-is.
            lvCreateNewDB = false;
        }

        // The folder checks only run on the create path, since an existing Catalog.data already
        // implies the folder exists.
        if (lvCreateNewDB) {
            /*
             * If the database is not ok to use, and the catalog folder doesn't exist, now
             * is the time to create it.
             */
            if (pCatDBFolder.exists()) {
                if (!pCatDBFolder.isDirectory()) {
                    BJLogger.addLine("I found the " + BJConstants.appName() + " Files folder but it was a File!");
                    ivPossibleDBErrors = true;
                    return false;
                }
            } else {
                if (!pCatDBFolder.mkdir()) {
                    BJLogger.addLine("I couldn't create the " + BJConstants.appName() + " Files folder!");
                    ivPossibleDBErrors = true;
                    return false;
                }
            }
        }

        boolean success = false;
        try {
            ivPossibleDBErrors = false;

            // Open the database, creating tables if necessary.
            success = doOpenDB(new File(pCatDBFolder, "Catalog"), lvCreateNewDB, false, pRecalcFileID);
            return success;
        } finally {
            // Any path out of the open that is not a success, including an exception, leaves
            // possibleErrors() true.
            if (!success) {
                ivPossibleDBErrors = true;
            }
        }

    } // end doSetup()

    /** Reopens the Catalog, compacting it first; falls back to a full export/import if that fails. */
    public boolean doReopenWithCompact(File pCatDBFolder, boolean pRecalcFileID) {
        return doOpenDB(new File(pCatDBFolder, "Catalog"), false, true, pRecalcFileID);
    }

    /** Reopens the Catalog without compacting it. */
    public boolean doReopenNOCompact(File pCatDBFolder, boolean pRecalcFileID) {
        return doOpenDB(new File(pCatDBFolder, "Catalog"), false, false, pRecalcFileID);
    }

    /**
     * Does a full export/import on the current open database, without
     * closing it first.
     */
    public boolean doExportImport(File pCatDBFolder) {
        // The open connection is scripted out directly; nothing is closed beforehand.
        return exportImport(this.getActiveDBConnection(), pCatDBFolder, "jdbc:hsqldb:file:" + new File(pCatDBFolder, "Catalog").getAbsolutePath(), "sa",
                "");
    }

    // Miscellaneous JDBC Proxy Methods:

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        if (ivDBConnection == null) {
            throw new SQLException("Connection is null.");
        }

        return ivDBConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (ivDBConnection == null) {
            throw new SQLException("Connection is null.");
        }

        return ivDBConnection.prepareStatement(sql);
    }

    public Statement createStatement() throws SQLException {
        if (ivDBConnection == null) {
            throw new SQLException("Connection is null.");
        }

        return ivDBConnection.createStatement();
    }

    /** True if there is an open connection. */
    public boolean isActive() {
        return (getActiveDBConnection() != null);
    }

    /** Returns null when the database is closed. */
    private Connection getActiveDBConnection() {
        return ivDBConnection;
    }

    /**
     * Steps run in this order: ItemRevision insert, FinderItem insert, then journal. The whole
     * method holds the instance lock, so the catalog ID and FinderItem writes cannot interleave
     * with other writers.
     */
    public synchronized boolean addFolder(BJNetThreadObserver pStatusObsrvr, BJBUToBackupRec pToBURec, int pSessID) {
        Date lvNow = new Date();
        FileInfo myFileInfo = pToBURec.ivFileInfo();
        FileAccess myFileAccess = pToBURec.ivFileAccess();
        long lvModSecs = myFileInfo.getTimeModified();

        /*
         * For folders, the backup time of the ItemRevision and the FinderItem is the
         * same: now, since adding the folder to the catalog "backs it up" in the
         * metadata sense.
         */
        int lvFitIdToUse = pToBURec.fitID();

        // A FinderItem ID of 0 means the item is new, and it will use the catalog ID as its
        // FinderItem ID. addFinderItem() inserts the same value.
        if (lvFitIdToUse == 0) {
            // A new FinderItem takes the catalog ID as its own ID.
            lvFitIdToUse = pToBURec.catUniqueID();
        }

        Statement lvStmnt = null;

        try {

            // ***************************************************
            // **** This All Goes In ItemRevision Table **********
            // ***************************************************
            //
            // IRV_UniqueID INTEGER PRIMARY KEY
            // IRV_FinderItemID INTEGER
            // IRV_CreatedSeconds BIGINT
            // IRV_ModifiedSeconds BIGINT
            // IRV_BackedUpMillis BIGINT
            // IRV_BackedUpSessID INTEGER
            // IRV_AFolder BIT
            // IRV_Comments VARCHAR(256)
            // IRV_Creator INTEGER
            // IRV_Type INTEGER
            // IRV_FinderFlags INTEGER
            // IRV_Privileges INTEGER
            // IRV_GroupID INTEGER
            // IRV_OwnerID INTEGER
            // IRV_IsAlias BIT
            // IRV_IsSymLink BIT
            // IRV_IsPackage BIT
            // IRV_IsHidden BIT
            // IRV_IsLocked BIT
            // IRV_HideExt BIT
            // IRV_ServerID TINYINT
            // IRV_PathOnServer VARCHAR(60)
            // IRV_BytesReal BIGINT
            // IRV_BytesStored BIGINT
            // IRV_EncryptType TINYINT
            // IRV_IntllVltID INTEGER
            // IRV_CmprssType TINYINT
            // IRV_VerifyFlag TINYINT
            // IRV_Segmented TINYINT
            // IRV_Diff_BasisID INTEGER
            String lvInsrt = "INSERT INTO ItemRevision VALUES (" + pToBURec.catUniqueID() + "," + lvFitIdToUse + ","
                    + // IRV_FinderItemID
                    myFileInfo.getTimeCreated() + "," + // IRV_CreatedSeconds
                    lvModSecs + "," + // IRV_ModifiedSeconds
                    lvNow.getTime() + "," + // IRV_BackedUpMillis
                    pSessID + "," + // IRV_BackedUpSessID
                    "1," + // IRV_AFolder
                    "NULL," + // IRV_Comments
                    myFileInfo.getFileCreator() + "," + // IRV_Creator
                    myFileInfo.getFileType() + "," + // IRV_Type
                    myFileInfo.getFinderFlags() + "," + // IRV_FinderFlags
                    myFileAccess.getPrivileges() + "," + // IRV_Privileges
                    myFileAccess.getGroupID() + "," + // IRV_GroupID
                    myFileAccess.getOwnerID() + "," + // IRV_OwnerID
                    "0," + // IRV_IsAlias
                    "0," + // IRV_IsSymLink
                    (pToBURec.isPackage() ? "1," : "0,") + // IRV_IsPackage
                    (pToBURec.isHidden() ? "1," : "0,") + // IRV_IsHidden
                    (myFileInfo.isLocked() ? "1," : "0,") + // IRV_IsLocked
                    (pToBURec.hideExtension() ? "1," : "0,") + // IRV_HideExt
                    "0," + // IRV_ServerID
                    "NULL," + // IRV_PathOnServer
                    "0," + // IRV_BytesReal
                    "NULL," + // IRV_BytesStored
                    "0," + // IRV_EncryptType
                    "0," + // IRV_IntllVltID
                    "0," + // IRV_CmprssType
                    "4," + // IRV_VerifyFlag
                    "0," + // IRV_Segmented
                    "NULL" + // IRV_Diff_BasisID
                    ")";

            // The INSERT has no column list, so the values above must stay in the exact column
            // order of createItemRevisionTable(). A folder stores no bytes and uses verify flag 4.
            try {
                lvStmnt = ivDBConnection.createStatement();
                if (lvStmnt.executeUpdate(lvInsrt) != 1) {
                    BJLogger.addLine("Insert Error(1) for: " + pToBURec.fullPath());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvStmnt.close();
            }

            boolean lvFitSuccess = false;
            // Folders are only ever new FinderItems. A non-zero FinderItem ID is raised as an
            // SQLException, which the catch below turns into a logged false return.
            if (pToBURec.fitID() != 0) {
                // Folders always get a new FinderItem; only files and symlinks update one.
                ivPossibleDBErrors = true;
                throw new SQLException("addFolder somehow ended up with a non-zero FinderItemID!!");
            }
            lvFitSuccess = addFinderItem(pToBURec, lvModSecs, lvNow.getTime(), pSessID);
            if (!lvFitSuccess) {
                // Uses its own, more complete error handling here.
                return false;
            }

            // Journal the successful write.
            try {
                journal(false, pStatusObsrvr);
                return true; // success!
            } catch (ObserverAbortException e) {
                BJLogger.addLine("Journaling Error addFolder() for: " + pToBURec.fullPath()
                        + " ObserverAbortException: " + e.getMessage());
                ivPossibleDBErrors = true;
                return false;
            } catch (IOException e) {
                BJLogger.addLine("Journaling Error addFolder() for: " + pToBURec.fullPath() + " IOException: "
                        + e.getMessage());
                ivPossibleDBErrors = true;
                return false;
            }

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in addFolder()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of addFolder()

    public synchronized boolean addFile(BJNetThreadObserver pStatusObsrvr, BJBUToBackupRec pToBURec, int pSessID) {
        Date lvNow = new Date();
        FileInfo myFileInfo = pToBURec.ivFileInfo();
        FileAccess myFileAccess = pToBURec.ivFileAccess();
        long lvModSecs = myFileInfo.getTimeModified();

        /*
         * For a new entry the FinderItem is created with the same backup time as
         * the ItemRevision. For an update of an existing entry, the FinderItem is
         * updated with the new modification and backup times, the bytes stored and
         * the new revision count.
         */
        int lvFitIdToUse = pToBURec.fitID();

        if (lvFitIdToUse == 0) {
            // A new FinderItem takes the catalog ID as its own ID.
            lvFitIdToUse = pToBURec.catUniqueID();
        }

        Statement lvStmnt = null;

        try {

            // ***************************************************
            // **** This All Goes In ItemRevision Table **********
            // ***************************************************
            //
            // IRV_UniqueID INTEGER PRIMARY KEY
            // IRV_FinderItemID INTEGER
            // IRV_CreatedSeconds BIGINT
            // IRV_ModifiedSeconds BIGINT
            // IRV_BackedUpMillis BIGINT
            // IRV_BackedUpSessID INTEGER
            // IRV_AFolder BIT
            // IRV_Comments VARCHAR(256)
            // IRV_Creator INTEGER
            // IRV_Type INTEGER
            // IRV_FinderFlags INTEGER
            // IRV_Privileges INTEGER
            // IRV_GroupID INTEGER
            // IRV_OwnerID INTEGER
            // IRV_IsAlias BIT
            // IRV_IsSymLink BIT
            // IRV_IsPackage BIT
            // IRV_IsHidden BIT
            // IRV_IsLocked BIT
            // IRV_HideExt BIT
            // IRV_ServerID TINYINT
            // IRV_PathOnServer VARCHAR(60)
            // IRV_BytesReal BIGINT
            // IRV_BytesStored BIGINT
            // IRV_EncryptType TINYINT
            // IRV_IntllVltID INTEGER
            // IRV_CmprssType TINYINT
            // IRV_VerifyFlag TINYINT
            // IRV_Segmented TINYINT
            // IRV_Diff_BasisID INTEGER
            String lvInsrt = "INSERT INTO ItemRevision VALUES (" + pToBURec.catUniqueID() + "," + lvFitIdToUse + ","
                    + // IRV_FinderItemID
                    myFileInfo.getTimeCreated() + "," + // IRV_CreatedSeconds
                    lvModSecs + "," + // IRV_ModifiedSeconds
                    lvNow.getTime() + "," + // IRV_BackedUpMillis
                    pSessID + "," + // IRV_BackedUpSessID
                    "0," + // IRV_AFolder
                    "NULL," + // IRV_Comments
                    myFileInfo.getFileCreator() + "," + // IRV_Creator
                    myFileInfo.getFileType() + "," + // IRV_Type
                    myFileInfo.getFinderFlags() + "," + // IRV_FinderFlags
                    myFileAccess.getPrivileges() + "," + // IRV_Privileges
                    myFileAccess.getGroupID() + "," + // IRV_GroupID
                    myFileAccess.getOwnerID() + "," + // IRV_OwnerID
                    (myFileInfo.isAlias() ? "1," : "0,") + // IRV_IsAlias
                    "0," + // IRV_IsSymLink: symlinks are stored by addSymLink(), not here
                    "0," + // IRV_IsPackage
                    (pToBURec.isHidden() ? "1," : "0,") + // IRV_IsHidden
                    (myFileInfo.isLocked() ? "1," : "0,") + // IRV_IsLocked
                    (pToBURec.hideExtension() ? "1," : "0,") + // IRV_HideExt
                    "0," + // IRV_ServerID
                    "'" + pToBURec.ivServerPath() + "'," + // IRV_PathOnServer
                    pToBURec.bytesOrig() + "," + // IRV_BytesReal
                    pToBURec.bytesFinal() + "," + // IRV_BytesStored
                    "1," + // IRV_EncryptType
                    "0," + // IRV_IntllVltID
                    "1," + // IRV_CmprssType
                    "0," + // IRV_VerifyFlag
                    (pToBURec.isSegmented ? "1," : "0,") + // IRV_Segmented
                    pToBURec.diffBasisID() + // IRV_Diff_BasisID
                    ")";

            // The INSERT has no column list, so the values above must follow the table's column
            // order. IRV_PathOnServer is a VARCHAR(60) and is inserted as a quoted literal.
            try {
                lvStmnt = ivDBConnection.createStatement();
                if (lvStmnt.executeUpdate(lvInsrt) != 1) {
                    BJLogger.addLine("Insert Error(2) for: " + pToBURec.fullPath());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                if (lvStmnt != null) {
                    lvStmnt.close();
                }
            }

            boolean lvFitSuccess = false;
            // For an existing FinderItem, only its counters and last-backup fields are updated;
            // its name and parent stay as they are.
            if (pToBURec.fitID() == 0) {
                // Create a new FinderItem.
                lvFitSuccess = addFinderItem(pToBURec, lvModSecs, lvNow.getTime(), pSessID);
            } else {
                // Update an existing FinderItem.
                lvFitSuccess = updateFinderItemVitals(pToBURec, lvModSecs, lvNow.getTime());
            }
            if (!lvFitSuccess) {
                ivPossibleDBErrors = true;
                return false;
            }

            // Journal the successful write.
            try {
                journal(false, pStatusObsrvr);
                String segmented = "";
                BJLogger.addLine("Backed Up: " + pToBURec.fullPath() + segmented);
                return true; // success!
            } catch (ObserverAbortException e) {
                BJLogger.addLine("Journaling Error addFile() for: " + pToBURec.fullPath() + " ObserverAbortException: "
                        + e.getMessage());
                ivPossibleDBErrors = true;
                return false;
            } catch (IOException e) {
                BJLogger.addLine("Journaling Error addFile() for: " + pToBURec.fullPath() + " IOException: "
                        + e.getMessage());
                ivPossibleDBErrors = true;
                return false;
            }

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in addFile()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of addFile()

    /**
     * Returns null both when no connection is open and on a database error.
     */
    public synchronized long[] getBackedUpStats() {

        if (ivDBConnection == null) {
            return null;
        }

        long[] lvLongArray = null;
        Statement lvStmnt = null;

        try {

            // Create a statement.
            lvStmnt = ivDBConnection.createStatement();
            ResultSet result = null;

            try {
                // File count, real bytes and stored bytes of all non-folder revisions
                result = lvStmnt.executeQuery("SELECT COUNT(IRV_UniqueID), "
                        + "SUM(IRV_BytesReal), SUM(IRV_BytesStored) FROM ItemRevision " + "WHERE IRV_AFolder = 0");

                // The array is file count, real bytes and stored bytes of non-folder revisions.
                // SUM over no rows is NULL, which getLong() returns as 0.
                if (result.next()) {
                    lvLongArray = new long[3];
                    lvLongArray[0] = result.getInt(1);
                    lvLongArray[1] = result.getLong(2);
                    lvLongArray[2] = result.getLong(3);
                } else {
                    return null;
                }
            } finally {
                lvStmnt.close();
                if (result != null) {
                    result.close();
                }
            }

            return lvLongArray;

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in getBackedUpStats(2)\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return null;
        }
    } // end of getBackedUpStats()

    /** Synchronized access to the unique ID. */
    public synchronized int getCurrentUnique() {
        return ivUniqueID;
    }

    /** Synchronized increment and access to the unique ID. */
    public synchronized int getNextUnique() {
        // The counter is raised before it is returned, so the value held is always the last ID
        // handed out, never the next one.
        ivUniqueID++;
        return ivUniqueID;
    }

    /**
     * Re-calculates the unique ID from the database, sets the ivUniqueID instance
     * variable to the highest ItemRevision ID plus 1, and saves it to the
     * preferences.
     */
    public void resetNextUnique() {
        // Not synchronized. It writes ivUniqueID and the preferences, and is only called from the
        // open sequence before IDs are handed out.
        try {
            // Create a statement.
            Statement lvStmt = ivDBConnection.createStatement();

            ResultSet result = lvStmt.executeQuery("SELECT MAX(IRV_UniqueID) FROM ItemRevision");

            if (result.next()) {
                // MAX over an empty ItemRevision table is SQL NULL, which getInt() returns as 0,
                // so an empty catalog restarts at 1. For example, a highest ID of 1200 stores 1201
                // in the preferences. After the +10 margin in doOpenDB() the counter is 1211, and
                // the first new ID is 1212.
                ivUniqueID = result.getInt(1);
                ++ivUniqueID;
                BJSettingsDB.sharedPrefs().setNextFileID(ivUniqueID);
                if (!BJSettingsDB.saveToDisk()) {
                    BJLogger.addLine("Preferences could not be saved to disk after resetNextUnique().");
                }
            } else {
                ivPossibleDBErrors = true;
                BJLogger.addLine("An error occurred recalculating the next File Id in resetNextUnique().");
            }
            lvStmt.close();
            result.close();

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in resetNextUnique()\n" + "The SQLException message is: " + e.getMessage());
            caught(e);
        }

    } // end of resetNextUnique()

    /** Returns the last exception recorded by caught(), or null. */
    public Exception caughtLast() {
        return caught;
    }

    /** Call just after an caught exception. */
    private boolean caught(Exception pReason) {
        // Always returns false, so a failure path can end with "return caught(e)".
        caught = pReason;
        ivPossibleDBErrors = true;
        return false;
    }

    /**
     * Opens the Catalog database, creating all the tables if the boolean flag
     * is true.
     *
     * @param pDBFolder     The Catalog database path (folder plus database name).
     * @param prmCreateTables Whether the tables should be created.
     * @param pCompact      Whether to compact the database after opening it.
     * @param pRecalcFileID Whether the next file ID is recalculated from the
     * catalog instead of read from the preferences.
     * @return true if successful, false otherwise.
     */
    private boolean doOpenDB(File pDBFolder, boolean prmCreateTables, boolean pCompact, boolean pRecalcFileID) {

        // Cleared at the start, so caughtLast() after an open reports only an exception from that
        // open.
        caught = null;

          try {
            // Loading the driver class by name fails only when the HSQLDB classes are missing from
            // the class path.
            Class.forName("org.hsqldb.jdbcDriver");
          }
          catch (Exception e) {
            BJLogger.addLine(
                "Could not set up communication to local Catalog.  " +
                "You may need to re-install " + BJConstants.appName() + '.');
            return caught(e);
        }

        // The database path has no extension, so HSQLDB uses files named after it, such as
        // Catalog.data, in the Catalog folder.
        String url = "jdbc:hsqldb:file:" + pDBFolder.getAbsolutePath();

        // Cache sizing may be overridden by user or config settings.
        Number cacheScale = BJConfig.getUserOrConfigNumber("opt.catdb.cache_scale", 12, 10, 15);
        // Cache sizing comes from user or config settings, clamped to 10..15 (default 12) and
        // 8..12 (default 8). The values are passed straight to HSQLDB as properties.
        Number sizeScale = BJConfig.getUserOrConfigNumber("opt.catdb.cache_size_scale", 8, 8, 12);
        BJLogger.addTrace("CatDB", "cache_scale: " + cacheScale);
        BJLogger.addTrace("CatDB", "cache_size_scale: " + sizeScale);

        Properties lvProps = new Properties();
        lvProps.setProperty("username", "sa");
        lvProps.setProperty("password", "");

        lvProps.setProperty("runtime.gc_interval", "2000");
        lvProps.setProperty("hsqldb.cache_scale", cacheScale.toString());
        lvProps.setProperty("hsqldb.cache_size_scale", sizeScale.toString());

        lvProps.setProperty("hsqldb.log_size", ivDBMaxLogSize.toString());

        // Clearing the field first means a failed open leaves isActive() false and makes
        // doCloseDB() a no-op apart from clearing the safe flag.
        ivDBConnection = null;
        try {
            ivDBConnection = DriverManager.getConnection(url, lvProps);

        } // end of SQLException block

        catch (SQLException e) {

            BJLogger.addLine(
                    "Can't open connection to the local Catalog database.  Error: " + e.getErrorCode() + "/" + e.getMessage());
            doCloseDB();
            return caught(e);
        }

        // before we go further, we must set up the database objects
        try {
            // The swap has to happen before table creation. createItemRevisionTable() calls
            // diffCreateTables(), which renews the diff tables on whatever connection diffDAO
            // holds.
            diffConnectionChanged();
        } catch (Exception e) {
            BJLogger.addException(e, "Unable to switch Catalog connection");
            doCloseDB();
            return caught(e);
        }

        boolean lvAmUpgradingTo173 = false;

        if (prmCreateTables) {
            try {
                createFinderItemTable();

                createItemRevisionTable();

                createRevTrackerTable();
                createSymLinkTable();
                createPrefsTable();
                createBackupSessionTable();
            } // end of table creation try block

            catch (SQLException e) {
                BJLogger.addLine("An error occurred creating new tables.  The SQLException is: " + e);
                return caught(e);
            } catch (IOException ioe) {
                BJLogger.addLine("An error occurred creating new tables.  The IOException is: " + ioe);
                return caught(ioe);
            }
        } else {
            // An existing catalog without a Prefs table gets one created here and is
            // marked for upgrade.
            try {
                // This is only an existence probe: a missing Prefs table makes the SELECT throw.
                // The table is then created with SYNC = '1', and the open is marked as an upgrade
                // so the real sync code is written after setupDBQueries().
                Statement lvStmt = ivDBConnection.createStatement();
                try {
                    lvStmt.executeQuery("SELECT count(PRF_Key) FROM Prefs").close();
                } finally {
                    lvStmt.close();
                }
            } catch (SQLException e) {
                try {
                    createPrefsTable();
                    lvAmUpgradingTo173 = true;
                } catch (SQLException sqle) {
                    BJLogger.addLine("An error occurred creating Prefs while upgrading.  The SQLException message is: "
                            + sqle.getMessage());
                    return caught(sqle);
                }
            }
        }

        try {
            boolean lvMustImpExp = false;

            if (pCompact) {
                Statement lvStmnt = ivDBConnection.createStatement();

                try {
                    // SHUTDOWN COMPACT rewrites and closes the database. The connection is closed
                    // in the finally block whether or not the compact worked, so the reopen below
                    // always starts from a closed database.
                    lvStmnt.execute("SHUTDOWN COMPACT");

                } // end of SQLException try block inner

                catch (SQLException sqle) {
                    BJLogger.addLine("Catalog error shutting down database: " + sqle.getErrorCode() + "/" + sqle.getMessage());
                    ivPossibleDBErrors = true;
                    lvMustImpExp = true;
                } // end of SQLException catch block inner

                finally {
                    ivDBConnection.close();
                }

                // The 1.7.1 marker is written to the database properties while the database is
                // shut down, before the reopen reads them. The flag is consumed only here, so an
                // open without compacting leaves it pending.
                if (ivSpecial173UpgradeInProgress) {
                    ivSpecial173UpgradeInProgress = false;
                    setSpecial173UpgradeProperties(pDBFolder.getAbsolutePath());
                }
                // The reopen uses the same URL and properties as the first open. The diff layer
                // must be switched to it at once.
                ivDBConnection = DriverManager.getConnection(url, lvProps);
                diffConnectionChanged();

                // The reopened connection is the source for the export. The SCRIPT file is written
                // into the parent folder of the database path, which is the Catalog folder.
                if (lvMustImpExp) {

                    BJLogger.addLine("Corruption of the local Catalog database has been detected.  Starting a full export and import of catalog records.");
                    ivPossibleDBErrors = true;
                    // If this fails, the open fails with the connection in whatever state the
                    // export left it. The prepared statements are not set up.
                    if (!exportImport173(pDBFolder.getParentFile(), url, lvProps)) {
                        BJLogger.addLine(severeProblemsMessage("The export and import of catalog records has also failed."));
                        ivPossibleDBErrors = true;
                        return false;
                    }
                }

            } // end of pCompact

            // Statements are prepared on the connection that is current at this point, after the
            // compact reopen and any export/import. This must also run before updateSyncCode(),
            // which uses ivUpdatePrefsStmnt, and before any other method that uses the prepared
            // statements.
            setupDBQueries();

            // A newly created Prefs table gets the current Sync Code from the preferences.
            if (lvAmUpgradingTo173 && !updateSyncCode()) {
                BJLogger.addLine("Could not set initial Sync Code during upgrade.");
                ivPossibleDBErrors = true;
                return false;
            }
        } // end of SQLException catch block

        catch (SQLException e) {
            BJLogger.addFullException(e, "Unable to make a connection to the database in doOpenDB()");
            doCloseDB();
            ivPossibleDBErrors = true;
            return caught(e);
        }
        // A failed recalculation does not fail the open; it only sets the error flags. Whichever
        // way the ID is obtained, 10 is then added as a margin. For example, a stored next ID of
        // 500 gives a counter of 510, and the first getNextUnique() returns 511.
        if (pRecalcFileID) {
            resetNextUnique();
        } else {
            ivUniqueID = BJSettingsDB.sharedPrefs().getNextFileID();
        }

        // Leave a margin above the stored or recalculated next ID.
        ivUniqueID += 10;

        return true;

    } // end of doOpenDB() method

    /**
     * Appends the corruption notice and the support text to the given message.
     */
    private String severeProblemsMessage(String baseMsg) {
        return baseMsg + "  There are severe database corruption problems." + BJConstants.bjkPleaseContactSupportToReportProblem();
    }

    /**
        Marks the database properties with the original version 1.7.1 for
        databases being upgraded.
     */
    private void setSpecial173UpgradeProperties(String pPath) {
        // A failed write is only a warning; the open continues without the marker.
        HsqlProperties lvProps = new HsqlProperties(pPath);
        try {
            lvProps.load();
            lvProps.setProperty("hsqldb.original_version", "1.7.1");
            lvProps.save();
        } catch (Exception e) {
            BJLogger.addLine("Warning: could not set 171-173 upgrade property: " + e.getMessage());
            ivPossibleDBErrors = true;
        }
    }

    private void setupDBQueries() throws SQLException {
        String lvQry = "";
        

        lvQry = "SELECT FIT_LastModSecs, FIT_DltForce, FIT_LastBytesReal, FIT_UniqueID, FIT_NumberOfRevs, FIT_BytesTotalStored FROM FinderItem "
                + "WHERE FIT_Name = ? AND FIT_ParentID = ? AND FIT_AFolder=0 ORDER BY FIT_LastBackedUpSecs DESC";
        ivIsBUReqdFileStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT FIT_UniqueID FROM FinderItem WHERE FIT_ParentID = ? and FIT_Name = ? and FIT_AFolder=1";
        ivUnqIDFrmParIDNameStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT FIT_Name, FIT_ParentID FROM FinderItem WHERE FIT_UniqueID = ?";
        ivPathFromFitIDStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT COUNT(*) FROM ItemRevision WHERE IRV_FinderItemID = ?";
        ivCountItemRevsStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT IRV_FinderItemID, IRV_BytesStored, IRV_AFolder FROM ItemRevision WHERE IRV_UniqueID = ?";
        ivCatIDVitalsStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT IRV_FinderItemID FROM ItemRevision WHERE IRV_UniqueID = ?";
        ivFitIDFromRevIDStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT FIT_NumberOfRevs, FIT_BytesTotalStored FROM FinderItem WHERE FIT_UniqueID = ?";
        ivFitSelectVitalsStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "UPDATE FinderItem SET FIT_NumberOfRevs = ?, FIT_BytesTotalStored = ? WHERE FIT_UniqueID = ?";
        ivFitUpdateForRevStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "UPDATE FinderItem SET FIT_ToDeleteDate = ?, FIT_DltForce = ?, FIT_DltEventDate = CURRENT_DATE, FIT_DltEventSessID = ? WHERE FIT_UniqueID = ?";
        ivSetFitDelDateStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "UPDATE FinderItem SET FIT_ToDeleteDate = NULL, FIT_DltEventDate = NULL, FIT_DltEventSessID = 0, FIT_DltApprCntr = ? WHERE FIT_UniqueID = ?";
        ivClearFitDelDateStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "UPDATE FinderItem SET FIT_DltForce = ?WHERE FIT_UniqueID = ?";
        ivSetFitDltForceFlagStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "DELETE FROM ItemRevision WHERE IRV_UniqueID = ?";
        ivDeleteCatRecStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "SELECT FIT_UniqueID FROM FinderItem WHERE FIT_ParentID = ?";
        ivDoChildrenExistStmnt = ivDBConnection.prepareStatement(lvQry);

        // Revision history of a named item; only the last form is prepared.
        lvQry = "SELECT ItemRevision.IRV_UniqueID, ItemRevision.IRV_BackedUpMillis, ItemRevision.IRV_Diff_BasisID FROM "
                + "ItemRevision, FinderItem WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND "
                + "FinderItem.FIT_Name=? AND FinderItem.FIT_ParentID=? ORDER BY ItemRevision.IRV_BackedUpMillis DESC";

        lvQry = "SELECT ItemRevision.IRV_UniqueID, ItemRevision.IRV_BackedUpMillis, ItemRevision.IRV_Diff_BasisID FROM "
                + "FinderItem, ItemRevision WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND "
                + "FinderItem.FIT_Name=? AND FinderItem.FIT_ParentID=? ORDER BY ItemRevision.IRV_BackedUpMillis DESC";

        lvQry = "SELECT ItemRevision.IRV_UniqueID, ItemRevision.IRV_BackedUpMillis, ItemRevision.IRV_Diff_BasisID FROM "
                + "FinderItem INNER JOIN ItemRevision ON FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID WHERE "
                + "FinderItem.FIT_Name=? AND FinderItem.FIT_ParentID=? ORDER BY ItemRevision.IRV_BackedUpMillis DESC";

        // Three forms of the history query are built, but only the last one, the INNER JOIN form,
        // is prepared. Results come newest first by IRV_BackedUpMillis.
        catPast = ivDBConnection.prepareStatement(lvQry);

        lvQry = "Select SYM_PointsToPath from SymLink where SYM_UniqueID = ?";
        ivSymDestStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "DELETE FROM SymLink WHERE SYM_UniqueID = ?";
        ivDeleteSymStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "Select PRF_VALUE FROM Prefs WHERE PRF_Key = ?";
        ivGetPrefsStmnt = ivDBConnection.prepareStatement(lvQry);

        lvQry = "UPDATE Prefs SET PRF_VALUE = ? WHERE PRF_Key = ?";
        ivUpdatePrefsStmnt = ivDBConnection.prepareStatement(lvQry);
    }

    /**
     * Scripts the database out, replaces the database files with the script,
     * and reopens it.
     */
    private boolean exportImport173(File pDBFolder, String pDBUrl, Properties pProps) {

        try {

            // make a statement for working with SCRIPT and SHUTDOWN
            Statement lvStmnt = ivDBConnection.createStatement();
            // SCRIPT writes the whole database as SQL to export.script. The later SHUTDOWN closes
            // the database before any of its files are removed.
            lvStmnt.execute("SCRIPT '" + pDBFolder.getAbsolutePath() + File.separator + "export.script'");
            lvStmnt.execute("SHUTDOWN");
            ivDBConnection.close();

            // delete old, extra HSQLDB files, which are not needed for shrunken script
            new File(pDBFolder, "Catalog.data").delete();
            new File(pDBFolder, "Catalog.backup").delete();

            // replace the old script with the exported one
            new File(pDBFolder, "Catalog.script").delete();
            new File(pDBFolder, "export.script").renameTo(new File(pDBFolder, "Catalog.script"));

            // reopen the now-restored db
            ivDBConnection = DriverManager.getConnection(pDBUrl, pProps);

            // shut down once more so the CACHED table data is saved to file
            lvStmnt = ivDBConnection.createStatement();
            // The first open after the swap loads the script. This second SHUTDOWN writes the
            // CACHED table rows back into the data file, so the final open is a normal one.
            lvStmnt.execute("SHUTDOWN");
            ivDBConnection.close();

            // reopen the now-saved db, a "normal" startup
            ivDBConnection = DriverManager.getConnection(pDBUrl, pProps);

        } // end of database problem block

        catch (SQLException sqle) {
            BJLogger.addLine("Database related exception exporting data: " + sqle.getErrorCode() + "/" + sqle.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        catch (Exception e) {
            BJLogger.addLine("General exception exporting data: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        // The diff layer is switched only on success. On any exception the method returns before
        // this line.
        this.diffConnectionChanged();

        return true;
    }

    /**
     * Same as exportImport173(), but connects with user name and password.
     */
    private boolean exportImport(Connection pDBConn, File pDBFolder, String pDBUrl, String pUser, String pPswd) {
        try {

            // make a statement for working with SCRIPT and SHUTDOWN
            Statement lvStmnt = ivDBConnection.createStatement();
            lvStmnt.execute("SCRIPT '" + pDBFolder.getAbsolutePath() + File.separator + "export.script'");
            lvStmnt.execute("SHUTDOWN");
            ivDBConnection.close();

            // delete old, extra HSQLDB files, which are not needed for shrunken script
            new File(pDBFolder, "Catalog.data").delete();
            new File(pDBFolder, "Catalog.backup").delete();

            // replace the old script with the exported one
            new File(pDBFolder, "Catalog.script").delete();
            new File(pDBFolder, "export.script").renameTo(new File(pDBFolder, "Catalog.script"));

            // reopen the now-restored db
            ivDBConnection = DriverManager.getConnection(pDBUrl, pUser, pPswd);

            // shut down once more so the CACHED table data is saved to file
            lvStmnt = ivDBConnection.createStatement();
            lvStmnt.execute("SHUTDOWN");
            ivDBConnection.close();

            // reopen the now-saved db, a "normal" startup
            ivDBConnection = DriverManager.getConnection(pDBUrl, pUser, pPswd);
        } // end of database problem block
        catch (SQLException sqle) {
            BJLogger.addLine("Database related exception exporting data: " + sqle.getErrorCode() + "/" + sqle.getMessage());
            ivPossibleDBErrors = true;
            return false;
        } catch (Exception e) {
            BJLogger.addLine("General exception exporting data: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        this.diffConnectionChanged();

        return true;
    }

    /**
     * Shuts down and closes the HSQLDB database, without compacting it.
     */
    public void doCloseDB() {
        // Cleared first, so the catalog reports unsafe even when the connection is already null.
        ivSafeForUse = false;

        if (ivDBConnection == null) {
            return;
        }

        try {

            Statement lvStmt = ivDBConnection.createStatement();

            // This SHUTDOWN closes the database even if other connections exist. The finally block
            // then always closes and clears the field, also when SHUTDOWN fails.
            lvStmt.executeQuery("SHUTDOWN");

        } catch (SQLException e) {
            BJLogger.addLine("An error occured in doCloseDB()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return;
        }

        finally {
            if (ivDBConnection != null) {
                try {
                    ivDBConnection.close();
                } catch (Exception e) {
                    // keep going
                }
            }
            ivDBConnection = null;
        }
    } // end of doCloseDB()

    /**
     * The file names are fixed here: those of the Catalog database that doOpenDB() opens.
     */
    public Vector<File> specificDBFiles() {
        File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();
        if (lvDBFolder == null) {
            BJLogger.addLine("Error.  Null db folder returned in specificDBFiles().");
            ivPossibleDBErrors = true;
            return null;
        }
        Vector<File> lvSpecificFiles = new Vector<File>();
        lvSpecificFiles.add(new File(lvDBFolder, "Catalog.backup"));
        lvSpecificFiles.add(new File(lvDBFolder, "Catalog.data"));
        lvSpecificFiles.add(new File(lvDBFolder, "Catalog.properties"));
        lvSpecificFiles.add(new File(lvDBFolder, "Catalog.script"));

        return lvSpecificFiles;
    } // end of specificDBFiles()

    /**
     * Deletes the local Catalog and starts over with a new one. It does
     * the following:
     *
     * <ul>
     *
     * <li>Closes the database.</li>
     *
     * <li>Deletes the database files listed by specificDBFiles().</li>
     *
     * <li>Sets up the database again, recalculating the next file ID.</li>
     *
     * <li>Posts a notification that the Catalog has changed.</li>
     *
     * </ul>
     */
    public boolean deleteAndResetLocalCatalog() {
        try {
            File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();

            if (lvDBFolder == null) {
                BJLogger.addLine("Error.  Null db folder returned in deleteAndResetLocalCatalog().");
                ivPossibleDBErrors = true;
                return false;
            }

            // The database must be closed before its files can be deleted. The later
            // doSetupInstance() recalculates the next ID from the new, empty catalog, giving 1
            // plus the open margin of 10.
            doCloseDB();

            Vector<File> lvSpecificFiles = specificDBFiles();

            File lvCurFile = null;
            Iterator<File> lvFileIterator = lvSpecificFiles.iterator();

            while (lvFileIterator.hasNext()) {
                lvCurFile = lvFileIterator.next();
                // Files that do not exist are skipped. One failed delete stops the reset with the
                // database closed.
                if (lvCurFile.exists()) {
                    try {
                        if (!lvCurFile.delete()) {
                            BJLogger.addLine(
                                    "Could not delete a file in deleteAndResetLocalCatalog(): " + lvCurFile.getAbsolutePath());
                            ivPossibleDBErrors = true;
                            return false;
                        }
                    } catch (Exception e) {
                        BJLogger.addLine("An error occurred while attempting to delete a file in deleteAndResetLocalCatalog(): "
                                + e.getMessage() + ".  File: " + lvCurFile.getAbsolutePath());
                        ivPossibleDBErrors = true;
                        return false;
                    }
                } // end of file exists test
            } // end of while loop through data files

            // Re-create the folder, re-open the DB, and re-set up all queries.
            if (!doSetupInstance(lvDBFolder, true)) {
                BJLogger.addLine("Error.  Failed to set up new Local Catalog in deleteAndResetLocalCatalog().");
                ivPossibleDBErrors = true;
                return false;
            }

            // Let everyone know the DB has changed.
            notifyCatDBHasChanged();
        } // end of exception catching

        catch (Exception e) {
            BJLogger.addLine("An error occurred in the Preferences window while attempting to delete the Local Catalog: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        return true;
    } // end of deleteAndResetLocalCatalog() method

    /** Reads the combined binary log and prints its bytes to the console. */
    public boolean importBinLogsMaster() {

        // The method returns true even when reading fails. Only possibleErrors() shows the
        // failure.
        try {
            File lvCurLogFile = new File(BJUserDataDirs.sharedInstance().getCatDBDir(), "combined.binlog");
            String lvCurStr = "";
            String lvStrSoFar = "";

            BufferedReader fin = new BufferedReader(new FileReader(lvCurLogFile));
            try {

            int b;
            while ((b = fin.read()) != -1) {

                System.out.println(b); // debug
                lvCurStr = Integer.toString(b);
                lvStrSoFar += lvCurStr;
            } // end of loop while characters remain

            } finally {
                fin.close();
            }

        } // end of IOException try-block

        catch (IOException ioe) {
            System.out.println("IOException in importBinLogsMaster(): " + ioe.getMessage());
            ivPossibleDBErrors = true;
        } catch (Exception e) {
            System.out.println("General Exception in importBinLogsMaster(): " + e.getMessage());
            ivPossibleDBErrors = true;
        }

        return true;
    } // end of importBinLogsMaster()

    public boolean importBinLogsDBUpdateSingle(String pSQL) {
        Statement lvStat = null;
        try {
            lvStat = ivDBConnection.createStatement();
            // The number of rows affected is not checked; only an exception counts as failure.
            lvStat.executeUpdate(pSQL);
        } catch (SQLException sqle) {

            System.out.println("SQLException in importBinLogsDBUpdateSingle(): " + sqle.getMessage());
            ivPossibleDBErrors = true;
            return false;
        } catch (Exception e) {
            System.out.println("General Exception in importBinLogsDBUpdateSingle(): " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        } finally {
            if (lvStat != null) {
                try {
                    lvStat.close();
                } catch (SQLException sqle) {

                    System.out.println("SQLException2 in importBinLogsDBUpdateSingle(): " + sqle.getMessage());
                    ivPossibleDBErrors = true;
                }
            }
        }

        return true;
    }

    /**
     * Gets the FinderItem unique ID of the folder with the given parent ID and
     * name.
     *
     * @param pParID the parent ID of the desired item.
     *
     * @param pName  the name of the desired item on the client.
     * @return the ID, -1 if not found, or -2 on a database error.
     */
    public synchronized int ftchUnqIDForParIDAndName(int pParID, String pName) {
        // Only folders are matched. The result is -1 when not found and -2 on a database error, so
        // callers must test for both.
        int lvUniqueID = -1;

        try {
            ivUnqIDFrmParIDNameStmnt.setInt(1, pParID);
            ivUnqIDFrmParIDNameStmnt.setString(2, pName);

            ResultSet result = ivUnqIDFrmParIDNameStmnt.executeQuery();

            if (result.next()) {
                lvUniqueID = result.getInt(1);
            } else {
                lvUniqueID = -1;
            }
            ivUnqIDFrmParIDNameStmnt.clearParameters();

            result.close();

            return lvUniqueID;

        } // end of SQLException try-block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in ftchUnqIDForParIDAndName()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return -2; // database error
        }
    } // end of ftchUnqIDForParIDAndName()

    /**
     * Only files (FIT_AFolder = 0) with this name and parent are considered. When there are
     * several, the one backed up most recently wins.
     */
    public synchronized BJdbFitRecordVitals isBackupRequired(String prmName, int prmParentID, long prmModSeconds,
            long pBytesOnDisk) {
        BJdbFitRecordVitals lvRecToReturn = null;

        // Set FinderItem.Name and FinderItem.ParentID to the values
        // that have been passed to this method.
        try {
            ivIsBUReqdFileStmnt.setString(1, prmName);
            ivIsBUReqdFileStmnt.setInt(2, prmParentID);

            ResultSet result = null;
            try {
                result = ivIsBUReqdFileStmnt.executeQuery();

                // Columns by index: 1 last mod secs, 2 delete-force flag, 3 last real bytes, 4
                // FinderItem ID, 5 revision count, 6 total bytes stored.
                if (result.next()) {

                    // A set delete-force flag always requires a forced full backup.
                    if (result.getByte(2) != 0) {
                        lvRecToReturn = BJdbFitRecordVitals.makeInstanceForForcedFull();
                        return lvRecToReturn;
                    }

                    // Both the modification time and the byte count must match for the item to
                    // count as unchanged. A change in either one requires a backup.
                    if (result.getLong(1) == prmModSeconds && result.getLong(3) == pBytesOnDisk) {
                        // Modification seconds and bytes haven't changed
                        return null;
                    } else {
                        // Create it with the parameter values from the query
                        lvRecToReturn = new BJdbFitRecordVitals(result.getInt(4), result.getShort(5), result.getLong(6));
                    }
                } else {
                    // No FinderItem under this parent and name means a first backup.
                    lvRecToReturn = BJdbFitRecordVitals.makeInstanceForNewBackups();
                }
            } finally {
                // Clear parameters
                ivIsBUReqdFileStmnt.clearParameters();

                if (result != null) {
                    result.close();
                }
            }
        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in isBackupRequired()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            // A null return means both "unchanged" and "database error". Only possibleErrors()
            // tells the two apart.
            return null;
        }
        return lvRecToReturn;
    } // end of isBackupRequired()

    public String getPathFromCatID(int catID) {
        int fitID = getFitIDFromCatID(catID);
        // Because getFitIDFromCatID() returns 0 both for an unknown CatID and on errors, both
        // cases give the placeholder.
        if (fitID == 0)
            return "<CatID " + catID + ">";

        return getPathFromFitID(fitID);
    }

    public synchronized String getPathFromFitID(int fitID) {
        int lvParentIDSoFar = fitID;
        StringBuilder lvPathBuf = new StringBuilder();

        // The walk goes up parent IDs until parent 0 or a missing row. For example, FitID 7
        // "b.txt" under 3 "Docs" under 0 gives File.separator + "Docs" + File.separator + "b.txt".
        while (lvParentIDSoFar != 0) {
            try {
                // Execute the query
                ivPathFromFitIDStmnt.setInt(1, lvParentIDSoFar);
                ResultSet result = ivPathFromFitIDStmnt.executeQuery();

                if (result.next()) {
                    // Path components are inserted in reverse order
                    lvPathBuf.insert(0, result.getString(1));
                    lvPathBuf.insert(0, File.separator);
                    lvParentIDSoFar = result.getInt(2);
                } else {
                    lvParentIDSoFar = 0;
                }

                result.close();

            } // end of SQLException try-block
            catch (SQLException e) {
                BJLogger.addLine(
                        "An error occurred using statement in getPathFromFitID()\n" + "The SQLException message is: " + e);
                ivPossibleDBErrors = true;
                return "<database error>";
            }
        }

        // No row for the starting ID gives a placeholder instead of an empty path.
        if (lvPathBuf.length() == 0) {
            lvPathBuf.append("<FitID ").append(fitID).append('>');
        }

        return lvPathBuf.toString();
    }

    private synchronized int getFitIDFromCatID(int catID) {
        int fitID = 0;

        try {
            ivFitIDFromRevIDStmnt.setInt(1, catID);
            ResultSet result = ivFitIDFromRevIDStmnt.executeQuery();
            try {
                if (result.next()) {
                    fitID = result.getInt(1);
                }
            } finally {
                result.close();
            }
        } catch (SQLException e) {
            BJLogger.addLine("Unresolved IRV_UniqueID: " + catID);
            ivPossibleDBErrors = true;
            // Both an unknown CatID and an error give 0, so 0 is never a valid result.
            fitID = 0;
        }

        return fitID;
    }

    public synchronized boolean setFitDeleteInfo(BJNetThreadObserver pStatusObsrvr, int pFitID, long pMilliSecs, int pSessID,
            byte pForceDelType) {
        // A session ID of 0 is rejected before anything is written, so no RevTracker row is added
        // for it.
        if (pSessID == 0) {
            BJLogger.addLine("Illegal SessionId in setFitDeleteInfo(): " + pSessID);
            return false;
        }
        // RevTracker action 0 is RVT_WENTMISSING. The tracker row is written before the FinderItem
        // update, so a failed update still leaves the tracker row.
        if (!addRevTracker(pFitID, RVT_WENTMISSING, pSessID)) {
            return false;
        }

        try {
            try {
                // The delete date comes from the caller's milliseconds. FIT_DltEventDate is set by
                // the database to CURRENT_DATE.
                ivSetFitDelDateStmnt.setDate(1, new java.sql.Date(pMilliSecs));
                ivSetFitDelDateStmnt.setByte(2, pForceDelType);
                ivSetFitDelDateStmnt.setInt(3, pSessID);
                ivSetFitDelDateStmnt.setInt(4, pFitID);

                int lvRows = ivSetFitDelDateStmnt.executeUpdate();

                if (lvRows == 1) {
                    // Otherwise, success!
                } else {
                    BJLogger.addLine("Update error setFitDeleteInfo() Unique: " + pFitID);
                    ivPossibleDBErrors = true;
                    return false;
                }

                // **** IMPORTANT: Journal the write. ****//
                try {
                    journal(false, pStatusObsrvr);
                } // end of try block
                catch (ObserverAbortException e) {
                    BJLogger.addLine("Journaling Error setFitDeleteInfo() Unique: " + pFitID + " ObserverAbortException: "
                            + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                } catch (IOException e) {
                    BJLogger.addLine("Journaling Error setFitDeleteInfo() Unique: " + pFitID + " IOException: " + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                }

            } // end of setFitDeleteInfo finally block
            finally {
                ivSetFitDelDateStmnt.clearParameters();
            }

        } // end of main try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in setFitDeleteInfo()\n" + "The SQLException message is: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        return true;
    } // end of setFitDeleteInfo()

    /**
     * Clears Delete Date info. (NULL & NULL). Also adds a RevTracker entry for
     * the session.
     *
     * @param pFitID        Unique key for the FinderItem.
     * @param pNewCounterVal New value for the Apparitions counter.
     * No matter what, the date will be cleared.
     */
    public synchronized boolean clearFitDeleteInfo(BJNetThreadObserver pStatusObsrvr, int pFitID, int pSessID,
            byte pNewCounterVal) {
        if (pSessID == 0) {
            BJLogger.addLine("Illegal SessionId in clearFitDeleteInfo(): " + pSessID);
            return false;
        }

        // There is no SessionID in the CLEAR SQL statement
        if (!addRevTracker(pFitID, RVT_REAPPEARED, pSessID)) {
            return false;
        }

        try {
            try {
                // The session is recorded only in RevTracker (action 1, RVT_REAPPEARED), because
                // this update resets FIT_DltEventSessID to 0.
                ivClearFitDelDateStmnt.setByte(1, pNewCounterVal);
                ivClearFitDelDateStmnt.setInt(2, pFitID);

                int lvRows = ivClearFitDelDateStmnt.executeUpdate();

                if (lvRows == 1) {
                    // Otherwise, success!
                } else {
                    BJLogger.addLine("Update error clearFitDeleteInfo() Unique: " + pFitID);
                    ivPossibleDBErrors = true;
                    return false;
                }

                // **** IMPORTANT: Journal the write. ****//
                try {
                    journal(false, pStatusObsrvr);
                } catch (ObserverAbortException e) {
                    BJLogger.addLine("Journaling Error clearFitDeleteInfo() Unique: " + pFitID + " ObserverAbortException: "
                            + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                } catch (IOException e) {
                    BJLogger.addLine("Journaling Error clearFitDeleteInfo() Unique: " + pFitID + " IOException: " + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                }

            } // end of finally block
            finally {
                ivClearFitDelDateStmnt.clearParameters();
            }

        } // end of main try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in clearFitDeleteInfo()\n" + "The SQLException message is: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        return true;
    } // end of FIT delete-info clear method

    /**
     * Sets the FinderItem.FIT_DltForce delete flag to pForceDelType and
     * journals the change.
     */
    public synchronized boolean setFitDltForceFlag(BJNetThreadObserver pStatusObsrvr, int pFitID, byte pForceDelType) {

        try {
            try {
                // Unlike the two methods above, this adds no RevTracker row and needs no session.
                ivSetFitDltForceFlagStmnt.setByte(1, pForceDelType);
                ivSetFitDltForceFlagStmnt.setInt(2, pFitID);

                int lvRows = ivSetFitDltForceFlagStmnt.executeUpdate();

                if (lvRows == 1) {
                    // Otherwise, success!
                } else {
                    BJLogger.addLine("Update error setFitDltForceFlag() Unique: " + pFitID);
                    ivPossibleDBErrors = true;
                    return false;
                }

                // **** IMPORTANT: Journal the write. ****//
                try {
                    journal(false, pStatusObsrvr);
                } catch (ObserverAbortException e) {
                    BJLogger.addLine("Journaling Error setFitDltForceFlag() Unique: " + pFitID + " ObserverAbortException: "
                            + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                } catch (IOException e) {
                    BJLogger.addLine("Journaling Error setFitDltForceFlag() Unique: " + pFitID + " IOException: " + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                }

            } // end of finally block
            finally {
                ivSetFitDltForceFlagStmnt.clearParameters();
            }
        } // end of main try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in setFitDltForceFlag()\n" + "The SQLException message is: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
        return true;
    } // end of FIT delete-force-flag setting method

    /**
        Deletes the ItemRevision record for the passed-in CatID.  Returns
        false if the record is missing, if pIsFolder does not match the
        record, or if a non-empty folder would be deleted.

        <p>
        
        This method also updates the affected FinderItem, and removes the
        SymLink entry (if pHasSymLink), the RevTracker entries and the
        DiffInfo for this CatID, then journals the change.

     @param pIsFolder Whether the record is expected to be a folder.
     @param pHasSymLink Whether a SymLink entry should be removed as well.
     */
    public synchronized boolean deleteCatRecord(BJNetThreadObserver pStatusObsrvr, int pCatID, boolean pIsFolder, boolean pHasSymLink) {
        // The checks come before any delete, so a mismatch or a non-empty folder changes nothing.
        // The vitals are built from IRV_FinderItemID, IRV_AFolder and IRV_BytesStored of this
        // revision.
        BJdbFitRecordVitals revVitals = fetchVitalsForCatID(pCatID);
        if (revVitals == null) {
            BJLogger.addLine("deleteCatRecord() has null vitals for CatID: " + pCatID);
            return false;
        }

        if (pIsFolder != revVitals.isFolder()) {
            BJLogger.addLine("deleteCatRecord() inconsistency: expected folder: " + pIsFolder + " got folder: " + revVitals
                    + " for CatID: " + pCatID + "\n   path: " + getPathFromCatID(pCatID));
            return false;
        }

        // doChildrenExist() answers true on a database error, so an error here also blocks the
        // delete.
        if (pIsFolder && doChildrenExist(pCatID)) {
            BJLogger.addLine(
                    "deleteCatRecord() was asked to delete a non-empty folder: " + getPathFromCatID(pCatID));
            return false;
        }

        // Create and execute statement to delete the item.
        try {
            ivDeleteCatRecStmnt.setInt(1, pCatID);
            int count = ivDeleteCatRecStmnt.executeUpdate();
            if (count != 1) {
                BJLogger.addLine("Delete Error for CatID: " + pCatID + " returned " + count + " instead of 1");
                ivPossibleDBErrors = true;
                return false;
            }
        } catch (SQLException e) {
            BJLogger.addException(e, "Error in deleteCatRecord()");
            ivPossibleDBErrors = true;
            return false;
        }

        // This runs after the ItemRevision row is gone, so the recount inside
        // decreaseFinderItemRevs() no longer includes it.
        if (!decreaseFinderItemRevs(revVitals.getUniqueId(), revVitals.getBytesTotalStored())) {
            BJLogger.addLine("in deleteCatRecord(), decreaseFinderItemRevs() failed.\n   path: " + getPathFromCatID(pCatID));
            return false;
        }

        // If there's a SymLink entry, delete it.
        if (pHasSymLink) {
            if (!deleteSymLink(pCatID)) {
                return false;
            }
        }

        // Remove the RevTracker entries for this ID.
        if (!deleteRevTracker(pCatID)) {
            BJLogger.addLine("deleteRevTracker() is false for CatID: " + pCatID);
            return false;
        }

        // Remove the diff info for this revision.
        try {
            // Diff info is keyed by the same CatID as the deleted ItemRevision.
            diffDAO.deleteDiffID(pCatID);
        } catch (IOException e) {
            BJLogger.addLine("An error occured in deleteCatRecord() while removing DiffInfo: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        // The journal call comes last so one capture can include the revision, FinderItem,
        // SymLink, RevTracker and diff changes together.
        try {
            journal(false, pStatusObsrvr);
            return true; // success!
        } catch (ObserverAbortException e) {
            BJLogger.addLine(
                    "Journaling Error deleteCatRecord() Unique: " + pCatID + " ObserverAbortException: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        } catch (IOException e) {
            BJLogger.addLine("Journaling Error deleteCatRecord() Unique: " + pCatID + " IOException: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        } catch (SQLException e) {
            BJLogger.addLine("Journaling Error deleteCatRecord() Unique: " + pCatID + " SQLException: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of deleteCatRecord()

    private boolean doChildrenExist(int pCatID) {
        int fitID = getFitIDFromCatID(pCatID);
        // No FinderItem for the CatID means there is nothing to hold children.
        if (fitID <= 0)
            return false;

        try {
            ivDoChildrenExistStmnt.setInt(1, fitID);

            ResultSet result = null;
            try {
                result = ivDoChildrenExistStmnt.executeQuery();
                if (result.next()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                ivDoChildrenExistStmnt.clearParameters();
                if (result != null)
                    result.close();
            }
        } catch (SQLException e) {
            BJLogger.addLine("An error occured in doChildrenExist()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            // Reporting children on error keeps deleteCatRecord() from deleting a folder it could
            // not check.
            return true;
        }
    } // end of doChildrenExist()

    public synchronized boolean addSymLink(BJNetThreadObserver pStatusObsrvr, BJBUToBackupRec pToBURec, String pPointsToPath,
            int pSessID) {
        Date lvNow = new Date();
        FileInfo myFileInfo = pToBURec.ivFileInfo();
        FileAccess myFileAccess = pToBURec.ivFileAccess();
        long lvModSecs = myFileInfo.getTimeModified();

        int lvFitIdToUse = pToBURec.fitID();

        if (lvFitIdToUse == 0) {
            // A new FinderItem takes the catalog ID as its own ID.
            lvFitIdToUse = pToBURec.catUniqueID();
        }

        Statement lvStmnt = null;

        try {

            // ***************************************************
            // **** This All Goes In ItemRevision Table **********
            // ***************************************************
            //
            // IRV_UniqueID INTEGER PRIMARY KEY
            // IRV_FinderItemID INTEGER
            // IRV_CreatedSeconds BIGINT
            // IRV_ModifiedSeconds BIGINT
            // IRV_BackedUpMillis BIGINT
            // IRV_BackedUpSessID INTEGER
            // IRV_AFolder BIT
            // IRV_Comments VARCHAR(256)
            // IRV_Creator INTEGER
            // IRV_Type INTEGER
            // IRV_FinderFlags INTEGER
            // IRV_Privileges INTEGER
            // IRV_GroupID INTEGER
            // IRV_OwnerID INTEGER
            // IRV_IsAlias BIT
            // IRV_IsSymLink BIT
            // IRV_IsPackage BIT
            // IRV_IsHidden BIT
            // IRV_IsLocked BIT
            // IRV_HideExt BIT
            // IRV_ServerID TINYINT
            // IRV_PathOnServer VARCHAR(60)
            // IRV_BytesReal BIGINT
            // IRV_BytesStored BIGINT
            // IRV_EncryptType TINYINT
            // IRV_IntllVltID INTEGER
            // IRV_CmprssType TINYINT
            // IRV_VerifyFlag TINYINT
            // IRV_Segmented TINYINT
            // IRV_Diff_BasisID INTEGER

            String lvInsrt = "INSERT INTO ItemRevision VALUES (" + pToBURec.catUniqueID() + "," + lvFitIdToUse + ","
                    + // IRV_FinderItemID
                    myFileInfo.getTimeCreated() + "," + // IRV_CreatedSeconds
                    lvModSecs + "," + // IRV_ModifiedSeconds
                    lvNow.getTime() + "," + // IRV_BackedUpMillis
                    pSessID + "," + // IRV_BackedUpSessID
                    "0," + // IRV_AFolder
                    "NULL," + // IRV_Comments
                    myFileInfo.getFileCreator() + "," + // IRV_Creator
                    myFileInfo.getFileType() + "," + // IRV_Type
                    myFileInfo.getFinderFlags() + "," + // IRV_FinderFlags
                    myFileAccess.getPrivileges() + "," + // IRV_Privileges
                    myFileAccess.getGroupID() + "," + // IRV_GroupID
                    myFileAccess.getOwnerID() + "," + // IRV_OwnerID
                    "1," + // IRV_IsAlias
                    "1," + // IRV_IsSymLink
                    "0," + // IRV_IsPackage
                    (pToBURec.isHidden() ? "1," : "0,") + // IRV_IsHidden
                    (myFileInfo.isLocked() ? "1," : "0,") + // IRV_IsLocked
                    (pToBURec.hideExtension() ? "1," : "0,") + // IRV_HideExt
                    "0," + // IRV_ServerID
                    "NULL," + // IRV_PathOnServer -- the link target goes in the SymLink table below
                    pToBURec.bytesOrig() + "," + // IRV_BytesReal
                    pToBURec.bytesFinal() + "," + // IRV_BytesStored
                    "1," + // IRV_EncryptType
                    "0," + // IRV_IntllVltID
                    "0," + // IRV_CmprssType
                    "4," + // IRV_VerifyFlag
                    "0," + // IRV_Segmented
                    "NULL" + // IRV_Diff_BasisID
                    ")";

            // Symlinks are stored with both IRV_IsAlias and IRV_IsSymLink set, with no server
            // path. The link target goes into the SymLink table instead.
            try {
                lvStmnt = ivDBConnection.createStatement();
                if (lvStmnt.executeUpdate(lvInsrt) != 1) {
                    BJLogger.addLine("Insert Error(3) for: " + pToBURec.fullPath());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvStmnt.close();
            }

            boolean lvFitSuccess = false;
            if (pToBURec.fitID() == 0) {
                // Create a new FinderItem.
                lvFitSuccess = addFinderItem(pToBURec, lvModSecs, lvNow.getTime(), pSessID);
            } else {
                // Update an existing FinderItem.
                lvFitSuccess = updateFinderItemVitals(pToBURec, lvModSecs, lvNow.getTime());
            }
            if (!lvFitSuccess) {
                // Uses its own, more complete error handling here.
                return false;
            }

        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in addSymLink(1)\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        // ***************************************************
        // **** This All Goes In SymLink Table ***************
        // ***************************************************
        //
        // SYM_UniqueID INTEGER PRIMARY KEY
        // SYM_PointsToPath VARCHAR(5000)
        PreparedStatement lvPrepdStmnt2 = null;
        try {
            // Customize statement
            String lvInsrt2 = "INSERT INTO SymLink VALUES (" + pToBURec.catUniqueID() + "," + "?" + ")";

            try {
                // The target path is bound as a parameter, up to 5000 characters. The SymLink row
                // uses the same catalog ID as the ItemRevision, which is the key getSymLinkDest()
                // and deleteSymLink() look up.
                lvPrepdStmnt2 = ivDBConnection.prepareStatement(lvInsrt2);
                lvPrepdStmnt2.setString(1, pPointsToPath);

                if (lvPrepdStmnt2.executeUpdate() != 1) {
                    BJLogger.addLine("SymLink insert Error for: " + pPointsToPath);
                    ivPossibleDBErrors = true;
                    return false;
                }

            } finally {
                // Clear parameters
                lvPrepdStmnt2.clearParameters();
                lvPrepdStmnt2.close();
            }

            // Journal the successful write.
            try {
                // The journal call waits until the ItemRevision, FinderItem and SymLink rows all
                // exist.
                journal(false, pStatusObsrvr);
                return true; // success!
            } catch (ObserverAbortException e) {
                BJLogger.addLine("Journaling Error addSymLink() for: " + pToBURec.fullPath() + " ObserverAbortException: "
                        + e.getMessage());
                ivPossibleDBErrors = true;
                return false;
            } catch (IOException e) {
                BJLogger.addLine("Journaling Error addSymLink() for: " + pToBURec.fullPath() + " IOException: "
                        + e.getMessage());
                ivPossibleDBErrors = true;
                return false;
            }

        } // end of SQLException try block
        catch (SQLException e2) {
            BJLogger.addLine(
                    "An error occured creating statement in addSymLink(2)\n" + "The SQLException message is: " + e2.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of addSymLink()

    /**
     * Returns the path that the symlink stored with this catalog entry
     * pointed to.
     *
     * @param pCatID The CatID of the ItemRevision that was stored.
     * @return The path the symlink pointed to, or null if there is no entry or
     * an error occurred.
     */
    public String getSymLinkDest(int pCatID) {

        // Null means both "no SymLink row" and "database error".
        String lvDest = null;

        try {
            // Execute the query
            ivSymDestStmnt.setInt(1, pCatID);
            ResultSet result = ivSymDestStmnt.executeQuery();

            if (result.next()) {
                // Set the return value
                lvDest = result.getString(1);
            } else {
                lvDest = null;
            }
            // Clear parameters
            ivSymDestStmnt.clearParameters();
            // Close result
            result.close();

            return lvDest;

        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in getSymLinkDest()\n" + "The SQLException message is: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
            return null;
        }
    } // end of getSymLinkDest()

    private boolean deleteSymLink(int pCatID) {
        try {
            try {
                // Set parameters
                ivDeleteSymStmnt.setInt(1, pCatID);

                int lvRows = ivDeleteSymStmnt.executeUpdate();

                // Exactly one SymLink row must be removed; none at all counts as an error.
                if (lvRows == 1) {
                    return true;
                } else {
                    BJLogger.addLine("Delete error deleteSymLink() Unique: " + pCatID);
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                ivDeleteSymStmnt.clearParameters();
            }
        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in deleteSymLink()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of deleteSymLink()

    /**
     * Adds an entry into the RevTracker table. The action is one of
     * RVT_WENTMISSING or RVT_REAPPEARED.
     */
    private boolean addRevTracker(int pFitId, int pAction, int pSessId) {
        // NULL in the first column lets the IDENTITY column assign the tracker ID.
        PreparedStatement lvPrepdStmnt = null;
        try {
            // NULL lets the IDENTITY column assign the unique ID.
            String lvInsrt = "INSERT INTO RevTracker VALUES (" + "NULL," + // RVT_UniqueID
                    pFitId + "," + // RVT_FitID
                    pAction + "," + // RVT_Action
                    pSessId + ")"; // RVT_SessId

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvInsrt);

                // The INSERT has no column list, so the values must stay in the RevTracker column
                // order.
                if (lvPrepdStmnt.executeUpdate() == 1) {
                    return true;
                } else {
                    BJLogger.addLine("RevTracker Insert Error(1) for Id: " + pFitId);
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                // Clear parameters
                lvPrepdStmnt.clearParameters();
                lvPrepdStmnt.close();
            }

        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in createRevTracker()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of addRevTracker() method

    /**
     * Deletes all entries in the RevTracker table whose RVT_FitID matches the
     * passed-in ID. If none exist, nothing happens.
     */
    private boolean deleteRevTracker(int pCatID) {
        PreparedStatement lvPrepdStmnt = null;
        try {
            String lvDlt = "DELETE FROM RevTracker WHERE RVT_FitID = ?";

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvDlt);

                // Set parameter
                lvPrepdStmnt.setInt(1, pCatID);

                // Note: it may be possible for no updates to occur, which is ok
                lvPrepdStmnt.executeUpdate();

            } finally {
                // Clear parameter
                lvPrepdStmnt.clearParameters();
                lvPrepdStmnt.close();
            }
            return true; // success
        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in deleteRevTracker()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

    } // end of deleteRevTracker() method

    /**
     * Adds a new row to the FinderItem table for the item in pToBURec, with
     * one revision.
     */
    private boolean addFinderItem(BJBUToBackupRec pToBURec, long pModSecs, long pBUDateTS, int pSessID) {
        // The new row starts with one revision whose stored bytes are the whole
        // FIT_BytesTotalStored. FIT_LastBackedUpSecs gets pBUDateTS, which the callers pass as
        // Date.getTime() milliseconds.
        PreparedStatement lvPrepdStmnt = null;
        try {
            // The FinderItem takes the catalog unique ID as its own ID, so a new item's
            // FIT_UniqueID equals its first IRV_UniqueID. The INSERT has no column list, so the
            // values must stay in the column order of createFinderItemTable().
            String lvInsrt = "INSERT INTO FinderItem VALUES (" + pToBURec.catUniqueID() + "," + pToBURec.parentID() + "," + // FIT_ParentID
                    pToBURec.buSetID() + "," + // FIT_BuSetID
                    pToBURec.buItemID() + "," + // FIT_BuItemID
                    "?," + // FIT_Name
                    pModSecs + "," + // FIT_LastModSecs
                    pBUDateTS + "," + // FIT_LastBackedUpSecs
                    pToBURec.bytesOrig() + "," + // FIT_LastBytesReal
                    "NULL," + // FIT_ToDeleteDate
                    pToBURec.isAFolder() + "," + // FIT_AFolder
                    pToBURec.isPackage() + "," + // FIT_IsPackage
                    pSessID + "," + // FIT_FirstBUSessID
                    "0," + // FIT_DltForce
                    "0," + // FIT_DltApprCntr
                    "NULL," + // FIT_DltEventDate
                    "0," + // FIT_DltEventSessID
                    "1," + // FIT_NumberOfRevs
                    pToBURec.bytesFinal() + ")"; // FIT_BytesTotalStored

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvInsrt);
                // Only the name is bound as a parameter, so names with quotes or other SQL
                // characters are stored as they are.
                lvPrepdStmnt.setString(1, pToBURec.fileName());

                if (lvPrepdStmnt.executeUpdate() == 1) {
                    return true;
                } else {
                    BJLogger.addLine("Insert Error in addFinderItem() for: " + pToBURec.fullPath());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvPrepdStmnt.close();
            }

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in addFinderItem()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of addFinderItem()

    /**
     * Updates the FinderItem entries that change when an additional revision
     * is stored: last modification and backup times, last real bytes, the
     * revision count and the total bytes stored.
     */
    private boolean updateFinderItemVitals(BJBUToBackupRec pToBURec, long pModSecs, long pBUDateTS) {
        int fitID = pToBURec.fitID();
        // A missing FinderItem for a non-zero fitID is treated as a database error. The
        // ItemRevision already inserted by the caller is not touched.
        BJdbFitRecordVitals fitVitals = fetchFinderItemVitals(fitID);
        if (fitVitals == null) {
            BJLogger.addLine(
                    "updateFinderItemVitals() has no data for FitID: " + fitID + "\n   full path: " + pToBURec.fullPath());
            ivPossibleDBErrors = true;
            return false;
        }

        PreparedStatement lvPrepdStmnt = null;
        try {
            // Read-modify-write of the counters. For example, 3 revisions and 5000 stored bytes
            // plus a new revision storing 1200 gives 4 and 6200. The caller's synchronized method
            // keeps the read and the write together.
            String lvUpdate = "UPDATE FinderItem SET "
                    + "FIT_LastModSecs = " + pModSecs + ", " + "FIT_LastBackedUpSecs = " + pBUDateTS + ", "
                    + "FIT_LastBytesReal = " + pToBURec.bytesOrig() + ", " + "FIT_NumberOfRevs = "
                    + (fitVitals.getNumberOfRevs() + 1) + ", " + "FIT_BytesTotalStored = "
                    + (fitVitals.getBytesTotalStored() + pToBURec.bytesFinal()) + ' ' + "WHERE FIT_UniqueID = " + fitID;

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvUpdate);

                if (lvPrepdStmnt.executeUpdate() == 1) {
                    return true;
                } else {
                    BJLogger.addLine("Update Error in updateFinderItemVitals() for: " + pToBURec.fullPath());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvPrepdStmnt.clearParameters();
                lvPrepdStmnt.close();
            }

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in updateFinderItemVitals()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of updateFinderItemVitals()

    /**
        Revises the FinderItem that is associated with the referenced FitID.
        If the FinderItem has one or more ItemRevision (Catalog) entries that
        are associated with it, the number of ItemRevisons is reduced by 1,
        and the size of the bytes stored for this aggregate is reduced
        by the size given.  It is assumed that a catalog item was deleted.
        If the revisions go to zero, the FinderItem item should be deleted.
     */
    private boolean decreaseFinderItemRevs(int fitID, long decreaseBytesStored) {
        BJdbFitRecordVitals fitVitals = fetchFinderItemVitals(fitID);
        if (fitVitals == null) {
            BJLogger.addLine("decreaseFinderItemRevs() has no data for FitID: " + fitID + "\n   path: " + getPathFromFitID(fitID));
            return false;
        }

        // Normal case: three revisions totalling 9000 stored bytes, deleting one that stored 2000,
        // leaves 2 revisions and 7000 bytes. The bytes come from the deleted revision, not from
        // the FinderItem.
        int revsRemaining = fitVitals.getNumberOfRevs() - 1;
        if (revsRemaining > 0) {
            long revisedBytesTotal = fitVitals.getBytesTotalStored() - decreaseBytesStored;
            // a normal decrement
            return updateFinderItemRevData(fitID, (short) revsRemaining, revisedBytesTotal);
        }

        // The stored count says this was the last revision; check against the
        // actual ItemRevision count and repair the FinderItem if they disagree.
        int actualRevCount = countItemRevsForFitID(fitID);
        // A stored count of 1 or less means this was the last revision. The real ItemRevision
        // count is checked before the FinderItem is removed, because the stored count can be
        // wrong.
        if (actualRevCount == 0) {
            // removing the last one
            return deleteFinderItemRecord(fitID);
        } else if (actualRevCount < 0) {
            return false; // already logged
        } else {
            BJLogger.addLine("Self-repair FinderItem ID " + fitID + " with a count of "
                    + fitVitals.getNumberOfRevs() + " when " + actualRevCount + " ItemRevs were found.");
            // If the stored count was too low, the FinderItem is rebuilt from the real rows
            // instead of being deleted. Zero is not allowed here, since zero was already ruled out
            // above.
            return recountFinderItemRevs(fitID, false);
        }
    }

    /**
        Recounts the ItemRevisions of a FinderItem and sums their stored bytes,
        then updates the FinderItem with the results.
        
        <p>
        If no ItemRevisions remain, the FinderItem is deleted when
        allowRecountZero is true; otherwise false is returned.
     */
    public synchronized boolean recountFinderItemRevs(int fitID, boolean allowRecountZero) {
        BJLogger.addLine("Recounting ItemRevs for FinderItemID: " + fitID + "\n   path: " + getPathFromFitID(fitID));
        boolean success = false;
        PreparedStatement stmt = null;
        try {
            String sql = "SELECT COUNT(IRV_UniqueID), SUM(IRV_BytesStored) FROM ItemRevision WHERE IRV_FinderItemID = ?";
            // This goes through the proxy, which throws SQLException when no connection is open.
            stmt = prepareStatement(sql);
            stmt.setInt(1, fitID);
            ResultSet result = stmt.executeQuery();
            if (!result.next()) {
                BJLogger.addLine("Recount-Fit-1 no update of FitID: " + fitID);
                return false;
            }
            // COUNT is 0 and SUM is SQL NULL when no revisions match. getLong() returns that NULL
            // as 0.
            int revisedFitCount = result.getInt(1);
            long revisedBytesStored = result.getLong(2);
            stmt.close();
            stmt = null;

            if (revisedFitCount < 0) {
                BJLogger.addLine("Recount-Fit-2 no update of FitID: " + fitID + " rev-count: " + revisedFitCount);
                return false;
            }
            if (revisedBytesStored < 0) {
                BJLogger.addLine("Recount-Fit-2 no update of FitID: " + fitID + " bytes-stored: " + revisedBytesStored);
                return false;
            }

            // With no revisions left, the FinderItem is deleted only when the caller allows it.
            // Otherwise the method logs and returns false, leaving the row unchanged.
            if (revisedFitCount == 0) {
                if (allowRecountZero)
                    return deleteFinderItemRecord(fitID);

                BJLogger.addLine("Recount-Fit-3 no update of FitID: " + fitID + " rev-count: " + revisedFitCount);
                // falls through to success=false
            } else {
                // FIT_NumberOfRevs is a SMALLINT, so counts above 32767 are stored as 32767.
                if (revisedFitCount > Short.MAX_VALUE)
                    revisedFitCount = Short.MAX_VALUE;
                success = updateFinderItemRevData(fitID, (short) revisedFitCount, revisedBytesStored);
            }
        } catch (SQLException e) {
            BJLogger.addException(e, "Failed in recountFinderItemRevs()");
            ivPossibleDBErrors = true;
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    BJLogger.addException(e, "No close in recountFinderItemRevs()");
                    ivPossibleDBErrors = true;
                }
            }
        }

        return success;
    }

    private synchronized BJdbFitRecordVitals fetchVitalsForCatID(int pCatId) {
        try {
            ivCatIDVitalsStmnt.setInt(1, pCatId);
            ResultSet result = ivCatIDVitalsStmnt.executeQuery();
            try {
                if (result.next()) {
                    // Vitals here hold the revision's FinderItem ID, its folder flag and its own
                    // stored bytes.
                    return new BJdbFitRecordVitals(result.getInt(1), result.getBoolean(3), result.getLong(2));
                } else {
                    BJLogger.addLine("fetchVitalsForCatID: No ItemRevision for CatID: " + pCatId);
                }
            } finally {
                result.close();
            }
        } catch (SQLException e) {
            BJLogger.addException(e, "Failed in fetchVitalsForCatID()");
            ivPossibleDBErrors = true;
        }
        return null;
    }

    /**
     * Gets the revision count and total bytes stored of the FinderItem and
     * returns them in a BJdbFitRecordVitals instance, or null if not found.
     */
    private BJdbFitRecordVitals fetchFinderItemVitals(int pFitId) {
        try {
            ivFitSelectVitalsStmnt.setInt(1, pFitId);

            // Execute the query
            ResultSet result = ivFitSelectVitalsStmnt.executeQuery();

            try {

                if (result.next()) {
                    // The FinderItem ID passed in is kept in the vitals next to the stored
                    // revision count and total bytes.
                    return new BJdbFitRecordVitals(pFitId, result.getShort(1), result.getLong(2));
                } // otherwise, fall through to the error at the end that returns null

            } finally {
                // Close result
                result.close();
            }
        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured with query in fetchFinderItemVitals()\n" + "The SQLException message is: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
        }

        // If we got here, we have an error of some sort....
        return null;
    } // end of fetchFinderItemVitals()

    /**
        Returns the number of entries in ItemRevisions or -1 on failure.
     */
    public synchronized int countItemRevsForFitID(int pFitId) {
        try {
            ivCountItemRevsStmnt.setInt(1, pFitId);
            ResultSet result = ivCountItemRevsStmnt.executeQuery();
            try {
                if (result.next()) {
                    return result.getInt(1);
                }
            } finally {
                result.close();
            }
        } catch (SQLException e) {
            BJLogger.addException(e, "Error in countItemRevsForFitID()");
            ivPossibleDBErrors = true;
        }
        // Returns -1 on failure; 0 is a valid count.
        return -1;
    }

    private boolean updateFinderItemRevData(int fitID, short revCount, long bytesStored) {
        try {
            // The update statement is shared, so leftover parameters are cleared before binding.
            ivFitUpdateForRevStmnt.clearParameters();
            ivFitUpdateForRevStmnt.setShort(1, revCount);
            ivFitUpdateForRevStmnt.setLong(2, bytesStored);
            ivFitUpdateForRevStmnt.setInt(3, fitID);
            int updateCount = ivFitUpdateForRevStmnt.executeUpdate();
            if (updateCount == 1) {
                return true;
            } else {
                BJLogger.addLine("Update Error in updateFinderItemRevData() for: " + fitID + " returned " + updateCount);
                ivPossibleDBErrors = true;
            }
        } catch (SQLException e) {
            BJLogger.addException(e, "Error in updateFinderItemRevData()");
            ivPossibleDBErrors = true;
        }
        return false;
    }

    /**
     * Updates the FinderItem record with pFitUniqueId to the passed-in parent
     * ID and name.
     */
    public synchronized boolean updateFinderItemDueToRepoint(int pFitUniqueId, int pNewParentId, String pNewName) {

        PreparedStatement lvPrepdStmnt = null;

        try {
            String lvUpdate = "UPDATE FinderItem SET FIT_ParentID = ?, FIT_Name = ? " +
                    "WHERE FIT_UniqueID = ?";

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvUpdate);
                lvPrepdStmnt.setInt(1, pNewParentId);
                lvPrepdStmnt.setString(2, pNewName);
                lvPrepdStmnt.setInt(3, pFitUniqueId);

                // Exactly one FinderItem must match; its revisions keep pointing to the same
                // FIT_UniqueID.
                if (lvPrepdStmnt.executeUpdate() == 1) {
                    return true;
                } else {
                    BJLogger.addLine("Update Error in updateFinderItemDueToRepoint() for: " + pFitUniqueId);
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvPrepdStmnt.clearParameters();
                lvPrepdStmnt.close();
            }
        } catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in updateFinderItemDueToRepoint()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of updateFinderItemDueToRepoint()

    private boolean deleteFinderItemRecord(int pFitId) {
        int lvRows = 0;
        PreparedStatement lvPrepdStmnt = null;

        try {
            String lvDlt = "DELETE FROM FinderItem WHERE FIT_UniqueID = ?";
            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvDlt);

                // Set parameter
                lvPrepdStmnt.setInt(1, pFitId);

                lvRows = lvPrepdStmnt.executeUpdate();
                // Any row count, including 0, is treated as success here; it is only logged.
                if (lvRows != 1) {
                    BJLogger.addLine("More than one FinderItem deleted by deleteFinderItemRecord(): " + lvRows
                            + " for Id: " + pFitId);
                }
            } finally {
                lvPrepdStmnt.close();
            }
            return true;
        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in deleteFinderItemRecord()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of deleteFinderItemRecord() method

    /**
        True if BackupSession rows should not be stored: when the system
        property says so, or in the support tool for sync codes of 1 or less.
     */
    private boolean ignoreBackupSessionStores(int syncCode) {
        // Boolean.getBoolean reads the system property, which is true only when it is set to
        // "true".
        if (Boolean.getBoolean("config.ignoreBackupSessionStores"))
            return true;
        if (CoreBridge.getIsSupportTool() && syncCode <= 1)
            return true;
        return false;
    }

    /**
     * Inserts a new, unfinished entry into the BackupSession table and
     * journals it.
     */
    public synchronized boolean insertBackupSession(BJNetThreadObserver pStatusObsrvr, int pSyncCode, short pBUSetId, Date pStartTS) {

        // Skipped stores still report success, so the backup continues without BackupSession rows.
        if (ignoreBackupSessionStores(pSyncCode)) {
            BJLogger.addLine("Skipping insertBackupSession()");
            return true;
        }

        // The start time is stored as a Timestamp from the passed-in Date
        long lvStartMills = pStartTS.getTime();

        PreparedStatement lvPrepdStmnt = null;
        try {

            // The row is inserted with status 0 and no finish time. updateBackupSession() later
            // sets status 1, the finish time and the totals.
            String lvInsrt = "INSERT INTO BackupSession VALUES (" + "NULL," + // BUS_UniqueID
                    pSyncCode + "," + // BUS_SyncCode
                    "0," + // BUS_Status
                    pBUSetId + "," + // BUS_BackupSetID
                    "?," + // BUS_StartTS
                    "NULL," + // BUS_FinishTS
                    "0," + // BUS_ActNumFiles
                    "0," + // BUS_ActBytesReal
                    "0," + // BUS_ActBytesStored
                    "0," + // BUS_ErrNumFiles
                    "0" + ")"; // BUS_ErrBytesReal

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvInsrt);
                lvPrepdStmnt.setTimestamp(1, new Timestamp(lvStartMills));

                // Execute the BackupSession Insert statement
                if (lvPrepdStmnt.executeUpdate() != 1) {
                    BJLogger.addLine("BackupSession Insert Error(1) for Id: " + pSyncCode);
                    ivPossibleDBErrors = true;
                    return false;
                }

                // **** IMPORTANT: Journal the write. ****//
                try {
                    journal(false, pStatusObsrvr);
                } catch (ObserverAbortException e) {
                    BJLogger.addLine("Journaling Error insertBackupSession() Id: " + pSyncCode
                            + " ObserverAbortException: " + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                } catch (IOException e) {
                    BJLogger.addLine(
                            "Journaling Error insertBackupSession() Id: " + pSyncCode + " IOException: " + e.getMessage());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvPrepdStmnt.close();
            }

            return true; // success
        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in insertBackupSession()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of insertBackupSession()

    /**
     * Marks the BackupSession entries with the given sync code as finished and
     * stores their finish time and totals.
     */
    public synchronized boolean updateBackupSession(int pSyncCode, Date pFinishTS, int pActNumFiles, long pActBytesReal,
            long pActBytesStored, int pErrNumFiles, long pErrBytesReal) {
        if (ignoreBackupSessionStores(pSyncCode)) {
            BJLogger.addLine("Skipping updateBackupSession()");
            return true;
        }

        long lvFinishMills = pFinishTS.getTime();

        PreparedStatement lvPrepdStmnt = null;
        try {
            // Every row with this sync code is finished together; at least one must match.
            String lvUpdate = "UPDATE BackupSession SET " + "BUS_Status = 1, " + "BUS_FinishTS = ?, "
                    + "BUS_ActNumFiles = " + pActNumFiles + ", " + "BUS_ActBytesReal = " + pActBytesReal + ", "
                    + "BUS_ActBytesStored = " + pActBytesStored + ", " + "BUS_ErrNumFiles = " + pErrNumFiles + ", "
                    + "BUS_ErrBytesReal = " + pErrBytesReal + " " + "WHERE BUS_SyncCode = ?";

            try {
                lvPrepdStmnt = ivDBConnection.prepareStatement(lvUpdate);
                lvPrepdStmnt.setTimestamp(1, new Timestamp(lvFinishMills));
                lvPrepdStmnt.setInt(2, pSyncCode);

                // Execute the BackupSession update statement
                int rowsUpdated = lvPrepdStmnt.executeUpdate();

                if (rowsUpdated > 0) {
                    return true; // success
                } else {
                    BJLogger.addLine(
                            "Update Error in updateBackupSession() Id: " + pSyncCode + ", rowsUpdated: " + rowsUpdated);
                    ivPossibleDBErrors = true;
                    return false;
                }
            } finally {
                lvPrepdStmnt.close();
            }

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in updateBackupSession()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of updateBackupSession()

    // *************************************************
    // ////////////// TABLE CREATION METHODS ////////////////////////////
    // *************************************************
    private void createFinderItemTable() throws SQLException, IOException {

        Statement lvStat = ivDBConnection.createStatement();

        try {
            // Drop the table if it exists already
            lvStat.executeUpdate("DROP TABLE FinderItem IF EXISTS");
        } catch (SQLException e) {
        }

        // CACHED tables keep their rows in the data file, not in memory. The drop above is wrapped
        // in a try, so a failed drop goes unnoticed and only the create can fail.
        lvStat.executeUpdate("CREATE CACHED TABLE FinderItem ("
                + "FIT_UniqueID INTEGER PRIMARY KEY,"
                + "FIT_ParentID INTEGER," +
                "FIT_BuSetID SMALLINT," +
                "FIT_BuItemID SMALLINT," +
                "FIT_Name VARCHAR(255)," +
                "FIT_LastModSecs BIGINT," +
                "FIT_LastBackedUpSecs BIGINT," +
                "FIT_LastBytesReal BIGINT," +
                "FIT_ToDeleteDate DATE," +
                "FIT_AFolder BIT," +
                "FIT_IsPackage BIT," +
                "FIT_FirstBUSessID INTEGER," +
                "FIT_DltForce TINYINT," +
                "FIT_DltApprCntr TINYINT," +
                "FIT_DltEventDate DATE," +
                "FIT_DltEventSessID INTEGER," +
                "FIT_NumberOfRevs SMALLINT," +
                "FIT_BytesTotalStored BIGINT)");

        lvStat.executeUpdate("CREATE INDEX idxFITParentID on FinderItem(FIT_ParentID)");
        lvStat.executeUpdate("CREATE INDEX idxFITBuSetID on FinderItem(FIT_BuSetID)");
        lvStat.executeUpdate("CREATE INDEX idxFITName on FinderItem(FIT_Name)");
        lvStat.executeUpdate("CREATE INDEX idxFITAFolder on FinderItem(FIT_AFolder)");
        lvStat.executeUpdate("CREATE INDEX idxFITDltForce on FinderItem(FIT_DltForce)");
        lvStat.close();
    }

    private void createItemRevisionTable() throws SQLException, IOException {

        Statement lvStat = ivDBConnection.createStatement();

        try {
            // Drop the table if it exists already
            lvStat.executeUpdate("DROP TABLE ItemRevision IF EXISTS");
        } catch (SQLException e) {
        }

        // addFile(), addFolder() and addSymLink() insert without a column list, so they depend on
        // this exact column order.
        lvStat.executeUpdate("CREATE CACHED TABLE ItemRevision (" + "IRV_UniqueID INTEGER PRIMARY KEY," +
                "IRV_FinderItemID INTEGER," +
                "IRV_CreatedSeconds BIGINT," +
                "IRV_ModifiedSeconds BIGINT," +
                "IRV_BackedUpMillis BIGINT," +
                "IRV_BackedUpSessID INTEGER," +
                "IRV_AFolder BIT," +
                "IRV_Comments VARCHAR(256)," +
                "IRV_Creator INTEGER," +
                "IRV_Type INTEGER," +
                "IRV_FinderFlags INTEGER," +
                "IRV_Privileges INTEGER," +
                "IRV_GroupID INTEGER," +
                "IRV_OwnerID INTEGER," +
                "IRV_IsAlias BIT," +
                "IRV_IsSymLink BIT," +
                "IRV_IsPackage BIT," +
                "IRV_IsHidden BIT," +
                "IRV_IsLocked BIT," +
                "IRV_HideExt BIT," +
                "IRV_ServerID TINYINT," +
                "IRV_PathOnServer VARCHAR(60)," +
                "IRV_BytesReal BIGINT," +
                "IRV_BytesStored BIGINT," +
                "IRV_EncryptType TINYINT," +
                "IRV_IntllVltID INTEGER," +
                "IRV_CmprssType TINYINT," +
                "IRV_VerifyFlag TINYINT," +
                "IRV_Segmented TINYINT," +
                "IRV_Diff_BasisID INTEGER)");

        lvStat.executeUpdate("CREATE INDEX idxIRVFinderItemID on ItemRevision(IRV_FinderItemID)");
        lvStat.executeUpdate("CREATE INDEX idxIRVAFolder on ItemRevision(IRV_AFolder)");
        lvStat.executeUpdate("CREATE INDEX idxIRVVerifyFlag on ItemRevision(IRV_VerifyFlag)");

        lvStat.close();
        // The diff tables are renewed together with ItemRevision, so a new catalog never keeps
        // diff info for revisions it no longer has.
        diffCreateTables();
    } //  createItemRevisionTable()

    private void createSymLinkTable() throws SQLException {

        // ***************************************************
        // **** SymLink Table **********
        // ***************************************************
        //
        // SYM_UniqueID INTEGER PRIMARY KEY
        // SYM_PointsToPath VARCHAR(5000)

        Statement lvStat = ivDBConnection.createStatement();

        try {
            // Drop the table if it exists already
            lvStat.executeUpdate("DROP TABLE SymLink IF EXISTS");
        } catch (SQLException e) {
        }

        lvStat.executeUpdate("CREATE CACHED TABLE SymLink (" + "SYM_UniqueID INTEGER PRIMARY KEY,"
                + "SYM_PointsToPath VARCHAR(5000))");

        lvStat.close();

    } // end of createSymLinkTable()

    /**
        Creates the key/value Prefs table with an initial SYNC value of 1.
     */
    private void createPrefsTable() throws SQLException {

        Statement lvStat = ivDBConnection.createStatement();

        try {
            // Drop the table if it exists already
            lvStat.executeUpdate("DROP TABLE Prefs IF EXISTS");
        } catch (SQLException e) {
        }

        lvStat.executeUpdate("CREATE CACHED TABLE Prefs (" + "PRF_Key CHAR(10) PRIMARY KEY," + "PRF_Value VARCHAR(5000))");

        // A new Prefs table starts with SYNC = '1'. updatePrefsRecord() only updates, so it
        // depends on this row already existing.
        lvStat.executeUpdate("INSERT INTO Prefs VALUES ('SYNC', '1')");
        lvStat.close();

    }

    private void createRevTrackerTable() throws SQLException, IOException {

        Statement lvStat = ivDBConnection.createStatement();
        try {
            // Drop the table if it exists already
            lvStat.executeUpdate("DROP TABLE RevTracker IF EXISTS");
        } catch (SQLException e) {
        }

        // The IDENTITY column is what lets addRevTracker() insert NULL for the ID.
        lvStat.executeUpdate("CREATE CACHED TABLE RevTracker (" + "RVT_UniqueID INTEGER IDENTITY,"
                + "RVT_FitID INTEGER,"
                + "RVT_Action TINYINT,"
                + "RVT_SessId INTEGER)");

        lvStat.executeUpdate("CREATE INDEX idxRVTFitID on RevTracker(RVT_FitID)");
        lvStat.executeUpdate("CREATE INDEX idxRVTSessId on RevTracker(RVT_SessId)");
        lvStat.close();
    }

    private void createBackupSessionTable() throws SQLException, IOException {

        Statement lvStat = ivDBConnection.createStatement();

        try {
            // Drop the table if it exists already
            lvStat.executeUpdate("DROP TABLE BackupSession IF EXISTS");
        } catch (SQLException e) {
        }

        lvStat.executeUpdate("CREATE CACHED TABLE BackupSession (" + "BUS_UniqueID INTEGER IDENTITY,"
                + "BUS_SyncCode INTEGER," + "BUS_Status TINYINT," + "BUS_BackupSetID SMALLINT,"
                + "BUS_StartTS TIMESTAMP," + "BUS_FinishTS TIMESTAMP," + "BUS_ActNumFiles INTEGER,"
                + "BUS_ActBytesReal BIGINT," + "BUS_ActBytesStored BIGINT," + "BUS_ErrNumFiles INTEGER,"
                + "BUS_ErrBytesReal BIGINT)");

        lvStat.executeUpdate("CREATE INDEX idxBUSBackupSetID on BackupSession(BUS_BackupSetID)");
        lvStat.executeUpdate("CREATE INDEX idxBUSSyncCode on BackupSession(BUS_SyncCode)");
        lvStat.close();
    }

    ///////////////////////////////////////////////////////////////////////////

    /** Makes a catalog record holding the unique ID and the path on the server. */
    public BJdbCatRecord makeCatRecord(int pUniqueID) {
        // Variable(s) to populate for return object
        BJdbCatRecord lvCatRecToReturn = null;

        Statement lvStmnt = null;
        ResultSet result = null;

        try {
            try {

                // Create a statement.
                lvStmnt = ivDBConnection.createStatement();

                // Only the unique ID and the server path are filled in. Null means no such
                // revision or an error.
                result = lvStmnt.executeQuery("SELECT IRV_PathOnServer FROM ItemRevision WHERE IRV_UniqueID = "
                        + pUniqueID);

                // Return null if result.next()==false
                if (result.next()) {

                    // Only the unique ID and path are populated
                    lvCatRecToReturn = new BJdbCatRecord();

                    lvCatRecToReturn.setDBUniqueID(pUniqueID);
                    lvCatRecToReturn.setDBPathOnServer(result.getString(1));

                } else {
                    return null;
                }

            } // end of block for main try/catch block

            finally {
                lvStmnt.close();
                if (result != null) {
                    result.close();
                }
            } // end of finally block

            return lvCatRecToReturn;

        } // end of SQLException try block

        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in makeCatRecord(1)\n" + "The SQLException message is: "
                    + e.getMessage());
            ivPossibleDBErrors = true;
            return null;
        }
    } // end of makeCatRecord()

    /** Stores the record's path on the server into its ItemRevision. */
    public boolean updateDBFromCatRecord(BJdbCatRecord pCatRecord) {
        PreparedStatement lvSetAllInfoStmnt;
        try {
            String lvQry = "UPDATE ItemRevision SET IRV_PathOnServer = ? WHERE IRV_UniqueID = ?";
            lvSetAllInfoStmnt = ivDBConnection.prepareStatement(lvQry);
        } catch (SQLException e) {
            BJLogger.addLine("BJdbCatalog.updateDBFromCatRecord() exception creating statement: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        try {
            try {
                lvSetAllInfoStmnt.setString(1, pCatRecord.getDBPathOnServer());
                lvSetAllInfoStmnt.setInt(2, pCatRecord.getDBUniqueID());

                int lvRows = lvSetAllInfoStmnt.executeUpdate();
                // Exactly one ItemRevision row must match the record's unique ID.
                if (lvRows == 1) {
                    return true;
                } else {
                    BJLogger.addLine("Update error updateDBFromCatRecord() Unique: " + pCatRecord.getDBUniqueID());
                    ivPossibleDBErrors = true;
                    return false;
                }
            } // end of finally block
            finally {
                // Clear parameters
                lvSetAllInfoStmnt.clearParameters();
                lvSetAllInfoStmnt.close();
            }
        } catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in updateDBFromCatRecord()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

    } // end of updateDBFromCatRecord()

    private String getPrefsRecordValue(String pKey) {

        String lvValue = null;

        try {
            // Execute the query
            ivGetPrefsStmnt.setString(1, pKey);
            ResultSet result = ivGetPrefsStmnt.executeQuery();

            if (result.next()) {
                // Set the return value
                lvValue = result.getString(1);
            } else {
                lvValue = null;
            }

            // Clear parameters
            ivGetPrefsStmnt.clearParameters();
            // Close result
            result.close();

            return lvValue;

        } // end of SQLException try block
        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in getPrefsRecordValue()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return null;
        }
    } // end of getPrefsRecordValue()

    private boolean updatePrefsRecord(String pKey, String pValue) {
        try {
            try {
                // Set parameter
                ivUpdatePrefsStmnt.setString(1, pValue);
                ivUpdatePrefsStmnt.setString(2, pKey);

                int lvRows = ivUpdatePrefsStmnt.executeUpdate();

                // Exactly one Prefs row must match the key, so this cannot add a new key.
                if (lvRows == 1) {
                    return true;
                } else {
                    BJLogger.addLine("Update error updatePrefsRecord() Key/Value: " + pKey + "/" + pValue);
                    ivPossibleDBErrors = true;
                    return false;
                }
            } // end of finally block
            finally {
                // Clear parameters
                ivUpdatePrefsStmnt.clearParameters();
            }
        } // end of main try block
        catch (SQLException e) {
            BJLogger.addLine(
                    "An error occured creating statement in updatePrefsRecord()\n" + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }
    } // end of updatePrefsRecord()

    /**
     * Updates the Prefs table with the application SyncCode from the
     * shared preferences.
     */
    public boolean updateSyncCode() {
        // The value comes from the shared preferences, not from a parameter. Callers must store
        // the new code there first.
        int lvSyncCode = BJSettingsDB.sharedPrefs().getSyncCode();
        return updatePrefsRecord("SYNC", String.valueOf(lvSyncCode));
    } // end of updateSyncCode()

    /**
     * Returns the SyncCode stored in the Prefs table, or 0 if it is missing or
     * unreadable.
     */
    public int getCurrentSyncCode() {
        int lvInt;
        // Fetch the string value from the Prefs database
        String lvSyncCode = getPrefsRecordValue("SYNC");

        // If it's null, return zero (*shouldn't* happen)
        if (lvSyncCode == null) {
            // A missing SYNC row, a read error or a value that is not a number all give 0. Only
            // the last two set the error flag.
            return 0;
        }

        try {
            lvInt = Integer.parseInt(lvSyncCode);
        } catch (NumberFormatException nfe) {
            BJLogger.addLine("NumberFormatException in getCurrentSyncCode(): " + nfe.getMessage());
            ivPossibleDBErrors = true;
            lvInt = 0;
        }
        return lvInt;

    } // end of getCurrentSyncCode()

    /**
     * Marks that the next compacting open should set the 1.7.1 upgrade
     * property on the database.
     */
    public void setSpecial173UpgradeFlag() {
        ivSpecial173UpgradeInProgress = true;
    }

    /**
        Finds the FinderItem ID of the BU item's root by stepping through the
        components of its path.  Returns -1 on errors or if not found, -2 on
        database errors.
     */
    public synchronized int ftchFitIdForBUItemRoot(BJdbBUItem pBUItem, short pBUSetId, boolean pUsePendingPath) {
        // Only types 0 and 1 are looked up; any other type is logged as an error and returns -1.
        if (pBUItem.getType() == BJdbBUItem.TYP_FOLDER || pBUItem.getType() == BJdbBUItem.TYP_FILE) {
            try {
                int lvCatIDSoFar = 0;
                String lvPathToUse = "";
                if (pUsePendingPath) {
                    lvPathToUse = pBUItem.getPendOrigFullPath();
                } else {
                    lvPathToUse = pBUItem.getFullPath();
                }

                // StringTokenizer skips empty tokens, so a leading or doubled separator adds no
                // empty name. The walk starts at parent 0, the top of the FinderItem tree.
                StringTokenizer lvToken = new StringTokenizer(lvPathToUse, File.separator);
                boolean lvNeedFolderBack = true;
                String lvCurNameFromPath;
                while (lvToken.hasMoreTokens()) {
                    lvCurNameFromPath = lvToken.nextToken();
                    // Every component before the last must be a folder, because the looked-up ID
                    // becomes the parent for the next one.
                    if (lvToken.hasMoreTokens()) {
                        lvNeedFolderBack = true; // more to get...
                        lvCatIDSoFar = ftchFITUnqIDForParIDAndName(lvCatIDSoFar, lvCurNameFromPath, pBUSetId, lvNeedFolderBack);
                    } else {
                        // last one: type 1 items are looked up as folders
                        if (pBUItem.getType() == BJdbBUItem.TYP_FOLDER) {
                            // For type 1 the last component is looked up as a folder, for type 0
                            // as a file.
                            lvNeedFolderBack = true;
                            lvCatIDSoFar = ftchFITUnqIDForParIDAndName(lvCatIDSoFar, lvCurNameFromPath, pBUSetId, lvNeedFolderBack);
                        } else {
                            lvNeedFolderBack = false; // want files
                            lvCatIDSoFar = ftchFITUnqIDForParIDAndName(lvCatIDSoFar, lvCurNameFromPath, pBUSetId,
                                    lvNeedFolderBack);
                        }
                    } // end of last token test
                } // end of token get-name loop

                return lvCatIDSoFar;
            } // end of big try block

            catch (Exception e) {
                ivPossibleDBErrors = true;
                BJLogger.addLine("Master caught exception in ftchFitIdForBUItemRoot(): " + e.getMessage());
                return -1;
            }
        } else {
            BJLogger
                    .addLine("Error: ftchFitIdForBUItemRoot() encountered an item that wasn't a File or Folder.  Type: "
                            + pBUItem.getType());
            ivPossibleDBErrors = true;
            return -1;
        }
    } // end of ftchFitIdForBUItemRoot() method

    private synchronized int ftchFITUnqIDForParIDAndName(int pParID, String pName, short pSetId, boolean pNeedFolder) {
        int lvUniqueID = -1;

        // Items with a non-zero FIT_DltForce are not found by this lookup.
        String lvQry = "SELECT FIT_UniqueID FROM FinderItem WHERE FIT_ParentID = ? and FIT_Name = ? and FIT_AFolder=? AND FIT_DltForce=0";
        PreparedStatement lvUnqIDFrmParIDNameStmnt = null;

        try {
            lvUnqIDFrmParIDNameStmnt = this.prepareStatement(lvQry);
            lvUnqIDFrmParIDNameStmnt.setInt(1, pParID);
            lvUnqIDFrmParIDNameStmnt.setString(2, pName);
            lvUnqIDFrmParIDNameStmnt.setBoolean(3, pNeedFolder);

            ResultSet result = lvUnqIDFrmParIDNameStmnt.executeQuery();

            if (result.next()) {
                lvUniqueID = result.getInt(1);
            } else {
                lvUniqueID = -1;
            }
            lvUnqIDFrmParIDNameStmnt.clearParameters();

            result.close();

            return lvUniqueID;

        } // end of SQLException try-block
        catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in ftchUnqIDForParIDAndName()\n"
                    + "The SQLException message is: " + e.getMessage());
            ivPossibleDBErrors = true;
            return -2; // database error
        }
    } // end of ftchUnqIDForParIDAndName()

    /**
        Descends from the top of the FinderItem tree while each level holds a
        single item.  Returns the single file found, or the deepest single
        folder, or null if the top level is empty or has several items.
     */
    public RestorableItem restorableItemBase() throws SQLException {

        RestorableItem parentItem = null;

        String sql = "SELECT * "
                + " FROM FinderItem WHERE FIT_ParentID=? ORDER BY FIT_Name";

        // A scroll-insensitive result set is requested, so next() can be called a second time to
        // test for a second row.
        PreparedStatement selectStmt = this.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                ResultSet.CONCUR_READ_ONLY);
        try {
            int fitID = 0;
            // The loop descends while a level holds exactly one item, starting at parent 0.
            // Example: a single folder "Users" holding a single folder "bob" that holds two items
            // returns "bob".
            while (true) {
                selectStmt.setInt(1, fitID);
                ResultSet result = selectStmt.executeQuery();

                try {
                    // An empty top level returns null. An empty folder further down returns that
                    // folder.
                    if (!result.next()) {
                        return parentItem;
                    }
                    RestorableItem singleItem = restorableItemFromFitResult(result);
                    if (result.next()) {
                        return parentItem;
                    }
                    // A single file ends the descent and is returned instead of its parent.
                    if (!singleItem.getIsFolder()) {
                        return singleItem;
                    }
                    fitID = singleItem.getFitUniqueID();
                    parentItem = singleItem;
                } finally {
                    result.close();
                }
            } // end of loop through single-item levels
        } finally {
            selectStmt.close();
        }
    } // end of restorableItemBase()

    private RestorableItem restorableItemFromFitResult(ResultSet result) throws SQLException {
        final int constAddlRevs = 0;

        long bytesReal = result.getLong("FIT_LastBytesReal");
        int numFiles = 0;
        // FIT_LastBackedUpSecs is filled from Date.getTime(), so it holds milliseconds.
        long whenBackedUp = result.getLong("FIT_LastBackedUpSecs");
        int fitParentID = result.getInt("FIT_ParentID");
        int fitUniqueID = result.getInt("FIT_UniqueID");
        boolean isFolder = result.getBoolean("FIT_AFolder");
        String name = result.getString("FIT_Name");
        int numAddlRevs = constAddlRevs;
        int oldestSyncCode = result.getInt("FIT_FirstBUSessID");
        int uniqueID = -1;
        oldestSyncCode = Integer.MAX_VALUE;
        RestorableItem singleItem = new BJRestorableItem(bytesReal, numFiles, whenBackedUp, fitParentID, fitUniqueID, isFolder,
                name, numAddlRevs, oldestSyncCode, uniqueID);
        return singleItem;
    }

    // Journaling API methods start here...

    public void jrnlStartForSession(BJNetThreadObserver pStatusObsrvr, BJProtocolInterface pPrtcl, String pRemoteLogsDir)
            throws IOException, SQLException {
        startJournaling(pPrtcl, pRemoteLogsDir, pStatusObsrvr);
    }

    /**
        Stops journaling, changing over when the journal is near its entry limit.
     */
    public void jrnlStopForSession(BJNetThreadObserver pStatusObsrvr) throws IOException, SQLException {
        stopJournaling(jrnlShouldFullSyncAtStop(), pStatusObsrvr);
    }

    /**
        Stops journaling.  A null doChangeover means a changeover happens when
        the journal is near its entry limit.
     */
    public void jrnlStopForSession(BJNetThreadObserver pStatusObsrvr, Boolean doChangeover)
            throws IOException, SQLException {
        // A null argument means the decision is made the same way as in the one-argument form.
        if (doChangeover == null) {
            doChangeover = jrnlShouldFullSyncAtStop();
        }
        stopJournaling(doChangeover, pStatusObsrvr);
    }

    /**
     * The support tool never changes over at stop.
     */
    private boolean jrnlShouldFullSyncAtStop() {
        if (CoreBridge.getIsSupportTool()) {
            // the support tool never changes over at stop
            return false;
        } else {
            int futureCount = 0;
            if (journaler.isJournaling()) {
                // This looks two entries ahead of the current one. With the default limit of 40, a
                // changeover at stop happens once the current entry number is 38 or more. When no
                // journal is active the count stays 0, and since the limit is at least 4, no
                // changeover happens.
                futureCount = journaler.journalEntryNumber() + 2;
            }
            return futureCount >= jrnlEntryLimit();
        }
    } // end of jrnlShouldFullSyncAtStop()

    private int jrnlEntryLimit() {
        // The configured limit is kept within 4..100 and defaults to 40. The same value drives
        // both jrnlShouldFullSyncAtStop() and wantsEarlyChangeover().
        Number maxEntries = BJConfig.getUserOrConfigNumber("opt.catdb.jrnl.max.entries", 40, 4, 100);
        return maxEntries.intValue();
    }

    public void notifyCatDBHasChanged() {
        // Let any listening objects know that something major has changed in the Catalog
        BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
    }

    /**
        Rebuilds the local Catalog from the remote journals into a temporary
        folder, swaps it in place of the current Catalog, reopens it, and
        stores the new statistics and pSyncCode in the preferences and the
        Catalog.
     */
    public boolean jrnlPerformRebuild(BJNetThreadObserver pStatusObsrvr, BJProtocolInterface pPrtcl, String pRemoteLogsDir,
            int pSyncCode) throws IOException, SQLException {

        // All result flags are reset so that possibleErrors(), rebuiltLax() and the skip count
        // describe only this rebuild.
        ivPossibleDBErrors = false;
        ivDidLaxRebuild = false;

        ivRebuildSkipCount = 0;
        ivSafeForUse = false;
        File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();

        if (lvDBFolder == null) {
            BJLogger.addLine("Error.  Null db folder returned in jrnlPerformRebuild().");
            ivPossibleDBErrors = true;
            return false;
        }
        File lvTempFolder = BJTempDir.getTempFolder();
        if (lvTempFolder == null) {
            BJLogger.addLine("Error.  Null temp folder returned in jrnlPerformRebuild().");
            ivPossibleDBErrors = true;
            return false;
        }
        File lvRebuiltCatDir = new File(lvTempFolder, "RebuiltCat");
        if (!lvRebuiltCatDir.exists()) {
            lvRebuiltCatDir.mkdir(); // OK to fail here
        }

        // This is decided before any remote work, because some of the marker checks delete their
        // marker and should count only once per rebuild.
        boolean lvFailOnMisnumbering = rebuildShouldFailOnMisnumbering();

        JournalSequence info = remoteJournalState(pStatusObsrvr, pPrtcl, pRemoteLogsDir);
        if (!rebuildCanProceed(info, lvFailOnMisnumbering))
            return false;

        String rebuiltPathname = rebuildRaw(lvRebuiltCatDir, pPrtcl, pRemoteLogsDir, pStatusObsrvr, lvFailOnMisnumbering);

        String msg = "JRNL:Finishing rebuild...";
        pStatusObsrvr.setStatus(msg, 1.0);
        String lvDBName = new File(rebuiltPathname).getName();

        // Renaming the folders requires the database to be closed first. From here on every early
        // return leaves it closed.
        doCloseDB(); // must close before renaming the folders
        // Any previous OldCat is removed first, so the rename of the current Catalog folder cannot
        // collide with it.
        File lvOldDBFolder = new File(lvTempFolder, "OldCat");
        if (lvDBFolder.exists()) {
            if (lvOldDBFolder.exists()) {
                if (!jrnlDeleteFolder(lvOldDBFolder)) {
                    ivPossibleDBErrors = true;
                    return false;
                }
            }
            if (!lvDBFolder.renameTo(lvOldDBFolder)) {
                BJLogger.addLine(
                        "Error.  Could not rename " + lvDBFolder.getAbsolutePath() + " to " + lvOldDBFolder.getAbsolutePath()
                                + " in jrnlPerformRebuild().");
                ivPossibleDBErrors = true;
                return false;
            }
        }

        // This is a File.renameTo move from the temp folder, so the temp and Catalog folders must
        // allow a plain rename.
        if (!lvRebuiltCatDir.renameTo(lvDBFolder)) {
            BJLogger.addLine("Error.  Could not rename " + lvRebuiltCatDir.getAbsolutePath() + " to "
                    + lvDBFolder.getAbsolutePath() + " in jrnlPerformRebuild().");
            ivPossibleDBErrors = true;
            return false;
        }

        // Rename the rebuilt database files to the Catalog names.
        File lvOldFile = null;
        File lvNewFile = null;
        // The rebuilt files carry the name of the rebuilt database. Each one present is renamed to
        // the Catalog name that doOpenDB() expects; missing ones are skipped.
        lvOldFile = new File(lvDBFolder, lvDBName + ".backup");
        lvNewFile = new File(lvDBFolder, "Catalog.backup");
        if (lvOldFile.exists()) {
            if (!lvOldFile.renameTo(lvNewFile)) {
                BJLogger.addLine("Error.  Could not rename " + lvOldFile.getAbsolutePath() + " to "
                        + lvNewFile.getAbsolutePath() + " in jrnlPerformRebuild().");
                ivPossibleDBErrors = true;
                return false;
            }
        }

        lvOldFile = new File(lvDBFolder, lvDBName + ".data");
        lvNewFile = new File(lvDBFolder, "Catalog.data");
        if (lvOldFile.exists()) {
            if (!lvOldFile.renameTo(lvNewFile)) {
                BJLogger.addLine("Error.  Could not rename " + lvOldFile.getAbsolutePath() + " to "
                        + lvNewFile.getAbsolutePath() + " in jrnlPerformRebuild().");
                ivPossibleDBErrors = true;
                return false;
            }
        }

        lvOldFile = new File(lvDBFolder, lvDBName + ".properties");
        lvNewFile = new File(lvDBFolder, "Catalog.properties");
        if (lvOldFile.exists()) {
            if (!lvOldFile.renameTo(lvNewFile)) {
                BJLogger.addLine("Error.  Could not rename " + lvOldFile.getAbsolutePath() + " to "
                        + lvNewFile.getAbsolutePath() + " in jrnlPerformRebuild().");
                ivPossibleDBErrors = true;
                return false;
            }
        }

        lvOldFile = new File(lvDBFolder, lvDBName + ".script");
        lvNewFile = new File(lvDBFolder, "Catalog.script");
        if (lvOldFile.exists()) {
            if (!lvOldFile.renameTo(lvNewFile)) {
                BJLogger.addLine("Error.  Could not rename " + lvOldFile.getAbsolutePath() + " to "
                        + lvNewFile.getAbsolutePath() + " in jrnlPerformRebuild().");
                ivPossibleDBErrors = true;
                return false;
            }
        }

        // Reopened with a compact and with the next file ID recalculated from the rebuilt rows,
        // not from the old preferences.
        if (!doReopenWithCompact(lvDBFolder, true)) {
            ivPossibleDBErrors = true;
            return false;
        }

        // OldCat is deleted only after the rebuilt catalog has opened, so a failed reopen still
        // leaves the previous catalog in OldCat.
        if (!jrnlDeleteFolder(lvOldDBFolder)) {
            // A leftover old catalog folder is not fatal; already logged.
        }
        notifyCatDBHasChanged();

        // Store the rebuilt catalog's statistics and the sync code in the preferences.
        try {

            BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();

            // The statistics are taken from the rebuilt catalog: file count, real bytes and stored
            // bytes of non-folder revisions. The file count is cast to int.
            long[] lvStats = getBackedUpStats();
            if (lvStats == null) {
                BJLogger.addLine("Could not get new statistics in helloRebuildDBMaster173().");
                return false;
            }
            lvPrefs.setActualNumFiles((int) lvStats[0]);
            lvPrefs.setActualBytesOrig(lvStats[1]);
            lvPrefs.setActualBytesFinal(lvStats[2]);

            // The sync code goes into both the preferences and the Catalog's Prefs table. The
            // preferences are saved first, so a failure of the later update leaves the two out of
            // step.
            lvPrefs.setSyncCode(pSyncCode);
            if (!BJSettingsDB.saveToDisk()) {
                BJLogger.addLine("Preferences could not be saved to disk in helloRebuildDBMaster173().");
                return false;
            }

        } catch (Exception e) {
            BJLogger.addLine("Exception caught updating Preferences in helloRebuildDBMaster173(): " + e.getMessage());
            ivPossibleDBErrors = true;
            return false;
        }

        // store the new sync code in the Catalog as well
        if (!updateSyncCode()) {
            BJLogger.addLine("Could not set local Catalog's new SyncCode in helloRebuildDBMaster173() to " + pSyncCode);
            ivPossibleDBErrors = true;
            return false;
        }

        return true;
    } // end of jrnlPerformRebuild()

    private boolean rebuildShouldFailOnMisnumbering() {
        boolean lvFailOnMisnumbering = true;

        // The support tool may allow a single lax rebuild via a secret marker.
        if (CoreBridge.getIsSupportTool()) {
            // Only in the support tool, this marker both turns the check off and records the
            // rebuild as lax.
            if (BJFileUtil.secretMarkerExistsAndDelete("Once_AllowLaxRebuild")) {
                lvFailOnMisnumbering = false;
                ivDidLaxRebuild |= true;
            }
        }

        if (lvFailOnMisnumbering) {
            if (BJFileUtil.checkSecretMarkerLogged("AllowMisnumbering")) {
                lvFailOnMisnumbering = false;
            }
        }

        // A one-time marker file in the user's Preferences folder also disables the check.
        File libDir = BJFileUtil.userLibraryDir();
        // This marker file under the user's Preferences folder turns the check off in any build,
        // and the result is logged.
        File sentinelFile = new File(libDir, "Preferences/special.bjx5.disable.misnumbering");
        if (BJFileUtil.checkMarkerFileAndDelete(sentinelFile)) {
            lvFailOnMisnumbering = false;
            BJLogger.addLine("Fail-on-misnumbering: " + lvFailOnMisnumbering);
        }

        return lvFailOnMisnumbering;
    }

    private boolean rebuildCanProceed(JournalSequence info, boolean failOnMisnumbering) {
        // Always true, so the rebuild does not depend on the remote journal state that was read.
        return true;
    }

    private String rebuildRaw(File localRebuildDir, BJProtocolInterface syncServer, String journalHome,
                              BJNetThreadObserver bjObserver, boolean pFailOnMisnumbering)
            throws IOException, SQLException {
        try {
            Rebuilder rebuilder = new Rebuilder();
            try {
                rebuilder.fullRebuild(localRebuildDir, pFailOnMisnumbering, syncServer, journalHome,
                        bjObserver);
            } finally {
                // collect the skip count even if the rebuild fails
                ivRebuildSkipCount = rebuilder.getSkipped();
            }
            String result = rebuilder.databasePathname();
            // A rebuild that completes without a database path counts as a failure.
            if (result == null)
                throw new IOException("Nothing was rebuilt");
            return result;
        } catch (IOException e) {
            this.ivPossibleDBErrors = true;
            throw e;
        } catch (SQLException e) {
            ivPossibleDBErrors = true;
            throw e;
        } catch (Exception cause) {
            ivPossibleDBErrors = true;
            IOException rethrow = new IOException(cause.getMessage());
            rethrow.initCause(cause);
            throw rethrow;
        } catch (Error e) {
            this.ivPossibleDBErrors = true;
            throw e;
        }
    } // end of rebuildRaw

    private boolean jrnlDeleteFolder(File pFolderToDelete) {
        if (pFolderToDelete == null) {
            return false;
        }
        // Failure is logged and flagged here, so callers that ignore the result still leave a
        // trace.
        boolean success = BJFileUtil.deleteItem(pFolderToDelete);
        if (!success) {
            BJLogger.addLine("jrnlDeleteFolder() could not delete folder " + pFolderToDelete.getAbsolutePath());
            ivPossibleDBErrors = true;
        }
        return success;
    }

    // ============== Diffing and Journaling methods =========================>

    // Diff-Connections management methods

    /**
     Call whenever the connection has been replaced, so the diffing database
     uses the current connection.  Journaling must be inactive.
     */
    private void diffConnectionChanged() {
        // The journaler captures through diffDAO.getDB(). Swapping the underlying connection while
        // a journal is active would split captured work across two connections, so the swap is
        // refused and the instance is flagged.
        if (journaler.isJournaling()) {
            ivPossibleDBErrors = true;
            throw new IllegalStateException("Journaling must be inactive");
        }
        // This must follow every replacement of ivDBConnection (open, compact reopen,
        // export/import). Otherwise the diff tables keep using a closed connection.
        diffDAO.getDB().swap(ivDBConnection);
    }

    private void diffCreateTables() throws IOException {
        diffDAO.renew();
    }

    public HistorianDAO getDAO() {
        return diffDAO;
    }

    /** Not supported; use catPast() instead. */
    public HistorySequence getHistorySequence(BJBUToBackupRec toBU) throws IOException {
        // Always throws; history is read through catPast().
        throw new IOException("See CatalogTender.catPast() and nested CatSeq class");
    }

    // Journaling methods

    /**
        Does an early changeover when a previous journaling error was recorded
        or the remote journal wants one.  Throws if isREBUILD, since both can't
        be done.
     */
    public void jrnlMayDoEarlyChangeover(boolean fullLogMessages, boolean isREBUILD, BJNetThreadObserver observer,
            BJProtocolInterface protocol, String remoteJournalsDir) throws IOException, SQLException {
        // The unsynced flag lives in the user defaults, so a journaling failure in one run forces
        // a new journal in the next.
        boolean wasUnsynced = jrnlGetUnsynced();
        if (wasUnsynced) {
            trueWithLoggedReason(true, "detected a previous journaling error");
        }
        if (wasUnsynced || wantsEarlyChangeover(fullLogMessages, observer, protocol, remoteJournalsDir)) {
            // An early changeover and a rebuild cannot both happen in one action. The caller gets
            // an exception instead of either one.
            if (isREBUILD) {
                throw new IOException("Early changeover needed before Rebuild action, but can't logically do both.");
            } else {
                doEarlyChangeover(observer, protocol, remoteJournalsDir);
                // The unsynced flag is cleared only after the early changeover finished without
                // throwing.
                if (wasUnsynced) {
                    jrnlSetUnsynced(false);
                }
            }
        }
    }

    private void doEarlyChangeover(BJNetThreadObserver observer, BJProtocolInterface protocol, String remoteJournalDir)
            throws IOException, SQLException {
        // A test switch that simulates a resync failure. SyncFailedException is an IOException, so
        // callers handle it like a real failure.
        if (BJConstants.getTestBoolean("test.jrnl.resync.fails")) {
            throw new SyncFailedException("Fake journal-resync failure");
        }

        if (ivDBConnection == null) {
            throw new SQLException("Database Connection is null.");
        }
        // The early changeover starts its own journal, so an active one here means the sequence
        // was entered twice.
        if (journaler.isJournaling()) {
            throw new IOException("Journaling is active, should be inactive.");
        }

        startJournaling(protocol, remoteJournalDir, observer);

        // change over only if nothing was captured since the start
        boolean doChangeover = journaler.capturesSinceStart() == 0;
        // This is a start/stop pair that changes over only when nothing was captured between the
        // two calls. A session that did capture something is stopped without a changeover.
        stopJournaling(doChangeover, observer);
    } // end of doEarlyChangeover()

    private boolean wantsEarlyChangeover(boolean fullLogMessages, BJNetThreadObserver observer, BJProtocolInterface protocol,
            String remoteJournalsDir) {
        JournalSequence info = remoteJournalState(observer, protocol, remoteJournalsDir);
        // A null state comes from remoteJournalState(), which has already logged the reason, and
        // does not force a changeover.
        if (info == null)
            return false; // already logged
        // An invalid remote journal state always asks for a new journal; the reason is logged only
        // when fullLogMessages is set.
        if (!info.isValid())
            return trueWithLoggedReason(fullLogMessages, "from " + info);
        int maxEntries = jrnlEntryLimit();
        // itemNum() counts from zero, so item 39 means 40 entries. With the default limit of 40
        // that already asks for a new journal.
        int entries = info.itemNum() + 1;
        if (entries >= maxEntries)
            return trueWithLoggedReason(true, "has " + entries + " entries; max " + maxEntries);
        return false;
    }

    private boolean trueWithLoggedReason(boolean logTheReason, String reason) {
        if (logTheReason)
            BJLogger.addLine("Starting new journal: " + reason);
        return true;
    }

    private JournalSequence remoteJournalState(BJNetThreadObserver observer, BJProtocolInterface protocol,
            String remoteJournalsDir) {
        JournalSequence info = null;
        try {
            // Any failure is logged and returned as null instead of thrown.
            info = journaler.infoForJournaling(protocol, remoteJournalsDir, observer);
        } catch (Exception why) {
            BJLogger.addFullException(why, "Can't retrieve journal info");
        }
        return info;
    }

    /** True if a journaling failure was recorded and not yet resolved. */
    private boolean jrnlGetUnsynced() {
        return CoreBridge.coreUserDefaults().booleanForKey("jrnlUnsynced");
    }

    /**
     * Records in the user defaults whether the journal is out of sync.
     */
    private void jrnlSetUnsynced(boolean state) {
        CoreBridge.coreUserDefaults().setBooleanForKey(state, "jrnlUnsynced");
    }

    /**
     Marks the journal as unsynced after a journaling failure.
     */
    private void caughtJournalException(Exception why) {
        // Every journaling failure, abort or not, marks the journal unsynced. The next
        // jrnlMayDoEarlyChangeover() then starts a new journal.
        if (why instanceof ObserverAbortException) {
            jrnlSetUnsynced(true);
        } else {
            jrnlSetUnsynced(true);
        }
    }

    /**
     *
     * @return the next entry number
     * @throws IOException
     * @throws SQLException
     */
    private int startJournaling(BJProtocolInterface syncServer, String remoteJournalDir, BJNetThreadObserver bjObserver)
            throws IOException, SQLException {
        // Starting twice is harmless: an active journal just reports its next entry number.
        if (journaler.isJournaling()) {
            return journaler.journalEntryNumber() + 1;
        }
        // Configuration happens once, before the first start. Later starts reuse the same capture
        // folder, log size, attempts and compression settings.
        if (!journaler.canJournal()) {
            // one-time configuration
            journaler.setLocalCaptureDir(BJUserDataDirs.sharedInstance().getTempDir());
            if (CoreBridge.getIsSupportTool()) {
                journaler.setSelfCorrectingStart(false);
            }
            // This is the same log size given to HSQLDB at open.
            journaler.setLogsize(ivDBMaxLogSize.intValue());
            // 0-10 attempts, default 3.
            Number maxTries = BJConfig.getUserOrConfigNumber("opt.catdb.jrnl.max.tries", 3, 0, 10);
            // Upload attempts are clamped to 0..10 and default to 3.
            journaler.setUploadAttempts(maxTries.intValue());
            BJLogger.addTrace("CatDB", "opt.catdb.jrnl.max.tries: " + maxTries);
            BJLogger.addTrace("CatDB", "opt.catdb.jrnl.max.entries: " + jrnlEntryLimit());
            // This is a system property in kilobytes; 0 or unset keeps the journaler's default.
            // For example, 64 sets a threshold of 64 * 1024 = 65536 bytes.
            int jrnlCompressKB = Integer.getInteger("opt.catdb.jrnl.compress.kb", 0);
            if (jrnlCompressKB > 0) {
                BJLogger.addTrace("CatDB", "opt.catdb.jrnl.compress.kb: " + jrnlCompressKB);
                journaler.setCompressionThreshold(jrnlCompressKB * 1024);
            }
        }
        try {
            journaler.startJournaling(diffDAO.getDB(), syncServer, remoteJournalDir, bjObserver);
        } catch (IOException why) {
            caughtJournalException(why);
            throw why;
        } catch (SQLException why) {
            caughtJournalException(why);
            throw why;
        }
        return journaler.journalEntryNumber() + 1;
    }

    /**
     *
     * @throws IOException
     * @throws SQLException
     */
    private void stopJournaling(boolean doChangeover, BJNetThreadObserver bjObserver) throws IOException, SQLException {
        try {
            journaler.stopJournaling(doChangeover, bjObserver);
        } catch (IOException why) {
            caughtJournalException(why);
            throw why;
        } catch (SQLException why) {
            caughtJournalException(why);
            throw why;
        }
    }

    /**
     *
     * @throws IOException
     * @throws SQLException
     */
    private void changeover(BJNetThreadObserver bjObserver) throws IOException, SQLException {
        // Without an active journal there is nothing to change over, so this returns quietly.
        if (!journaler.isJournaling()) {
            return;
        }
        try {
            journaler.journalChangeover(bjObserver);
        } catch (IOException why) {
            caughtJournalException(why);
            throw why;
        } catch (SQLException why) {
            caughtJournalException(why);
            throw why;
        }
    }

    /**
     *
     * @throws IOException
     * @throws SQLException
     */
    private void checkpoint(BJNetThreadObserver bjObserver) throws IOException, SQLException {
        if (journaler.isJournaling()) {
            try {
                journaler.journalCheckpoint(bjObserver);
            } catch (IOException why) {
                caughtJournalException(why);
                throw why;
            } catch (SQLException why) {
                caughtJournalException(why);
                throw why;
            }
        } else {
            // With no journal active, the diff database is checkpointed directly.
            diffDAO.getDB().checkpoint(false);
        }
    }

    // Time limit for estimating the capture size, and the size above which a capture is sent.
    private int journalTimeLimit = 15000;
    /**
     * Both limits are read on every journal() call. Raising journalIncreaseLimit means fewer,
     * larger captures. Lowering it means a send after almost every write.
     */
    private int journalIncreaseLimit = 100 * 1024;

    /**
     *
     * @throws IOException
     * @throws SQLException
     */
    private void journal(boolean forceWrite, BJNetThreadObserver bjObserver) throws IOException, SQLException {
        // With no journal active, writes go only to the local Catalog and nothing is captured for
        // them.
        if (!journaler.isJournaling()) {
            return;
        }
        // The estimate is made with a time limit of journalTimeLimit, 15000. Every write method
        // here calls journal(false, ...), so this size test decides when captures are sent during
        // a session.
        int estimatedSize = journaler.estimateCaptureSize(journalTimeLimit);
        // A capture is sent only when forced or when the estimate is above journalIncreaseLimit,
        // 100 * 1024 = 102400 bytes. Smaller changes stay pending and go out with a later
        // journal() call or at stop. A failure marks the journal unsynced before it is rethrown.
        if (forceWrite || estimatedSize > journalIncreaseLimit) {
            try {
                journaler.captureAndSend(false, bjObserver);
            } catch (IOException why) {
                caughtJournalException(why);
                throw why;
            } catch (SQLException why) {
                caughtJournalException(why);
                throw why;
            }
        }
    } // end of journal()

    /** Returns the revision history of the named item, newest first. */
    public synchronized HistorySequence catPast(int parentID, String name, int catID) throws SQLException {
        // Every call re-executes the one shared prepared statement. Re-executing a JDBC statement
        // closes its previous ResultSet, so a CatSeq must be read to the end before catPast() is
        // called again.
        catPast.setString(1, name);
        catPast.setInt(2, parentID);
        ResultSet results = catPast.executeQuery();
        return new CatSeq(catID, results, parentID, name);
    }

    /**
     * Wraps a live ResultSet. The caller must close() it, and it becomes invalid once catPast()
     * runs again.
     */
    private static class CatSeq implements HistorySequence {
        private final int catID;
        private ResultSet results;
        private String description;

        CatSeq(int catID, ResultSet results, int parentID, String fileName) {
            this.catID = catID;
            this.results = results;
            description = "" + parentID + "/" + fileName;
        }

        @Override
        public String toString() {
            return description;
        }

        public int currentCatID() {
            return catID;
        }

        public boolean next() throws SQLException {
            // Columns are 1 IRV_UniqueID, 2 IRV_BackedUpMillis and 3 IRV_Diff_BasisID, as selected
            // by the catPast statement.
            return results.next();
        }

        public int pastCatID() throws SQLException {
            return results.getInt(1);
        }

        public int pastBasisID() throws SQLException {
            return results.getInt(3);
        }

        public long pastBUSecs() throws SQLException {
            return results.getLong(2);
        }

        public void close() throws SQLException {
            results.close();
        }
    } // end of CatSeq nested class

} // end of BJdbCatalogDB
