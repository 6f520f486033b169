package com.bj5.bridge;

/**
 * BackupStager interface for use by the various Backup Stager
 * classes.
 *
 */
public interface BackupStager {

	/**
	 * Gathering and processing each take counts while work is under way, followed by one Finished
	 * call that also brings up the OK button.
	 */
	public void setProcessTitle(String processTitle);

	/** Inform the timer that it needs to stop for now */
	public void timerSuspend();

	/** Inform the timer that work is now done. */
	public void timerRelease();


	/** Get the File Upload progress indicator */
	public ProgressIndicator overallProgressIndicator();


	/** Get the current Transfer Upload progress indicator */
	public ProgressIndicator transferProgressIndicator();


	/** For posting "primary" status. */
	public void setMainStatus(String status);

	/** For posting initial gather counts. */
	public void setGatheringCounts(int count, long bytes, int folders);

	/** For posting final gather counts, and the OK Button */
	public void setGatheringFinished(int count, long bytes, int folders);


	/** Setup the end indicators with total work list, etc. */
	public void setProcessingCounts(int filesTotal, long bytesTotal, long bytesRemaining);

	/** Clean up indicator and OK Button */
	public void setProcessingFinished();


	/** Get the finish setting. */
	public int getFinishAction();

}
