package com.bj5.bridge.cj;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.bridge.BackupTimer;
import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.ib.BJBackupCountdownWinController;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.sess.bu.BJBUPrimer;

import java.util.Date;
import java.util.Iterator;

public class BJXBackupTimer implements BackupTimer
{

private NSTimer   ivTimer = null;

	//--------------------------------------------------
	private void getNextSchedBackup()
		{
BJdbBackupSet 							lvBackupSet, lvSmallestSetObj=null;
Iterator								lvIterator;
Date									lvNow;

		turnOff();

	// If the user is in the middle of changing settings, don't do anything...
		if (BJSettingsDB.enteringData())
			{startTimer(10);	return;/**Do later*/};

	// Take a pass through the Set objects in the database and determine which
	// Set comes next:
		lvIterator = BJSettingsDB.sharedInstance().getAllBUSets().iterator();
		while(lvIterator.hasNext())
			{
			lvBackupSet = (BJdbBackupSet) lvIterator.next();
			if(lvBackupSet == null)	break;
			if(lvBackupSet.getDeferAutoExec())	continue;
				if(lvBackupSet.getNextExecTS() == null)  continue;
				if(lvSmallestSetObj == null)
					lvSmallestSetObj = lvBackupSet;
				else
					if(lvBackupSet.getNextExecTS().getTime() .compareTo(
					 lvSmallestSetObj.getNextExecTS().getTime()) < 0)
						lvSmallestSetObj = lvBackupSet;
			}

	// If no Set is scheduled, do nothing...
		if(lvSmallestSetObj == null)	return;

	// If the time has already passed, pop-up the Countdown window!  The timer
	// is already stopped so it won't continue and put-up another window!
		lvNow = new Date();
		if(lvSmallestSetObj.getNextExecTS().getTime().compareTo(lvNow) <= 0)
			{
			NSSystem.log(
	"Backup set is past due.  Name:  "+lvSmallestSetObj.getName());

			// OPEN up the Countdown window...
			String					lvNibName = "BackupCountdown";
			BJBackupCountdownWinController
									lvWinController =
										new BJBackupCountdownWinController(lvNibName);
			if ( ! lvWinController.prepareForDisplay
				(
				"Preparing to Execute",
				"Press Stop to defer backup for this Set until the next scheduled execution.",
				lvSmallestSetObj,
				false, /*shouldShutdown*/
				15
				) )
				{
				BJLogger.addLine("Could not prepare the Countdown window for display.");
				return;
				}

			// NOW OPEN IT...
			int lvResult		= 0;
			lvResult = NSApplication.sharedApplication().runModalForWindow(lvWinController.window());
			lvWinController.close();

			// Check how the Countdown window ended...
				if	(lvResult == NSApplication.RunAbortedResponse)
					{
					if	(	! (new BJBUPrimer()).startBackup(
							lvSmallestSetObj,true /*fromAutoExec*/, false /*shutdown*/)  )
						BJLogger.addLine(
							"The automatic Schedule could not Execute Backup Set:  "+
							lvSmallestSetObj.getName());
					}
				else
					{
					lvSmallestSetObj.recalcNextExecTS();
					if ( ! BJSettingsDB.saveToDisk() )
						{
						BJLogger.addLine("Preferences could not be saved to disk.");
						CoreBridge.coreAlerter().runCriticalAlert(
							"Error", "The new settings could not be saved to disk.", null,null,null);
						return;
						}
					startTimer(1);
					}

			return;
			}/* END Set is Due!*/

	// Set up the timer and fire...
		long lvFutureMS = lvSmallestSetObj.getNextExecTS().getTime().getTime() - lvNow.getTime();
		if (lvFutureMS < 1000)	lvFutureMS = 1000;
		double lvSecToWait = lvFutureMS / 1000 + 2;

		NSGregorianDate lvNSGregDate = null;
		lvNSGregDate = (NSGregorianDate)new NSGregorianDate().dateByAddingTimeInterval(lvSecToWait);

		// The new time --- Update the main App Window...
		BJDNC.postWithPidAndExtras("newNextBackupTS", "BackupTimerChange",new Double(lvSecToWait),"nextBackupSecs");

		NSSystem.log(
			"Backup set '"+lvSmallestSetObj.getName()+"' will run at " +
			lvNSGregDate.toString()+" (in "+lvSecToWait+" seconds).");
		startTimer(lvSecToWait);
		}

	//--------------------------------------------------
	public void startTimer(double pSecs)
		{
		turnOff();
		// IVAR assign...
		ivTimer = new NSTimer(pSecs,this,new NSSelector("resetTimer",new Class[]{}),
			this/*Info*/,false/*repeats*/);
		// START...
		NSRunLoop.currentRunLoop().addTimerForMode(ivTimer, "NSDefaultRunLoopMode");
		}

	//--------------------------------------------------
	public void resetTimer()
		{
		if (ivTimer != null)
			{
			ivTimer.invalidate(); ivTimer = null;
			}
		getNextSchedBackup/* and RESET*/();
		}

	//--------------------------------------------------
	public void turnOff()
		{
		if (ivTimer != null)
			{
			ivTimer.invalidate();ivTimer = null;
			}
		}


}/* END class definition*/
