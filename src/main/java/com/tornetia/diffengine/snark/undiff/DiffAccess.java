package com.tornetia.diffengine.snark.undiff;

import ixmeza.snarkive.decode.pieces.DoAccess;

import java.io.IOException;

/**
 * DiffAccess
 * Like DoAccess, but tolerate an AUX of 784.
 */
public class DiffAccess extends DoAccess {
	/**
	 * Rejects any AUX other than 0 or 784 before DoAccess's own end handling runs.
	 */
	public void end() throws IOException {
		Diff.checkAux(this);
		super.end();
	}
} // end of class DiffAccess
