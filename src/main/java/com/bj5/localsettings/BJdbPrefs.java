package com.bj5.localsettings;

import com.bj5.core.BJConfig;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.sess.BJMD5CAST;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BJdbPrefs implements Serializable {
	private static final long serialVersionUID = 5L;	
	
	// Connection Fields	 ACCOUNT DETAILS (connection)
	private String fldPRF_AccHost = "";
	private String fldPRF_AccAcctID = "";
	private String fldPRF_AccPswd = "";
	private String fldPRF_AccCompID = "";
	private String fldPRF_AccCompIDPswd = "";

	// Connection Fields	 WEB PROXY CONNECTION
	private boolean fldPRF_UseWebProxy;
	private String fldPRF_WebProxyAddress = ""; 
	private int fldPRF_WebProxyMethod;
	private int fldPRF_WebProxyPort;
	private String fldPRF_WebProxyUser = "";
	private String fldPRF_WebProxyPswd = "";
	
	//	Connection Fields	 DATA DESTINATION
	private String fldPRF_DestUser = "";
	private String fldPRF_DestPswd = "";
	private String fldPRF_DestPath = "";

	//	SMTP Profile Fields
	private boolean fldPRF_SendSessEmails;
	private String fldPRF_EmailToAddress = "";
	private String fldPRF_EmailFromAddress = "";
	private String fldPRF_SMTPServer = "";
	private boolean fldPRF_SMTPOverridePort;
	private int fldPRF_SMTPPort;
	private boolean fldPRF_SMTPNeedsAuth;
	private String fldPRF_SMTPUser = "";
	private String fldPRF_SMTPPswd = "";

	//	Encryption Fields	
	private boolean fldPRF_KeyIsSetup;
	
	// Stored key: a "#" prefix marks new crypto, followed by the
	// base64-wrapped key bytes; without a prefix it is the old masked form.
	private String fldPRF_EncKey = "";  
	
	private String fldPRF_EncRawPhrs = "";

	private String fldPRF_EncKeyHint = "";

	private String fldPRF_EncTestString = "";
	
	private int fldPRF_EncRealmId = 0;
	
	//	Function Fields	
	private int fldPRF_SyncCode = 1;
	private int fldPRF_VrfyErrCode;
	private boolean fldPRF_AbortQuit;
	private int fldPRF_NextFileID = 1;
	private short fldPRF_NextBuItemID = 1;
	private int fldPRF_EasySetupState;


	//	Monitoring, Log Related	
	private int fldPRF_LogSize;

	//	Master Control, Type Related	
	private int fldPRF_RevOpt;
	private int fldPRF_RevOpt1Copies;
	private int fldPRF_RevOpt2Copies;
	private int fldPRF_RevOpt2Days;
	private int fldPRF_DelOpt;
	private int fldPRF_DelOpt1Days;
	private int fldPRF_DelOpt2DaysAll;
	private int fldPRF_DelOpt2DaysRevs;

	//	Master Control, Default Rules	
	private boolean fldPRF_RslvAlias;
	private boolean fldPRF_RslvSymLink;
	private boolean fldPRF_DontRecompress;

	//	Master Totals Fields
	private int fldPRF_ActualNumFiles;
	private long fldPRF_ActualBytesOrig;
	private long fldPRF_ActualBytesFinal;  
	
	//	Selected Folders Fields
	private int fldPRF_SlctdNumFiles;
	private int fldPRF_SlctdNumFolders;
	private long fldPRF_SlctdBytes;


	// DBBU (database backup) Master Totals Fields	 
	private int fldPRF_DBBUActualNumFiles;
	private long fldPRF_DBBUActualBytesOrig;
	private long fldPRF_DBBUActualBytesFinal;  

	//	DBBU Selected Fields
	private int fldPRF_DBBUSlctdNumFiles;
	private int fldPRF_DBBUSlctdNumFolders;
	private long fldPRF_DBBUSlctdBytes;

	
	//	Account - Informal Status
	private int fldPRF_StrgAvail; 
	private double fldPRF_StrgSlctd;
	private short fldPRF_StatusAcctInfo;  
	private short fldPRF_StatusCompIdInfo; 
	private short fldPRF_StatusEncryptKey;

	
	// Free-form auxiliary values. Keys starting with "~" and Wrap values
	// are the ones selected for transfer and stripped before upload.
	private Map<String, Object> auxMap;
	
	private static final String EXPECT = "Successful doitandundoit.";
	
	private static final int CTYPE_NONE = 0;	// no crypto set up
	private static final int CTYPE_OLD = 1;		// old crypto
	private static final int CTYPE_NEW = 2;		// new crypto

	private static final String NEW_B64 = "#";
	private static final String NEW_HEX = "$";

	BJdbPrefs() {
		fldPRF_SMTPPort = 25;
		fldPRF_LogSize = 1;
		fldPRF_RevOpt = BJdbBUItem.REVOPT_KEEP_X_OLDER_OR_X_DAYS;
		fldPRF_RevOpt1Copies = 2;
		fldPRF_RevOpt2Copies = 10;
		fldPRF_RevOpt2Days = 30;
		fldPRF_DelOpt = BJdbBUItem.DELOPT_REVSXDAYSALLXDAYS;
		fldPRF_DelOpt1Days = 15;
		fldPRF_DelOpt2DaysAll = 30;
		fldPRF_DelOpt2DaysRevs = 15;
	}
	
	//	Free-form auxiliary generics stuff
	//
	
	public String auxGet(String key) {
		Object got = auxGetRaw(key);
		if (got == null) {
			return null;
		}
		return got.toString();
	}

	/* Returns an Integer or Long for numeric values,
	 * otherwise the value as decoded by Conversions.
	 */
	public Number auxGetNum(String key) {
		return Conversions.decodeNumberOrString(auxGet(key));
	}
	
	public String auxGet(String key, String fallback) {
		String got = auxGet(key);
		if (got == null) {
			return fallback;
		}
		return got;
	}

	public Object auxGetRaw(String key) {
		if (key == null) return null;
		if(auxMap != null) {		
			return auxMap.get(key);
		}
		return null;
	}

	private Set<String> auxKeySet() {
		return auxMap.keySet();
	}

	public void auxPut(String key, String value) {
		auxPutX(key, value);
	}
	
	/* Stores the value wrapped, so it is included by
	 * auxSelectTransferred() and removed by auxStripForUpload().
	 */
	public void auxPutWrapped(String key, String value) {
		auxPutX(key, new Wrap(value));
	}
	
	private synchronized void auxPutX(String key, Object value) {
		if (key == null) return;
		if(auxMap == null) {
			auxMap = new HashMap<String, Object>();
		}
		if (value == null) {
			auxMap.remove(key);
		}
		else {
			auxMap.put(key, value);
		}
	}
	public synchronized  Map<String, Object> auxSelectTransferred() {
		Map<String, Object> outMap = new TreeMap<String, Object>();
		if (auxMap == null) return outMap;
		for (String key : auxKeySet()) {
			Object got = auxMap.get(key);
			if ((!key.startsWith("~")) && !(got instanceof Wrap)) {
				continue;
			}
			outMap.put(key, got);
		}
		return outMap;
	}
	public synchronized void auxStripForUpload() {
		BJLogger.addTrace("auxTrace","auxStripForUpload()");
		if (auxMap == null) return;
		final boolean auxTrace = BJLogger.willTrace("auxTrace");
		for (Iterator<String> keys = auxKeySet().iterator(); keys.hasNext(); ) {
			String key = keys.next();
			Object got = auxMap.get(key);
			if ((!key.startsWith("~")) && !(got instanceof Wrap)) {
				continue;
			}
			
			keys.remove();

			if (auxTrace) {
				if (got instanceof Wrap) {
					got = "((" + got + ")) " + ((Wrap) got).wrapped();
				}
				BJLogger.addTrace("auxTrace"," strip: " + key + " = " + got);
			}
		}
	}
	
	public synchronized void auxPutAll(Map<String, ?> toAdd) {
		if (toAdd == null || toAdd.isEmpty()) {
			return;
		}
		for (Iterator<String> keys = toAdd.keySet().iterator(); keys.hasNext(); ) {
			String key = keys.next();
			Object got = toAdd.get(key);
			if (!(got instanceof Wrap)) {
				got = got.toString();
			}
			auxPutX(key, got);
		}		
	}

	public void auxTrace() {
		if (auxMap == null) {
			BJLogger.addTrace("auxTrace"," auxMap is null");
			return;
		}

		for (Iterator<String> keys = auxMap.keySet().iterator(); keys.hasNext(); ) {
			String key = keys.next();
			Object got = auxMap.get(key);
			if (got instanceof Wrap) {
				got = "((" + got + ")) " + ((Wrap) got).wrapped();
			}
			BJLogger.addTrace("auxTrace"," " + key + " = " + got);
		}
	}
	
	//	*********
	//	Field Accessors
	//
	//	Connection Fields	
	
	/** @uml.property name="fldPRF_AccHost"*/
	public String getAccHost() {
		return fldPRF_AccHost;
	}

	/** @uml.property name="fldPRF_AccHost"*/
	public void setAccHost(String pFld) {
		this.fldPRF_AccHost = pFld;
	}

	/** @uml.property name="fldPRF_AccAcctID"*/
	public String getAccAcctID() {
		return fldPRF_AccAcctID;
	}

	/** @uml.property name="fldPRF_AccAcctID"*/
	public void setAccAcctID(String pFld) {
		this.fldPRF_AccAcctID = pFld;
	}

	/** @uml.property name="fldPRF_AccPswd"*/
	public String getAccPswd() {
		return fldPRF_AccPswd;
	}

	/** @uml.property name="fldPRF_AccPswd"*/
	public void setAccPswd(String pFld) {
		this.fldPRF_AccPswd = pFld;
	}

	/** @uml.property name="fldPRF_AccCompID"*/
	public String getAccCompID() {
		return fldPRF_AccCompID;
	}

	/** @uml.property name="fldPRF_AccCompID"*/
	public void setAccCompID(String pFld) {
		this.fldPRF_AccCompID = pFld;
	}

	/** @uml.property name="fldPRF_AccCompIDPswd"*/
	public String getAccCompIDPswd() {
		return fldPRF_AccCompIDPswd;
	}

	/** @uml.property name="fldPRF_AccCompIDPswd"*/
	public void setAccCompIDPswd(String pFld) {
		this.fldPRF_AccCompIDPswd = pFld;
	}

	//	Connection Fields	 WEB PROXY CONNECTION
	

	/** @uml.property name="fldPRF_UseWebProxy"*/

	public boolean getUseWebProxy() {
		return fldPRF_UseWebProxy;
	}

	/** @uml.property name="fldPRF_UseWebProxy"*/

	public void setUseWebProxy(boolean pFld) {
		this.fldPRF_UseWebProxy = pFld;
	}

	/** @uml.property name="fldPRF_WebProxyAddress"*/
	public String getWebProxyAddress() {
		return fldPRF_WebProxyAddress;
	}

	/** @uml.property name="fldPRF_WebProxyAddress"*/
	public void setWebProxyAddress(String pFld) {
		this.fldPRF_WebProxyAddress = pFld;
	}

	/** @uml.property name="fldPRF_WebProxyMethod"*/
	public int getWebProxyMethod() {
		return fldPRF_WebProxyMethod;
	}

	/** @uml.property name="fldPRF_WebProxyMethod"*/
	public void setWebProxyMethod(int pFld) {
		this.fldPRF_WebProxyMethod = pFld;
	}

	/** @uml.property name="fldPRF_WebProxyPort"*/
	public int getWebProxyPort() {
		return fldPRF_WebProxyPort;
	}

	/** @uml.property name="fldPRF_WebProxyPort"*/
	public void setWebProxyPort(int pFld) {
		this.fldPRF_WebProxyPort = pFld;
	}

	/** @uml.property name="fldPRF_WebProxyUser"*/
	public String getWebProxyUser() {
		return fldPRF_WebProxyUser;
	}

	/** @uml.property name="fldPRF_WebProxyUser"*/
	public void setWebProxyUser(String pFld) {
		this.fldPRF_WebProxyUser = pFld;
	}

	/** @uml.property name="fldPRF_WebProxyPswd"*/
	public String getWebProxyPswd() {
		return fldPRF_WebProxyPswd;
	}

	/** @uml.property name="fldPRF_WebProxyPswd"*/
	public void setWebProxyPswd(String pFld) {
		this.fldPRF_WebProxyPswd = pFld;
	}

	//	Connection Fields	 DATA DESTINATION
	

	/** @uml.property name="fldPRF_DestUser"*/
	public String getDestUser() {
		return fldPRF_DestUser;
	}

	/** @uml.property name="fldPRF_DestUser"*/
	public void setDestUser(String pFld) {
		this.fldPRF_DestUser = pFld;
	}

	/** @uml.property name="fldPRF_DestPswd"*/
	public String getDestPswd() {
		return fldPRF_DestPswd;
	}

	/** @uml.property name="fldPRF_DestPswd"*/
	public void setDestPswd(String pFld) {
		this.fldPRF_DestPswd = pFld;
	}

	/** @uml.property name="fldPRF_DestPath"*/
	public String getDestPath() {
		return fldPRF_DestPath;
	}

	/** @uml.property name="fldPRF_DestPath"*/
	public void setDestPath(String pFld) {
		this.fldPRF_DestPath = pFld;
	}

	//	SMTP Profile Fields
	/** @uml.property name="fldPRF_SendSessEmails"*/
	public boolean getSendSessEmails() { 
		return (fldPRF_SendSessEmails); 
	}
	/** @uml.property name="fldPRF_SendSessEmails"*/

	public void setSendSessEmails(boolean pFld) { 
		fldPRF_SendSessEmails = pFld; 
	}

	/** @uml.property name="fldPRF_EmailToAddress"*/
	public String getEmailToAddress() {
		return fldPRF_EmailToAddress;
	}

	/** @uml.property name="fldPRF_EmailToAddress"*/
	public void setEmailToAddress(String pFld) {
		this.fldPRF_EmailToAddress = pFld;
	}

	/** @uml.property name="fldPRF_EmailFromAddress"*/
	public String getEmailFromAddress() {
		return fldPRF_EmailFromAddress;
	}

	/** @uml.property name="fldPRF_EmailFromAddress"*/
	public void setEmailFromAddress(String pFld) {
		this.fldPRF_EmailFromAddress = pFld;
	}

	/** @uml.property name="fldPRF_SMTPServer"*/
	public String getSMTPServer() {
		return fldPRF_SMTPServer;
	}

	/** @uml.property name="fldPRF_SMTPServer"*/
	public void setSMTPServer(String pFld) {
		this.fldPRF_SMTPServer = pFld;
	}

	/** @uml.property name="fldPRF_SMTPOverridePort"*/

	public boolean getSMTPOverridePort() { 
		return (fldPRF_SMTPOverridePort); 
	}
	/** @uml.property name="fldPRF_SMTPOverridePort"*/

	public void setSMTPOverridePort(boolean pFld) { 
		fldPRF_SMTPOverridePort = pFld; 
	}

	/** @uml.property name="fldPRF_SMTPPort"*/
	public int getSMTPPort() {
		return fldPRF_SMTPPort;
	}

	/** @uml.property name="fldPRF_SMTPPort"*/
	public void setSMTPPort(int pFld) {
		this.fldPRF_SMTPPort = pFld;
	}
	/** @uml.property name="fldPRF_SMTPNeedsAuth"*/

	public boolean getSMTPNeedsAuth() { 
		return (fldPRF_SMTPNeedsAuth); 
	}
	/** @uml.property name="fldPRF_SMTPNeedsAuth"*/

	public void setSMTPNeedsAuth(boolean pFld) { 
		fldPRF_SMTPNeedsAuth = pFld; 
	}

	/** @uml.property name="fldPRF_SMTPUser"*/
	public String getSMTPUser() {
		return fldPRF_SMTPUser;
	}

	/** @uml.property name="fldPRF_SMTPUser"*/
	public void setSMTPUser(String pFld) {
		this.fldPRF_SMTPUser = pFld;
	}

	/** @uml.property name="fldPRF_SMTPPswd"*/
	public String getSMTPPswd() {
		return fldPRF_SMTPPswd;
	}

	/** @uml.property name="fldPRF_SMTPPswd"*/
	public void setSMTPPswd(String pFld) {
		this.fldPRF_SMTPPswd = pFld;
	}

	
	/***************************************************
	Crypto (encryption) Stuff
	********************************************/
	/** @uml.property name="fldPRF_KeyIsSetup"*/
	public boolean getKeyIsSetup() {
		return fldPRF_KeyIsSetup;
	}

	/** @uml.property name="fldPRF_KeyIsSetup"*/
	public void setKeyIsSetup(boolean pFld) {
		this.fldPRF_KeyIsSetup = pFld;
	}

	/** Key handling is no longer stored; kept as a no-op. */
	private void setKeyHandling(int pFld) {
	}

	/** @uml.property name="fldPRF_EncKey"*/
	public String getEncKey() {
		return fldPRF_EncKey;
	}

	/**	 @uml.property name="fldPRF_EncKey" */
	public void setEncKey(String pFld) {
		this.fldPRF_EncKey = pFld;
	}

	/** @uml.property name="fldPRF_EncRawPhrs"*/
	public String getEncRawPhrs() {
		return fldPRF_EncRawPhrs;
	}

	/** The raw phrase is never stored; the field is always cleared.
	 */
	@SuppressWarnings("unused")
	public void setEncRawPhrs(String pFld) {
		this.fldPRF_EncRawPhrs = "";
	}

	/** @uml.property name="fldPRF_EncKeyHint"*/
	public String getEncKeyHint() {
		return fldPRF_EncKeyHint;
	}

	/** @uml.property name="fldPRF_EncKeyHint"*/
	public void setEncKeyHint(String pFld) {
		this.fldPRF_EncKeyHint = pFld;
	}
	
	/** @uml.property name="fldPRF_EncTestString"*/
	public String getEncTestString() { 
		return fldPRF_EncTestString; 
	}

	/** @uml.property name="fldPRF_EncTestString"*/
	public void setEncTestString(String pFld) {
		this.fldPRF_EncTestString = pFld;
	}

	/** @uml.property name="fldPRF_EncRealmId"*/
	public int getEncRealmId() {
		return fldPRF_EncRealmId;
	}

	/** @uml.property name="fldPRF_EncRealmId"*/
	public void setEncRealmId(int pFld) {
		this.fldPRF_EncRealmId = pFld;
	}
	
	/**
	 * Wipes the encryption-related fields and the aux map.
	 */
	public void stripAllSecrets() {
		setEncKey("");
		setEncKeyHint("");
		setEncRawPhrs("");
		setEncTestString("");
				
		if(auxMap != null){			
			auxMap.clear();
		}

		setKeyIsSetup(false);
		setKeyHandling(0);
		setEncRealmId(0);
		
		setStatusEncryptKey((short)0);
	}

	public void initEncryption(String passphrase, String hint, String existingHash) throws Exception {
		if ((passphrase == null) || (passphrase.length() == 0)) {
			throw new Exception("Passphrase must not be null or empty.");
		}
		
		int ctype = ctypeOf(existingHash);
		if (ctype == CTYPE_NONE && BJConfig.getBoolean("bjkUseNewCrypto")) {
			ctype = CTYPE_NEW;
		}
		
		BJLogger.addTrace("crypto.revs", "existingHash: " + existingHash);
		BJLogger.addTrace("crypto.revs", "       ctype: " + ctype);
		
		switch (ctype) {
			case CTYPE_NONE:
			case CTYPE_OLD:
				oldCryptoInit(passphrase, hint);
				break;
			case CTYPE_NEW:
				newCryptoInit(passphrase, hint);
				break;
			default:
				throw new Exception("Unknown CTYPE: " + ctype);
		}	
	}
	
	private void oldCryptoInit(String passphrase, String hint) throws Exception {
		String lvUserKey = BJMD5CAST.oldMD5EncodeToHex(passphrase);
		String lvENCUserKey = BJMD5CAST.oldEncString(lvUserKey);
		String lvENCHint = BJMD5CAST.oldEncString(hint);
		
		byte[] lvUserKeyBytes = Conversions.hexDecode(lvUserKey);
		String lvENCTestString = BJMD5CAST.oldEncString(BJdbPrefs.EXPECT, lvUserKeyBytes);	

		// Now that pass phrase is hashed, we can store data ... we do not do so until now.		
		setKeyHandling(0);
		
		setEncKey(lvENCUserKey);
		setEncRawPhrs("");
		setEncKeyHint(lvENCHint);
		setEncTestString(lvENCTestString);
		setKeyIsSetup(true);
		
		setEncName(0, BJFileUtil.defaultEncodingName());
	}
	
	private void newCryptoInit(String passphrase, String hint) throws Exception {
		final byte[] userKeyBytes = newDig(passphrase);
		
		final String encTestString = BJMD5CAST.oldEncString(BJdbPrefs.EXPECT, userKeyBytes);	

		// Key and hint are stored base64-wrapped behind the "#" prefix.
		setKeyHandling(2);
		
		setEncKey(NEW_B64 + BJMD5CAST.b64Wrap(userKeyBytes));
		setEncRawPhrs("");
		setEncKeyHint(NEW_B64 + BJMD5CAST.b64Wrap(hint,"?invalid-b64-hint"));
		setEncTestString(encTestString);
		setKeyIsSetup(true);
		
		final String utf8Name = BJFileUtil.defaultEncodingName();
		
		setEncName(0, utf8Name);
	}
	
	public String calcPhraseHash(String phrase, String existingHash) {
		switch (ctypeOf(existingHash)) {
			case CTYPE_OLD:
				String oldKey = BJMD5CAST.oldMD5EncodeToHex(phrase);
				return (BJMD5CAST.oldMD5EncodeToHex(oldKey));
			case CTYPE_NEW:
				try {
					String result = newHash(newDig(phrase));
					BJLogger.addTrace("crypto.revs", "calcPhraseHash: " + result);
					return result;
				}
				catch (Exception fallsThru) { }
				return "invalid-calc-hash";
			default:
				return "invalid-existing-hash:" + existingHash;
		}
	}
	
	private int ctypeOf(String hash) {
		if (hash == null || hash.length() == 0) {
			return CTYPE_NONE;
		}

		if (hash.startsWith(NEW_B64)) {
			return CTYPE_NEW;
		}
		
		if (hash.startsWith(NEW_HEX)) {
			return CTYPE_NONE;
		}
		
		return CTYPE_OLD;
	}
	
	private String newHash(byte[] key) throws Exception {
		return NEW_B64 + BJMD5CAST.b64_Encode(BJMD5CAST.newDigest(key));		
	}
	
	private byte[] newDig(String phrase) throws UnsupportedEncodingException {
		return BJMD5CAST.newDigest(phrase.getBytes("UTF8"));		
	}
	
	public String remoteTextEncoding() {
		int ctype = ctypeOf(getEncKey());
		
		if (ctype == CTYPE_NEW) {
			return "UTF8";
		}
		
		return "MacRoman";
	}
	
	/**
	 * @return the hint in plain (displayable) form
	 */
	public String plainHint() {
		String encHint = getEncKeyHint();

		int ctype = ctypeOf(encHint);
		
		switch (ctype) {
			case CTYPE_NONE:
				return "";
			case CTYPE_OLD:
				return BJMD5CAST.oldUnmasked(encHint);
			case CTYPE_NEW:
				return newUnwrapString(encHint, "hint");
		}
		
		return "invalid-hint:" + encHint;
	}
	
	private String newUnwrapString(String wrapped, String itemName) {
		if (wrapped.startsWith(NEW_B64)) {
			return BJMD5CAST.b64Unwrap(wrapped.substring(1), "?invalid-b64-" + itemName);
		}

		throw new RuntimeException("Invalid " + itemName + ": " + wrapped);
	}

	/**
	 * Returns the hash of the current key.
	 * 
	 * @param funcName name used in the log line if the key can't be obtained
	 * 
	 * @return the hash, or null if the current key is invalid
	 */
	public String plainHash(String funcName) {
		byte[] userKey = plainKeyBytes(funcName);
		if (userKey == null) return null;
		
		int ctypeOut = ctypeOf(getEncKey());
		switch (ctypeOut) {
			case CTYPE_OLD:
				String unmaskedKey = BJMD5CAST.oldUnmasked(getEncKey());
				return BJMD5CAST.oldMD5EncodeToHex(unmaskedKey);
			case CTYPE_NEW:
				try {
					return newHash(userKey);
				} catch (Exception fallsThru) {}
				return "invalid-hash";
		}
		
		return null;
	}
	
	/**
	 * Returns the plain key bytes, checked against the stored test string.
	 *
	 * @return null if the current key is invalid
	 */
    public byte[] plainKeyBytes(String funcName) {
		byte[] userKey = plainKey();
        
		String test = BJMD5CAST.decryptHex(getEncTestString(), userKey);
		
		if (BJdbPrefs.EXPECT.equals(test)) {
			return userKey;
		}

		BJLogger.addLine(funcName + " couldn't get plainKeyBytes (prefs).");
		return null;
    }
    
    private byte[] plainKey() {
		String encKey = getEncKey();

		int ctype = ctypeOf(encKey);
		
		BJLogger.addTrace("crypto.revs", "plainKey encKey: " + (encKey == null || encKey.length() == 0 ? "(none)" : "(hidden)"));
		BJLogger.addTrace("crypto.revs", "plainKey  ctype: " + ctype);
		
		switch (ctype) {
			case CTYPE_OLD:
				return Conversions.hexDecode(BJMD5CAST.oldUnmasked(encKey));
			case CTYPE_NEW:
				if (encKey.startsWith(NEW_B64)) {
					return BJMD5CAST.b64UnwrapBytes(encKey.substring(1));
				}
				throw new RuntimeException("Invalid data: " + encKey);
		}

		return null;
	}
	
	private String[] encNames;
	
	/**
	 * Returns the stored encoding name entry for the index,
	 * or null if there is none.
	 */
	public String getEncName(int index) {
		if (index < 0 || encNames == null || index >= encNames.length) {
			return null;
		}
		return encNames[index];
	}
	
	// Stored value is "enc[" + index + "](" + encoding name + ")";
	// out-of-range indexes are ignored.
	protected void setEncName(int index, String name) {
		if (index < 0 || name == null) {
			return;
		}
		if (encNames == null) {
			encNames = new String[2];
		}
		if (index < encNames.length) {
			encNames[index] = "enc[" + index + "](" + name + ")";
		}
	}

	//	Function Fields	
	/** @uml.property name="fldPRF_SyncCode"*/
	public int getSyncCode() {
		return fldPRF_SyncCode;
	}

	/** @uml.property name="fldPRF_SyncCode"*/
	public void setSyncCode(int pFld) {
		this.fldPRF_SyncCode = pFld;
		setEncName(1, BJFileUtil.defaultEncodingName());
		fldPRF_EncRawPhrs = "";
	}

	/** @uml.property name="fldPRF_VrfyErrCode"*/
	public int getVrfyErrCode() {
		return fldPRF_VrfyErrCode;
	}

	/** @uml.property name="fldPRF_VrfyErrCode"*/
	public void setVrfyErrCode(int pFld) {
		this.fldPRF_VrfyErrCode = pFld;
	}

	/** @uml.property name="fldPRF_AbortQuit"*/
	public boolean getAbortQuit() {
		return fldPRF_AbortQuit;
	}

	/** @uml.property name="fldPRF_AbortQuit"*/
	public void setAbortQuit(boolean pFld) {
		this.fldPRF_AbortQuit = pFld;
	}
	
	/** @uml.property name="fldPRF_NextFileID"*/
	public int getNextFileID() {
		return fldPRF_NextFileID;
	}

	/** @uml.property name="fldPRF_NextFileID"*/
	public void setNextFileID(int pFld) {
		this.fldPRF_NextFileID = pFld;
	}


	public short getNextBuItemIDAndIncrmnt() {
		short lvCurId = fldPRF_NextBuItemID;
		fldPRF_NextBuItemID++;
		return lvCurId;
	}

	/** @uml.property name="fldPRF_EasySetupState"*/
	public int getEasySetupState() {
		return fldPRF_EasySetupState;
	}

	/** @uml.property name="fldPRF_EasySetupState"*/
	public void setEasySetupState(int pFld) {
		this.fldPRF_EasySetupState = pFld;
	}

	/** @uml.property name="fldPRF_LogSize"*/
	public int getLogSize() {
		return fldPRF_LogSize;
	}

	/** @uml.property name="fldPRF_LogSize"*/
	public void setLogSize(int pFld) {
		this.fldPRF_LogSize = pFld;
	}

	/** @uml.property name="fldPRF_RevOpt"*/
	public int getRevOpt() {
		return fldPRF_RevOpt;
	}

	/** @uml.property name="fldPRF_RevOpt"*/
	public void setRevOpt(int pFld) {
		this.fldPRF_RevOpt = pFld;
	}

	/** @uml.property name="fldPRF_RevOpt1Copies"*/
	public int getRevOpt1Copies() {
		return fldPRF_RevOpt1Copies;
	}

	/** @uml.property name="fldPRF_RevOpt1Copies"*/
	public void setRevOpt1Copies(int pFld) {
		this.fldPRF_RevOpt1Copies = pFld;
	}

	/** @uml.property name="fldPRF_RevOpt2Days"*/
	public void setRevOpt2Days(int pFld) {
		this.fldPRF_RevOpt2Days = pFld;
	}

	/** @uml.property name="fldPRF_RevOpt2Days"*/
	public int getRevOpt2Days() {
		return fldPRF_RevOpt2Days;
	} 

	/** @uml.property name="fldPRF_RevOpt2Copies"*/
	public void setRevOpt2Copies(int pFld) {
		this.fldPRF_RevOpt2Copies = pFld;
	}

	/** @uml.property name="fldPRF_RevOpt2Copies"*/
	public int getRevOpt2Copies() { 
		return fldPRF_RevOpt2Copies;
	}

	/** @uml.property name="fldPRF_DelOpt"*/
	public int getDelOpt() {
		return fldPRF_DelOpt;
	}

	/** @uml.property name="fldPRF_DelOpt"*/
	public void setDelOpt(int pFld) {
		this.fldPRF_DelOpt = pFld;
	}

	/** @uml.property name="fldPRF_DelOpt1Days"*/
	public int getDelOpt1Days() {
		return fldPRF_DelOpt1Days;
	}

	/** @uml.property name="fldPRF_DelOpt1Days"*/
	public void setDelOpt1Days(int pFld) {
		this.fldPRF_DelOpt1Days = pFld;
	}

	/** @uml.property name="fldPRF_DelOpt2DaysRevs"*/
	public void setDelOpt2DaysRevs(int pFld) {
		this.fldPRF_DelOpt2DaysRevs = pFld;
	}

	/** @uml.property name="fldPRF_DelOpt2DaysRevs"*/
	public int getDelOpt2DaysRevs() {
		return fldPRF_DelOpt2DaysRevs;
	}

	/** @uml.property name="fldPRF_DelOpt2DaysAll"*/
	public void setDelOpt2DaysAll(int pFld) {
		this.fldPRF_DelOpt2DaysAll = pFld;
	}

	/** @uml.property name="fldPRF_DelOpt2DaysAll"*/
	public int getDelOpt2DaysAll() {
		return fldPRF_DelOpt2DaysAll;
	}

	/** @uml.property name="fldPRF_RslvAlias"*/
	public boolean getRslvAlias() {
		return fldPRF_RslvAlias;
	}

	/** @uml.property name="fldPRF_RslvAlias"*/
	public void setRslvAlias(boolean pFld) {
		this.fldPRF_RslvAlias = pFld;
	}

	/** @uml.property name="fldPRF_RslvSymLink"*/
	public boolean getRslvSymLink() {
		return fldPRF_RslvSymLink;
	}

	/** @uml.property name="fldPRF_RslvSymLink"*/
	public void setRslvSymLink(boolean pFld) {
		this.fldPRF_RslvSymLink = pFld;
	}

	/** @uml.property name="fldPRF_DontRecompress"*/
	public boolean getDontRecompress() {
		return fldPRF_DontRecompress;
	}

	/** @uml.property name="fldPRF_DontRecompress"*/
	public void setDontRecompress(boolean pFld) {
		this.fldPRF_DontRecompress = pFld;
	}

	//	Master Totals Fields

	/** @uml.property name="fldPRF_ActualNumFiles"*/
	public int getActualNumFiles() {
		return fldPRF_ActualNumFiles;
	}

	/** @uml.property name="fldPRF_ActualNumFiles"*/
	public void setActualNumFiles(int pFld) {
		this.fldPRF_ActualNumFiles = pFld;
	}

	/** @uml.property name="fldPRF_ActualBytesOrig"*/
	public long getActualBytesOrig() {
		return fldPRF_ActualBytesOrig;
	}

	/** @uml.property name="fldPRF_ActualBytesOrig"*/
	public void setActualBytesOrig(long pFld) {
		this.fldPRF_ActualBytesOrig = pFld;	
	}
	/** @uml.property name="fldPRF_ActualBytesFinal"*/
	public synchronized long getActualBytesFinal() {
		return fldPRF_ActualBytesFinal;
	}
	/** @uml.property name="fldPRF_ActualBytesFinal"*/
	public synchronized void setActualBytesFinal(long pFld) {
		this.fldPRF_ActualBytesFinal = pFld;
	}
	/** @uml.property name="fldPRF_ActualBytesFinal"*/
	public synchronized void incActualBytesFinal(long count) {
		fldPRF_ActualBytesFinal += count;
		BJLogger.addTrace("strg.limit.inc", "by: " + count + ", total: " + fldPRF_ActualBytesFinal);
	}
	//	Selected Folders Fields
	/** @uml.property name="fldPRF_SlctdNumFolders"*/
	public void setSlctdNumFolders(int pFld) {
		this.fldPRF_SlctdNumFolders = pFld;
	}
	/** @uml.property name="fldPRF_SlctdNumFolders"*/
	public int getSlctdNumFolders() {
		return fldPRF_SlctdNumFolders;
	}
	/** @uml.property name="fldPRF_SlctdNumFiles"*/
	public void setSlctdNumFiles(int pFld) {
		this.fldPRF_SlctdNumFiles = pFld;
	}

	/** @uml.property name="fldPRF_SlctdNumFiles"*/
	public int getSlctdNumFiles() {
		return fldPRF_SlctdNumFiles;
	}

	/** @uml.property name="fldPRF_SlctdBytes"*/
	public void setSlctdBytes(long pFld) {
		this.fldPRF_SlctdBytes = pFld;
	}

	/** @uml.property name="fldPRF_SlctdBytes"*/
	public long getSlctdBytes() {
		return fldPRF_SlctdBytes;
	}

	//	DBBU Master Totals Fields	 
	/** @uml.property name="fldPRF_DBBUActualNumFiles"*/
	public int getDBBUActualNumFiles() {
		return fldPRF_DBBUActualNumFiles;
	
	}
	/** @uml.property name="fldPRF_DBBUActualNumFiles"*/
	public void setDBBUActualNumFiles(int pFld) {
		this.fldPRF_DBBUActualNumFiles = pFld;
	
	}
	/** @uml.property name="fldPRF_DBBUActualBytesOrig"*/
	public long getDBBUActualBytesOrig() {
		return fldPRF_DBBUActualBytesOrig;
	
	}
	/** @uml.property name="fldPRF_DBBUActualBytesOrig"*/
	public void setDBBUActualBytesOrig(long pFld) {
		this.fldPRF_DBBUActualBytesOrig = pFld;
	
	}
	/** @uml.property name="fldPRF_DBBUActualBytesFinal"*/
	public long getDBBUActualBytesFinal() {
		return fldPRF_DBBUActualBytesFinal;
	
	}
	/** @uml.property name="fldPRF_DBBUActualBytesFinal"*/
	public void setDBBUActualBytesFinal(long pFld) {
		this.fldPRF_DBBUActualBytesFinal = pFld;
	
	}
	//	DBBU Selected Fields
	/** @uml.property name="fldPRF_DBBUSlctdBytes"*/
	public long getDBBUSlctdBytes() {
		return fldPRF_DBBUSlctdBytes;
	
	}
	/** @uml.property name="fldPRF_DBBUSlctdBytes"*/
	public void setDBBUSlctdBytes(long pFld) {
		this.fldPRF_DBBUSlctdBytes = pFld;
	
	}
	/** @uml.property name="fldPRF_DBBUSlctdNumFiles"*/
	public int getDBBUSlctdNumFiles() {
		return fldPRF_DBBUSlctdNumFiles;
	
	}
	/** @uml.property name="fldPRF_DBBUSlctdNumFiles"*/
	public void setDBBUSlctdNumFiles(int pFld) {
		this.fldPRF_DBBUSlctdNumFiles = pFld;
	
	}
	/** @uml.property name="fldPRF_DBBUSlctdNumFolders"*/
	public int getDBBUSlctdNumFolders() {
		return fldPRF_DBBUSlctdNumFolders;
	
	}
	/** @uml.property name="fldPRF_DBBUSlctdNumFolders"*/
	public void setDBBUSlctdNumFolders(int pFld) {
		this.fldPRF_DBBUSlctdNumFolders = pFld;
	
	}

	//	Account - Informal Status

	/** @uml.property name="fldPRF_StrgAvail"*/
	public int getStrgAvail() {
		return fldPRF_StrgAvail;
	}
	/** @uml.property name="fldPRF_StrgAvail"*/
	public void setStrgAvail(int pFld) {
		this.fldPRF_StrgAvail = pFld;
	}
	/** @uml.property name="fldPRF_StrgSlctd"*/

	public double getStrgSlctd() { 
		return fldPRF_StrgSlctd; 
	}
	/** @uml.property name="fldPRF_StrgSlctd"*/

	public void setStrgSlctd(double pFld) { 
		this.fldPRF_StrgSlctd = pFld; 
	}
	
	/** @uml.property name="fldPRF_StatusAcctInfo"*/
	public short getStatusAcctInfo() {
		return fldPRF_StatusAcctInfo;
	}
	/** @uml.property name="fldPRF_StatusAcctInfo"*/
	public void setStatusAcctInfo(short pFld) {
		this.fldPRF_StatusAcctInfo = pFld;
	}

	/** @uml.property name="fldPRF_StatusCompIdInfo"*/
	public short getStatusCompIdInfo() {
		return fldPRF_StatusCompIdInfo;
	}
	/** @uml.property name="fldPRF_StatusCompIdInfo"*/
	public void setStatusCompIdInfo(short pFld) {
		this.fldPRF_StatusCompIdInfo = pFld;
	}

	/**
	 * 
	 * @uml.property name="fldPRF_StatusEncryptKey"
	 */
	public void setStatusEncryptKey(short pFld) {
		this.fldPRF_StatusEncryptKey = pFld;
	}
}
