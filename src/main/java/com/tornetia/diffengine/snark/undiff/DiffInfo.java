package com.tornetia.diffengine.snark.undiff;

import ixmeza.snarkive.decode.pieces.DoInfo;

import java.io.IOException;

/**
 * DiffInfo
 * Like DoInfo, but tolerate an AUX of 784.
 */
public class DiffInfo extends DoInfo {
	/**
	 * Rejects any AUX other than 0 or 784 before DoInfo's own end handling runs.
	 */
	public void end() throws IOException {
		Diff.checkAux(this);
		super.end();
	}
} // end of class DiffInfo
