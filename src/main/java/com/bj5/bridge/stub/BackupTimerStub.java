package com.bj5.bridge.stub;

import com.bj5.bridge.BackupTimer;
import com.bj5.bridge.Verbose;

/** BackupTimer that only logs its calls.
  */
public
class BackupTimerStub
    extends Verbose
    implements BackupTimer
{


public BackupTimerStub ()
    {
    // Unlike the other stubs, the no-argument form is quiet, so timer calls produce no log unless
    // verbosity is asked for.
    this(false);
    }//BackupTimerStub

public BackupTimerStub (
    boolean pVerbose)
    {
    super(pVerbose);
    }//BackupTimerStub

//------------------------------------------------------------
// -- Implements BackupTimer --
//------------------------------------------------------------

/** @see BackupTimer#resetTimer()
  */
public void resetTimer ()
  {
  log ("BackupTimerStub: resetTimer()");
  }//resetTimer

/** @see BackupTimer#startTimer(double)
  */
public void startTimer (
  double pIntervalSecs)
  {
  log ("BackupTimerStub: intervalSecs:"+ pIntervalSecs);
  }//startTimer

/** @see BackupTimer#turnOff()
  */
public void turnOff ()
  {
  log ("BackupTimerStub: turnOff()");
  }//turnOff

}//!BackupTimerStub
