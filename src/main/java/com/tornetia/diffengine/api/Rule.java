package com.tornetia.diffengine.api;

import ixmeza.io.FileInfo;

import java.io.IOException;

/**
	Rule is intended for use by a BackupDirector to apply back-up
	policy for a back-up. These rules are inherently implementation-specific.
*/
public interface Rule
{
	/**
	 * applicable() and qualified() are separate tests on the same FileInfo; their meanings belong
	 * to each implementation.
	 */
	public boolean applicable( FileInfo fileInfo);

	public boolean qualified( FileInfo fileInfo);

	/**
		Determine this particular rule's threshold
		for fullness of a backup.
	*/
	public int threshold( FileSummary fileID, int forkID) throws IOException;
}
