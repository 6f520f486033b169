package com.bj5.sess.backend;

import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.core.commdb.CGIUtil;
import com.bj5.localsettings.BJdbPrefs;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BJBackEndController implements BJBJCommLostObserver {

	private BJSyncServerInfo ivSyncInfo = null;
	private BJdbPrefs ivPrefsRec = null;
	private BJProtocolInterface ivSyncServer;
	private BJNetThreadObserver ivNetObsrvr;

	private int ivActionType;
	private boolean forcePassphraseTest;


	private BJBEPricePlan ivPricePlan = null;
	
	private BJHttpPOSTer ivHttper;
	
	private boolean ivPossibleConnErrors = false;

	/**
	 * Closes out the session with the server.
	 */
	private boolean goodByeCloseSession() {
		
		forcePassphraseTest = false;
		
		if (ivHttper == null) {
			BJLogger.addLine("Null HTTPer encountered in goodByeCloseSession().");
			ivPossibleConnErrors = true;
			return false;
		}
		
		if (ivSyncServer == null) {
			BJLogger.addLine("Null ivSyncServer in goodByeCloseSession().");
			ivPossibleConnErrors = true;
			return false;
		}

		ivNetObsrvr.prepareForProgress(true, "Closing Session");
		
		String[][] lvParamArray = goodBye_ParamArray();
		
		goodbyeLogResults(lvParamArray);
		
		String[] lvRespArray = null;
		
		// Four close queries: support tool or not, crossed with whether a price plan exists. A
		// null price plan selects the after-abort variant and the short parameter list.
		if (isSupportTool()) {
			if (ivPricePlan == null) {
				lvRespArray = ivHttper.doPost("v5-09sessCloseAftAbortST.qry", lvParamArray); 
			} else {
				lvRespArray = ivHttper.doPost("v5-08sessCloseST.qry", lvParamArray); 
			}
		} else {
			if (ivPricePlan == null) {
				lvRespArray = ivHttper.doPost("v5-09sessCloseAftAbort.qry", lvParamArray); 
			} else {
				lvRespArray = ivHttper.doPost("v5-08sessClose50013.qry", lvParamArray);
			}
			
		}
		if (lvRespArray == null) {
			BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in goodByeCloseSession()");
			ivPossibleConnErrors = true;
			return false;
		}

		CGIUtil.logResponse("CGI", lvRespArray, "goodByeCloseSession()");

		// Element 0 is the status word and element 1 is read only after an "OK" status. Any other
		// status counts as a connection error.
		if (lvRespArray[0].equals("OK")) {
			forcePassphraseTest = ConfirmPassphrase.getBoolean(lvRespArray[1], ivActionType);
			BJLogger.addTrace("CGI", "response ConfirmPassphrase: " + lvRespArray[1] + " -> forcePassphraseTest " + forcePassphraseTest);
			return true;
			
		} else {
			BJLogger.addLine("Unknown Response error in goodByeCloseSession(): " + lvRespArray[0]);
			ivPossibleConnErrors = true;
			return false;
		}
	}
	
	private String[][] goodBye_ParamArray() {
		
		// With no price plan only the five identity and selection keys are sent, matching the
		// after-abort queries.
		if (ivPricePlan == null) {
			String[][] lvParamArray = {
				{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
				{"Syc", String.valueOf(ivPrefsRec.getSyncCode())},
				{"Sid", String.valueOf(ivSyncInfo.getDBSessionID())},
				{"Fts", utilTimeStampAsString()},
				{"Gslct", String.valueOf(ivPrefsRec.getStrgSlctd())}	
			};
			return lvParamArray;
		}
		
		// Both "Btr" and "Slm" are derived values. "Btr" is the month's stored total plus this
		// session, e.g. 1000 + 250 sends "1250". "Slm" packs the two limit flags: user only gives
		// "1", account only "2", both "3", neither "0".
		String[][] lvParamArray = {
			{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
			{"Syc", String.valueOf(ivPrefsRec.getSyncCode())},
			{"Vrfy", computeVrfyStatusForCGI()},
			{"Bsd", String.valueOf(ivPrefsRec.getActualBytesFinal())},
			{"Bog", String.valueOf(ivPrefsRec.getActualBytesOrig())},
			{"Ulm", ivPricePlan.getDidHitUserLimit() ? "1" : "0"},
			{"Alm", ivPricePlan.getDidHitAcctLimit() ? "1" : "0"},
			{"Fsd", String.valueOf(ivPrefsRec.getActualNumFiles())},
			{"Btr", String.valueOf(ivSyncInfo.getDBBytesTrnsfrThisMnth() + ivSyncInfo.getSessBytesTrnsfr())},
			{"Sid", String.valueOf(ivSyncInfo.getDBSessionID())},
			{"Slm", (ivPricePlan.getDidHitUserLimit() ? (ivPricePlan.getDidHitAcctLimit() ? "3" : "1") : (ivPricePlan.getDidHitAcctLimit() ? "2" : "0"))},
			{"Fts", utilTimeStampAsString()},
			{"Str", String.valueOf(ivSyncInfo.getSessBytesTrnsfr())},
			{"Org", String.valueOf(ivSyncInfo.getSessBytesOrig())},
			{"Nfg", String.valueOf(ivSyncInfo.getSessNumFilesGood())},
			{"Nfe", String.valueOf(ivSyncInfo.getSessNumFilesError())},
			{"Nfrd", String.valueOf(ivSyncInfo.getSessNumFilesRevDlts())},
			{"Nfdi", String.valueOf(ivSyncInfo.getSessNumFilesDltImmed())},
			{"Nfdd", String.valueOf(ivSyncInfo.getSessNumFilesDltDates())},
			{"Gslct", String.valueOf(ivPrefsRec.getStrgSlctd())},
			{"SlctFls", String.valueOf(ivPrefsRec.getSlctdNumFiles())},
			{"MsCnfg", ivPricePlan.getDoSendMisCnfgToSrvr() ? "1" : "0"}
		};
		
		return lvParamArray;
	}
	
	
	private void goodbyeLogResults(String[][] paramPairs) {
		// Values are logged only when tracing is on and "log.session.results" names their keys,
		// comma separated. An empty setting logs nothing.
		if (BJLogger.willTrace(null)) {
			String str = BJConfig.getString("log.session.results", "");
			Set<String> setToLog = Conversions.asSet(str, ",");
			if (setToLog.size() == 0) {return;}
			
			// Keys not named in the setting are skipped, so the order of the logged lines follows
			// the parameter array, not the setting.
			for (int i=0; i < paramPairs.length; i++) {
				String name = paramPairs[i][0];
				if (setToLog.contains(name)) {
					BJLogger.addLine("..at end: " + name + " = " + paramPairs[i][1]);
				}
			}
		}
	}
	
	private void goodByeDisconnectFromSyncServer() {
		if (ivSyncServer != null) {
			ivSyncServer.disconnect(true);
		}
	}

	/**
	 * Asks the server to send the confirmation email.
	 *   INPUT:  Usr, Syc, Sid           
	 *         , EmlToAddr, EmlBody, EmlHasErrs, EmlSetName
	 */
	public void byeByeSendConfirmationEmail(String pToAddrs, String pBody, boolean pHasErrs, String pSetName) {
		if (ivHttper == null) {
			BJLogger.addLine("Null HTTPer encountered in byeByeSendConfirmationEmail().");
			ivPossibleConnErrors = true;
			return;
		}
		String[][] lvParamArray = {
			{"Usr", String.valueOf(ivSyncInfo.getDBUserID())},
			{"Syc", String.valueOf(ivPrefsRec.getSyncCode())},
			{"Sid", String.valueOf(ivSyncInfo.getDBSessionID())},
			{"EmlToAddr", pToAddrs},
			{"EmlBody", pBody},
			{"EmlHasErrs", pHasErrs ? "1" : "0"},
			{"EmlSetName", pSetName}
		};
		
		String[] lvRespArray = ivHttper.doPost("v5-10ConfEmail.qry", lvParamArray);
		if (lvRespArray == null) {
			BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in byeByeSendConfirmationEmail()");
			ivPossibleConnErrors = true;
			return;
		}

		if (lvRespArray[0].equals("OK")) {
			return;

		} else {
			BJLogger.addLine("Unknown Response error in SendConfirmationEmail(): " + lvRespArray[0]);
			ivPossibleConnErrors = true;
		}
	}
	
	
	/**
	 * buDBCompressCatalog() zips the Catalog files from the given folder
	 *         into one zip file.
	 */	
    private boolean buDBCompressCatalog(File pCmprssdFile, File pSrcFolder) {
      boolean lvToReturn = true;
      
      File lvDataLive = new File(pSrcFolder, "Catalog.data"); 
      File lvScrptLive = new File(pSrcFolder, "Catalog.script");
      File lvPropLive = new File(pSrcFolder, "Catalog.properties");
      FileOutputStream lvOutFileStrm = null;
      ZipOutputStream lvZipOut = null;
      
      try {
        lvOutFileStrm = new FileOutputStream(pCmprssdFile);
        lvZipOut = new ZipOutputStream(lvOutFileStrm);

        // Each entry must be opened before its file is written, because compressFileIntoArchive
        // writes into whatever entry is current.
        try {
          ZipEntry lvEntry = new ZipEntry("Catalog.data");
          lvZipOut.putNextEntry(lvEntry); 
        } catch (IOException ioe2) {
          BJLogger.addLine("Error:  buDBCompressCatalog(2) couldn't create output: " + ioe2.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }
        
        if (!compressFileIntoArchive(lvDataLive, lvZipOut)) {
          BJLogger.addLine("Could not prepare local data for synchronization.");
          ivPossibleConnErrors = true;
          return false;
        }
 
        try {
          ZipEntry lvEntry = new ZipEntry("Catalog.script");
          lvZipOut.putNextEntry(lvEntry); 
        } catch (IOException ioe3) {
          BJLogger.addLine("Error:  buDBCompressCatalog(3) couldn't create output: " + ioe3.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }
       
        if (!compressFileIntoArchive(lvScrptLive, lvZipOut)) {  
          BJLogger.addLine("Could not prepare local script for synchronization.");
          ivPossibleConnErrors = true;
          return false;
        }

        try {
          ZipEntry lvEntry = new ZipEntry("Catalog.properties");
          lvZipOut.putNextEntry(lvEntry); 
        } catch (IOException ioe4) {
          BJLogger.addLine("Error:  buDBCompressCatalog(4) couldn't create output: " + ioe4.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }
         
        if (!compressFileIntoArchive(lvPropLive, lvZipOut)) { 
          BJLogger.addLine("Could not prepare local properties for synchronization.");
          ivPossibleConnErrors = true;
          return false;
        }
      
      } catch (IOException ioe) {
        BJLogger.addLine("Error:  buDBCompressCatalog(1) couldn't create output: " + ioe.getMessage());
        lvToReturn = false;
        ivPossibleConnErrors = true;
        
      } finally {
          try {
            // The zip stream is closed before the file stream so the archive's closing records
            // reach the file. A failure here turns an otherwise good result into false.
            lvZipOut.close();
            lvOutFileStrm.close();
          } catch (Exception ioe5) {
            BJLogger.addLine("Error:  buDBCompressCatalog(5) couldn't close output: " + ioe5.getMessage());
            lvToReturn = false;            
            ivPossibleConnErrors = true;
          }
      }

      return lvToReturn;
    }
    
    
    /**
     * Writes the contents of the source file into the current entry of the archive.
     */
    private boolean compressFileIntoArchive(File pSrcFile, ZipOutputStream pZipOut) {
      boolean lvToReturn = true;
      FileInputStream lvInFileStrm = null;
      
      int sChunk=32768;                      //--- This is the internal size of the 
      byte[] buffer = new byte[sChunk];      //    buffer for I/O of file data.
      
      try {
        lvInFileStrm = new FileInputStream(pSrcFile);

        int length;
        // A read may return fewer bytes than the buffer, so only "length" bytes are written each
        // pass. The value -1 marks end of file.
        while ((length = lvInFileStrm.read(buffer, 0, sChunk)) != -1){
          pZipOut.write(buffer, 0, length);
        } 
      } catch (IOException ioe) {
        BJLogger.addLine("Error:  compressFileIntoArchive() couldn't create output: " + ioe.getMessage());
        lvToReturn = false;
        ivPossibleConnErrors = true;
      } finally {
        try {
          if (lvInFileStrm != null) {
            lvInFileStrm.close();
          }

        } catch (IOException ioe2) {
          BJLogger.addLine("Error:  compressFileIntoArchive() couldn't close source: " + ioe2.getMessage());
          lvToReturn = false;
          ivPossibleConnErrors = true;
        }
      }
    
      return lvToReturn;
    }
 
    
    /**
     * buDBCompressFile() compresses the original file into a GZip file.
     */    
    private boolean buDBCompressFile(File pOrigFile, File pNewFile) {
        boolean lvToReturn = true;
        
        FileInputStream lvInFileStrm = null;
        FileOutputStream lvOutFileStrm = null;
        GZIPOutputStream lvZipOut;
        
        int sChunk=32768;          //---- This is the internal size of the buffer for compression.
        byte[] buffer = new byte[sChunk];
        
        try {
        	lvInFileStrm = new FileInputStream(pOrigFile);
            lvOutFileStrm = new FileOutputStream(pNewFile);
            // The streams are opened in one block, so a failure while opening any of them returns
            // before anything is read.
            lvZipOut = new GZIPOutputStream(lvOutFileStrm);
        } catch (IOException e) {
            BJLogger.addLine("Error:  buDBCompressFile(1) couldn't create output: ");
            e.printStackTrace(System.out);
            ivPossibleConnErrors = true;
            return false;
        }

        try {
          int length;
          // A read or write failure only marks the result false. The close step below still runs.
          while ((length = lvInFileStrm.read(buffer, 0, sChunk)) != -1){
            lvZipOut.write(buffer, 0, length);
          } 
        } catch (IOException e) {
            lvToReturn = false;
            ivPossibleConnErrors = true;
        } 
        
        try {
          lvInFileStrm.close();
          // Closing the GZIP stream writes the gzip trailer and closes the file stream beneath it,
          // so the output is only complete after this call.
          lvZipOut.close();
        } catch (Exception e) {
          lvToReturn = false;
          ivPossibleConnErrors = true;
        }
        
        return lvToReturn;
    }

  
    private boolean buDBUploadFile(File pFileToTransfer) {
        boolean lvAborted = false; 
        
        if (ivSyncServer == null) {
            BJLogger.addLine("ERROR: null server encountered in buDBUploadFile().");
            ivPossibleConnErrors = true;
            return false;
        }
        
        // The expected length is passed up front, and the same "DBBackups/" path is used later to
        // check the size on the server.
        OutputStream lvOutStrm = ivSyncServer.getUploadStream(syncRoot() + "DBBackups/", pFileToTransfer.getName(), pFileToTransfer.length());
        
        if (lvOutStrm == null) {
            BJLogger.addLine("An error occurred setting up the output stream in buDBUploadFile().  Aborting transfer.");
            ivPossibleConnErrors = true;
            return false;
        }
 
        FileInputStream lvOrigFileIn = null;
        int length = 0;
        int sChunk=4096;
        // The length is captured before the copy so the error log can compare it with the bytes
        // actually sent if the file changed meanwhile.
        long lvTempOrigLength = pFileToTransfer.length();
        long lvTempLenCounter = 0;
        byte[] buffer = new byte[sChunk];
        
        try {
            lvOrigFileIn = new FileInputStream(pFileToTransfer);
            
           while ((length = lvOrigFileIn.read(buffer, 0, sChunk)) != -1){
               lvOutStrm.write(buffer, 0, length);
               lvTempLenCounter = lvTempLenCounter + length;
           } 
        } catch (IOException e) {
        	BJLogger.addLine("Error: IOException in buDBUploadFile() for " + pFileToTransfer.getName() + ".  Reason:  " + e.getMessage());
            lvAborted = true;
            ivPossibleConnErrors = true;
        }
 
        try {
            if (lvOrigFileIn != null) {
                lvOrigFileIn.close();
            }
        } catch (IOException e) {
        	BJLogger.addLine("Error: IOException closing stream in buDBUploadFile() for " + pFileToTransfer.getName() + ".  Reason:  " + e.getMessage());
            lvAborted = true;
            ivPossibleConnErrors = true;
        }
        
       // the upload stream is closed on every path; its result only counts when nothing failed before
       if (!lvAborted) {      
           lvAborted = !ivSyncServer.closeUploadStream(lvOutStrm);
       } else {
           ivSyncServer.closeUploadStream(lvOutStrm);
       }

       if (!lvAborted) { 
            // Success requires the server's size to equal the local file length, even when every
            // write and close reported no error.
            long lvSize = ivSyncServer.getFileSize(syncRoot() + "DBBackups/", pFileToTransfer.getName()); 
            if (lvSize != pFileToTransfer.length()) {
                BJLogger.addLine("Error in buDBUploadFile().  Size on server (" + lvSize +
                                 ") doesn't match orig (" + pFileToTransfer.length() + 
                                 ").  OutputStream wrote " + lvTempLenCounter +
                                 " bytes and the length before the loop was " + lvTempOrigLength +
                                 " bytes.");
                lvAborted = true;
                ivPossibleConnErrors = true;
            }
        }
        return !lvAborted;
    }
    
 
    private boolean buDBPrepForNewBU(boolean pSpecialRebuildConversion) {
    
        if (ivNetObsrvr != null) {
        	ivNetObsrvr.prepareForProgress(false, "Synchronization Clean-up");
           ivNetObsrvr.setStatus("Synchronization Clean-up", 0.25);
        }
    
        if (ivNetObsrvr != null) {
           ivNetObsrvr.setStatus("Synchronization Clean-up", 0.5);   
        }
       

        /*
         *  If DBLogs/ exists, the old DBLogsOld/ is deleted and DBLogs/ is renamed to DBLogsOld/.
         *  Otherwise DBLogsOld/ is expected to exist and is created if it doesn't.
         *  Last command result: 0 = OK, 2 = file not found.
         */
        if (ivSyncServer.doesDirectoryExist(syncRoot() + "DBLogs/")) {
            // A directory test alone is not trusted. Its last command result must agree (0 for
            // present), or the server state is unknown and the step stops.
            if (ivSyncServer.getLastCmdResult() != 0) {
                BJLogger.addLine("ivSyncServer.doesFileExist() in buDBPrepForNewBU() reported true but didn't report OK condition: DBLogs/");
                ivPossibleConnErrors = true;
                return false;
            } else {
                // The old DBLogsOld/ is removed before the rename so the target name is free.
                if (!buDBDeleteDBLogsOld()) {
                    ivPossibleConnErrors = true;
                    return false;
                }
                if (!ivSyncServer.renameDirectory(syncRoot() + "DBLogs/",
                                                                    syncRoot() + "DBLogsOld/")) {
            				BJLogger.addLine("Could not rename directory from DBLogs/ to DBLogsOld/");
                    ivPossibleConnErrors = true;
            				return false;
                }
            }
        } else {
            // Reporting "absent" is only believed when the result is 2. Any other code means the
            // check itself failed.
            if (ivSyncServer.getLastCmdResult() != 2) {
                BJLogger.addLine("ivSyncServer.doesFileExist() in buDBPrepForNewBU() reported false but didn't report FileNotFound condition: DBLogs/");
                ivPossibleConnErrors = true;
                return false;
    
            } else {
                // get this far if /DBLogs/ doesn't exist    
                

                if (!ivSyncServer.doesDirectoryExist(syncRoot() + "DBLogsOld/")) {
                    if (ivSyncServer.getLastCmdResult() != 2) {
                        BJLogger.addLine("ivSyncServer.doesDirectoryExist() in buDBPrepForNewBU() reported false but didn't report FileNotFound condition: DBLogsOld/");
                        ivPossibleConnErrors = true;
                        return false;
                          
                    } else {
                        // The state with neither directory present is repaired by creating
                        // DBLogsOld/, so later steps can rely on it existing.
                        BJLogger.addLine("DBLogs/ doesn't exist so the assumption is that it was previously renamed to DBLogsOld/.  However, DBLogsOld/ doesn't exist either.  For safety I am creating a new DBLogsOld/ directory.");
                        if (!ivSyncServer.createDirectory(syncRoot() + "DBLogsOld/")) {
                            BJLogger.addLine("buDBPrepForNewBU() could not create directory: DBLogsOld/");
                            ivPossibleConnErrors = true;
                            return false;
                        }
                    }
                }
            }
        }
        
        if (ivNetObsrvr != null) {
           ivNetObsrvr.setStatus("Synchronization Clean-up", 0.75);
        }
      
        // The rebuild conversion and the regular path use different movers. Either failing aborts
        // the clean-up before the status reaches 1.0.
        if (pSpecialRebuildConversion) {
            if (!buDBMover()) {
                ivPossibleConnErrors = true;
                return false;
            }
            
        } else {  // regular
            if (!buDBMover173()) {
                ivPossibleConnErrors = true;
                return false;
            }
        }
        
        if (ivNetObsrvr != null) {
           ivNetObsrvr.setStatus("Synchronization Clean-up", 1.0);
        }
        
        return true;
    }
   
}
