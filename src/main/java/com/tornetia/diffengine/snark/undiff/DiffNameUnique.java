package com.tornetia.diffengine.snark.undiff;

import com.tornetia.diffengine.snark.DiffOps;

import ixmeza.snarkive.decode.pieces.DoNameUnique;

/**
 * DiffNameUnique
 * Like DoNameUnique, but throw away the name for a diff AUX.
 * @see DiffNameAsIs
 */
public class DiffNameUnique extends DoNameUnique {
	/**
	 * Any AUX other than 784 falls through to DoNameUnique's normal naming.
	 */
	protected void putName(String plainPath) {
		// For a diff AUX, keep the existing name.
		if (this.getHeader().getAux() != DiffOps.AUX_DIFF) {
			super.putName(plainPath);
		}
	} // putName()
} // end of class DiffNameUnique
