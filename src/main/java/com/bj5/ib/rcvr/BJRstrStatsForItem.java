/*
 * Totals the file revisions and their original byte sizes in the catalog subtree below one rcvr
 * item, as of that item's oldest sync session. getFitRecords walks the FinderItem rows, asks
 * revTrackerExcludesFile about each folder and hands each file to ftchRevsForFile, which adds to
 * the two counters read by getNumFiles and getBytesReal. The counters are never reset, so a second
 * getFitRecords call on the same object adds to the earlier totals.
 */
package com.bj5.ib.rcvr;

import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJLogger;
import com.bj5.sess.rcvr.BJRcvrIncmpltFldr;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class BJRstrStatsForItem
{
	private static final boolean DEVMODE = false;
	private int ivTotalNumFiles = 0;
	private long ivTotalBytesReal = 0;
	
	public BJRstrStatsForItem() {}

	public int getNumFiles() {return ivTotalNumFiles;}
	public long getBytesReal() {return ivTotalBytesReal;}

/**
 * Walks the catalog below the rcvr item one folder level at a time (not recursively),
 * skipping folders the rev tracker excludes, and adds up the number of file revisions
 * and their original sizes, including any additional revisions requested.
 */
	public boolean getFitRecords(BJRcvrItemToDo pRcvrItemToDo, int pLineNum)
	{
		// Only rows and revisions from this session or earlier count. The vector acts as a stack
		// seeded with the item itself, so the walk covers the whole subtree depth first: each
		// popped folder's children are queried and its subfolders are pushed for later.
		int lvTargetSessId = pRcvrItemToDo.getOldestSyncCode();
		Vector<BJRcvrIncmpltFldr> lvIncompleteFolders = new Vector<BJRcvrIncmpltFldr>();
		lvIncompleteFolders.add(new BJRcvrIncmpltFldr(null,pRcvrItemToDo.getFitUniqueID()));
		
		BJRcvrIncmpltFldr lvIncmpltFItFldrObj = null;
		PreparedStatement lvPrepdStmnt = null;
		String lvSlct = null;
		int lvLastItem;
		int lvChildFitID = 0;
		try
		{
			lvSlct = "SELECT  FIT_UniqueID, FIT_Name, FIT_AFolder FROM FinderItem WHERE FIT_ParentID = ? " +
				"AND FIT_FirstBUSessID <= ?";
			// One statement serves the whole walk and is rebound for each folder; every return
			// after this point closes it.
			lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvSlct);
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in getFitRecords(1)" +
					"\nThe SQLException message is: " + e.getMessage());
			return false;
		}
		while (!lvIncompleteFolders.isEmpty())
		{
			lvLastItem = lvIncompleteFolders.size() - 1;	// last item; in constant time.
			lvIncmpltFItFldrObj = lvIncompleteFolders.get(lvLastItem);
			lvIncompleteFolders.remove(lvLastItem);
			ResultSet result = null;
			try
			{
				lvPrepdStmnt.setInt(1,lvIncmpltFItFldrObj.getFitUniqueID());
				lvPrepdStmnt.setInt(2,lvTargetSessId);
				result = lvPrepdStmnt.executeQuery();
				while (result.next())
				{
					// Column 3 is FIT_AFolder. An excluded folder is never pushed, so nothing
					// beneath it is counted.
					if(result.getBoolean(3))	// a folder
					{
						lvChildFitID = result.getInt(1);
						if (revTrackerExcludesFile(lvChildFitID,lvTargetSessId)) {continue;}
						lvIncompleteFolders.add(new BJRcvrIncmpltFldr(null,lvChildFitID));
					}
					else	// a file, not a folder
					{
						lvChildFitID = result.getInt(1);
						ftchRevsForFile(lvChildFitID, result.getString(2), lvTargetSessId,
								pRcvrItemToDo.getNumAdditionalRevs(),"");
					}
				}
			}
			catch (SQLException e)
			{
				BJLogger.addLine("An error occured creating statement in getFitRecords(3)" +
						"\nThe SQLException message is: " + e.getMessage());
				// Any SQL failure ends the whole walk with false, while counts already added stay
				// in the totals.
				closeQuietly(lvPrepdStmnt, null);
				return false;
			}
			finally
			{
				// Only the result set is closed here, so the statement stays open for the next
				// folder.
				closeQuietly(null, result);
			}
		}
		closeQuietly(lvPrepdStmnt, null);
		return true;
	}

	/* 
	 * Look in the revtracker to determine if this item should be ignored:
	 * excluded when the most recent action up to the target session is 0.
	 */
	private boolean revTrackerExcludesFile(int pCatId, int pTargetSessId)
		throws SQLException
	{
		// A statement is prepared and closed on each call, once per folder and once per revision
		// examined. An item with no tracker row at or before the target session is kept. SQL
		// errors are not caught here but by the calling method.
		PreparedStatement lvPrepdStmnt = null;
		String lvSlctTxt = "Select RVT_Action from RevTracker WHERE RVT_FitID = ? AND RVT_SessId <= ? ORDER BY RVT_SessId DESC";
		lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvSlctTxt);
		lvPrepdStmnt.setInt(1,pCatId);
		lvPrepdStmnt.setInt(2,pTargetSessId);
		ResultSet result = null;
		try
		{
			result = lvPrepdStmnt.executeQuery();
			byte lvRvtAction = 0;
			if (result.next())	/* there is a row */
			{
				lvRvtAction = result.getByte(1);
				if (lvRvtAction != 0) {return false;}
				return true;
			}
			return false;
		}
		finally 
		{
			lvPrepdStmnt.clearParameters();
			lvPrepdStmnt.close();
			if (result != null) {result.close();}
		}
	}

	/**
	 * Revisions arrive newest first by backup time. An SQL error is logged and ends only this
	 * file, so getFitRecords goes on with the next row.
	 */
	private void ftchRevsForFile(int pFitId, String pName, int pTargetSessId, int pNumAddnlRevs, String pChecksum)
	{
		PreparedStatement lvPrepdStmnt = null;
		String lvInsrt = null;
		int lvRevsSoFar = 0;
		int lvChildCatID = 0;
		long lvSizeOrig = 0;
		
		try
		{
			lvInsrt = "SELECT IRV_UniqueID,IRV_BytesReal,IRV_BytesStored,IRV_PathOnServer,IRV_IsSymLink,IRV_Diff_BasisID FROM "+
					"ItemRevision WHERE IRV_FinderItemID = ? AND IRV_BackedUpSessID <= ? " +
					"ORDER BY IRV_BackedUpMillis DESC";
			lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in ftchRevsForFile(1)" +
					"\nThe SQLException message is: " + e.getMessage());
			return;
		}
		ResultSet result = null;
		try
		{
			lvPrepdStmnt.setInt(1,pFitId);
			lvPrepdStmnt.setInt(2,pTargetSessId);
			result = lvPrepdStmnt.executeQuery();
			while (result.next())
			{
				lvChildCatID = result.getInt(1);
				// The counter is tested before it is raised, so with pNumAddnlRevs 2 the rows with
				// counter 0, 1 and 2 are taken and the fourth row breaks. An excluded revision
				// still uses up one of these places.
				if (lvRevsSoFar > pNumAddnlRevs ) { break; } // done with revisions for this file
				lvRevsSoFar++;
				// Each revision is checked against the rev tracker by its file's ID.
				if (revTrackerExcludesFile(pFitId,pTargetSessId)) {continue;}
				lvSizeOrig = result.getLong(2);		// Original size
				ivTotalNumFiles++;
				ivTotalBytesReal += lvSizeOrig;
			}
		}
		catch (SQLException e)
		{
			BJLogger.addLine("An error occured creating statement in ftchRevsForFile(2)" +
					"\nThe SQLException message is: " + e.getMessage());
			return;
		}
		finally
		{
			closeQuietly(lvPrepdStmnt, result);
		}
	}

	/**
	 * The result set is closed before its statement; close errors are ignored and a null argument
	 * skips that close.
	 */
	private static void closeQuietly(PreparedStatement pStmnt, ResultSet pResult)
	{
		try { if (pResult != null) {pResult.close();} } catch (SQLException e) {}
		try { if (pStmnt != null) {pStmnt.close();} } catch (SQLException e) {}
	}
}
