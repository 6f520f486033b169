package com.bj5.bridge.stub;

import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.Verbose;
import com.bj5.bridge.fail.Failure;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserDbGateway;
import com.bj5.sess.backend.BJUserVrsnCheckInfo;

/** AutoUpdaterStub checks the version-check servers for updates,
  * but does not download or install them.
  *
  */
public
class AutoUpdaterStub
extends Verbose
implements AutoUpdater
{

public AutoUpdaterStub()
  {
  // The no-argument form is verbose.
  this(true);
  }

public AutoUpdaterStub(
  boolean pVerbose)
  {
  super(pVerbose);
  }



/** Answers the title for an alert about the update check.
  */
public String getAlertableTitle ()
  	{
    return "AutoUpdaterStub Failure";
  	}//getAlertableTitle

/** Answers the message for an alert about the update check, for the given button.
  */
public String getAlertableMessageForButton (
  String pDefBtnTxt)
  	{
    String msg = "AutoUpdaterStub getAlertableMessageForButton('"+ pDefBtnTxt +"')";
    return msg;
  	}//getAlertableMessageForButton

/** Answers the version-info record describing the last-performed
  * software-version check.
  */
public BJUserVrsnCheckInfo getLastCheckInfo ()
	{
	// Null until a check has stored a record. A check whose gateway call throws leaves the
	// previous record, while an expired-version check still stores the record it read.
	return curInfo;
	}//getLastCheckInfo


/** Answers whether auto-update logic requires authentication.
  * This stub always answers false.
  */
public boolean isAuthenticationNeeded ()
	throws Exception
	{
	return false;
	}//isAuthenticationNeeded


/** Checks for what updates may be available.
  *
  * @param pObsrvr BJNetThreadObserver, observing the running network thread.
  * @param checkType int indicating the type of software-check being performed.
  * 
  * @return an int indicating any appropriate process return-status.
  */
public int performCheck (
	BJNetThreadObserver pObsrvr, int checkType)
	throws Exception
	{
	// Contacts the servers through the gateway; nothing is downloaded or installed.
	return performCheck_Real( pObsrvr, checkType );
	}//performCheck



/** Downloads any new version information.
  */
public void performDownload (
	BJNetThreadObserver pObsrvr)
	throws Exception
	{
	// Download and install always throw Failure; this stub only checks.
	throw new Failure("UNIMPLEMENTED: performDownload()");
	}//performDownload

/** Performs the install or full-install of an available update.
  */
public void performUpdate (Runnable runBeforeExit) throws Exception
  	{
	throw new Failure("UNIMPLEMENTED: performUpdate()");
  	}//performUpdate

  	
//============================================================
// -- AutoUpdaterStub State
//============================================================
// MARK:* State

private BJUserVrsnCheckInfo  curInfo;


//------------------------------------------------------------
// -- AutoUpdaterStub Process
//------------------------------------------------------------
// MARK:* Process

/** readInfo_Fake() answers a generic version check record whose
  * maximum version is the current version, without contacting
  * the servers.
  */
private BJUserVrsnCheckInfo readInfo_Fake (
	BJNetThreadObserver	pObsrvr,
	int checkType) {
	final int  curVersCode = BJConstants.bjkVersCode();
	BJUserVrsnCheckInfo  result = new BJUserVrsnCheckInfo();
	result.setMinInfo(0, "0.0.0", "no-min-name");
	result.setMaxInfo( curVersCode, "0.0." + curVersCode, "no-max-name" );
	return result;
	}//readInfo_Fake


/** performCheck_Real() fetches version-check data,
  * but it's up to the control level to decide what
  * it all means.
  * @return zero, or throws an Exception if the current version is expired.
  */
// MARK:* checkRealResult()
private
int performCheck_Real (
	BJNetThreadObserver	pObsrvr, int checkType)
	throws Exception
	{
	// Stored before validation, so getLastCheckInfo reflects this check even when the check then
	// throws.
	curInfo = readInfo_Gateway( pObsrvr, checkType );
	if (curInfo == null) {
		String msg =
			"A null version info record was received when checking for software updates.";
		BJLogger.addLine(msg);
		throw new Exception(
			"Could not retrieve info record from version-check servers.");
		}
	
	int  curVersId = BJConstants.bjkVersCode();
	BJLogger.addTrace("AutoUpdate", "curVersCode: "+ curVersId );
	// Expiry rule: with a required minimum of 120 and a current code of 118, the check throws; at
	// 120 or above it passes.
	if (curVersId < curInfo.getMinId())
		{
		String message = "current version-code: "+ curVersId +
			", required minimum version-code: "+ curInfo.getMinId();
		BJLogger.addLine(message);
		
		message =
			"Current version of software is expired.\n" +
			" An update to v"+ curInfo.getMaxDesc() +" with version-code "+ curInfo.getMaxId() +
			" is required.\n Current software version doesn't support auto-update yet.";
		throw new Exception(message);
		}
	
	// Both the up-to-date path and the update-available path answer 0. The difference shows only
	// in the log and in curInfo.
	if ( curInfo.isUpToDate() ) {
		return 0;
    	}
	
	// -- remote version differs from the current one
	String message = "Available update to version: "+ curInfo.getMaxDesc() +
			", with version-code: "+ curInfo.getMaxId();
	BJLogger.addLine(message);
	return 0;
	}//performCheck_Real

private BJUserVrsnCheckInfo readInfo_Gateway (
	BJNetThreadObserver	pObsrvr,
	int checkType)
	throws Exception
	{
	BJUserDbGateway  gateway = new BJUserDbGateway(pObsrvr);
	// Identity fields are sent empty; only the check type varies between calls.
	return gateway.versionCheck(checkType, "", "", "", "");  // blank identity parameters
	}//readInfo_Gateway


}//!AutoUpdaterStub
