/*
 * Stands in for the backup stager by logging each call through Verbose, always verbosely since the
 * constructor passes true. The two progress indicators are built once and the same objects are
 * answered on every call, so values set on them can be read back later. setMainStatus remembers
 * the last message it logged and skips exact repeats.
 */
package com.bj5.bridge.stub;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.ProgressIndicator;
import com.bj5.bridge.Verbose;

public class BackupStagingStub
extends Verbose
implements BackupStager
{
public BackupStagingStub ()
	{
	super(true);
	// Built here rather than on first use, so the two getters never answer null.
	overall = new ProgressIndicatorStub( "overall" );
	transfer = new ProgressIndicatorStub( "transfer" );
	}//BackupStagingStub

// -- Implements BackupStager --

  public void setProcessTitle (String pTitle)
  	{
	log ("setProcessTitle: "+ pTitle);
  	}//setProcessTitle

  public void timerSuspend ()
    {
    log ("timerSuspend.");
    }//timerSuspend

  public void timerRelease ()
    {
    log ("timerRelease.");
    }//timerRelease

  public ProgressIndicator overallProgressIndicator ()
	{ return overall; }//overallProgressIndicator

  public ProgressIndicator transferProgressIndicator ()
	{ return transfer; }//transferProgressIndicator

  private String  // last status logged, so repeats are skipped
  priorStatusText = "";

  public void setMainStatus (String pFmttdMsg) {
	final String  curMsg = pFmttdMsg;
	// Only a change from the previous message is logged: "A", "A", "B", "A" logs three lines. The
	// field starts empty, so an empty first message is skipped too.
	if ( ! priorStatusText.equals(curMsg) ) {
		log(".. " + curMsg);
		priorStatusText = String.valueOf(curMsg);
		}
	}//setMainStatus

  public void setGatheringCounts (
    int  pItemCount,
    long  pTotalBytes, int  pLeadCount)
    {
	log ("setGatheringCounts: "+ pItemCount +", totalBytes: "+ pTotalBytes +", scanCount: "+ pLeadCount);
    }//setGatheringCounts

  public void setGatheringFinished (
    int  pItemCount,
    long  pTotalBytes, int  pLeadCount)
    {
	log ("setGatheringFinished: "+ pItemCount +", totalBytes: "+ pTotalBytes +", scanCount: "+ pLeadCount);
    }//setGatheringFinished

  public void setProcessingCounts (
    int  pItemCount,
    long  pTotalBytesOrig, long  pTotalBytesFinal)
    {
	log ("setProcessingCounts: "+ pItemCount +", totalBytesOrig: "+ pTotalBytesOrig
		+", totalBytesFinal: "+ pTotalBytesFinal);
    }//setProcessingCounts

  public void setProcessingFinished ()
    {
	log ("setProcessingFinished.");
    }//setProcessingFinished

  public int getFinishAction ()
    {
	log ("getFinishAction.");
	// Answers 0 on every call.
	return 0;
    }//getFinishAction

//------------------------------------------------------------
// -- BackupStagingStub State
//------------------------------------------------------------
// MARK:* State

private  ProgressIndicator  overall;
private  ProgressIndicator  transfer;


}//class
