/*
 * Central holder of fixed values and small static accessors used across the core: variant codes,
 * size units, feature flags, settings and folder file names, and storage keys. Values that vary at
 * run time come from BJConfig, either through getCriticalParam or through configString, which asks
 * BJConfig.config() for a key with a fallback. The support-message builders join configurable
 * fragments, each starting with a space, onto fixed words, so any override must keep that leading
 * space. Test hooks read system properties only while the private test switch allows it.
 */
package com.bj5.core;

public final class BJConstants {
	
/* -- product variants -- */
	
	public static final int VRSN_BJ5 = 0;
	public static final int VRSN_VELDERO = 1;
	public static final int VRSN_ADOBE = 2;
	public static final int VRSN_BSTNCLLG = 3;
	
	/* -- -- -- -- */
	
	public final static long MB = 1024L *1024L;
	/**
	 * Because MB is already a long, GB is computed in long arithmetic: 1024 * 1,048,576 =
	 * 1,073,741,824, and multiples of these stay safe from int overflow.
	 */
	public final static long GB = 1024L *MB;
	
/* -- -- test phase -- -- */

	public final static boolean bjkInTestPhase =  Boolean.getBoolean("current.inTestPhase");

	/**
	 * While this stays false, getTestBoolean always returns false and getTestInteger always
	 * returns its default, without reading any system property.
	 */
	private final static boolean bjkTestPropertiesEnabled = false;
	
/* ===== development connection settings ===== */
	
	public static final boolean bjkDEV_Enabled = false;
	public static final boolean booleanTrue = true;
	public static final boolean booleanFalse = false;

	public static final String bjkDEV_HostOrIP = "127.0.0.1";
	
	public static final int bjkDEV_Port = 56862;

	
/* -- -- settings file names -- -- */
	
	public final static String bjkSettingsName = "Settings.bjset";
	public final static String bjkSettingsBUName = "Settings(old).bjset";
	public final static String bjkSettingsCruptName = "Settings(corrupt).bjset";
	public final static String bjkSettingsKnownGoodName = "Settings_KnownGood.bjset";

	public final static String bjkCatDBName = "Catalog";
	
	public final static String bjkTempFolderName = "TempFiles";
	
/* -------------------------------------------------------------------------------------------------- */
/* -------------------------------------------------------------------------------------------------- */

/* ===== a few miscellaneous indicator constants ===== */	

    public static final String auxHide = "~";
    /**
     * Each hidden key is auxHide plus a name, so strgTypeKey is "~strgType"; strgUserGBKey has no
     * prefix.
     */
    public static final String strgTypeKey = auxHide + "strgType";
    public static final String strgAcctKey = auxHide + "strgAcct";
    public static final String strgPassKey = auxHide + "strgPass";
    public static final String strgPathKey = auxHide + "strgPath";
    public static final String strgBucketKey = auxHide + "strgBucket";
    public static final String strgUserGBKey = "strgUserGB";
    
    public static final int STRG_USER_GB = 10;

	public static final boolean bjkRequiresHSQLDB173 = true;
	
	public final static boolean bjkAllowRebuildFromLogFiles = false;
	public static final boolean bjkSkipSettingRebuildDuringSetup = false;
	
	public static final boolean bjkDBStressTest = false;
	
	public static String appName() {
		return BJConfig.appName();
	}

	public static String bjkMainDataFolder() {
		// Whatever object the config holds is turned into its string form.
		return BJConfig.getCriticalParam("bjkMainDataFolder").toString();
	}
	
	public static String bjkAutoLaunchName() {
		// A null default means callers get null when the config has no such key.
		return configString("bjkAutoLaunchName",null);
	}

	public static String bjkStorageRoot() {
		return BJConfig.getCriticalParam("bjkStorageRoot").toString();
	}

	/*** falls back to the key followed by "?" when the config has no value ***/
	
	private static String getParamString(String pKey) {
		// A missing "bjkVersNumber", for example, comes back as "bjkVersNumber?", so an absent
		// value stays visible in the text.
		return configString(pKey,""+pKey+"?");
	}

	public static String bjkVersFrmtString() {
		return getParamString("bjkVersFrmtString");
	}

	public static String bjkVersString() {
		
	 		return getParamString("bjkVersString");

	}

	public static String bjkVersNumber() {
		return getParamString("bjkVersNumber");
	}
	
	public static int bjkVersCode() {
		// Reads "current.version.code" with 0 as the default and narrows the number to an int.
		return BJConfig.config().numberFor("current.version.code",0, true).intValue();
	} 
	
	/*** test properties are only consulted when bjkTestPropertiesEnabled is set ***/
	
	public static boolean getTestBoolean(String pStr) {
		// The property looked up is "BJTest." plus pStr, and it is read only when the switch is
		// on.
		return ( bjkTestPropertiesEnabled && Boolean.getBoolean("BJTest."+pStr));
	}
	
	public static int getTestInteger(String pStr,int pDefault) {
		if (! bjkTestPropertiesEnabled) {
			return pDefault;
		} else {
			return Integer.getInteger("BJTest."+pStr,pDefault);
		}
	}
	
	/*** single-letter code for the CPU architecture: "p" (ppc), "i" (i386) or "u" (other) ***/
	
	public static String bjkArchCode() { 
		
		// Lowercasing lets "PPC" match "ppc"; a missing os.arch falls back to "u", and any other
		// name such as "x86_64" also ends up as "u".
		final String mCPU = System.getProperty("os.arch","u").toLowerCase(); 
		final String result;
		
			if ("ppc".equals(mCPU)) {
				result = "p";
			} else if ("i386".equals(mCPU)) {
				result = "i";
			} else {
				result = "u";			
			}
			
		return result;
		
	}

	public static String bjkVersOS() {
		// The three parts are joined with no separator; a missing OS or Java property shows as
		// "OSV?" or "JSV?".
		return System.getProperty("os.version","OSV?") + bjkArchCode() + System.getProperty("java.specification.version", "JSV?");
	}
	
	private static String configString(String pName, String pDefault) {
		return BJConfig.config().configStringForKey(pName,pDefault);
	}

	private static String bjkSup_PhoneOrContact() {
		return configString("bjkSup_PhoneOrContact"," contact Vendor Support at 1-800-555-0100 (toll free) or email <support@vendor.example>");
	}
	
	public static String bjkPleaseContactSupportToReportProblem() {
		
		final String mContact = configString("bjkSup_Contact"," contact Vendor Support <support@vendor.example>");
		
		final String mToReport = configString("bjkSup_ToReport"," to report this problem.");
		
		// Both fragments begin with a space, so "Please" plus " contact ..." plus " to report this
		// problem." reads as one sentence.
		return "Please"+mContact+mToReport;
		
	}
	
	public static String bjkPleasePhoneOrContactSupportToReportProblem() {
		
		final String mToReport = configString("bjkSup_ToReport"," to report this problem.");
		
		final String mPhoneOrContact = bjkSup_PhoneOrContact();
		
		return "Please"+mPhoneOrContact+mToReport;
		
	}

	public static String bjkExperiencingProblems() { 
		
		final String mSup = bjkSup_PhoneOrContact();
		final String mResult = "If you continue to experience problems, please"+mSup+".";
		return mResult;
		
	}

	public static String bjkOrFurtherAssistance() { 
	
		final String mSup = bjkSup_PhoneOrContact();
		// The result starts with a space and ends with a period, so it is meant to be appended to
		// an existing sentence.
		final String mResult = " or"+mSup+" for further assistance.";
		return mResult;
	}
				
	public static String bjkContactToActivate() {
		final String msg = configString("bjkSup_ContactToActivate"," contact us at 1-800-555-0100 or visit our web site at <www.vendor.example>.");
		return msg;
	}
	
	public static String bjkObtainNewer() {
		final String msg = configString("bjkSup_ObtainNewer"," download a new version at <http://www.vendor.example>, contact Vendor Support at <support@vendor.example> or call 800-555-0100 (toll free).");
		return msg;
	}
	
	public static String bjkDownloadURL() {
		final String msg = configString("bjkSup_DownloadURL","http://www.vendor.example/support.html");
		return msg;
	}

}
