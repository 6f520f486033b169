/*
 * Every AutoUpdater method here throws Failure instead of answering, so any use of the updater
 * through this class ends at its first call. No state is kept and no method relies on another.
 * Failure is a RuntimeException, so it needs no declaration and the throws Exception clauses do
 * not change what escapes.
 */
package com.bj5.bridge.fail;

import com.bj5.bridge.AutoUpdater;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserVrsnCheckInfo;

/** Failing implementation of AutoUpdater interface.
  *
  */
public
class AutoUpdaterFails
implements AutoUpdater
{



/** @see AutoUpdater#getAlertableTitle()
  */
public String getAlertableTitle ()
  {
  // Even the text getters throw, rather than answering null or an empty string, so a caller cannot
  // take the result for a real title.
  throw new Failure("Unimplemented getAlertTitle()");
  }//getAlertableTitle

/** @see AutoUpdater#getAlertableMessageForButton(String)
  */
public String getAlertableMessageForButton (
  String btnName)
  {
  throw new Failure("Unimplemented getManualAlertMessage()");
  }//getAlertableMessageForButton

/** @see AutoUpdater#getLastCheckInfo()
  */
public BJUserVrsnCheckInfo getLastCheckInfo ()
  {
  throw new Failure("Unimplemented getCheckResult()");
  }//getLastCheckInfo

/** @see AutoUpdater#isAuthenticationNeeded()
  */
public boolean isAuthenticationNeeded ()
throws Exception
  {
  // Throws rather than answering false, so callers cannot read the result as needing no
  // authentication.
  throw new Failure("Unimplemented isAuthenticationNeeded()");
  }//isAuthenticationNeeded

/** @see AutoUpdater#performCheck(BJNetThreadObserver, int)
  */
public int performCheck (
  BJNetThreadObserver pObsrvr, int pChkType)
throws Exception
  {
  // No status code is answered and no check is attempted.
  throw new Failure("Unimplemented shouldDoUpdate()");
  }//performCheck

/** @see AutoUpdater#performDownload(BJNetThreadObserver)
  */
public void performDownload (
  BJNetThreadObserver observer)
throws Exception
  {
  throw new Failure("Unimplemented performDownload()");
  }//performDownload

/** @see AutoUpdater#performUpdate(Runnable)
  */
public void performUpdate (
  Runnable runBeforeExit)
throws Exception
  {
  throw new Failure("Unimplemented performUpdate()");
  }//performUpdate



}//class
