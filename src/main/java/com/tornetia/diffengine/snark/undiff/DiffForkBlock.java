package com.tornetia.diffengine.snark.undiff;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * DiffForkBlock
 * Write into the open fork for the AUX's fork. The first 8 bytes are
 * the seek position; the rest is data written there.
 */
public class DiffForkBlock extends Piecer {
	/**
	 * Set once the 8-byte seek position is complete. After that, every byte in this piece goes
	 * straight to the fork.
	 */
	protected boolean writing;

	protected HoldLong holder = new HoldLong();

	public void begin() throws IOException {
		super.begin();
		maySayHeader();
	}


	public void end() throws IOException {
		// Fewer than 8 payload bytes means no seek position was ever read.
		if (holder.remaining() != 0) {
			throw new SnarkiveFormatException("Too short: needs " + holder.remaining() + " more");
		}

		super.end();
	} // end of end()


	/**
	 * May be called many times per piece. The seek position can be split across calls, e.g. 3
	 * bytes in one call and 5 in the next.
	 */
	protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {

		RandomRW fork = getFork();
		int start = srcOff;
		while (srcLen > 0) {
			if (writing) {
				fork.write(src, srcOff, srcLen);
				srcOff += srcLen;
				break;
			}
			int xfer = holder.put(src, srcOff, srcLen);
			srcOff += xfer;
			srcLen -= xfer;
			if (xfer == 0) { // holder is full: seek, then write the rest
				long seek = holder.getLong();
				if (seek < 0L) {
					throw new SnarkiveFormatException("Bad seek: " + hex(seek));
				} else if (seek > fork.length()) {
					throw new SnarkiveFormatException("Bad seek: " + hex(seek) + ", can't exceed " + hex(fork.length()));
				} else {
					fork.seek(seek);
					if (isVerbose()) {
						say("   Seek to: ");
						sayHex(seek);
						newline();
					}
				}
				writing = true;
			}
		}

		// Counts every byte consumed, including those held for the seek position.
		return (srcOff - start);
	} // end of decode()


	protected RandomRW getFork() throws IOException {
		String k = Diff.forkKey(getHeader().getAux());

		Object raw = getContext().getTrait(k);
		// A missing trait and a trait that isn't a RandomRW fail the same way.
		if (raw instanceof RandomRW) {
			return ((RandomRW) raw);
		} else {
			throw new SnarkiveFormatException("No fork: " + k);
		}
	}

	/** Hex prefix for hextual output. */
	protected String hex(long v) {
		return "0x" + Long.toHexString(v).toUpperCase();
	}

	/** Say() in hex, with prefix. */
	protected void sayHex(long v) {
		say(hex(v));
	}
} // end of class DiffForkBlock
