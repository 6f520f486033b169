/*
 * Keeps a throwaway HSQLDB database in the temp folder that queues files to be received and hands
 * them out one at a time with an attempt count. initialize() deletes the old database files and
 * calls doOpenDB(), which creates the File table and prepares the three statements that addFile(),
 * findNextItem() and updateAttempt() reuse, so those calls need a successful initialize() first.
 * findNextItem() picks a row whose attempt is one below the requested one and attaches a basis
 * record looked up in the catalog database when the row names one. It then raises the row's
 * attempt so the row is not picked again at that level, and doCloseDB() shuts the database down
 * and drops the shared instance.
 */
package com.bj5.sess.rcvr;

import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hsqldb.persist.HsqlProperties;

public class BJRcvrTempDB
{
	private static final boolean DEVMODE=false;
	/**
	 * Built lazily by sharedInstance(); doCloseDB() sets it back to null, so the next
	 * sharedInstance() call makes a fresh object.
	 */
	private static BJRcvrTempDB cvThisInstance = null;
	private Connection ivDBConnection;
	private PreparedStatement ivAddFileStmnt;
	private PreparedStatement ivNextItmStmnt;
	private PreparedStatement ivUpAtmptStmnt;
	/**
	 * Source of File_UniqueID values: addFile() increments it before use, so after
	 * createTempTables() resets it to 0 the first row gets 1; getBasisFileRec() also advances it
	 * for basis records, which are not inserted.
	 */
	private int ivFileUniqueID=0;


	public BJRcvrTempDB()
	{
		super();
	}

	public static BJRcvrTempDB sharedInstance()
	{
		if (cvThisInstance==null)
		{
			cvThisInstance = new BJRcvrTempDB();
		}
		return cvThisInstance;
	}

	/**
	 * Returns false when the temp folder can't be made or the database can't be opened.
	 */
	public boolean initialize()
	{
		// A non-directory file at the temp path is deleted and replaced by a folder; if the folder
		// can't be created in either branch, false is returned before any database work.
		File lvMainFolder=BJTempDir.getTempFolder();
		// Closing an open connection also clears cvThisInstance, so this object stays usable but
		// is no longer the one sharedInstance() returns.
		if (ivDBConnection!=null)
		{
			doCloseDB();
		}
		if (lvMainFolder.exists())
		{
			if (lvMainFolder.isDirectory()==false)
			{
				BJLogger.addLine("I found the "+BJConstants.appName()+" Files/Temp folder but it was a File!");
				deleteFile(lvMainFolder);
				if (lvMainFolder.mkdirs()==false)
				{
					BJLogger.addLine("I couldn't create the "+BJConstants.appName()+" Files/Temp folder!");
					return false;
				}
			}
		}
		else
		{
			if (lvMainFolder.mkdirs()==false)
			{
				BJLogger.addLine("I couldn't create the "+BJConstants.appName()+" Files/Temp folder!");
				return false;
			}
		}
		// Removing the HSQLDB files of an earlier run makes the database start empty; files that
		// are absent are simply skipped.
		deleteFile(new File(lvMainFolder, "TempRcvr.backup"));
		deleteFile(new File(lvMainFolder, "TempRcvr.properties"));
		deleteFile(new File(lvMainFolder, "TempRcvr.script"));
		deleteFile(new File(lvMainFolder, "TempRcvr.data"));
		return doOpenDB();
	}
	private void deleteFile(File pAFile)
	{
		try
		{
			// File.delete() reports failure by returning false, which is ignored, so a file that
			// can't be removed stays in place without notice.
			pAFile.delete();
		}
		catch (Exception anyE)
		{
		}
	}
	public synchronized boolean addFile(int pCatID,
					String pName, String pServerPath,
					long pBytesOrig, long pBytesFinal,
					boolean pIsSymLink, String pFullPath,
					int pDiffBasisId)
	{
		try
		{
			// The counter advances before the insert and is not rolled back if the insert fails,
			// so ids stay distinct but may have gaps.
			ivFileUniqueID++;
			try
			{
				// Parameters follow the File column order except File_Attempt, which the INSERT
				// fixes at 0, so findNextItem(1) is the first call that can see this row.
				ivAddFileStmnt.setInt(1, ivFileUniqueID);
				ivAddFileStmnt.setInt(2, pCatID);
				ivAddFileStmnt.setString(3, pName);
				ivAddFileStmnt.setString(4, pServerPath);

				ivAddFileStmnt.setLong(5, pBytesOrig);
				ivAddFileStmnt.setLong(6, pBytesFinal);
				ivAddFileStmnt.setBoolean(7, pIsSymLink);
				ivAddFileStmnt.setString(8, pFullPath);
				ivAddFileStmnt.setInt(9, pDiffBasisId);

				int lvInsCnt = ivAddFileStmnt.executeUpdate();

				// Exactly one inserted row means success; any other count is logged and reported
				// as false.
				if (lvInsCnt==1)
				{
					return true;
				}
				else
				{
					BJLogger.addLine("Insert error in BJRcvrTempDB.addRecord() for: "+pName);
					return false;
				}
			}
			finally
			{
				// Clearing in finally keeps this call's values out of the next use of the shared
				// statement, even when the insert throws.
				ivAddFileStmnt.clearParameters();
			}
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in BJRcvrTempDB.addFile()\n"
				+"The SQLException message is: " + e.getMessage());
				return false;
		}
	}

	private boolean doOpenDB()
	{
		String 	url      = null,
				username = null,
				password = null;

		try
		{
			// Loading the driver class registers it with DriverManager; without it getConnection()
			// below finds no driver.
			Class.forName( "org.hsqldb.jdbcDriver" );
		}
		catch ( Exception e )
		{
			BJLogger.addLine(
				"Unable to register the JDBC Driver.\nMake sure the JDBC driver is in the\nclasspath.\n");
			return false;
		}

		// HSQLDB uses this path as the base name of its TempRcvr.* files, the same files
		// initialize() deletes.
		String lvFolderPath=BJTempDir.getTempFolder().getAbsolutePath()+File.separator+"TempRcvr";
		url      = "jdbc:hsqldb:"+lvFolderPath;
		username = "sa";
		password = "";

		try
		{
			ivDBConnection = DriverManager.getConnection( url, username, password );
			Statement lvStmnt=ivDBConnection.createStatement();
			HsqlProperties lvProps;
			// Shutting down and closing this first connection writes out the new database's files
			// so its properties can be edited before reopening.
			lvStmnt.execute("SHUTDOWN");
			ivDBConnection.close();
			
			lvProps = new HsqlProperties(lvFolderPath);
			try
			{ 
				lvProps.load();
				// The new cache_scale only takes effect when the database opens again, hence its
				// place between the two connections; a failure here is logged and opening
				// continues.
				lvProps.setProperty("hsqldb.cache_scale", "15");
				lvProps.save(); 
			}
			catch (Exception e)
			{
				BJLogger.addLine("TempDB error setting hsqldb.cache_scale property: "+e.getMessage());
			}
			ivDBConnection = DriverManager.getConnection( url, username, password );
			lvStmnt=ivDBConnection.createStatement();
			// Lets HSQLDB batch its log writes instead of syncing each change; doCheckpoint() and
			// doCloseDB() write the state out.
			try { lvStmnt.execute("SET WRITE_DELAY TRUE"); }
			finally { try { lvStmnt.close(); } catch (Exception ex) {} }
			// The table must exist before the statements below are prepared against it.
			createTempTables();
			String lvQry="";

			// Ten values with the eighth, File_Attempt, fixed at 0, leaving the nine parameters
			// that addFile() binds.
			lvQry="INSERT INTO File VALUES (?,?,?,?,?,?,?,0,?,?)";
			ivAddFileStmnt = ivDBConnection.prepareStatement(lvQry);
			// findNextItem() reads these columns by position, so changing this list means changing
			// its getters.
			lvQry="Select File_UniqueID, File_CatID, File_FileName, File_ServerPath, "
				+"File_BytesOrig, File_BytesFinal, File_IsSymLink, File_FullPath, "
				+"File_DiffBasisID from File where File_Attempt = ?";
			ivNextItmStmnt = ivDBConnection.prepareStatement(lvQry);
			lvQry="UPDATE File SET File_Attempt = ? WHERE File_UniqueID = ?";
			ivUpAtmptStmnt = ivDBConnection.prepareStatement(lvQry);
		}
		catch ( SQLException e )
		{
			BJLogger.addLine(
				"Unable to make a connection to the database.\nThe reason: " + e.getMessage() );
			return false;
		}
		return true;
	}
	public void doCloseDB()
	{
		// Nothing to do when no database is open.
		if (ivDBConnection==null) { return; }
		try
		{
			Statement lvStmt=ivDBConnection.createStatement();
			// If SHUTDOWN throws, the method logs and returns after the finally block, leaving the
			// statement fields and cvThisInstance set.
			lvStmt.executeQuery("SHUTDOWN");
		}
		catch (SQLException e)
		{
			BJLogger.addLine(
				"An error occured\nThe SQLException message is: " + e.getMessage());
				return;
		}
		finally
		{
			if (ivDBConnection!=null)
			{
				try
				{
					ivDBConnection.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		// After a successful shutdown every reference is dropped, so addFile(), findNextItem() and
		// updateAttempt() need initialize() again before use.
		if (ivDBConnection!=null)
		{
			try
			{
				ivAddFileStmnt.close();
				ivNextItmStmnt.close();
				ivUpAtmptStmnt.close();
				ivDBConnection.close();
			}
			catch (Exception e)
			{
			}
		}
		ivAddFileStmnt=null;
		ivNextItmStmnt=null;
		ivUpAtmptStmnt=null;
		ivDBConnection=null;
		cvThisInstance=null;
		System.gc();
	}
	public void doCheckpoint()
	{
		if (ivDBConnection==null) { return; }
		try
		{
			Statement lvStmt=ivDBConnection.createStatement();
			// CHECKPOINT writes the current database state to its files without closing it; errors
			// are only logged.
			lvStmt.executeQuery("CHECKPOINT");
			try {lvStmt.close();} catch (Exception e) { }
		}
		catch (SQLException e)
		{
			BJLogger.addLine(
				"An error occured in doCheckpoint()\nThe SQLException message is: " + e.getMessage());
				return;
		}
	}
	/**
	 * Example: rows are inserted with attempt 0, so findNextItem(1) queries attempt 0, returns one
	 * such row and sets it to 1; repeated calls walk through the attempt-0 rows until null comes
	 * back.
	 */
	public synchronized BJRcvrToRcvrRec findNextItem(short pAttempt)
	{
		try
		{
			ResultSet 	result = null;
			try
			{
				BJRcvrToRcvrRec lvRec;
				ivNextItmStmnt.setInt(1, pAttempt-1);		// notice: passing ONE LESS than the new attempt
				
				result=ivNextItmStmnt.executeQuery();
				if (result.next()==false) { return null; }  // no rows left!
				// Only the first matching row is used; the query has no ORDER BY, so which row
				// comes first is up to HSQLDB.
				lvRec = new BJRcvrToRcvrRec(result.getInt(1),result.getInt(2),
								result.getString(3), result.getString(4),
								result.getLong(5),result.getLong(6),
								result.getBoolean(7),result.getString(8),pAttempt);
				int lvDiffBasisId=result.getInt(9);
				if (lvDiffBasisId!=0)  // this item has a basis file
				{
					BJRcvrToRcvrRec lvBasisRec;
					// The basis is read from the catalog database, not this one; a null basis is
					// only logged and the record is still returned without a basis reference.
					lvBasisRec=getBasisFileRec(lvDiffBasisId, lvRec,pAttempt);
					if (lvBasisRec==null)
					{
						BJLogger.addLine("BJRcvrTempDB.findNextItem() received a null basis record.  Aborting.");
					}
					else
					{
						lvRec.setDiffBasisRef(lvBasisRec);
					}
				}
				// Moving the row to the new attempt is what keeps it from being returned again; if
				// that update fails, null is returned just as when no rows are left.
				if (updateAttempt(lvRec.uniqueID(), pAttempt)==false) { return null; }
				return lvRec;
			}
			finally
			{
				// Parameters and the result set are released even on an early return or exception.
				ivNextItmStmnt.clearParameters();
				if (result!=null) { result.close(); }
			}
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in BJRcvrTempDB.findNextItem()\n"
				+"The SQLException message is: " + e.getMessage());
				return null;
		}
	}
	/**
	 * Succeeds only when exactly one row has the given id; an unknown id updates zero rows and
	 * returns false.
	 */
	public synchronized boolean updateAttempt(int pUniqueID, short pAttempt)
	{
		try
		{
			try
			{
				ivUpAtmptStmnt.setShort(1, pAttempt);
				ivUpAtmptStmnt.setInt(2, pUniqueID);
				int lvInsCnt = ivUpAtmptStmnt.executeUpdate();

				if (lvInsCnt==1)
				{
					return true;
				}
				else
				{
					BJLogger.addLine("Update error BJRcvrTempDB.updateAttempt() Unique: "+pUniqueID);
					return false;
				}
			}
			finally
			{
				ivUpAtmptStmnt.clearParameters();
			}
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in BJRcvrTempDB.addRecord()\n"
				+"The SQLException message is: " + e.getMessage());
				return false;
		}
	}
	private void createTempTables() throws SQLException
	{
		Statement lvStat=ivDBConnection.createStatement();
		// Dropping first discards any table found in the reopened files; a failed DROP is ignored.
		try	{ lvStat.executeUpdate("DROP TABLE File IF EXISTS"); }
		catch (SQLException e) { }

		// CACHED keeps the rows in HSQLDB's .data file rather than all in memory.
		lvStat.executeUpdate("CREATE CACHED TABLE File ("
				       +"File_UniqueID INTEGER PRIMARY KEY,"
				       +"File_CatID INTEGER,"
				       +"File_FileName VARCHAR(256),"
				       +"File_ServerPath VARCHAR(60),"
				       +"File_BytesOrig BIGINT,"
				       +"File_BytesFinal BIGINT,"
				       +"File_IsSymLink BIT,"
				       +"File_Attempt TINYINT,"
				       +"File_FullPath VARCHAR(5000),"
					   +"File_DiffBasisID INTEGER"
				       +")");
		lvStat.executeUpdate("CREATE INDEX idxFileCatID on File(File_CatID)");
		// Serves the File_Attempt lookup that findNextItem() runs on every call.
		lvStat.executeUpdate("CREATE INDEX idxFileAttempt on File(File_Attempt)");
		lvStat.close();
		// Restarts ids so the first addFile() after table creation uses 1.
		ivFileUniqueID=0;
	}
	/**
	 * Builds a record from catalog revision pDiffBasisId to serve as the basis of a diff file;
	 * returns null when the revision is missing, is a folder or the query fails.
	 */
	private BJRcvrToRcvrRec getBasisFileRec( int pDiffBasisId, BJRcvrToRcvrRec pDiffRec, short pAttempt)
	{
		PreparedStatement lvPrepdStmnt=null;
		String lvCurName;
		long lvSizeOrig,lvSizeFinal;

		try
		{
			// Columns read below by position: 1 the folder flag, 2 the revision id, 3 the name, 5
			// and 6 the sizes, 19 the server path and 20 the symlink flag.
			String lvInsrt = "SELECT ItemRevision.IRV_AFolder, ItemRevision.IRV_UniqueID, FinderItem.FIT_Name, ItemRevision.IRV_ModifiedSeconds,ItemRevision.IRV_BytesReal,ItemRevision.IRV_BytesStored,ItemRevision.IRV_CreatedSeconds,FinderItem.FIT_LastModSecs,ItemRevision.IRV_BackedUpMillis,ItemRevision.IRV_Creator,ItemRevision.IRV_Type,ItemRevision.IRV_FinderFlags,ItemRevision.IRV_Privileges,ItemRevision.IRV_OwnerID,ItemRevision.IRV_GroupID,ItemRevision.IRV_IsHidden,ItemRevision.IRV_IsLocked,ItemRevision.IRV_HideExt,ItemRevision.IRV_PathOnServer,ItemRevision.IRV_IsSymLink,ItemRevision.IRV_Diff_BasisID FROM ItemRevision, FinderItem WHERE FinderItem.FIT_UniqueID = ItemRevision.IRV_FinderItemID AND ItemRevision.IRV_UniqueID = ? ";
			lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);
			lvCurName="";
			lvSizeOrig=0L;lvSizeFinal=0L;
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in getBasisFileRec(1)\n"
				+"The SQLException message is: " + e.getMessage());
				return null;
		}

		try
		{
			lvPrepdStmnt.setInt(1,pDiffBasisId);
			ResultSet result=lvPrepdStmnt.executeQuery();
			if (result.next()==false)
			{
				return null;		// didn't find the basis item
			}
			if (result.getBoolean(1)) // expecting a file
			{
				BJLogger.addLine("getBasisFileRec() expected a file but got a folder.  CatId:  "+pDiffBasisId);
				return null;
			}
			lvCurName=result.getString(3);
			lvSizeOrig=result.getLong(5);
			lvSizeFinal=result.getLong(6);
			// The basis takes the diff record's full path, so both name the same local
			// destination, and uses the current ivFileUniqueID value as its id before advancing
			// it.
			return new BJRcvrToRcvrRec(ivFileUniqueID++,result.getInt(2),lvCurName,result.getString(19),
											lvSizeOrig, lvSizeFinal, result.getBoolean(20),pDiffRec.fullPath(), pAttempt);
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in getBasisFileRec(2)\n"
				+"The SQLException message is: " + e.getMessage());
				return null;
		}
		finally
		{
			// The catalog statement is prepared on each call and closed here however the method
			// leaves.
			try { lvPrepdStmnt.close(); } catch (SQLException e) { }
		}
	}
}
