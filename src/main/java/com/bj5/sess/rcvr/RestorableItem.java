/*
 * Read-only view of one backed-up item for restoring: its identifiers, revision count, size in
 * bytes, file count, backup date, name, oldest sync code and folder flag.
 */
package com.bj5.sess.rcvr;

import java.util.Date;

public interface RestorableItem {

	public int  getFitUniqueID ();
	public int  getFitParentID ();
	public int  getNumAdditionalRevs ();
	public long	getActBytesReal ();
	public int  getActNumFiles ();
	public Date getDateBackedUp ();
	
	public int getUniqueID ();
	public String getName ();
	public int getOldestSyncCode ();
	public boolean getIsFolder ();
	
}
