package com.tornetia.diffengine.snark.undiff;

import ixmeza.io.FileForker;
import ixmeza.snarkive.SnarkiveFormatException;

import java.io.IOException;

/**
 * DiffFinish
 * Like DiffEnd in terms of decoding, but apply FileInfo and FileAccess
 *  pieces to the output file. At end-time, make sure we have <em>no</em>
 * open forks.
 */
public class DiffFinish extends DiffEnd {
	/**
	 * Unlike DiffEnd, this checks forks whatever the AUX is. It applies info and access and
	 * records success only after every check passes.
	 */
	public void end() throws IOException {
		maySayHeader();

		// 1. Ensure everything is closed.
		this.forksOK(); // from base

		// 2. Revalidate the target as a ready file-write.
		FileForker f = getContext().getForker();
		// Tested before isFile(), because calling a method on a null forker would throw a
		// NullPointerException.
		if (f == null) {
			throw new SnarkiveFormatException("Null target file.");
		}
		if (!f.isFile()) {
			throw new SnarkiveFormatException("Target isn't a file: " + f);
		}

		// 3. Apply FileInfo + FileAccess.
		f.setFileInfo(getContext().getInfo());

		f.setFileAccess(getContext().getAccess(), false);

		// 4. Log if need be.
		if (isVerbose()) {
			say("  Finished: ");
			say(f.toString());
			newline();
			say("    applied FileInfo + FileAccess");
			newline();
		}

		// 5. Record success.
		getContext().success();

		// Skips DiffEnd.end(), so its AUX check and "Completed" log don't run a second time.
		this.endPiecer();
	} // end of end()
} // end of class DiffFinish
