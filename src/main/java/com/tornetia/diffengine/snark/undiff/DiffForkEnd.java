package com.tornetia.diffengine.snark.undiff;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.SnarkiveFormatException;

import java.io.IOException;

/**
 * DiffForkEnd
 * Like DiffForkBlock, but discard the fork trait. The final 8 bytes are
 * the fork's <em>final</em> length.
 */
public class DiffForkEnd extends DiffForkBlock {
	/**
	 * The whole payload is the 8-byte final length. decode() writes no data to the fork.
	 */
	public void end() throws IOException {
		if (holder.remaining() != 0) {
			throw new SnarkiveFormatException("Too short: needs " + holder.remaining() + " more");
		}

		RandomRW fork = getFork(); // fetch this before we dispose the trait.

		String k = Diff.forkKey(getHeader().getAux());
		// Dropped before the length check. Because the close is in finally, the fork is released
		// and unregistered even when the length is rejected.
		this.getContext().putTrait(k, null); // drop it - close happens below.

		try { // control the fork's length
			long usedLen = holder.getLong();
			if (usedLen < 0) {
				throw new SnarkiveFormatException("Invalid length: " + usedLen);
			}
			long curLen = fork.length();
			if (curLen != usedLen) {
				// Truncates or extends the fork to the given length. For example, 4096 bytes
				// written with a final length of 1000 leaves 1000.
				fork.setLength(usedLen);
			}
			if (this.isVerbose()) {
				say("  Fork-end: ");
				sayHex(usedLen);
				say(", was: ");
				sayHex(curLen);
				say("  ");
				say(k);
				newline();
			}
		} finally {
			fork.close();
		}

		super.end();
	} // end of end()


	protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
		return (holder.put(src, srcOff, srcLen));
	}
} // end of class DiffForkEnd
