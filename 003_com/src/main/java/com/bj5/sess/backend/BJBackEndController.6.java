package com.bj5.sess.backend;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * Talks to the sync server and to a map of file-storage servers keyed by session date.
 * File-storage calls go through ivFSSrvrPrtcl, which is reconnected whenever a session date falls
 * on a different map entry.
 */
public class BJBackEndController implements
    BJBJCommLostObserver {

    private BJHttpPOSTer          ivHttper;
    private BJSyncServerInfo      ivSyncInfo           = null;
    private BJdbPrefs             ivPrefsRec           = null;

    //file storage
    private BJProtocolInterface   ivSyncServer;
    private BJNetThreadObserver   ivNetObsrvr;

    private boolean               ivUserStopped        = false;

    private BJProtocolInterface   ivFSSrvrPrtcl;
    //used only internally by the fs methods

    private BJFSRCMapItem []      ivFSRCMap            = null;
    //for retrieving all files - code that calls must switch...

    private int                   ivFSRCCurrentServer;
    //only used internally

    private int                   ivFSRCVrfyAftDateCode;
    //used: get Date Code from outside function

    private boolean               ivFSRCVrfyPartialOnly= false;

    /**
     * Meaningful only once ivFSRCVrfyDidAttempt is true.
     */
    private int                   ivFSRCVrfyNewStatus;    // this is stateful
    private boolean               ivFSRCVrfyDidAttempt = false;

    /**
     * Set on almost every failure path below and never cleared in this class.
     */
    private boolean               ivPossibleConnErrors = false;

    /**
     * Ends with a slash so session directory names can be appended directly after filesRoot().
     */
    private static final String   bjkFileStorageRoot = "FileStorage/";

    //VERY DANGEROUS
    private boolean               ivDVDRestoreIsActive = false;
    //VERY DANGEROUS
    private String                ivDVDRestoreFTPPrefixSync = "";

    private BJBEPricePlan         ivPricePlan          = null;
    private boolean               ivNewVrsnAvail       = false;
    private String                ivHashOnServer       = null;
    private String                ivHintOnServer       = null;


    public boolean fsDeleteFileOrFolder(boolean pIsFile, String pDirName, String pFileName, boolean pIsFirstAttempt) {

        // prepare data
        if ((pDirName == null) || (pDirName.equals(""))) {
            BJLogger.addLine("Null or Empty directory name passed to fsDeleteFileOrFolder().");
            ivPossibleConnErrors = true;
            return false;
        }

        if (pIsFile) {
            if ((pFileName == null) || (pFileName.equals(""))) {
                BJLogger.addLine("Null or Empty file name passed to fsDeleteFileOrFolder().");
                ivPossibleConnErrors = true;
                return false;
            }
        } else {
            // A folder deletion expects a null file name; an empty string is rejected too.
            if (pFileName != null) {
                BJLogger.addLine("Non-null file name passed to fsDeleteFileOrFolder().");
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // switch directory if required
        if (!fsFSRCswitchDirIfReqd(pDirName, false)){
            BJLogger.addLine("Unable to switch FSRC directory in fsDeleteFileOrFolder(): " + pDirName);
            ivPossibleConnErrors = true;
            return false;
        }

        // all is well

        if (pIsFile) {

            // file notification, only on the first attempt
            if (pIsFirstAttempt) {
                // Notifying only on the first attempt keeps a retried deletion from being staged
                // twice. A failed notification is flagged but does not stop the deletion.
                fsNotifyDeletionStaging(pDirName, pFileName);
            }

            // now the deletion
            String lvDir = filesRoot() + bjkFileStorageRoot + pDirName;
            // disabled only for testing:
            if (BJConstants.getTestBoolean("test.fsDelete.disabled")) {
                // The test switch still lets the notification above go out; only the server call
                // is skipped.
                BJLogger.addLine(" >> pretend fsDelete(): " + lvDir + ", " + pFileName);
                return true;
            }
            
            if (ivFSSrvrPrtcl.deleteFile(lvDir, pFileName)) {
                return true;
            } else {
                ivPossibleConnErrors = true;
                return false;
            }

        } else {
            // Folder deletion runs against ivFSSrvrPrtcl, which the directory switch above pointed
            // at the server holding pDirName.
            return ivFSSrvrPrtcl.deleteDirectory(filesRoot() + bjkFileStorageRoot + pDirName);
        }

    }

    private void fsNotifyDeletionStaging(String pDirName, String pFileName) {

        // can't proceed without an HTTPer
        if (ivHttper == null) {
            BJLogger.addLine("Null HTTPer encountered in fsNotifyDeletionStaging().");
            ivPossibleConnErrors = true;
            return;
        }

        // prepare the params

        String [][] lvParamArray =  {
            {"Dir",pDirName},
            {"Fle",pFileName},
            {"Usr",String.valueOf(ivSyncInfo.getDBUserID())},
            {"Syc",String.valueOf(ivPrefsRec.getSyncCode())},
            {"Sid",String.valueOf(ivSyncInfo.getDBSessionID())}
        };

        // call the HTTPer and process the results
        String [] lvRespArray;

        do {
            lvRespArray = ivHttper.doPost("v5-07delStaging.qry",lvParamArray);

            if (lvRespArray == null) {
                BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in fsNotifyDeletionStaging()");
                ivPossibleConnErrors = true;
                return;
            }

            if (lvRespArray[0].equals("OK")) {
                return;
            }

            BJLogger.addLine("Unknown Response error in fsNotifyDeletionStaging(): " + lvRespArray[0]);
            ivPossibleConnErrors = true;

        // retry after reconnecting
        } while (allSystemsWaitForReconnect(10, "Lost remote connection."));

        // When the reconnect wait gives up, the call counts as a user stop; callers get no return
        // value telling them so.
        ivUserStopped = true;

    }

    public boolean fsMoveFileFromFileStorageIntoToDelete(
        String   pDirName,
        String   pFileName) {

        // prepare data
        if ((pDirName == null) || (pDirName.equals(""))) {
            BJLogger.addLine("Null or Empty directory name passed to fsMoveFileFromFileStorageIntoToDelete().");
            ivPossibleConnErrors = true;
            return false;
        }

        if ((pFileName == null) || (pFileName.equals(""))) {
            BJLogger.addLine("Null or Empty file name passed to fsMoveFileFromFileStorageIntoToDelete().");
            ivPossibleConnErrors = true;
            return false;
        }

        // switch directory if required
        if (!fsFSRCswitchDirIfReqd(pDirName, false)){
            BJLogger.addLine("Unable to switch FSRC directory in fsMoveFileFromFileStorageIntoToDelete(): " + pDirName);
            ivPossibleConnErrors = true;
            return false;
        }

        // Unlike fsDeleteFileOrFolder, this sends the staging notice on every call.
        fsNotifyDeletionStaging(pDirName, pFileName);

        // prep for remote directories, creating them when missing
        String lvRmtDirMove = "VerifyErrors/";
        // The parent folder is checked and created before the per-session folder below it. A
        // result code of 2 from the failed check is treated as not found; any other code aborts.
        if (!ivFSSrvrPrtcl.doesDirectoryExist(filesRoot() + lvRmtDirMove)) {
            if (ivFSSrvrPrtcl.getLastCmdResult() == 2) {
                if (!ivFSSrvrPrtcl.createDirectory(filesRoot() + lvRmtDirMove)) {
                    BJLogger.addLine("fsMoveFileFromFileStorageIntoToDelete() could not create directory: " + lvRmtDirMove);
                    ivPossibleConnErrors = true;
                    return false;
                }
            } else {
                // there was another error
                BJLogger.addLine("ivFSSrvrPrtcl.doesDirectoryExist() in fsMoveFileFromFileStorageIntoToDelete() " +
                    "reported false but didn't report FileNotFound condition: "
                    + lvRmtDirMove);
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // make sure dir has a trailing slash
        if (!(pDirName.endsWith("/"))) {
            // The slash lets pDirName + pFileName form a path. The directory switch above already
            // used the name as given, and it reads only the first eight characters.
            pDirName += "/";
        }

        lvRmtDirMove = "VerifyErrors/" + pDirName;
        if (!ivFSSrvrPrtcl.doesDirectoryExist(filesRoot() + lvRmtDirMove)) {
            if (ivFSSrvrPrtcl.getLastCmdResult() == 2) {
                if (!ivFSSrvrPrtcl.createDirectory(filesRoot() + lvRmtDirMove)) {
                    BJLogger.addLine("fsMoveFileFromFileStorageIntoToDelete() could not create directory: " + lvRmtDirMove);
                    ivPossibleConnErrors = true;
                    return false;
                }
            } else {
                // there was another error
                BJLogger.addLine("ivFSSrvrPrtcl.doesDirectoryExist() in fsMoveFileFromFileStorageIntoToDelete() " +
                    "reported false but didn't report FileNotFound condition: "
                    + lvRmtDirMove);
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // finally ready to actually move the file

        if (ivFSSrvrPrtcl.moveFile(
            filesRoot() + bjkFileStorageRoot + pDirName + pFileName,
            filesRoot() + lvRmtDirMove + pFileName)) {
            return true;
        }
        return false;

    }

    public String [] fsGetAllSessionDirs () {

        String [] lvDirsToReturn = null;

        if (ivFSRCMap == null) {
            if(!fsFSRCBuildMap()){
                BJLogger.addLine("Could not build Server map in fsGetAllSessionDirs().");
                ivPossibleConnErrors = true;
                return null;
            }
        }

        // set iterator to end of map -- pulling last server first
        for (int i = (ivFSRCMap.length -1); i >= 0; i--) {

            // is this server part one we need to get from?
            ivFSRCCurrentServer = ivFSRCMap[i].getSessDateInt();

            // Servers whose session date is not after the verify code are skipped; with a code of
            // 0, every entry with a positive date is listed. ivFSRCCurrentServer is assigned for
            // every entry examined, and fsFSRCswitchDirIfReqd compares it to decide whether to
            // reconnect.
            if (ivFSRCVrfyAftDateCode < ivFSRCCurrentServer) {

                // connect and get the directories
                if (fsGetFSRCMapConnect (i) ) {

                    // get the directory listing and Add to DirsToReturn
                    String [] lvDirs = ivFSSrvrPrtcl.listDirectoryContents(filesRoot() + bjkFileStorageRoot);

                    // perform array copy only if there is something to put in it
                    if (lvDirs != null) {
                        if (lvDirsToReturn == null) {
                            // initialize with the first listing
                            lvDirsToReturn = lvDirs;
                        } else {
                            // add entry to existing list
                            try {
                                String [] lvTmp = new String[(lvDirs.length) + (lvDirsToReturn.length)];
                                System.arraycopy( lvDirs, 0, lvTmp, 0, lvDirs.length );
                                System.arraycopy( lvDirsToReturn, 0, lvTmp, lvDirs.length, lvDirsToReturn.length );
                                lvDirsToReturn = lvTmp;
                            } catch (Exception e) {
                                BJLogger.addLine("Array copy exception in fsGetAllSessionDirs(): " + e.getMessage());
                                // A copy failure discards everything gathered so far, not just
                                // this listing.
                                lvDirsToReturn = null;
                                ivPossibleConnErrors = true;
                            }
                        }
                    }

                } else {
                    // A server that can't be reached is logged and skipped; the others are still
                    // listed.
                    BJLogger.addLine("Could not connect to new server in fsGetAllSessionDirs(): " + i);
                    ivPossibleConnErrors = true;
                }
            }
        }

        // Null when no server was listed or every listing came back null.
        return lvDirsToReturn;
    }

    public Iterator<BJBERemoteFile> fsGetFilesForSessDir(String pSessionDir, boolean pVerbose) {

        // Switching first makes ivFSSrvrPrtcl point at the server holding this session directory.
        if (!fsFSRCswitchDirIfReqd(pSessionDir, pVerbose)) {
            BJLogger.addLine("Unable to switch FSRC directory in fsGetFilesForSessDir(): " + pSessionDir);
            ivPossibleConnErrors = true;
            return null;
        }

        // all is well
        // get the directory listing
        return ivFSSrvrPrtcl.listDirectoryContentsFULL(filesRoot() + bjkFileStorageRoot + pSessionDir, pVerbose);

    }

    public Iterator<BJBERemoteFile> fsGetAllFilesInAllSessDirs (
        boolean pVerbose) {

        if (ivFSRCMap == null) {
            if(!fsFSRCBuildMap()){
                BJLogger.addLine("Could not build Server map in fsGetAllFilesInAllSessDirs().");
                ivPossibleConnErrors = true;
                return null;
            }
        }

        // connect to the first server
        if (!fsGetFSRCMapConnect(0)) {
            // The listing comes from the first map entry's server only.
            BJLogger.addLine("Could not connect in fsGetAllFilesInAllSessDirs().");
            ivPossibleConnErrors = true;
            return null;
        }

        // get the directory listing
        return ivFSSrvrPrtcl.listAllFilesInFileStorage(filesRoot() + bjkFileStorageRoot, pVerbose);

    }

    private boolean fsFSRCswitchDirIfReqd (
        String  pSessDir,
        boolean pVerbose) {

        // have we yet created the FSRC map?
        if (ivFSRCMap == null) {
            if (pVerbose) {
                BJLogger.addLine("ivFSRCMap == null in fsFSRCswitchDirIfReqd");
            }
            if(!fsFSRCBuildMap()){
                BJLogger.addLine("Could not build Server map in fsFSRCswitchDirIfReqd().");
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // what session does the caller want to talk to?
        if ((pSessDir == null) || (pSessDir.equals("")) || pSessDir.length() < 8) {
            BJLogger.addLine("Null, Empty or invalid directory name passed to fsFSRCswitchDirIfReqd(): " + " " + pSessDir);
            ivPossibleConnErrors = true;
            return false;
        }

        // convert that session to an int looking only at the date value
        int lvDateAsInt = 0;

        try {
            lvDateAsInt = Integer.valueOf(pSessDir.substring(0,8));

        } catch (NumberFormatException nfe){
            BJLogger.addLine("Could not convert date directory in fsFSRCswitchDirIfReqd()" + nfe.getMessage());
            ivPossibleConnErrors = true;
            return false;
        }

        // Zero is rejected because 0 also means "no server found" in the lookup below.
        if (lvDateAsInt == 0) {
            BJLogger.addLine("Zero value date directory in fsFSRCswitchDirIfReqd()");
            ivPossibleConnErrors = true;
            return false;
        }

        // what server did it get put on?
        int lvServerReqd = 0;
        int i = 0;
        // The first map entry whose session date is at or above the requested date wins. For
        // example, a request for 12345678 against entries 12345600 and 12349999 picks 12349999.
        // The loop index is kept because it is reused below to connect to that entry.
        for (i=0; i<ivFSRCMap.length; i++) {
            if (lvDateAsInt <= (ivFSRCMap[i].getSessDateInt())) {
                //then this is the one
                lvServerReqd = (ivFSRCMap[i].getSessDateInt());
                break;
            }
        }

        // did we find a suitable server?
        if (lvServerReqd == 0) {
            BJLogger.addLine("Could not find suitable directory in fsFSRCswitchDirIfReqd()");
            ivPossibleConnErrors = true;
            return false;
        }

        // do we need a new connection?
        if (lvServerReqd != ivFSRCCurrentServer) {

            if (pVerbose) {
                BJLogger.addLine("new server connect required in fsFSRCswitchDirIfReqd()");
            }

            // remember the requested server, then connect to it
            ivFSRCCurrentServer = lvServerReqd;

            // Reaching here means the loop broke with lvServerReqd set, so i is still the matching
            // index and never equals the map length.
            if (!fsGetFSRCMapConnect (i)) {
                BJLogger.addLine("Could not connect to new server in fsFSRCswitchDirIfReqd()");
                ivPossibleConnErrors = true;
                return false;
            }
        }

        // all is well
        return true;
    }

    private boolean fsFSRCBuildMap() {

        int		lvNumServers;

        // what servers have file storage?
        fsFSRCNEWGoodBye();
        // Cleared before the request, so a request that fails before the response is parsed leaves
        // the map null and the next fs call tries again.
        ivFSRCMap = null;

        // can't proceed without an HTTPer
        if (ivHttper == null) {
            BJLogger.addLine("Null HTTPer encountered in fsFSRCBuildMap().");
            ivPossibleConnErrors = true;
            return false;
        }

        // prepare the params

        String [][] lvParamArray =  {
            {"Usr", String.valueOf(ivSyncInfo.getDBUserID())}
        };

        // call the HTTPer and process the results
        String [] lvRespArray;

        do {
            lvRespArray = ivHttper.doPost("v5-06getFSRCMap434.qry",lvParamArray);

            // A null response ends the attempt at once; only a non-OK reply goes on to the
            // reconnect-and-retry loop.
            if (lvRespArray == null) {
                BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in fsFSRCBuildMap()");
                ivPossibleConnErrors = true;
                return false;
            }

            if (lvRespArray[0].equals("OK")) {

                try {

                    // set the Verify indicator from the code
                    // if the new temp code is 0 then we are verifying ALL
                    // if the new temp code is non-zero, we are verifying partial
                    ivFSRCVrfyAftDateCode = Integer.valueOf(lvRespArray[1]);
                    // This flag is only ever set to true, so a later response with code 0 leaves
                    // partial mode on for this object.
                    if (ivFSRCVrfyAftDateCode != 0) {
                        ivFSRCVrfyPartialOnly = true;
                    }

                    int lvSrvrParams = 8;

                    int lvNumNonServerParmsAtStart = 2;

                    //array is response code and verify code, plus lvSrvrParams for each server
                    lvNumServers =  (lvRespArray.length - lvNumNonServerParmsAtStart) / lvSrvrParams;

                    ivFSRCMap = new BJFSRCMapItem[lvNumServers];

                    for (int i = 0; i < ivFSRCMap.length; i++) {

                        // Within a block, field 0 is the session date and fields 1 to 6 feed
                        // createHostInfo; field 7 is not read here.
                        int at = lvNumNonServerParmsAtStart + (i * lvSrvrParams);

                        //protocol, host, port, user, password, S3 bucket
                        BJHostInfo hostInfo = createHostInfo(lvRespArray[at + 1], lvRespArray[at + 2], lvRespArray[at + 3], lvRespArray[at + 4], lvRespArray[at + 5], lvRespArray[at + 6]);
                        
                        if (!hostInfo.isValidProtocol()) {
                            BJLogger.addLine("Server returned unknown protocol in " + "fsFSRCBuildMap(): " + hostInfo.getProtocolName());
                            return false;
                        }
                        
                        int lvSessDate = Integer.parseInt(lvRespArray[at + 0]);
                        
                        // The thrown IOException is caught just below, so building the map always
                        // fails while the restore prefix is active.
                        if (ivDVDRestoreIsActive) {
                            throw new IOException("Unsupported when ivDVDRestoreIsActive is true");
                        }
                        
                        ivFSRCMap[i] = new BJFSRCMapItem(hostInfo, lvSessDate);
                    }

                    return true;

                } catch (Exception e) {
                    BJLogger.addLine("DB_ERROR Response error in fsGetFSRCNEWInfo(): " + e.getMessage());
                    ivPossibleConnErrors = true;
                    return false;
                }

            } else {

                BJLogger.addLine("Unknown Response error in fsFSRCBuildMap(): " + lvRespArray[0]);
                ivPossibleConnErrors = true;

            }

        // retry after reconnecting
        } while (allSystemsWaitForReconnect(10, "Lost remote connection."));
        // Reached only when the reconnect wait declines to retry, which is recorded as a user
        // stop.
        ivUserStopped = true;
        return false;
    }

    private boolean fsGetFSRCMapConnect (int pLine) {

        // one place: disconnect
        fsFSRCMapGoodBye();

        // get to the right host
        BJHostInfo hostInfo = ivFSRCMap[pLine].getHostInfo();
        // The previous connection is closed before the new protocol object replaces it; pLine must
        // be a valid map index.
        ivFSSrvrPrtcl = createProtocol(hostInfo);

        if (ivFSSrvrPrtcl == null) {
            BJLogger.addLine("Unknown protocol during connection attempt to FileStorage Server: " + hostInfo.getProtocolName());
            ivPossibleConnErrors = true;
            return false;
        }

        if (!ivFSSrvrPrtcl.connect()) {
                BJLogger.addLine("Could not establish connection to FileStorage Server.");
                // On a failed connect the protocol is cleared, so later calls do not reuse a
                // half-open one.
                ivFSSrvrPrtcl = null;
                ivPossibleConnErrors = true;
                return false;
        }

        // all is well
        return true;
        
    }

    private void fsFSRCMapGoodBye() {

        if (ivFSSrvrPrtcl != null) {
            ivFSSrvrPrtcl.disconnect(true);
        }

    }

    public int getSyncInfoDBUserID() {
        if (ivSyncInfo == null) {
            // -1 signals that no sync info is held.
            return -1;
        }
        return ivSyncInfo.getDBUserID();
    }

    // VERY DANGEROUS: can only be enabled for the support tool
    private void setDVDRestoreIsActive (boolean pBool) {
        // Outside the support tool the flag is forced off, whatever is passed.
        if (isSupportTool()) {
            ivDVDRestoreIsActive = pBool;
        } else {
            ivDVDRestoreIsActive = false;
        }
    }

    public BJBEPricePlan getPricePlan() {
        return ivPricePlan;
    }

    public boolean getNewVrsnAvail() {
        return ivNewVrsnAvail;
    }

    public int getFSRCVrfyAftDateCode() {
        return ivFSRCVrfyAftDateCode;
    }

    public boolean getFSRCVrfyPartialOnly() {
        return ivFSRCVrfyPartialOnly;
    }

    public void setFSRCVrfyNewStatus(int pNewStatus) {
        ivFSRCVrfyNewStatus = pNewStatus;
        // Nothing here clears this, so once it is set every later computeVrfyStatusForCGI call
        // sends the new status.
        ivFSRCVrfyDidAttempt = true;
    }

    private String computeVrfyStatusForCGI() {
        //send either what we attempt this time...
        if (ivFSRCVrfyDidAttempt) {
            return String.valueOf(ivFSRCVrfyNewStatus);
        }
        //...or just what it was last time...
        if (isSupportTool()) {
            return "2";
        }
        return String.valueOf(ivPrefsRec.getVrfyErrCode());
    }

    public String getHint() {
        return ivHintOnServer;
    }

    public String getHash() {
        return ivHashOnServer;
    }

    // Text read/write utilities

    private String utilTextEncoding() {
        BJdbPrefs prefs = BJSettingsDB.sharedPrefs();
        if (prefs != null) {
            return prefs.remoteTextEncoding();
        }
        // default when no prefs are available
        return "MacRoman";
    }

    private Reader utilTextReader(InputStream in) throws IOException {
        return (new InputStreamReader(in, utilTextEncoding()));
    }

    private byte[] utilTextToBytes(String text, String funcName) {
        String encName = utilTextEncoding();
        try {
            return text.getBytes(encName);
        } catch (Exception e) {
            BJLogger.addException(e, "Can't convert text to " + encName + " bytes for " + funcName + "()");
            ivPossibleConnErrors = true;
            // Callers must handle a null result; the failure is only logged and flagged.
            return null;
        }
    }

    // Path handling
    
    private String syncRoot() {
        return (syncPath(""));
    }
    private String syncPath(String subDir) {
        // very dangerous
        return (
            (ivDVDRestoreIsActive ? ivDVDRestoreFTPPrefixSync : "") +
            (BJConstants.bjkStorageRoot()) + (subDir));
    }
    private String filesRoot() {
        // very dangerous
        return (
            (ivDVDRestoreIsActive ? ivDVDRestoreFTPPrefixSync : "") +
            (BJConstants.bjkStorageRoot()));
    }

    // encryption status file on sync-server

    private String readCXFileObserved(String filename) throws Exception {
        // A true return means the user asked to stop, which is turned into a USER_STOP exception.
        if (ivNetObsrvr.prepareForProgress(true, "Checking Encryption")) {
            ivUserStopped = true;
            throw new Exception("USER_STOP");
        }
        return (readFromSyncServer("crypto/", filename, "readCXFileObserved"));
    }

    private String readFromSyncServer(String subDir, String filename, String funcName) throws Exception {
        BJLogger.addTrace("backend.sync.read", "from " + subDir+filename + " for " + funcName);
        int maxAttempts = 3;
        byte[] bytes = readRetryingFromSyncServer(maxAttempts, subDir, filename, funcName);
        // Null means the file is absent on the server (result code 2), not an error.
        if (bytes == null) {
            return (null);
        }

        InputStream in = new ByteArrayInputStream(bytes);
        try {
            StringBuilder build = new StringBuilder();
            // because the contents are text, not bytes:
            Reader reader = utilTextReader(in);
            int c;
            while (true) {
                c = reader.read();
                if (c < 0) {
                    break;
                }
                // skip CR and LF
                if ((c == 13) || (c == 10)) {
                    continue;
                }
                build.append((char)c);
            }
            BJLogger.addTrace("backend.sync.read", "got: '" + build + "'");
            return (build.toString());

        } catch (Exception rethrown) {
            ivPossibleConnErrors = true;
            throw rethrown;
        } finally {
            in.close();
        }
    }

    private byte[] readRetryingFromSyncServer(int maxAttempts, String subDir, String filename, String funcName) throws IOException {
        return (readResourceFromSyncServer(subDir, filename, funcName));
    }

    private byte[] readResourceFromSyncServer(String subDir, String filename, String funcName) throws IOException {

        // no good if no sync server
        if (ivSyncServer == null) {
            ivPossibleConnErrors = true;
            throw new NullPointerException("Null sync-server for " + funcName + "().");
        }

        // try to get it
        InputStream in = ivSyncServer.getDownloadStream(syncPath(subDir), filename);

        // error or not
        if (in == null) {
            int response = ivSyncServer.getLastCmdResult();
            // file not found
            if (response == 2) {
                // Code 2 is treated as file not found; any other null stream is an error.
                return (null);
            }
            ivPossibleConnErrors = true;
            throw new IOException("Can't read sync-server " + filename + " file for " + funcName + "(), server response code: " + response);
        }

        // read the whole stream into bytes
        boolean success = false;
        try {
            // Reads in 512-byte chunks until end of stream, so the whole file is held in memory.
            byte[] buf = new byte[512];
            ByteArrayOutputStream build = new ByteArrayOutputStream();
            int got;
            while (true) {
                got = in.read(buf);
                if (got < 0) {
                    break;
                }
                build.write(buf, 0, got);
            }

            // final result
            success = true;
            return (build.toByteArray());

        } catch (IOException rethrown) {
            ivPossibleConnErrors = true;
            throw rethrown;
        } finally {
            // Closing is always attempted; a failed close is logged only when the read itself
            // failed.
            if ((!ivSyncServer.closeDownloadStream(in)) && (!success)) {
                BJLogger.addLine("Got false closing sync-server stream of " + filename + " for " + funcName + "()");
            }
        }
    }

    private String WAS_readFromSyncServer(String subDir, String filename, String funcName) throws Exception {
        if (ivSyncServer == null) {
            ivPossibleConnErrors = true;
            throw new IOException("Null sync-server for " + funcName + "().");
        }
        InputStream in = ivSyncServer.getDownloadStream(syncPath(subDir), filename);
        if (in == null) {
            int response = ivSyncServer.getLastCmdResult();
            if (response == 2) {
                return (null);
            }
            ivPossibleConnErrors = true;
            throw new IOException("Can't read sync-server " + filename + " file for " + funcName + "(), server response code: " + response);
        }

        boolean success = false;
        try {
            StringBuilder build = new StringBuilder();
            Reader reader = utilTextReader(in);
            int c = reader.read();
            while (c >= 0) {
                // skip CR and LF
                if (c != 13 && c != 10) {
                    build.append((char)c);
                }
                c = reader.read();

            }
            success = true;
            return (build.toString());

        } catch (Exception rethrown) {
            ivPossibleConnErrors = true;
            throw rethrown;
        } finally {
            if ((!ivSyncServer.closeDownloadStream(in)) && (!success)) {
                BJLogger.addLine("Got false closing sync-server stream of " + filename + " for " + funcName + "()");
            }
        }
    }

}
