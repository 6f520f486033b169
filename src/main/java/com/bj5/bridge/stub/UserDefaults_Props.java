package com.bj5.bridge.stub;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.EnvUtil;
import com.bj5.bridge.UserDefaults;
import com.bj5.core.Conversions;

/** UserDefaults that reads values from system properties and, optionally,
  * from the environment. Setters store nothing; they only log.
  */
public
class UserDefaults_Props
implements UserDefaults
{
/**
 * Name of the environment setting that makes environment values win over system properties.
 */
private static String	ENV_FIRST = "envFirst";

public UserDefaults_Props ()
	{
	this( true );
	}//UserDefaults_Props

public UserDefaults_Props (
	boolean pSearchInEnv)
	{
	searchEnv = pSearchInEnv;
	// The envFirst setting is read once here. Without environment search it stays false and is
	// never consulted.
	if (pSearchInEnv)
		envFirst = EnvUtil.envBoolean( ENV_FIRST );
	}//UserDefaults_Props

private String getValue (
	String pKey, String pDef )
	{
	// Lookup order is properties only; or environment then property when envFirst is set;
	// otherwise property then environment. pDef is passed as the fallback in each case.
	if (! searchEnv )
	  	return System.getProperty( pKey, pDef );
	if (envFirst)
		return EnvUtil.envOrProp( pKey, pDef );
	
	return EnvUtil.propOrEnv( pKey, pDef );
	}//getValue

private void setValueForKey (
	// Values are never stored; they are only logged
	Object pValue, String pKey )
	{
	// A removal is logged with the marker <REMOVED> in place of a value.
	if (pValue == null)
		pValue = "<REMOVED>";
	CoreBridge.log (" ## setValueForKey did not set: "+ pKey +" = "+ pValue);
	}//setValueForKey


//============================================================
// MARK: - UserDefaults_Props State
//============================================================

private boolean  searchEnv;
private boolean  envFirst;

//============================================================
// MARK: - UserDefaults_Props API - ACCESSING DATA
//============================================================
/**
  * NOTE: None of the setters write to the store; they only log
  * what would have been set.
  *
  */
// MARK: ACCESSING DATA
//============================================================

/** @see UserDefaults#booleanForKey(String)
  */
public boolean booleanForKey (
  String pKey)
  {
  // A missing key decodes from "0". A value that cannot be decoded also answers false.
  Boolean got = Conversions.decodeBoolean( getValue(pKey, "0") );
  if (got != null)
	return got;
  
  return false;
  }//booleanForKey

/** @see UserDefaults#setBooleanForKey(boolean, String)
  */
public void setBooleanForKey (
  boolean pState,
  String pKey)
  {
  setValueForKey( pState, pKey );
  }//setBooleanForKey

/** @see UserDefaults#integerForKey(String)
  */
public int integerForKey (
  String pKey)
  {
  // A missing key answers 0. A present value must be plain base-10 digits, as "42", or
  // Integer.parseInt throws NumberFormatException; longForKey follows the same rule.
  return Integer.parseInt( getValue(pKey, "0"), 10 );
  }//integerForKey

/** @see UserDefaults#setIntegerForKey(int, String)
  */
public void setIntegerForKey (
  int pValue,
  String pKey)
  {
  setValueForKey( pValue, pKey );
  }//setIntegerForKey

/** @see UserDefaults#longForKey(String)
  */
public long longForKey (
  String pKey)
  {
  return Long.parseLong( getValue(pKey, "0"), 10 );
  }//longForKey

/**
  * Answers a value type Object in this UserDefaults store.
  * @param pKey the String key for the value to fetch.
  */
private Object objectForKey (
  String pKey)
  {
  return getValue(pKey, null);
  }//objectForKey

/**
  * Logs the specified value under the specified key; nothing is stored.
  * @param pValue the Object that would be stored.
  * @param pKey the String key to associate with pValue.
  */
private void setObjectForKey (
  Object pValue,
  String pKey)
  {
  setValueForKey( pValue, pKey );
  }//setObjectForKey

/** @see UserDefaults#stringForKey(String)
  */
public String stringForKey (
  String pKey)
  {
  // A missing key answers null, with no default text.
  String got = getValue(pKey, null);
  
  return got;
  }//stringForKey

/** @see UserDefaults#setStringForKey(String, String)
  */
public void setStringForKey (
  String pValue,
  String pKey)
  {
  setValueForKey( pValue, pKey );
  }//setStringForKey

/**
  * Logs the removal of the specified key; nothing is removed.
  * @param pKey the key whose removal is logged.
  */
public void removeObjectForKey (
  String pKey)
  {
  setValueForKey( null, pKey );
  }//removeObjectForKey

/** @see UserDefaults#synchronize()
  */
public boolean synchronize ()
	{
	// Always true because the setters keep nothing pending.
	return true;
	}//synchronize



}//UserDefaults_Props
