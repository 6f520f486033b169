package com.bj5.sess.rcvr;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Restoring;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBackEndController;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**  Gathers the catalog records of the items to restore into the temp
 * database and creates the destination folder tree for them.
 */
public class BJRcvrGather extends BJPauseStopper {
	/**
	 * Builds the destination folder tree for the chosen items. It also records in the temp DB
	 * every file revision to fetch, for BJRcvrFileTrans to transfer.
	 */
	private static final boolean DEVMODE            = false;


	private Restoring.Stager ivMaster;

	private BJBackEndController ivBackend;
	
	private List<RestorableItem> ivFitItems = null;  // list of items for this session

	// ivDest is the absolute directory on the file system for the restore.  The
	// gatherer within will restore the file system 'tree' inside with the
	// needed files.
	private File ivDest;
	
	private int ivNumRevsToKeep;

	
	/**
	 * The progress indicator and revision count are ignored.
	 */
	BJRcvrGather(Restoring.Stager pMaster, BJBackEndController backend, Object unusedProgressIndicator, List<RestorableItem> pItems, File pDest, int unusedNumRevs) {
		
		this(pMaster, backend, pItems, pDest);
	}

	BJRcvrGather(Restoring.Stager pMaster, BJBackEndController backend, List<RestorableItem> pItems, File pDest){
		super("GatherItems");
		this.ivMaster = pMaster;
		this.ivBackend = backend;
		this.ivFitItems = pItems;
		this.ivDest = pDest;

		// Must run before FileForker.MakeOne() is used in getFitRecords().
		BJFileUtil.safeSetupForkerFactory();
	}
	
	public void customRunner() {
		int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
		try 
		{
		
		// Check for a pending stop...
		if( this.shouldStopThread()){
			// The early returns still run the finally block, so setGatherFinished() is always
			// signalled. BJRcvrFileTrans waits on that flag before it can end.
			return;
		}
		
		// Check for BackEnd for Logon.
		if(!this.handleBackend()){
			return;
		}
	
		this.gatherMasterControl();
		
		} // end try
		catch (Exception e) {
			BJLogger.addLine(
				"Caught unhandled exception in BJRcvrGather.customRunner().  See console.log for details.");
			System.out.println("Caught unhandled exception in BJRcvrGather.customRunner(): " + e);
			e.printStackTrace(System.out);
		} 
		finally 
		{

		// Do a temp db checkpoint here to be sure that
		//  the batch updates and inserts are finished.
		BJRcvrTempDB.sharedInstance().doCheckpoint();

		this.ivMaster.setGatherFinished();

		this.cleanupInstance();
		
		CoreBridge.coreWorkspace().popAutoreleasePool(myPool);

		}
	} // end run
	
	

	/**
	 * hello() is sent at most once; later calls reuse its outcome.
	 */
	private boolean handleBackend() {
		// return True for aye, False for nee
		if ( this.ivBackend == null ) { 
			// built-in back-end (maybe for local file system), need no helloCall()
			return true; 
		} else if (this.ivBackend.helloCalled()) {
			return this.ivBackend.helloCalledOK();
		} else {
			return this.ivBackend.hello();
		}
	}
	
	

	
	
	private void setStatus1(String text){
		this.ivMaster.setMainStatus(text);
	}






	// Gather the files...
	private void gatherMasterControl(){
		
		// With no list nothing is gathered, but the gather is still marked finished.
		if(this.ivFitItems == null) return;
		
		// oh, for smarter loops!
		int i=0, j = ivFitItems.size();

		setStatus1("Gathering Items to Restore...");
		
		Iterator<RestorableItem> lvItmIterator = ivFitItems.iterator();
		
		while(lvItmIterator.hasNext()){

			
			RestorableItem lvCurRcvrToDoObj = lvItmIterator.next();
			i++;
			
			setStatus1("Scanning " + lvCurRcvrToDoObj.getName() + " (" + i + " of " + j + ")");

			// A failure on one item stops the gather for all the items after it.
			if( !this.getFitRecords(lvCurRcvrToDoObj, i) ) return;
			
			if(this.shouldStopThread()) return;
		}
	}



	/**
	 * Each item gets its own folder "<dest>/<n> <name>", e.g. "/dest/3 Photos". A folder item is
	 * rebuilt one level deeper, in "/dest/3 Photos/Photos". Subfolders are walked depth first,
	 * with lvIncompleteFolders used as a stack.
	 */
	private boolean getFitRecords(RestorableItem pRcvrItemToDo, int pLineNum){
	
		int lvTargetSessId = pRcvrItemToDo.getOldestSyncCode();
		
		Vector<BJRcvrIncmpltFldr> lvIncompleteFolders = new Vector<BJRcvrIncmpltFldr>();
		
		FileForker lvAnItem = FileForker.MakeOne();
		Pathname lvAPathObj;
		
		// setup the incomplete vec
		if(!pRcvrItemToDo.getIsFolder()){
			lvAPathObj = new Pathname();
			lvAPathObj.setPath(this.ivDest.getAbsolutePath() + java.io.File.separator + pLineNum + " " + pRcvrItemToDo.getName());
			lvAnItem.usePathname(lvAPathObj);
			try{
				lvAnItem.makeDir();
			} catch (IOException ex) {
				BJLogger.addLine("Could not make directory:  " + lvAnItem.getPath());
				return false;
			}
			
			this.ftchRevsForFile(pRcvrItemToDo.getFitUniqueID(), pRcvrItemToDo.getName(), lvTargetSessId, pRcvrItemToDo.getNumAdditionalRevs(), lvAPathObj.getPath());
		} else {
			lvAPathObj = new Pathname();
			// makeDirs() because two new levels are created here.
			lvAPathObj.setPath(this.ivDest.getAbsolutePath() + java.io.File.separator + pLineNum + " " + pRcvrItemToDo.getName() + java.io.File.separator + pRcvrItemToDo.getName());
			lvAnItem.usePathname(lvAPathObj);
			try{
				lvAnItem.makeDirs();
			} catch (IOException ex) {
				BJLogger.addLine("Could not make directory:  " + lvAnItem.getPath());
				return false;
			}
			
			lvIncompleteFolders.add(new BJRcvrIncmpltFldr(lvAPathObj, pRcvrItemToDo.getFitUniqueID()));
		}
		
		PreparedStatement lvPrepdStmnt = null;
		BJRcvrIncmpltFldr lvIncmpltFItFldrObj = null;
		int lvChildFitID = 0;
		
		try{
			String lvSlct = "SELECT "+
			" FIT_UniqueID, FIT_Name, FIT_AFolder FROM FinderItem WHERE "+
			" FIT_ParentID = ? AND FIT_FirstBUSessID <= ?";
			
			lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvSlct);
		} catch (SQLException eSQL) {
			BJLogger.addLine("An error occured creating statement in getFitRecords(1)\nThe SQLException message is: "+ eSQL.getMessage());
			return false;
		}

		try{
			while(!lvIncompleteFolders.isEmpty()) {
				int lvLastItem = lvIncompleteFolders.size() - 1;
				
				lvIncmpltFItFldrObj = lvIncompleteFolders.get( lvLastItem );
				
				lvIncompleteFolders.remove( lvLastItem );
									
				lvPrepdStmnt.setInt(1, lvIncmpltFItFldrObj.getFitUniqueID());
				lvPrepdStmnt.setInt(2, lvTargetSessId);
				
				ResultSet result = lvPrepdStmnt.executeQuery();
				
				while(result.next()) {
					// Column 3 is FIT_AFolder. An excluded folder is skipped together with its
					// whole subtree.
					if(result.getBoolean(3) == true) { 
						lvChildFitID = result.getInt(1);
						if(revTrackerExcludesFile(lvChildFitID, lvTargetSessId)){
							continue;
						}
						lvAPathObj = new Pathname();
						lvAPathObj.setPath(lvIncmpltFItFldrObj.getPathObj().getPath() + java.io.File.separator + result.getString(2));
						lvAnItem.usePathname(lvAPathObj);
						try{
							lvAnItem.makeDir();
						} catch (IOException ex) {
							BJLogger.addLine("Could not make directory:  " + lvAnItem.getPath());
							return false;
						}

						lvIncompleteFolders.add(new BJRcvrIncmpltFldr(lvAPathObj, lvChildFitID));
					} else {
						lvChildFitID = result.getInt(1);
						// A failure in here is only logged, and the walk goes on with the next
						// child.
						this.ftchRevsForFile(lvChildFitID, result.getString(2), lvTargetSessId, pRcvrItemToDo.getNumAdditionalRevs(), lvIncmpltFItFldrObj.getPathObj().getPath());
					}
				}
			} // while

		} catch (SQLException eSQL) {
			BJLogger.addLine("An error occured creating statement in getFitRecords(3)\nThe SQLException message is: "+ eSQL.getMessage());
			return false;
		} finally {
			try { lvPrepdStmnt.close(); } catch (SQLException eClose) {}
		}
		
		// Future caching of statements here...
		// they can be held onto!
		
		return true;
	}
	
	/**
	 * Rows come newest first. The newest goes to "<dest>/<name>". The next ones go to "<name>
	 * Revs/<name> Rev 01", "Rev 02" and so on, up to pNumAddnlRevs extra ones.
	 */
	private void ftchRevsForFile(int pFitId, String pName, int pTargetSessId, int pNumAddnlRevs, String pDestPath)
	{

		PreparedStatement lvPrepdStmnt = null;
		
		try{
			String lvInsrt = "SELECT "+
			"IRV_UniqueID,IRV_BytesReal,IRV_BytesStored,IRV_PathOnServer,IRV_IsSymLink,IRV_Diff_BasisID "+
			"FROM ItemRevision WHERE "+
			"IRV_FinderItemID = ? AND IRV_BackedUpSessID <= ?"+
			" ORDER BY IRV_BackedUpMillis DESC";
			
			lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvInsrt);

		} catch (SQLException eSQL) {
			BJLogger.addLine("An error occured creating statement in ftchRevsForFile(1)\nThe SQLException message is: "+ eSQL.getMessage());
			return;
		}
		
		BJRcvrTempDB lvTempDB = BJRcvrTempDB.sharedInstance();
		
		int lvChildCatID = 0;
		int lvRevsSoFar  = 0;
		String lvRevPathAddtn = "";
		long lvSizeOrig = 0;
		long lvSizeFinal = 0;

		try{
			lvPrepdStmnt.setInt(1, pFitId);
			lvPrepdStmnt.setInt(2, pTargetSessId);
				
			ResultSet result = lvPrepdStmnt.executeQuery();
				
			while(result.next()){

				lvChildCatID = result.getInt(1);
				lvRevPathAddtn = "";

				// The post-increment takes pNumAddnlRevs + 1 rows: with 2 it takes rows 1 to 3. An
				// excluded revision still uses up a slot and its number.
				if((lvRevsSoFar++) <= pNumAddnlRevs) {
					
					if( lvRevsSoFar > 1){
						lvRevPathAddtn = " Revs" + java.io.File.separator + pName + ((lvRevsSoFar - 1) > 9 ? " Rev " : " Rev 0") + (lvRevsSoFar - 1);
					}

					if(revTrackerExcludesFile(pFitId, pTargetSessId)){
						continue;
					}
					
					String lvRcvrPath = pDestPath + java.io.File.separator + pName + lvRevPathAddtn;
					lvSizeOrig = result.getLong(2);
					lvSizeFinal = result.getLong(3);
					
					// JDBC getInt() gives 0 when IRV_Diff_BasisID is NULL.
					int basisID = result.getInt(6);
					
					lvTempDB.addFile(lvChildCatID, pName, result.getString(4), 
							lvSizeOrig, lvSizeFinal, 
							result.getBoolean(5), lvRcvrPath,
							basisID);

					this.ivMaster.incrementGatheredItem( lvSizeOrig, lvSizeFinal );
				}
			}
		} catch (SQLException eSQL) {
			BJLogger.addLine("An error occured creating statement in ftchRevsForFile(2)\nThe SQLException message is: "+ eSQL.getMessage());
			return;
		} finally {
			try { lvPrepdStmnt.close(); } catch (SQLException eClose) {}
		}
		
	}
	
	// return True when the file should be excluded
	private boolean revTrackerExcludesFile(int pCatId, int pTargetSessId) throws SQLException 
	{
		PreparedStatement lvPrepdStmnt = null;
		
		String lvSlctTxt = "Select RVT_Action from RevTracker " +
			"WHERE RVT_FitID = ? AND RVT_SessId <= ? ORDER BY RVT_SessId DESC";

		lvPrepdStmnt = BJdbCatalogDB.sharedInstance().prepareStatement(lvSlctTxt);
		lvPrepdStmnt.setInt(1, pCatId);
		lvPrepdStmnt.setInt(2, pTargetSessId);
		ResultSet result = null;
		try {
			result = lvPrepdStmnt.executeQuery();

			byte lvRvtAction = 0;
			
			if(result.next()){
				lvRvtAction = result.getByte(1);
				// only an action of 0 excludes the file
				if(lvRvtAction != BJdbCatalogDB.RVT_WENTMISSING){
					return false;
				}
			} else {
				return false;
			}
			return true;
		} finally {
			lvPrepdStmnt.clearParameters();
			lvPrepdStmnt.close();
			if(result != null)
				result.close();
		}
	}


	private void cleanupInstance(){
		this.ivMaster = null;
		this.ivBackend = null;
		this.ivFitItems = null;
	}


	// pause/stop methods.
	// need to work with statement.cancel method and cxn.close method?
	/*
	 * We're not interested in being 'preempted'.  Well, maybe a little bit.
	 * 
	 * */
	public void didInitiatePauseStop( int prmNewValue ){
		
		// then wait for things to settle down a bit.
		// if one of the workers is in the middle of something and not blocking,
		// then the runner will need to call testForPauseOrStop() to get the
		// workers 'right'
		
		if( prmNewValue == PAUSE){  // just paused
			while( !this.getIvAmPaused() ){
				try{
					this.wait(500);  // will be released by three guys...or a timeout
				} catch (InterruptedException ie){}
			}
		}

		if( prmNewValue > PAUSE){  // just stopped
			while( !this.getIvAmFinishedRun() ){
				try{
					this.wait(500);  // will be released by three guys...or a timeout
				} catch (InterruptedException ie){}
			}
		}

	}

}
