package com.bj5.bridge.fail;

import com.bj5.bridge.Alerter;

/**
  * Failing implementation of Alerter interface for core java.
  *
  */
public
class AlerterFails
implements Alerter
{

/** Plain vanilla constructor.
  */
public AlerterFails()
  {
  super();
  }//AlerterFails



//============================================================
// MARK: - Alerter API
//============================================================

/** @see Alerter#isInteractive()
  */
public boolean isInteractive ()
  {
  // This is the only member that does not throw, so callers can ask about interactivity before
  // deciding to show anything.
  return false;
  }//isInteractive

/** @see Alerter#runAlert(String, String, String, String, String)
  */
public int runAlert (
  String title, String message,
  String defaultButton, String alternateButton, String otherButton)
  {
  // Every run method throws the unchecked Failure, so reaching any alert here surfaces at once
  // instead of answering a button status.
  throw new Failure("Unimplemented runAlert()");
  }//runAlert

/** @see Alerter#runCriticalAlert(String, String, String, String, String)
  */
public int runCriticalAlert (
  String title, String message,
  String defaultButton, String alternateButton, String otherButton)
  {
  throw new Failure("Unimplemented runCriticalAlert()");
  }//runCriticalAlert

/** @see Alerter#runInfoAlert(String, String, String, String, String)
  */
public int runInfoAlert (
  String title, String message,
  String defaultButton, String alternateButton, String otherButton)
  {
  throw new Failure("Unimplemented runInfoAlert()");
  }//runInfoAlert



}//class
