package com.bj5.bridge.cj;

import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.bridge.UserDefaults;

/** UserDefaults_CJ is a JavaBridge interface to the platform user-defaults store.
  */
class UserDefaults_CJ implements UserDefaults {

//============================================================
// MARK: - UserDefaults_CJ CONFIGURATION
//============================================================

private NSUserDefaults userDefaults ()
  { return NSUserDefaults.standardUserDefaults(); }

//============================================================
// MARK: - UserDefaults API - RESOLVE INTERFACE
//============================================================
/**
  * Interface methods: All of these operate on what amounts to an untyped value
  * that's assigned to the specified key.
  *
  * For getters, when a value does not already exist, the relevant
  * numeric methods return zero, and the others return null.
  *
  */
// MARK: RESOLVE
//============================================================

public boolean booleanForKey(
  String pKey) {
  return userDefaults().booleanForKey(pKey);
}//booleanForKey

public void setBooleanForKey(
  boolean pState,
  String pKey) {
  userDefaults().setBooleanForKey(pState, pKey);
}//setBooleanForKey

public int integerForKey(
  String pKey) {
  return userDefaults().integerForKey(pKey);
}//integerForKey

public void setIntegerForKey(
  int pValue,
  String pKey) {
  userDefaults().setIntegerForKey(pValue, pKey);
}//setIntegerForKey

public long longForKey(
  String pKey) {
  return userDefaults().longForKey(pKey);
}//longForKey

public String stringForKey(
  String pKey) {
  // Reads the raw object rather than a string, so a stored number or other value comes back as its
  // text; a missing key answers null.
  Object got = userDefaults().objectForKey(pKey);
  if (got != null)
    return got.toString();
  else
    return null;
}//stringForKey

public void setStringForKey(
  String pValue,
  String pKey) {
  userDefaults().setObjectForKey(pValue, pKey);
}//setStringForKey

public void removeObjectForKey(
  String pKey) {
  userDefaults().removeObjectForKey(pKey);
}//removeObjectForKey

public boolean synchronize() {
  // Answers the platform's own result, which is false when the store could not be saved.
  return userDefaults().synchronize();
}//synchronize

}//UserDefaults_CJ
