/*
 * Runs a verify-and-restore pass over the local ItemRevision catalog and the remote file storage
 * on a worker thread. customRunner opens its own back end unless one was handed in, then
 * masterControl runs the steps in order: prepare three statements, reset each record's verify
 * flag, check that every FinderItem parent ID names an existing record, copy stored files from
 * local volumes or extracted TAR archives into a per-user storage tree, give each remote file that
 * has a file record flag 1, and report file records whose flag stayed above 1. A failing step sets
 * ivVerifyErrors. The finally block in customRunner turns that flag into a saved error code,
 * notifies the observer or master, and releases all state. Every step shares the prepared
 * statements and the progress bar.
 */
package com.bj5.sess.maint;

import com.apple.cocoa.application.NSWindow;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJBUProgWinController;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBERemoteFile;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.bu.BJBUMaster;
import com.ice.tar.InvalidHeaderException;
import com.ice.tar.TarArchive;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

/***************************************/
/******  BJBERestoreFromDVDs   *********/
/******                        *********/
/***************************************/

public class BJBERestoreFromDVDs extends BJPauseStopper implements BJNetThreadObserver
{
	/**
	 * Set only by the package constructor. When non-null it receives the verify outcome at the end
	 * of customRunner.
	 */
	private BJBUMaster							ivMaster = null;
	/**
	 * Prepared by setupDBQueries and reused by updateVerifyFlag for every flag change. Parameter 1
	 * is the new flag and parameter 2 the record ID.
	 */
	private PreparedStatement				ivUpdateVrfyFlagStmnt;
	/**
	 * Looks up a record by ID so checkParentPointers can count how many rows match a parent
	 * pointer.
	 */
	private PreparedStatement				ivSelectParentStmnt;
	/**
	 * Reads path, stored size, verify flag and folder bit for one ID. verifyRemoteWithDB reads its
	 * columns by position, so their order here matters.
	 */
	private PreparedStatement				ivVrfyRemoteStmnt;
	/**
	 * Used for path lookups and record deletion. customRunner fetches it again when this object
	 * opens its own back end, and cleanUpInstance sets it to null.
	 */
	private BJdbCatalogDB 					ivCatDB = BJdbCatalogDB.sharedInstance();
	/**
	 * Set only by the public constructor. It receives status text and the finish notice.
	 */
	private BJBEMaintActionThrdObserver		ivObserver;								// optional
	/**
	 * Failure flag that any step can set and nothing clears. The finally block in customRunner
	 * saves it as error code 1 or 0.
	 */
	private boolean							ivVerifyErrors;
	/**
	 * When ivBackEndSuppliedByBUMaster is true, this controller came from the package constructor
	 * and is neither created nor closed here. Otherwise customRunner opens it and calls
	 * goodByeSync at the end.
	 */
	private BJBackEndController ivBackEnd;
	private boolean ivBackEndSuppliedByBUMaster;

	private NSWindow            ivDialogWindow = null; // Save until the end
	
	private BJBUProgWinController ivPrgController;	//	ref does not own
	public	static final int					NOVERIFY = 0;
	public	static final int					SESSVERIFY = 1;
	public	static final int					FULLVERIFY = 2;
	private static final boolean VERBOSE = false;
	private static final boolean TESTONLY = false;
	/**
	 * Each step sets the bar's maximum to a row count and increments it by one per row. Every
	 * update is skipped when the bar is null.
	 */
	private com.bj5.bridge.ProgressIndicator ivProgBar;

	
	
//	==============================================================
//	======	Constructor and Accessors
//	==============================================================

	BJBERestoreFromDVDs(BJBUMaster pMaster, BJBUProgWinController pPrgController,
							int pVerifyFlag, BJBackEndController pBE)
				{
			// Package constructor for use by a backup master: the back end is passed in, and the
			// progress bar is taken from the controller only when a controller is given.
			super ("VerifyFiles");
			
			ivMaster = pMaster;
			ivPrgController = pPrgController;
			// The progress controller may be null
			if (ivPrgController != null)
				ivProgBar = ivPrgController.overallProgressIndicator();
			
			ivBackEnd = pBE;
			// Marks the back end as borrowed, so customRunner neither replaces it nor closes it.
			ivBackEndSuppliedByBUMaster = true;
					}
	
	/**
	 * Stand-alone constructor: there is no master and no back end, so customRunner opens its own
	 * verify back end, and the observer receives status text and the finish notice.
	 */
	public BJBERestoreFromDVDs(BJBEMaintActionThrdObserver pObserver,
											ProgressIndicator pProgBar, 
											int pVerifyFlag, NSWindow pWin)
	{
        super("VerifyFiles");
        
        ivObserver = pObserver;
        ivProgBar = pProgBar;
        ivDialogWindow = pWin;
		// With this false, customRunner creates the back end, says hello, and says goodbye in its
		// finally block.
		ivBackEndSuppliedByBUMaster = false;
	}


	/**
	 * Thread body. It connects if needed and runs masterControl unless a stop is already
	 * requested. The wrap-up in finally runs on every exit, so the error code is stored and the
	 * listeners hear the result.
	 */
	public void customRunner()
	{	
        // The pool number is popped as the last act of finally, so every exit path releases it,
        // including the early return after a failed hello.
        int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
		
        try
        {
			if (!ivBackEndSuppliedByBUMaster)
			{
				ivBackEnd = new BJBackEndController(BJBackEndController.TYPE_VERIFY,
																		"",
																		this,
																		false, true);
				
				// A failed hello returns at once. The finally block still runs, saving error code
				// 1 and calling goodByeSync on this back end.
				if (!ivBackEnd.hello(true, false))
				{
					ivVerifyErrors = true;
					return;
				}
				
				ivCatDB = BJdbCatalogDB.sharedInstance();
			}
			
            if (!shouldStopThread())
                masterControl();
        }
        catch (Exception e)
        {
			// Any unexpected exception from the steps, such as a runtime error while parsing a
			// path, counts as a verify failure instead of leaving the thread.
			ivVerifyErrors = true;
			BJLogger.addLine("Caught unhandled exception in BJBERestoreFromDVDs.customRunner(): " + e.getMessage());
			e.printStackTrace(System.out);
        }
        // The rest is all wrap-up code that runs, even if earlier runtime excetions come out...
        finally
        {
			// A stop seen between steps leaves the code at 0. However, setupVerifyFlag and
			// checkParentPointers return false when stopped in mid-walk, and masterControl counts
			// that as an error, giving code 1.
			if (ivVerifyErrors)
				BJSettingsDB.sharedPrefs().setVrfyErrCode(1);
			else
				BJSettingsDB.sharedPrefs().setVrfyErrCode(0);
			
			// Only a back end opened by this object is closed here. A borrowed one stays open for
			// its owner.
			if (!ivBackEndSuppliedByBUMaster)
			{
				if (ivBackEnd != null)
					ivBackEnd.goodByeSync();
			}
			
			// Both listeners get the same result. Which one is non-null depends on the constructor
			// used.
			if (ivObserver != null)
			{
				ivObserver.setActionThrdFinished(ivVerifyErrors, "");
			}
			
			if (ivMaster != null)
			{
				ivMaster.setVerifyFinished(ivVerifyErrors, "");
			} 

			BJDNC.postWithPid("verifyFinished", "UIEvent");
			
			// Closes the prepared statements and nulls every reference, so after a run the back
			// end, listeners, statements and progress bar are all null.
			cleanUpInstance();

            CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
		}		
	}
	
	/**
	 * Each of the first four steps ends the run on failure, since later steps rely on the prepared
	 * statements, the reset flags and the copied files. The final two steps only set the error
	 * flag.
	 */
	private void masterControl()
	{		
		// First setup the queries to the ItemRevision table
		if (!setupDBQueries())
		{
			ivVerifyErrors = true;
			return;
		}

		if (shouldStopThread())
			return;

		// Mark every record as not yet verified before the run begins
		if (!setupVerifyFlag())
		{
			ivVerifyErrors = true;
			return;
		}
		
		if (shouldStopThread())
			return;

		// check to make sure that every cat record with a non-zero parentID is valid
		if (!checkParentPointers())
		{
			ivVerifyErrors = true;
			return;
		}
		
		if (shouldStopThread())
			return;

		// Get the files, if necessary
		if (!getFilesFromHardDrive())
		{
			ivVerifyErrors = true;
			return;
		}
		
		if (shouldStopThread())
			return;

		// Read the Sess Dir for all files and make sure they have a record in the db
		if (!compareRemoteWithDB())
			ivVerifyErrors = true;
		
		// A mismatch found by compareRemoteWithDB does not end the run; only a stop request does.
		// The missing-record report therefore still follows.
		if (shouldStopThread())
			return;
		
		// Are there any files in the database that could not be found on remote?
		if (!lookForDBRecsNotVerified())
			ivVerifyErrors = true;

		return;
	}



	//	========================================================
	//	======	Setup Db queries
	//	========================================================
	private boolean setupDBQueries()
	{
		String 					lvInsrt = null;		// Insert statement - varies
		
		try
		{											// Break up creation to print error messages if necessary
			// The three statements stay in fields for the whole run and are closed only by
			// cleanUpInstance. If one fails to prepare, those made before it stay open until then.
			lvInsrt = "UPDATE ItemRevision SET IRV_VerifyFlag = ? WHERE IRV_UniqueID = ?";
            ivUpdateVrfyFlagStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);
						
			lvInsrt = "SELECT IRV_UniqueID FROM ItemRevision WHERE IRV_UniqueID = ?";
            ivSelectParentStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);
						
			// verifyRemoteWithDB reads these by position: 1 path, 2 bytes stored, 3 verify flag, 4
			// folder bit.
			lvInsrt = "SELECT IRV_PathOnServer, IRV_BytesStored, IRV_VerifyFlag, IRV_AFolder FROM ItemRevision WHERE IRV_UniqueID = ?";
            ivVrfyRemoteStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);			
	    }
		catch(SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in getFolderContents(1)\n" +
				   "The SQLException message is: " + e.getMessage());
			   return false;			   
		}
		
		return true;
	}
		
	//	========================================================
	//	======	Mark records as not yet verified
	//	========================================================
	//	Flag 1 becomes 3, everything else below 2 becomes 2
	private boolean setupVerifyFlag()
	{
		// Only rows with a flag below 2 are touched, so values of 2 or 3 left by an unfinished
		// earlier run stay. Example: flags 0, 1, 1, 3 become 2, 3, 3, 3. Afterwards no record
		// holds 1, which verifyRemoteWithDB relies on to treat a flag of 1 as a match made in this
		// run.
		if (ivPrgController != null)
			ivPrgController.setMainStatus("Verifying internal folder structure");
		if (ivObserver != null)
			ivObserver.setText("Verifying internal folder structure");
		
		try
		{
	        Statement 				lvStmnt = null;
	        ResultSet 				result = null;		
	        int						lvCatID, lvCurVrfyFlag;			
			
			try
			{
				lvStmnt = BJdbCatalogDB.sharedInstance().createStatement();

				// The count is a separate query so the bar gets a fixed maximum before the rows
				// are walked. It runs on the same statement, so its result is closed before the
				// next query replaces it.
				if (ivProgBar != null)
				{
					result = lvStmnt.executeQuery("Select COUNT(*) from ItemRevision WHERE IRV_VerifyFlag < 2");
					if (result.next())
					{
						ivProgBar.setIndeterminate(false);
						ivProgBar.setDoubleValue(0.0);
						ivProgBar.setMaxValue(result.getDouble(1));
					}
					result.close();
				}
				
				// Each row is updated through the separate prepared statement while this result
				// set stays open on its own statement.
				result = lvStmnt.executeQuery("SELECT IRV_UniqueID, IRV_VerifyFlag FROM ItemRevision WHERE IRV_VerifyFlag < 2");
				
				while(result.next())
				{
					if (ivProgBar != null)
						ivProgBar.incrementBy(1.0);

					lvCatID = result.getInt(1);
                    lvCurVrfyFlag = result.getInt(2);

					if (lvCurVrfyFlag == 1)
					{
						if (!updateVerifyFlag(lvCatID, 3))
						{				
							BJLogger.addLine("Error.  Could not set Verify Flag to 3.  ID: " + lvCatID);
							return false;
						}
					}
					else
					{
						if (!updateVerifyFlag(lvCatID, 2))
						{				
							BJLogger.addLine("Error.  Could not set Verify Flag to 2.  ID: " + lvCatID);
							return false;
						}
					}					
					
					// A stop here returns false, which masterControl records as an error.
					if (shouldStopThread())
						return false;
				} 
				
				lvStmnt.close();
				result.close();
				return true;
			} 
			catch(SQLException e)
			{
			   BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()\n" +
				   "The SQLException message is: " + e.getMessage());
			   return false;			   
			} 
			finally
			{
				// Runs on every exit, including the early returns after a failed update or a stop.
				// Under JDBC, closing the statement also closes its open result set.
				closeStatementQuietly(lvStmnt);
			}
		}
		finally
		{
		}
	}



	//	========================================================
	//	======	Check Parent Pointers
	//	========================================================
	//	Make sure that each ItemRevId record with a parent pointer
	//			actually references a record
	private boolean checkParentPointers()
		{
		// Walks every FinderItem parent ID and looks it up as an ItemRevision ID. A bad pointer is
		// logged and fails the step, but the walk goes on so one run reports all of them. A SQL
		// error on a lookup ends the walk at once.
		if (ivPrgController != null)
			ivPrgController.setMainStatus("Verifying local database");
		if (ivObserver != null)
			ivObserver.setText("Verifying local database");

		boolean			lvToReturn = true;
       	Statement 		lvStmnt = null;
        ResultSet 		result = null, lvParentRslt = null;		
		int				lvParentID;			
		
		try
		{
			lvStmnt = BJdbCatalogDB.sharedInstance().createStatement();

			if (ivProgBar != null)
			{
				result = lvStmnt.executeQuery("Select COUNT(*) from FinderItem");
				if (result.next())
				{
					ivProgBar.setIndeterminate(false);
					ivProgBar.setDoubleValue(0.0);
					ivProgBar.setMaxValue(result.getDouble(1));
				}
				result.close();
			}
			
			result = lvStmnt.executeQuery("SELECT FIT_ParentID FROM FinderItem");
			
			while(result.next())
			{
				if (ivProgBar != null)
					ivProgBar.incrementBy(1.0);

				// This is 0 for the top level item and can be safely skipped.				
				lvParentID = result.getInt(1);				
				if (lvParentID != 0)
				{
					try
					{
						// Exactly one match is required. No row logs a missing parent, and a
						// second row logs a duplicate. Example: parent ID 42 with two rows of ID
						// 42 fails as a duplicate.
						ivSelectParentStmnt.setInt(1, lvParentID);
						lvParentRslt = ivSelectParentStmnt.executeQuery();
                        if (lvParentRslt.next())
                        {
							if (lvParentRslt.next())
							{
								// This is the eror.  There should only be one parent with each ID
								BJLogger.addLine("Error.  More than one Parent found.  ID: " + lvParentID);
								lvToReturn = false;
							}
						}
						else
						{
							BJLogger.addLine("Error.  Parent could not be found.  ID: " + lvParentID);
							lvToReturn = false;
						}
						
						// Clearing the parameters and closing the result before the next row keeps
						// the shared statement ready for reuse.
						ivSelectParentStmnt.clearParameters();
						lvParentRslt.close();
					}				
					catch (SQLException e)
					{
				   		BJLogger.addLine("An error occured creating statement in checkParentPointers()\n" +
						   "The SQLException message is: " + e.getMessage());
						return false;
					}
				}
				
				// As in setupVerifyFlag, a stop in mid-walk returns false and so counts as an
				// error.
				if (shouldStopThread())
					return false;
			} 
			
			lvStmnt.close();
			result.close();
			return lvToReturn;
		} 
		catch(SQLException e)
		{
		   BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()\n" +
		   	"The SQLException message is: " + e.getMessage());
		   return false;			   
		} 
		finally
		{
			// Closes the lookup result again on exception paths. Under JDBC, closing a result set
			// that is already closed has no effect.
			if (lvParentRslt != null)
			{
				try
				{
					lvParentRslt.close();
				}
				catch (SQLException e)
				{
					BJLogger.addLine("SQLException closing parent result: " + e.getMessage());
				}
			}
			closeStatementQuietly(lvStmnt);

			if (ivPrgController != null)
				ivPrgController.setMainStatus("Finished Verifying local database");
			if (ivObserver != null)
				ivObserver.setText("Finished Verifying local database");

			// Leaves the bar indeterminate until the next step sets its own maximum.
			if (ivProgBar != null)
				ivProgBar.setIndeterminate(true);
		}
	}

	//	========================================================
	//	======	Get Files From Hard Drive
	//	========================================================
	//	For each ItemRevId in the database, copy the file
	//	into place.
	private boolean getFilesFromHardDrive()
	{			
		// Copies each file record (not folders or symlinks) into the per-user destination tree.
		// Records whose session directory number is at or below the first cutoff are copied from
		// an existing volume. Later ones come from that directory's TAR archive, extracted into a
		// temp folder and reused for the following records of the same directory. A failed copy or
		// extraction fails the step, but the loop continues.
		if (ivPrgController != null)
			ivPrgController.setMainStatus("Restoring from snapshot and DVDs");
		if (ivObserver != null)
			ivObserver.setText("Restoring from snapshot and DVDs");

		boolean			lvToReturn = true;
       	Statement 		lvStmnt = null;
        ResultSet 		result = null;		
        int				lvCatID;
		String			lvPath;
			
		try
		{
			lvStmnt = BJdbCatalogDB.sharedInstance().createStatement();

			if (ivProgBar != null)
			{
				result = lvStmnt.executeQuery("Select COUNT(*) from ItemRevision WHERE IRV_AFolder = 0 AND IRV_IsSymLink = 0");
				if (result.next())
				{
					ivProgBar.setIndeterminate(false);
					ivProgBar.setDoubleValue(0.0);
					ivProgBar.setMaxValue(result.getDouble(1));
				}
				result.close();
			}
			
			// Extraction is reused only while consecutive rows share a path. Rows come ordered by
			// ID, and each change of path deletes the old extraction and extracts the new archive.
			result = lvStmnt.executeQuery("Select IRV_UniqueID, IRV_PathOnServer from ItemRevision where IRV_AFolder = 0 AND IRV_IsSymLink = 0 ORDER BY IRV_UniqueID");
			
			BJdbPrefs lvPrefsRec = BJSettingsDB.sharedPrefs();

			// Joins the AccAcctID and AccCompID values with an underscore, e.g. 7 and 3 give 7_3.
			// This names the per-user folder in both source and destination paths.
			String lvUser = lvPrefsRec.getAccAcctID() + "_" + lvPrefsRec.getAccCompID();
			
			File lvDirSource = null;
			File lvTempDir = new File("/Volumes/SwapDriveVST/TempUntars");
			File lvUnTardDir = null;
			File lvTARFile = null;
			
			// this user directory will be created if it doesn't exist
			File lvDirDest = new File("/Users/sampleuser/BJX_StorageBin/" + lvUser + "/BackJackOnlineBackup/FileStorage/");
			// mkdirs creates any missing parents too. If it fails, the later copies fail instead.
			if (!lvDirDest.exists())
				lvDirDest.mkdirs();

			// Set from the first eight characters of the path, parsed as an integer. A shorter
			// path or non-digits there throws a runtime exception, which is not a SQLException, so
			// it leaves this method after the finally block and is caught in customRunner.
			int lvDateOfDir;
			boolean lvMustUnTar;
			
			while(result.next())
			{
				if (ivProgBar != null)
					ivProgBar.incrementBy(1.0);

				lvCatID = result.getInt(1);
				lvPath = result.getString(2);
				
				// Copy the file into place, restoring it from a TAR file if needed.
				// The session directory name starts with its date (yyyyMMdd).
				lvDateOfDir = Integer.valueOf(lvPath.substring(0,8)).intValue();

				// NON-Tar'red files were used up to and including 20040526.
				if (lvDateOfDir <= 20040526 || TESTONLY)
				{	
					// Use non-tarred file that should still be in place
					lvDirSource = new File("/Volumes/500GB_LaCie/BJX_StorageBin/" + lvUser +
								"/BackJackOnlineBackup/FileStorage/" + lvPath  + "/" + lvCatID + ".bjezc");

					// Source and destination share the session directory name, so the file lands
					// at destination/path/ID.bjezc. copyFileToDir makes that directory with a
					// single mkdir, which works because the destination root was created above.
					if (!copyFileToDir(lvDirSource, new File(lvDirDest, lvPath))  )
					{
						BJLogger.addLine("copyFileToDir(1) failed:  " + lvDirSource.getAbsolutePath() + " INTO: " + lvDirDest.getAbsolutePath());
						lvToReturn = false;
						continue;
					}
				}
				
				// Use TAR.  
				else
				{
					// lvUnTardDir holds the folder of the archive currently extracted. Null means
					// nothing is extracted yet, or the last path had no known archive location.
					lvMustUnTar = false;
					
					// If the temp Un-TAR folder has already been set, just see if it's for this catID
					if (lvUnTardDir == null) {
						lvMustUnTar = true;
					}
					// If this catID isn't in the current temp TARred folder, clean up by removing it
					else if (!lvPath.equals(lvUnTardDir.getName()))
					{
						// The old extraction is removed before a new one, so only one session
						// directory sits in the temp folder at a time. A failed delete is only
						// logged.
						lvMustUnTar = true;
						
						// This should never happen
						if (!deleteFolderContents(lvUnTardDir))
							BJLogger.addLine("getFilesFromHardDrive() said deleteFolderContents() failed.");							
						if (!lvUnTardDir.delete())
							BJLogger.addLine("getFilesFromHardDrive() could not delete the date directory itself: " + lvUnTardDir.getAbsolutePath());
					}
					
					// Un-TAR the session directory into the temp folder
					if (lvMustUnTar)
					{
						// The cutoffs are tested in rising order, so each archive location covers
						// values above the previous cutoff up to its own. Above the last cutoff no
						// archive is known.
						if (lvDateOfDir <= 20040615) {
							lvTARFile = new File("/Volumes/SwapDriveVST/BJX_StorageBin/" + lvDateOfDir + "/" +
								lvPath + ".tar");
						}
						else if (lvDateOfDir <= 20040725) {
							lvTARFile = new File("/Volumes/120GB_Cobra/BJX_StorageBin/" + lvDateOfDir + "/" +
								lvPath + ".tar");
						}
						else if (lvDateOfDir <= 20040930) {
							lvTARFile = new File("/Volumes/500GB_A/BJX_StorageBin/" + lvDateOfDir + "/" +
								lvPath + ".tar");
						}
						else  if (lvDateOfDir <= 20041014) {
							lvTARFile = new File("/Volumes/SwapDriveVST/BJX20041012-1014/" + lvDateOfDir + "/" +
								lvPath + ".tar");
						}
						else {
							BJLogger.addLine("No TAR archive location known for session directory: " + lvPath);
							// Clearing lvUnTardDir forces a fresh extraction try for the next
							// record, and continue skips the copy for this one.
							lvUnTardDir = null;
							lvToReturn = false;
							continue;
						}
											
						try
						{
							// A false result only fails the step. lvUnTardDir still points at the
							// expected folder and the copy is tried, failing for any file the
							// archive did not yield.
							if (!unTarSessionDir(lvTARFile, lvTempDir))
								lvToReturn = false;
						}
						catch (IOException ioe)
						{
							BJLogger.addLine("unTarSessionDir IOException:  " + ioe.getMessage() + " for: " + lvTARFile.getAbsolutePath());
							lvToReturn = false;
							continue;
						}
	
						// The archive is expected to hold a folder named after the session
						// directory, so files are read from temp/path.
						lvUnTardDir = new File(lvTempDir, lvPath);
					}
					
					// Get the file if possible and do the most
					// minimum real checking
					if (!copyFileToDir(new File(lvUnTardDir, lvCatID + ".bjezc"), new File(lvDirDest, lvPath) ))
					{
						BJLogger.addLine("copyFileToDir(2) failed:  " + lvUnTardDir.getAbsolutePath() + lvCatID + ".bjezc" + " INTO: " + lvDirDest.getAbsolutePath());
						lvToReturn = false;
					}
				}
			} 
			
			// Clean up the last temp untardirectory with files
			if (lvUnTardDir != null)
			{
				// The loop only cleans up when the path changes, so the last extraction is removed
				// here.
				if (!deleteFolderContents(lvUnTardDir))
					BJLogger.addLine("getFilesFromHardDrive(2) said deleteFolderContents(2) failed.");							
				if (!lvUnTardDir.delete())
					BJLogger.addLine("getFilesFromHardDrive(2) could not delete the date directory itself: " + lvUnTardDir.getAbsolutePath());
			}
				
			lvStmnt.close();
			result.close();
				
		} 
		catch(SQLException e)
		{
			// A SQL error ends the step. Files already copied stay in place, and so does any
			// current extraction.
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()\n" +
				"The SQLException message is: " + e.getMessage());
			lvToReturn = false;
			return lvToReturn;			   
		}
		finally
		{
			if (ivPrgController != null)
				ivPrgController.setMainStatus("Finished looking for missing files");
			if (ivObserver != null)
				ivObserver.setText("Finished looking for missing files");

			if (ivProgBar != null)
				ivProgBar.setIndeterminate(true);
		}
	
		return lvToReturn;
	}
	
	/**
	 * Copies one file into pDestDir under its own name in 32768-byte chunks, overwriting an
	 * existing file of that name. It logs and returns false if the source is missing, the output
	 * cannot be created, or any read, write or close fails.
	 */
	private boolean copyFileToDir(File pSrcFile, File pDestDir)
	{
		final int				sChunk = 32768;
		byte[]					buffer = new byte[sChunk];
		
		int					length;
		FileInputStream		lvInFileStrm = null;
		FileOutputStream		lvOutFileStrm = null;

		try
	    {
			// mkdir makes only the last level, so the parent of pDestDir must already exist.
			if (!pDestDir.exists())
			{
				// Create the destination directory if needed
				pDestDir.mkdir();
			}
			
			//If the file input stream can't find the file to read, FileNotFoundException happens
			lvInFileStrm = new FileInputStream(pSrcFile);
			lvOutFileStrm = new FileOutputStream(new File(pDestDir, pSrcFile.getName()));
			
			// read returns -1 only at end of file. Each pass writes exactly the bytes read, which
			// may be less than a full chunk.
			while (( length = lvInFileStrm.read( buffer, 0, sChunk )) != -1)
			{
				lvOutFileStrm.write(buffer,0,length);
			}
		} 
		catch (IOException e)
		{
			BJLogger.addLine("IOException copyFileToDir():" + e.getMessage());
			// Either stream may still be null here, depending on where the failure happened.
			closeStreamQuietly(lvInFileStrm);
			closeStreamQuietly(lvOutFileStrm);
			return false;
		}
			   
		// Closing is a separate step, so an error while closing the output still reports the copy
		// as failed.
		try
		{
			lvInFileStrm.close();
			lvOutFileStrm.close();
			return true;
		}
		catch (Exception e)
		{
			BJLogger.addLine("Exception copyFileToDir():" + e.getMessage());
			return false;
		}
	}

	//	========================================================
	//	======	unTarSessionDir
	//	========================================================
	//	 UNTar sourcefile to destination dir
	private boolean unTarSessionDir(File pSourceTar, File pDestFolder)
		throws IOException
	{
		// Returns false if the archive could not be opened or extracted
		TarArchive 					lvArchive = null;
		// Extracts the whole archive into pDestFolder with keep-old-files on and ASCII translation
		// off. It returns false when the archive cannot be opened or extraction fails. An error
		// while closing is only logged and does not change the result.
		String							lvArchiveName = pSourceTar.getName();
		InputStream					lvInStream = null;
		boolean						lvToReturn = true;
		
		// A name of "-" is rejected before any stream is opened, which leaves the stream null.
		if (lvArchiveName != null && !lvArchiveName.equals("-"))
		{
			try
			{
				lvInStream = new FileInputStream(pSourceTar);
			}
			catch (IOException ioe)
			{
				lvInStream = null;
				BJLogger.addLine("IOException creating TAR inputStream for: " + pSourceTar.getAbsolutePath() + ".  Msg: " + ioe.getMessage());
				ioe.printStackTrace(System.err);
			}
		}
		else
		{
			BJLogger.addLine("ArchiveName was null (1): " + lvArchiveName);
		}
		
		// Each stage runs only if the one before produced something. A null stream leads to a null
		// archive, and then to the false return in the extraction branch.
		if (lvInStream != null)
		{
			lvArchive = new TarArchive(lvInStream);
		}
		else
		{
			BJLogger.addLine("Archive was null (2): " + lvArchiveName);
		}
			
		if (lvArchive != null)
		{
			lvArchive.setKeepOldFiles(true);
			lvArchive.setAsciiTranslation(false);
		}
		else
			BJLogger.addLine("Archive was null (3): " + lvArchiveName);
		
		// Now extract all the files and directories to the destination directory.
		if (lvArchive != null)
		{
			try
			{
				// Errors here set the result to false but still let the archive be closed below.
				lvArchive.extractContents(pDestFolder);
			}
			catch (InvalidHeaderException ihe)
			{
				BJLogger.addLine("InvalidHeaderException extracting TAR contents for: " + pSourceTar.getAbsolutePath() + ".  Msg: " + ihe.getMessage());
				lvToReturn =false;
			}
			catch (IOException ioe)
			{
				BJLogger.addLine("IOException extracting TAR contents for: " + pSourceTar.getAbsolutePath() + ".  Msg: " + ioe.getMessage());
				ioe.printStackTrace(System.err);
				lvToReturn =false;
			}
		}
		else
		{
			BJLogger.addLine("no processing due to errors");
			return false;
		}

		if (lvArchive != null)
		{
			try
			{
				lvArchive.closeArchive();
			}
			catch (IOException ioe)
			{
				BJLogger.addLine("IOException closing TAR archive for: " + pSourceTar.getAbsolutePath() + ".  Msg: " + ioe.getMessage());
				ioe.printStackTrace(System.err);
			}
		}
		else
		{
			BJLogger.addLine("Archive was null when trying to close it: " + lvArchiveName);
			return false;
		}
		
		return lvToReturn;
	}


	//	========================================================
	//	======	deleteFolderContents
	//	========================================================

	private boolean 	deleteFolderContents(File pFolder)
	{
		// Deletes everything inside pFolder (but not pFolder itself).
		// Returns TRUE on success and FALSE on any failure.

		String[] lvItemList;
		File lvItem;
		int lvCurFilesDel = 0;
		long lvCurBytesDel = 0;
		
		// The folder must exist and be readable and writable, and a plain file is refused.
		// Deletion is depth-first: each subfolder is emptied by a recursive call and then removed.
		// The first failure stops the whole walk and returns false, leaving the rest in place.
		if (pFolder.exists() && pFolder.canWrite() && pFolder.canRead())
		{
			if (pFolder.isFile())
			{
				BJLogger.addLine ("deleteFolderContents() was passed a file instead of a folder: " + pFolder.getAbsolutePath());
				return false;
			}
			else
			{								
				BJLogger.addLine ("Start folder: " + pFolder.getAbsolutePath());
				
				// Iterate through the items in the folder
				lvItemList = pFolder.list();
				// list gives names only, so each one is rebuilt as a File under pFolder.
				for (int i=0; i<lvItemList.length; i++)
				{
					lvItem = new File(pFolder,lvItemList[i]);
					if (lvItem.isFile())
					{
						lvCurFilesDel = lvCurFilesDel + 1;
						lvCurBytesDel = lvCurBytesDel + lvItem.length();
						if (!lvItem.delete())
						{	
							BJLogger.addLine ("deleteFolderContents() could not delete file  " + lvItem.getAbsolutePath());
							return false;
						}
					}
					else
					{
						if (!deleteFolderContents(lvItem))				
						{
							BJLogger.addLine ("deleteFolderContents() failed when recursing into  " + lvItem.getAbsolutePath());
							return false;
						}
						else
						{
							// Delete the current folder
							if (!lvItem.delete())
							{	
								BJLogger.addLine ("deleteFolderContents() could not delete folder  " + lvItem.getAbsolutePath());
								return false;
							}
						}
					}
				}
			}
			
			return true;
		}
		else
		{
			BJLogger.addLine ("deleteFolderContents() can not read or write  " + pFolder.getAbsolutePath());
			return false;
		}
	}

	//	========================================================
	//	======	Compare Remote With Database
	//	========================================================
	//	  Read the Sess Dir for all files and make sure they have a record in the db
	private boolean compareRemoteWithDB()
	{	
		// Lists every remote session directory, gets its files, and checks each file against its
		// record, using the ID before the first dot of its name. Folders inside a directory and
		// unparsable names are logged as failures. Processing continues after each problem so all
		// of them are reported.
		if (ivPrgController != null)
			ivPrgController.setMainStatus("Verifying files stored on remote server");
		if (ivObserver != null)
			ivObserver.setText("Verifying files stored on remote server");

			
		if (ivProgBar != null)
			ivProgBar.setIndeterminate(true);
		
		String[] 			lvSessDirs;
		String				lvThisSessDir;
		int					lvCatID;
		Iterator<BJBERemoteFile>		lvFileIterator;
		BJBERemoteFile			lvRemoteFile;
		String				lvRawName;
		boolean				lvToReturn = true;
	   
		// A null directory list means there is nothing to check, and it counts as success.
		lvSessDirs = ivBackEnd.fsGetAllSessionDirs();
		
		if (lvSessDirs == null)
		{
			BJLogger.addLine("No Session directories found on Remote server.");
			return true;
		}
	
		if (ivProgBar != null)
		{
			ivProgBar.setIndeterminate(false);
			ivProgBar.setDoubleValue(0.0);
			// The maximum is the number of session directories, with one tick per directory rather
			// than per file.
			ivProgBar.setMaxValue(lvSessDirs.length);
		}
	
		for (int i = 0; i < lvSessDirs.length; i++)
		{
			if (ivProgBar != null)
				ivProgBar.incrementBy(1.0);
			
			lvThisSessDir = lvSessDirs[i];

			// Folders inside a session directory are reported as errors
			// Find the number, if any from the file name
			// Call verifyRemoteWithDB on each one
			lvFileIterator = ivBackEnd.fsGetFilesForSessDir(lvThisSessDir, false);		
			
			// A null iterator is treated as an empty session directory. Removal is tried with the
			// last argument true, then false, and the outcome is only logged, never counted as a
			// failure.
			if (lvFileIterator == null)
			{
				// Remove the empty session directory
			    if (ivBackEnd.fsDeleteFileOrFolder(false, lvThisSessDir, null, true))
			    	BJLogger.addLine("Removed empty session directory: " + lvThisSessDir);
			    else if (ivBackEnd.fsDeleteFileOrFolder(false, lvThisSessDir, null, false))
			    	BJLogger.addLine("Removed empty session directory: " + lvThisSessDir);
			    else
			    	BJLogger.addLine("Could not remove empty session directory: " + lvThisSessDir);
			}
						
			else
			// Step through all the files in this session directory
			while (lvFileIterator.hasNext())
			{
				lvRemoteFile = lvFileIterator.next();
				
				// Folders are never matched against records; each one just fails the step.
				if (lvRemoteFile.getIsFolder())
				{
					BJLogger.addLine("Found an item in " + lvThisSessDir + " that is not a valid file: " + lvRemoteFile.getName());
					lvToReturn = false;
				}
				else
				{
					lvRawName = lvRemoteFile.getName();
					
					try
					{
						// Example: "123.bjezc" gives ID 123. A name without a dot makes indexOf
						// return -1, so substring throws StringIndexOutOfBoundsException, while
						// "abc.bjezc" throws NumberFormatException. Both are logged as failures.
						lvCatID = Integer.parseInt(lvRawName.substring(0, lvRawName.indexOf(".")));
						if (!verifyRemoteWithDB(lvThisSessDir, lvCatID, lvRemoteFile.getSize()))
							lvToReturn = false;
					}
					catch (NumberFormatException e)
					{
						BJLogger.addLine("Error.  Could not extract CatID for " + lvThisSessDir + "/" + lvRemoteFile.getName());
						lvToReturn = false;
					}
					catch (StringIndexOutOfBoundsException f)
					{
						BJLogger.addLine("StringIndexOutOfBoundsException Error.  Could not extract CatID for " + lvThisSessDir + "/" + lvRemoteFile.getName());
						lvToReturn = false;
					}
				}
			}
			
			// Stop is checked only after a whole session directory. A stop returns the result so
			// far.
			if (shouldStopThread())
				return lvToReturn;
		}
		
	    return lvToReturn;
	}

	//	========================================================
	//	======	Look For Items In Database Not Verified
	//	========================================================
	private boolean lookForDBRecsNotVerified()
	{
		// After compareRemoteWithDB, every file record that matched a remote file has flag 1, so
		// any file record still above 1 had no remote copy. Each one is logged and fails the step.
		// In the support tool its catalog record is also deleted.
		if (ivPrgController != null)
			ivPrgController.setMainStatus("Looking for missing files");
		if (ivObserver != null)
			ivObserver.setText("Looking for missing files");

		Statement stmt = null;
        ResultSet rset = null;		
        int lvCatID;
		String lvPath;
		boolean lvToReturn = true;
			
		try
		{
			stmt = BJdbCatalogDB.sharedInstance().createStatement();

			if (ivProgBar != null)
			{
				// The same filter as the listing query below, so the bar's maximum equals the
				// number of rows walked.
				rset = stmt.executeQuery("Select COUNT(*) from ItemRevision WHERE IRV_VerifyFlag > 1 AND IRV_AFolder = 0 AND IRV_IsSymLink = 0");
				if (rset.next())
				{
					ivProgBar.setIndeterminate(false);
					ivProgBar.setDoubleValue(0.0);
					ivProgBar.setMaxValue(rset.getDouble(1));
				}
				rset.close();
			}
			
            rset = stmt.executeQuery("Select IRV_UniqueID, IRV_PathOnServer from ItemRevision where IRV_VerifyFlag > 1 AND IRV_AFolder = 0 AND IRV_IsSymLink = 0");
			
			while (rset.next())
			{			
				if (ivProgBar != null)
					ivProgBar.incrementBy(1.0);

				lvCatID = rset.getInt(1);
				lvPath = rset.getString(2);
								
				BJLogger.addLine("Missing Remote: " + ivCatDB.getPathFromCatID(lvCatID) + " Remote Path: " + lvPath + "/" + lvCatID + ".bjezc");
				lvToReturn = false;
				
				// if this is the support tool, delete the record from the catalog
				if (CoreBridge.getIsSupportTool())
				{
					// The path is fetched before deleteCatRecord so the log line can name the
					// removed file.
					String lvFullPath = ivCatDB.getPathFromCatID(lvCatID);
					if (ivCatDB.deleteCatRecord(this, lvCatID, false, false))
					{
						BJLogger.addLine("Support Tool Deleted file from local Catalog: " + lvFullPath);
					}
					else
					{
						BJLogger.addLine("Support Tool Error.  Could not delete record from Catalog: " + lvFullPath);
					}
				}
			} 			
			
			stmt.close();
			rset.close();
				
			return lvToReturn;
		} 
		catch(SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.addAllFoldersToCatDB()\n" +
				"The SQLException message is: " + e.getMessage());
			lvToReturn = false;
			return lvToReturn;			   
		}
		finally
		{
			if (ivPrgController != null)
				ivPrgController.setMainStatus("Finished looking for missing files");
			if (ivObserver != null)
				ivObserver.setText("Finished looking for missing files");

			if (ivProgBar != null)
				ivProgBar.setIndeterminate(true);
		}
		}


	//	========================================================
	//	======	Supporting Verification/Repair Methods
	//	========================================================

    
	private boolean updateVerifyFlag(int pCatID, int pNewFlagVal)
	{
    	// Sets one record's flag through the shared prepared statement. Success needs exactly one
    	// updated row, so a missing ID (0 rows) or a duplicated ID (2 rows) returns false.
    	try
    	{
			try
			{
				ivUpdateVrfyFlagStmnt.setInt(1, pNewFlagVal);
				ivUpdateVrfyFlagStmnt.setInt(2, pCatID);
				
				int lvRetCode = ivUpdateVrfyFlagStmnt.executeUpdate();
				if (lvRetCode == 1)
					return true;
				else
				{	
					BJLogger.addLine("Update error updateVerifyFlag() Unique: " + pCatID);
					return false;
				}
			}
			finally
			{
				// Clearing in finally leaves the shared statement empty for the next call on every
				// path, including exceptions.
				ivUpdateVrfyFlagStmnt.clearParameters();
			}
    	}
    	catch (SQLException e)
    	{
			BJLogger.addLine("An error occured creating statement in updateVerifyFlag()\n" +
				   "The SQLException message is: " + e.getMessage());
			   return false;			   
    	}
	}
    
	//	========================================================
	//	======	verifyRemoteWithDB
	//	========================================================
	// Check the database for a record that matches this file.
	private boolean verifyRemoteWithDB(String pSessDir, int pCatID, long pBytes)
	{
		// Checks one remote file against its record. No record, or a folder record, returns false
		// at once, after the file is moved aside in the support tool. Otherwise size, session
		// directory, an earlier match in this run and a second row are each checked and logged.
		// The flag is then set to 1, and the result is false if any check failed.
		ResultSet rset = null;
		boolean lvToReturn = true;
		// Built as sessdir/ID.bjezc for logs and moves; directory X and ID 123 give X/123.bjezc.
		// The actual remote name is not used.
		String lvFullPath = pSessDir + "/" + pCatID + ".bjezc";
		
		try
	    {
			try
			{
				ivVrfyRemoteStmnt.setInt(1, pCatID);

				rset = ivVrfyRemoteStmnt.executeQuery();
				if (rset.next())
				{
					// Found a record
				
					// Is this a folder instead of a file?
					if (rset.getBoolean(4))
					{
						// In the folder case the method returns before setting the flag. Folder
						// records are excluded by lookForDBRecsNotVerified, so this file is not
						// reported a second time.
						BJLogger.addLine("SERIOUS ERROR!  A file was found on remote server but the local database has the file ID resevered as a folder reference:  " + lvFullPath);
						
						// if this is the support tool, move to trash
						if (CoreBridge.getIsSupportTool())
						{
							if (ivBackEnd.fsMoveFileFromFileStorageIntoToDelete(pSessDir, pCatID + ".bjezc"))
								BJLogger.addLine("Moved file into 'VerifyErrors/' folder: " + lvFullPath);
							else
								BJLogger.addLine("Could not move file into 'VerifyErrors/' folder: " + lvFullPath);
						}
						
						return false;
					}
					
					// Do the file sizes match?
					if (rset.getLong(2) != pBytes)
					{
						BJLogger.addLine("SERIOUS ERROR!  Size of file on remote server (" + pBytes + ") doesn't match size in database (" + rset.getLong(2) + ") for  " + lvFullPath + "  (" + ivCatDB.getPathFromCatID(pCatID) + ")");
						
						// if this is the support tool, move to trash
						if (CoreBridge.getIsSupportTool())
						{
							if (ivBackEnd.fsMoveFileFromFileStorageIntoToDelete(pSessDir, pCatID + ".bjezc"))
								BJLogger.addLine("Moved file into 'VerifyErrors/' folder: " + lvFullPath);
							else
								BJLogger.addLine("Could not move file into 'VerifyErrors/' folder: " + lvFullPath);
						}
						
						// A size mismatch still lets the flag be set to 1 below, so the record is
						// not later reported as missing.
						lvToReturn = false;
					}
					
					// Does the session directory match?
					String lvDBSessDir = rset.getString(1);					
					// A null path cannot equal pSessDir, so it is checked first to avoid calling
					// equals on null.
					if (lvDBSessDir == null)
					{
						BJLogger.addLine("SERIOUS ERROR!  A null session directory was found in the database when a valid one was expected (" + pSessDir + ") for  " + lvFullPath);
						lvToReturn = false;
					}						
					else if (!lvDBSessDir.equals(pSessDir))
					{
						BJLogger.addLine("SERIOUS ERROR!  Session Directory of file on remote server (" + pSessDir + ") doesn't match directory in database (" + lvDBSessDir + ") for  " + lvFullPath);
						lvToReturn = false;
					}
					
					// Is the verify flag already 1?  If so, this record was already matched to another remote file
					if (rset.getInt(3) == 1)
					{
						// A flag of 1 can only come from an earlier call in this run, because
						// setupVerifyFlag moved every 1 to 3. A second remote file with the same
						// ID ends up here.
						BJLogger.addLine("SERIOUS ERROR!  A duplicate file was found on remote that was already verified: " + lvFullPath);
						lvToReturn = false;				
					}
					
					// Is there another record for this file that matches?
					if (rset.next())
					{
						// Only the first row's values were checked. The flag update below uses the
						// ID, so it touches every row with that ID, and updateVerifyFlag then
						// returns false because more than one row changed.
						BJLogger.addLine("Found more than one database record for " + lvFullPath + "  Only the first one will be verified.  There is a problem with the database.");
						lvToReturn = false;				
					}
					
					// Set verify flag for this record
					if (!updateVerifyFlag(pCatID, 1))
					{
						BJLogger.addLine("Could not update the VerifyFlag for " + lvFullPath);
						lvToReturn = false;
					}					
				}
				else
				{
					// Didn't find any record in the database
					BJLogger.addLine("Could not find the database record for   " + lvFullPath + "  This is probably not a serious error as it may have been a failed/partial transfer or a file didn't get deleted properly.");
					
					// if this is the support tool, move to trash
					if (CoreBridge.getIsSupportTool())
					{
						if (ivBackEnd.fsMoveFileFromFileStorageIntoToDelete(pSessDir, pCatID + ".bjezc"))
							BJLogger.addLine("Moved file into 'VerifyErrors/' folder: " + lvFullPath);
						else
							BJLogger.addLine("Could not move file into 'VerifyErrors/' folder: " + lvFullPath);
					}
						
					// An unknown file fails the step even though the log calls it probably
					// harmless.
					return false;
				}
			}
			finally
			{
				// rset.close in finally may itself throw SQLException, which the outer catch
				// handles like any other SQL error.
				ivVrfyRemoteStmnt.clearParameters();

				if (rset != null)
				{
					rset.close();
				}
			}
		
			
			return lvToReturn;
    	}
    	catch (SQLException e)
    	{
			BJLogger.addLine("An error occured creating statement in updateVerifyFlag()\n" +
				   "The SQLException message is: " + e.getMessage());
			   return false;			   
		}
	}


	//	========================================================
	//	======	Clean Up
	//	========================================================
	private static void closeStatementQuietly(Statement pStmnt)
	{
		// Null-safe close that logs instead of throwing, for use in finally blocks where an
		// exception would replace the method's result.
		if (pStmnt == null)
			return;
		try
		{
			pStmnt.close();
		}
		catch (SQLException e)
		{
			BJLogger.addLine("SQLException closing statement: " + e.getMessage());
		}
	}

	private static void closeStreamQuietly(Closeable pStream)
	{
		// Same pattern for streams: null is ignored and a close error is only logged.
		if (pStream == null)
			return;
		try
		{
			pStream.close();
		}
		catch (IOException e)
		{
			BJLogger.addLine("IOException closing stream: " + e.getMessage());
		}
	}

	private void cleanUpInstance()
	{
		// Called last in customRunner, just before the autorelease pool is popped. Because it
		// nulls ivBackEnd, a borrowed back end is also dropped from this object, though not
		// closed.
		ivMaster = null;
		closeStatementQuietly(ivUpdateVrfyFlagStmnt);
		closeStatementQuietly(ivSelectParentStmnt);
		closeStatementQuietly(ivVrfyRemoteStmnt);
		ivUpdateVrfyFlagStmnt = null;
		ivSelectParentStmnt = null;
		ivVrfyRemoteStmnt = null;
		ivCatDB = null;
		ivObserver = null;
		ivBackEnd = null;
		ivPrgController = null;
		ivProgBar = null;
		ivDialogWindow = null;
	}

	//	========================================================
	//	======	Pause/Stop and Progress Callbacks
	//	========================================================

	// 1 waits until paused, anything higher waits until the run has finished
	public void didInitiatePauseStop(int prmNewValue)
	{
		// Polls every 500 ms. A pause request waits until the run reports paused, and any larger
		// value waits until it reports finished. Interrupts are ignored and polling continues.
		if (prmNewValue == PAUSE)
		{
			while (!getIvAmPaused())
			{
				try
				{
					wait(500L);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		if (prmNewValue > PAUSE)
		{
			while (!getIvAmFinishedRun())
			{
				try
				{
					wait(500L);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	// Returns true if the thread should stop
	public boolean setStatus(String pText, double pPercent)
	{
		// A stop request returns true at once and leaves the display unchanged. pPercent is
		// written as the raw bar value, which matches a bar set up by prepareForProgress with a
		// range of 0 to 100.
		if (shouldStopThread())
			return true;

		if (ivObserver != null)
			ivObserver.setText(pText);

		if (ivProgBar != null)
			ivProgBar.setDoubleValue(pPercent);

		return false;
	}

	// Returns true if the thread should stop
	public boolean prepareForProgress(boolean pIndtrmnt, String pText)
	{
		// A stop request returns true before any display change, so the caller can abandon the
		// work.
		if (shouldStopThread())
			return true;

		if (ivObserver != null)
			ivObserver.setText(pText);

		if (ivProgBar != null)
		{
			// Indeterminate mode turns threaded animation on. Determinate mode turns it off and
			// resets the bar to value 0 in a 0 to 100 range, ready for percentages from setStatus.
			if (pIndtrmnt)
			{
				ivProgBar.setIndeterminate(true);
				ivProgBar.setUsesThreadedAnimation(true);
			}
			else
			{
				ivProgBar.setIndeterminate(false);
				ivProgBar.setUsesThreadedAnimation(false);
				ivProgBar.setDoubleValue(0.0);
				ivProgBar.setMaxValue(100.0);
				ivProgBar.setMinValue(0.0);
			}
		}

		return false;
	}
}
