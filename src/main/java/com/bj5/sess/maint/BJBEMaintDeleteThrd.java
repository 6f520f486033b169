package com.bj5.sess.maint;

import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJOVCatRecord;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.tornetia.syncing.ObserverAbortException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Vector;

/**
 Deletes catalog items immediately or sets / clears their delete dates.
*/
public class BJBEMaintDeleteThrd extends BJPauseStopper implements BJNetThreadObserver {
// =======================================
// things to be set up
// =======================================
// constants
private static final boolean VERBOSE = false;
private static final boolean TESTONLY = false;

/**
 * Values for pMaintActionFlag; any value other than DELETENOW takes the delete-date path.
 */
public static final int SETDELDATE = 0;
public static final int DELETENOW = 1;

private Vector<BJOVCatRecord> ivCatItemsVect;
private int ivMaintActionFlag;
/**
 * Used only on the delete-date path, where 0 clears the dates instead of setting them.
 */
private long ivDelDate;
private BJdbCatalogDB ivCatDB;
/**
 * Prepared once in setupDBQueries and reused for every folder doDelDateFolder visits; parameter 1
 * is the parent ID.
 */
private PreparedStatement ivChildsFromParID;

// The Observer responsible for this instance
private BJBEMaintActionThrdObserver ivObserver;

/**
 * Set by any failed step and never reset during a run; handed to the observer once in the finally
 * block.
 */
private boolean ivHadErrs;
private String ivErrLog = "";

// The Back End Controller takes care of all Session communication,
// right down to the OpenChannels and the Semaphores.
private BJBackEndController ivBackEnd;

/**
 * Sync code read from the shared prefs and passed with every set or clear of a delete date.
 */
private int ivSessID;

// =======================================
// "machinery"
// =======================================
public BJBEMaintDeleteThrd(
	Vector<BJOVCatRecord> pSelectedCatDBItems, 
	int pMaintActionFlag,
	long pDelDate,
	BJBEMaintActionThrdObserver pObserver,
	Object unusedNSWindow
	) {
	super("DeleteHandler");
	ivCatItemsVect = pSelectedCatDBItems; 
	ivMaintActionFlag = pMaintActionFlag;
	ivDelDate = pDelDate;
	ivObserver = pObserver;
}

/**
 * Worker body: opens the backend session, starts journaling, then processes every selected item.
 * Every early return still passes through finally, which stops journaling, ends the backend
 * session and notifies observer and UI.
 */
public void customRunner()
{
int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
try{
	//initialize rebuild progress bar
	ivObserver.progBarAnimation(true);

	//init remote backend
	if (ivMaintActionFlag == DELETENOW) ivBackEnd = new BJBackEndController(
		BJBackEndController.TYPE_DELIMMED, "", this, false, true);
	else ivBackEnd = new BJBackEndController(
		BJBackEndController.TYPE_DELDATE, "", this, false, true);
	// A failed hello ends the run with errors before journaling starts.
	if(!ivBackEnd.hello()) {
		ivHadErrs = true;
		return;
	}
	
	
	// start journaling
	try {
		// Journaling starts before any catalog change; the finally block stops it on every exit.
		BJdbCatalogDB.sharedInstance().jrnlStartForSession(this, ivBackEnd.connectedSyncServer(), ivBackEnd.logsDirOnSyncServer());
	}
	catch (ObserverAbortException e) {
		BJLogger.addLine(
			"ObserverAbortException setting up Maintenance Delete for Journaling: " 
			+ e.getMessage()
			);
		ivHadErrs = true;
		return;
	}
	catch (IOException e) {
		BJLogger.addLine(
			"IOException setting up Maintenance Delete for Journaling: " 
			+ e.getMessage()
			);
		ivHadErrs = true;
		return;
	}
	catch (SQLException e) {
		BJLogger.addLine(
			"SQLException setting up Maintenance Delete for Journaling: " 
			+ e.getMessage()
			);
		ivHadErrs = true;
		return;
	}
	

	// who are we??
	if (BJSettingsDB.sharedPrefs() == null) {
		BJLogger.addLine("customRunner() could not obtain Prefs record.");
		ivHadErrs = true;
		return;
		}
	// Must be read before masterControl, since every delete-date call passes it.
	ivSessID = BJSettingsDB.sharedPrefs().getSyncCode();

	//cache the catalog DB reference
	ivCatDB = BJdbCatalogDB.sharedInstance();


	//do actions
	if( !shouldStopThread() ) {
		//start doing actual work
		masterControl();
		}
	}
catch (Exception e) {
	// get the original source of the exception:
	BJLogger.addLine("Caught unhandled exception in BJBEMaintDeleteThrd.customRunner(): " + e.getMessage());
	e.printStackTrace(System.out);
	// Exception details go only to BJLogger and stdout; the observer gets an empty log.
	ivErrLog = "";
	ivHadErrs = true;
	}
finally{

	// Stop errors are only logged so that goodbye, the observer notice and the release of memory
	// still run.
	try {
		BJdbCatalogDB.sharedInstance().jrnlStopForSession(this);
		}
	catch (ObserverAbortException e) {
		BJLogger.addLine(
			"ObserverAbortException stopping Journaling in Maintenance Delete: " 
			+ e.getMessage()
			);
		}
	catch (IOException e) {
		BJLogger.addLine(
			"IOException stopping Journaling in Maintenance Delete: " 
			+ e.getMessage()
			);
		}
	catch (SQLException e) {
		BJLogger.addLine(
			"SQLException stopping Journaling in Maintenance Delete: " 
			+ e.getMessage()
			);
		}
	
	
	if (ivBackEnd != null) ivBackEnd.goodByeSync();
	//finish up the progress bar
	ivObserver.progBarAnimation(false);
	//the finish message shows errors if !ivHadErrs is false
	ivObserver.setActionThrdFinished(ivHadErrs, ivErrLog);

	//notify the UI that the action has finished
	String lvNotificationCenterMsgWithPID;
	// The message name depends on the action, so listeners can tell an immediate delete from a
	// date change.
	if (ivMaintActionFlag == DELETENOW) lvNotificationCenterMsgWithPID = "setDeleteImmedFinished";
	else lvNotificationCenterMsgWithPID = "setDelDateFinished";
	BJDNC.postWithPid(lvNotificationCenterMsgWithPID, "UIEvent");

	//release memory
	cleanUpInstance();
	// Popped last, pairing with the push at the top of the method.
	CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
	}
}

// =======================================
// control
// =======================================

private void masterControl() {
	int i = 0;
	// set up DB access objects
	if (!setupDBQueries()) {
		ivHadErrs = true; 
		return;
		}
	
	// A null list counts as an error; an empty list simply finishes without work.
	if (ivCatItemsVect == null) {
		ivHadErrs = true;
		return;
	}
	
	// The item count is not used for progress; the bar stays indeterminate for the whole run.
	ivObserver.setupProgBar(true, 0);
	ivObserver.setText("Scanning");
	
	Iterator<BJOVCatRecord> lvItmIterator = ivCatItemsVect.iterator();

	BJOVCatRecord lvCurBUItemObj;
	
	while (lvItmIterator.hasNext()) {
		lvCurBUItemObj = lvItmIterator.next();
		i++;
		
		// Folders are walked with everything below them; files are handled as single records.
		if (ivMaintActionFlag == DELETENOW) {
			if (lvCurBUItemObj.ivDBAFolder()) {
				doImmedFolder(lvCurBUItemObj.ivDBUniqueID());
				}
			else {
				doImmedSingleFile(lvCurBUItemObj.ivDBUniqueID());
				}
			}
		else {
			if (lvCurBUItemObj.ivDBAFolder()) doDelDateFolder(lvCurBUItemObj.ivDBUniqueID(), ivDelDate);
			else doDelDateSingleFile(lvCurBUItemObj.ivDBUniqueID(), ivDelDate);
			}
		
		//reset status text
		ivObserver.setText("Scanning");

		// Checked after each item as well as inside the folder walks, so a stop never waits for
		// the whole selection.
		if (shouldStopThread()) 												// abandon work if ordered
			{return;}
		}

}

// =======================================
// DB access and queries
// =======================================
/**
 Prepares the query selecting the children of a parent folder.
 @return false if the statement could not be prepared
*/
private boolean setupDBQueries() {
	String lvIns = null;

//init prepareStatements
	ivChildsFromParID = null;

	try {
			// Column positions matter: doDelDateFolder reads 1 (ID), 2 (folder flag) and 3 (name).
			// Files sort before subfolders, then by name, newest revision first.
			lvIns = "SELECT " +
				"ItemRevision.IRV_UniqueID, " +		//1
				"FinderItem.FIT_AFolder, " +		//2
				"FinderItem.FIT_Name, " +			//3
				"FinderItem.FIT_ToDeleteDate," +	//4
				"FinderItem.FIT_DltEventDate," +	//5
				"ItemRevision.IRV_PathOnServer," +	//6
				"ItemRevision.IRV_IsSymLink," +		//7
				"ItemRevision.IRV_BackedUpMillis " +	//8
				"FROM ItemRevision, FinderItem " +
				"WHERE FinderItem.FIT_UniqueID = "
				+ "ItemRevision.IRV_FinderItemID " +
				"AND FinderItem.FIT_ParentID = ? " +
				"ORDER BY FinderItem.FIT_AFolder, " +
				"FinderItem.FIT_Name, " +
				"ItemRevision.IRV_BackedUpMillis DESC";
			ivChildsFromParID = ivCatDB.prepareStatement(lvIns, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			return true;
		} 
	catch (SQLException e) {
		BJLogger.addLine(
			"An error occured creating statement in BJBEMaintDeleteThrd.setupDBQueries(1)\nThe SQLException message is: " 
			+ e.getMessage());
		ivHadErrs = true;
		return false;
		}
	}

// =======================================
// delete file helper
// =======================================
private void doImmedFolder(int pFolderID) {
	// Stack of folder IDs. The top folder is queried; subfolders are pushed and its files deleted.
	// It is deleted and popped only after a pass finds no subfolder and no failed file, so every
	// folder goes after everything beneath it.
	Vector<Integer> lvIncompleteFolders = new Vector<Integer>();
	Vector<Integer> lvFailedItems = new Vector<Integer>();
	lvIncompleteFolders.add(new Integer(pFolderID));
	while (!lvIncompleteFolders.isEmpty()) {
		int lvLastItem = lvIncompleteFolders.size() - 1;
		Integer lvParentCatID = lvIncompleteFolders.get(lvLastItem);
		boolean lvCanRemoveParent = true;
		boolean lvHadFailure = false;
		try {
			int lvCatID = 0;
			Statement lvStmnt = ivCatDB.createStatement();
			ResultSet result = lvStmnt.executeQuery("Select ItemRevision.IRV_UniqueID, " +
				"ItemRevision.IRV_PathOnServer, " +
				"ItemRevision.IRV_AFolder, " +
				"ItemRevision.IRV_IsSymLink " +
				"from ItemRevision, FinderItem " +
				"WHERE FinderItem.FIT_UniqueID = "
				+ "ItemRevision.IRV_FinderItemID " +
				"AND FinderItem.FIT_ParentID="
				+ lvParentCatID.intValue());
			while (result.next()) {
				lvCatID = result.getInt(1);
				String lvServerDir = result.getString(2);
				boolean lvIsFolder = result.getBoolean(3);
				boolean lvIsSymLink = result.getBoolean(4);
				// Subfolders are not deleted here; they are deleted once they reach the top of the
				// stack and are empty.
				if (lvFailedItems.contains(new Integer(lvCatID))) {
					lvCanRemoveParent = false;
					lvHadFailure = true;
					}
				else if (lvIsFolder) {
					lvIncompleteFolders.add(new Integer(lvCatID));
					lvCanRemoveParent = false;
					}
				else if (!deleteItem(lvCatID, lvServerDir, lvIsFolder, lvIsSymLink)) {
					ivHadErrs = true;
					lvCanRemoveParent = false;
					lvFailedItems.add(new Integer(lvCatID));
					}
				if (shouldStopThread()) {
					result.close();
					lvStmnt.close();
					return;
					}
				}
			result.close();
			lvStmnt.close();
			}
		catch (SQLException e) {
			BJLogger.addLine(
				"An error occured creating statement in doImmedFolder()" +
				"\nThe SQLException message is: " 
				+ e.getMessage());
			ivHadErrs = true;
			return;
			}
			// The folder's own record and item go through doImmedSingleFile like any file.
			if (lvCanRemoveParent) {
				doImmedSingleFile(lvParentCatID);
				lvIncompleteFolders.remove(lvLastItem);
				}
			else if (lvHadFailure) {
				lvFailedItems.add(lvParentCatID);
				lvIncompleteFolders.remove(lvLastItem);
				}
		if (shouldStopThread()) return;
		}
	}

/**
 * Deletes the one ItemRevision with this ID; an ID matching no row does nothing and is not an
 * error.
 */
private void doImmedSingleFile(int pFileID) {
	try {
		int lvCatID;
		Statement lvStmnt = ivCatDB.createStatement();
		ResultSet result = lvStmnt.executeQuery("Select IRV_UniqueID, " +
			"IRV_PathOnServer, " +
			"IRV_AFolder, " +
			"IRV_IsSymLink " +
			"from ItemRevision " +
			"WHERE IRV_UniqueID="
			+ pFileID);
		lvCatID = 0;
		if (result.next()) {
			lvCatID = result.getInt(1);
			String lvServerDir = result.getString(2);
			boolean lvIsFolder = result.getBoolean(3);
			boolean lvIsSymLink = result.getBoolean(4);
			if (!deleteItem(lvCatID, lvServerDir, lvIsFolder, lvIsSymLink)) {
				ivHadErrs = true;
				}
			}

		lvStmnt.close();
		result.close();
		}
	catch (SQLException e) {
		BJLogger.addLine(
			"An error occured creating statement in BJBUTempDB.doImmedSingleFile()" +
			"\nThe SQLException message is: " 
			+ e.getMessage());
		ivHadErrs = true;
		}
	}
/**
 Removes the Catalog record, then deletes the archived file on the Storage Server
 (folders and symbolic links have no archived file).
*/
private boolean deleteItem(int pCatID, String pSessDir, boolean pIsFolder, boolean pIsSymLink) {
	ivObserver.setText("Processing ID:" + pCatID);

	// first of all, add in the full path information for use in the error logs
	String lvFullPath = ivCatDB.getPathFromCatID(pCatID) + " (ID: " + pCatID + ")"; 

	// The catalog record goes first; if that fails nothing on the Storage Server is touched and
	// false is returned.
	if (ivCatDB.deleteCatRecord(this, pCatID, pIsFolder, pIsSymLink)) {
		if (pIsFolder) BJLogger.addLine("Deleted Folder: " + lvFullPath);
		else {
			if (pIsSymLink) BJLogger.addLine("Deleted File: " + lvFullPath);
			else if (!ivBackEnd.fsDeleteFileOrFolder(true, pSessDir, pCatID + ".bjezc", true)) {
				// retry with the last flag cleared
				if (!ivBackEnd.fsDeleteFileOrFolder(true, pSessDir, pCatID + ".bjezc", false)) {
					// The catalog record is already gone here, so this log line is the only trace
					// of the file's path. For ID 42 the name that was tried is "42.bjezc" in
					// pSessDir.
					BJLogger.addLine("Error.  Could not delete File from Storage Server: " + lvFullPath);
					return false;
					}
				else BJLogger.addLine("Deleted File: " + lvFullPath);
				}
			else BJLogger.addLine("Deleted File: " + lvFullPath);
			}
		return true;
		}
	else {
		BJLogger.addLine("Error.  Could not delete record from ItemRevision: " + lvFullPath);
		return false;
		}
	}


// =======================================
// "Delete delayed:" queue file(s) for deletion at a specific point in time
// =======================================

/** Sets the delete date on the folder and everything below it; a pDelDate of 0 clears the dates instead. */
private void doDelDateFolder(int pFolderID, long pDelDate) {

	// Unlike doImmedFolder, each folder is popped as soon as it is taken, so it is processed once
	// and before its contents.
	Vector<Integer> lvIncompleteFolders = new Vector<Integer>();
	Integer lvCatID;

	lvIncompleteFolders.add(new Integer(pFolderID));

	while( !lvIncompleteFolders.isEmpty() ) {
		int lvLastItem = lvIncompleteFolders.size() - 1;
		lvCatID = lvIncompleteFolders.get(lvLastItem);
		lvIncompleteFolders.remove(lvLastItem);

		ivObserver.setText("Processing ID:" + lvCatID);
		
		if (pDelDate == 0) {	//this is the special case of clearing dates
			if (!ivCatDB.clearFitDeleteInfo(this, lvCatID.intValue(), ivSessID, (byte)0)) {
				BJLogger.addLine("Error.  Could not clear Delete Date for "
					+ ivCatDB.getPathFromCatID(lvCatID.intValue())
					+ ".  ID: "
					+ lvCatID.intValue()
					);
				ivHadErrs = true;
				}
			}
		else {
			//first set folder itself
			if (!ivCatDB.setFitDeleteInfo(this, lvCatID.intValue(), pDelDate, ivSessID, (byte)0))  {
				BJLogger.addLine(
					"Error.  Could not set Delete Date for "
					+ ivCatDB.getPathFromCatID(lvCatID.intValue())
					+ ".  ID: "
					+ lvCatID.intValue()
					);
				ivHadErrs = true;
				}
			}
			
		// Now go through its contents
		try {
			// Re-executing the shared statement closes its previous result set; each result is
			// read to the end before the next folder is taken.
			ivChildsFromParID.setInt(1, lvCatID.intValue());
			ResultSet result = ivChildsFromParID.executeQuery();

			while(result.next()) {
				// Subfolders are only queued; they get their own date with flag 0 when popped.
				if (result.getBoolean(2)) lvIncompleteFolders.add(new Integer(result.getInt(1)));
				else {
					ivObserver.setText(result.getString(3));
					if (pDelDate == 0) {	//this is the special case of clearing dates
						if (!ivCatDB.clearFitDeleteInfo(this, result.getInt(1), ivSessID, (byte)2)) {
							BJLogger.addLine("Error.  Could not clear Delete Date for "
								+ ivCatDB.getPathFromCatID(result.getInt(1))
								+ ".  ID: "
								+ result.getInt(1)
								);
							ivHadErrs = true;
							}
						}
					else {
						// Files use the same flag values as doDelDateSingleFile, so a file is
						// treated alike whether selected directly or reached through a folder.
						if (!ivCatDB.setFitDeleteInfo(this, result.getInt(1), pDelDate, ivSessID, (byte)1))  {
							BJLogger.addLine(
								"Error.  Could not set Delete Date for "
								+ ivCatDB.getPathFromCatID(result.getInt(1))
								+ ".  ID: "
								+ result.getInt(1)
								);
							ivHadErrs = true;
							}
						}
					} 
				if (shouldStopThread()) return;
				} 


			} 
		catch (SQLException e) {
			BJLogger.addLine(
				"An error occured creating statement in doDelDateFolder(2)\n" +
				"The SQLException message is: "
				+ e.getMessage()
				);
			ivHadErrs = true;
			// A query failure abandons the rest of this folder tree; the other selected items
			// still run.
			return;
			} 
		if (shouldStopThread()) return;
	} 
}

/**
@param pDelDate the moment in time when the Files should first be Deleted; 0 clears the date.
*/
private void doDelDateSingleFile(int pFileID, long pDelDate) {
	ivObserver.setText("Processing ID:" + pFileID);

	if (pDelDate == 0) {	//this is the special case of clearing dates
		if (!ivCatDB.clearFitDeleteInfo(this, pFileID, ivSessID, (byte)2)) {
			BJLogger.addLine("Error.  Could not clear Delete Date for "
				+ ivCatDB.getPathFromCatID(pFileID)
				+ ".  ID: "
				+ pFileID
				);
			ivHadErrs = true;
			}
		}
	else {
		if( !ivCatDB.setFitDeleteInfo(this, pFileID, pDelDate, ivSessID, (byte)1) ) {
			BJLogger.addLine(
					"Error.  Could not set Delete Date for "
					+ ivCatDB.getPathFromCatID(pFileID)
					+ ".  ID: "
					+ pFileID
					);
			ivHadErrs = true;
			}
		}
	}


// =======================================
// close-up
// =======================================
private void cleanUpInstance() {
	// Drops references so the finished thread keeps no catalog, backend or observer alive; the
	// instance cannot run again afterwards.
	ivCatItemsVect = null;
	ivCatDB = null;
	ivChildsFromParID = null;

	ivObserver = null;
	ivErrLog = null;

	ivBackEnd = null;
	}

// =======================================
// Overriding didInitiatePauseStop()
// =======================================
/*
for any call with prmNewValue = 0, we don't need to do anything.
*/
	public void didInitiatePauseStop(int prmNewValue) {
		// 1 blocks the caller until the run reports itself paused, any value above 1 until it has
		// finished. The wait rechecks at least every 500 ms, and interrupts are ignored.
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
 Allows to signal in-session progress.
 @return  Whether the user has canceled a Thread.  If true, the owner
 of the Thread can check it and then return.  This allows the thread's owner to finish its work by
 itself and free resources for garbage collection.  Merely assigning {@code null} to the
 reference, on the other hand, does not get rid of the thread itself.
 */
    public boolean setStatus(
        String pText, double pPercent
	    ) {
	    // A stop request is returned before the UI is touched, so the backend can end its work.
	    if (shouldStopThread()) return true;

	ivObserver.setCount(pPercent);
	ivObserver.setText(pText);
	return false;
	}


/**
 Sets the status text and switches the progress bar between its indeterminate and determinate forms.
 See description of {@code setStatus} for return value.
 */
    public boolean prepareForProgress(
        boolean pIndtrmnt, String pText
	    ) {
	    if (shouldStopThread()) return true;

	// The observer is nulled by cleanUpInstance; without it text and bar are left unchanged.
	if (ivObserver != null) {
		ivObserver.setText(pText);
		if (pIndtrmnt) {
			ivObserver.setupProgBar(true, 0);
			ivObserver.progBarAnimation(true);
			}
		else {
			// A determinate bar runs to 100, matching the percentages passed to setStatus.
			ivObserver.setupProgBar(false, 100);
			ivObserver.progBarAnimation(false);
			}
		}
	return false;
	}


}
