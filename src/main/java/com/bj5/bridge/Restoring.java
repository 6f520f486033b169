package com.bj5.bridge;

/**
 * Interfaces used by classes involved in Restoring.
 */
public interface Restoring {

	/**
	 * Interface implemented by a GatherStager
	 */
	public interface Stager {

		/**  Set the main text prompt/status of this stager. */
		public void setMainStatus(String mainMessage);

		/** Set the secondary preparing-file and other status of the stager */
		public void setPrepStatus(String prepMessage);


		/** Batched update of items and bytes gathered so far. */
		public void incrementGatheredItem(long itemCount, long byteTotal);


		/**
		 * Tell whether the gathering has been declared as finished.
		 * @return true if gather phase was set as being finished.
		 */
		public boolean isGatherFinished();

		/**
		 * Batched update of processed items and bytes done so far.
		 */
		public void incrementProcessedItem(long itemCount, long byteTotal);

		/** Declare that gathering for this stager is finished. */
		public void setGatherFinished();


		/**
		 * Returns how many items remain in the set of things being processed.
		 */
		public int getRemainingToProcess();

		/** Declare that processing is finished for the stager. */
		public void setProcessingFinished();

	}


	/**
	 * Something to implement Stepping
	 */
	public interface Stepper {

		/**
		 * Method which causes a stepper instance to
		 * keep stepping, until it is instructed in some
		 * other way to stop stepping.
		 */
		public void doStepping();
	}


	/**
	 * Provides UI-display timer and stepper support.
	 * <p>
	 * Allows the controller to initialize progress indicators,
	 * and perform incremental total updates. Also provides
	 * for a timer and for the transfer and fileprep progress indicators.
	 */
	public interface Windower extends Stager {

		/** Begin progress display driven by the given stepper. */
		public void beginProgress(Stepper steppy);

		/**
		 * Clean up the progress indicators.
		 */
		public void endProgress();

		/**
		 * Called after the last stepping is done.
		 */
		void finished();


		/**
		 * Starts the timer.
		 */
		public void timerStart();

		/**
		 * Inform the timer that it needs to stop for now */
		public void timerSuspend();

		/**
		 * Inform the timer that work is now done. */
		public void timerRelease();




		/** Get the File prep gather progress indicator */
		public ProgressIndicator fileprepProgressIndicator();

		/** Get the File Upload progress indicator */
		public ProgressIndicator overallProgressIndicator();

		/** Get the current Transfer Upload progress indicator */
		public ProgressIndicator transferProgressIndicator();


		/** For posting remain / done totals. */
		public void refreshGatheredTotals();

		/**
		 * Chooses whether status updates are posted asynchronously. Because Windower extends
		 * Stager, one object carries the counts, the timer and all three indicators.
		 */
		public void setAsyncStatusUpdates(boolean async);
	}
}
