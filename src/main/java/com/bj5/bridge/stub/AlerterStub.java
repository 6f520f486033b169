package com.bj5.bridge.stub;

import com.bj5.bridge.Alerter;
import com.bj5.bridge.Verbose;

/**
 * Logs alerts instead of showing them, and answers a button status chosen only from which button
 * labels are present.
 */
public
class AlerterStub
extends Verbose
implements Alerter
{

/** Constructs a verbose stub.
  */
public AlerterStub()
  {
  // The no-argument form is verbose.
  this(true);
  }//AlerterStub

/** Constructs a stub with the set verbosity.
  * @param pVerbose whether the stub should log everything it receives.
  */
public AlerterStub(
  boolean pVerbose)
  {
  super(pVerbose);
  }//AlerterStub



//============================================================
// MARK: - Alerter API
//============================================================
/** Answers whether this Alerter is interactive... i.e. does it present
  * alerts to the user and wait for interaction, or is it an automated
  * implementation?
  * @return true if this Alerter presents dialogs, otherwise false.
  */
// MARK:*** *Alerter API
//------------------------------------------------------------
public boolean isInteractive ()
  { return false; }//isInteractive

//============================================================
// MARK: - Alerter Utilities
//============================================================

/** Answers 1 when there is no button or only a default button, otherwise -2.
  */
private
int safeValueForButtons (
  String  pDefaultBtn,
  String  pAltBtn,
  String  pOtherBtn)
  {
  // All three labels absent answers 1.
  if ( ((pDefaultBtn == null) && (pAltBtn == null)) && (pOtherBtn == null) )
    return Alerter.DefaultReturn;
  // Only a default label, as in ("OK", null, null), also answers 1. Any alternate or other label,
  // as in ("OK", null, "Cancel"), answers -2.
  if ( (pDefaultBtn != null) && (pAltBtn == null) && (pOtherBtn == null) )
    return Alerter.DefaultReturn;
  
  return Alerter.ErrorReturn;
  }//safeValueForButtons

private
int logAlert (
  String  pFraming,
  String  pTitle,
  String  pMsg,
  String  pDefaultBtn,
  String  pAltBtn,
  String  pOtherBtn)
  {
  // When quiet, the status is the same as when verbose; only the logging is skipped.
  if (! verbose )
    return safeValueForButtons(pDefaultBtn, pAltBtn, pOtherBtn);
  
  log( pFraming );
  log( "  title: "+ pTitle );
  log( "    msg: "+ pMsg );
  // Buttons are logged in other, alternate, default order.
  log( "   btns: "+ pOtherBtn +", "+ pAltBtn +", "+ pDefaultBtn );
  int status = safeValueForButtons(pDefaultBtn, pAltBtn, pOtherBtn);
  log( " status: "+ status );
  log( "" );
  
  return status;
  }//logAlert

//============================================================
// MARK: - Alerter Delegate
//============================================================
// MARK:*** *Alerter Delegate
//------------------------------------------------------------
/** Logs a plain alert and answers a status for its buttons.
  */
public
int runAlert (
  String  pTitle,
  String  pMsg,
  String  pDefaultBtn,
  String  pAltBtn,
  String  pOtherBtn)
  {
  return logAlert( "--- runAlert ---",
                   pTitle, pMsg,
                   pDefaultBtn, pAltBtn, pOtherBtn );
  }//runAlert

/** Logs a critical alert, that is for problematic failures or errors,
  * and answers a status for its buttons.
  */
public
int runCriticalAlert (
  String  pTitle,
  String  pMsg,
  String  pDefaultBtn,
  String  pAltBtn,
  String  pOtherBtn)
  {
  return logAlert( "--- runCriticalAlert ---",
                   pTitle, pMsg,
                   pDefaultBtn, pAltBtn, pOtherBtn );
  }//runCriticalAlert

/** Logs an informational alert and answers a status for its buttons.
  */
public
int runInfoAlert (
  String  pTitle,
  String  pMsg,
  String  pDefaultBtn,
  String  pAltBtn,
  String  pOtherBtn)
  {
  return logAlert( "--- runInfoAlert ---",
                   pTitle, pMsg,
                   pDefaultBtn, pAltBtn, pOtherBtn );
  }//runInfoAlert


}//!AlerterStub
