/*
 * Runs the dispatch side of a backup session on its own thread. After it sets up history, encoding
 * and the encryption key, it copies every folder row of the temp DB into the catalog and starts a
 * BJBUFileTrans transfer thread. It then repeatedly takes the next temp DB item, records its
 * attributes, encodes it against its stored history, optionally hashes it, compresses and encrypts
 * it into a temp file, and queues it. The queue ivFilePrepQ, and the flags ivNoMoreFiles and
 * ivTransferAborted, are shared with the transfer thread, and both threads wait on and wake this
 * object's monitor. Teardown always waits for the transfer thread before it clears shared
 * references.
 */
package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJBUToBackupRec;
import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.core.commdb.Base64;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.BJxCryptBOUNCEY;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.tornetia.diffengine.api.BackupDirector;
import com.tornetia.diffengine.api.BackupInputStream;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.Historian;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.base.BasicHistorian;
import com.tornetia.diffengine.base.SnarkiveBackupDirector;
import com.tornetia.diffengine.shrink.GZIPShrinkInputStream;

import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

/**
 * This thread is the producer: it fills ivFilePrepQ, and the BJBUFileTrans it starts empties that
 * queue through getNextTempItem. Pause and stop values arrive through the BJPauseStopper base and
 * are passed on to the transfer thread.
 */
public class BJBUFilePrep extends BJPauseStopper implements BJNetThreadObserver {
    private static final boolean DEBUG = false;

    private BJBUMaster ivMaster = null;
    private BJBackEndController ivBackEnd;
    private boolean ivShowInterface;      // true if a progress controller was supplied
    /**
     * Set once nothing remains to prepare, or on an unhandled error in customRunner. It ends the
     * dispatch loop and makes getNextTempItem return null.
     */
    private boolean ivNoMoreFiles = false;        
    /**
     * Set through setTransferAborted. It ends the dispatch loop and breaks every queue wait in
     * prepAFile.
     */
    private boolean ivTransferAborted = false;
    /**
     * Limit on prepared items waiting in ivFilePrepQ; prepAFile blocks while the queue holds this
     * many.
     */
    private int ivMaxFilePreps;
    /**
     * FIFO of prepared items. readyToSend adds at the end on this thread and getNextTempItem
     * removes index 0 on the transfer thread; every access holds this object's monitor.
     */
    private Vector<BJBUToBackupRec> ivFilePrepQ = null;
    /**
     * Attempt number passed to findNextItem. It starts at 1 and rises only while it is below
     * ivMaxAttempts, so with both at 1 it stays 1.
     */
    private short ivCurAttempt = 1;
    private final short ivMaxAttempts = 1;
    /**
     * Session ID passed to every catalog write and to the transfer thread.
     */
    private int ivSessID;    
    private BJBUFileTrans ivTrnsfrThrd = null;
    /**
     * Directory that receives each file's encrypted output, named after its catalog ID.
     */
    private File ivTempFolder = BJTempDir.getTempFolder();
    
    /**
     * Loads and extends per-file history; prepareForFilePrep configures it with the catalog DAO.
     */
    private Historian myHistorian;
    /**
     * Builds each file's encoding stream from its history; prepareForFilePrep configures it with
     * RuleMaker rules.
     */
    private BackupDirector myDirector;

    private BackupStager ivPrgController;
        // may be null; always check before use
    private ProgressIndicator ivProgBar;

    
    // ------------------------------------------------------------------------
    // ======== constructors ========
    //
    
    BJBUFilePrep(BJBUMaster prmMaster,
                      int prmQDepth,
                      BackupStager prmPrgController,
                      int prmSessID,
                      BJBackEndController pBackEnd) {
                        
        super("FilePrep");
        
        ivMaster = prmMaster;
        ivMaxFilePreps = prmQDepth;
        // The capacity is only an initial size; the wait in prepAFile enforces the depth limit.
        ivFilePrepQ = new Vector<BJBUToBackupRec>(ivMaxFilePreps);

        ivPrgController = prmPrgController;
        if (ivPrgController == null) {
            ivShowInterface = false;
            } else {
                ivShowInterface = true;
                ivProgBar = ivPrgController.overallProgressIndicator();
            }

        ivSessID = prmSessID;
        ivBackEnd = pBackEnd;
        
    } 

    
    // ========================================================================
    // ======== customRunner ========
    //

    @Override
    public void customRunner() {
        // the autorelease pool pushed here must always be popped in the finally block.

        int myPool = 0;
        try {
            // Any early return below still reaches the finally block, which signals the master and
            // pops this pool.
            myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
            // Setup failure returns before any transfer thread exists, so waitForWorkersToStop
            // finds none and returns at once.
            if (!prepareForFilePrep())
                return;
                    
            // All folders reach the catalog before any file is prepared, and a failure here ends
            // the session before files start.
            if (!sendFolders()) {
                BJLogger.addLine("The backup process has been aborted due to an error"
                    + " while attempting to store the folder structure.  Aborting at"
                    + " this stage will prevent orphaned files from being backed up"
                    + " but not accessible for recovery.  You should attempt to run"
                    + " your backup again.");
                return;
            }                                

            // The transfer thread starts only after the folders are stored, and it consumes what
            // prepAFile queues.
            startTransferThread();
            
            // Each pass prepares at most one item or waits. A stop request, ivNoMoreFiles or
            // ivTransferAborted ends the loop.
            while (!shouldStopThread() && !ivNoMoreFiles && !ivTransferAborted) {
                try {
                    prepAFile();
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop checks its conditions again and
                    // continues.
                    BJLogger.addLine("Dispatcher run() caught an InterruptedException.");     
                }
            }
        } catch (Exception e) {
            BJLogger.addLine("Caught unhandled exception in BJBUFilePrep.customRunner(): " + e.getMessage());
            e.printStackTrace(System.out);
            // Setting the flag and notifying lets a transfer thread blocked in getNextTempItem
            // return null and finish, so the wait in finally can end.
            synchronized(this) {
                ivNoMoreFiles = true;
                notifyAll();
            }
        }
        finally {
            // This must come before cleanUpInstance, because the transfer thread still calls
            // getNextTempItem, which reads ivFilePrepQ.
            waitForWorkersToStop();         // waits for the transfer thread to finish
            ivMaster.setDispatchFinished();
            cleanUpInstance();    
            CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
        }
    } 

    
    // ************************************************************************
    // ======== prepareForFilePrep ========
    // sets up the forker factory, history and encoding objects and the encryption key
    
    private boolean prepareForFilePrep() {
        
        try {
            // Runs before sendFolders and processAFile create FileForker objects.
            BJFileUtil.setupForkerFactory();
            
            myHistorian = new BasicHistorian();
            myHistorian.configureDAO( BJdbCatalogDB.sharedInstance().getDAO() );

            myDirector = new SnarkiveBackupDirector();
            myDirector.configureRules( RuleMaker.makeRules() );
        } catch (IllegalArgumentException fatal) {
            fatal.printStackTrace(System.out);
            return false;
        } catch (Exception fatal) {
            fatal.printStackTrace(System.out);
            return false;
        }

        BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();
        if (lvPrefsRec == null) {
            BJLogger.addLine("prepareForFilePrep() could not obtain Prefs record.");
            return(false);
        }

        byte[] lvUserKeyByteArray = lvPrefsRec.plainKeyBytes("prepareForFilePrep");
        // Null key bytes fail setup, so no file is prepared without a key.
        if (lvUserKeyByteArray == null) {
            return(false);
        }
          
        // The true argument matches the flag given to each BJxCryptBOUNCEY that processAFile
        // creates for encryption.
        if(!BJxCryptBOUNCEY.setupInstance(true, lvUserKeyByteArray))
        {
            BJLogger.addLine("prepareForFilePrep couldn't set up encryption (2).");
            return(false);
        }

        return true;
        
    } 

    
    // ************************************************************************
    // ======== sendFolders ========
    // adds every folder recorded in the temp DB to the catalog.
    //
    
    private boolean sendFolders() {
        // remember the progress bar state so it can be restored afterwards
        boolean lvPrgIndeterminate = false;
        double lvPrgDoubleVal = 0.0;
        double lvPrgMaxVal = 0.0;
        double lvPrgMinVal = 0.0;

        // The state is captured only when a bar exists; the finally block restores it.
        if (ivProgBar != null) {
            lvPrgIndeterminate = ivProgBar.isIndeterminate();
            lvPrgDoubleVal = ivProgBar.doubleValue();
            lvPrgMaxVal = ivProgBar.maxValue();
            lvPrgMinVal = ivProgBar.minValue();
        }

        if (ivPrgController != null) {
            ivPrgController.setMainStatus("Updating Folder Structure");
        }

        BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();
        
        try {
            // One statement serves both queries; the count result is closed before the folder
            // query runs.
            Statement lvStmnt = BJBUTempDB.sharedInstance().createStatement();

            if (ivProgBar != null) {
                ResultSet rslt = lvStmnt.executeQuery("SELECT COUNT(*) FROM Folder");
                if (rslt.next()) {
                    ivProgBar.setIndeterminate(false);
                    ivProgBar.setDoubleValue(0.0);
                    // The bar advances by 1 per folder row, so with 250 folders it reaches 250
                    // after the last one.
                    ivProgBar.setMaxValue(rslt.getDouble(1));
                }
                rslt.close();
            }

            // Column 1 is the catalog ID, 2 the parent ID, 3 the name, 4 the full path, and 5 and
            // 6 the set and item IDs; they are read by index below.
            ResultSet result = lvStmnt.executeQuery("SELECT Fldr_CatID, Fldr_ParentID, Fldr_Name, Fldr_FullPath, Fldr_BuSetID, Fldr_BuItemID FROM Folder");

            BJBUToBackupRec lvToBURec = null;
            // One FileForker is reused for every folder by pointing its Pathname at each row's
            // path.
            FileForker lvNewItem = FileForker.MakeOne();
            lvNewItem.usePathname(new Pathname());
            String lvFullPath;

            while(result.next()) {
                if (ivProgBar != null) {
                    ivProgBar.incrementBy(1.0);
                }
                // note the true just passed in isFolder
                lvFullPath = result.getString(4);
                lvToBURec = new BJBUToBackupRec(0, result.getInt(2), result.getShort(5),
                                                 result.getShort(6), result.getString(3),
                                                 lvFullPath, true, 0, 0, false);
                // A folder keeps the catalog ID already stored in the temp DB, while files get a
                // new one in lookupNextTempDB.
                lvToBURec.setCatUniqueID(result.getInt(1));
                

                try {
                    lvNewItem.getPathname().setPath(lvFullPath);

                    lvToBURec.setFileAccess(lvNewItem.getFileAccess());
                    lvToBURec.setFileInfo(lvNewItem.getFileInfo(false));
                    lvToBURec.setIsHidden(lvNewItem.isHidden());
                    lvToBURec.setHideExtension(isExtensionHidden(lvFullPath));
                    lvToBURec.setIsPackage(isPackage(lvFullPath));
                } catch (Exception e) {
                    System.out.println("BJBUFilePrep.sendFolders() Exception with MBTK: " + e.getMessage());
                    BJLogger.addLine("BJBUFilePrep.sendFolders() detected that a folder no longer exists for backup: "
                        + lvFullPath);
                    result.close();
                    lvStmnt.close();
                    return false;
                }
                
                // A failed catalog insert also stops the pass with false.
                if (!lvCatDB.addFolder(this, lvToBURec, ivSessID)) {
                    BJLogger.addLine("An error occured adding folder to CatDB in BJBUFilePrep.sendFolders() for: "
                        + lvFullPath);
                    result.close();
                    lvStmnt.close();
                    return false;
                }
            }

            lvStmnt.close();
            result.close();
        } catch (SQLException e) {
            BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()"
                + "\nThe SQLException message is: " + e.getMessage());
            return false;
        } finally {
            // Runs on every exit, including the early returns inside the loop and the SQLException
            // path. It checkpoints the temp DB and gives the bar back its saved state.
            BJBUTempDB.sharedInstance().doCheckpoint(); 
            if (ivProgBar != null) {
                ivProgBar.setIndeterminate(lvPrgIndeterminate);
                ivProgBar.setDoubleValue(lvPrgDoubleVal);
                ivProgBar.setMaxValue(lvPrgMaxVal);
                ivProgBar.setMinValue(lvPrgMinVal);
            }
        }
        return true;
    } 

    
    // ************************************************************************
    // ======== prepAFile ========
    // prepares the next temp DB item, waiting while the queue is full.
    //

    private void prepAFile() throws InterruptedException {
        
        synchronized(this) {
            // Blocks while the queue is full. A pause or stop value, or an aborted transfer, also
            // ends the wait so the caller can react.
            while(ivFilePrepQ.size() >= ivMaxFilePreps  
                && getIvPauseStop() == NORMAL
                && !ivTransferAborted) {
                    wait();
            }
        }

        // the pause state may have changed while waiting, so check it again.
        
        if (getIvPauseStop() == NORMAL) {
            BJBUToBackupRec lvWaitingTempItem;
            synchronized(this) {
                // Fetched under the monitor; a found item gets a fresh catalog ID before it is
                // returned.
                lvWaitingTempItem = lookupNextTempDB();
            }
                
            if (lvWaitingTempItem != null) {
                try {
                    long millis = System.currentTimeMillis();
                    // Processing runs outside the lock, so the transfer thread can take queued
                    // items in the meantime.
                    boolean success = processAFile(lvWaitingTempItem);   
                    elapsedIn("processAFile", millis);
                    
                    // On a false result nothing is queued and no thread is woken.
                    if (success) {
                        synchronized(this) {
                            notifyAll();   // wakes threads waiting on the queue
                        }
                    }                        
                } catch (IOException e) {
                    BJLogger.addLine("BJBUFilePrep.prepAFile() caught an IOException in processAFile(): "
                        + e.getMessage());
                }
            } else {    // i.e. lvWaitingTempItem == null
                // if the next item is not ready, we end up here.
                synchronized(this) {
                    // No item is ready. First wait until the transfer thread empties the queue, so
                    // the decision to end is made with nothing still pending.
                    while(ivFilePrepQ.size() > 0
                        && getIvPauseStop() == NORMAL
                        && !ivTransferAborted) {
                            wait();
                    }
                    // Until the master reports a stage of 20 or more, the thread only waits to be
                    // woken, for example by doWakeUpFromMaster, and then looks again.
                    if (ivMaster.getIvCurrentBackupStage() >= 20) {
                        // Unfinished items at this point are a shortfall. With ivCurAttempt and
                        // ivMaxAttempts both 1, the shortfall sets ivNoMoreFiles right away.
                        if (ivMaster.getIvNumToBackup() > ivMaster.getIvNumFinished()) {
                            if (ivCurAttempt < ivMaxAttempts)
                                ivCurAttempt++;
                            else {
                                ivNoMoreFiles = true;      // will cause the customRunner loop to end
                                synchronized(this) {
                                    notifyAll();
                                }
                            }
                        } else {
                            // Every counted item is finished, so dispatch ends and any thread
                            // waiting on the monitor is woken.
                            ivNoMoreFiles = true;      
                            synchronized(this) {
                                notifyAll();
                            }
                        }
                    } else                                
                        wait();
                }
            }
        }
    } 
    /**
     * Takes a start time from System.currentTimeMillis and traces the difference; a start of 1000
     * and a current time of 1250 logs 250 ms.
     */
    private void elapsedIn(String label, long millis) {
            millis = System.currentTimeMillis() - millis;
            BJLogger.addTrace("FilePrep.time", "in " + label + ": " + millis + " ms");
    }

    
// -------------------

    private boolean processAFile(BJBUToBackupRec pItemToBackup) throws IOException {

        // Returns true when the item was either finished as a symbolic link or fully encoded,
        // encrypted, checked and queued. Failures found after encryption (an encryption error, a
        // file that changed, a size mismatch) delete the temp file and roll back any history this
        // attempt added.
        long millis = System.currentTimeMillis();
        // if any file were previously encrypted but the encryption later failed, make
	// sure that the toBackupRec's knowledge of its encrypted file is no longer valid
	// before trying any future attempts.
        pItemToBackup.setEncryptedFile(null);
	pItemToBackup.setDiffFileSummary(null);
        
        // The catalog ID from lookupNextTempDB also names this file's encrypted temp output.
        int lvCatID = pItemToBackup.catUniqueID();
        FileForker lvNewItem = FileForker.MakeOne();

        try {
            lvNewItem.usePathname(new Pathname());
            lvNewItem.getPathname().setPath( pItemToBackup.fullPath() );
            // A missing file returns false before any attribute is recorded.
            if (!lvNewItem.exists()) {
                BJLogger.addLine("Error:  detected that a file no longer exists for backup: "
                    + pItemToBackup.fullPath());
                return false;                
            }

            pItemToBackup.setFileAccess(lvNewItem.getFileAccess());
            FileInfo lvFInfo = lvNewItem.getFileInfo(false);
            pItemToBackup.setFileInfo(lvFInfo);
            pItemToBackup.setIsHidden(lvNewItem.isHidden());
            // bytesOrig is the sum of both lengths the forker reports. Together with the
            // modification time, it is compared after encryption to detect changes made during
            // reading.
            pItemToBackup.setBytesOrig(lvNewItem.length(true) + lvNewItem.length(false));
            pItemToBackup.setHideExtension(isExtensionHidden(pItemToBackup.fullPath()));

            // Only aliases whose creator and type codes match the pair below are handled as
            // symbolic links; other aliases go through normal encoding.
            if (lvNewItem.isAlias()) {

                int lvCreatorCode = lvFInfo.getFileCreator();               
                int lvTypeCode = lvFInfo.getFileType();
            
                // creator 'rhap', type 'slnk': a symbolic link
                if (lvCreatorCode == 1919443312 && lvTypeCode == 1936485995)  {
            
                    // A link stores no data, so its final size is 0 and it is completed here
                    // rather than queued.
                    pItemToBackup.setBytesFinal(0);                         
                    
                    String lvSymPath = null;
                    try {
                        lvSymPath = CoreBridge.coreWorkspace().symlinkTarget(pItemToBackup.fullPath());
                    } catch (Exception e) {
                        BJLogger.addException(e, "Can't resolve Symbolic Link for: " + pItemToBackup.fullPath());
                        return false;
                    }
                    if (lvSymPath == null) {
                        BJLogger.addLine("Error (2).  Could not obtain Symbolic Link target for: " + pItemToBackup.fullPath());
                        return false;                
                    }
                    
                    // The temp DB is marked finished before the catalog records the link and its
                    // target; a failure at either step returns false.
                    if (!BJBUTempDB.sharedInstance().finish(pItemToBackup)) {
                        BJLogger.addLine("FilePrep.processAFile.finish(3) failed for: " + pItemToBackup.fullPath());
                        return false;
                    }
                    if (!BJdbCatalogDB.sharedInstance().addSymLink(this, pItemToBackup, lvSymPath, ivSessID)) {
                        BJLogger.addLine("FilePrep.processAFile.addSymLink() failed for: " + pItemToBackup.fullPath());
                        return false;
                    }
                    
                    // The master's counters advance here because the transfer thread never
                    // receives this item.
                    ivMaster.incrementItemFinished(pItemToBackup.bytesOrig(), pItemToBackup.bytesFinal());
                    return true;
                }
            }
        } catch (Exception e) {
            BJLogger.addLine("ERROR preparing:  " + pItemToBackup.fullPath() + "."
                + "  Reason: MBTK error (" + e.getMessage()
                + ".  The file can no longer be accessed so it will be skipped for this attempt.");
            return false;
        }

	millis = System.currentTimeMillis();
	File prospectFile = new File(pItemToBackup.fullPath());

        FileHistory fileHistory = null;
	// A forced full backup skips history loading, so fileHistory stays null and preHistoryLen
	// becomes -1.
	if (!pItemToBackup.isForceFullBackup()) {
	    try {
            boolean createAsNeeded = true;
            // History is looked up by parent ID, file name and the new catalog ID. The sequence is
            // closed in the finally whether or not getFileHistory succeeds.
            HistorySequence itemSeq = BJdbCatalogDB.sharedInstance().catPast(pItemToBackup.parentID(),
                                                                             pItemToBackup.fileName(), 
                                                                             pItemToBackup.catUniqueID());
            try {
            fileHistory = myHistorian.getFileHistory(itemSeq, createAsNeeded);
            } finally {
                    itemSeq.close();
            }
        } catch(IOException ioe) {  
            BJLogger.addLine("ERROR loading history for: " + pItemToBackup.fullPath() + ".  Reason: " + ioe.getMessage());
            return false;
        } catch(SQLException sqle) {
            BJLogger.addLine("ERROR loading history for: " + pItemToBackup.fullPath() + ".  Reason: " + sqle.getMessage());
            return false;
	    }
	}

        // The length before encoding lets a summary added in this attempt be detected and removed
        // by revertHistory; 3 before and 4 after means one new summary.
        int preHistoryLen = (fileHistory == null) ? -1 : fileHistory.length();
	elapsedIn("HistorySequence len: " + preHistoryLen, millis);
        BJLogger.addTrace("FilePrep.history", "preHistLen: " + preHistoryLen
                + " for parID: " + pItemToBackup.parentID() + " name: "
                + pItemToBackup.fileName());
	
	millis = System.currentTimeMillis();
	BackupInputStream lvBackupStream = null;        
	try {
            Integer requiredHistoryLength = new Integer(1);
            // Set again for every file, since one director serves the whole session.
            myDirector.configure("historyLengthBeforeHashing", requiredHistoryLength);
            BJLogger.addTrace("FilePrep.history", "  reqd len: "
                + myDirector.configured("historyLengthBeforeHashing"));

	    // The director reads prospectFile and may add a summary to fileHistory while it builds the
	    // stream.
	    lvBackupStream = myDirector.getEncodingStream(prospectFile, fileHistory);

            // Attribute names and values are gathered only when this trace is enabled.
            if (BJLogger.willTrace("FilePrep.history")) {
                StringBuilder build = new StringBuilder();
                Iterator<?> names = lvBackupStream.names();
                while (names.hasNext()) {
                    String name = names.next().toString();
                    build.append(name).append("=");
                    build.append(lvBackupStream.getAttr(name)).append(" / ");
                }
                BJLogger.addTrace("FilePrep.history", "  bu-attrs: " + build);
            }

	    // A longer history means this attempt added a summary. The newest one is kept on the
	    // record so it can be completed and persisted after a good encryption.
	    if (fileHistory != null && fileHistory.length() > preHistoryLen) {
		FileSummary newest = fileHistory.getSummary(true);

		pItemToBackup.setDiffFileSummary(newest);
	    }

	    
	} catch (IOException why) {
            String msg = why.getMessage();
            // The OSError[-5000] text in the message selects the permission wording of the log
            // line.
            if (msg != null && msg.indexOf("OSError[-5000]") >= 0) {
                    BJLogger.addLine("ERROR accessing file for backup "
                        + "('Read' permission required): " + pItemToBackup.fullPath());
            } else{
                BJLogger.addLine("ERROR reading: " + pItemToBackup.fullPath()
                    + ".  Reason: " + msg);
            }
	    // The encoding stream is closed on failure so no file handle stays open.
	    if (lvBackupStream != null) try { lvBackupStream.close(); } catch (Exception ignored) { }
	    return false;
	} catch (Exception why) {
	    BJLogger.addException(why, "Encoding error for " + pItemToBackup.fullPath());
	    if (lvBackupStream != null) try { lvBackupStream.close(); } catch (Exception ignored) { }
	    return false;
	}

        millis = System.currentTimeMillis();
	// this is where we start hashing
	InputStream upstream = hashStream(lvBackupStream);
	// Hashing sits below compression, so the count and digest cover the encoded bytes before they
	// are compressed and encrypted.
	InputStream shrinkIn = new GZIPShrinkInputStream(upstream, 32*1024);
	
	boolean cryptOK = false;
        BJxCryptBOUNCEY lvCrypt = new BJxCryptBOUNCEY(true, this);   // for "forEncryption"
        try {
            // The output path is the temp folder plus the catalog ID, so ID 4711 writes
            // 4711.bjezc.
            File lvEncryptedFile = new File(ivTempFolder, lvCatID + ".bjezc");
            FileOutputStream lvOutEncrypt = new FileOutputStream(lvEncryptedFile);
            // The record learns the file before encryption runs, so removeEncryptedFile can delete
            // partial output if encryption fails.
            pItemToBackup.setEncryptedFile(lvEncryptedFile);
            cryptOK = lvCrypt.runItWithStreams(shrinkIn, lvOutEncrypt);
        } catch (IOException why) {
            cryptOK = false;
            String msg = why.getMessage();
            if (msg != null && msg.indexOf("OSError[-5000]") >= 0) {
                BJLogger.addLine("ERROR accessing file for backup "
                    + "('Read' permission required): " + pItemToBackup.fullPath());
            }
            else{
                BJLogger.addLine("ERROR reading: " + pItemToBackup.fullPath()
                    + ".  Reason: " + msg);
            }
        } catch (Exception cryptexc) {
            cryptOK = false;
            BJLogger.addLine("Encryption error for " + pItemToBackup.fullPath()
                + ": " + cryptexc.getMessage());
        } catch (Throwable e) {
            cryptOK = false;
            BJLogger.addFullException(e, "Encryption failed for " + pItemToBackup.fullPath());
        } finally {
            // Make sure that no open streams are left upon return.
            try { upstream.close(); } catch (IOException ignored) { }
        }
        millis = System.currentTimeMillis();
        BJLogger.addTrace("FilePrep.crypt", "ok:" + cryptOK + " didRd:" + lvCrypt.didRead
                + " didWr:" + lvCrypt.didWrite + " written:" + lvCrypt.getBytesWritten()
                + " '" + pItemToBackup.fileName() + "'");

        if (!cryptOK) {
            // discard any partial output and history so the file can be retried cleanly.
            
            BJLogger.addLine("Encryption did not complete: " + lvCrypt.didRead
                + " bytes read, " + lvCrypt.didWrite + " bytes written"
                + "\n  path: " + pItemToBackup.fullPath());
            pItemToBackup.removeEncryptedFile();
	    revertHistory(fileHistory, preHistoryLen);
            return false;
        }

        // Size and modification time are read again after encryption and compared with the values
        // captured before reading.
        long lvCurBytes = lvNewItem.length(true) + lvNewItem.length(false);
        long lvCurModTS = lvNewItem.getFileInfo(false).getTimeModified();

        // Either difference means the data read may be inconsistent; for example 10240 bytes
        // before and 10300 after. The output and any new history are then discarded.
        if ( (lvCurBytes != pItemToBackup.bytesOrig())
             || (lvCurModTS != pItemToBackup.ivFileInfo().getTimeModified()) ) {
            BJLogger.addLine("The file changed while we were reading it "
                + "and could not be backed up: " + pItemToBackup.fullPath());
            pItemToBackup.removeEncryptedFile();                               
	    revertHistory(fileHistory, preHistoryLen);
            return false; 
        }
        
        // the encrypted file on disk must be non-empty and match the bytes the encryptor wrote.
        boolean isOK = false;
        long lvOnDisk = pItemToBackup.ivEncryptedFile().length();
        if (lvOnDisk == 0) {
            BJLogger.addLine("Bytes of compressed and encrypted file on disk are 0 (zero) for "
                + pItemToBackup.fullPath());
        } else {
            long lvWritten = lvCrypt.getBytesWritten();
            if (lvWritten != lvOnDisk) {
                BJLogger.addLine("Bytes written by Encryptor (" + lvWritten
                    + ") don't match size of file on disk (" + lvOnDisk + ") for "
                    + pItemToBackup.fullPath());
            } else {
                // bytesFinal is the encrypted size on disk, set only after both checks pass.
                pItemToBackup.setBytesFinal(lvOnDisk);
                isOK = true;
            }          
        }

	millis = System.currentTimeMillis();
        //ending hash
	long payloadSize = 0;
        String redunHash = "";
	// With no digest configured, upstream is the plain stream, so the payload stays 0 and the hash
	// stays empty.
	if (isOK && upstream instanceof HashInputStream) {
                HashInputStream hashStream = (HashInputStream) upstream;
		payloadSize = hashStream.getCount();
                redunHash = hashToString(hashStream.getHash());
	}

	BJLogger.addTrace("FilePrep.hash", " " + pItemToBackup.fileName()
	    + "  payload: " + payloadSize + " hash: " + redunHash); 

        if (isOK) {
	    pItemToBackup.bytesPayload  = payloadSize;
	    pItemToBackup.redunHash = redunHash;

	    // The summary held since encoding gets the encoding stream's attributes and is persisted
	    // only on success.
	    FileSummary summary = pItemToBackup.diffFileSummary();
	    if (summary != null) {
		summary.addAttributes(lvBackupStream);
		summary.persist();
	    }
	    // Queuing is the last step, so the transfer thread never receives a half-prepared item.
	    isOK = readyToSend(pItemToBackup);
	  } else {
	    // encrypted output is unusable
	    pItemToBackup.removeEncryptedFile();
	    revertHistory(fileHistory, preHistoryLen);
	  }

	pItemToBackup = null;
	lvBackupStream = null;
        return isOK;
    } 

    private boolean isExtensionHidden(final String pathname) {
        // Passes false as the second argument of the workspace query; used for both folders and
        // files.
        return CoreBridge.coreWorkspace().isExtensionHiddenAtPath(pathname, false);
    }

    private boolean isPackage(final String pathname) {
        // Called only for folders in sendFolders.
        return CoreBridge.coreWorkspace().isFilePackageAtPath(pathname);
    }
    
// -------------------
    // queues a prepared item for the transfer thread.
    private synchronized boolean readyToSend(BJBUToBackupRec pItemToBackup) {
        // Synchronized because the transfer thread removes from the same Vector in
        // getNextTempItem.
        if (ivFilePrepQ.add(pItemToBackup))
            return(true);

        BJLogger.addLine("Error:  BJBUFilePrep.processAFile() couldn't add prepared File to Vector.");
        pItemToBackup.removeEncryptedFile();
        return false;
    }

    

    // ************************************************************************
    // ======== revertHistory ========
    // removes a summary that was added to the history during this attempt.
    // 
    private void revertHistory(FileHistory history, int originalLen) {
	// A null history (a forced full backup) or one no longer than originalLen is left as is. Only
	// the newest summary is removed, so at most one is undone.
	if ( history == null )
		return;
	if (history.length() > originalLen) {
		try {
		FileSummary newest = history.getSummary(true);
		// A removal failure is ignored; the caller returns false either way.
		newest.remove();
		} catch (IOException ignored) { }
	    }
    }

    // Hash Select stuff

    private String digestInUse = null;

    /**
     * Set after the first hashStream call, so the system property is read only once per instance.
     */
    private boolean didSelectHash;
    /**
     * Selects hex instead of Base64 in hashToString; it is read together with the digest choice.
     */
    private boolean isHexHash;

    private void hashSelect() {
        // getProperty with an empty default, followed by trim, means an unset property or one of
        // only spaces turns hashing off.
        String digestName = System.getProperty("current.redundancy.hash", "").trim();
        if (digestName == null || digestName.length() == 0) {
                digestInUse = null;
                return;
        }
        else if (digestName.startsWith("#")) {
            // digest commented out
            digestInUse = null;
            return;
        }
        // Can we actually use the algorithm as specified?
        try {
			// getInstance only checks that the platform offers the algorithm. The instance is
			// discarded, and hashDigest creates a new one for each file.
			MessageDigest.getInstance(digestName);
			digestInUse = digestName;
			BJLogger.addTrace("FilePrep.hash", "using digest: " + digestName);
        }
        catch (Exception caught) {
			// An unknown name is logged and digestInUse stays null, so hashing stays off.
			BJLogger.addException(caught, "Unknown digest algorithm: " + digestName);
        }
        // end of hashSelect()
    }

    private InputStream hashStream(InputStream stream)
    {
		if (!didSelectHash) {
			hashSelect();
			didSelectHash = true;
			isHexHash = BJConstants.getTestBoolean("current.redundancy.hash.hex");
		}
		if (digestInUse == null) {
			return stream;
		}
		// Each call gets a fresh MessageDigest from hashDigest, so one file's digest never carries
		// state from another.
		return new HashInputStream(stream, hashDigest());
	
		// end of hashStream()
	}


	private MessageDigest hashDigest() {
        // Returns null when no digest is selected or the platform rejects the name.
        if (digestInUse == null) return null;
        try {
            return MessageDigest.getInstance(digestInUse);
        }
        catch (Exception caught) {
            BJLogger.addException(caught, "Unknown digest algorithm: " + digestInUse);
            return null;
        }
    }

    private String hashToString(byte[] hashBytes) {
        // Null maps to failed and an empty digest to an empty string, so callers can tell the two
        // apart.
        if (hashBytes == null) {
            return "failed";
        }
        else if (hashBytes.length == 0) {
            return "";
        }
        else if (isHexHash) {
            return hex(hashBytes);
        }
        else {
        	int optURLSafe = 16;
            // Each '=' becomes a space and trim removes it from the ends, so an encoding that ends
            // in 'Q=' comes back ending in 'Q'.
            String encoded = Base64.encodeBytes(hashBytes, 8 | optURLSafe);
            return encoded.replace('=', ' ').trim();
        }
    }


    /*  ******* hex *******
    Convert bytes to a printable Hexadecimal string.
    
    If the argument is null, then the String "failed" is returned.
        Otherwise, the hex characters "0123456789abcdef" are used to populate a StringBuffer
        big enough for two hex characters per byte.
    */
    private String hex(byte[] bytes) {
        if (bytes == null) {
            return "failed";
        }
        final String HEX = "0123456789abcdef";
        StringBuffer build = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; ++i) {
            // value is the signed byte widened to int, so the masks keep just 4 bits. Byte 0xA7
            // (-89) gives (-89 >> 4) & 0xF = 10, which is 'a', and -89 & 0xF = 7, which is '7', so
            // the result is "a7".
            int value = bytes[i];
            build.append(HEX.charAt(0xF & (value >> 4)));
            build.append(HEX.charAt(0xF & value));
        }
        return build.toString();
    }
    
    
    // ************************************************************************
    // ======== startTransferThread ========
    // starts the file transfer thread.
    //

    private synchronized void startTransferThread() {
        if (ivShowInterface)
            ivTrnsfrThrd = new BJBUFileTrans(ivMaster, this, ivPrgController, ivSessID, ivBackEnd);
        else
            ivTrnsfrThrd = new BJBUFileTrans(ivMaster, this, null, ivSessID, ivBackEnd);
        
        ivTrnsfrThrd.start();
    }


    // ************************************************************************
    // ======== setTransferAborted() ========
    //

    public synchronized void setTransferAborted() {
        // Called from outside this thread. notifyAll wakes any wait in prepAFile so the dispatch
        // loop sees the flag and ends.
        ivTransferAborted = true;
        notifyAll();
    }
    
    
    // ************************************************************************
    // ======== waitForWorkersToStop ========
    // polls once a second until the transfer thread has finished its run.
    //

    private void waitForWorkersToStop() {
        // Returns at once when no transfer thread was started; an interrupt is logged and polling
        // continues.
        boolean lvKeepWaiting = true;
        while(lvKeepWaiting) {
            lvKeepWaiting = false;
            if (ivTrnsfrThrd != null) {
                if (ivTrnsfrThrd.getIvAmFinishedRun()) {
                    ivTrnsfrThrd = null;
                } else {
                    lvKeepWaiting = true;
                }
            }

            if (lvKeepWaiting) {
                try {
                    sleep(1000);
                } catch(InterruptedException e) {
                    BJLogger.addLine("stopWorkerThread() in Dispatcher caught an InterruptedException.");
                }
            }
        }
    }
    
    
    // ************************************************************************
    // ======== lookupNextTempDB() ========
    // fetches the next temp DB item for the current attempt and assigns it
    // a new catalog ID.
    //
    
    private BJBUToBackupRec lookupNextTempDB() {
        BJBUToBackupRec lvToReturn = null;
        
        // The item is chosen for the current attempt number. Null means nothing is ready now, not
        // necessarily that the work is done.
        lvToReturn = BJBUTempDB.sharedInstance().findNextItem(ivCurAttempt);
        // Each file gets a new unique catalog ID, which also names its encrypted temp file.
        if (lvToReturn != null)
            lvToReturn.setCatUniqueID( BJdbCatalogDB.sharedInstance().getNextUnique() );

        return lvToReturn;
    }
    


    // ************************************************************************
    // ======== getNextTempItem ========
    // used by the file transfer thread to get the next file to send.
    //
        
    public synchronized BJBUToBackupRec getNextTempItem() throws InterruptedException {
        BJBUToBackupRec aTempItem;
        // Wakeups come from notifyAll after an item is queued, when ivNoMoreFiles is set, or from
        // other callers; the loop checks its conditions again each time.
        while(ivFilePrepQ.size() == 0 && getIvPauseStop() == NORMAL && !ivNoMoreFiles) {
            wait();
        }

        // once this thread is unwaited when there are no more files to be sent, we'll end up just below here.
        // at this point, simply return null if there are no more files, and the transfer thread will know what
        // do do with 'no more files.'
        if (getIvPauseStop() == NORMAL && !ivNoMoreFiles) {                   
            // Items leave in the order readyToSend queued them.
            aTempItem = ivFilePrepQ.remove(0);

            notifyAll();    // notified so that the dispatch thread knows that it can dispatch again if it
                            // is waiting because there are already ivMaxQ files in its queue
            return aTempItem;
        }  
        return null;
    } 

    /**
     * Synchronized so the transfer thread reads the latest value set by this thread.
     */
    protected synchronized boolean ivNoMoreFiles() {
        return ivNoMoreFiles;
    }
    
    
    // ************************************************************************
    // ======== didInitiatePauseStop(int) ========
    // passes the pause/stop value on to the transfer thread and waits until
    // everything is paused or this thread has finished.
    //

    @Override
    public void didInitiatePauseStop(int prmNewValue) {
        
        // The transfer thread is told first, so both threads move toward the new state.
        if (ivTrnsfrThrd != null)
            ivTrnsfrThrd.performPauseStop(prmNewValue);
        
        if (prmNewValue == PAUSE) {
            while (!everythingPaused()) {
                // A finished thread can never report that it is paused, so the loop gives up as
                // soon as either thread has finished.
                if (getIvAmFinishedRun()) {
                    return;     // stopped.
                } 
                if (ivTrnsfrThrd != null && ivTrnsfrThrd.getIvAmFinishedRun()) {
                    return;     // stopped.
                }

                try {
                    wait(500);
                } catch(InterruptedException ignored) {}
            }
        } 
        
        if (prmNewValue > PAUSE) {
            while (!getIvAmFinishedRun()) {
                try {
                    wait(500);
                } catch(InterruptedException ignored) {}
            }
        }
    
    }
    private boolean everythingPaused() {
    
        // A transfer thread blocked on its auxiliary object counts as paused, with a log line;
        // otherwise it must report paused itself. In either case this thread must also be paused.
        if (ivTrnsfrThrd != null) {
            if (!ivTrnsfrThrd.blockedOnAuxObj()) {
                if (!ivTrnsfrThrd.getIvAmPaused()) {
                    return false;
                }
            } else
                BJLogger.addLine("ivTrnsfrThrd is blocked on Aux.");
        }
        
        if (!getIvAmPaused()) {
            BJLogger.addLine("Dispatcher returning false.");
            return false;
        }
        
        return true;
    }
    

    // ************************************************************************
    // ======== doWakeUpFromMaster ========
    //

    public synchronized void doWakeUpFromMaster() {
        // Wakes every wait on this monitor, including the stage wait in prepAFile, which then
        // reads the master's stage again.
        notifyAll();
    }  

    // ************************************************************************
    // ======== progress callbacks ========
    // update the progress bar and report whether the thread should stop.
    //

    public boolean setStatus (String pText, double pPercent) {
        // After prepareForProgress(false, ...) the range is 0.0 to 1.0, so pPercent 0.25 shows a
        // quarter. Returning shouldStopThread lets the caller cancel.
        if (ivProgBar != null)
            ivProgBar.setDoubleValue(pPercent);
            
        return shouldStopThread();
    }
    
    public boolean prepareForProgress (boolean pIndtrmnt, String pText) {
        if (ivProgBar != null) {
            // Indeterminate mode turns on threaded animation; determinate mode resets the bar to
            // 0.0 within a 0.0 to 1.0 range for setStatus.
            if (pIndtrmnt) {
                ivProgBar.setIndeterminate(true);
                ivProgBar.setUsesThreadedAnimation(true);
            } else {
                ivProgBar.setIndeterminate(false);
                ivProgBar.setUsesThreadedAnimation(false);
                ivProgBar.setDoubleValue(0.0);
                ivProgBar.setMaxValue(1.0);
                ivProgBar.setMinValue(0.0);
            }
        }
        return shouldStopThread();
    } 


    private void cleanUpInstance() {

        // Drops references only after the transfer thread has finished, so it belongs at the end
        // of customRunner's finally; any later use of the queue or master would hit null.
        ivMaster = null;
        ivBackEnd = null;            
        ivFilePrepQ = null;
        ivTrnsfrThrd = null;
        ivPrgController = null;
        ivTempFolder = null;
        ivProgBar = null;
        myHistorian = null;
        myDirector = null;

    } // END cleanUpInstance

} // END CLASS BJBUFilePrep *******************************
