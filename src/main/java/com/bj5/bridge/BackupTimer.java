package com.bj5.bridge;

/**
 *	Interface to our generic Backup Timer service.
 */
public interface BackupTimer {

	/**
	 * Tells the BackupTimer to be ready for inserting future events.
	 */
	public void startTimer(double startFromNowSeconds);

	/**
	 * Tells the BackupTimer to be turned off, and to clean up.
	 */
	public void turnOff();

	/**
	 * Tells the BackupTimer to flush/reset its in-work items.
	 */
	public void resetTimer();


}
