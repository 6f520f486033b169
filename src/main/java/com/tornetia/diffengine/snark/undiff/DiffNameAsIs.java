package com.tornetia.diffengine.snark.undiff;

import com.tornetia.diffengine.snark.DiffOps;

import ixmeza.snarkive.decode.pieces.DoName;

/**
 * DiffNameAsIs
 * Like DoName, but throw away the name for a diff AUX.
 * @see DiffNameUnique
 */
public class DiffNameAsIs extends DoName {
	/**
	 * Any AUX other than 784 falls through to DoName's normal naming.
	 */
	protected void putName(String plainPath) {
		// For a diff AUX, keep the existing name.
		if (this.getHeader().getAux() != DiffOps.AUX_DIFF) {
			super.putName(plainPath);
		}
	} // putName()
} // end of class DiffNameAsIs
