/*
 * Immutable value describing one restorable item, filled once by the constructor and read through
 * getters for RestorableItem.
 */
package com.bj5.sess.rcvr;

import java.util.Date;

public class BJRestorableItem implements RestorableItem
{
	private final long actBytesReal;
	private final int actNumFiles;
	private final Date dateBackedUp;
	private final int fitParentID;
	private final int fitUniqueID;
	private final boolean isFolder;
	private final String name;
	private final int numAdditionalRevs;
	private final int oldestSyncCode;
	private final int uniqueID;

	public BJRestorableItem(
		long bytesReal, int numFiles, long whenBackedUp, int fitParentID,
		int fitUniqueID, boolean isFolder, String name,
		int numAddlRevs, int oldestSyncCode, int uniqueID)
	{
		this.actBytesReal = bytesReal;
		this.actNumFiles = numFiles;
		// The backup time arrives as epoch milliseconds and is wrapped in a Date once;
		// getDateBackedUp() returns that same Date object.
		this.dateBackedUp = new Date(whenBackedUp);
		this.fitParentID = fitParentID;
		this.fitUniqueID = fitUniqueID;
		this.isFolder = isFolder;
		this.name = name;
		this.numAdditionalRevs = numAddlRevs;
		this.oldestSyncCode = oldestSyncCode;
		this.uniqueID = uniqueID;
	}

	public String toString()
	{
		// Example: name Docs, a folder, fitID 12, parent 3 gives Docs
		// (fldr:true,fitID:12,parFitID:3); the leading empty string makes a null name print as
		// null.
		return "" + name
			+ " (fldr:" + isFolder
			+ ",fitID:" + fitUniqueID
			+ ",parFitID:" + fitParentID
			+ ")";
	}

	public long getActBytesReal() {
		return this.actBytesReal;
	}
	public int getActNumFiles() {
		return this.actNumFiles;
	}
	public Date getDateBackedUp() {
		return this.dateBackedUp;
	}
	public int getFitParentID() {
		return this.fitParentID;
	}
	public int getFitUniqueID() {
		return this.fitUniqueID;
	}
	public boolean getIsFolder() {
		return this.isFolder;
	}
	public String getName() {
		return this.name;
	}
	public int getNumAdditionalRevs() {
		return this.numAdditionalRevs;
	}
	public int getOldestSyncCode() {
		return this.oldestSyncCode;
	}
	public int getUniqueID() {
		return this.uniqueID;
	}
}
