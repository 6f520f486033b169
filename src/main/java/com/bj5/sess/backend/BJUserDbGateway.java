/*
 * Talks to the remote account server through HTTPS POST queries for account, deployment-realm,
 * user-id, passphrase and version operations, and reports progress and stop requests through the
 * observer passed to the constructor. The usual sequence is: check the poster, ask the observer
 * whether the user stopped, ping the host with repeated socket connects, set authorization on the
 * shared poster, then post a named query and read the status in element 0 of the returned string
 * array. Known error statuses become explainable exceptions through decodeError, while the looping
 * methods treat unknown statuses by waiting out a reconnect delay and posting again until the user
 * stops. Values parsed from successful responses are kept in fields for the getters. Methods that
 * never call setAuthorization post with whatever credentials the shared poster was last given.
 */
package com.bj5.sess.backend;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJExplainableException;
import com.bj5.core.BJLogger;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.core.commdb.Base64;
import com.bj5.core.commdb.CGIUtil;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.util.BJDplyRealm;

import java.util.Vector;

public class BJUserDbGateway implements BJBJCommLostObserver {

	private static final boolean		DEVMODE = false;

	/**
	 * Single poster shared by every query method; its authorization is replaced by the methods
	 * that call setAuthorization and is otherwise reused as is.
	 */
	private BJHttpPOSTer				ivHttper = null;
	
	/**
	 * Only ever set to true: by a missing poster in the ping, by a user stop during a reconnect
	 * wait, or by a version-check parse failure. Nothing in this class clears it, so
	 * possibleErrors stays true once any of these happens.
	 */
	private boolean						ivPossibleConnErrors = false; // set when connection errors may have occurred
	
	/**
	 * Set to true each time the progress observer reports a stop, and never reset in this class.
	 */
	private boolean						ivUserStopped;
	
	/**
	 * Required at construction because every network method, along with both wait loops, polls
	 * prepareForProgress; a true result from it is treated everywhere as a user stop.
	 */
	private BJNetThreadObserver			ivNetObsrvr = null;
	
	private BJdbPrefs					ivPrefsRec = null;
	private String						ivDBHostOrIP;

	/**
	 * Filled from element 1 of a successful validateCompId, validateCompIdGetCrypto or
	 * validateAcctAndComp response, and empty until one of them succeeds.
	 */
	private String						ivUserEmailFromServer = "";
	/**
	 * Starts at 1 and keeps that value until a validate or create response is parsed into it; a
	 * parse failure leaves the previous value in place.
	 */
	private int							ivCompIdAllocGBFromServer = 1;
	/**
	 * Only ever switched to true, when response element 3 equals "1"; a later response of "0" does
	 * not set it back to false.
	 */
	private boolean						ivForcePswdReset = false;
	
	
	/**
	 * Reads the CGI base path from config, falling back to the literal "MISSING" when none is set,
	 * takes the host from the shared preferences, and builds the poster on port 443 from both. A
	 * null observer is rejected immediately because every later call dereferences it.
	 */
	public BJUserDbGateway( BJNetThreadObserver pObsrvr ) {
		super();
		if (pObsrvr == null) {
			throw new IllegalArgumentException( "BJNetThreadObserver can not be null" );
		}

		String CGI_BASEPATH = BJConfig.config().findUserOrConfigString( "cgiBasePath", "MISSING");
		
		ivNetObsrvr = pObsrvr;
		ivPrefsRec = BJSettingsDB.sharedPrefs();
		ivDBHostOrIP = ivPrefsRec.getAccHost();
		
		BJLogger.addTrace( "CGI", "ivDBHostOrIP: " + ivDBHostOrIP);
		BJLogger.addTrace( "CGI", "cgiBasePath: " + CGI_BASEPATH );
		
		ivHttper = BJHttpPOSTer.newInstance( ivDBHostOrIP, 443, CGI_BASEPATH, ivPrefsRec );

	}
	/**
	 * Tells whether this is running as the support tool.
	 * @return true for the support tool
	 */
	private boolean isSupportTool() {
		return CoreBridge.getIsSupportTool();
	}
	
	
	/**
	 * Turns a known server status into a BJExplainableException whose wording uses the configured
	 * user and password terms. For any status not matched here the method returns normally, and
	 * that is how callers tell an unknown status apart: their own fallback logging and retry code
	 * runs only after this call returns.
	 */
	private void decodeError( String status ) throws Exception {
		String ITEM = BJConfig.words().username();
		String PASS = BJConfig.words().userpass();


		if ( status.equals("REALM_CANT_SET_CRYPTO") ) {
			throw new BJExplainableException( "This "+ ITEM + " is not permitted to set its own " +
				"encryption.  You are probably using an incorrect download of the deployed software." );
		}
		else if ( status.equals("REALM_HASH_MISMATCH") ) {
			throw new BJExplainableException( "The pass phrase entered " +
				"does not match the previously set value for this Deployment Realm." );
		}
		else if ( status.equals("REALM_ID_MISMATCH") ) {
			throw new BJExplainableException( "The Deployment Realm for this "+ ITEM +" does not match.  You are probably " +
				"using an incorrect download of the deployed software." );
		}
		else if ( status.equals("REALM_CRYPT_ALREADY_SET") ) {
			throw new BJExplainableException( "The Encryption for this Deployment Realm has already been set and can not be over-written." );
		}
		else if ( status.equals("REALM_ERROR_UPDATE") ) {
			throw new BJExplainableException( "The Deployment Realm could not be updated with the current Encryption settings." );
		}
		else if ( status.equals("REALM_NOTFOUND") ) {
			throw new BJExplainableException( "The Deployment Realm could not be located." );
		}
		else if ( status.equals("ERROR_NEWCOMPID_EXISTS") ) {
			throw new BJExplainableException( "The "+ ITEM +" you entered already exists.  " +
				"Please click 'Go Back' and choose to Re-install if you would like to use this "+ ITEM +"." );
		}
		else if ( status.equals("COMPID_NEW_DISALLOW") ) {
			throw new BJExplainableException( "Creating a new "+ ITEM +" is not permitted for this Account." );
		}
		else if ( status.equals("ERROR_NEWCOMPID") ) {
			throw new BJExplainableException( "The "+ ITEM +" you entered could not be created at this time.  Please try a different "+ ITEM +"." );
		}
		else if ( status.equals("ERROR_COMPID") ) {
			throw new BJExplainableException( "Your "+ PASS +" could not be changed due to a communications error.  Please try again." );
		}
		else if ( status.equals("COMPID_NOTFOUND") ) {
			throw new BJExplainableException( "The "+ ITEM +" and "+ PASS +" combination does not exist.  " +
			"Please correct this information and try again." );
		}
		else if ( status.equals("COMPID_NOT_ACTIVE") ) {
			throw new BJExplainableException( "The "+ ITEM +" entered is no longer Active.  " +
				"Please use a different "+ ITEM +" and try again." );
		}
		else if ( status.equals("USR_NOTOSX") ) {
			throw new BJExplainableException( "The "+ ITEM +" entered is not designated as using Mac OS X.  " +
				"Please use a different "+ ITEM +" and try again." );
		}
		else if ( status.equals("NOTFOUND") ) {
			throw new BJExplainableException( "Your Account Id/Password combination entered in the Preferences " +
					"does not exist on our " + BJConstants.appName() + "\u2122 servers.  " +
			"Please correct this information and try again." );
		}
		else if ( status.equals("EXPIRED") ) {
			throw new BJExplainableException( "Your Trial Period has now ended.  If you wish to subscribe to our " +
					BJConstants.appName() + "\u2122 service please" + BJConstants.bjkContactToActivate() );
		}
		else if ( status.equals("INACTIVE") ) {
			throw new BJExplainableException( "This account is no longer an active " +
					BJConstants.appName() + "\u2122 account.  If you wish to re-activate this account please" +
					BJConstants.bjkContactToActivate() );
		}
	}

	/**
	 * Connects in rounds of ten, each attempt passing 15000 to justSocketConnect, with a 5-second
	 * wait between failed attempts; once ten attempts fail it waits one more minute through
	 * allSystemsWaitForReconnect and begins a new round. It returns true on the first successful
	 * connect and false only when the poster is missing or the user stops, so a host that stays
	 * unreachable keeps it looping. The method must be synchronized because wait() needs the
	 * object's monitor.
	 */
	private synchronized boolean helloPingRemote( String pHost ) {
		String lvMsg;
		
		if (ivHttper == null) {
			BJLogger.addLine( "Null HTTPer encountered in helloPingRemote()." );
			ivPossibleConnErrors = true;
			return false;
		}
		while (true) {
			// Attempt numbering starts at 1, so only retries show a count, for example "Connecting
			// (attempt 2)".
			for ( int i=1; i<=10; i++ ) {
				if (i > 1) {
					lvMsg = "Connecting (attempt " + i + ")";
				}
				else {
					lvMsg = "Connecting";
				}
				if ( ivNetObsrvr.prepareForProgress( true, lvMsg ) ) {
					ivUserStopped = true;
					return false;
				}
				if ( ivHttper.justSocketConnect( 15000 ) ) {
					return true;
				}
				// The stop is checked again after a failed connect, so a stop that arrives during
				// the connect timeout is acted on before the 5-second pause.
				if ( ivNetObsrvr.prepareForProgress( true, lvMsg ) ) {
					ivUserStopped = true;
					return false;
				}
				// An interrupt is swallowed, so it only shortens this pause and the next attempt
				// still runs.
				try { wait(5000); } catch ( InterruptedException e ) {}
			}
			if (! allSystemsWaitForReconnect( 1, "Could not establish connection." )) {
				ivUserStopped = true;
				return false;
			}
		}

	}

	/**
	 * Validates the account id and password and returns that account's deployment realms. It
	 * throws on a missing poster, a user stop, a failed ping, a null response or a known error
	 * status; an unknown status waits ten minutes and then posts the same query again.
	 */
	public Vector<BJDplyRealm> validateAcctReturningDplyRealms( String pAcctId, String pPswd )
		throws Exception {

		String[] lvRespArray;
		int lvNumRealms;
		Vector<BJDplyRealm> lvRealmVect;
		BJDplyRealm lvRealm;
		String lvEncryptIsSetStr;
		int lvNumNonItemParmsAtEnd;
		int lvNumNonServerParmsAtStart;
		int lvRlmParams;

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in validateAcctReturningDplyRealms()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Validating Account" ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		// Only the account credentials are sent; the user-id slots are passed as null.
		ivHttper.setAuthorization( pAcctId, pPswd, null, null );
		String[][] lvParamArray = {};
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwValidateAcctGetRealms.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in validateAcctReturningDplyRealms()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				lvRlmParams = 4;
				lvNumNonServerParmsAtStart = 1;
				lvNumNonItemParmsAtEnd = 1;
				// The response holds the status, then four fields per realm, then one trailing
				// item, so two slots are excluded before dividing by four. For example, length 10
				// gives (10 - 2) / 4 = 2 realms read from indices 1 to 4 and 5 to 8, and index 9
				// is ignored. A length of 1 gives -1 / 4, which truncates to 0 in Java, so the
				// result is an empty vector.
				lvNumRealms = (lvRespArray.length - (lvNumNonServerParmsAtStart + lvNumNonItemParmsAtEnd)) / lvRlmParams;
				lvRealmVect = new Vector<BJDplyRealm>( lvNumRealms );
				lvRealm = null;
				for ( int lvLine = 0; lvLine < lvNumRealms; lvLine++ ) {
					lvRealm = new BJDplyRealm();
					// Each realm's fields are found at 1 + field + realm * 4; the id must parse as
					// an integer or the NumberFormatException leaves this method.
					lvRealm.setUniqueId( new Integer( lvRespArray[lvNumNonServerParmsAtStart + 0 + lvLine * lvRlmParams] ) );
					lvRealm.setRealmName( lvRespArray[lvNumNonServerParmsAtStart + 1 + lvLine * lvRlmParams].trim() );
					lvEncryptIsSetStr = lvRespArray[lvNumNonServerParmsAtStart + 2 + lvLine * lvRlmParams];
					// Only the exact string "0" means encryption is unset; any other value,
					// including an empty one, counts as set.
					if ( lvEncryptIsSetStr.equals( "0" ) ) {
						lvRealm.setEncyrptionIsSet( false );
					}
					else {
						lvRealm.setEncyrptionIsSet( true );
					}
					lvRealm.setEncryptHint( lvRespArray[lvNumNonServerParmsAtStart + 3 + lvLine * lvRlmParams] );
					lvRealmVect.addElement( lvRealm );
				}
				return lvRealmVect;
			}
			else {
				// Any status decodeError recognises throws from here; reaching the next line means
				// the status was unknown.
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				// Waits ten minutes with stop checks and then repeats the unchanged post at the
				// top of the loop.
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}

	/**
	 * Sends a realm's passphrase hash and hint to the realm-encryption query, either only to check
	 * them (pValidateOnly) or to store them. It sets no authorization, so it posts with the
	 * credentials the poster already holds, normally those from validateAcctReturningDplyRealms.
	 */
	public void validateOrSetCryptoForRealm( 	String pHash,
												String pHint,
												int pUniqueRealmId,
												boolean pValidateOnly )
		throws Exception {

		String[] lvRespArray;
		String lvValidateOnly;

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in setupEncryptionForRealm()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Validating Account" ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		lvValidateOnly = "0";
		// The server flag is the string "1" for validate-only and "0" for set.
		if ( pValidateOnly ) { lvValidateOnly = "1"; }
		// Hash and hint are Base64-encoded from getBytes() in the platform default charset, so a
		// null hash or hint throws NullPointerException here, before anything is sent.
		String[][] lvParamArray =
			{{"RlmCryptVldt",lvValidateOnly},
			{"RlmCryptHash",Base64.encodeBytes(pHash.getBytes())},
			{"RlmCryptHint",Base64.encodeBytes(pHint.getBytes())},
			{"RlmCryptRlmId",String.valueOf(pUniqueRealmId)}};
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwSetEncryptForRealm.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in setupEncryptionForRealm()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				return;
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}

	/**
	 * Runs the two checks that come before a postToCGI call: the poster must exist, and the
	 * observer must not report a stop. Unlike the other methods, no ping follows.
	 */
	private void prepareForCGI(String prepMessage) throws Exception {
		if (ivHttper == null) {
			BJLogger.addLine("Null HTTPer encountered in prepareForCGI().");
			throw new Exception("NULL_HTTPER");
		}
		if (ivNetObsrvr.prepareForProgress( true, prepMessage ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}

	}
	/**
	 * Post to the CGI and get back a response. Throws an exception
	 * describing the error when the server does not answer OK.
	 * @param cgiName The name of the cgi
	 * @param paramArray The POST params to send
	 * @return the response to the post
	 * @throws Exception upon errors
	 */
	private String[] postToCGI(String cgiName, String[][] paramArray) throws Exception {
		// Posts once with no retry loop, so a caller sees the first failure straight away.
		String[] responseArray = ivHttper.doPost(cgiName, paramArray);
		if (responseArray == null) {
			BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in postAndGetCGIResponse()");
			throw new Exception("NULL_RESPONSE");
		} 
		String status = responseArray[0];
		if ( status.equals( "OK" ) ) {
			return responseArray;
		}
        else {
			// Display a specific user error message for known statuses
			decodeError( status );
			// an unknown status: report it to the user without retrying
			String description = "A serious error occurred while talking with the " +
										BJConstants.appName() + "\u2122 servers that " +
										"has prevented further communication.";
			// An unknown status ends the call with the generic message followed by the raw status
			// on its own line.
			throw new BJExplainableException(description + "\n " + status);
		} 
	}
	/**
	 * Ask for a refresh on a limit that we realize may be stale.
	 * @return the limit from the server
	 * @throws Exception
	 */
	public int refreshedAllocInGBs() throws Exception {
		// Neither a ping nor an authorization is set here, so the request relies on credentials
		// set by an earlier call on this gateway.
		prepareForCGI("Refreshing limit value");
		String[][] lvParamArray = {};
		String[] responseArray = postToCGI("v5-lwCompIdRfrshAllocGB.qry", lvParamArray);
		int value = 0;
		try {
			// The limit is read from response element 1; a missing element or a non-numeric value
			// is logged and rethrown as a plain Exception carrying the original message.
			value = Integer.valueOf(responseArray[1]);
		} catch (Exception e) {
			// notice the failure
			BJLogger.addLine("RfrshAlloc validation error: " + e.getMessage() );
			throw new Exception("RfrshAlloc validation error: " + e.getMessage());
		}
		return value;
	}
	/**
	 * Refreshes the allocation limit by calling the comp id validation cgi
	 * with a made-up realm crypto and realm id.
	 * 
	 * @return the limit from the server
	 * @throws Exception
	 */
	public int klugeRefreshLimit() throws Exception {
		// fake realm crypto and id
		String fakeRealmCryptHashBASE64 =
			"NmE1ZDllZTE0Y2IxYjU4NzNmNzYwZDQ1N2UxMzQxOTM=";
		int fakeRealmCryptID = 14;

		String lvVersOS;
		String lvVersNumber;
		String lvVersString;
		lvVersOS = BJConstants.bjkVersOS();
		lvVersNumber = BJConstants.bjkVersNumber();
		lvVersString = BJConstants.bjkVersString();

		// As in refreshedAllocInGBs, this posts with whatever authorization the poster already
		// holds.
		prepareForCGI("Kluged refresh of limit value");
		String[][] lvParamArray = {
		{"RlmCryptHash",fakeRealmCryptHashBASE64},
		{"RlmCryptRlmId",String.valueOf(fakeRealmCryptID)},
		{"VrsOS",isSupportTool()?"":lvVersOS},
		{"VrsNum",isSupportTool()?"":lvVersNumber},
		{"VrsTxt",isSupportTool()?"":lvVersString}};
		String[] responseArray = postToCGI( "v5-lwCompIdValidate.qry", lvParamArray );
		int value = 0;
		try {
			value = Integer.valueOf(responseArray[2]);
		} catch (Exception e) {
			BJLogger.addLine("CompIdValidate validation error: " + e.getMessage() );
			throw new Exception("CompIdValidate validation error: " + e.getMessage());
		}
		return value;
	}

	/**
	 * Validates a user id against the account and realm hash, then stores the email, allocation
	 * and forced-reset flag from the response. Known statuses throw, unknown ones wait ten minutes
	 * and repost, and a user stop throws "USER_STOP".
	 */
	public void validateCompId(	String pAcctId,
								String pCompId,
								String pCompPswd,
								int pRealmUnqId,
								String pRealmHash )
	throws Exception {

		String[] lvRespArray;
		String lvPswdResetStr;
		String lvArch;
		String lvVersNumber;
		String lvVersString;

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in validateCompId()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Validating " + BJConfig.words().user() ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		// Authorizes with the account id, the user id and its password; the account password slot
		// is null.
		ivHttper.setAuthorization( pAcctId, null, pCompId, pCompPswd );
		lvArch = BJConstants.bjkArchCode();
		lvVersNumber = BJConstants.bjkVersNumber();
		lvVersString = BJConstants.bjkVersString();
		String[][] lvParamArray =
			{{"RlmCryptHash",Base64.encodeBytes(pRealmHash.getBytes())},
			{"RlmCryptRlmId",String.valueOf(pRealmUnqId)},
			{"VrsOS",isSupportTool()?"":System.getProperty("os.version")+lvArch+System.getProperty("java.specification.version")},
			{"VrsNum",isSupportTool()?"":lvVersNumber},
			{"VrsTxt",isSupportTool()?"":lvVersString}};
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwCompIdValidate.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in validateCompId()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				// Fields are assigned in order, so a short or malformed response updates only the
				// fields before the failing index. For example, a length-2 response sets the email
				// and then fails on element 2, leaving the old allocation and reset flag.
				try {
					ivUserEmailFromServer = lvRespArray[1];
					ivCompIdAllocGBFromServer = Integer.valueOf( lvRespArray[2] );
					lvPswdResetStr = lvRespArray[3];
					if ( lvPswdResetStr.equals( "1" ) ) {
						ivForcePswdReset = true;
					}
				}
				catch ( Exception e ) {
					// The parse failure is only logged, and the method still returns normally as
					// if validation succeeded.
					BJLogger.addLine( BJConfig.words().username()+" validation error: " + e.getMessage() );
				}
				return;
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}
	/**
	 * this asks the server for the crypto for the realm associated with this
	 * comp id
	 * 
	 * 
	 * @param pAcctId
	 * @param pCompId
	 * @param pCompPswd
	 * @return realm containing the crypt hint and whether encryption is set
	 * @throws Exception
	 */
	public BJDplyRealm validateCompIdGetCrypto ( 	String pAcctId,
													String pCompId,
													String pCompPswd
													)
	throws Exception
	{

		// Realm fields start at index 4, after the status, email, allocation and reset flag.
		String[] lvRespArray;
		String lvPswdResetStr;
		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in validateCompIdGetCrypto()." );
			throw new Exception( "NULL_HTTPER" );
		}
		String ITEM= BJConfig.words().username();
		if ( ivNetObsrvr.prepareForProgress( true, "Validating " + ITEM  ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		ivHttper.setAuthorization( pAcctId, null, pCompId, pCompPswd );
		String lvVersOS;
		String lvVersNumber;
		String lvVersString;
		lvVersOS = BJConstants.bjkVersOS();
		lvVersNumber = BJConstants.bjkVersNumber();
		lvVersString = BJConstants.bjkVersString();
		String[][] lvParamArray =
			{
			{"VrsOS",isSupportTool()?"":lvVersOS},
			{"VrsNum",isSupportTool()?"":lvVersNumber},
			{"VrsTxt",isSupportTool()?"":lvVersString}};
		int realmParamsBeginOffSet =4;
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwCompIdValidateGetCrypto.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in validateCompIdGetCrypto()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			// The response is logged through the shared CGI utility before the status is examined.
			CGIUtil.logResponse("CGI", lvRespArray, "validateCompIdGetCrypto()");
			if ( lvRespArray[0].equals( "OK" ) ) {
				try {
					ivUserEmailFromServer = lvRespArray[1];
					ivCompIdAllocGBFromServer = Integer.valueOf( lvRespArray[2] );
					lvPswdResetStr = lvRespArray[3];
					if ( lvPswdResetStr.equals( "1" ) ) {
						ivForcePswdReset = true;
					}
				
					// The realm is read from elements 4 to 7 in the same order as in
					// validateAcctReturningDplyRealms: id, name (trimmed), encryption flag ("0"
					// means unset) and hint.
					BJDplyRealm lvRealm = new BJDplyRealm();
					lvRealm.setUniqueId( Integer.valueOf(
						lvRespArray[realmParamsBeginOffSet + 0] ) );
					lvRealm.setRealmName( lvRespArray[realmParamsBeginOffSet + 1].trim() );
					String lvEncryptIsSetStr = lvRespArray[realmParamsBeginOffSet + 2];
					if ( lvEncryptIsSetStr.equals( "0" ) ) {
						lvRealm.setEncyrptionIsSet( false );
					}
					else {
						lvRealm.setEncyrptionIsSet( true );
					}
					lvRealm.setEncryptHint( lvRespArray[realmParamsBeginOffSet + 3] );

					return lvRealm;
				}
				catch ( Exception e ) {
					// A parse failure waits for the reconnect delay, then posts again unless
					// stopped. Fields assigned before the failure keep their new values.
					BJLogger.addLine( BJConfig.words().username()+" validation error: " + e.getMessage() );
					if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
						ivUserStopped = true;
						throw new Exception( "USER_STOP" );
					}
					// ask the server again
					continue;
				}
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication ( "
					+ lvRespArray[0] +" )." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}

	/**
	 * Does the same validate-or-set exchange as validateOrSetCryptoForRealm, but against the
	 * user-id query, posting with the credentials the poster already holds.
	 */
	public void validateOrSetCryptoForCompId(	String pHash,
												String pHint,
												int pUniqueRealmId,
												boolean pValidateOnly )
		throws Exception {

		String[] lvRespArray;
		String lvValidateOnly;

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in validateOrSetCryptoForCompId()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Validating Account" ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		lvValidateOnly = "0";
		if ( pValidateOnly ) {
			lvValidateOnly = "1";
		}
		String[][] lvParamArray =
			{{"RlmCryptVldt",lvValidateOnly},
			 {"RlmCryptHash",Base64.encodeBytes(pHash.getBytes())},
			 {"RlmCryptHint",Base64.encodeBytes(pHint.getBytes())},
			 {"RlmCryptRlmId",String.valueOf(pUniqueRealmId)}};
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwCompIdVldtOrSetCrypto.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in validateOrSetCryptoForCompId()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				return;
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}

	/**
	 * Creates a new user id under the account with the given realm and profile details, then
	 * stores the allocation the server returns. Both account and user-id credentials are set. The
	 * ERROR_NEWCOMPID_EXISTS and COMPID_NEW_DISALLOW statuses throw through decodeError.
	 */
	public void createCompId(	String pAcctId,
								String pAcctPswd,
								String pCompId,
								String pCompPswd,
								int pRealmUnqId,
								String pRealmHash,
								String pCtgry1,
								String pRealName,
								String pEmail )
	throws Exception {

		String[] lvRespArray;
		String lvVersNumber;
		String lvVersString;


		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in createCompId()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Creating " + BJConfig.words().user() ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		ivHttper.setAuthorization( pAcctId, pAcctPswd, pCompId, pCompPswd );
		String lvVersOS;
		lvVersOS = BJConstants.bjkVersOS();
		lvVersNumber = BJConstants.bjkVersNumber();
		lvVersString = BJConstants.bjkVersString();
		// Only the realm hash is Base64-encoded; the category, real name and email are sent as
		// given.
		String[][] lvParamArray =
			{{"RlmCryptHash",Base64.encodeBytes(pRealmHash.getBytes())},
			{"RlmCryptRlmId",String.valueOf(pRealmUnqId)},
			{"CidNewCtgry1",pCtgry1},
			{"CidNewRealname",pRealName},
			{"CidNewEmail",pEmail},
			{"VrsOS",isSupportTool()?"":lvVersOS},
			{"VrsNum",isSupportTool()?"":lvVersNumber},
			{"VrsTxt",isSupportTool()?"":lvVersString}};
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwCompIdCreate.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in createCompId()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				try {
					// For this query the allocation sits at element 1; a parse failure is logged
					// and creation is still treated as successful.
					ivCompIdAllocGBFromServer = Integer.valueOf( lvRespArray[1] );
				}
				catch ( Exception e ) {
					BJLogger.addLine( "" + BJConfig.words().username()+" creation error: " + e.getMessage() );
				}
				return;
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}

	/**
	 * Changes a user id's password, authenticating with the current one and sending the new one
	 * Base64-encoded.
	 */
	public void changeCompIdPswd( 	String pAcctId,
									String pCompId,
									String pCompPswdCurrent,
									String pCompPswdNew )
	throws Exception {

		String[] lvRespArray;

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in changeCompIdPswd()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Changing " + BJConfig.words().userpass() ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}
		ivHttper.setAuthorization( pAcctId, null, pCompId, pCompPswdCurrent );
		String[][] lvParamArray = {{"CidNewPswd",Base64.encodeBytes(pCompPswdNew.getBytes())}};
		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwChangeCompIdPswd.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in changeCompIdPswd()" );
				throw new Exception( "NULL_RESPONSE" );
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				// After success the poster's authorization is switched to the new password;
				// without this, later calls on this gateway would still send the old, now rejected
				// password.
				ivHttper.setAuthorization( pAcctId, null, pCompId, pCompPswdNew );
				return;
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					throw new Exception( "USER_STOP" );
				}
			}
		}
	}
	/**
	 * Call the passphrase good server cgi and accept an OK as success, all else not.
	 * When the test setting is on, a test flag is set on the server instead.
	 * @throws Exception
	 */
	public void confirmPassphraseOK() throws Exception {
		String cgiName = "v5-lwSetPassphraseTestSuccess.qry";
		String[][] lvParamArray = {};

		// set up test data to control the setup
		boolean flagState = false;
		if (BJConstants.getTestBoolean("test.confirmPassphrase.set")) {
			// set the flag on the server and in code here
			cgiName = "v5-lwTempSetForcePassphraseTestFlag.qry";
			flagState = BJConstants.getTestBoolean("test.confirmPassphrase.state");
			// The flag is sent as the string "true" or "false" from Boolean.toString.
			String[][] flagParams = new String[][]{{"FlagBool", Boolean.toString(flagState)}};
			lvParamArray = flagParams;// update the params that are sent to the server
			ConfirmPassphrase.setBoolean(flagState);// toggle the flag on the passphrase
		}
		BJLogger.addTrace("passphraseOK", "CGI: " + cgiName + ", flagState: " + flagState);


		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in confirmPassphraseOK()." );
			throw new Exception( "NULL_HTTPER" );
		}

		if ( ivNetObsrvr.prepareForProgress( true, "Confirming passphrase") ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			throw new Exception( "PING_FAIL" );
		}

		// Posted once with no retry loop, unlike most methods here.
		String[] lvRespArray = ivHttper.doPost( cgiName, lvParamArray );
		if ( lvRespArray == null ) {
			BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in confirmPassphraseOK()" );
			throw new Exception( "NULL_RESPONSE" );
		}
		logResponse(lvRespArray, "confirmPassphraseOK()");
		if ( lvRespArray[0].equals( "OK" ) ) {
			return;
		}
		decodeError( lvRespArray[0] );
		BJLogger.addLine( "A serious error occurred while talking with the " +
				BJConstants.appName() + "\u2122 servers that has prevented further communication." );
		
		// An unknown status is treated like a user stop, and the raw status is carried in the
		// exception message.
		ivUserStopped = true;
		throw new Exception( "UNEXPECTED RESPONSE: " + lvRespArray[0] );
	}
	
	/**
	 * Prints the length and then each indexed element, but only when CGI tracing is on. A null
	 * response logs length -1 and prints no elements.
	 */
	private void logResponse(String[] response, String label) {
		if (BJLogger.willTrace("CGI")) {
			int len = -1;
			if (response != null) {
				len = response.length;
			}
			BJLogger.addTrace("CGI", "response in " + label + ", len: " + len);
			for (int i = 0; i < len; i++) {
				BJLogger.addLine("  " + i + ": " + response[i]);
			}
		}
	}
	/**
	 * Validates the account and user id together, reporting failures it detects itself as a
	 * returned code ("NULL_HTTPER", "USER_STOP", "PING_FAIL", "NULL_RESPONSE") instead of
	 * throwing. Null means success. Known server statuses still throw from decodeError.
	 */
	public String validateAcctAndComp( 	String pAcctId,
										String pAcctPswd,
										String pCompId,
										String pCompPswd )
	throws Exception {
		String[] lvRespArray;

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in helloValidateAcctGetVersion()." );
			return "NULL_HTTPER";
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Validating Account" ) ) {
			ivUserStopped = true;
			return "USER_STOP";
		}
		//
		// FIRST -- Ping the Host Server
		//
		if ( !helloPingRemote( ivDBHostOrIP ) ) {
			BJLogger.addLine( "Could not establish a connection to remote sync servers." );
			return "PING_FAIL";
		}
		ivHttper.setAuthorization( pAcctId, pAcctPswd, pCompId, pCompPswd );
		String[][] lvParamArray = {};

		while ( true ) {
			lvRespArray = ivHttper.doPost( "v5-lwValidate.qry", lvParamArray );
			if ( lvRespArray == null ) {
				BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in helloValidateAcctGetVersion()" );
				return "NULL_RESPONSE";
			}
			else if ( lvRespArray[0].equals( "OK" ) ) {
				// A missing email element is logged, and the call still returns success.
				try { ivUserEmailFromServer = lvRespArray[1]; }
				catch ( Exception e ) { BJLogger.addLine( "Could not retrieve email address: " + e.getMessage() ); }
				return null;
			}
			else {
				decodeError( lvRespArray[0] );
				BJLogger.addLine( "A serious error occurred while talking with the " +
					BJConstants.appName() + "\u2122 servers that has prevented further communication." );
				if ( !allSystemsWaitForReconnect( 10, "Lost remote connection." ) ) {
					ivUserStopped = true;
					return "USER_STOP";
				}
			}
		}
	}


	/**
	 * Posts the running version code, the request type and a special version id, then builds the
	 * check info from the whole response array. Nothing is pinged and nothing is retried, and
	 * decodeError is not consulted: any status other than OK throws with the raw status.
	 */
	public BJUserVrsnCheckInfo versionCheck( int pType, 	String pAcctId,
															String pAcctPswd,
															String pCompId,
															String pCompPswd )
		throws Exception {

		if ( ivHttper == null ) {
			BJLogger.addLine( "Null HTTPer encountered in versionCheck()." );
			throw new Exception( "NULL_HTTPER" );
		}
		if ( ivNetObsrvr.prepareForProgress( true, "Checking Version" ) ) {
			ivUserStopped = true;
			throw new Exception( "USER_STOP" );
		}

		int specialVersionID= BJConfig.bjkSpecialVersionId();
		// A test setting can override the configured special version id; without one, the
		// configured value is kept.
		specialVersionID = BJConstants.getTestInteger("test.special.version.id", specialVersionID);
		String[][] lvParamArray = {
			{"SvId",String.valueOf(specialVersionID)},
			{"VcType",String.valueOf(pType)},
			{"VcVrsnId",String.valueOf(BJConstants.bjkVersCode())}};
		
		String[] lvRespArray = ivHttper.doPost( "v5-lwVrsnCheck50301.qry", lvParamArray );
		if ( lvRespArray == null ) {
			BJLogger.addLine( "NULL Array returned from BJHttpPOSTer.doPost() in versionCheck()" );
			throw new Exception( "NULL_RESPONSE" );
		}

		if("OK".equals(lvRespArray[0])) {
			try {
				BJUserVrsnCheckInfo versionInfo = new BJUserVrsnCheckInfo();
	        	// the message and other data come from the array 
	        	versionInfo.setFromArray(lvRespArray);
	        	BJLogger.addTrace("VersionCheck", "versionInfo: " + versionInfo);
				return versionInfo;
			} catch (Exception e) {
				BJLogger.addException(e, "DB Response error in versionCheck()");
				// A malformed OK response is counted as a possible connection error before being
				// rethrown as "DB_ERROR".
				ivPossibleConnErrors = true;
				throw new Exception( "DB_ERROR - " + e);
			}	
		}
		else {
			throw new Exception("Unexpected gateway response: " + lvRespArray[0] );	
		}
		
	}

	/**
	 * Waits pMinutes minutes, made up of four 15-second waits per minute with a stop check before
	 * each one; for example, 10 minutes means 40 checks and 40 waits, 600 seconds in all. It
	 * returns false as soon as the user stops, marking a possible connection error, and true once
	 * the time has run out. A value of zero or less returns true at once. It is synchronized so
	 * the wait() calls hold the monitor.
	 */
	private synchronized boolean allSystemsWaitForReconnect( int pMinutes, String pText ) {

		String lvMsg;

		int lvWaitMinutes = pMinutes;
		// This first message goes to the log only; the loop below sends the current count to the
		// observer.
		lvMsg = pText + "  Will re-try in " + lvWaitMinutes + " minute(s).";
		BJLogger.addLine( lvMsg );
		while ( lvWaitMinutes > 0 ) {
			lvMsg = pText + "  Will re-try in " + lvWaitMinutes + " minute(s).";
			if ( ivNetObsrvr.prepareForProgress( true, lvMsg ) ) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try { wait(15000); } catch ( InterruptedException e ) {}
			if ( ivNetObsrvr.prepareForProgress( true, lvMsg ) ) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try { wait(15000); } catch ( InterruptedException e ) {}
			if ( ivNetObsrvr.prepareForProgress( true, lvMsg ) ) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try { wait(15000); } catch ( InterruptedException e ) {}
			if ( ivNetObsrvr.prepareForProgress( true, lvMsg ) ) {
				ivUserStopped = true;
				ivPossibleConnErrors = true;
				return false;
			}
			try { wait(15000); } catch ( InterruptedException e ) {}
			// The countdown in the message drops once per minute, so the displayed wait shrinks
			// from pMinutes down to 1.
			lvWaitMinutes--;
		}
		return true;
	}

	public boolean possibleErrors() { return ivPossibleConnErrors; }
	
	@Override
	public boolean commLostDidUserStop( String pMsg ) {
		if ( ivNetObsrvr.prepareForProgress( true, pMsg ) ) {
			ivUserStopped = true;
			return true;
		}
		else {
			return false;
		}
	}
	
	public String getUserEmailFromServer() { return ivUserEmailFromServer; }
	public int getCompIdAllocGBFromServer() { return ivCompIdAllocGBFromServer; }
	public boolean getForcePswdReset() { return ivForcePswdReset; }
	
}
