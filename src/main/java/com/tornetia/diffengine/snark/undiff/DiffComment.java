package com.tornetia.diffengine.snark.undiff;

import ixmeza.snarkive.decode.pieces.DoComment;

import java.io.IOException;

/**
 * DiffComment
 * Like DoComment, but tolerate an AUX of 784.
 */
public class DiffComment extends DoComment {
	/**
	 * Rejects any AUX other than 0 or 784 before DoComment's own end handling runs.
	 */
	public void end() throws IOException {
		Diff.checkAux(this);
		super.end();
	}
} // end of class DiffComment
