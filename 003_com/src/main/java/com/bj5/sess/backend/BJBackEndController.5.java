package com.bj5.sess.backend;

import com.bj5.core.BJLogger;
import com.bj5.core.CoreException;
import com.bj5.core.commdb.BJHttpPOSTer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class BJBackEndController
implements BJBJCommLostObserver {

  private int ivActionType;
  private String ivActionOrigin = "";
  private String ivSessionName;
  private BJHttpPOSTer ivHttper;



  private BJSyncServerInfo ivSyncInfo = null;

  private BJProtocolInterface ivSyncServer;

  private BJNetThreadObserver ivNetObsrvr;

  private int ivThisSyncCode;


  private boolean ivDisplayDialogs;

  private boolean ivUserStopped = false;

  private SimpleDateFormat ivDBTimeStampFrmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

  //FSRC fields
  private BJProtocolInterface ivFSSrvrPrtcl;
  private BJFSRCNEWInfo ivFSRCNEWInfo = null;
  private int ivFSRCNEWCountFiles = 0;
  /**
   * Directory numbering starts at 1, so the first session directory ends in "_1".
   */
  private int ivFSRCNEWCountDirs = 1;
  private String ivFSRCCurrSessDirPrefix;
  private String ivFSRCCurrSessDirName = null;

  private boolean ivPossibleConnErrors = false;
  private volatile boolean allowExceptions;

  /**
   * Deletes the files in the remote DBLogsOld folder and then the folder itself.
   * If the folder cannot be deleted, it is renamed instead.  A missing folder is not an error.
   */
  private boolean buDBDeleteDBLogsOld() {
    if (ivSyncServer == null) {
      BJLogger.addLine("Null ivSyncServer in buDBDeleteDBLogsOld().");
      ivPossibleConnErrors = true;
      return false;
    }

    //first check if the dir exists
    String lvRemoteDir = syncRoot() + "DBLogsOld/";
    if (!ivSyncServer.doesDirectoryExist(lvRemoteDir)) {
      // A result code of 2 is the only case treated as file-not-found, so a missing DBLogsOld
      // folder counts as success; any other false result is treated as a connection problem.
      if (ivSyncServer.getLastCmdResult() == 2) {
        return true; //not an error
      }
      BJLogger.addLine("ivSyncServer.doesDirectoryExist() in buDBDeleteDBLogsOld() reported false but didn't report FileNotFound condition: DBLogsOld/");
      ivPossibleConnErrors = true;
      return false;
    }

    //at this point, we know the directory actually does exist
    boolean lvContinue = true;


    String[] lvFileNames = ivSyncServer.listDirectoryContents(lvRemoteDir);

    if (lvFileNames != null) {
      // Deletion goes on past a failed or null entry so as many files as possible are removed, but
      // any such entry keeps the directory itself from being removed. A null listing is treated as
      // an empty folder.
      for (int i = 0; i < lvFileNames.length; i++) {
        if (lvFileNames[i] != null) {
          if (!ivSyncServer.deleteFile(lvRemoteDir, lvFileNames[i])) {
            BJLogger.addLine("Could not delete file in buDBDeleteDBLogsOld(): " + lvFileNames[i]);
            lvContinue = false;
          }
        } else {
          lvContinue = false;
        }
      }
    }

    //abort if there were problems deleting files in the previous step
    if (!lvContinue) {
      ivPossibleConnErrors = true;
      return false;
    }

    //remove the directory.  if that fails, try to rename the directory.  if that fails, give up.
    if (!(ivSyncServer.deleteDirectory(lvRemoteDir) ||
      ivSyncServer.renameDirectory(lvRemoteDir,
        lvRemoteDir.substring(0, lvRemoteDir.length()-1) + new Date().getTime() + "/"))) {
      BJLogger.addLine("Could not delete or rename directory:  " + lvRemoteDir);
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /** Moves cat.z to catold.z, catnewGOLD.z to cat.z, scr.gz to scrold.gz, and moves db.gz to dbold.gz
   */
  private boolean buDBMover173() {
    // Each step returns at its first failure, so moves already done are not undone and the backup
    // folder can be left part-way through the sequence.
    if (ivSyncServer == null) {
      BJLogger.addLine("ERROR: null server encountered in buDBMover173().");
      ivPossibleConnErrors = true;
      return false;
    }
    String lvDBBUPath = syncRoot()+"DBBackups/";
    String lvDBLogsOldPath = syncRoot()+"DBLogsOld/";

    //move cat.z to catold.z
    if (ivSyncServer.doesFileExist(lvDBBUPath, "cat.z")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"cat.z", lvDBLogsOldPath+"catold.z")) {
        BJLogger.addLine("Could not move cat.z to catold.z");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != 2) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover173() reported false but didn't report FileNotFound condition: cat.z");
      ivPossibleConnErrors = true;
      return false;
    }

    //catnewGOLD.z -> cat.z
    if (!ivSyncServer.renameFile(lvDBBUPath+"catnewGOLD.z", lvDBBUPath+"cat.z")) {
      BJLogger.addLine("Could not rename catnewGOLD.z to cat.z");
      ivPossibleConnErrors = true;
      return false;
    }

    //move scr.gz to scrold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "scr.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"scr.gz", lvDBLogsOldPath+"scrold.gz")) {
        BJLogger.addLine("Could not move scr.gz to scrold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != 2) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: scr.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    //move db.gz to dbold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "db.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"db.gz", lvDBLogsOldPath+"dbold.gz")) {
        BJLogger.addLine("Could not move db.gz to dbold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != 2) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: db.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /**
   * Moves scr.gz to scrold.gz and scrnewGOLD.gz to scr.gz.  Moves db.gz to dbold.gz
   *  and dbnewGOLD.gz to db.gz.
   */
  private boolean buDBMover() {
    if (ivSyncServer == null) {
      BJLogger.addLine("ERROR: null server encountered in buDBMover().");
      ivPossibleConnErrors = true;
      return false;
    }
    String lvDBBUPath = syncRoot()+"DBBackups/";
    String lvDBLogsOldPath = syncRoot()+"DBLogsOld/";
    //move scr.gz to scrold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "scr.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"scr.gz", lvDBLogsOldPath+"scrold.gz")) {
        BJLogger.addLine("Could not move scr.gz to scrold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != 2) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: scr.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    //scrnewGOLD.gz -> scr.gz
    if (!ivSyncServer.renameFile(lvDBBUPath+"scrnewGOLD.gz", lvDBBUPath+"scr.gz")) {
      // A missing scrnewGOLD.gz (result 2) is tolerated and the move goes on to db.gz, while a
      // missing dbnewGOLD.gz below fails the method.
      if (ivSyncServer.getLastCmdResult() != 2) {
        BJLogger.addLine("Could not rename scrnewGOLD.gz to scr.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    }

    //move db.gz to dbold.gz
    if (ivSyncServer.doesFileExist(lvDBBUPath, "db.gz")) {
      if (!ivSyncServer.moveFile(lvDBBUPath+"db.gz", lvDBLogsOldPath+"dbold.gz")) {
        BJLogger.addLine("Could not move db.gz to dbold.gz");
        ivPossibleConnErrors = true;
        return false;
      }
    } else if (ivSyncServer.getLastCmdResult() != 2) {
      BJLogger.addLine("ivSyncServer.doesFileExist() in buDBMover() reported false but didn't report FileNotFound condition: db.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    //dbnewGOLD.gz -> db.gz
    if (!ivSyncServer.renameFile(lvDBBUPath+"dbnewGOLD.gz", lvDBBUPath+"db.gz")) {
      BJLogger.addLine("Could not rename dbnewGOLD.gz to db.gz");
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /**
   * Reads until EOF, sticking the results in a string with carriage returns and
   *  line feeds left out.  The stream is not closed in this method.
   */
  private String utilReadStreamToString(InputStream pStream) {
    if (pStream == null) {
      return null;
    }
    StringBuffer lvBuffer = new StringBuffer();
    // The reader uses the platform default charset. Carriage returns and line feeds are dropped,
    // so the lines are joined together with no separator.
    InputStreamReader lvISR = new InputStreamReader(pStream);

    try {
      int lvCharInt; //yes, it's an int, not a char
      while ((lvCharInt=lvISR.read()) != -1) {
        if (lvCharInt != '\r' && lvCharInt != '\n') {
          lvBuffer.append((char)lvCharInt);
        }
      }
    } catch (IOException ioe) {
      BJLogger.addLine("IOException in utilReadStreamToString(): " + ioe.getMessage());
      ivPossibleConnErrors = true;
      return null;
    }

    return lvBuffer.toString();
  }

  private String utilTimeStampAsString() {
    return ivDBTimeStampFrmt.format(new Date());
  }

  public void setActionOrigin(String str) {
    // Null and empty input both become "", so ivActionOrigin is never null after this call.
    if (str == null || str.length() == 0) {
      ivActionOrigin = "";
    } else {
      ivActionOrigin = str;
    }
  }

  private String utilSessionName() {
		boolean isSupportTool = isSupportTool();
    String lvPrefix = isSupportTool ? "ST5 " : "OSX ";
    String lvDesc = "";
    switch (ivActionType) {
    case 0:
      lvDesc = "Prvw-"; break;
    case 1:
      lvDesc = "Bkup-"; break;
    case 2:
      lvDesc = "Recovery"; break;
    case 3:
      lvDesc = "Set Delete Date"; break;
    case 4:
      lvDesc = "Delete Immediately"; break;
    case 5:
			if (isSupportTool) {
				lvDesc = "Rebuild List";
			} else {
				String origin = "SetupAsst";
				// An empty origin falls back to "SetupAsst".
				if (ivActionOrigin != null && ivActionOrigin.length() > 0) {
					origin = ivActionOrigin;
				}
				lvDesc = "SyncFileHist-" + origin;
			}
      break;
    case 6:
      lvDesc = "Verify All"; break;
    default:
      // An unknown action type leaves both prefix and description empty, so the name is just
      // ivSessionName. Example: action 1 outside the support tool with session "X" gives "OSX
      // Bkup-X".
      lvPrefix = "";
    }

    BJLogger.addTrace("sessname", "'" + lvPrefix + lvDesc + ivSessionName + "'");
    return lvPrefix + lvDesc + ivSessionName;
  }

  private void utilCaughtException(Throwable e, boolean stackTrace, String alertTitle, String summary)
  throws CoreException {

    if (stackTrace) {
      BJLogger.addFullException(e, summary);
    } else {
      BJLogger.addBriefException(e, summary);
    }

    String message = e.getLocalizedMessage();
    // A throwable with no message falls back to its toString in parentheses, so the alert text is
    // never "null".
    if (message == null) {
      message = "(" + e + ")";
    }

    message = summary + "\n" + plainClassNameOf(e) + ": " + message;
    // The exception was already logged above, so logging is turned off here and the message is
    // always shown.
    utilCoreErrorHandler(alertTitle, message, true, false);
  }
  
  public static String plainClassNameOf(final Object o) {
    // Replacing dots with the separator lets File.getName remove the package, e.g.
    // "java.io.IOException" becomes "IOException".
    String className = o.getClass().getName().replace('.', File.separatorChar);
    return new File(className).getName();
  }

  /**
   * Handles errors that should be displayed but don't stop execution.
   * Unless the user has stopped, the message is optionally logged and shown
   * when dialogs are enabled or display is forced.
   */
  private void utilAlertErrorHandler(String pAlertTitle, String pAlertMsg, boolean pAlwaysDisplay, boolean addToLog) {
    // The connection-error flag is set even when the user has stopped and nothing is shown.
    ivPossibleConnErrors = true;

    try {
      if (!ivUserStopped) {
        if (addToLog)
          BJLogger.addLine(pAlertMsg);

        if (ivDisplayDialogs || pAlwaysDisplay) {
          runCriticalAlert(pAlertTitle, pAlertMsg, null, null, null);
        }
      }
    } catch (Exception e) {
      BJLogger.addLine("Exception in utilBasicErrorHandler(): " + e.getMessage());
      ivPossibleConnErrors = true;
    }
  }

  private void utilCoreErrorHandler(String alertTitle, String alertMsg, boolean alwaysShow)
  throws CoreException {
    utilCoreErrorHandler(alertTitle, alertMsg, alwaysShow, true);
  }

  /**
   * Handles errors that are probably unrecoverable.  Nothing is done once the user
   * has stopped; otherwise the error is thrown as a CoreException when exceptions
   * are allowed, or passed on to the alert handler when they are not.
   */
  private void utilCoreErrorHandler(String alertTitle, String alertMsg, boolean alwaysShow, boolean logIt)
  throws CoreException {
    ivPossibleConnErrors = true;

    // Once the user has stopped, errors are neither logged, shown nor thrown, and callers just see
    // their own false return.
    if (ivUserStopped)
      return;

    // With exceptions allowed the message is thrown and not shown here; otherwise it goes to the
    // alert handler, which may show it.
    if (allowExceptions) {
      if (logIt)
        BJLogger.addLine(alertMsg);

      throw new CoreException(alertTitle, alertMsg, false);
    } else
      utilAlertErrorHandler(alertTitle, alertMsg, alwaysShow, logIt);
  }

  /**
   * Retrieves the FSRC New server info, connects to the server and sets up the
   * File Storage session directory.  The connection is shut down if the
   * directory setup fails.
   */
  private boolean fsFSRCNEWConfirm()
  throws CoreException {
    // A true result from prepareForProgress means the user cancelled, so the run is marked as
    // stopped rather than failed.
    if (ivNetObsrvr.prepareForProgress(true, "Preparing for Transfers")) {
      ivUserStopped = true;
      return false;
    }

    if (!fsFSRCNEWGetInfo()) {
      utilCoreErrorHandler("Transfer Error", "Could not retrieve File Storage server info.", false);
      return false;
    }

    //Start Session Directory Code
    if (!fsGetFSRCNEWConnect()) {
      utilCoreErrorHandler("Transfer Error", "Could not connect to File Storage server.", true);
      return false;
    }

    if (!fsGetFSRCNEWSessionDir()) {
      try {
        utilCoreErrorHandler("Transfer Error", "Could not set up session directory on File Storage server.", true);
        return false;
      } finally {
        // The finally block disconnects even when the error handler throws a CoreException.
        fsFSRCNEWGoodBye();
      }
    }

    //if we're here, directory setup succeeded
    return true;
  }

  private boolean fsFSRCNEWGetInfo() {
    if (ivHttper == null) {
      BJLogger.addLine("Null HTTPer encountered in fsFSRCNEWGetInfo().");
      ivPossibleConnErrors = true;
      return false;
    }

    //send query to the server
    String[][] lvParamArray = new String[0][0];

    // Only an unrecognised status is retried. A null response or a bad OK response returns at
    // once, and when allSystemsWaitForReconnect gives up the run counts as stopped by the user.
    do {
      String[] lvRespArray = ivHttper.doPost("v5-05getFSRCNew.qry", lvParamArray);

      if (lvRespArray == null) {
        BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in fsFSRCNEWGetInfo()");
        ivPossibleConnErrors = true;
        return false;

      } else if (lvRespArray[0].equals("OK")) {
        try {
          // The OK response layout is: index 0 status, 1 to 5 and 8 host info, 6 session date, 7
          // minutes until expiry. A short array or a non-numeric expiry ends up in the catch below
          // and returns false.
          BJHostInfo hostInfo = createHostInfo(lvRespArray[1], lvRespArray[2], lvRespArray[3],
            lvRespArray[4], lvRespArray[5], lvRespArray[8]);

          if (!hostInfo.isValidProtocol()) {
            BJLogger.addLine("Server returned unknown protocol in fsFSRCNEWGetInfo(): " + hostInfo.getProtocolName());
            ivPossibleConnErrors = true;
            return false;
          }

          String lvSessDate = lvRespArray[6];
          int lvMinutesTillExpire = Integer.valueOf(lvRespArray[7]).intValue();

          ivFSRCNEWInfo = new BJFSRCNEWInfo(hostInfo, lvSessDate, lvMinutesTillExpire);
          return true;

        } catch (Exception e) {
          BJLogger.addLine("DB_ERROR Response error in fsFSRCNEWGetInfo()" + e.getMessage());
          ivPossibleConnErrors = true;
          return false;
        }


      } else {
        BJLogger.addLine("Unknown Response error in fsFSRCNEWGetInfo(): " + lvRespArray[0]);
        ivPossibleConnErrors = true;
      }
    } while (allSystemsWaitForReconnect(10, "Lost remote connection."));

    ivUserStopped = true;
    return false;
  }

  /**
   * Establishes a connection to the File Storage Server or any other file storage
   * service whose information is stored in the ivFSRCNEWInfo object.
   */
  private boolean fsGetFSRCNEWConnect() {
    // Any earlier File Storage connection is closed first. ivFSRCNEWInfo must already have been
    // set by fsFSRCNEWGetInfo.
    fsFSRCNEWGoodBye();


    BJHostInfo hostInfo = ivFSRCNEWInfo.getHostInfo();
    ivFSSrvrPrtcl = createProtocol(hostInfo);
    if (ivFSSrvrPrtcl == null) {
      BJLogger.addLine("Unknown protocol during connection attempt to FileStorage Server: " + hostInfo.getProtocolName());
      ivPossibleConnErrors = true;
      return false;
    }

    if (!ivFSSrvrPrtcl.connect()) {
      BJLogger.addLine("Could not establish connection to FileStorage Server.");
      //must set to null
      ivFSSrvrPrtcl = null;
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }


  /**
   * Gets the current session directory if it can still be used, assigns a new
   * session dir if needed (based on number of files already in session dir),
   * and creates it on the server when it is new.
   */
  private boolean fsGetFSRCNEWSessionDir() {

    //if the ivFSRCNEWInfo has expired, get new info
    if (ivFSRCNEWInfo.hasExpired()) {
      BJLogger.addLine("Session Directory has expired.");
      ivFSRCCurrSessDirPrefix = null;
      ivFSRCCurrSessDirName = null;

      if (!fsFSRCNEWGetInfo()) {
        BJLogger.addLine("Could not retrieve File Storage server info in fsGetFSRCNEWSessionDir().");
        ivPossibleConnErrors = true;
        return false;
      }
    }

    //figure out session dir prefix that will work with current info
    //format:    SessDate_UserID_SyncCode_Count      e.g.: 20031108_77_50_2
    if (ivFSRCCurrSessDirPrefix == null) {
      ivFSRCCurrSessDirPrefix = fsSessionDirPrefix();
    }

    //if there are too many files already, up the counter
    if (ivFSRCNEWCountFiles >= 500) {
      ivFSRCNEWCountDirs++;
      ivFSRCNEWCountFiles = 0;
    }

    //create a new ivFSRCCurrSessDirName if needed
    String lvNewSessDirName = ivFSRCCurrSessDirPrefix + ivFSRCNEWCountDirs;
    
    boolean lvCreateNewDir = false;
    if (ivFSRCCurrSessDirName == null || !ivFSRCCurrSessDirName.equals(lvNewSessDirName)) {
      lvCreateNewDir = true;
      ivFSRCCurrSessDirName = lvNewSessDirName;
    }

    //create a new directory if needed
    if (lvCreateNewDir && !ivFSSrvrPrtcl.createDirectory(filesRoot() + "FileStorage/" + ivFSRCCurrSessDirName)) {
      BJLogger.addLine("Could not create session directory: " + ivFSRCCurrSessDirName);

      // Clearing both fields makes the next call rebuild the prefix and try the create again,
      // instead of assuming the directory exists.
      ivFSRCCurrSessDirPrefix = null;
      ivFSRCCurrSessDirName = null;
      ivPossibleConnErrors = true;
      return false;
    }

    return true;
  }

  /**
   * ivFSRCNEWInfo and ivSyncInfo must both be set before this is called.
   */
  private String fsSessionDirPrefix() {
    return ivFSRCNEWInfo.getSessDateStr() + "_" + ivSyncInfo.getDBUserID() + "_" + ivThisSyncCode + "_";
  }

  public int[] fsSessionDirParts(String sessionDirName) throws NumberFormatException {
    if (sessionDirName == null) {
      throw new NumberFormatException("A sessionDir must not be null");
    }
    // sessionDir:  20031108_77_50_2
    StringTokenizer splitter = new StringTokenizer(sessionDirName, "_");

    // StringTokenizer skips empty tokens, so doubled or leading underscores are not counted.
    // Example: "20031108_77_50_2" gives {20031108, 77, 50, 2}.
    if (splitter.countTokens() != 4) {
      throw new NumberFormatException("A sessionDir must be 4 numbers separated by '_', not: " + sessionDirName);
    }

    int[] results = new int[4];

    String datecode = splitter.nextToken();
    // Only the length of the first part is checked; its digits are not checked as a date.
    if (datecode.length() != 8) {
      throw new NumberFormatException("A sessionDir datecode must be 8 digits: " + sessionDirName);
    }
    results[0] = fsSessionNumber(datecode);

    results[1] = fsSessionNumber(splitter.nextToken());
    results[2] = fsSessionNumber(splitter.nextToken());
    results[3] = fsSessionNumber(splitter.nextToken());

    return results;
  }

  private int fsSessionNumber(String num) throws NumberFormatException {
    int value = Integer.parseInt(num);
    // Zero and negative values are rejected; parseInt throws its own NumberFormatException for
    // text that is not a number.
    if (value <= 0) {
      throw new NumberFormatException("sessionDirName must not contain " + value);
    }
    return value;
  }

  private void fsFSRCNEWGoodBye() {
    if (ivFSSrvrPrtcl != null) {
      ivFSSrvrPrtcl.disconnect(true);
    }
  }


  /**
   * Downloads a file from the File Storage server, providing transfer status updates and responding
   *  to the trnObsrvr's call to cancel as needed.
   * @param pTrnObsrvr Observer for handling updates.
   * @param pSessDir Session directory to download the file from.
   * @param pFileToTransfer The local File to download into.
   * @param pFileSize The size in bytes.
   * @return "OK" on success, "ABORT" if the transfer could not be started, or null on cancel or failure.
   */
  public String fsRcvrFileControl(BJNetThreadObserver pTrnObsrvr, String pSessDir, File pFileToTransfer, long pFileSize) {
    BJLogger.addTrace("recover.files", "name: " + pFileToTransfer.getName() + ", len:" + pFileSize);
    
    if (pTrnObsrvr == null) {
      BJLogger.addLine("Null pTrnObsrvr in fsRcvrFileControl().");
      ivPossibleConnErrors = true;
      // "ABORT" means the transfer never started; null means it was cancelled or failed after it
      // started.
      return "ABORT";
    }

    if (pTrnObsrvr.prepareForProgress(false, "")) {
      //the user has canceled
      return null;
    }

    if (!fsFSRCswitchDirIfReqd(pSessDir, false)) {
      ivPossibleConnErrors = true;

      return "ABORT";
    }

    //try to grab file from remote server
    InputStream lvInStrm = null;
    while (lvInStrm == null) {
      // The remote file name is the local file's name; the session directory is relative to the
      // FileStorage folder under filesRoot().
      lvInStrm = ivFSSrvrPrtcl.getDownloadStream(filesRoot() + "FileStorage/" + pSessDir,
        pFileToTransfer.getName());

      if (lvInStrm == null) {
        //could not get an input stream
        ivPossibleConnErrors = true;

        return null;
      }
    }

    //we have the remote file stream:  create an output stream for the local file
    long countReceived = 0L;
    FileOutputStream lvOutStrm = null;
    boolean lvAborted = false;


    try {
      lvOutStrm = new FileOutputStream(pFileToTransfer);
      byte[] buffer = new byte[4 * 1024];
      //main transfer loop here
      while (true) {
        int got = lvInStrm.read(buffer);
        if (got < 0) {
          break;  //only way out of loop that is ok
        }
        lvOutStrm.write(buffer, 0, got);
        countReceived += got;
        if (pTrnObsrvr.setStatus("", (double) countReceived / pFileSize)) {
          //canceled here
          lvAborted = true;
          ivFSSrvrPrtcl.abortTransfer();
          break;
        }
      }
    } catch (IOException e) {
      BJLogger.addLine("Transfer IOException:  " + pFileToTransfer.getName() + ". Reason: " + e.getMessage());
      lvAborted = true;
      ivPossibleConnErrors = true;
    }

    //close inStream
    if (!lvAborted) {
      lvAborted = !ivFSSrvrPrtcl.closeDownloadStream(lvInStrm);
    } else {
      ivFSSrvrPrtcl.closeDownloadStream(lvInStrm);
    }


    // Progress is set to 100% even on cancel or failure, so the observer always gets a final
    // update.
    pTrnObsrvr.setStatus("", 1.0);

    //close outStream
    try {
      if (lvOutStrm != null) {
        lvOutStrm.close();
      }
    } catch (IOException e) {
      BJLogger.addLine("Error: IOException closing stream in fsRcvrFileControl() for " + pFileToTransfer.getName() + ".  Reason: " + e.getMessage());
      lvAborted = true;
      ivPossibleConnErrors = true;
    }

    //just in case
    if (!lvAborted && countReceived != pFileSize) {
      BJLogger.addLine("The size of the file transferred (" + countReceived + ") doesn't match the size expected ( " + pFileSize + ").");
      lvAborted = true;
      ivPossibleConnErrors = true;
    }

    if (lvAborted) {
      return null;
    }
    return "OK";
  }
 
}
