package com.tornetia.diffengine.snark.undiff;

import ixmeza.io.FileForker;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;
import ixmeza.snarkive.decode.PiecerContext;

import java.io.IOException;

/**
 * DiffEnd
 * At end-time, for a diff AUX, make sure we have <em>no</em>
 * open forks.
 */
public class DiffEnd extends Piecer {
	protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
		// Consume nothing, and do nothing.
		return (0);
	} // decode()


	/**
	 * Final, so DiffFinish can run Piecer.end() directly without also running DiffEnd's checks and
	 * logging.
	 */
	protected final void endPiecer() throws IOException {
		super.end();
	}

	public void end() throws IOException {
		maySayHeader();
		// Open forks are a failure only for a diff AUX. With AUX 0, this check is skipped.
		if (Diff.checkAux(this)) {
			forksOK();
		}

		FileForker f = getContext().getForker();
		if (!f.isFile()) {
			throw new SnarkiveFormatException("Inaccessible target: " + f);
		}

		if (isVerbose()) {
			say(" Completed: ");
			say(f.toString());
			newline();
			say("    skipped FileInfo + FileAccess");
			newline();

		}

		this.endPiecer();
	} // end of end()


	/**
	 * Fails if any of the fork keys 0 to 3 still holds a trait. DiffForkEnd clears its trait by
	 * storing null, which this treats as closed.
	 */
	protected void forksOK() throws IOException {
		PiecerContext ctx = this.getContext();

		for (int id = 0, idLim = Diff.forkKeys.length; id < idLim; ++id) {
			String k = Diff.forkKey(id);
			Object rawFork = ctx.getTrait(k);
			if (rawFork != null) {
				throw new SnarkiveFormatException("Not closed: " + k + ", " + rawFork.getClass());
			} // else already closed
		}
	} // forksOK()
} // end of class DiffEnd
