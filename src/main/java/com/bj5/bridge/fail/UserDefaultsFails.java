package com.bj5.bridge.fail;

import com.bj5.bridge.UserDefaults;

/** Failing implementation of UserDefaults interface.
  *
  */
public
class UserDefaultsFails
implements UserDefaults
{

/** @see UserDefaults#booleanForKey(String)
  */
public boolean booleanForKey (
  String pKey)
  {
  // Every getter throws Failure instead of answering the usual false, zero or null for a missing
  // key. Code therefore cannot mistake an absent store for empty settings.
  throw new Failure("Unimplemented booleanForKey()");
  }//booleanForKey

/** @see UserDefaults#setBooleanForKey(boolean, String)
  */
public void setBooleanForKey (
  boolean pState,
  String pKey)
  {
  throw new Failure("Unimplemented setBooleanForKey()");
  }//setBooleanForKey

/** @see UserDefaults#integerForKey(String)
  */
public int integerForKey (
  String pKey)
  {
  throw new Failure("Unimplemented integerForKey()");
  }//integerForKey

/** @see UserDefaults#setIntegerForKey(int, String)
  */
public void setIntegerForKey (
  int pValue,
  String pKey)
  {
  throw new Failure("Unimplemented setIntegerForKey()");
  }//setIntegerForKey

/** @see UserDefaults#longForKey(String)
  */
public long longForKey (
  String pKey)
  {
  throw new Failure("Unimplemented longForKey()");
  }//longForKey

/** Answers a value type Object in this UserDefaults store.
  * @param pKey the String key for the value to fetch.
  */
private Object objectForKey (
  String pKey)
  {
  throw new Failure("Unimplemented objectForKey()");
  }//objectForKey

/** Stores the specified value in the defaults dictionary, under the
  * specified key.
  * @param pValue the Object that will be stored in the defaults dictionary.
  * @param pKey the String key to associate with pValue.
  */
private void setObjectForKey (
  Object pValue,
  String pKey)
  {
  throw new Failure("Unimplemented setObjectForKey()");
  }//setObjectForKey

/** @see UserDefaults#stringForKey(String)
  */
public String stringForKey (
  String pKey)
  {
  throw new Failure("Unimplemented stringForKey()");
  }//stringForKey

/** @see UserDefaults#setStringForKey(String, String)
  */
public void setStringForKey (
  String pValue,
  String pKey)
  {
  throw new Failure("Unimplemented setStringForKey()");
  }//setStringForKey

/** Removes the specified key-value object from the UserDefaults parameters.
  * @param pKey the key-value object to remove, from the UserDefaults parameters.
  */
public void removeObjectForKey (
  String pKey)
  {
  throw new Failure("Unimplemented removeObjectForKey()");
  }//removeObjectForKey

/** @see UserDefaults#synchronize()
  */
public boolean synchronize ()
  {
  // Also throws, so code that flushes defaults fails here too.
  throw new Failure("Unimplemented synchronize()");
  }//synchronize

}//class
