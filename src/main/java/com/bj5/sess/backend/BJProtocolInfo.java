package com.bj5.sess.backend;

/**
 * encapsulates info about a file, as returned by getFileInfo
 */
public class BJProtocolInfo {

	private long length;
	private boolean isSeg;


	/**
	 * Values are stored exactly as given; a negative length is not checked.
	 */
	public BJProtocolInfo (long pLength, boolean pIsSegmented) {
		this.length = pLength;
		this.isSeg = pIsSegmented;
	}

	public long length () {
		return this.length;
	}

	public boolean isSegmented () {
		return this.isSeg;
	}
}
