/*
 * Stores typed settings as strings in the java.util.prefs user tree, under a node derived from an
 * identifier. A read checks the preferences node first. A missing key then falls back to the
 * environment and system properties, in an order set by envFirst, which is read once at
 * construction. Setters store the value's toString(), and storing null removes the key.
 */
package com.bj5.bridge.basic;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.EnvUtil;
import com.bj5.bridge.UserDefaults;
import com.bj5.core.Conversions;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UserDefaults_Prefs implements UserDefaults {
	private static String ENV_FIRST = "envFirst";
	
	
	private String prefsPath;

	private boolean searchEnv;
	
	private boolean envFirst;
	
	
	/** Make a "defaults" object for the identifier
	 * of your application, e.g., "com.bj5.MyApp". Values missing from 
	 * the preferences are also looked up in the environment and system 
	 * properties.
	*/
	public UserDefaults_Prefs(String pCfIdentifier) {
		this(pCfIdentifier,true);
	}
	
	
	private UserDefaults_Prefs(String pCfIdentifier, boolean pSearchEnv) {
		super();
		
		// Dots become path separators, so an identifier like com.bj5.MyApp maps to the node
		// com/bj5/MyApp under the user root.
		prefsPath = pCfIdentifier.replace('.','/');
		
		searchEnv = pSearchEnv;
		
		tell(" prefsPath: "+prefsPath+" for cfID: "+pCfIdentifier);
		
		if(searchEnv){
			envFirst = EnvUtil.envBoolean(ENV_FIRST);
			tell(" envFirst: "+envFirst);
		}
	}
	
	
	private void tell(String pText) {
	}
	
	
	private Preferences prefs() {
		
		// Looked up on each call rather than cached; node() creates the node if it does not yet
		// exist.
		return Preferences.userRoot().node(prefsPath);
	}
	
	
	private String getValue(String pKey, String pDfltVal) {
		
		String lpValue = prefs().get(pKey, null);
		
		if(lpValue!=null) return lpValue;
		
		// no pref, so look elsewhere, mindful of the envFirst flag
		if(!searchEnv) return System.getProperty(pKey, pDfltVal);
		
		if(envFirst) return EnvUtil.envOrProp(pKey, pDfltVal);
		
		return EnvUtil.propOrEnv(pKey, pDfltVal);		
	}
	
	
	private void setValueForKey(Object pValue, String pKey) {
		if(pValue==null){
			prefs().remove(pKey);
			CoreBridge.log(" ## setValueForKey removed: "+pKey);
		} else
			prefs().put(pKey, pValue.toString());
	}
	
	
	public boolean booleanForKey(String pKey) {
		final String dflt = "0";
		
		Boolean bval = Conversions.decodeBoolean(getValue(pKey,dflt));
		
		// A null from Conversions.decodeBoolean reads as false.
		return (bval==null)?false : bval;
	}
	
	public void setBooleanForKey(boolean pValue, String pKey) {
		setValueForKey(pValue, pKey);
	}
	
	
	public int integerForKey(String pKey) {
		final String dflt = "0";
		
		// A found value that is not a decimal integer makes parseInt throw NumberFormatException;
		// when the key is found nowhere, the default "0" gives 0.
		return Integer.parseInt(getValue(pKey,dflt));
	}
	
	public void setIntegerForKey(int pCount, String pKey) {
		setValueForKey(pCount, pKey);
	}
	
	
	public long longForKey(String pKey) {
		final String dflt = "0";
		
		return Long.parseLong(getValue(pKey,dflt));
	}
	
	
	public String stringForKey(String pKey) {
		return getValue(pKey, null);
	}
	
	public void setStringForKey(String pString, String pKey) {
		setValueForKey(pString, pKey);
	}
	
	
	public void removeObjectForKey(String pKey) {
		setValueForKey(null, pKey);
	}
	
	
	public boolean synchronize() {
		
		try {
			prefs().sync();
			return true;
			
		}catch(BackingStoreException ex){
			CoreBridge.bridge().explain(ex, "Caught in UserDefaults_Prefs.synchronize()");
			return false;
		}
	}
	
} // end class
