package com.bj5.bridge.cj;

import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJTempDir;
import com.bj5.core.AppUtil;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.UpdateHelper;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserDbGateway;
import com.bj5.sess.backend.BJUserVrsnCheckInfo;
import com.tornetia.selfupdate.AuthCancelledException;
import com.tornetia.selfupdate.SelfUpdate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class BJXUpdater implements AutoUpdater
{
private static final boolean DEVMODE = false;

private BJUserVrsnCheckInfo ivVrsnsInfo;
private File                ivDownloadedUpdate;
private SelfUpdate          ivUpdater;


public String getAlertableTitle()
	{return "New Version Required";}

/**
 * Message for the case where the current version cannot be used.
 */
public String getAlertableMessageForButton
	(
	String btnName
	)
	{
	String vrsnText = UpdateHelper.getMaxVersionText(this);
	if (vrsnText == null) vrsnText = "?.?";
	String result =
				"The current version of " + BJConfig.appName() + "\u2122" +
				" you are using has expired and can no longer be used." +
				" An update to v" + vrsnText + " is required for you to continue.";
	if (btnName != null)
		result = result
					+ "\n\nAfter clicking " + btnName + ", choose 'Check for update...' from the "
					+ BJConfig.appName() + " menu to perform this update automatically.";
	return result;
	}


private void devlog(String msg)
	{
	if (DEVMODE)
		BJLogger.addTrace("GenericUtil", msg);
	}

private synchronized SelfUpdate
getUpdater()
	{
	if (ivUpdater == null) {
		File appToReplace = new File(CoreBridge.coreWorkspace().mainBundlePath());
		ivUpdater = new SelfUpdate(appToReplace, BJTempDir.getTempFolder());
		ivUpdater.setNullLogging(BJConfig.getUserOrConfigBoolean("opt.updater.logging", false));
	}
	return ivUpdater;
	}


private String
getUpdateName
	(
	)
	{
	if (ivVrsnsInfo == null)
		return "";
	return ivVrsnsInfo.getMaxFileNameOnServer();
	}




/**
 * Returns 2 if an update is required, 1 to keep the current version, 0 otherwise.
 */
public int performCheck
	(
	BJNetThreadObserver	pObsrvr,
	int					pChkType
	)
	throws Exception
	{
	devlog("shouldDoUpdate START");
	// The next statement may throw errors...
	ivVrsnsInfo = getVrsnCheckInfo(pObsrvr, pChkType);
	devlog("ivVrsnsInfo: " + ivVrsnsInfo);

	int vrsnInUse = BJConstants.bjkVersCode();
	devlog("lvVersionInUse: " + vrsnInUse);
	if (vrsnInUse < ivVrsnsInfo.getMinId()) {
		BJLogger.addLine(
				"The current version of " + BJConfig.appName() + "\u2122" +
				" you are using has expired and can no longer be used." +
				" You must upgrade to a newer version.");
		return 2;
	}
	else {
		if (ivVrsnsInfo.isUpToDate())
			return 0;
		BJLogger.addLine(
			"A new version of " + BJConfig.appName() + "\u2122" +
			" is now available. You may download the latest version by visiting" +
			" our web site at <" + BJConstants.bjkDownloadURL() + ">.");
		if (CoreBridge.coreUserDefaults().booleanForKey("BJAutoUpdateKeepCurrent"))
			return 1;
		return 0;
	}
	}



private BJUserVrsnCheckInfo
getVrsnCheckInfo
	(
	BJNetThreadObserver pObsrvr, int pType
	)
	throws Exception
	{
	// Create gateway;
	BJUserDbGateway lvRequester = new BJUserDbGateway(pObsrvr);
	// Perform version check;
	BJUserVrsnCheckInfo resultVrsn =
		lvRequester.versionCheck(pType, "", "", "", "");
	// If connection was lost?
	if (resultVrsn == null) {
		BJLogger.addLine(
			"A null version info record was received when checking for software updates.");
		throw new Exception(
			"Could not establish connection to version-check servers.");
	}
	return resultVrsn;
	}



public boolean isAuthenticationNeeded()
	throws Exception
	{
	return getUpdater().userNeedsAuthentication();
	}


private Exception alertable(String msg)
	{
	return AppUtil.alertable(getAlertableTitle(), msg);
	}


/**
 * Terminates this application and launches the updater.
 * @param runBeforeExit if nonnull, run this early in the exit process
 */
public void
performUpdate
	(
	Runnable runBeforeExit
	)
	throws Exception
	{
	devlog("performUpdate START");

	if (ivVrsnsInfo == null)
		throw alertable("ivVrsnsInfo record not available in performUpdate()");
	if (ivDownloadedUpdate == null)
		throw alertable("No download: ivDownloadedUpdate is null in performUpdate()");

	File logFile = null;

	SelfUpdate updater = getUpdater();
	devlog("appToReplace: " + updater.appToReplace());
	try {
		BJLogger.addTrace("AutoUpdate", "appToReplace: " + updater.appToReplace());
		BJLogger.addTrace("AutoUpdate", "update and relaunch of process " + updater.pid());
		updater.startUpdaterProcess (ivDownloadedUpdate, logFile);
		if (runBeforeExit != null)
			runBeforeExit.run();
		}
	catch (AuthCancelledException e) {
		throw e;
		}
	catch (Exception e) {
		BJLogger.addException(e, "Software Update not completed");
		throw e;
		}
	BJLogger.addLine("Application terminating so software update can complete.");
	BJLogger.addLine(null);
	System.exit(0);
	throw new Error("SHOULD NEVER GET HERE");
	}


public BJUserVrsnCheckInfo
getLastCheckInfo()
	{
	return ivVrsnsInfo;
	}



//
// ---------- FILE DOWNLOAD ROUTINES ----------
//

/**
 * Throws exception unless the update was downloaded into ivDownloadedUpdate.
 * If the primary server fails and a secondary server is active, tries the secondary.
 */
public void
performDownload
	(
	BJNetThreadObserver pObsrvr
	)
	throws Exception
	{
	ivDownloadedUpdate = null;
	if (pObsrvr == null)
		throw new Exception (
			"Null BJNetThreadObserver in performDownload().");
	if (ivVrsnsInfo == null)
		throw new Exception(
			"ivVrsnsInfo record not available in performDownload()");
	String maxDwnldName = getUpdateName();	// name of file to download
	File tempDwnldFile = new File(BJTempDir.getTempFolder(), maxDwnldName);
	// Try to download...
	try {
		lvDoDownload(ivVrsnsInfo.getPrimaryURL(maxDwnldName), tempDwnldFile,pObsrvr);
		ivDownloadedUpdate = tempDwnldFile;	// set downloaded-update
		}
	catch (Exception e1) {
	// Failure; if a secondary server contains the same file, try it...
		if ( ! ivVrsnsInfo.secondaryIsActive())	throw e1; /* No file */
		BJLogger.addBriefException(e1, "Software Update from primary server has failed");
		try {
			BJLogger.addLine("Trying secondary server.");
			lvDoDownload(ivVrsnsInfo.getSecondaryURL(maxDwnldName), tempDwnldFile,pObsrvr);
			}
		catch(Exception e2) {
			BJLogger.addBriefException(e2, "Software Update from secondary server has failed");
			throw e2;
			}
		ivDownloadedUpdate = tempDwnldFile;	// set downloaded-update
		}
	}


/**
 * @param updateFile may already exist from a previous failed attempt (incorrect size)
 * Can throw runtime exceptions (perhaps just for fatal, not merely partial, errors).
 */
private void
lvDoDownload
	(
	URL				updateURL,
	File			updateFile,
	BJNetThreadObserver pObsrvr
	)
	throws Exception
	{
	BJLogger.addTrace("AutoUpdate", "from url: " + updateURL);
	String result = download2(updateURL, updateFile, pObsrvr);
	if ( ! "OK".equals(result))
		throw new Exception(
			"Could not download " + updateFile.getName() + " from " + updateURL);
	}


/**
 * Returns null unless a download succeeded.
 * Can throw runtime exceptions (perhaps just for fatal, not merely partial, errors).
 */
private String
download2
	(
	URL				updateURL,
	File			updateFile,
	BJNetThreadObserver pObsrvr
	)
	throws Exception
	{
	HttpURLConnection conn = (HttpURLConnection) updateURL.openConnection();

	conn.setConnectTimeout(20*1000);
	conn.setReadTimeout(2*60*1000);
	conn.setRequestMethod("GET");
	conn.setDoOutput(true);
	conn.connect();

	int respCode = conn.getResponseCode();
	String respMsg = conn.getResponseMessage();
	BJLogger.addTrace("AutoUpdate", "server response: " + respCode + " " + respMsg);

	long pFileSize = 0;	// number of bytes in file
	InputStream lvInStrm = null;
	// Find the expected size in the Content-Length header...
	int headerIdx = 1;
	while (true) {
		String val = conn.getHeaderField(headerIdx);
		String key = conn.getHeaderFieldKey(headerIdx);
		if ((val == null) || (key == null))  break;  // end when null field
		if	(key.equalsIgnoreCase("Content-Length"))
			try { pFileSize = Long.parseLong(val); }
			catch (NumberFormatException e)	{
				BJLogger.addLine(
					"Could not determine size of new version: "
					+ e.getMessage());
				return null;
			}
		headerIdx++;
	}
	lvInStrm = new BufferedInputStream(conn.getInputStream());;	// use buffered stream
	// Verify file size was given...
	if (pFileSize == 0)  {
		BJLogger.addLine(
			"Could not determine size of new version so update could not be performed.");
		lvInStrm.close();
		return null;
	}

	final String lvStatus = "Downloading new version";
	if (pObsrvr.prepareForProgress(false, lvStatus))
		{lvInStrm.close(); return null;}

	// Prepare the output file...
	OutputStream lvOutStrm = null;
	long lvTempLenCounter=0;
	boolean lvAborted=false;
	byte[] buffer = new byte[8192];
	int length = 0;
	try
		{lvOutStrm = new FileOutputStream(updateFile);
		// Send all bytes from input stream to outfile...
		while ( (length = lvInStrm.read(buffer)) != -1)
			{
			lvOutStrm.write(buffer,0,length);	// write the delta
			lvTempLenCounter += length;
			// Check for cancellation from observer
			if (pObsrvr.setStatus(lvStatus, (lvTempLenCounter * 1.0)/pFileSize))
				{lvAborted=true; devlog(" ##### Download loop detected abort.");break;}
			}
		}
	catch(IOException e)
		{
		BJLogger.addLine("Transfer IOException: "+updateFile.getName()+". Reason: "+e.getMessage());
		lvAborted=true;
		}
	// Close the file handle now...
		if((lvInStrm != null))
			try{lvInStrm.close();}
			catch(java.io.IOException e)
				{BJLogger.addLine("IOException closing Stream in vrsnDoDownload(): "+e.getMessage());}
		else	{lvAborted=true;}
	if ( ! lvAborted)	pObsrvr.setStatus("Preparing new version", 1.00);
	if (lvOutStrm != null)
	try	{lvOutStrm.close();}
	catch(IOException e)
		{
		BJLogger.addLine(
			"Error: IOException closing stream in vrsnDoDownload() for "
			+updateFile.getName()+".  Reason:  "+e.getMessage());
		lvAborted=true;
		}
	// Make sure length is same as hoped...
	if	( ( ! lvAborted) && (lvTempLenCounter != pFileSize))
		{
		BJLogger.addLine(
			"The size of the file transferred ("+lvTempLenCounter+
			") doesn't match the size expected ( "+pFileSize+").");
		lvAborted=true;
		}
	if(lvAborted) return null;
	else // this is the only success case; data transfer is complete
		{
		BJLogger.addTrace(
				"AutoUpdate", "got " + lvTempLenCounter + " bytes from " + updateURL);
		return "OK";
		}
	}



}/* END class definition */
