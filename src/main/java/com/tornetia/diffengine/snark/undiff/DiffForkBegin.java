package com.tornetia.diffengine.snark.undiff;

import com.tornetia.diffengine.base.ForkAid;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * DiffForkBegin
 * Open the appropriate fork for the AUX's fork.
 * Register the opened fork as a trait in the Context.
 */
public class DiffForkBegin extends Piecer {
	/** The AUX value that represents Fork 0 for this kind of op. */
	protected final int deAux;

	/**
	 * With deAux 0, the AUX itself is the fork ID.
	 */
	public DiffForkBegin() {
		this(0);
	}

	/**
	 * Create one with the given AUX offset for fork IDs.
	 @param aux The AUX value that represents Fork 0 for this kind of op.
	 */
	protected DiffForkBegin(int aux) {
		super();
		this.deAux = aux;
	} // end of (aux) constructor


	public void begin() throws IOException {
		super.begin();
		maySayHeader();
	}


	protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
		// Consume nothing, and do nothing.
		return (0);
	} // decode()


	public void end() throws IOException {
		int aux = getHeader().getAux();
		// The key comes from the raw AUX, not the fork ID. DiffForkBlock and DiffForkEnd must
		// carry the same AUX to find this fork.
		String k = Diff.forkKey(aux);
		if (getContext().getTrait(k) != null) {
			throw new SnarkiveFormatException("Already open: aux 0x" + Integer.toHexString(aux));
		}

		int forkId = aux - deAux;
		// Only forks 0 and 1 may open. With deAux 0, an AUX of 2 fails here, and the message shows
		// the fork ID rather than the AUX.
		if ((forkId < 0) || (forkId > 1)) { // only forks 0 and 1
			throw new SnarkiveFormatException("Unknown aux: " + forkId);
		}

		RandomRW fork = ForkAid.rawOpen(getContext().getForker(), forkId, true);
		// The fork stays registered, and open, until DiffForkEnd drops the trait and closes it.
		getContext().putTrait(k, fork);
		super.end();
	} // end of end()
} // end of class DiffForkBegin
