package com.bj5.bridge.fail;

import com.bj5.bridge.BackupTimer;

/** Failing implementation of BackupTimer interface.
  */
public
class BackupTimerFails
implements BackupTimer
{

/** @see BackupTimer#resetTimer()
  */
public void resetTimer ()
  {
  // Each timer call throws Failure, so any attempt to schedule a backup through this binding stops
  // at once.
  throw new Failure("Unimplemented resetTimer()");
  }//resetTimer

/** @see BackupTimer#startTimer(double)
  */
public void startTimer (
  double pIntervalSecs)
  {
  throw new Failure("Unimplemented startTimer()");
  }//startTimer

/** @see BackupTimer#turnOff()
  */
public void turnOff ()
  {
  throw new Failure("Unimplemented turnOff()");
  }//turnOff

}//class
