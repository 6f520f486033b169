/*
 * Serves as the Restoring.Windower for a restore that runs with no window. runRestore() starts
 * recovery through RcvrStager with this object as the windower, then the calling thread loops. It
 * waits on finishedGate for up to 500 ms at a time and, between waits, calls doStepping() on the
 * stepper registered through beginProgress(). finished() unblocks the gate and ends the loop; a
 * stepping failure also unblocks it before rethrowing. The three progress indicators are stubs.
 * The status setters log text only when it changes. The gather and process counters share the
 * object lock and feed getRemainingToProcess().
 */
package renvinor.agent;

import com.bj5.bridge.ProgressIndicator;
import com.bj5.bridge.Restoring;
import com.bj5.bridge.Verbose;
import com.bj5.bridge.basic.Gate;
import com.bj5.bridge.stub.ProgressIndicatorStub;
import com.bj5.sess.rcvr.RcvrStager;
import com.bj5.sess.rcvr.RestorableItem;

import java.io.File;
import java.util.List;

class RestoreJob extends Verbose implements Restoring.Windower {

	/**
	 * These stub indicators are returned by the three getters, so the restore code has progress
	 * sinks without a window.
	 */
	private ProgressIndicator fileprep;
	private ProgressIndicator overall;
	private ProgressIndicator transfer;

	/**
	 * finished() unblocks the gate, as does the stepping loop when stepping throws. runRestore()
	 * checks the gate both before and after its run.
	 */
	private Gate finishedGate;

	//

	private volatile Restoring.Stepper stepper;

	//

	public RestoreJob () {
		super(true);

		fileprep = new ProgressIndicatorStub("fileprep");
		overall = new ProgressIndicatorStub("overall");
		transfer = new ProgressIndicatorStub("transfer");

		finishedGate = new Gate();
	}

	//

	// checks the gate without waiting
	private boolean isFinished () throws Exception { return finishedGate.waitFor(-1L); }

	//

	public void runRestore (List<RestorableItem> inItemsList, File inDestFolder)
		throws Exception
	{
		// A job runs only once: after the gate reports finished, a second call is rejected.
		if (isFinished()) throw new Exception("Already finished, can't runRestore() again");

		RcvrStager stager = new RcvrStager();
		// Recovery starts with this object as the windower, and the calling thread then does the
		// stepping itself until finished() opens the gate.
		stager.startRecovery(inItemsList, inDestFolder, this);
		runStepperUntilFinished();
		// Leaving the loop without the gate reporting finished is treated as an error.
		if (!isFinished()) throw new Exception("End of runRestore() but not finished");
	}

	//

	// Restoring.Windower

		public void beginProgress (Restoring.Stepper inStepper) {

			// Only one stepper can be active; a second beginProgress() before endProgress()
			// throws.
			if (stepper != null) throw new IllegalStateException("RestoreJob is already active");
			stepper = inStepper;
		}

		public void endProgress () {

				stepper = null;
		}

		//

		public void finished () {
			log("##### finished() #####");

			finishedGate.unblock();
		}

		//

		private void runStepperUntilFinished ()
			throws Exception
		{

		// block on finishedGate, stepping while waiting
		long interval = 500L;
		//
		while (true) {

			boolean finished = finishedGate.waitFor(interval);
			if (finished) break;

			// A stepper exists only between beginProgress() and endProgress(); outside that span
			// the loop just waits again.
			if (stepper == null) continue;

			try { stepper.doStepping(); }
			catch (ThreadDeath inDeath) {
				// ThreadDeath is rethrown unchanged, so a thread stop is not wrapped in an
				// Exception.
				throw inDeath;
			}
			catch (Throwable inFatal) {
				// The gate opens first, which makes isFinished() true, so the job cannot run again
				// after a stepping failure.
				finishedGate.unblock();
				throw new Exception("Caught while stepping for restore", inFatal);
			}
		}
		}

		public void setProcessTitle (String inTitle) {
			log("setProcessTitle: " + inTitle);
		}

		public void timerStart () {
			log("timerStart.");
		}

		public void timerSuspend () {
			log("timerSuspend.");
		}

		public void timerRelease () {
			log("timerRelease.");
		}

		public ProgressIndicator fileprepProgressIndicator () { return fileprep; }
		public ProgressIndicator overallProgressIndicator () { return overall; }
		public ProgressIndicator transferProgressIndicator () { return transfer; }

		//

		private String priorStatusText = "";
		//
		public void setMainStatus (String text) {
			// Repeated text is logged once: setting "Copying" twice gives one log line. The prior
			// value is kept through String.valueOf.
			if (!priorStatusText.equals(text)) {
				log(".. " + text);
				priorStatusText = String.valueOf(text);
			}
		}

		private String priorPrepText = "";
		//
		public void setPrepStatus (String text) {
			if (!priorPrepText.equals(text)) {
				log(".. Prep: " + text);
				priorPrepText = String.valueOf(text);
			}
		}

		public void refreshGatheredTotals () {
		}
		/**
		 * Both methods are empty; the restore code may call them, but they change nothing here.
		 */
		public void setAsyncStatusUpdates (boolean yes) {}
		//
		public synchronized void incrementGatheredItem (long sizeOrig, long sizeStored) {
			// The gather and processed counters share the object lock, so getRemainingToProcess()
			// reads a consistent pair. For example, 10 gathered and 4 processed gives 6.
			gathered++;
			gatheredSizeOrig += sizeOrig;
			gatheredSizeStored += sizeStored;
		}

		protected int gathered;
		protected long gatheredSizeOrig;
		protected long gatheredSizeStored;
		protected boolean isGatherFinished;

		//
		public synchronized void setGatherFinished () {
			isGatherFinished = true;
			log("setGatherFinished: " + gathered + " items to restore" +
					", totalOrig: " + gatheredSizeOrig +
					", totalStored: " + gatheredSizeStored);
		}
		//
		public synchronized boolean isGatherFinished () { return isGatherFinished; }

		//

		public synchronized void incrementProcessedItem (long totalBytesOrig, long totalBytesStored) {
			processed++;
			processedSizeOrig += totalBytesOrig;
			processedSizeStored += totalBytesStored;
			log("processed: " + processed + ", totalOrig: " + processedSizeOrig + ", totalStored: " + processedSizeStored);
		}
		//
		public synchronized int getRemainingToProcess () { return gathered - processed; }
		//
		public synchronized void setProcessingFinished () {
			log("setProcessingFinished.");
		}
		//

		protected int processed;
		protected long processedSizeOrig;
		protected long processedSizeStored;

}
