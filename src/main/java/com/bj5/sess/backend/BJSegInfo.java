package com.bj5.sess.backend;

/**
 * Finds out information about a set of segmented upload files associated with an online file record.
 */
public interface BJSegInfo {

	/**
	 * True when the record is split across several uploaded segment files.
	 */
	public boolean isSegmented ();
}
