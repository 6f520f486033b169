/*
 * Runs a single backup of one backup set and marks the settings database busy with the
 * enteringData flag for the whole run. The run always clears the flag afterwards. While BJBUMaster
 * runs, the job blocks system sleep and registers itself as a notice observer. receiveNotices
 * counts each delivered notice and logs it. The count is reported once the backup returns.
 */
package renvinor.agent;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.sess.bu.BJBUMaster;
import com.tornetia.iokit.IOKitJNIWrapper;

public class BackupJob {

	/**
	 * Counts notices for the current run; runBackup() resets it to zero at the start and logs it
	 * at the end.
	 */
	private int callbacks;

	BackupJob () {}

	private void trace (String inMsg) {
	}

	private void log (String inMsg) {
		CoreBridge.log(inMsg);
	}

	private void bjlog (String inMsg) {
		BJLogger.addLine(inMsg);
	}

	public void runBackup (BJdbBackupSet inSet, BackupStager inProgress, boolean inIsManual)
		throws Exception
	{
		// These preconditions are checked before any state changes: a set must be given, the
		// shared prefs must exist, and no other data entry may be in progress.
		if (inSet == null)
			throw new NullPointerException("The backup-set must not be null.");
		if (BJSettingsDB.sharedPrefs() == null)
			throw new NullPointerException("The shared Prefs is null.");
		if (BJSettingsDB.enteringData())
			throw new IllegalStateException("Something is in progress.  BJSettingsDB.enteringData() is true.");

		//

		callbacks = 0;
		try {
			// The finally block clears the flag even when the backup throws. Otherwise later
			// backups, rebuilds and Agent.close() would all go on refusing to run.
			BJSettingsDB.setEnteringData(true);
			runBackupAction(inSet, inProgress, inIsManual);
		} finally {
			BJSettingsDB.setEnteringData(false);
		}
		log(" runBackup: " + callbacks + " callbacks");
	}

	private void runBackupAction (BJdbBackupSet inSet, BackupStager inProgress, boolean inIsManual) {
		trace("runBackup()");

		// Registers this object so that notices raised during the run reach receiveNotices by
		// name.
		BJDNC.addNoticeHandler(this, "receiveNotices", null, null);
		try {
			trace("before buMaster");
			BJBUMaster buMaster = new BJBUMaster(inSet, inProgress, inIsManual);

			trace("before preventSleep");
			IOKitJNIWrapper.getInstance().preventSleep();
			trace("after preventSleep");
			buMaster.run();
		}
		finally {
			// Allows sleep again and removes the observer whether the backup returned or threw.
			IOKitJNIWrapper.getInstance().allowSleep();
			BJDNC.removeObserver(this);
		}
	}

	//

	// invoked by name through the notice handler registered in runBackupAction()
	public void receiveNotices (Object inNotice) {
		// The count rises before the notice is decoded, so every delivery adds one.
		callbacks++;

		Notice notice = BJDNC.receivedNotice(inNotice);

		log("  >> BackupJob.receiveNotices(): " + notice);
	}

}
