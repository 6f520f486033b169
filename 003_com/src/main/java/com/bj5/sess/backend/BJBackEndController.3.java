package com.bj5.sess.backend;
import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.core.commdb.CGIUtil;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbPrefs;
import java.io.File;
import java.util.Date;

/**
 * Drives one backup session against the remote server: sync-code check, session open, storage plan
 * fetch and catalog upload. Any failure that may come from the connection sets
 * ivPossibleConnErrors.
 */
public class BJBackEndController implements BJBJCommLostObserver	
{
	private BJHttpPOSTer ivHttper;
	private BJSyncServerInfo ivSyncInfo = null;
	private BJdbPrefs ivPrefsRec = null;
	private BJProtocolInterface ivSyncServer;
	private BJNetThreadObserver ivNetObsrvr;
	private int ivThisSyncCode;
	
	private boolean ivUserStopped = false;
	private boolean forcePassphraseTest;

	private BJBEPricePlan ivPricePlan = null;
	private boolean ivPossibleConnErrors = false;

	/**
	 * Returns "USER_STOP", "OK", "REBUILD" or an error text. On "REBUILD" ivThisSyncCode is first
	 * replaced with the server's code.
	 */
	private String helloCheckInSync(){
		if (ivNetObsrvr.prepareForProgress(true, "Checking Synchronization")){
			ivUserStopped = true;
			return "USER_STOP";
		} 
		
		int lvSyncCode = ssSyncCodeRetrieveCurrent();
		
		BJLogger.addTrace("backend.sync", "got lvSyncCode: "+lvSyncCode+", had ivThisSyncCode: "+ivThisSyncCode);
		
		// -1 means the code could not be read or parsed. -2 means the server has no code file.
		if (lvSyncCode == -1){
			ivPossibleConnErrors = true;
			return "Bad reply(2) while incrementing new SyncCode to " + ivThisSyncCode;
		} else if (lvSyncCode == -2){
			boolean allowWriteSyncCode = !isSupportTool();
			// A missing server code is recreated only when the local code is 1, and never from the
			// support tool. Any other local value with no server file is an error.
			if ((ivThisSyncCode == 1) && allowWriteSyncCode){
				boolean lvWroteSC = ssSyncCodeSetNew(ivThisSyncCode);
				if (lvWroteSC)
					return "OK";
				else {
					ivPossibleConnErrors = true;
					return "Could not write new SyncCode to " + ivThisSyncCode;
				}
			} else {
				ivPossibleConnErrors = true;
				return "Could not locate Sync file and local settings show sync file should be set to " + ivThisSyncCode;
			}		
		}
		else if (lvSyncCode != ivThisSyncCode){
			ivThisSyncCode = lvSyncCode;		
			return "REBUILD";
		}
		else if (lvSyncCode != BJdbCatalogDB.sharedInstance().getCurrentSyncCode()){
			ivThisSyncCode = lvSyncCode;
			return "REBUILD";
		}
		return "OK";
	}

	private boolean helloOpenSession()
	{
		forcePassphraseTest = false;

		if (ivHttper == null)	{
			BJLogger.addLine("Null HTTPer encountered in helloOpenSession().");
			ivPossibleConnErrors = true;
			return false;
		}
		if (ivSyncServer == null)	{
			BJLogger.addLine("Null ivSyncServer in helloOpenSession().");
			ivPossibleConnErrors = true;
			return false;
		}

		if (ivNetObsrvr.prepareForProgress(true, "Opening Session"))	{
			ivUserStopped = true;
			return false;
		} 

		String lvVersString = BJConstants.bjkVersString();

		String[][] lvParamArray = {{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
									{"Snm", utilSessionName()},
									{"Eml", ivPrefsRec.getEmailToAddress()},
									{"VrsTxt", lvVersString},
									{"Sts", utilTimeStampAsString()}};
		String[] lvRespArray;
		int lvSessID;
		long lvBytesTrnsfrSoFar;

		// A null reply aborts at once. A non-OK reply is logged and retried while
		// allSystemsWaitForReconnect returns true. When it gives up, the result counts as a user
		// stop.
		do	{
			lvRespArray = ivHttper.doPost("v5-03sessOpen.qry", lvParamArray);
			if (lvRespArray == null)	{
				BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in helloOpenSession()");
				ivPossibleConnErrors = true;
				return false;
			} else {
				CGIUtil.logResponse("CGI", lvRespArray, "helloOpenSession()");
				if (lvRespArray[0].equals("OK"))	{
					try	{
						// Reply layout: [1] session id, [2] bytes moved this month, [4] server
						// time in ms since the epoch. A missing or non-numeric field lands in the
						// catch below.
						lvSessID = Integer.valueOf(lvRespArray[1]);
						lvBytesTrnsfrSoFar = Long.valueOf(lvRespArray[2]);

						long lvServerGMT = Long.valueOf(lvRespArray[4]);
						Date lvDate = new Date();
						long lvThisGMT = lvDate.getTime();	//...returns milliseconds, UTC.
						long lvDiff = lvServerGMT - lvThisGMT;
						// The difference is made absolute so that clocks fast or slow are treated
						// alike. For example, server 1,000,000,000 and local 1,007,300,000 differ
						// by 7,300,000 ms, which is more than 2 hours, so the session is refused.
						if (lvDiff < 0) lvDiff *= -1;

						if (lvDiff > 7200000/*milliseconds in 2 hours*/)
						{
							BJLogger.addLine("Your system clock is more than 2 hours different from the remote backup servers.  New backup sessions can not proceed until your system clock is adjusted using your Date & Time panel in System Preferences.");
							ivPossibleConnErrors = true;
							return false;
						}

						// The session id is stored only after the clock check passes.
						ivSyncInfo.setDBSessionID(lvSessID);
						ivSyncInfo.setDBBytesTrnsfrThisMnth(lvBytesTrnsfrSoFar);
						return true;
					} catch (Exception e)	{
						BJLogger.addLine("DB_ERROR Response error in helloOpenSession(): " + e.getMessage());
						ivPossibleConnErrors = true;
						return false;
					}
				} else {
					BJLogger.addLine("Unknown Response error in helloOpenSession(): " + lvRespArray[0]);
				}
			}
		} while (allSystemsWaitForReconnect(10, "Lost remote connection."));

		ivUserStopped = true;
		return false;
	}

	private boolean helloGetStrgPlan()
	{
		boolean lvIsPreReservedPlan = false;
		int lvTempInt = 0;
		if (ivHttper == null)	{
			BJLogger.addLine("Null HTTPer encountered in helloGetStrgPlan().");
			ivPossibleConnErrors = true;
			return false;
		}

		String[][] lvParamArray = {{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
									{"Bsd", String.valueOf(ivPrefsRec.getActualBytesFinal())},
									{"Bog", String.valueOf(ivPrefsRec.getActualBytesOrig())},
									{"Fsd", String.valueOf(ivPrefsRec.getActualNumFiles())},
									{"Gslct", String.valueOf(ivPrefsRec.getStrgSlctd()) }};
		String[] lvRespArray;
		
		do	{
			lvRespArray = ivHttper.doPost("v5-04getStrgPlan.qry", lvParamArray);
			if (lvRespArray == null)	{
				BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in helloGetStrgPlan()");
				ivPossibleConnErrors = true;
				return false;
			} else {
				if (lvRespArray[0].equals("OK"))	{
					try	{
						lvTempInt = Integer.valueOf(lvRespArray[2]);
						if (lvTempInt == 1)
							lvIsPreReservedPlan = true;
						double lvRate = Double.valueOf(lvRespArray[4]);
						int lvNumGBPrepdStrg = Integer.valueOf(lvRespArray[5]);
						int lvNumGBTrnsfrLimit = Integer.valueOf(lvRespArray[6]);
						int lvNumGBLimitSess = Integer.valueOf(lvRespArray[7]);
						lvTempInt = Integer.valueOf(lvRespArray[8]);
						// The value is widened to long before multiplying. For example, 4 *
						// 1073741824 = 4,294,967,296 would overflow an int.
						long lvCompIdBytesLimit = ((long) lvTempInt * (long) 1073741824);	//	(1024 * 1024 * 1024)
						boolean lvUsrShowFullAcctStats = false;
						lvTempInt = Integer.valueOf(lvRespArray[9]);
						if (lvTempInt == 1) 
							lvUsrShowFullAcctStats = true;
						int lvCompIdStrgUsrAllocGB = Integer.valueOf(lvRespArray[10]);
						String lvUserEmailFromServer = lvRespArray[11];

						BJSettingsDB.sharedPrefs().setStrgAvail(lvCompIdStrgUsrAllocGB);
						BJSettingsDB.sharedPrefs().setEmailToAddress(lvUserEmailFromServer);
						// An existing price plan is kept and only its limit is reset. A new one is
						// built only when none exists yet.
						ivPricePlan = BJBEPricePlan.getInstance();

						if (ivPricePlan == null)
						{
							ivPricePlan = BJBEPricePlan.makeV5Instance(lvCompIdStrgUsrAllocGB);
						}
						else
						{
							ivPricePlan.resetAcctLimitInGBs(lvCompIdStrgUsrAllocGB);
						}
						return true;
					} catch (Exception e)	{
						BJLogger.addLine("DB_ERROR Response error in helloGetStrgPlan(): " + e.getMessage());
						ivPossibleConnErrors = true;
						return false;						
					}
				} else {
					BJLogger.addLine("Unknown Response error in helloGetStrgPlan(): " + lvRespArray[0]);
				}
			}
		} while (allSystemsWaitForReconnect(10, "Lost remote connection."));

		ivUserStopped = true;
		return false;
	}

	private final boolean hxResponse = BJConfig.getBoolean("backend.hx.response");
	/**
	 * The server response is put in front of the message only when backend.hx.response is set and
	 * the response is non-empty. The result reads "<response> -- The Account ID, ...".
	 */
	private String hxErrorMsg1(String response) 
	{
		// prepend message with the server response when enabled
		String prefix = "";
		if (hxResponse) {
			if (response != null && response.length() > 0) {
				prefix += response+" -- ";
			}
		}
		return prefix + "The Account ID, " + BJConfig.words().username()  +" and Password combination entered"
		+ " in the Preferences does not exist on our servers."
		+ "  Please correct this information and try again.";
	}

	/**
	 * Returns null when the caller should retry after a reconnect, and "USER_STOP" when waiting
	 * gave up. The support tool gets the message back without waiting or logging.
	 */
	private String hxCGIResponseUnknown(String response, String funcName) 
	{
		String msg = "Unknown Response error in " + funcName + "(): " + response;
		if (isSupportTool())
		{
			return msg;
		}
		else
		{
			BJLogger.addLine(msg);
			if (allSystemsWaitForReconnect(10, "Lost remote connection."))	{
				return null;	
			}
			else {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return "USER_STOP";
			}
		}
	}

	private boolean ssSyncCodeSetNew(int pSyncCode){
		String valueToWrite = String.valueOf(pSyncCode);
		return writeTextInSyncDir(valueToWrite, "code", "ssSyncCodeSetNew");
	}

	/**
	 * Returns -2 when no code text came back and -1 when reading or parsing fails. Integer.valueOf
	 * rejects surrounding whitespace, so text such as "5\n" gives -1.
	 */
	private int ssSyncCodeRetrieveCurrent(){
		String remoteSyncText = null;
		try{
			remoteSyncText = readFromSyncServer("Sync/", "code", "ssSyncCodeRetrieveCurrent");
			if (remoteSyncText == null){
				// No sync code file on the server
				return -2; 
			}
	    }catch (Exception e){	    	
	    	BJLogger.addException(e, "Failed retrieving SyncCode");
	    	ivPossibleConnErrors = true;
	    	return -1;
	    }

		try{
			return Integer.valueOf(remoteSyncText);
		}catch(Exception e){
    		BJLogger.addException(e, "Failed converting SyncCode");
    		ivPossibleConnErrors = true;
    		return -1;
		}
	}

	public void updateStatsGoodAndErrors(long pSessBytesTrnsfrd, long pSessBytesOrig,
		int pFilesGood, int pFilesErr)
	{
		
		ivSyncInfo.setSessBytesTrnsfr	(pSessBytesTrnsfrd);
		ivSyncInfo.setSessBytesOrig		(pSessBytesOrig);
		ivSyncInfo.setSessNumFilesGood	(pFilesGood);
		ivSyncInfo.setSessNumFilesError	(pFilesErr);
		return;
	}

	public void updateStatsRevsAndDeletes(int pFilesRevDlt, int pFilesDltImmed, int pFilesDltDate){
		ivSyncInfo.setSessNumFilesRevDlts(pFilesRevDlt);
		ivSyncInfo.setSessNumFilesDltImmed(pFilesDltImmed);
		ivSyncInfo.setSessNumFilesDltDates(pFilesDltDate);
		return;
	}

	private boolean goodByeShouldBackupDB(int pChangePercent)
	{
		return false;
	}

/**
 * Single-file variant: the catalog is compressed to cat.z, uploaded, then renamed to catnewGOLD.z
 * on the server.
 */
private void goodByeBackupDBMasterControl173()
{
	if (ivNetObsrvr != null) {
		ivNetObsrvr.prepareForProgress(false, "Synchronizing");
		ivNetObsrvr.setStatus("Synchronizing", 0.1);
	}

	BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();

	File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();  
	if (lvDBFolder == null)
	{
		BJLogger.addLine("Error.  Null db folder returned in goodByeBackupDBMasterControl173().");
		ivPossibleConnErrors = true;
		return;
	}

	File lvTempFolder = BJTempDir.getTempFolder();
	if (lvTempFolder == null)
	{
		BJLogger.addLine("Error.  Null temp folder returned in goodByeBackupDBMasterControl173().");
		ivPossibleConnErrors = true;
		return;
	}

	File lvCmprssdForBU = new File(lvTempFolder, "cat.z");

	try
	{
		// The catalog is closed before compressing so its files are not changing while read.
		lvCatDB.doCloseDB();
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.2);

		if(buDBCompressCatalog(lvCmprssdForBU, lvDBFolder));
		else    
		{
			ivPossibleConnErrors = true;
			return;
		}		
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.4);
	}
	catch (Exception e)
	{
		BJLogger.addLine("Error: Exception preparing database backup in goodByeBackupDBMasterControl173().  Reason:  " + e.getMessage());    	
		ivPossibleConnErrors = true;
		return;
	}
	finally 
	{
		// The catalog is reopened whether preparation succeeded or failed. If reopening fails,
		// this return ends the method even after a successful compression, so nothing is uploaded.
		boolean lvReconnSuccess = lvCatDB.doReopenNOCompact(lvDBFolder, false);	
		if(!lvReconnSuccess)
			return;
		resetDBConnection();
	}

	if (ivNetObsrvr != null)
		ivNetObsrvr.setStatus("Synchronizing", 0.5);

	if (buDBUploadFile(lvCmprssdForBU))			{
		// The local compressed copy is deleted only after its upload succeeds.
		lvCmprssdForBU.delete();

		String lvDBBUFolderPath = syncRoot() + "DBBackups/";

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.7);

		if (ivSyncServer.doesFileExist(lvDBBUFolderPath, "catnewGOLD.z"))		{
			BJLogger.addLine("Old catnewGOLD.z already exists.");
			if (!ivSyncServer.deleteFile(lvDBBUFolderPath, "catnewGOLD.z"))			{
				BJLogger.addLine("Could not delete catnewGOLD.z");
				ivPossibleConnErrors = true;
				return;
			}
		} else if (ivSyncServer.getLastCmdResult() != 2)		{
			BJLogger.addLine("ivSyncServer.doesFileExist() in goodByeBackupDBMasterControl173() reported false but didn't report FileNotFound condition: catnewGOLD.z");
			ivPossibleConnErrors = true;
			return;
		}

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.8);

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.9);

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 1.0);

		if (!ivSyncServer.renameFile(lvDBBUFolderPath + "cat.z", lvDBBUFolderPath + "catnewGOLD.z"))
		{
			BJLogger.addLine("Could not rename cat.z to catnewGOLD.z");
			ivPossibleConnErrors = true;
			return;
		}

		if(!buDBPrepForNewBU(false))
			return;
	} else {
		ivPossibleConnErrors = true;
	}
}

/**
 * Two-file variant: Database.data and Database.script are compressed and uploaded separately. Only
 * after both uploads are the old GOLD copies removed and the new ones renamed into place.
 */
private void goodByeBackupDBMasterControl()
{
	if (ivNetObsrvr != null) {
		ivNetObsrvr.prepareForProgress(false, "Synchronizing");
		ivNetObsrvr.setStatus("Synchronizing", 0.1);
	}
    BJdbCatalogDB lvCatDB = BJdbCatalogDB.sharedInstance();
    File lvDBFolder = BJUserDataDirs.sharedInstance().getCatDBDir();
    if (lvDBFolder == null)
    {
    	BJLogger.addLine("Error.  Null db folder returned in goodByeBackupDBMasterControl().");
    	ivPossibleConnErrors = true;
    	return;
    }
    File lvTempFolder = BJTempDir.getTempFolder();
    if (lvTempFolder == null)
    {
    	BJLogger.addLine("Error.  Null temp folder returned in goodByeBackupDBMasterControl().");
    	ivPossibleConnErrors = true;
    	return;
    }
    File lvDBFileLive = new File(lvDBFolder, "Database.data");
    File lvDBFileForBU = new File(lvTempFolder, "dbnew.gz");
    File lvDBScrptLive = new File(lvDBFolder, "Database.script");
    File lvDBScrptForBU = new File(lvTempFolder, "scrnew.gz");
    try
    {
    	lvCatDB.doCloseDB();
    	if (ivNetObsrvr != null)
    		ivNetObsrvr.setStatus("Synchronizing", 0.2);
    	if (!buDBCompressFile(lvDBFileLive, lvDBFileForBU))
    	{
    		ivPossibleConnErrors = true;
    		return;
    	}
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.3);
    	if (!buDBCompressFile(lvDBScrptLive, lvDBScrptForBU))
    	{
    		ivPossibleConnErrors = true;
    		return;
    	}
		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.4);
    }
    catch (Exception e)
    {
    	BJLogger.addLine("Error: Exception preparing database backup in goodByeBackupDBMasterControl().  Reason:  " + e.getMessage());    	
    	ivPossibleConnErrors = true;
    	return;
    }
    finally
    {
    	// The catalog is reopened even when compression failed. A failed reopen ends the method
    	// here, so nothing is uploaded.
    	boolean lvReconnSuccess = lvCatDB.doReopenNOCompact(lvDBFolder, false);	
    	if (!lvReconnSuccess)
    	{
    		ivPossibleConnErrors = true;
    		return;

    	}
    	else
    	{
    		resetDBConnection();
    	}
    }

	if (ivNetObsrvr != null)
		ivNetObsrvr.setStatus("Synchronizing", 0.5);
	
	if (buDBUploadFile(lvDBFileForBU))
    {
    	lvDBFileForBU.delete();

		if (ivNetObsrvr != null)
			ivNetObsrvr.setStatus("Synchronizing", 0.6);

    	if (buDBUploadFile(lvDBScrptForBU))
        {
        	lvDBScrptForBU.delete();

        	String lvDBBUFolderPath = syncRoot() + "DBBackups/";

			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 0.7);

			if (ivSyncServer.doesFileExist(lvDBBUFolderPath, "dbnewGOLD.gz"))
        	{
        		BJLogger.addLine("Old dbnewGOLD.gz already exists.");
        		if (!ivSyncServer.deleteFile(lvDBBUFolderPath, "dbnewGOLD.gz"))
        		{
        			BJLogger.addLine("Could not delete dbnewGOLD.gz");
            		ivPossibleConnErrors = true;
        			return;
        		}
        	}
        	else if (ivSyncServer.getLastCmdResult() != 2)
        	{
            	BJLogger.addLine("ivSyncServer.doesFileExist() in goodByeBackupDBMasterControl() reported false but didn't report FileNotFound condition: dbnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
        	}
			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 0.8);
			
			if (ivSyncServer.doesFileExist(lvDBBUFolderPath, "scrnewGOLD.gz"))
        	{
        		BJLogger.addLine("Old scrnewGOLD.gz already exists.");
        		if (!ivSyncServer.deleteFile(lvDBBUFolderPath, "scrnewGOLD.gz"))
        		{
        			BJLogger.addLine("Could not delete scrnewGOLD.gz");
            		ivPossibleConnErrors = true;
        			return;
        		}
        	}
        	else if (ivSyncServer.getLastCmdResult() != 2)
        	{
            	BJLogger.addLine("ivSyncServer.doesFileExist() in goodByeBackupDBMasterControl() reported false but didn't report FileNotFound condition: scrnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
        	}
			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 0.9);
			
			// The script is renamed before the data file. If the second rename fails,
			// scrnewGOLD.gz is already new while dbnewGOLD.gz is still missing.
			if (!ivSyncServer.renameFile(lvDBBUFolderPath + "scrnew.gz", lvDBBUFolderPath + "scrnewGOLD.gz"))
			{
    			BJLogger.addLine("Could not rename scrnew.gz to scrnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
			}

			if (ivNetObsrvr != null)
				ivNetObsrvr.setStatus("Synchronizing", 1.0);

			if (!ivSyncServer.renameFile(lvDBBUFolderPath + "dbnew.gz", lvDBBUFolderPath + "dbnewGOLD.gz"))
			{
    			BJLogger.addLine("Could not rename dbnew.gz to dbnewGOLD.gz");
        		ivPossibleConnErrors = true;
        		return;
			}
        	if(!buDBPrepForNewBU(false)) {
        		ivPossibleConnErrors = true;
        		return;
        	}
        }
        else
        {
    		ivPossibleConnErrors = true;
    		return;
        }
    }
    else
    {
		ivPossibleConnErrors = true;
		return;
    }       	
}

private void resetDBConnection()
{

}

private boolean goodByeRecalcStats()
{
	try 
	{
		// Stats layout: [0] file count, narrowed to int, [1] original bytes, [2] final bytes.
		long[] lvStats = BJdbCatalogDB.sharedInstance().getBackedUpStats();
		if (lvStats == null)
		{
			BJLogger.addLine("Could not get new statistics in goodByeRecalcStats().");
			ivPossibleConnErrors = true;
			return false;
		}

		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		lvPrefs.setActualNumFiles((int) lvStats[0]);
		lvPrefs.setActualBytesOrig(lvStats[1]);
		lvPrefs.setActualBytesFinal(lvStats[2]);
		
		// A failed save is only logged. The stats stay in memory and the method still returns
		// true.
		if (!BJSettingsDB.saveToDisk())
		{
			BJLogger.addLine("Preferences could not be saved to disk in goodByeRecalcStats().");
		}		
	} 
	catch (Exception e) 
	{
		BJLogger.addException(e, "Exception caught in goodByeRecalcStats()");
		ivPossibleConnErrors = true;
		return false;
	}
	return true;
}
}
