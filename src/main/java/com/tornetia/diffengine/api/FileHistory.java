package com.tornetia.diffengine.api;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
	FileHistory contains the essential history for a single File object.
	It is NOT that File, however; that persists elsewhere independent of these.
*/
public interface FileHistory
{

	/**
	 * Return the count of summaries in this history.
	 */
	public int length();

	/**
	 * Create a new summary in this history.
	 */
	public FileSummary newSummary() throws IOException;

	/**
		Return the most recent summary for this file history.
	*/
	public FileSummary getSummary( boolean forUpdate) throws IOException;

	/**
		Return all summaries in this history with the most recent first.
	*/
	public FileSummary[] getAllSummaries( boolean forUpdate) throws IOException;

	/**
		Return an array of FileSummary that may be removed while keeping the
		most recent <code>target</code> summaries. Any basis summary of a
		kept summary is kept as well. If <code>target</code> is not less
		than the history length, no summaries are returned.
	*/
	public FileSummary[] removableSummaries( int target) throws IOException;

	/**
	 * The persisted flag selects a digest for a persisted summary or not.
	 */
	public MessageDigest newDigest( boolean persisted)
			throws NoSuchAlgorithmException;

	/**
	 * The digest, if any, sets the digest size of the Differences; slots sets its fixed slot
	 * count.
	 */
	public Differences newDifferences( MessageDigest digest, int slots,
		boolean persisted) throws IOException;
}
