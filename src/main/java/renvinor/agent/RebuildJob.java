/*
 * Drives a catalog rebuild to completion on the calling thread. runRebuild() refuses to start
 * while a backup holds enteringData. It then creates a RebuildObserver with this job as its
 * observer and, when a target file is given, saves the catalog there first. runRebuildLoop()
 * starts the rebuild and polls until the Rebuilding framework calls rebuildEndsSession(). It then
 * judges the outcome from the inherited rebuildEndedWith and throws a RebuildException on failure.
 * The progress callbacks only log messages, skipping repeats.
 */
package renvinor.agent;

import com.bj5.bridge.CoreBridge;
import com.bj5.ib.RebuildException;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.rcvr.RebuildObserver;
import com.bj5.sess.rcvr.Rebuilding;

import java.io.File;
import java.util.Map;

class RebuildJob extends Rebuilding implements BJNetThreadObserver {

	private volatile boolean didCancel;
	private volatile boolean didSucceed;
	/**
	 * Volatile so that the polling loop sees the write made in rebuildEndsSession().
	 */
	private volatile boolean rebuildEnded;

	//

	public RebuildJob (Map<String, String> inMsgMap) { super(inMsgMap); }

	//

	public boolean didCancel ()			{ return didCancel; }
	public boolean didSucceed ()		{ return didSucceed; }
	public Throwable rebuildEndedWith()	{ return rebuildEndedWith; }

	//

	// If a non-null [inSaveCatalogTo] is given, the catalog is saved there and the sync check is skipped.
	public void runRebuild (File inSaveCatalogTo, boolean inSkipSyncCheck, String inActionOrigin)
		throws Exception
	{
		didSucceed = false;
		didCancel = false;

		if (BJSettingsDB.enteringData())
			{ throw new RebuildException("Busy: enteringData() is true"); }

		// rebuildHelper is an inherited field. This job is passed in so that progress and session
		// callbacks come back here.
		rebuildHelper = new RebuildObserver(this, inActionOrigin);

		if (inSaveCatalogTo != null) {
			inSkipSyncCheck = true;
			// The save step runs before any rebuild starts, and an exception it returns aborts the
			// whole run.
			Exception failure = rebuildHelper.rebuildSavesCatalogTo(inSaveCatalogTo);
			if (failure != null) throw failure;
		}

		runRebuildLoop(inSkipSyncCheck);
	}

	// polls until rebuildEndsSession() is called
	private void runRebuildLoop (boolean inSkipSyncCheck)
		throws Exception
	{
		rebuildEnded = false;
			// Cleared so that a result left from an earlier run cannot be read as this run's
			// result.
			rebuildEndedWith = null;
		try {

			rebuildHelper.startRebuild(inSkipSyncCheck, this);
			// Polls every 300 ms, and the loop ends only when rebuildEndsSession() sets
			// rebuildEnded.
			while (!rebuildEnded) {
				Thread.sleep(300L);
			}
		} finally {
			rebuildSetActive(false);
			// The outcome is judged from the inherited rebuildEndedWith, not from the throwable
			// passed to rebuildEndsSession().
			didSucceed = isSuccess(rebuildEndedWith);

			if (!didSucceed) {
				throw new RebuildException("Failed", rebuildEndedWith);
			}
		}
	}

	//

	private void resyncBeep () {
		CoreBridge.coreWorkspace().beep();
	}

	//

	@Override
	protected void rebuildBeginsSession (String inMsg) {
	}
	@Override
	protected void rebuildEndsSession (Throwable inThrowable) {
		rebuildEnded = true;
	}

	//

	private volatile String lastMsg = "";

	// logs only messages that differ from the previous one
	private void log (String msg) {
		// Null counts as empty, and lastMsg starts empty, so a leading null or empty message is
		// not logged. The messages "A", "A", "B" log A once, then B.
		if (msg == null) msg = "";
		if (!lastMsg.equals(msg)) {
			lastMsg = msg;
			CoreBridge.log(msg);
		}
	}

	// BJNetThreadObserver

		public boolean prepareForProgress (boolean pIndeterminate, String pMsgStr) {
			log(pMsgStr);
			// Both progress callbacks only log, and both always return false.
			return false;
		}
		public boolean setStatus (String pStatusString, double pPrcnt) {
			log(".. " + pStatusString);
			return false;
		}

}
