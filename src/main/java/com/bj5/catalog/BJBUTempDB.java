package com.bj5.catalog;

import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * BJBUTempDB is a database maintained separately from the main hsqldb database
 * for the purpose of keeping track of a backup's file list, folders, revision
 * deletes, filtered items and items to verify.
 *
 * The temporary database folder is cleared and its tables are recreated each
 * time the shared instance is set up.
 */
public class BJBUTempDB {


	/**
	 *	Return the count of possibly "duplicate" folios.  That is,
	 *	if an entry is added and it has the same fit id as an existing entry.
	 */
	public static int MISFIT_COUNT() { return (MISFIT_CHECK ? MISFIT_COUNT : 0); }



	/**
	 *	Misfit checking is switched on by configuration.
	 */
	private static boolean MISFIT_CHECK = BJConfig.getBoolean("special.misfits");
	/**
	 * This count is shared by all instances. MISFIT_COUNT() reports 0 while checking is off.
	 */
	private static int     MISFIT_COUNT = 0;			// global
	/**
	 * Extra logging of folders, picks and finishes needs both this flag and MISFIT_CHECK.
	 */
	private static boolean MISFIT_CHECK_EXTRA = BJConfig.getBoolean("special.misfits.extra");
	private static final String dbMaxLogSize		= "5";


    private static BJBUTempDB 	sharedInstance = null;		// singleton

	// instance variables
	private Connection			ivDBConnection;				// should only be one connection
	private PreparedStatement	ivIsDuplStmnt;				// search for a duplicate
	private PreparedStatement	ivAddFileStmnt;				// add a new file record
	private PreparedStatement	ivNextItmStmnt;				// find record to backup
	private PreparedStatement	ivUpAtmptStmnt;				// change item status (attempt)
	private PreparedStatement	ivAddFolderStmnt;			// add a new folder record
	private PreparedStatement	ivCatIDFrmParIDNameStmnt;	// search folders for id & name
	private PreparedStatement	ivAddRevDelStmnt;			// adds a row to revdelete table.
	private PreparedStatement	ivAddFilteredStmnt;			// add a filtered file/folder
	private PreparedStatement	ivAddToVerifyStmnt;			// add a row to ToVerify table
	private PreparedStatement	ivDeleteToVerifyStmnt;		// deletes a row from ToVerify table

	private int ivFileUniqueID;								// next id for files
	private int ivFolderUniqueID;							// next id for folders
	/**
	 * The flag is only ever set, never cleared. A fresh instance from setupSharedInstance starts
	 * false.
	 */
	private boolean ivPossibleDBErrors = false;

	private PreparedStatement misExistsStmt;				// for misfit checking




	// ---------------------------------------------------------
	// class methods
	// ---------------------------------------------------------

	public static BJBUTempDB sharedInstance()
	{
		BJBUTempDB lvInstance = sharedInstance;
		// Callers get an exception rather than null when setup has not run, failed or was shut
		// down.
		if (lvInstance == null) { throw new NullPointerException("Shared instance is null."); }
		if (lvInstance.ivDBConnection == null) { throw new NullPointerException("Shared instance is not initialized."); }
		return lvInstance;
	}

	public static BJBUTempDB setupSharedInstance()
	{
		BJBUTempDB lvInstance = sharedInstance;
		if (lvInstance != null)
		{
			// The static reference is cleared before closing, so sharedInstance() throws rather
			// than hand out an instance whose connection is being shut down.
			sharedInstance = null;
			lvInstance.shutdown();						// sets the ivDBConnection to null
		}
		lvInstance = new BJBUTempDB();
		// initialize() empties the temp folder and recreates the tables, so nothing recorded by a
		// previous instance survives a new setup. On failure sharedInstance stays null.
		boolean returned = lvInstance.initialize();
		if (! returned) {
			lvInstance.error("TempDB not initialized.");
			return null;
		}

		sharedInstance = lvInstance;
		return lvInstance;
	}

	public static void shutdownSharedInstance()
	{
		BJBUTempDB lvInstance = sharedInstance;
		if (lvInstance == null) { return; }							// oops, already shutdown

		sharedInstance = null;										// assign null
		lvInstance.shutdown();										// close connection etc.
	}

	// ---------------------------------------------------------
	// private constructor
	// can only be used by the class methods
	// ---------------------------------------------------------

    private BJBUTempDB() {}


	// ---------------------------------------------------------
	// PUBLIC INSTANCE METHODS
	// ---------------------------------------------------------

	// possibleErrors() reports whether any database error has been noted
	// since this instance was created.

	public boolean possibleErrors() { return ivPossibleDBErrors; }

	/**
	 * Both error() forms always return false, so callers can write "return error(...)".
	 */
	private boolean error(String prmLog)
	{
		BJLogger.addLine(prmLog);
		ivPossibleDBErrors = true;
		return false;
	}

	private boolean error(Throwable prmEx,String prmLog)
	{
		BJLogger.addException(prmEx, prmLog);
		ivPossibleDBErrors = true;
		return false;
	}


	// ---------------------------------------------------------
	// PRIVATE INSTANCE METHODS
	// ---------------------------------------------------------

	private boolean initialize()
	{
		// An instance is initialized at most once. A second call returns false.
		if (ivDBConnection != null) { return false; }

		// The misfit count is static but restarts at zero with each setup.
		MISFIT_COUNT = 0;

		// prepare the folder - either folder by the same name exists in which case make sure it is a folder.
		// or no folder exists so create a folder.

		File lvMainFolder = BJTempDir.getTempFolder();
		BJLogger.addTrace("TempDB", "initialize(): " + lvMainFolder);
		if (lvMainFolder.exists())
		{
			if (lvMainFolder.isDirectory())
			{
				if (! deleteContents(lvMainFolder)) { return error("I couldn't delete Temp folder contents!"); }
			}
			else
			{
				// we have a problem, a File exists by the name of the main folder
				// so delete the file and create a folder.
				BJLogger.addLine("I found the " + BJConstants.appName() + " Files/Temp folder but it was a File!");
				// The result of the delete is ignored. If the file remains, mkdirs fails and the
				// error is reported.
				deleteFile(lvMainFolder);
				if (! lvMainFolder.mkdirs())	{ return error("I couldn't create the " + BJConstants.appName() + " Files/Temp folder!"); }
			}
		}
		else
		{
			if (! lvMainFolder.mkdirs()) 	{ return error("I couldn't create the " + BJConstants.appName() + " Files/Temp folder!"); }
		}

		// "Temp" is the name hsqldb uses for its database files inside the temp folder.
		File lvPropFile = new File(BJTempDir.getTempFolder(), "Temp");
		return doOpenDB(lvPropFile);
	}

	private boolean deleteContents(File pFolder)
	{
		// A folder that cannot be read or written fails here and sets the error flag. Line 184
		// rejects a plain file without setting it.
		if (! pFolder.exists() || ! pFolder.canWrite() || ! pFolder.canRead()) { return error("BJBUTempDB.deleteContents() can not read or write  " + pFolder.getAbsolutePath()); }
		if (pFolder.isFile()) { return false; }

		boolean deleted = BJFileUtil.deleteContents(pFolder);
		if (! deleted) { BJLogger.addLine("BJBUTempDB.deleteContents() could not delete " + pFolder.getAbsolutePath()); }
		return deleted;
	}

	private void deleteFile(File pAFile)
	{
		// File.delete reports failure by returning false, and that result is not checked.
		try { pAFile.delete(); }
		catch (Exception ex) { }
	}

	/**
	 * These let other classes run their own SQL on the single connection. Both throw once the
	 * instance has been shut down.
	 */
	public PreparedStatement prepareStatement(String pQry) throws SQLException
	{
		if (ivDBConnection == null) { throw new SQLException("Connection is null."); }
		return ivDBConnection.prepareStatement(pQry);
	}

	public Statement createStatement() throws SQLException
	{
		if (ivDBConnection == null) { throw new SQLException("Connection is null."); }
		return ivDBConnection.createStatement();
	}


	/**
	 * Add a new item to the temp database of items to backup.
	 *
	 * @param pParID	Unique id of database parent to the item.
	 * @param pName		Name of the file NOT including the path.
	 * @param pFullPath	Full path to the file.
	 * @param pBytes	Original file size.
	 * @param pBuSetID	The backup set id.
	 * @param pBuItemID the backup item id.
	 * @param pFitRec   The fit record for this item.
	 *
	 * @return true if added.
	 */
	public synchronized boolean addFile(int pParID, String pName, String pFullPath, long pBytes, short pBuSetID, short pBuItemID, BJdbFitRecordVitals pFitRec)
	{

		// skip a file that is already recorded with the same name under the same parent.
		if (isFileDuplicate(pName,pParID)) { return false; }


		// bytes final, attempt and catID start out as 0.
		try
		{
			// The id is taken before the insert, so a failed insert leaves a gap in the ids. The
			// misfit check below also runs before this row exists, so it only matches rows added
			// earlier.
			ivFileUniqueID++;

			x_misAddFile(ivFileUniqueID, pParID, pName, pFullPath, pBytes, pBuSetID, pBuItemID, pFitRec);

			try
			{
				ivAddFileStmnt.setInt(1,	ivFileUniqueID);
				ivAddFileStmnt.setInt(2,	pParID);
				ivAddFileStmnt.setString(3,	pName);
				ivAddFileStmnt.setString(4,	pFullPath);
				ivAddFileStmnt.setLong(5,	pBytes);
				ivAddFileStmnt.setShort(6,	pBuSetID);
				ivAddFileStmnt.setShort(7,	pBuItemID);
				// pFitRec must not be null. Only SQLException is caught here, so a
				// NullPointerException reaches the caller.
				ivAddFileStmnt.setInt(8,	pFitRec.getUniqueId());
				ivAddFileStmnt.setShort(9,	pFitRec.getNumberOfRevs());
				ivAddFileStmnt.setLong(10,	pFitRec.getBytesTotalStored());
				ivAddFileStmnt.setBoolean(11,pFitRec.isForceFullBackup());
				// Exactly one inserted row counts as success.
				if (ivAddFileStmnt.executeUpdate() == 1) { return true; }

				BJLogger.addLine("Insert error in BJBUTempDB.addRecord() for: " + pFullPath);
				return false;
			}
			finally { ivAddFileStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{ return error(pEx, "An error occured creating statement in BJBUTempDB.addFile()\nThe SQLException message is: " + pEx.getMessage()); }
	}




	/**
	 * Find the record for an existing "folder" by parent id and name.  Returns the
	 * catalog id for the matching record or -1 if there is no match.  Also -1 is
	 * returned if an error occurs.
	 *
	 * @param pParID	The unique parent id.
	 * @param pName		The name of the folder.
	 */
	public synchronized int ftchFldrCatIDFromParIDAndName(int pParID,String pName)
	{
		int lvUniqueID = -1;
		try
		{
			ivCatIDFrmParIDNameStmnt.setInt(1,pParID);
			ivCatIDFrmParIDNameStmnt.setString(2,pName);
			ResultSet lvResult = ivCatIDFrmParIDNameStmnt.executeQuery();
			// Only the first match is used. Folder has no unique constraint on parent and name, so
			// callers must check before addFolder. -1 means both "no match" and "error";
			// possibleErrors() tells them apart.
			if (lvResult.next()) { lvUniqueID = lvResult.getInt(1); }
			else { lvUniqueID = -1; }				// no matching parent and folder name
			ivCatIDFrmParIDNameStmnt.clearParameters();
			lvResult.close();
			return lvUniqueID;
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in getParentIDFromPath()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return -1;
		}
	}

	/**
	 * Add a "folder" to the temp database.  Take care to have checked for it already existing
	 * to avoid duplicates.
	 *
	 * @param pCatID	The catalog id for this folder.
	 * @param pParID	The unique id for the parent to the folder item.
	 * @param pName		The name of the folder NOT including the path.
	 * @param pFullPath	The full path to the item.
	 * @param pBuSetID	The backup set id.
	 * @param pBuItemID	The backup item id.
	 *
	 * @return True if all goes well adding the record.
	 */
	public synchronized boolean addFolder(int pCatID,int pParID,String pName,String pFullPath, short pBuSetID, short pBuItemID)
	{
		try
		{
			// Folder ids come from their own counter and can equal file ids. pCatID is stored as a
			// separate column from this id.
			ivFolderUniqueID++;

			x_misAddFolder(ivFolderUniqueID, pCatID, pParID, pName, pFullPath, pBuSetID, pBuItemID);

			try
			{
				ivAddFolderStmnt.setInt(1,		ivFolderUniqueID);
				ivAddFolderStmnt.setInt(2,		pCatID);
				ivAddFolderStmnt.setInt(3,		pParID);
				ivAddFolderStmnt.setString(4,	pName);
				ivAddFolderStmnt.setString(5,	pFullPath);
				ivAddFolderStmnt.setShort(6,	pBuSetID);
				ivAddFolderStmnt.setShort(7,	pBuItemID);
				if (ivAddFolderStmnt.executeUpdate() != 1)
				{
					BJLogger.addLine("Insert error in BJBUTempDB.addFolder() for: " + pName);
					ivPossibleDBErrors = true;
					return false;
				}
				return true;
			}
			finally { ivAddFolderStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.addRecord()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return false;
		}
	}


	/**
	 * Add an item for a revision deleted item to the temp database.
	 *
	 * @param pCatID		The catalog id for a folder that is a revision delete.
	 * @param pServerPath	The server path.
	 * @param pHasSymLink	True if the item has a symlink file or folder.
	 * @return true if we have a happy update otherwise false.
	 */
	public synchronized boolean addRevDelete(int pCatID,String pServerPath,boolean pHasSymLink)
	{
		try
		{
			try
			{
				// RevDel_CATUniqueID is the primary key, so adding the same catalog id twice fails
				// with an SQLException and returns false.
				ivAddRevDelStmnt.setInt(1,		pCatID);
				ivAddRevDelStmnt.setString(2,	pServerPath);
				ivAddRevDelStmnt.setBoolean(3,  pHasSymLink);
				if (ivAddRevDelStmnt.executeUpdate() == 1) { return true; }
				BJLogger.addLine("Insert error in BJBUTempDB.addRevDelete() for: " + pCatID);
				ivPossibleDBErrors = true;
				return false;
			}
			finally { ivAddRevDelStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.addRevDelete()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return false;
		}
	}


	/**
	 * Add a filtered file or folder.<br>
	 *
	 * @param pParentID	  Unique id of the parent folder (immediate).
	 * @param pName       Name of the file or folder.
	 * @param pAFolder	  True if this is a folder otherwise a file.
	 * @param pHasSymLink True if this item has any symlink inside it (or at top).
	 *
	 * @return true if we are all happy.
	 */
	public synchronized boolean addFiltered(int pParentID,String pName,boolean pAFolder,boolean pHasSymLink)
	{
		try
		{
			try
			{
				ivAddFilteredStmnt.setInt(1,		pParentID);
				ivAddFilteredStmnt.setString(2,		pName);
				ivAddFilteredStmnt.setBoolean(3,	pAFolder);
				ivAddFilteredStmnt.setBoolean(4,	pHasSymLink);
				if (ivAddFilteredStmnt.executeUpdate() == 1) { return true; }
				BJLogger.addLine("Insert error in BJBUTempDB.addFiltered() for: " + pParentID);
				ivPossibleDBErrors = true;
				return false;
			}
			finally { ivAddFilteredStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.addFiltered()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return false;
		}
	}


	/**
	 * Adds one row to ToVerify. VFY_UniqueID is the primary key, so a repeated pUnqId fails and
	 * returns false with the error flag set.
	 */
	public synchronized boolean addToVerify(int pUnqId,boolean pAFolder,boolean pIsSym,String pPath,long pBytes,byte pVrfyFlag,byte pSgmnt)
	{
		try
		{
			try
			{
				ivAddToVerifyStmnt.setInt(1,		pUnqId);
				ivAddToVerifyStmnt.setBoolean(2,	pAFolder);
				ivAddToVerifyStmnt.setBoolean(3,	pIsSym);
				ivAddToVerifyStmnt.setString(4,		pPath);
				ivAddToVerifyStmnt.setLong(5,		pBytes);
				ivAddToVerifyStmnt.setByte(6,		pVrfyFlag);
				ivAddToVerifyStmnt.setByte(7,		pSgmnt);
				if (ivAddToVerifyStmnt.executeUpdate() == 1) { return true; }
				BJLogger.addLine("Insert error in BJBUTempDB.addToVerify() for: " + pUnqId);
				ivPossibleDBErrors = true;
				return false;
			}
			finally { ivAddToVerifyStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.addToVerify()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return false;
		}
	}


	public synchronized boolean deleteToVerify(int pVfyId)
	{
		try
		{
			try
			{
				ivDeleteToVerifyStmnt.setInt(1,		pVfyId);
				// A delete that matches no row returns false but is not counted as a database
				// error.
				if (ivDeleteToVerifyStmnt.executeUpdate() == 1) { return true; }

				BJLogger.addLine("Delete error deleteToVerify() Unique: " + pVfyId);
				return false;
			}
			finally { ivDeleteToVerifyStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in deleteToVerify()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return false;
		}
	}


	/**
	 * Open the temp database connection, recreate the tables and prepare the statements.
	 *
	 * @param pConfFile	The database file.
	 */
	private boolean doOpenDB(File pConfFile)
	{

		ivFileUniqueID   = 10 + 1;
		ivFolderUniqueID = 2 + 1;
		// Ids restart at 0 for each setup. Both counters are pre-incremented, so the first file
		// and the first folder each get id 1.
		ivFileUniqueID   = 0;
		ivFolderUniqueID = 0;

		try { Class.forName("org.hsqldb.jdbcDriver"); }
		catch (Exception pEx) { return error(pEx, "Could not set up communication to TempDB.  You may need to re-install " + BJConstants.appName() + "."); }

		String lvURL = "jdbc:hsqldb:file:" + pConfFile.getAbsolutePath();
		
		// cache settings can be tuned through the user or config settings.
		Number cache_scale = BJConfig.getUserOrConfigNumber("opt.tempdb.cache_scale",15*0+12,10,15);	
		// 15*0+12 and 15*0+8 evaluate to 12 and 8.
		Number cache_size_scale = BJConfig.getUserOrConfigNumber("opt.tempdb.cache_size_scale",15*0+8,8,12);
									
		BJLogger.addTrace("TempDB","cache_scale: "+cache_scale);			
		BJLogger.addTrace("TempDB","cache_size_scale: "+cache_size_scale);			

		Properties lvProps = new Properties();
		lvProps.setProperty("username",			"sa");
		lvProps.setProperty("password",			"");

		lvProps.setProperty("runtime.gc_interval",		"2000");

		// hsqldb.log_size is in megabytes. When the log grows past it, hsqldb checkpoints on its
		// own.
		lvProps.setProperty("hsqldb.log_size",			dbMaxLogSize);

		// hsqldb holds 3 * 2^cache_scale rows in memory, each about 2^cache_size_scale bytes. With
		// 12 and 8 that is 12288 rows of 256 bytes, about 3 MB.
		lvProps.setProperty("hsqldb.cache_scale",		cache_scale.toString());
		lvProps.setProperty("hsqldb.cache_size_scale",	cache_size_scale.toString());

		try
		{
			ivDBConnection = DriverManager.getConnection(lvURL, lvProps);

			Statement lvStmnt = createStatement();
			// With write delay, hsqldb batches its log writes, so a crash can lose the latest
			// changes. This costs little here because the tables are rebuilt on every setup.
			try { lvStmnt.execute("SET WRITE_DELAY TRUE"); }
			finally { try { lvStmnt.close(); } catch (Exception ex) {} }

			// The tables must exist before the statements are prepared, since preparing against a
			// missing table fails.
			createTempTables();								// drops and recreates the tables
			setupPreparedStatements();
			return true;
		}
		catch (SQLException pEx)
		{
			BJLogger.addFullException(pEx, "Unable to make a connection to the temp database.  Reason");
			ivPossibleDBErrors = true;
			return false;
		}
	}

	private void setupPreparedStatements() throws SQLException
	{
		String	lvQry = "";

		// ------ ivIsDuplStmnt --------------------------------------------------------
		lvQry = "SELECT File_UniqueID FROM File WHERE File_ParentID = ? AND File_FileName = ?";
		ivIsDuplStmnt = prepareStatement(lvQry);

		// ------ ivAddFileStmnt --------------------------------------------------------
		lvQry = "INSERT INTO File VALUES (?,?,?,?,?,0,0,0,?,?,?,?,?,?)";
		// The three literal zeros fill File_BytesFinal, File_Attempt and File_CatID. The ten
		// placeholders therefore skip those columns, and every new row starts at attempt 0.
		ivAddFileStmnt = prepareStatement(lvQry);

		// ------ ivNextItmStmnt --------------------------------------------------------
		lvQry = "SELECT TOP 1 File_UniqueID, File_ParentID, File_FileName, File_FullPath, File_BytesOrig, File_BuSetID, File_FitID, File_FitNumRevs, File_FitBytesTotStrd, File_ForceFullBackup, File_BuItemID FROM File WHERE File_Attempt = ?";
		ivNextItmStmnt = prepareStatement(lvQry);

		// ------ ivUpAtmptStmnt --------------------------------------------------------
		lvQry = "UPDATE File SET File_Attempt = ?, File_CatID = ?, File_BytesFinal = ? WHERE File_UniqueID = ?";
		ivUpAtmptStmnt = prepareStatement(lvQry);

		// ------ ivCatIDFrmParIDNameStmnt --------------------------------------------------------
		lvQry = "SELECT Fldr_CatID FROM Folder WHERE Fldr_ParentID = ? AND Fldr_Name = ?";
		ivCatIDFrmParIDNameStmnt = prepareStatement(lvQry);

		// ------ ivAddFolderStmnt --------------------------------------------------------
		lvQry = "INSERT INTO Folder VALUES (?,?,?,?,?,?,?)";
		ivAddFolderStmnt = prepareStatement(lvQry);

		// ------ ivAddRevDelStmnt --------------------------------------------------------
		lvQry = "INSERT INTO RevDeletes VALUES (?,?,?)";
		ivAddRevDelStmnt = prepareStatement(lvQry);

		// ------ ivAddFilteredStmnt --------------------------------------------------------
		lvQry = "INSERT INTO Filtered VALUES (NULL,?,?,?,?)";
		// NULL for the IDENTITY column lets hsqldb generate FLT_UniqueID.
		ivAddFilteredStmnt = prepareStatement(lvQry);

		// ------ ivAddToVerifyStmnt --------------------------------------------------------
		lvQry = "INSERT INTO ToVerify VALUES (?,?,?,?,?,?,?)";
		ivAddToVerifyStmnt = prepareStatement(lvQry);

		// ------ ivDeleteToVerifyStmnt --------------------------------------------------------
		lvQry = "DELETE FROM ToVerify WHERE VFY_UniqueID = ?";
		ivDeleteToVerifyStmnt = prepareStatement(lvQry);

		x_misSetup();
	}

	private void shutdown()
	{
		if (ivDBConnection == null) { return; }
		BJLogger.addTrace("TempDB", "shutdown(): " + ivDBConnection);

		try
		{
			ivIsDuplStmnt.close();
			ivAddFileStmnt.close();
			ivNextItmStmnt.close();
			ivUpAtmptStmnt.close();
			ivAddFolderStmnt.close();
			ivCatIDFrmParIDNameStmnt.close();
			ivAddRevDelStmnt.close();
		} catch (Exception ex) {}
		ivIsDuplStmnt = null;
		ivAddFileStmnt = null;
		ivNextItmStmnt = null;
		ivUpAtmptStmnt = null;
		ivAddFolderStmnt = null;
		ivCatIDFrmParIDNameStmnt = null;
		ivAddRevDelStmnt = null;

		try
		{
			Statement lvStmt = createStatement();
			// SHUTDOWN makes hsqldb write and close its files. The finally block still closes the
			// connection and nulls it, even after the return in the catch.
			lvStmt.executeUpdate("SHUTDOWN");
		}
		catch(SQLException pEx)
		{
			error(pEx, "An error occured\nThe SQLException message is: " + pEx.getMessage());
			return;
		}
		finally
		{
			try { ivDBConnection.close(); } catch (Exception ex) {}
			finally { ivDBConnection = null; }
			System.gc();
		}
	}

	public void doCheckpoint()
	{
		if (ivDBConnection == null) { return; }
		BJLogger.addTrace("TempDB", "doCheckpoint(): " + ivDBConnection);

		try
		{
			Statement lvStmt = createStatement();
 			// CHECKPOINT makes hsqldb write cached changes to its files and start a new log.
 			lvStmt.executeQuery("CHECKPOINT");
			try { lvStmt.close(); } catch (Exception ex) {}
			return;
		}
		catch(SQLException pEx)
		{
			error(pEx, "An error occured in doCheckpoint()\nThe SQLException message is: " + pEx.getMessage());
			return;
		}

	}


	/**
	 * Search the temp database to see if this file name exists for the parent.<br>
	 *
	 * The check is made using the name and parent id.
	 *
	 * @param prmName	File name of a file to check if it exists in the temp database.
	 * @param prmParentID The parent id of the item.
	 *
	 * @return True if a duplicate exists.
	 */
	private synchronized boolean isFileDuplicate(String prmName, int prmParentID)
	{
		try
		{
			ResultSet lvResult = null;
			try
			{
				ivIsDuplStmnt.setInt(1,prmParentID);
				ivIsDuplStmnt.setString(2,prmName);

				lvResult = ivIsDuplStmnt.executeQuery();
				if (lvResult.next()) { return true; }
				return false;
			}
			finally	{
				ivIsDuplStmnt.clearParameters();
				if (lvResult != null) { lvResult.close(); }
			}
		}
		catch(SQLException pEx)
		{
			// error() returns false, so a failed lookup is treated as "not a duplicate" and
			// addFile goes on to insert.
			return error(pEx,"An error occured creating statement in BJBUTempDB.isDuplicate()\nThe SQLException message is: " + pEx.getMessage());
		}
	}



	/**
	 * Choose the next item to process: one whose attempt is one less than the
	 * given attempt.  The item's attempt is then set to the given attempt.
	 */
	public synchronized BJBUToBackupRec findNextItem(short prmAttempt)
	{
		// The timing is logged from the finally block, so it covers every return path.
		// updateAttempt logs its time only on success.
		long lvStartTime = System.currentTimeMillis();
		try
		{
			ResultSet lvResult = null;
			try
			{
				// Rows are picked by the attempt before this one. For example, findNextItem(1)
				// takes a row still at 0, which is what every new file row starts with, and marks
				// it 1. findNextItem(2) then only sees rows left at 1.
				ivNextItmStmnt.setInt(1,prmAttempt - 1);
				lvResult = ivNextItmStmnt.executeQuery();
				if (lvResult.next())
				{
					int lvFitID = lvResult.getInt(7);
					boolean lvForceFullBkup = lvResult.getBoolean(10);
					// Column numbers follow the SELECT list in ivNextItmStmnt, not the table
					// order. Column 11 is File_BuItemID and column 6 is File_BuSetID.
					BJBUToBackupRec lvRec = new BJBUToBackupRec(lvResult.getInt(1), lvResult.getInt(2), lvResult.getShort(6), lvResult.getShort(11), lvResult.getString(3), lvResult.getString(4), false, lvResult.getLong(5), lvFitID, lvForceFullBkup);

					x_misNext(lvRec, prmAttempt);

					// The row is marked with the new attempt before it is returned, so the next
					// call cannot hand out the same row again. A failed update returns null, the
					// same answer as when no row is left.
					if (! updateAttempt(lvRec.tempUniqueID(), prmAttempt, 0, 0)) { return null; }
					return lvRec;
				}
				return null;
			}
			finally
			{
				ivNextItmStmnt.clearParameters();
				if (lvResult != null) { lvResult.close(); }
			}
		}
		catch(SQLException pEx)
		{
			BJLogger.addLine("An error occured creating statement in BJBUTempDB.findNextItem()\nThe SQLException message is: " + pEx.getMessage());
			ivPossibleDBErrors = true;
			return null;
		}
		finally { elapsedIn("findNextItem", lvStartTime); }
	}


	public synchronized boolean finish(BJBUToBackupRec fileBackedUp)
	{
		x_misFinish(fileBackedUp);

		int lvUniqueID = fileBackedUp.tempUniqueID();
		int lvCatID = fileBackedUp.catUniqueID();
		long lvBytes = fileBackedUp.bytesFinal();
		// Attempt 9 marks a finished row. findNextItem only picks a row whose attempt is one below
		// the one asked for, so a finished row comes back only for findNextItem(10).
		return updateAttempt(lvUniqueID, (short) 9, lvCatID, lvBytes);
	}


	/**
	 * Update the attempt status of the temp database item.
	 *
	 * @param prmUniqueID The temp database unique id.
	 * @param prmAttempt The backup progress status.
	 * @param prmCatID The catalog id or zero if we don't have one yet.
	 * @param prmBytesFinal The number of bytes that we end up with.
	 *
	 * @return True if all is kosher.
	 */
	private boolean updateAttempt(int prmUniqueID, short prmAttempt, int prmCatID, long prmBytesFinal)
	{
		long lvStart = System.currentTimeMillis();
		try
		{
			try
			{
				ivUpAtmptStmnt.setShort(1,prmAttempt);
				ivUpAtmptStmnt.setInt(2,prmCatID);
				ivUpAtmptStmnt.setLong(3,prmBytesFinal);
				ivUpAtmptStmnt.setInt(4 ,prmUniqueID);
				if (ivUpAtmptStmnt.executeUpdate() != 1)
				{
					BJLogger.addLine("Update error BJBUTempDB.updateAttempt() Unique: " + prmUniqueID);
					return false;
				}
			}
			finally { ivUpAtmptStmnt.clearParameters(); }
		}
		catch(SQLException pEx)
		{
			return error(pEx,"An error occured creating statement in BJBUTempDB.addRecord()\nThe SQLException message is: " + pEx.getMessage());
		}
		elapsedIn("updateAttempt", lvStart);
		return true;
	}


	private void elapsedIn(String prmMethod, long prmStartTime)
	{
		long lvElapsed = System.currentTimeMillis() - prmStartTime;
		BJLogger.addTrace("TempDB.time", "in " + prmMethod + ": " + lvElapsed + " ms");
	}

	/**
	 * Create tables and indexes for the temp database.
	 */
	private void createTempTables() throws SQLException
	{
		// CACHED tables keep their rows on disk, with only part of them in memory, so a large file
		// list need not fit in memory. The drops cover a database file that already holds these
		// tables. Errors from them are ignored, and table creation then shows the real state.
		Statement lvStat = createStatement();
	 	try					// delete the tables on the off chance they exist
    	{
			lvStat.executeUpdate("DROP TABLE File IF EXISTS");
			lvStat.executeUpdate("DROP TABLE Folder IF EXISTS");
			lvStat.executeUpdate("DROP TABLE RevDeletes IF EXISTS");
			lvStat.executeUpdate("DROP TABLE Filtered IF EXISTS");
			lvStat.executeUpdate("DROP TABLE ToVerify IF EXISTS");
    	} catch (SQLException e) {}

		// --------------------- table File -----------------------------

		lvStat.executeUpdate("CREATE CACHED TABLE File " +
				"(File_UniqueID INTEGER PRIMARY KEY," +
				"File_ParentID INTEGER," +
				"File_FileName VARCHAR(256)," +
				"File_FullPath VARCHAR(5000)," +
				"File_BytesOrig BIGINT," +
				"File_BytesFinal BIGINT," +
				"File_Attempt TINYINT," +
				"File_CatID INTEGER," +
				"File_BuSetID SMALLINT," +
				"File_BuItemID SMALLINT," +
		        "File_FitID INTEGER," +
		        "File_FitNumRevs SMALLINT," +
		        "File_FitBytesTotStrd BIGINT," +
		        "File_ForceFullBackup BIT)" );
		// These indexes serve the parent id and name lookup in isFileDuplicate and the attempt
		// lookup in findNextItem.
		lvStat.executeUpdate("CREATE INDEX idxFileParentID on File(File_ParentID)");
		lvStat.executeUpdate("CREATE INDEX idxFileName on File(File_FileName)");
		lvStat.executeUpdate("CREATE INDEX idxFileAttempt on File(File_Attempt)");

		// --------------------- table Folder -----------------------------

		// Fldr_UniqueID							temp unique id for use with File as a parent
		// Fldr_CatID								catalog id
		// Fldr_ParentID							point to the Folder that holds this item
		// Fldr_Name								name
		// Fldr_FullPath
		// Fldr_BuSetID								backup set id we belong to
		// Fldr_BuItemID							backup item id we belong to
		lvStat.executeUpdate("CREATE CACHED TABLE Folder " +
				"(Fldr_UniqueID INTEGER PRIMARY KEY," +
				"Fldr_CatID INTEGER," +
				"Fldr_ParentID INTEGER," +
				"Fldr_Name VARCHAR(256)," +
				"Fldr_FullPath VARCHAR(5000)," +
				"Fldr_BuSetID SMALLINT," +
				"Fldr_BuItemID SMALLINT)");
		// These serve the parent id and name lookup in ftchFldrCatIDFromParIDAndName.
		lvStat.executeUpdate("CREATE INDEX idxFldrParentID on Folder(Fldr_ParentID)");
		lvStat.executeUpdate("CREATE INDEX idxFldrName on Folder(Fldr_Name)");
		lvStat.executeUpdate("CREATE INDEX idxFldrBuSetID on Folder(Fldr_BuSetID)");

		// --------------------- table RevDeletes -----------------------------

		lvStat.executeUpdate("CREATE CACHED TABLE RevDeletes " +
				"(RevDel_CATUniqueID INTEGER PRIMARY KEY," +
				"RevDel_CATServerDir VARCHAR(60)," +
				"RevDel_HasSymLink BIT)");

		// --------------------- table Filtered -----------------------------

		lvStat.executeUpdate("CREATE CACHED TABLE Filtered " +
				"(FLT_UniqueID INTEGER IDENTITY," +
				"FLT_ParentID INTEGER," +
				"FLT_Name VARCHAR(256)," +
				"FLT_AFolder BIT," +
				"FLT_HasSymLink BIT)");

		// --------------------- table ToVerify -----------------------------

		lvStat.executeUpdate("CREATE CACHED TABLE ToVerify " +
				"(VFY_UniqueID INTEGER PRIMARY KEY," +
				"VFY_AFolder BIT," +
				"VFY_IsSymLink BIT," +
				"VFY_PathOnServer VARCHAR(60)," +
				"VFY_BytesStored BIGINT," +
				"VFY_VerifyFlag TINYINT," +
				"VFY_Segmented TINYINT)");
		lvStat.executeUpdate("CREATE INDEX idxVfyAFolder on ToVerify(VFY_AFolder)");
		lvStat.executeUpdate("CREATE INDEX idxVfyIsSymLink on ToVerify(VFY_IsSymLink)");
		
		lvStat.close();
	}


	// ------------------------------------------------------------------------------------------

	private void x_misSetup()
	{
		if (! MISFIT_CHECK) { return; }

		try
		{
			Statement stmt = createStatement();
			try
			{
				// the fit id index is only needed when checking for misfits.
				stmt.executeUpdate("DROP INDEX idxFileFitID IF EXISTS");
				// The fit id index exists only while misfit checking is on. It is dropped first so
				// a repeated setup on the same tables does not fail.
				stmt.executeUpdate("CREATE INDEX idxFileFitID ON File(File_FitID)");
			}
			finally { stmt.close(); }

			String sql = "SELECT File_UniqueID, File_CatID, File_FullPath FROM File WHERE File_FitID=?";
			misExistsStmt = prepareStatement(sql);
		}
		catch(Exception ex) { BJLogger.addFullException(ex, "Caught in x_misSetup()"); }
	}

	private void x_misAddFile(int fileUniqueID, int pParID, String pName, String pFullPath, long pBytes, short pBuSetID, short pBuItemID, BJdbFitRecordVitals pFitRec)
	{
		if (! MISFIT_CHECK) { return; }
		int fitID = pFitRec.getUniqueId();

		String info = "fileUID: " + fileUniqueID +
		              ", fitID: " + fitID + ", parID: " + pParID + ", name: " + pName;
		BJLogger.addTrace("tDB.add", info);
		BJLogger.addTrace("tDB.add", "   path: " + pFullPath);

		// A fit id of 0 is never checked for misfits.
		if (fitID == 0)            			{ return; }
		if (misExistsStmt == null) 			{ return; }
		try
		{	misExistsStmt.setInt(1, fitID);
			ResultSet result = misExistsStmt.executeQuery();
			try
			{	if (result.next())
				{
					// Each add counts at most one misfit, however many earlier rows share the fit
					// id.
					MISFIT_COUNT++;
					int existFileID = result.getInt(1);
					int existCatID  = result.getInt(2);
					String existPath = result.getString(3);
					BJLogger.addLine("### MISFIT "+MISFIT_COUNT+" for addFile: ");
					BJLogger.addLine(" .. to add: " + info);
					BJLogger.addLine("      path: " + pFullPath);
					BJLogger.addLine(" .. exists: fileUID: " + existFileID + ", fitID: " + fitID +
				                 ", catID: " + existCatID);
					BJLogger.addLine("      path: " + existPath);
				}
			}
			finally { result.close(); }
		}
		catch(Exception ex) { BJLogger.addFullException(ex, "Caught in x_misAddFile()"); }
	}


	private void x_misAddFolder(int foldUniqueID, int pCatID, int pParID, String pName, String pFullPath, short pBuSetID, short pBuItemID)
	{
		if (! MISFIT_CHECK_EXTRA) { return; }
		if (! MISFIT_CHECK) { return; }

		BJLogger.addLine(" . addFOLD: foldUID: " + foldUniqueID +
		             ", catID: " + pCatID + ", parID: " + pParID + ", name: " + pName);
		BJLogger.addLine("      path: " + pFullPath);
	}


	private void x_misNext(BJBUToBackupRec buRec, short prmAttempt)
	{
		if (! MISFIT_CHECK_EXTRA) { return; }
		if (! MISFIT_CHECK) { return; }

		BJLogger.addLine(" .... NEXT: fileUID: " + buRec.tempUniqueID() +
						", fitID: " + buRec.fitID() +
						", catID: " + buRec.catUniqueID() +
						", attempt: " + prmAttempt);
	}


	private void x_misFinish(BJBUToBackupRec buRec)
	{
		if (! MISFIT_CHECK_EXTRA) { return; }
		if (! MISFIT_CHECK) { return; }
		BJLogger.addLine(" .. FINISH: fileUID: " + buRec.tempUniqueID() +
		                 ", fitID: " + buRec.fitID() +
		                 ", catID: " + buRec.catUniqueID() +
		                 ", bytesFinal: " + buRec.bytesFinal());
		BJLogger.addLine("      path: " + buRec.fullPath());
	}

}
