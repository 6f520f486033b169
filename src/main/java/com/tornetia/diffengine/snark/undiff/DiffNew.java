package com.tornetia.diffengine.snark.undiff;

import ixmeza.snarkive.decode.pieces.DoNew;

import java.io.IOException;

/**
 * DiffNew
 * Like DoNew, but tolerate an AUX of 784.
 */
public class DiffNew extends DoNew {
	/**
	 * Rejects any AUX other than 0 or 784 before DoNew's own end handling runs.
	 */
	public void end() throws IOException {
		Diff.checkAux(this);
		super.end();
	}
} // end of class DiffNew
