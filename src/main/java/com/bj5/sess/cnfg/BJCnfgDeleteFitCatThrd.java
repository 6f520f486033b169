/*
 * Runs a pause/stop-aware worker that marks catalog rows for deletion for a list of BU items.
 * customRunner opens a back end session, starts journaling on the shared catalog, then reads the
 * price plan, the session sync code and the catalog before masterControl runs, because
 * doSetForceDeleteForItem needs all three. masterControl first brings each item's root id in line
 * with the catalog. It then stamps that root row, and for a folder every row beneath it, with a
 * delete date of now minus the plan's removal days. The finally block stops journaling, closes the
 * back end, reports to the observer, posts "CatDBHasChanged" and drops references, in that order.
 */
package com.bj5.sess.cnfg;

import com.apple.cocoa.application.NSWindow;
import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.backend.BJBackEndController;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.tornetia.syncing.ObserverAbortException;

import java.io.IOException;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

/**
 * As a BJNetThreadObserver it gets progress through setStatus and prepareForProgress, which both
 * return true once a stop has been requested.
 */
public class BJCnfgDeleteFitCatThrd extends BJPauseStopper implements BJNetThreadObserver {
 	private final static boolean DEVMODE = false;
 	private final static boolean TESTONLY = false;
 	
 	/**
 	 * Items to process; if this is null, masterControl flags an error and marks nothing.
 	 */
 	private Vector<BJdbBUItem> ivBUItemsVect;
 
 	private BJdbCatalogDB ivCatDB = null;

 	private BJCnfgActionThrdObserver ivObserver;
 	/**
 	 * Set by any failing step; items that fail do not stop the loop, so this only tells the
 	 * observer that at least one step failed.
 	 */
 	private boolean ivHadErrs = false;
 	private String ivErrLog = "";
	private BJBackEndController ivBackEnd;
	private BJBEPricePlan ivPricePlan = null;

 	private int ivSessID;
 	private short ivSetUnqId;
 	private NSWindow ivDialogWindow = null;
 	
	/**
	 * Only stores references; no work is done until customRunner runs on the thread.
	 */
	public BJCnfgDeleteFitCatThrd(
		Vector<BJdbBUItem> prmBUItems,
		short prmSetUnqId, 
		BJCnfgActionThrdObserver prmObserver, 
		NSWindow prmWin) {
 		super("DeleteHandler");	
		
		ivBUItemsVect = prmBUItems;
		ivSetUnqId = prmSetUnqId;
		ivObserver = prmObserver;
		ivDialogWindow = prmWin; 
		}	

	@Override
	public void customRunner() {
		// The pool pushed here is popped in finally, so each early return below still pops it.
		int myPool = CoreBridge.coreWorkspace().pushAutoreleasePool();
		try {
			ivObserver.progBarAnimation(true);
			ivBackEnd = new BJBackEndController(
					BJBackEndController.TYPE_DELDATE,
					"",
					this,
					false,
					true);
			// A failed handshake returns at once, but ivBackEnd is already set, so finally still
			// calls goodByeSync.
			if (!ivBackEnd.hello(true, true)) {
				ivHadErrs = true;
				return;
				}

			// Setup Journaling.
			try {
				// Journaling is keyed to this instance; the finally block stops it with the same
				// key, even when the start failed or was never reached.
				BJdbCatalogDB.sharedInstance().jrnlStartForSession(
						this, ivBackEnd.connectedSyncServer(), ivBackEnd.logsDirOnSyncServer() );
				}
			catch (ObserverAbortException e) {
				BJLogger.addLine("ObserverAbortException setting up Item Delete action " +
						"for Journaling: " + e.getMessage());
				ivHadErrs = true;
				return;
				}
			catch (IOException e) {
				BJLogger.addLine("IOException setting up Item Delete action " +
					"for Journaling: " + e.getMessage());
				ivHadErrs = true;
				return;
				}
			catch (SQLException e) {
				BJLogger.addLine("SQLException setting up Item Delete action " +
					"for Journaling: " + e.getMessage());
				ivHadErrs = true;
				return;
				}
			
			
			// Must be read before masterControl, since the delete date in doSetForceDeleteForItem
			// is computed from this plan's day count.
			ivPricePlan = ivBackEnd.getPricePlan(); 	
	
			if (BJSettingsDB.sharedPrefs() == null) {
				BJLogger.addLine("customRunner() could not obtain Prefs record.");
				ivHadErrs = true;
				return;
				}
			
			// The sync code becomes the session id written with each delete record.
			ivSessID = BJSettingsDB.sharedPrefs().getSyncCode();
			ivCatDB = BJdbCatalogDB.sharedInstance();
				// A stop requested during setup skips all item work but still runs the finally
				// block.
				if ( !shouldStopThread() ) 
					masterControl();
			}	
		catch (Exception e) {
			BJLogger.addLine("Caught unhandled exception in BJBEMaintDeleteThrd.customRunner(): " 
					+ e.getMessage());
			e.printStackTrace(System.out);
			ivHadErrs = true;
			ivErrLog = "";
			}
		finally {

			//Journaling
			try {
				BJdbCatalogDB.sharedInstance().jrnlStopForSession(this);
				}
			catch (ObserverAbortException e) {
				BJLogger.addLine("ObserverAbortException stopping Journaling in Maintenance Delete: " 
					+ e.getMessage());
				}
			catch (IOException e) {
				BJLogger.addLine("IOException stopping Journaling in Maintenance Delete: " 
					+ e.getMessage());
				}
			catch (SQLException e) {
				BJLogger.addLine("SQLException stopping Journaling in Maintenance Delete: " 
					+ e.getMessage());
				}
			
			// The back end is closed only if its controller was created.
			if (ivBackEnd != null)
				ivBackEnd.goodByeSync();
			ivObserver.progBarAnimation(false);
			// Notified after the back end is closed; ivErrLog is read here before cleanUpInstance
			// nulls it.
			ivObserver.setActionThrdFinished(ivHadErrs, ivErrLog);
			BJDNC.postWithPid("CatDBHasChanged", "UICatDBUpdate");
			// Must come after the observer calls, because it nulls ivObserver.
			cleanUpInstance();
			CoreBridge.coreWorkspace().popAutoreleasePool(myPool);
			}
		}
	
	/**
	 * Walks the items in order and marks each one. Per-item failures set ivHadErrs and the loop
	 * goes on; it ends early only when a stop is requested.
	 */
	private void masterControl() {
		if (!setupDBQueries()) {
			ivHadErrs = true;
			return;
			}
		
		if (ivBUItemsVect == null) {
			ivHadErrs = true;
			return;
			}
		int lvItmCnt,
			lvCurRootId,
			lvDBsRootId;
		BJdbBUItem lvCurBUItemObj;	 
		
		lvItmCnt = 0;	 

		ivObserver.setupProgBar(true, 0.0);
		ivObserver.setText("Scanning");

		 Iterator<BJdbBUItem> lvItmIterator = ivBUItemsVect.iterator();
		 while (lvItmIterator.hasNext()) {
			 lvCurBUItemObj = lvItmIterator.next();
			 lvItmCnt++;
		 	 // An item is skipped only when it is both deleted from the set and the config is
		 	 // TM-aware.
		 	 if (!lvCurBUItemObj.getIsDeletedFromSet() || !BJConfig.isTMAware()) {
		 		lvCurRootId = lvCurBUItemObj.getRootFitUniqueId();
		 		lvDBsRootId = ivCatDB.ftchFitIdForBUItemRoot(lvCurBUItemObj,
		 				ivSetUnqId, false);
		 		
		 		// Example: stored root 12, catalog 15 gives a log line, the item takes 15 and
		 		// prefs are saved. If the stored root is 0, no line is logged. If the catalog
		 		// gives 0 or less, the item is skipped without being marked.
		 		if (lvCurRootId != lvDBsRootId) {
					if (lvCurRootId != 0) {
						BJLogger.addLine(
							"updateBUItemRoots() " +
							lvCurBUItemObj.getFullPath() +
							" rootId different from local catalog.  " +
							"Orig: " + lvCurRootId +
							" New: " + lvDBsRootId);
						}
					if (lvDBsRootId <= 0)
						continue;
					
					lvCurBUItemObj.setRootFitUniqueId(lvDBsRootId);
					// A failed save is only logged; marking still goes ahead with the new root id.
					if (!BJSettingsDB.saveToDisk())
						BJLogger.addLine("Preferences could not be saved to disk.");
					}
		 		if (!doSetForceDeleteForItem(lvCurBUItemObj))
		 			ivHadErrs = true;
		 	 }
			 ivObserver.setText("Scanning");
			 // Stop requests are checked once per item, after that item is fully marked.
			 if (shouldStopThread())
				 break;
			 }
		}
	
	private boolean setupDBQueries() {
		return true;
		}
	
	/**
	 * Returns false without marking anything if the type is neither file nor folder, the root row
	 * is missing, or its folder flag disagrees with the item type. Otherwise it marks the root
	 * with kind 0 for a folder or 1 for a file. A folder then has every descendant marked too.
	 */
	private boolean doSetForceDeleteForItem(BJdbBUItem prmBUItem) {
		// Item type 0 is a file, 1 is a folder
		if ((prmBUItem.getType() != BJdbBUItem.TYP_FILE) &&
			(prmBUItem.getType() != BJdbBUItem.TYP_FOLDER)) {
			BJLogger.addLine("Error: doSetForceDeleteForItem() " +
				"encountered an item that wasn't a File or Folder.  " +
				"Type: " + prmBUItem.getType());
			return false;
			}
		
	// BEGIN - Get initial info on the item
		PreparedStatement lvPrepdStmnt = null;
		try {
			String lvSlct;
			
			lvSlct = "SELECT "
				+ " FIT_UniqueID, FIT_AFolder FROM FinderItem"
				+ " WHERE FIT_UniqueID= ?";
			lvPrepdStmnt = ivCatDB.prepareStatement(lvSlct);
			}
		catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement " +
					"in doSetForceDeleteForItem(1)\n" +
					"The SQLException message is: " +
					e.getMessage()
					);
			return false;
			}

		Vector<BJCnfgIncmpltFldr> lvIncompleteFolders = null;
		lvIncompleteFolders = new Vector<BJCnfgIncmpltFldr>();
		Date lvNewDelDate;
		// Shifting the calendar back by the plan's days gives the date stored for every row: with
		// 30 days, the millis for 30 days before now.
		GregorianCalendar lvNow = new GregorianCalendar();
		lvNewDelDate = new Date(lvNow.getTimeInMillis());
		lvNow.add(GregorianCalendar.DATE, ivPricePlan.getItemRemoveDelDays() * -1);
		long lvToDeleteDateMillis = lvNow.getTimeInMillis();
		
		int lvChildFitID;
		
		try {
			boolean lvAFolder;
			ResultSet result = null;
			try {
				lvPrepdStmnt.setInt(1, prmBUItem.getRootFitUniqueId());
				
			    result = lvPrepdStmnt.executeQuery();
		    	if (!result.next()) {
		    		BJLogger.addLine(
		    			"Error: doSetForceDeleteForItem() " +
		    			"could not locate the item in order to set delete dates.  " +
		    			"RootId: " + prmBUItem.getRootFitUniqueId()
		    			);
		    		return false;
		    		}
		    	
		    	lvAFolder = result.getBoolean(2);
					
				if (lvAFolder && (prmBUItem.getType() != BJdbBUItem.TYP_FOLDER)) {
					BJLogger.addLine(
						"Error: doSetForceDeleteForItem() " +
						"encountered a folder when attempting to set a folder delete date.  " +
						"RootId: " + prmBUItem.getRootFitUniqueId()
						);
			    	return false;
					}
				
				if (!lvAFolder && (prmBUItem.getType() != BJdbBUItem.TYP_FILE)) {
					BJLogger.addLine(
						"Error: doSetForceDeleteForItem() " +
						"encountered a folder when attempting to set a file delete date.  " +
						"RootId: " + prmBUItem.getRootFitUniqueId()
						);
			    	return false;
					}
				
				// Delete kind: 0 for a folder, 1 for a file
				if (lvAFolder)
					ivCatDB.setFitDeleteInfo(this, 
						result.getInt(1),
						lvToDeleteDateMillis, 
						ivSessID, 
						(byte) 0);
				else
					ivCatDB.setFitDeleteInfo(this, 
						result.getInt(1),
						lvToDeleteDateMillis, 
						ivSessID, 
						(byte) 1);
				
				// A second matching row is only seen after the first has been marked, so that mark
				// stays in place.
				if (result.next()) {
					BJLogger.addLine(
						"Error: doSetForceDeleteForItem() " +
						"encountered more than 1 item when attempting to " +
						"set a delete date.  " +
						"RootId: " + prmBUItem.getRootFitUniqueId()
						);
					return false;
					}	
				}
			finally {
				// The lookup statement is closed here, so the child walk below prepares its own
				// statement.
				lvPrepdStmnt.clearParameters();
				lvPrepdStmnt.close();
				if (result != null)
					result.close();
				}
			}
		catch (SQLException e) {
			BJLogger.addLine(
				"An error occured creating statement " +
				"in doSetForceDeleteForItem(" +
				"RootId: " + prmBUItem.getRootFitUniqueId() + ")\n" +
				"The SQLException message is: " +
				e.getMessage()
				);
			return false;
			}
	// END - Get initial info on the item
		
	// IF File (not folder) we're done
		if (prmBUItem.getType() == BJdbBUItem.TYP_FILE)
			return true;

	// We'll need to deal with all folders
		lvIncompleteFolders.add(new BJCnfgIncmpltFldr(prmBUItem.getRootFitUniqueId()));
	
	// BEGIN - Handle Complete Folder
		BJCnfgIncmpltFldr lvIncmpltFItFldrObj = null;
	
		try {
			String lvSlct;
			
			lvSlct = "SELECT "
				+ " FIT_UniqueID, FIT_AFolder FROM FinderItem"
				+ " WHERE FIT_ParentID= ?";
			lvPrepdStmnt = ivCatDB.prepareStatement(lvSlct);
			}
		catch (SQLException e) {
			BJLogger.addLine("An error occured creating statement " +
					"in doSetForceDeleteForItem(1)\n" +
					"The SQLException message is: " +
					e.getMessage()
					);
			return false;
			}
		
		int lvLastItem;
		ResultSet result = null;
		// Folders are taken from the end of the list, so the walk is depth-first. Example: root 7
		// holding folder 9 and file 10 marks 9 as kind 0 and pushes it, marks 10 as kind 1, then
		// visits 9's children.
		while (!lvIncompleteFolders.isEmpty()) {
	// Take the last incomplete folder off the list
			lvLastItem = (lvIncompleteFolders.size() - 1);
			lvIncmpltFItFldrObj = lvIncompleteFolders.get(lvLastItem);
			lvIncompleteFolders.remove(lvLastItem);
			
			try {
				lvPrepdStmnt.setInt(1, lvIncmpltFItFldrObj.getFitUniqueID());
				
				result = lvPrepdStmnt.executeQuery();
				
		    	lvChildFitID = 0;
		    	
				try {
					lvPrepdStmnt.setInt(1, lvIncmpltFItFldrObj.getFitUniqueID());
					result = lvPrepdStmnt.executeQuery();
					
					while (result.next()) {
						lvChildFitID = result.getInt(1);
						
						if (result.getBoolean(2)) {
							ivCatDB.setFitDeleteInfo(this, 
								lvChildFitID,
								lvToDeleteDateMillis, 
								ivSessID, 
								(byte) 0);
							
			    			lvIncompleteFolders.add(new BJCnfgIncmpltFldr(lvChildFitID));
							continue;
							}
		
						lvChildFitID = result.getInt(1);
						
						ivCatDB.setFitDeleteInfo(this, 
							lvChildFitID,
							lvToDeleteDateMillis, 
							ivSessID, 
							(byte) 1);
						}
					}
				finally {
					// Parameters and the result set are reset for each folder, while the statement
					// stays open to be reused; it is closed at the end or on error.
					lvPrepdStmnt.clearParameters();
					if (result != null)
						result.close();
					}
				}
			catch (SQLException e) {
				BJLogger.addLine("An error occured creating statement " +
					"in doSetForceDeleteForItem(3)\n" +
					"The SQLException message is: " +
					e.getMessage()
					);
				closeStmnt(lvPrepdStmnt);
				return false;
				}
			}
		
		closeStmnt(lvPrepdStmnt);
		return true;
		}	
			
	/**
	 * Close failures are logged and not rethrown, so callers still return their own result.
	 */
	private void closeStmnt(PreparedStatement prmStmnt) {
		try {
			prmStmnt.close();
			}
		catch (SQLException e) {
			BJLogger.addLine("SQLException closing statement in doSetForceDeleteForItem(): " 
				+ e.getMessage());
			}
		}

	/**
	 * Drops references after the run so the finished thread object holds no observer, catalog or
	 * back end.
	 */
	private void cleanUpInstance() {
		ivBUItemsVect = null;
 		ivCatDB = null;
 		ivObserver = null;
 		ivErrLog = null;
 		ivBackEnd = null;
		ivDialogWindow = null;
		}

	/**
	 * Blocks the caller in 500 ms waits: for a pause, until the paused flag is set; for anything
	 * above PAUSE, until the run has finished. Interrupts are ignored and waiting goes on.
	 */
	@Override
	public void didInitiatePauseStop(int prmNewValue) {
		// 1 requests a pause, higher values a stop
		if (prmNewValue == PAUSE) {
			while (!getIvAmPaused()) {
				try {
					wait(500);
		 			} 
		 		catch (InterruptedException ignore) {
		 			}
			 	}
			}
		
		if (prmNewValue > PAUSE) {
			while (!getIvAmFinishedRun()) {
				try {
					wait(500);
				} 
				catch (InterruptedException ignore) {
					// Try to progress.
					}
			 	}
			}
		}
	
	/**
	 * Returns true without touching the observer once a stop is requested; otherwise it forwards
	 * percent and text and returns false.
	 */
	public boolean setStatus(String prmText, double prmPercent) {
		if (shouldStopThread())
			return true;
		
		ivObserver.setCount(prmPercent);
		ivObserver.setText(prmText);
		return false;
		}
	
	
	/**
	 * Indeterminate mode gives an animated bar at 0; determinate mode sets the bar to 100 and
	 * stops animation.
	 */
	public boolean prepareForProgress(boolean prmIndtrmnt, String prmText) {
		if (shouldStopThread())
			return true;
		
		if (ivObserver != null) {
			ivObserver.setText(prmText);
			if (prmIndtrmnt) {
				ivObserver.setupProgBar(true, 0);
				ivObserver.progBarAnimation(true);
				}
			else {
				ivObserver.setupProgBar(false, 100);
				ivObserver.progBarAnimation(false);
				}
			}
		return false;
		}
	}
