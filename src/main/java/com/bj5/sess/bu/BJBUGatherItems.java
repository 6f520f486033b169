package com.bj5.sess.bu;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.catalog.BJBUTempDB;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.catalog.BJdbFitRecordVitals;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.sess.BJPauseStopper;
import com.bj5.sess.backend.BJBEPricePlan;
import com.bj5.sess.rcvr.Rebuilding;
import com.bj5.util.BJFilterFuncs;
import com.veldero.util.BJContinuumBuSetFuncs;

import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.Pathname;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Part of the Backup Session which determines what files need to be backed up.  It scans every Backup Item of the
 * Backup Set and keeps track of:
 *	- ttlNumFiles : the total number of files scanned.
 *	- errorsForEmail : messages about file/folder scans that failed, for the email report.
 *	- hitFolderPathArray : full paths of folders which were scanned, with their BU Item.
 *	- hitFilePathArray : full paths of single files which were scanned, with their BU Item.
 * Files which require a backup are stored in the temp DB (BJBUTempDB); the Catalog DB (BJdbCatalogDB) is read to
 * decide whether a backup is required.
 */
public class BJBUGatherItems extends BJPauseStopper {
	
	private static final boolean					VERBOSE = false;
	private static final String						CRLF = "\r\n";
	
	private static final boolean					DEVMODE = false; 

    private BJBUMaster                              ivMaster;
    private boolean                                 ivUpdateInterface;
    private BJdbBackupSet                           ivBackupSet;
    private Vector<BJdbBUItem>                		ivBUItems = null;   // Backup Items included in the BU Set
	private BJdbFilter[]							ivFilterArray = null;
	private BJFilterFuncs							ivFltrFunc = null;	
	private Vector<File>							ivAliasVector = new Vector<File>();	
	private BJBEPricePlan							ivPricePlan = null;
	/**
	 *	Reported to the master and the price plan when the gather operation finishes; set when an error occurred during the gather.
	 */
	private boolean									ivMisconfigDetected = false;
    private boolean 								ivUseOnlySelectedBUItems;	
    private ArrayList<BJBUHitPath>					ivHitFolderPathArray;
	private ArrayList<BJBUHitPath>					ivHitFilePathArray;
	private BJdbCatalogDB							ivCatDB = BJdbCatalogDB.sharedInstance();
	private BJBUTempDB								ivTempDB = BJBUTempDB.sharedInstance();
	private int										ivTotNumFilesScanned;
	private String 									ivStatusPrefix;		
	private String 									ivErrorsForEmail = "";
    private int		 								ivNumFilesScanned = 0;
    private int		 								ivNumFoldersScanned = 0;
    private long									ivNumBytesScanned = 0;
	
    private BackupStager							ivPrgController;
    private ProgressIndicator						ivPrgOverall;    
    
    
    BJBUGatherItems(
        BJBUMaster      prmMaster,
        BackupStager    prmPrgController,
        BJdbBackupSet   pBUSet,
        int             prmSessID,
        BJBEPricePlan 	prmPricePlan,
        boolean         pUseOnlySelectedBUItems) 
    {
        super("GatherItems");	
		
        ivMaster = prmMaster;
        ivPrgController = prmPrgController;

        if (ivPrgController == null) {
            ivUpdateInterface = false;
        } else {
            ivUpdateInterface = true;
            ivPrgOverall = ivPrgController.overallProgressIndicator();
        }
        
		ivBackupSet = pBUSet;
		ivBUItems = ivBackupSet.getBUItems();
		
		if (BJConfig.isContinuum()) {
			try {
				// If cleaning throws, ivBUItems keeps the unfiltered items from the backup set.
				ivBUItems = BJContinuumBuSetFuncs.cleanItemsForBackup(ivBUItems); }
			catch (Exception e) {
				BJLogger.addLine("Caught exception in BJBUGatherItems.init().  See console.log for details.");
				System.out.println("Caught exception in BJBUGatherItems.init(): " + e.getMessage());
			}
		}
		
		ivPricePlan = prmPricePlan;
		ivUseOnlySelectedBUItems = pUseOnlySelectedBUItems;
		ivFltrFunc = new BJFilterFuncs();
        // These are the master's own lists. Hits recorded here are seen by the master, and hits
        // already in them block paths here.
        ivHitFolderPathArray = ivMaster.getHitFolderPathArray();
        ivHitFilePathArray = ivMaster.getHitFilePathArray();
        
        // The forker factory is set up before any FileForker.MakeOne() call in this class.
        BJFileUtil.safeSetupForkerFactory();
    }
    
    
    /**
     * Runs the gather: verifies the Backup Items and, if they are all in place, scans them for files requiring a backup.
     * Afterwards the results (files scanned, email errors, misconfiguration) are reported to the master.
	 */
    @Override
    public void customRunner( ) {    
		ivErrorsForEmail = "";
		try {
			if (shouldStopThread()) { return; }
			
			if (verifyBUItems()) { 
				gatherMasterControl(); 
			} else { 
				ivMisconfigDetected = true; 
			}
		} catch (Exception e) {
			BJLogger.addLine("Caught unhandled exception in BJBUGatherItems.customRunner().  See console.log for details.");
			System.out.println("Caught unhandled exception in BJBUGatherItems.customRunner(): " + e.getMessage());
			e.printStackTrace(System.out);
			ivMisconfigDetected = true;
		} finally {
			// The checkpoint comes before diagnostics, which counts File rows in the temp DB.
			ivTempDB.doCheckpoint();
            diagnostics();
            
            // ivPrgOverall is set only when a controller was given. Every use is guarded by
            // ivUpdateInterface.
            if (ivUpdateInterface) {
                ivPrgController.setMainStatus("Finished Scanning " + ivTotNumFilesScanned + " files");
                ivPrgOverall.stopAnimation(null);
                ivPrgOverall.setUsesThreadedAnimation(false);
            }
            
			if (ivPricePlan != null) {
				ivPricePlan.setMisCnfgDuringGather(ivMisconfigDetected);
			}
			
			// The results must reach the master before cleanUpInstance clears ivMaster. After
			// cleanup this instance cannot run again.
			ivMaster.setGatherFinished(ivTotNumFilesScanned, ivErrorsForEmail, ivMisconfigDetected);
			
			cleanUpInstance();
		}
        return;
    }
	
	
    private void log(String text) {
		CoreBridge.log(text);
    }
	
    
    /**
     * Traces the number of files scanned and the number of File rows in the temp DB.
	 */
	private void diagnostics() {
		BJLogger.addTrace(
		    "gather", 
		    "ivTotNumFilesScanned: " + ivTotNumFilesScanned);

		// The count stays "UNKNOWN" if the query fails. The failure is logged only when gather
		// tracing is on.
		String actualCount = "UNKNOWN";

		try {
			Statement stmt = BJBUTempDB.sharedInstance().createStatement();
			try {
				ResultSet result = stmt.executeQuery("SELECT COUNT(*) FROM File");
				result.next();
				actualCount = result.getString(1);
			} finally {
				stmt.close();
			}
		} catch(Exception e) {
			if (BJLogger.willTrace("gather")) {
				BJLogger.addFullException(e, "In GatherItems");
			}
		}

		BJLogger.addTrace(
		    "gather", 
		    "actualCount: " + actualCount);
    }
    

	/**
	 * Verifies that each BJdbBUItem in the current backup set still exists as expected (a folder is still a folder, a file
	 * still a file, and neither is an alias) and performs pending repoint actions.  Missing items are added to the email
	 * errors.  Returns false if any item failed the check.
	 */
	private boolean verifyBUItems() {
		
		int buItemsSize = -1;
		if (ivBUItems != null) { buItemsSize = ivBUItems.size(); }
		
		BJLogger.addTrace("BJBUGatherItems", "ivBUItems.size = " + buItemsSize);

		// A null or empty item set fails verification, which customRunner reports as a
		// misconfiguration.
		if ( buItemsSize <= 0 ) {
			return false;
		}
		boolean lvToReturn = true; 
		int i = 0;
		int j = 1;
		j = ivBUItems.size();
		
		if (ivUpdateInterface) {
            ivPrgOverall.setIndeterminate(true);
            ivPrgOverall.setUsesThreadedAnimation(true);
            ivPrgOverall.startAnimation(null);
			ivPrgController.setMainStatus("Checking Backup Items");
		}
        
		String lvCurFullPath = "";
		
		Iterator<BJdbBUItem> lvItmIterator = ivBUItems.iterator();
		while ( lvItmIterator.hasNext() ) {
			BJdbBUItem lvCurBUItemObj = lvItmIterator.next();
			i++;
			File lvCurItemAsFileObj = new File( lvCurBUItemObj.getFullPath() );
			if (ivUpdateInterface) {
				ivPrgController.setMainStatus("Checking " + lvCurItemAsFileObj.getName() + " (" + i + " of " + j + ")");
			}
			lvCurFullPath = lvCurBUItemObj.getFullPath();
			FileForker lvMBTKForker = FileForker.MakeOne();
			Pathname lvMBTKPathObj = new Pathname();
			lvMBTKPathObj.setPath( lvCurFullPath);
			lvMBTKForker.usePathname( lvMBTKPathObj );
			/*
			 *	Make sure the item exists on the disk, it is not an alias, and it still has the expected kind
			 *		(if it is a folder it still exists as a folder, etc.)
			 */
			if (
			        ( lvMBTKForker.exists() && ! lvMBTKForker.isAlias() && lvMBTKForker.isDirectory() == (lvCurBUItemObj.getType() == BJdbBUItem.TYP_FOLDER) ) ||
			        ( isSMBRoot(lvMBTKForker, lvCurItemAsFileObj) )  
				) {
				
				if ( lvCurBUItemObj.getPendActnType() != BJdbBUItem.PNDACTN_NONE ) {
					if ( lvCurBUItemObj.getPendActnType() == BJdbBUItem.PNDACTN_REPOINT ) {
						if ( performRepoint( lvCurBUItemObj, lvCurItemAsFileObj ) ) {
							// Repointing succeeded.
						} else {
							String lvErrorMsg = "Failed to repoint Item: " + lvCurBUItemObj.getFullPath();
							BJLogger.addLine(lvErrorMsg);
							ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
							lvToReturn = false;
							// This continue skips the stop check, so a failing item never ends the
							// loop early.
							continue;
						}
					} else {
						// Pending Action is not supported -- report the failure for this item.
						String lvErrorMsg = "Unsupported pending action detected for " + lvCurBUItemObj.getFullPath() + " Action: " + lvCurBUItemObj.getPendActnType();
						BJLogger.addLine(lvErrorMsg);
						ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
						lvToReturn = false;
						continue;
					}
				}	
				// Stopping returns the result so far without checking the remaining items.
				if (shouldStopThread()) { return lvToReturn; }  
			} else {
				// The BU Item doesn't exist the way expected.  This could be a folder or a file.  Add an error to be sent in the email report.
				String lvErrorMsg = "";
				if (lvCurBUItemObj.getType() == BJdbBUItem.TYP_FOLDER) {
					lvErrorMsg = "The folder " + lvCurFullPath + " could not be scanned for new or changed items as it no longer exists in " +
								 "the original location.";
				} else {
					lvErrorMsg = "The file " + lvCurFullPath + " could not be checked if a backup is required as it no longer exists in " +
							 "the original location.";
				}
				BJLogger.addLine(lvErrorMsg);
				ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
				lvToReturn = false;
			}
		}
		return lvToReturn;
	}
	

	/**
	 * Moves the catalog records of a Backup Item to its new location and clears the item's pending action.
	 * Returns whether or not this operation succeeded.
	 */
	private boolean performRepoint( BJdbBUItem pCurBUItemObj, File pCurItemAsFileObj ) {
		
		boolean lvSuccess = true;
		
		pCurBUItemObj.getRootFitUniqueId();
		int lvDBsRootId = ivCatDB.ftchFitIdForBUItemRoot( pCurBUItemObj, ivBackupSet.getUniqueID(), true );
		
		// Nothing to repoint if the item has no records in the catalog.
		if ( lvDBsRootId <= 0 ) {
			return lvSuccess;
		}
			
		/*
		 *	The item has catalog records.  Locate the parentID for the new location of the item -- return failure
		 *		if the parentID cannot be found.
		 */
		int lvParentID = getParentIDForPath( pCurItemAsFileObj.getParentFile().getAbsolutePath(), pCurBUItemObj.getUniqueId() );
		if ( lvParentID < 0 ) {
			// An error occurred creating the FinderItems corresponding to the path to the Parent Folder.
			BJLogger.addLine( "Aborting performRepoint() because getParentIDFromPath() failed with:  " + pCurItemAsFileObj.getAbsolutePath() );
			return false;
		}
			
		// The item's root record is moved under the new parent ID with the item's current name.
		if ( ! ivCatDB.updateFinderItemDueToRepoint( lvDBsRootId, lvParentID, pCurItemAsFileObj.getName() ) ) {
			return false;
		}			
		
		// Indicate that the repointing was completed.
		pCurBUItemObj.setPendActnType( BJdbBUItem.PNDACTN_NONE );
		pCurBUItemObj.setPendOrigFullPath("");
		pCurBUItemObj.setPendOrigAliasRefBlob( null );
		
		// Save the above changes to disk.
		if ( ! BJSettingsDB.saveToDisk() ) {
			BJLogger.addLine( "Preferences could not be saved to disk in performRepoint()." );			
			return false;
		}
		
		return lvSuccess;
	}
	
	
	/**
	 * Updates the user interface with the scan progress and calls doGatherForItem() for each BJdbBUItem in ivBUItems,
	 * followed by the aliases found while scanning it.  The scan stats of each item are saved.
	 */
	private void gatherMasterControl() {
		if (ivBUItems == null) { return; }
		int i = 0;
		int j = 1;
		j = ivBUItems.size();
	    
		// Count only the selected items and log them.
		if (ivUseOnlySelectedBUItems) {
			Iterator<BJdbBUItem> lvItmIterator = ivBUItems.iterator();
			while ( lvItmIterator.hasNext() ) {
				BJdbBUItem lvCurBUItemObj = lvItmIterator.next();
				if ( lvCurBUItemObj.getIncludeInManualBackups() ) {
					if (! BJConfig.isTMAware()) {
						if ( lvCurBUItemObj.getType() == BJdbBUItem.TYP_FOLDER ) {
							BJLogger.addLine( "Selected Folder -- " + lvCurBUItemObj.getFullPath() + File.separator );
						} else if ( lvCurBUItemObj.getType() == BJdbBUItem.TYP_FILE ) {
							BJLogger.addLine( "Selected File -- " + lvCurBUItemObj.getFullPath() );
						} else {
							BJLogger.addLine( "Selected Item -- " + lvCurBUItemObj.getFullPath() );
						}
					}
				} else {
					j--;
				}
			}
		}	  
		
		if (ivUpdateInterface) {
            ivPrgOverall.setIndeterminate(true);
            ivPrgOverall.setUsesThreadedAnimation(true);
            ivPrgOverall.startAnimation(null);
			ivPrgController.setMainStatus("Gathering New and Changed Files");        
		}
		// This runs before any storage or transfer check of this gather.
		ivPricePlan.reset();

		/*
		 *	Iterate over the Backup Items Set.  Each item is scanned only if it still exists as expected.
		 */
		Iterator<BJdbBUItem> lvItmIterator = ivBUItems.iterator();
		while ( lvItmIterator.hasNext() ) {
			BJdbBUItem buItem = lvItmIterator.next();
			if (ivUseOnlySelectedBUItems) {
				if ( buItem.getIncludeInManualBackups() ) {
					i++;
				}
			} else {
				i++;
			}
			// The alias queue is per Backup Item, so aliases left over from the previous item are
			// never scanned with this item's settings.
			ivAliasVector.clear();

			File        lvItemAsFile = buItem.getFullPathAsFile();
			boolean     lvResolveAliases = buItem.getResolveAliases();
			boolean     lvResolveSymLinks = buItem.getFollowSymLinks();

			BJLogger.addTrace( "gather.item", "file: " + lvItemAsFile);

			if (ivUpdateInterface) {
				ivStatusPrefix = lvItemAsFile.getName() + " (" + i + " of " + j + ") Scanned: ";
				ivPrgController.setMainStatus( ivStatusPrefix + ivTotNumFilesScanned );
			}

			// Once a limit has triggered, each remaining item is skipped with its own log line,
			// but the loop continues.
			if (ivPricePlan.exceededStrgOrTrnsfrHasTriggered()) {
				BJLogger.addLine( lvItemAsFile.getName() + " was skipped because file storage has been exceeded for this account." );
				continue;
			}
			
			String lvCurFullPath = "";
			// An empty stored path falls back to the absolute path of the item's File.
			if ( buItem.getFullPath().equals("") ) {
				lvCurFullPath = lvItemAsFile.getAbsolutePath();
			} else {
				lvCurFullPath = buItem.getFullPath();
			}
			Pathname lvMBTKPathObj = new Pathname();
			lvMBTKPathObj.setPath( lvCurFullPath );
			FileForker lvMBTKForker = FileForker.MakeOne();
			lvMBTKForker.usePathname( lvMBTKPathObj );

			/*
			 *	Make sure the item exists on the disk, it is not an alias, and it still has the expected kind
			 *		(if it is a folder it still exists as a folder, etc.)
			 */
			if ( 
			        (
			                lvMBTKForker.exists() && 
			                ! lvMBTKForker.isAlias() && 
			                (lvMBTKForker.isDirectory() == (buItem.getType() == BJdbBUItem.TYP_FOLDER) )
			        )
		            || (isSMBRoot(lvMBTKForker, lvItemAsFile) )
			) {
				if ( doGatherForItem(lvItemAsFile, lvResolveAliases, lvResolveSymLinks, buItem) ) {
					
					// Save the scan stats of the current BJdbBUItem.
					buItem.setScanTtlFiles( ivNumFilesScanned );
					buItem.setScanTtlFolders( ivNumFoldersScanned );
					buItem.setScanTtlBytes( ivNumBytesScanned );
					if ( ! BJSettingsDB.saveToDisk() ) {
						BJLogger.addLine( "gatherMasterControl() could not save item stats for " + buItem.getFullPath() );
					}
				}
				if (shouldStopThread()) { return; }
				
				// Aliases are not followed once a storage or transfer limit has triggered, or when
				// the item resolves neither aliases nor symlinks.
				if( ivPricePlan.exceededStrgOrTrnsfrHasTriggered() == false && (buItem.getResolveAliases() || buItem.getFollowSymLinks()) )
				{
					// Now that the master folder has been scanned, check the vector of alias findings.
					int lvLastItem;
					// This loop drains the vector from the end. doGatherForItem can push more
					// resolved aliases while it runs, so aliases found inside resolved aliases are
					// scanned too, until none remain.
					while( ! ivAliasVector.isEmpty() )
					{
						lvLastItem = ivAliasVector.size() - 1;
						File aFile = ivAliasVector.get( lvLastItem );
						ivAliasVector.remove( lvLastItem );
						if( doGatherForItem( aFile, lvResolveAliases, lvResolveSymLinks, buItem ) ) {
							// This adds to the stats saved after the root scan, because each
							// doGatherForItem call starts its counters at zero.
							buItem.setScanTtlFiles( buItem.getScanTtlFiles() + ivNumFilesScanned );
							buItem.setScanTtlFolders( buItem.getScanTtlFolders() + ivNumFoldersScanned );
							buItem.setScanTtlBytes( buItem.getScanTtlBytes() + ivNumBytesScanned );
							if ( ! BJSettingsDB.saveToDisk() ) {
								BJLogger.addLine( "gatherMasterControl() could not save item's alias stats for " + lvItemAsFile.getAbsolutePath() );
							}
						}
						if(shouldStopThread()) {
							return;
						}
					}
				}
			} else {
				// The BU Item doesn't exist the way expected.  This could be a folder or a file.  Add an error to be sent in the email report.
				String lvErrorMsg = "";
				if (buItem.getType() == BJdbBUItem.TYP_FOLDER) {
					lvErrorMsg = "The folder " + lvCurFullPath + " could not be scanned for new or changed items as it no longer exists in " +
								 "the original location.";
				} else {
					lvErrorMsg = "The file " + lvCurFullPath + " could not be checked if a backup is required as it no longer exists in " +
							 "the original location.";
				}
				BJLogger.addLine(lvErrorMsg);
				ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
			}
		}
	}

	
	/**
	 * Looks for items which need to be backed up for the given file or folder of a BJdbBUItem.  Files which require a
	 * backup are stored in the temp DB.  Folders are handled with a vector of incomplete folders whose children are
	 * scanned in turn; new folders get a unique ID and are stored in the temp DB so that their children can refer to them.
	 * Returns false on errors, when the item was already hit or not selected, or when the thread is stopping.
	 */
	private boolean doGatherForItem(File      pFileToScan,
	                               boolean     pRslvAlias,
	                               boolean     pRslvSymLnk,
	                               BJdbBUItem    pCurBUItemObj) {
	    
		int lvParentID = 0;
		long lvFileSize = 0;
		long lvModSecs = 0; 
		BJdbFitRecordVitals lvFitRec = null;    
		// The counters are reset on every call. For that reason gatherMasterControl adds alias
		// results onto the item's stats instead of assigning them.
		ivNumFilesScanned = 0;
		ivNumFoldersScanned = 0;
		ivNumBytesScanned = 0;
		
		Vector<BJBUCustFile> lvIncompleteFolders;
		int lvCatUnqID;
		boolean lvCheckCatDBForChildren = true;
		
		if ( pFileToScan == null ) {
			BJLogger.addLine("pFileObjToScan was null.  doGatherForItem() exiting.");
			return false;
		}
		
		BJLogger.addTrace(
			"tm.filters",
			"gatherItem: " + 
			pFileToScan + 
			", buItem: " + 
			pCurBUItemObj.getFullPath()
			);
	
		if ( ! pFileToScan.exists() ) {
			BJLogger.addLine("doGatherForItem() was passed a Finder Item of " + pFileToScan.getAbsolutePath() + " but it no longer exists on the drive.  Exiting.");
			return false;
		}
		
		FileForker lvMBTKForker = BJFileUtil.makeForkerFromAbsolutePath( pFileToScan );
		if (!lvMBTKForker.exists())
		{
			BJLogger.addLine("doGatherForItem() was passed a Finder Item of " + pFileToScan.getAbsolutePath() + " but it no longer exists on the drive.  Exiting.");
			return false;
		}
		
		/* Make sure that there is a filter array which accounts for built-in filters and those for the current
		 * BJdbBUItem being scanned. */
		if ( ! makeFilterArrayForItem( pCurBUItemObj ) ) {
			BJLogger.addLine("doGatherForItem() could not establish Filter Array for " + pFileToScan.getAbsolutePath() + "  Exiting.");
			return false;
		}
		
		// An alias which is an SMB root is treated as a folder.
		boolean lvIsDirectory = lvMBTKForker.isDirectory();
		// An alias that is not a directory is scanned as a folder only when it is an SMB root.
		if ( lvMBTKForker.exists() && lvMBTKForker.isAlias() && ! lvIsDirectory ) {
			lvIsDirectory = isSMBRoot(lvMBTKForker, pFileToScan);
		}
		if ( lvIsDirectory ) {
			
			// Get the Parent ID of the item, creating temp DB folder entries for the path where needed.
			if ( pFileToScan.getParent() == null ) {
				// A path without a parent uses parent ID 0, the same root as getParentIDForPath.
				lvParentID = 0;
			} else {
				lvParentID = getParentIDForPath( pFileToScan.getParentFile().getAbsolutePath() , pCurBUItemObj.getUniqueId() );
				if ( lvParentID < 0 ) {
					// An error occurred creating the FinderItems corresponding to the path to the Parent Folder.
					BJLogger.addLine( "Aborting doGatherForItem() because getParentIDFromPath() failed with:  " + pFileToScan.getAbsolutePath() );
					return false;
				}				
			}
				
			// Folders that haven't yet been parsed, so that each item inside them will also be scanned.
			lvIncompleteFolders = new Vector<BJBUCustFile>();
			
			// Look up the Unique ID of the Folder in the Catalog Database (-1: not found, -2: database corrupt).
			lvCatUnqID = ivCatDB.ftchUnqIDForParIDAndName( lvParentID, pFileToScan.getName() );
			if (lvCatUnqID == -1) {
				int lvTempCatID = ivTempDB.ftchFldrCatIDFromParIDAndName( lvParentID, pFileToScan.getName() );
				if (lvTempCatID < 0) {
					// Assign a new unique ID to this folder item which will be stored in the temp db
					lvCatUnqID = ivCatDB.getNextUnique();
					
					// Create a new entry in the temp database - it must have a unique ID so that children of this folder can have it as the
					// parent.
					if ( ! ivTempDB.addFolder( lvCatUnqID, lvParentID, pFileToScan.getName(), pFileToScan.getAbsolutePath(), ivBackupSet.getUniqueID(), pCurBUItemObj.getUniqueId() ) ) {
						BJLogger.addLine( "Aborting doGatherForItem() because ivTempDB.addFolder() failed with:  " + pFileToScan.getAbsolutePath() );
						return false;
					}
				
				} else {
					// The folder entry was found in the temp db -- use its unique ID.
					lvCatUnqID = lvTempCatID;
				}
				
				// False marks the folder as absent from the catalog, so its children skip catalog
				// lookups.
				if ( ! ( lvIncompleteFolders.add( new BJBUCustFile( pFileToScan, lvCatUnqID, false ) ) ) ) {	// false says "skip the check against the cat db b/c the folder isn't in there."
					BJLogger.addLine( "Couldn't add chosen folder to lvIncompleteFolders vector." );
					return false;
				}
				
			} else if (lvCatUnqID == -2) {
				// The catalog is flagged as corrupted for rebuilding. The log message names the
				// item, while the email text passed null carries no path.
				corruptionDetected();
				BJLogger.addLine(corruptionMessage(pFileToScan));
				ivErrorsForEmail = ivErrorsForEmail + corruptionMessage(null) + CRLF;
				return false;
			
			} else {
				// The folder entry was found in the catalog db -- use its unique ID.
				if ( ! ( lvIncompleteFolders.add( new BJBUCustFile( pFileToScan, lvCatUnqID, true ) ) ) ) {	// true says the current folder had a match in the catalog.
					BJLogger.addLine( "Couldn't add chosen folder to lvIncompleteFolders vector." );
					return false;
					}
			}
		
			// Add the root folder being scanned to the list of folders hit.
			if ( ! addToHitPathsArrays( pFileToScan.getAbsolutePath(), true, false, pCurBUItemObj ) ) {
				return false;
			}
			
			// Stop here if the item is not selected and its aliases and symlinks are not both resolved.
			if (ivUseOnlySelectedBUItems) {
				// With only selected items, an unselected item is scanned only when it resolves
				// both aliases and symlinks.
				if ( ! pCurBUItemObj.getIncludeInManualBackups() && ! ( pRslvAlias && pRslvSymLnk ) ) {
					return false;
				}
			}
		} else {
		
			if ( pFileToScan.getParent() == null ) {
				lvParentID = 0;
			} else {
				lvParentID = getParentIDForPath( pFileToScan.getParentFile().getAbsolutePath() , pCurBUItemObj.getUniqueId() );
				if ( lvParentID < 0 ) {
					// An error occurred creating the FinderItems corresponding to the path to the Parent Folder.
					BJLogger.addLine( "Aborting doGatherForItem() because getParentIDFromPath() failed with:  " + pFileToScan.getAbsolutePath() );
					return false;
				}				
			}
			
			// Add the file being scanned to the list of files hit.
			if ( ! addToHitPathsArrays( pFileToScan.getAbsolutePath(), false, false, pCurBUItemObj ) ) {
				return false;
			}
			
			// Stop here if the item is not selected and its aliases and symlinks are not both resolved.
			if (ivUseOnlySelectedBUItems) {
				if ( ! pCurBUItemObj.getIncludeInManualBackups() && ! ( pRslvAlias && pRslvSymLnk ) ) {
					return false;
				}
			}
			
			if (true) {
	        	ivTotNumFilesScanned++;
				if (ivUpdateInterface) {            
	        	    ivPrgController.setMainStatus( ivStatusPrefix + ivTotNumFilesScanned );
				}
			}
		
			File lvAnItem = pFileToScan;
			lvMBTKForker.usePathname( BJFileUtil.makeAbsolutePathname(lvAnItem) );
			// The size counted is the sum of both forks. The same figure is used for the storage
			// check, the transfer check and the temp DB row.
			lvFileSize = lvMBTKForker.length(true) + lvMBTKForker.length(false);
			foundAFile( lvFileSize );
			// The storage check runs for every scanned file before the catalog is consulted. The
			// transfer check runs only for files that need a backup.
			if (! ivPricePlan.gatherCanStore( lvFileSize )) {
				BJLogger.addLine("The storage space limit for this account will be exceeded by this file: " + lvAnItem.getAbsolutePath());
				return false;		
			}
			// Use the 'modified' date to detect changed files.
			try {
				// Here a failure ends the scan of the single file with false, so its stats are not
				// saved. For a file inside a folder, the same failure only skips that child.
				lvModSecs = lvMBTKForker.getFileInfo(false).getTimeModified();
			} catch (Exception e) {
				BJLogger.addLine("Could not access Modification Date for " + lvAnItem.getAbsolutePath());
				return false;
			}
			
			// Check the Backup Catalog Database whether the file needs to be backed up.
			lvFitRec = ivCatDB.isBackupRequired (lvAnItem.getName(), lvParentID, lvModSecs, lvFileSize);
	
			if (lvFitRec != null) {  
				if (! ivPricePlan.gatherCanTransfer( lvFileSize ) ) {
					BJLogger.addLine("The transfer limit for this account will be exceeded by this file: " + lvAnItem.getAbsolutePath());
					return false;
				}
				
				if ( ivTempDB.addFile (
					lvParentID, 
					lvAnItem.getName(),
					lvAnItem.getAbsolutePath(),
					lvFileSize,
					ivBackupSet.getUniqueID(),
					pCurBUItemObj.getUniqueId(),
					lvFitRec
					) )
				{
					// The master is told about the file only when the temp DB row was added.
					ivMaster.incrementItemToBackup( lvFileSize, ivTotNumFilesScanned );
				}
			}
		
			// Resolve aliases and symlinks if the item's settings ask for it.  aliasHandler() determines the kind
			//    of alias and returns immediately if it should not be resolved.
			if ( pRslvAlias || pRslvSymLnk ) {
				if ( lvMBTKForker.isAlias() ) {
					aliasHandler( lvMBTKForker, pRslvAlias, pRslvSymLnk );
				}
			}
			
			return true;
		}
	
		File lvCurrentFolder;
		int  lvFilesAtLastGUIUpdate;
		lvFileSize = 0;                       
		
		while (! lvIncompleteFolders.isEmpty()) {
			// The last element is taken, so the vector works as a stack and folders are scanned
			// depth first.
			int lvLastItem = lvIncompleteFolders.size() - 1;
			BJBUCustFile lvCustFileObj = lvIncompleteFolders.get(lvLastItem);
			lvIncompleteFolders.remove(lvLastItem);
			lvCurrentFolder = lvCustFileObj.getFileObj();
			if ( lvCurrentFolder == null ) {
				BJLogger.addLine("lvIncompleteFolders returned a null directory in doGatherForItem().");
				continue;
			}
			if (! lvCurrentFolder.exists()) {
				BJLogger.addLine("Folder no longer exists so contents could not be examined:  " + lvCurrentFolder.getAbsolutePath() );
				continue;
			}
			if (! lvCurrentFolder.isDirectory()) {
				BJLogger.addLine("lvIncompleteFolders returned a non-directory in doGatherForItem():  " + lvCurrentFolder.getAbsolutePath() );
				continue;
			}
			if (true) { ivNumFoldersScanned++; }
			
			lvParentID = lvCustFileObj.getCatUniqueID();
			// False means the folder came from the temp DB. Its children are then not looked up in
			// the catalog, and every unfiltered file is queued for backup with a new-backup fit
			// record.
			lvCheckCatDBForChildren = lvCustFileObj.getExistsInCatDB();            
			
			// Now parse through the individual items in the folder.
			String[] lvChildren = lvCurrentFolder.list();
			
			// If lvChildren is null, then folder access has been denied.  An entry with the full path should be stored in the email log.
			if  ( lvChildren == null ) {
				String lvErrorMsg = "Could not get directory contents ('Read' permission required): " + lvCurrentFolder.getAbsolutePath();
				BJLogger.addLine(lvErrorMsg);
				ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
				continue;
				}
			else {
				lvFilesAtLastGUIUpdate = ivTotNumFilesScanned;
				
				for (int i = 0; i < lvChildren.length; i++) {
					lvFitRec = null;
					File lvAnItem = new File(lvCurrentFolder, lvChildren[i]);      // Scan the item in the folder.
						
						if ( lvAnItem == null ) {
							BJLogger.addLine("A null child was encountered in doGatherForItem().");
							continue;
						}
						
						if (! lvAnItem.exists()) {
							BJLogger.addLine("A folder item existed but can no longer be found:  " + lvAnItem.getAbsolutePath() );
							continue;
						}
						
						lvMBTKForker.usePathname( BJFileUtil.makeAbsolutePathname(lvAnItem) );
						// The ID is reset to -1 for each child. When the parent is not in the
						// catalog, a subfolder skips the catalog lookup and goes straight to the
						// temp DB branch.
						lvCatUnqID = -1;
						if (lvMBTKForker.isDirectory()) {
							/*
							 * 	Determine if the folder is filtered out.  If not, look it up in the Catalog Database and the temp DB
							 *	(adding it to the temp DB if it is new), and add it to the vector of folders to scan.
							 */
							
							if ( filterItemOut( lvMBTKForker ) ) {
								BJLogger.addLine("Filtered: " + lvAnItem.getAbsolutePath());
								if ( ! ivTempDB.addFiltered( lvParentID, lvAnItem.getName(), true, false ) ) {
									BJLogger.addLine( "Aborting doGatherForItem() because ivTempDB.addFiltered() failed with:  " + lvAnItem.getAbsolutePath() );
									return false;
								}
								continue;
								
							} else {
								
								// Check if the DB contains the folder with this parentID and name.
								if (lvCheckCatDBForChildren) {
									lvCatUnqID = ivCatDB.ftchUnqIDForParIDAndName( lvParentID, lvAnItem.getName() );
								}
								
								if (lvCatUnqID == -1)	{ 
									
									/* Check if the folder entry had already been added to the temporary DB before adding
									 * another one. */
									int lvTempCatID = ivTempDB.ftchFldrCatIDFromParIDAndName( lvParentID, lvAnItem.getName() );
									if (lvTempCatID < 0) {		
										// Assign a new unique ID to this folder item which will be stored in the temp db
										lvCatUnqID = ivCatDB.getNextUnique();
										
										// Create a new entry in the temp database - it must have a unique ID so that children of this folder can have it as the
										// parent.
										if ( ! ivTempDB.addFolder( lvCatUnqID, lvParentID, lvAnItem.getName(), lvAnItem.getAbsolutePath(), ivBackupSet.getUniqueID(), pCurBUItemObj.getUniqueId() ) ) {
											BJLogger.addLine( "Aborting doGatherForItem() because ivTempDB.addFolder() failed with:  " + lvAnItem.getAbsolutePath() );
											return false;
										}
										
									} else {
										// The folder entry was found in the temp db -- use its unique ID.
										lvCatUnqID = lvTempCatID;
									}
									
									if ( ! ( lvIncompleteFolders.add( new BJBUCustFile( lvAnItem, lvCatUnqID, false ) ) ) ) {	// false says "skip the check against the cat db b/c the folder wasn't in there."
										BJLogger.addLine( "Couldn't add chosen folder to lvIncompleteFolders vector." );
										return false;
									}
								
								} else if (lvCatUnqID == -2) {
									corruptionDetected();
									// pFileToScan is the root being scanned, not the child, so the
									// message names the root.
									BJLogger.addLine(corruptionMessage(pFileToScan));
									ivErrorsForEmail = ivErrorsForEmail + corruptionMessage(null) + CRLF;
									return false;
								
								} else {
									
									// The folder entry was found in the catalog db -- use its unique ID.
									if ( ! ( lvIncompleteFolders.add( new BJBUCustFile( lvAnItem, lvCatUnqID, true ) ) ) ) {	// true says the current folder had a match in the catalog.
										BJLogger.addLine( "Couldn't add chosen folder to lvIncompleteFolders vector." );
										return false;
										}
								}
							}
						} else {														
							/*
							 * If the item is not a folder, check if it is filtered out.  If it is not, check in the Catalog
							 * Database whether it needs a backup and, if so, add it to the temp database.  Resolve aliases
							 * when needed.
							 */
							 if ( filterItemOut(lvMBTKForker) ) {
								BJLogger.addLine("Filtered: " + lvAnItem.getAbsolutePath());
								if ( ! ivTempDB.addFiltered( lvParentID, lvAnItem.getName(), false, false ) ) {
									BJLogger.addLine( "Aborting doGatherForItem() because ivTempDB.addFiltered() failed with:  " + lvAnItem.getAbsolutePath() );
									return false;                                       
								}									
							} else {
								ivTotNumFilesScanned++;
								lvFileSize = lvMBTKForker.length(true) + lvMBTKForker.length(false);
								foundAFile( lvFileSize );
								
								if (! ivPricePlan.gatherCanStore( lvFileSize )) {
									// Exceeding the reserved storage space stops the scan.
									BJLogger.addLine("This storage space reserved for this account has been exceeded: " + lvAnItem.getAbsolutePath());
									return false;                                       
								}
							
								boolean lvFileBUReqd = true;
								// Use the 'modified' date to detect changed files.
									
								if (lvCheckCatDBForChildren) {
									try {
									    lvModSecs = lvMBTKForker.getFileInfo(false).getTimeModified();
									} catch (Exception e) {
											BJLogger.addLine("Could not access Modification Date for " + lvAnItem.getAbsolutePath() + ".  Reason: " + e.getMessage());
											// This continue also skips alias handling, the
											// progress update and the stop check for this child.
											continue;
									}
								
									   lvFitRec = ivCatDB.isBackupRequired (lvAnItem.getName(), lvParentID, lvModSecs, lvFileSize);
									if (lvFitRec == null) {
										lvFileBUReqd = false;
									} else {
										lvFileBUReqd = true;
									}                 
								}
								
								if ( lvFileBUReqd ) {
									
									// lvFitRec is still null only when the catalog was not
									// consulted. This gives files under a new folder a fit record
									// for a first backup.
									if ( lvFitRec == null ) {
										lvFitRec = BJdbFitRecordVitals.makeInstanceForNewBackups();
									}
									
									if (! ivPricePlan.gatherCanTransfer( lvFileSize ) ) {
										// Exceeding the transfer limit stops the scan.
										BJLogger.addLine("The transfer limit for this account will be exceeded by this file: " + lvAnItem.getAbsolutePath());
										return false;
									}
									
									if ( ivTempDB.addFile (
										lvParentID,	// parID
										lvAnItem.getName(),	// prmFilename
										lvAnItem.getAbsolutePath(),	// prmFullPathWithName
										lvFileSize,	// prmFilesize
										ivBackupSet.getUniqueID(),	// prmBUSetDBID
										pCurBUItemObj.getUniqueId(),	// prmBUItemDBID
										lvFitRec	// fit record
										) ) 
									{
										ivMaster.incrementItemToBackup( lvFileSize, ivTotNumFilesScanned );
									}
								}
							}
							
							// Resolve aliases and symlinks if the item's settings ask for it.  aliasHandler() determines the kind
							//	of alias and returns immediately if it should not be resolved.
							if ( ( pRslvAlias || pRslvSymLnk ) && ! filterItemOut( lvMBTKForker ) ) {
								if ( lvMBTKForker.isAlias() ) {
									aliasHandler( lvMBTKForker, pRslvAlias, pRslvSymLnk );
								}
							}
						}
				   
						if (ivUpdateInterface) {    
							// The status is refreshed only after more than 50 files since the last
							// refresh. For example, with a last refresh at 100 files, the next
							// comes at 151. The count restarts for each folder at 729.
							if (ivTotNumFilesScanned - lvFilesAtLastGUIUpdate > 50) {
								ivPrgController.setMainStatus( ivStatusPrefix + ivTotNumFilesScanned );
								lvFilesAtLastGUIUpdate = ivTotNumFilesScanned;
							}
						}
			
						
						if(shouldStopThread()) {
							return false;
						}
				}
				
				if (ivUpdateInterface) {
					ivPrgController.setMainStatus( ivStatusPrefix + ivTotNumFilesScanned );
				}
			
				if(shouldStopThread()) {
					return false;
				}
			}
		} // End while

		// True is returned only once every queued folder has been drained without error or stop.
		return true;

		}    // End doGatherForItem()


	/** Called by doGatherForItem(...) when it detects the Catalog is corrupted. 
	 */
	private void corruptionDetected() {
        Rebuilding.setCatalogCorrupted(true);
	}
	
	
	private String corruptionMessage(File itemScanned) {
		String detail = "";
		// A null item omits the sentence naming what was being scanned.
		if (itemScanned != null) {
			detail = (
			    " " + BJConstants.appName() + 
			    " detected an error while scanning " + 
			    itemScanned + 
			    "."
			    );
		}
		return(
		    "Aborting backup session due to possible local Catalog database corruption." +
		    detail +
		    " Use the \u2018Refresh List\u2019 button in " + 
		    BJConstants.appName() + 
		    "'s Restore tab" + 
		    " to correct this problem as soon as possible."
		);
	}
	
	
	private void foundAFile(long pBytes) {
		ivNumFilesScanned++;
		ivNumBytesScanned += pBytes;
	}
	

	/**
	 * Builds ivFilterArray from the built-in filters and those of the settings, the backup set and the given item.
	 */
	private boolean makeFilterArrayForItem(BJdbBUItem pBUItem) {
		// The array is rebuilt for each item, so filters of a previous item do not carry over. An
		// empty list leaves it null, and then filterItemOut filters nothing.
		ivFilterArray = null;
		
		List<BJdbFilter> list = BJFilterFuncs.builtinFilters();
		if (BJLogger.willTrace("filters.list.builtin")) {
			BJLogger.addTrace("filters.list.builtin", "gather: " + list);
		}
		
		// Filters are appended as built-in, settings, backup set, then item. Any single rejection
		// filters the item, so the order does not change the outcome.
		filtersAdded(list, BJSettingsDB.sharedInstance().getFilters());
		filtersAdded(list, ivBackupSet.getFilters());
		filtersAdded(list, pBUItem.getFilters());
		
		if(BJLogger.willTrace("filters.list.gather")) {
			BJLogger.addTrace("filters.list.gather", "all: " + list);
		}
		
		if(list.size() > 0)
		{
			try
			{
				ivFilterArray = list.toArray(new BJdbFilter[0]);
			} 
			catch( Exception e ) 
			{
				BJLogger.addException(e, "Failed making filter array");
				return false;
			}
		}	
		
		return true;
	}
	
	
	private void filtersAdded(List<BJdbFilter> list, Vector<BJdbFilter> filtersToAdd) {
		if (filtersToAdd != null) {
			list.addAll(filtersToAdd);
		}
	}


	/**
	 * Returns the unique ID of the folder at pPath, walking the path from the root.  Folders not found in the
	 * Catalog Database or the temp DB are added to the temp DB.  Returns -1 if adding a folder failed.
	 */
	private int getParentIDForPath (String pPath, short pBuItemID) {
		// The walk starts at parent ID 0 and "/". For "/Users/x" the tokens are "Users" then "x",
		// and lvPathSoFar becomes "/Users/" then "/Users/x/". A path with no tokens returns 0, the
		// same ID doDatherForItem uses when there is no parent.
		int lvParentIDSoFar = 0;
		String lvPathSoFar = File.separator;
		StringTokenizer lvToken = new StringTokenizer( pPath, File.separator );
		boolean lvKeepCheckingCatDB = true;
		int lvCatUnqID = -1;
		
		while (lvToken.hasMoreTokens()) {
			String lvCurNameFromPath = lvToken.nextToken();
			lvPathSoFar = lvPathSoFar + lvCurNameFromPath + File.separator;
			
			// Once a path component is missing from the Catalog Database, the rest of the path is looked up in the temp db only.
			lvCatUnqID = -1;
			if (lvKeepCheckingCatDB) {
				lvCatUnqID = ivCatDB.ftchUnqIDForParIDAndName( lvParentIDSoFar, lvCurNameFromPath );
				// Any negative result, including -2, stops catalog lookups for the rest of the
				// path. A folder missing from the catalog gets its ID from the temp DB or from
				// getNextUnique(), so its children cannot be found under that ID in the catalog.
				if ( lvCatUnqID < 0 ) {
					lvKeepCheckingCatDB = false;
				} else {
					lvParentIDSoFar = lvCatUnqID; 
				}
			}
			
			// Check the temp db if the folder was not found in the catalog db.
			if ( lvCatUnqID < 0 ) {   
				int lvTempCatID = ivTempDB.ftchFldrCatIDFromParIDAndName( lvParentIDSoFar, lvCurNameFromPath );
				if (lvTempCatID < 0) {
					// Assign a new unique ID to this folder item which will be stored in the temp db
					lvCatUnqID = ivCatDB.getNextUnique();
					
					// Create a new entry in the temp database - it must have a unique ID so that children of this folder can have it as the
					// parent.
					if ( ! ivTempDB.addFolder( lvCatUnqID, lvParentIDSoFar, lvCurNameFromPath, lvPathSoFar, ivBackupSet.getUniqueID(), pBuItemID ) ) {
						// Callers treat any negative value as failure. Folders already added for
						// earlier components stay in the temp DB.
						return -1;
					} else {
						lvParentIDSoFar = lvCatUnqID;
					}
				
				} else {
					// The folder entry was found in the temp db -- use its unique ID.
					lvParentIDSoFar = lvTempCatID;
				}
			}		
		}
		return lvParentIDSoFar;
	}
	

	private boolean filterItemOut(FileForker pFinderItem) {
		// Checks the item against each filter in ivFilterArray.
		// Returns true if any filter rejects the item, else false.
		if (ivFilterArray == null) {
			return false;
		}
		
		// A null item is treated as filtered out.
		if (pFinderItem == null) {
			BJLogger.addLine("GatherItems.filterItemOut() was passed a null item.");
			return true;
		}
		
		for (int i = 0; i < ivFilterArray.length; i++) {
			 
			BJdbFilter lvCurFilter = ivFilterArray[i];   // Get the next array value
			
			if (lvCurFilter == null)
			{
				log("GatherItems.filterItemOut() had a ivFilterArray with a null Filter."); 
				
				BJLogger.addLine("GatherItems.filterItemOut() had a ivFilterArray with a null Filter.");
				continue;

			} 

			// Self-contained filters decide from the path alone and bypass the type switch.
			if (lvCurFilter.selfContained()) 
			{
				if (lvCurFilter.selfRejectsPathname( pFinderItem.getPathname().getPath() ))
				{
					return true;
				}
				continue;
			}

			// Types 0, 2, 3 and 5 apply to files only, and types 1, 11 and 12 to folders only.
			// Types 6 to 10 apply to both, except that an "is not" extension (an include list)
			// applies to files only. Type 4 never filters, and unknown types are logged and
			// ignored.
			switch (lvCurFilter.getType())
			{
				
			case 0 :
			{
				//Type "Name " 
				if (!pFinderItem.isDirectory() && ivFltrFunc.filterThisFinderName (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
					
			
			case 1 :  
			{
				//Type "Folder " 
				if ( pFinderItem.isDirectory() && ivFltrFunc.filterThisFinderName (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
							
			case 2 :  
			{
				//Type "Creation Date"
				if (!pFinderItem.isDirectory() && ivFltrFunc.filterThisDate (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
							
			case 3 :  
			{
				// Type "LastModDateFile  " 
				if (!pFinderItem.isDirectory() && ivFltrFunc.filterThisDate (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}                           
			case 4 :    
			{
				// Type "None "
				break;
			}
			
			case 5 :   
			{
				// Type "Size "
				if (!pFinderItem.isDirectory() && ivFltrFunc.filterThisSize (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
							
			case 6 :  
			{
				// Type "Extension "
				if ((!pFinderItem.isDirectory() || lvCurFilter.getCompareOp() == BJFilterFuncs.OP_IS) && ivFltrFunc.filterThisExtension (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
							
			case 7 :  
			{
				// Type "Visibility "
				if (ivFltrFunc.filterThisVisibility (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
							
			case 8 : 
			{
				// Type "TypeCode Tag "
				if (ivFltrFunc.filterThisTypeCode (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
							
			case 9 :  
			{ 
				// Type "CreatorCode Tag "
				if (ivFltrFunc.filterThisCreatorCode (pFinderItem, lvCurFilter)) {
					return true;
				} 
				break;
			}
			case 10 :  { 
				if (ivFltrFunc.filterThisFinderName (pFinderItem, lvCurFilter)) {
					return true;
				}
				break;    
			}
			
			case 11:	// same creation date for folder
			case 12:	// same last modified for folder
			{
				if (pFinderItem.isDirectory()) {
					if (ivFltrFunc.filterThisDate(pFinderItem, lvCurFilter)) {
						return true;
					}
				}
				break;
			}
							
			default :
			{
				log("GatherItems.filterItemOut() was passed a Filter type that is not currently being handled: " + lvCurFilter.getType()); 
				
				BJLogger.addLine("GatherItems.filterItemOut() was passed a Filter type that is not currently being handled: " + lvCurFilter.getType());
				break;
				}
		   
			}
		}
		return false;
	}
	

	/**
	 * Add an item to one of the hit path lists based on whether or not it is a folder.  Return 'false' if it is already
	 * covered by one of the lists.  With prmAliasCheckOnly the item is only checked, not added.
	 */
	private boolean addToHitPathsArrays( String prmFullPath, boolean prmAFolder, boolean prmAliasCheckOnly, BJdbBUItem pCurBUItemObj ) {

		if (prmAFolder) {
			// The separator is appended so that "/a/b" is recorded as "/a/b/". Without it, a later
			// "/a/bc" would match the prefix and be skipped.
			if ( ! prmFullPath.endsWith( File.separator ) ) {
				prmFullPath = prmFullPath + File.separator;
			}
		}

		Iterator<BJBUHitPath> lvIt = ivHitFolderPathArray.iterator();
		while ( lvIt.hasNext() ) {
			String lvPath = lvIt.next().getFullPath();
			// Folder hits end with a separator, so a prefix match means the path is that folder or
			// inside it. For example, hit "/a/b/" covers "/a/b/c" but not "/a/bc". A path under
			// any hit folder is rejected before the file list is checked.
			if ( prmFullPath.startsWith( lvPath ) ) {
				// prmFullPath is the same as, or inside, a folder which was already hit.
				return false;
			}
		}

		if( prmAFolder ) {

			if ( ! prmAliasCheckOnly ) {
				ivHitFolderPathArray.add( new BJBUHitPath( prmFullPath, pCurBUItemObj, true ) );
			}

			return true;

		} else {
		
			// Make sure the file hasn't already been noted as a hit.
			lvIt = ivHitFilePathArray.iterator();
			while ( lvIt.hasNext() ) {
				String lvPath = lvIt.next().getFullPath();
				if ( lvPath.equals( prmFullPath ) ) {
					return false;
				}
			}
			
			if ( ! prmAliasCheckOnly ) {
				ivHitFilePathArray.add( new BJBUHitPath( prmFullPath, pCurBUItemObj, false ) );
			}
			
			return true;
		}
	} // End addToHitPathsArrays()

	
	/**
	 * Resolves an alias or symbolic link (depending on the given settings) and adds the resolved item to ivAliasVector
	 * so it is scanned later, unless it is filtered out or already hit.  Failures are added to the email errors.
	 */
	private void aliasHandler( FileForker pAliasItem, boolean pDoAlias, boolean pDoSymLink ) {
		if (pAliasItem == null) {
			BJLogger.addLine("GatherItems.aliasHandler() was passed a null item.");
			return;
		}
		
		if ( ! pAliasItem.isAlias() ) { return; }
		
		String lvErrorMsg = "";
		try {
			FileInfo lvFInfo = pAliasItem.getFileInfo(false);
			int lvCreatorCode = lvFInfo.getFileCreator();
			int lvTypeCode = lvFInfo.getFileType();
			
			// Creator and type codes of a symbolic link.
			if( lvCreatorCode == 1919443312 &&
					lvTypeCode == 1936485995 ) 
			{
				if ( ! pDoSymLink ) {
					return;
				}
			} else {
				if ( ! pDoAlias ) { 
					return;
				}
			}
			
			Pathname lvRslvdPath = pAliasItem.makeResolved();
			if (lvRslvdPath == null) {
				BJLogger.addLine("lvRslvdPath was null for: " + pAliasItem.getLeafName());
				return;
			}
			
			FileForker lvForker = FileForker.MakeOne();
			lvForker.usePathname(lvRslvdPath);
			File lvNewItem = new File(lvRslvdPath.getPath());
			// An alias whose target no longer exists is reported in the email errors.
			if ( ! lvForker.exists() ) {
				lvErrorMsg = "Could not resolve alias located at: " + pAliasItem.getPath();
				BJLogger.addLine(lvErrorMsg);
				ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
				return;
			}
			
			if ( filterItemOut(lvForker) ) {
				BJLogger.addLine("Filtered: " + lvNewItem.getAbsolutePath());
				return;
			}
			
			// With the check-only flag, nothing is recorded here; the resolved item is recorded as
			// a hit when doGatherForItem scans it later. Vector.add returns true, so the item is
			// queued whenever it is not already covered by a hit.
			if( 
			    
			    ! addToHitPathsArrays( lvNewItem.getAbsolutePath(),
                    lvNewItem.isDirectory(), true, null )
		        ||
				ivAliasVector.add( lvNewItem )
				)
			{
					return;
			}
			else
			{
				lvErrorMsg = "Could not resolve alias(2) located at: " + pAliasItem.getPath();
				BJLogger.addLine(lvErrorMsg);
				ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
			}   
		} catch ( Exception e ) {
			lvErrorMsg = "Could not resolve alias(3) located at: " + pAliasItem.getPath() + ".  Reason: " + e.getMessage();
			BJLogger.addLine(lvErrorMsg);
			ivErrorsForEmail = ivErrorsForEmail + lvErrorMsg + CRLF;
		} 
	}


	private void cleanUpInstance() {
		ivMaster = null;
		ivBackupSet = null;
		ivBUItems = null;
		ivFilterArray = null;
		ivFltrFunc = null;
		ivAliasVector = null;
		ivHitFolderPathArray = null;
		ivHitFilePathArray = null;
		ivCatDB = null;
		ivTempDB = null;
		ivPrgController = null;
		ivPrgOverall = null;
	}


	@Override
	public void didInitiatePauseStop( int prmNewValue ) {
		
		// A value of 1 waits until the run reports paused, and a value above 1 waits until it
		// reports finished. Both poll every 500 ms, and interrupts are ignored.
		if ( prmNewValue == PAUSE ) {
			while( ! getIvAmPaused() ) {
				try { wait(500); } catch (InterruptedException e) { }
			}
		}

		if ( prmNewValue > PAUSE ) {
			while( ! getIvAmFinishedRun() ) {
				try { wait(500); } catch (InterruptedException e) { }
			}
		}
		
	}
	
	
	/**
	 * Whether the given item is an SMB root, as decided by the core workspace.
	 */
	private boolean isSMBRoot(FileForker forker, File file) {
        return CoreBridge.coreWorkspace().isSMBRoot(forker, file);
	}
	
	
}
/* end class BJBUGatherItems */
