package com.tornetia.diffengine.snark.undiff;

import com.tornetia.diffengine.snark.DiffOps;

import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 *  Diff { static methods } - common tools for diff-decoding.
 */
public class Diff {
	public Diff() {
		super();
	}

	/**
	 * Check the AUX of a Diff piecer, to see that it is correct.
	 * 
	 AUX of: 0 -> ok
	 AUX of: 784 -> ok
	 else -> FormatException
	 @param p A Piecer with a Header.
	 @return true iff the AUX is 784
	 @throws SnarkiveFormatException If the AUX is not 784 or 0.
	 */
	public static boolean checkAux(Piecer p) throws IOException {
		// Returns false for AUX 0 so plain pieces pass unchanged; only the diff AUX 784 returns
		// true and triggers extra checks such as DiffEnd's open-fork test.
		int aux = p.getHeader().getAux();
		switch (aux) {
			case 0:
			return false;

			case DiffOps.AUX_DIFF: // diff AUX
			return true;

			default: throw new SnarkiveFormatException("Unknown AUX value: 0x" + Integer.toHexString(aux));
		}
	} // checkAux()
	/**
	 * Cached keys for fork IDs 0 to 3, so the common lookups build no strings. DiffEnd's open-fork
	 * check only scans these four.
	 */
	static final String forkKeys[] = new String[] {
		"fork:0", "fork:1", "fork:2", "fork:3"
	};

	/**
	 * Form the key used to store/find a PiecerContext trait, for the
	 * specified forkID. We get a fork ID from AUX.
	 @param forkID An ID for a file fork.
	 @return The key used to store/find a forker for that fork.
	 @see com.tornetia.diffengine.base.ForkAid
	 @see ixmeza.snarkive.decode.PiecerContext
	 */
	public static String forkKey(int forkID) {
		String k;
		// Any other ID, including a negative one, still gets a key of the same form. For example,
		// 784 gives "fork:784".
		if ((forkID >= 0) && (forkID < forkKeys.length)) {
			k = forkKeys[forkID];
		} else {
			k = "fork:" + forkID;
		}
		return (k);
	} // end of forkKey()
} // end of class Diff
