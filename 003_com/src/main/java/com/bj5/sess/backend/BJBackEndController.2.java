package com.bj5.sess.backend;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.CoreException;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbPrefs;
import com.tornetia.syncing.ObserverAbortException;
import com.tornetia.syncstorage.FileStorage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * Runs the session setup steps against the account server and the sync server. Each step returns a
 * status, and ivUserStopped and ivPossibleConnErrors record why a step ended early.
 */
public class  BJBackEndController
implements BJBJCommLostObserver
{
	private int ivActionType;
	
	private boolean ivUnattended;
	private boolean ivDisplayDialogs;
	private BJSyncServerInfo ivSyncInfo = null;
	private BJdbPrefs ivPrefsRec = null;
	
	private BJProtocolInterface ivSyncServer;
	
	private boolean ivUserStopped = false;
	private boolean ivDVDRestoreIsActive = false;
	/**
	 * Set when a communication problem may have occurred while setting up
	 * the session.
	 */
	private boolean ivPossibleConnErrors = false;


	private BJHttpPOSTer ivHttper;
	private BJNetThreadObserver ivNetObsrvr;

	
	/**
	 * Purpose: validate the account with the server.
	 * Result is a String indicating whether the account was valid
	 *        or a message indicating what kind of problem we encountered.
	 *           "OK" means the account is valid
	 *           "NULL_HTTPER" / "NULL_RESPONSE" mean no request could be made or no reply came
	 *           "USER_STOP" means the user stopped
	 *           anything else is a message describing the problem
	 */
	private String helloValidateAcctGetVersion()
	{
		if (ivHttper == null)
		{
			BJLogger.addLine("Null HTTPer encountered in helloValidateAcctGetVersion().");
			return "NULL_HTTPER";
		}
		// The support tool skips account validation and always reports "OK".
		if (isSupportTool())
		{
			BJLogger.addLine("Skipping helloValidateAcctGetVersion().");
			return "OK";
		}

		String[] lvRespArray;
	
		if (ivNetObsrvr.prepareForProgress(true, "Validating Account"))
		{
			// prepareForProgress returning true means the user asked to stop; every setup step
			// handles it the same way.
			ivUserStopped = true;
			return "USER_STOP";
		}
		
		String[][] lvParamArray = { 	{"RlmCryptRlmId",	String.valueOf(ivPrefsRec.getEncRealmId())} };
		// Each pass sends the same request; it repeats only while allSystemsWaitForReconnect
		// returns true for an unrecognised reply.
		do {
			lvRespArray = ivHttper.doPost("v5-01validateGetVers.qry",lvParamArray);
			// Any non-null reply must have at least one element, because lvRespArray[0] is read
			// without a length check.
			if (lvRespArray == null) {
				BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in helloValidateAcctGetVersion()");
				return "NULL_RESPONSE";
			}
	
			BJLogger.addTrace("CGI","response in helloValidateAcctGetVersion: " + lvRespArray[0] + " for realm "+ ivPrefsRec.getEncRealmId());
	
			if (lvRespArray[0].equals("OK")) {
				return "OK";
			}
			else if (lvRespArray[0].equals("NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("EXPIRED")) {
				return "Your Trial Period has now ended.  If you wish to subscribe to our "
						+ BJConfig.appName() + "\u2122 service please"
						+ BJConstants.bjkContactToActivate();
			}
			else if (lvRespArray[0].equals("INACTIVE")) {
				return "The Account '" + ivPrefsRec.getAccAcctID()
						+ "' is no longer an active " + BJConfig.appName()
						+ "\u2122 account.  If you wish to re-activate this account please"
						+ BJConstants.bjkContactToActivate();
			}
			else if (lvRespArray[0].equals("ERROR_EMPTY")) {
				return "The " + BJConfig.words().username()
						+ " information as entered in your Preferences is currently empty and cannot be verified.";
			}
			else if (lvRespArray[0].equals("ERROR_COMPID_NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("USR_INACTIVE")) {
				return "The " + BJConfig.words().username() + " '"
						+ ivPrefsRec.getAccCompID() + "' is no longer active.";
			}
			else if (lvRespArray[0].equals("COMPID_FRC_PSWD_CHNG")) {
				return "The Password for this "
						+ BJConfig.words().username()
						+ " is no longer valid and needs to be changed.  Please use "
						+ BJConfig.appName() + " Preferences to change your Password.";
			}
			else if (lvRespArray[0].equals("REALM_ID_MISMATCH")) {
				return "The Deployment Realm for this "
						+ BJConfig.words().username()
						+ " does not match.  You are probably using an incorrect download of the deployed software.";
			}
			BJLogger.addLine("A serious error occurred while talking with the "
					+ BJConfig.appName()
					+ "\u2122 servers that has prevented further communication.");
			// Something went wrong with this request; we probably lost our network connection,
			// so wait for a reconnect and retry, or stop.
		} while ( allSystemsWaitForReconnect(10, "Lost remote connection.") );

		// Reached only when the reconnect wait gives up, which is reported the same way as a user
		// stop.
		ivUserStopped = true;
		return "USER_STOP";
	}
	
	private boolean helloTryEarlyChangeover()
	throws CoreException
	{
		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case.
		boolean skipPropertySet = Boolean.getBoolean("opt.catdb.jrnl.skip.early.changeover");
		
		if (skipPropertySet || isSupportTool())
		{
			BJLogger.addLine("Skipping early changeover evaluation."
					+ " skipPropertySet: "+skipPropertySet);
			// A skipped changeover counts as success, so the session carries on.
			return true;
		}
		
		String remoteJournalsDir = null;
		BJProtocolInterface syncServer = null;
		try
		{
			syncServer = connectedSyncServer();
			remoteJournalsDir = logsDirOnSyncServer();
		}
		catch (Exception why)
		{
			BJLogger.addFullException(why, "Synchronization Error");
			utilCoreErrorHandler(
					"Synchronization Error"
					,"Stopping with SyncServer failure: " + why.getMessage()
					, true
					, false);
			return false;
		}
		try
		{
			boolean fullLogMessages = true;
			// Action type 5 is passed on as a rebuild; every other type is not.
			boolean isREBUILD = (ivActionType == 5);
			BJdbCatalogDB.sharedInstance().jrnlMayDoEarlyChangeover(
			        fullLogMessages
			        , isREBUILD
			        , ivNetObsrvr
			        , syncServer
			        , remoteJournalsDir
			        );
			return true;
		}
		catch (Exception why)
		{
			// A user abort only sets ivUserStopped and shows no error dialog.
			if (why instanceof ObserverAbortException) {
				ivUserStopped = true;
			}
			else
			{
				BJLogger.addFullException(why, "Journal Changeover Error");
				boolean alwaysShow = true;
				utilCoreErrorHandler(
				        "Journal Changeover Error"
				        ,"Journals on SyncServer are not in sync with local" 
				        	+" database. Cannot proceed. See the log for details."
				        , alwaysShow); 
			}
			return false;
		}
	}

	/**
	 * attempt to connect to the Synchronization Server; 
	 *   if the attempt fails log a message and return false
	 **/
	private boolean helloConnectToSyncServer()
	{
		String result = helloSync_Connect();  // setup the connection to the SyncServer

		if ("OK".equals(result)) {
			return true;
		}

		// The message is logged as is, including "USER_STOP".
		BJLogger.addLine(result);
		ivPossibleConnErrors = true;
		return false;
	}

	
	/**
	 * helloSync_Connect() establishes a connection with the Synchronization server.
	 * 
	 * The BJHostInfo obtained by helloSync_Setup() is used
	 * and the proper BJProtocol* Client class chosen.
	 * @return "OK" if this succeeds, otherwise a message describing the failure.
	 */
	private String helloSync_Connect()
	{
		if (ivHttper == null) 
		{
			ivPossibleConnErrors = true;
			return "Null HTTPer encountered in helloSync_Connect().";
		}
	
		if (ivNetObsrvr.prepareForProgress(true,"Verifying User"))
		{
			ivUserStopped = true;
			ivPossibleConnErrors = true;
			return "USER_STOP";
		}
		
	    String result = helloSync_Setup();  // Get protocol info from server
	    if ( !"OK".equals(result) ) {
	    	ivPossibleConnErrors = true;
	    	return result;
	    }

		// Cleared first so that a failed attempt never leaves an earlier connection in place.
		ivSyncServer = null;

		// ivSyncInfo must have been set by the helloSync_Setup call above, which has just returned
		// "OK".
		BJHostInfo syncHostInfo = ivSyncInfo.getHostInfo(); // sync info from the server reply
		ivSyncServer = createProtocol(syncHostInfo);
		
		if (ivSyncServer == null) {
			ivPossibleConnErrors = true;
			return "Unknown protocol during connection attempt to Synchronization Server: "
					+ syncHostInfo.getProtocolName();
		}
		if ( !ivSyncServer.connect() ) {
			ivSyncServer = null;
			ivPossibleConnErrors = true;
			return "Could not establish connection to Synchronization Server.";
		}
		return "OK";
	}


	
	private BJHostInfo createHostInfo(
			String protocol
			, String host
			, String port
			, String user
			, String pass
			, String s3Bucket
			)
	{
		return new BJHostInfo( 
				protocol
				, host
				, Integer.parseInt(port)
				, user
				, pass
				, ""
				, s3Bucket
				);
	} // end createHostInfo()

	private BJProtocolInterface createProtocol(BJHostInfo hostInfo)
	{
		// The secret is never written to the trace; only a masked placeholder appears.
		BJLogger.addTrace("hostInfo"
				,""+hostInfo.getProtocolName()
				+ " host: " + hostInfo.getHost()
				+ ", username: " + hostInfo.getUsername() 
				+ ", secret: ****"
				+ ", bucket: " + hostInfo.getS3BucketName()
				);
		
		if (hostInfo.getProtocol() == 0) // FTP
		{
			return new BJProtocolFTP(
					hostInfo.getHost()
					, hostInfo.getPort()
					, hostInfo.getUsername()
					, hostInfo.getSecret()
					, true
					, this
					);
		} // end if FTP
		else if (hostInfo.getProtocol() == 1) // S3
		{
			return create_S3(hostInfo);
		} // end if S3
		else if (hostInfo.getProtocol() == 4) // DotMac
		{
			return create_DotMac(hostInfo);
		} // end if DotMac
		
		// An unrecognised protocol number yields null, which helloSync_Connect reports as an
		// unknown protocol.
		return null;
	} // end createProtocol()
	
	private BJProtocolInterface create_S3(BJHostInfo hostInfo)
	{
		String k1 = ivHttper.getProp("bjkK1","no-K1");
		String k2 = ivHttper.getProp("bjkK2","no-K2");
		
		return new BJProtocolS3( 
				k1
				, hostInfo.getHost() + k2
				, hostInfo.getS3BucketName()
				, hostInfo.getUsername()
				);
	}

	private BJProtocolInterface create_DotMac(BJHostInfo hostInfo)
	{
		boolean useHTTPS = false;
	        // The secret, host and username fields of the host info feed the username, secret and
	        // path arguments in that crosswise order, so changing the reply layout in
	        // helloSync_SetupFromReply changes all three.
	        String username = hostInfo.getSecret();
	        String secret = hostInfo.getHost();
		String pathname = hostInfo.getUsername();

                Number timeoutSecs = BJConfig.getUserOrConfigNumber("idisk.timeout.secs",45,5,120);
                // A configured value of 45 seconds gives 45000 ms.
                int timeoutMillis = 1000 * timeoutSecs.intValue();

                BJProtocolDotMac2 protocol = new BJProtocolDotMac2(
				useHTTPS
				,username
				,secret
				,timeoutMillis
				);

		protocol.setLogger(DotMacHelper.SHARED_HELPER);
		protocol.setUploadOptions(128000);

		String remotePath = pathname.trim();
		// The path options are set only when the trimmed path is non-empty; otherwise the protocol
		// keeps its own default path.
		if (remotePath.length() > 0)
		{
			protocol.setPathnameOptions(BJConstants.bjkStorageRoot(), remotePath);
		}

		return protocol;
	} // end create_DotMac()

	
	/**
	 *  helloSync_Setup() gets the SyncServer information by calling SERVER CGI
	 * @return "OK" if the sync server information was set up, otherwise a message describing the problem
	 */
	private String helloSync_Setup()
	{
		if (ivHttper == null){
			ivPossibleConnErrors = true;
			return "Null HTTPer encountered in helloSync_Setup().";
		}

		String[] lvRespArray;
		String lvVersOS = BJConstants.bjkVersOS(); 
		String lvVersNumber = BJConstants.bjkVersNumber(); 
		String lvVersString = BJConstants.bjkVersString(); 
		String[][] lvParamArray = { 	
				{"VrsOS",	isSupportTool() ? "" : lvVersOS}, 
				{"VrsNum",	isSupportTool() ? "" : lvVersNumber}, 
				{"VrsTxt",	isSupportTool() ? "" : lvVersString}, 
				{"Vrfy",	computeVrfyStatusForCGI()},
				{"RlmCryptRlmId",	String.valueOf(ivPrefsRec.getEncRealmId())}
				};

		// Loops only while hxCGIResponseUnknown returns null. Every recognised code, and every
		// non-null result from it, ends the loop.
		do {
			// The support tool uses a different query and sends empty version fields.
			if (isSupportTool())
			{
				lvRespArray = ivHttper.doPost("v5-02getSyncServST.qry",lvParamArray);
			} // end if (isSupportTool())
			else {
				lvRespArray = ivHttper.doPost("v5-02getSyncServ434.qry",lvParamArray);
			} // end else block for if (isSupportTool())
			if (lvRespArray == null) {
				ivPossibleConnErrors = true;
				return "NULL Array returned from BJHttpPOSTer.doPost() in helloSync_Setup()";
			}
	
			if (lvRespArray[0].equals("OK") ) {
				return helloSync_SetupFromReply(lvRespArray);
			}
			// follow up with error checks on the CGI response
			else if (lvRespArray[0].equals("ERROR_EMPTY")) {
				return ""+BJConfig.words().username()+" not found.";
			}
			else if (lvRespArray[0].equals("USR_INACTIVE")) {
				return ""+BJConfig.words().username()+" is no longer Active.";
			}
			else if (lvRespArray[0].equals("USR_NOTOSX")) {
				return ""+BJConfig.words().username()+" is not designated as running OSX version.";
			}
			else if (lvRespArray[0].equals("ERROR_NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("ERROR_COMPID_NOTFOUND")) {
				return hxErrorMsg1(lvRespArray[0]);
			}
			else if (lvRespArray[0].equals("REALM_ID_MISMATCH")) {
				return "The Deployment Realm for this "
						+ BJConfig.words().username()
						+ " does not match.  You are probably using an incorrect download of the deployed software.";
			}
			// if we get here, the response is not recognized as any known response
			String what = hxCGIResponseUnknown(lvRespArray[0],"helloSync_Setup");
			if (what != null) return what;
			// otherwise try again
		} while (true);
	}


	/**
	 * Extract and save the sync server information from the CGI response to sync setup request
	 * CGI returns Array with the following strings
	 * [0] Response 'OK'/'...error...'
	 * [1] protocol
	 * [2] host
	 * [3] port '21'
	 * [4] user 'name, aws_access_key
	 * [5] password, aws_secret_key
	 * [6] userID
	 * [7] bucketName
	 * NOTE: '' means no value was supplied
	 *
	 * @param lvRespArray the SyncServer information from the CGI response
	 */
	private String helloSync_SetupFromReply(String[] lvRespArray)
	{
		try 
		{
			// The reply must have at least eight elements. A shorter array, or a port that is not
			// a plain integer, throws inside this try and comes back as a "DB_ERROR" message
			// rather than an exception.
			BJHostInfo hostInfo = createHostInfo(
					lvRespArray[1]
					, lvRespArray[2]
					, lvRespArray[3]
					, lvRespArray[4]
					, lvRespArray[5]
					, lvRespArray[7]
					);
			if (! hostInfo.isValidProtocol()) {
				ivPossibleConnErrors = true;
				return "Server returned unknown protocol in helloSync_Setup(): " 
					+ hostInfo.getProtocolName();
			}
			if (ivSyncInfo == null) {
				// Whether ivSyncInfo is new or already set, an active DVD restore makes this
				// throw, and the catch below turns that into a "DB_ERROR" reply instead of
				// replacing the host info.
				if (ivDVDRestoreIsActive) throw new IOException("Unsupported when ivDVDRestoreIsActive is true");
				// lvRespArray[6] is parsed only when ivSyncInfo is first created; later calls
				// replace the host info and keep the user ID already stored.
				int dbUserID = Integer.valueOf(lvRespArray[6]);
				ivSyncInfo = new BJSyncServerInfo(
						hostInfo
						, dbUserID
						); 
			} else {
				if (ivDVDRestoreIsActive) throw new IOException("Unsupported when ivDVDRestoreIsActive is true");
				ivSyncInfo.setHostInfo(hostInfo);
			}
		} 
		catch (Exception e) {
			ivPossibleConnErrors = true;
			return "DB_ERROR "
					+ "Response error in helloSync_SetupFromReply()"
					+": "+e.getMessage();
		}

		return "OK";

	}


	
	/**
	 * helloSetUSERfile2() writes the user's Internet address into the sync directory.
	 * Also performs a check to see if someone is already connected to these sync server accounts, and
	 * if so it gives a warning.  The user can stop and abort this session or continue and risk the 
	 * possibility of corrupting the backup.
	 *  
	 * @return false if user chooses to Stop or a step fails, otherwise the result of writing the user file.
	 */
	private boolean helloSetUSERfile2()
	{
		if (ivNetObsrvr.prepareForProgress(true,"Setting up Session"))
		{
			ivUserStopped = true;
			return false;
		}
	
		String funcName = "helloSetUSERfile2";
	
		String localHostAddr = null;
		String remoteUserData = null;
		// Starts as "ok" so the emptiness check below passes when the writable check option is
		// off; only a read that yields null or "" aborts.
		String remoteWritable = "ok";
	
		try {
	    	remoteUserData = readFromSyncServer(	"Sync/", 	"user", funcName);
	    	if (BJConfig.getBoolean("opt.session.check.writable")) {
	    		remoteWritable = readFromSyncServer("Sync/","writeAtSetup", funcName);
	    	}
			localHostAddr = InetAddress.getLocalHost().getHostAddress();
	    }// end try    
	    catch (Exception e) {
	    	BJLogger.addException(e,"Caught in helloSetUSERfile2");
			ivPossibleConnErrors = true;
			return false;
	    }// end catch

		//  ------------------------------------------
	    // If the remote "location" is missing or empty then abort here.
	    //  ------------------------------------------
	    if ((remoteWritable == null) || (remoteWritable.length() == 0))
	    {
	    	final String msg = "The remote sync file 'writeAtSetup' is unexpectedly missing or empty"
	    		+" (helloSetUSERfile2). The remote storage area may be damaged or missing.";
	    	BJLogger.addLine(msg);
	    	// This stop does not set ivPossibleConnErrors, because the read itself succeeded.
	    	return false;
	    }
	    // remoteWritable is ok
	    //  ------------------------------------
	    
	    if ( (remoteUserData == null) ) {
	    	// No other session recorded; record ours.
			return writeTextInSyncDir(localHostAddr, 		"user", funcName);
	    }
	    
		int lvReturn;

		String msg = "The Synchronization Servers are reporting that this "
			+BJConfig.words().username()+ " already has a "+BJConstants.appName()+
			  " session running.  The IP address of"
			+" that session is "+remoteUserData+" (your current IP address is "+localHostAddr+").";
		
		// If the IP is the same hopefully that means the other session was unattended
		// and is pending, so we can just continue if this is also unattended.
		boolean sameLocalAndRemote = localHostAddr.equals(remoteUserData);
		if (sameLocalAndRemote) {
			msg += "  Because the IP numbers are the same, it is likely just an aborted session from one of your previous attempts.";
		}

		BJLogger.addLine(msg);
	
		String msgStopOrOverwrite = " \n\nPress Over-write to continue with this new session (will cause corruption if another session is in progress) or Stop to leave the current session untouched.";

		if (ivDisplayDialogs) {
			lvReturn = runCriticalAlert("Verify Error", msg + msgStopOrOverwrite, "Stop", "Over-write", null);
			// Only a return of 0 continues, as Over-write; every other return value stops the
			// session.
			if (lvReturn != 0) // only way other than Stop is Over-write
			{
				BJLogger.addLine("User chose to Stop.");
				return false;
			}
			BJLogger.addLine("User chose to Over-write.");
				 
		} else { /* Unattended; i.e., don't display it */
			/* throw it back on the shoulders of the user if IP is different */
			if ( sameLocalAndRemote && ivUnattended && (ivActionType == 1) ) {

				BJLogger.addLine("This is an unattended backup and the IP numbers are the same so "+BJConstants.appName()+" is over-writing the file.");
			} 
			else // display the dialog since didn't meet criteria of above IF
			{
				lvReturn = runCriticalAlert("Verify Error", msg + msgStopOrOverwrite, "Stop", "Over-write", null);
				if (lvReturn != 0) // only way other than Stop is Over-write
				{
					BJLogger.addLine("User chose to Stop.");
					return false;
				}
				BJLogger.addLine("User chose to Over-write.");
			}
		}// end else
		return writeTextInSyncDir(localHostAddr, 		"user", funcName);
	}// end helloSetUSERfile2()

	
	
    /**
     * 	helloSetUSERfile(): check if the SyncServer has a synced user.
     *    If it finds it it will warn the user that a session is running
     *    but give the user an option to ignore it.
     *    
     *  returns true to continue or false to stop.
     */
	private boolean helloSetUSERfile()
	{
		if (ivNetObsrvr.prepareForProgress(true,"Setting up Session"))
		{
			ivUserStopped = true;
			return false;
		}
	
		int lvReturn;
		String lvMsg;

		// assume the file exists unless the server reports FileNotFound
		boolean lvFileExists = true;
		if ( ! ivSyncServer.doesFileExist(syncPath("Sync/"),		"user") )
		{
			int response = ivSyncServer.getLastCmdResult();
			// Any result other than 2 is treated as "file exists", which leads to a download
			// attempt instead of silently skipping the session check.
			if ( response != 2 ) // 2: FileNotFound
			{
				BJLogger.addLine("ivSyncServer.doesFileExist() in helloSetUSERfile()"
						+" reported false but didn't report FileNotFound condition"
						+" (" +response+ "): "
						+ "user");
				ivPossibleConnErrors = true;
				lvFileExists = true;
			} else { // response was FileNotFound
				lvFileExists = false;
			}
		}
		String lvUserInfo = "";
		boolean lvResult = false;

    	try {
			lvUserInfo = InetAddress.getLocalHost().getHostAddress();
		}// end try    
	    catch (Exception e) {
	    	BJLogger.addException(e,"Caught in helloSetUSERfile()");
			ivPossibleConnErrors = true;
			return false;
	    }// end catch
	    
		if (lvFileExists ) {
			InputStream lvInputStrm = null;
			try {
				lvInputStrm = ivSyncServer.getDownloadStream(syncPath("Sync/")	, "user");
				if (lvInputStrm != null) {
					String lvOldInfo = utilReadStreamToString(lvInputStrm);
					// A null read becomes "" so the equals calls below cannot throw.
					if (lvOldInfo == null) { lvOldInfo = ""; }
					
					lvMsg =      "The Synchronization Servers are reporting that this "
						+BJConfig.words().username()+ " already has a "+BJConstants.appName()+
						  " session running.  The IP address of"
						+" that session is "+lvOldInfo+" (your current IP address is "+lvUserInfo+").";
					
					if (lvOldInfo.equals(lvUserInfo)) {
						lvMsg += "  Because the IP numbers are the same, it is likely just an aborted session from one of your previous attempts.";
					}

					BJLogger.addLine(lvMsg);
					
					if (ivDisplayDialogs) {
						lvMsg += "  \n\nPress Over-write to continue with this new session (will cause corruption if another session is in progress) or Stop to leave the current session untouched.";
						lvReturn = runCriticalAlert("Verify Error",lvMsg, "Stop", "Over-write", null);                 
						if (lvReturn != 0) // only way other than Stop is Over-write
						{
							BJLogger.addLine("User chose to Stop.");
							return false;
						}
						BJLogger.addLine("User chose to Over-write.");
				         
					} else { /* Unattended; i.e., don't display it */
						/* throw it back on the shoulders of the user if IP is different */
						if ( lvOldInfo.equals(lvUserInfo) && ivUnattended && (ivActionType == 1) ) {
							BJLogger.addLine("This is an unattended backup and the IP numbers are the same so "+BJConstants.appName()+" is over-writing the file.");
						} 
						else // display the dialog since didn't meet criteria of above IF
						{
							lvMsg += "  \n\nPress Over-write to continue with this new session (will cause corruption if another session is in progress) or Stop to leave the current session untouched.";
							lvReturn = runCriticalAlert("Verify Error", lvMsg, "Stop", "Over-write", null);                 
							if (lvReturn != 0) // only way other than Stop is Over-write
							{
								BJLogger.addLine("User chose to Stop.");
								return false;
							}
							BJLogger.addLine("User chose to Over-write.");
						}
					}// end else
				}
				else { // lvInputStrm == null 
					int response = ivSyncServer.getLastCmdResult();
					// A null stream with result 2 falls through to writing our own user file; any
					// other result stops the session.
					if ( response != 2 ) // 2: FileNotFound
					{
						BJLogger.addLine("ivSyncServer.doesFileExist() in helloSetUSERfile()"
								+" reported null stream but didn't report FileNotFound condition: "
								+ "user");
						ivPossibleConnErrors = true;
						return false;
					}// end if response != FileNotFound
				}// end else lvInputStrm == null
				
			} 
			finally {
				// Runs on every exit from the try, including the early returns, so the download
				// stream is always handed back to the server.
				lvResult = ivSyncServer.closeDownloadStream(lvInputStrm);
			}

		}// end if doesFileExist
		//  ----
		//  lvUserInfo was set above.
		return writeTextInSyncDir(lvUserInfo,	   "user", "helloSetUSERfile");
	}// end helloSetUSERfile()

	
	/**
	 *  helloProtectUserSettings(): write the hash and hint to the server,
	 *  but only if the hash doesn't exist.  We don't write anything if
	 *  the hash already exists.
	 *  then do the backup of the settings files for disaster recovery.
	 *  
	 *  
	 *  @return true to continue, or false to abort backup
	 */
	private boolean helloProtectUserSettings()
	{
		// The support tool neither checks the pass phrase hash nor uploads a settings backup.
		if (isSupportTool())
		{
			BJLogger.addLine("Skipping helloProtectUserSettings().");
			return true;
		}
		
		if (ivNetObsrvr.prepareForProgress(true,"Setting up Session"))
		{
			ivUserStopped = true;
			return false;
		}
	
	    String	 remoteHash = null;
	    BJdbPrefs lvPrefsRec = null;

	    try {
	    	remoteHash = readFromSyncServer(	"crypto/", 	"hash", "helloProtectUserSettings");
	    }// end try    
	    catch (Exception e) {
	    	BJLogger.addException(e,"Failed retrieving hash");
			ivPossibleConnErrors = true;
			return false;
	    }// end catch

		lvPrefsRec = BJSettingsDB.sharedPrefs();
		
		if (lvPrefsRec == null) {
			BJLogger.addLine("helloProtectUserSettings() could not obtain Prefs record.");
			return false;
		}
		String lvHashStr = lvPrefsRec.plainHash("helloProtectUserSettings");

		if (lvHashStr == null) return false;
		
		String lvHintStr = lvPrefsRec.plainHint();
		// maybe the HASH file doesn't exist; let's create it
		if (remoteHash == null)
		{
			// write the hash
			if ( ! writeTextInCryptoDir(lvHashStr,		"hash", "helloProtectUserSettings") )
			{
				BJLogger.addLine("Could not set Hash.");
				ivPossibleConnErrors = true;
				return false;
			}
			// and write the hint
			if ( ! writeTextInCryptoDir(lvHintStr,		"hint", "helloProtectUserSettings") )
			{
				// A failed hint write is logged and flagged but does not stop the session; only
				// the hash is required.
				BJLogger.addLine("Could not set Hint.");
				ivPossibleConnErrors = true;
			}
			
		    // read the hash back to confirm the upload, then compare it below
		    try {
		    	// Reads the hash back so that an upload the server did not keep is caught here,
		    	// before the comparison below.
		    	remoteHash = readFromSyncServer(	"crypto/", 	"hash", "helloProtectUserSettings[2]");
		    	if (remoteHash == null) throw new Exception("Newly uploaded hash does not exist on sync-server.");
		    }// end try    
		    catch (Exception e) {
		    	BJLogger.addException(e,"Failed retrieving hash");
				ivPossibleConnErrors = true;
				return false;
		    }// end catch
		    
		}// end if remote hash did not exist
		
		// only proceed if we match the remote hash
	    if (! lvHashStr.equals(remoteHash) )
	     {
	    	BJLogger.addLine("The Encryption Pass Phrase doesn't match.");
	    	return false;
	     }// end if hashes don't match

		// the strings match, so proceed
		File lvSettingsCopy = new File(BJUserDataDirs.sharedInstance().getTempDir(),"settingsbu");
		if ( BJSettingsDB.doMakeBackupFile(lvSettingsCopy) )
		{
			//upload with observer enabled
			String lvPathOnServer = syncPath("settings/");
			try {
				FileStorage lvFileStorage = new FileStorage(ivSyncServer, lvPathOnServer);
			    lvFileStorage.storeFile(lvSettingsCopy, ivNetObsrvr);
			    
			} catch (ObserverAbortException e) {
				BJLogger.addLine("ObserverAbortException backing up settings: "+e.getMessage());
			} catch (IOException e) {
				BJLogger.addLine("IOException backing up settings: "+e.getMessage());
			}
		} // end if doMakeBackupFile
		else 
			{BJLogger.addLine("Could not make backup of settings in helloProtectUserSettings().");}
		
		return true;
	}// end helloProtectUserSettings()

}
