package com.tornetia.diffengine.snark.undiff;

import com.tornetia.diffengine.snark.DiffOps;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.decode.PiecerContext;
import ixmeza.snarkive.decode.PiecerOutputStream;
import ixmeza.snarkive.decode.pieces.DoCreate;
import ixmeza.snarkive.decode.pieces.DoFork;
import ixmeza.snarkive.decode.pieces.DoNameDiscard;
import ixmeza.snarkive.encode.PieceEncoder;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Undiffer
 * Decode Snarkive diffs and apply them to a target file.
 */
public class Undiffer {
	public Undiffer() {
		decodingDict = decodingDict();
	}

	/**
	 * Get a finisher -- a special encoded piece that finishes and applies
	 * all the writes for a diff-file.
	 @return A finished byte[] array.
	 */
	public synchronized byte[] getFinisher() {
		// Built once and then cached. Because the method is synchronized, concurrent first calls
		// never build two finishers.
		if (this.finisher == null) {
			PieceEncoder e = new PieceEncoder(DiffOps.OP_DIFF_FINISH);
			e.getHeader().setAux(DiffOps.AUX_DIFF);
			e.getHeader().setCritical(true);

			e.setPayload(null);

			// Sized from the composite length so readFully fills it exactly. The cast assumes that
			// length fits in an int.
			byte[] fin = new byte[(int) e.getCompositeLength()];
			try {
				DataInputStream in = new DataInputStream(e.getCompositeStream());
				in.readFully(fin);
				in.close();
			} catch (IOException fail) {
				// Rethrown unchecked, so callers of getFinisher() never handle IOException.
				throw new IllegalStateException("Can't build finisher");
			}

			this.finisher = fin;
		} // else already got one

		// Each caller gets its own copy, so changing it can't alter the cached finisher.
		return (this.finisher.clone());
	} // end of getFinisher()
	private byte[] finisher;

	/**
	 * Create an operation decoding dictionary.
	 @return A Dictionary mapping OP_* codes to Piecer classes.
	 The Dictionary is also available as an instance member.
	 */
	protected Dictionary decodingDict() {
		// Values are Piecer classes, not instances; the objects here exist only for getClass().
		// Create and data use the stock decoders, while OP_END maps to DiffEnd so diff streams
		// must close their forks.
		Dictionary d = new Hashtable();
		d.put(Pieces.OP_NEW, new DiffNew().getClass());
		d.put(Pieces.OP_NAME, new DiffNameAsIs().getClass());
		d.put(Pieces.OP_INFO, new DiffInfo().getClass());
		d.put(Pieces.OP_NOTE, new DiffComment().getClass());
		d.put(Pieces.OP_ACCESS, new DiffAccess().getClass());
		d.put(Pieces.OP_CREATE, new DoCreate().getClass());
		d.put(Pieces.OP_DATA, new DoFork().getClass());
		d.put(DiffOps.OP_DIFF_BEGIN, new DiffForkBegin().getClass());
		d.put(DiffOps.OP_DIFF_1BLK, new DiffForkBlock().getClass());
		d.put(DiffOps.OP_DIFF_END, new DiffForkEnd().getClass());
		d.put(Pieces.OP_END, new DiffEnd().getClass());
		d.put(DiffOps.OP_DIFF_FINISH, new DiffFinish().getClass());

		return (d);
	} // decodingDict()
	private Dictionary decodingDict;

	/** Enable verbose logging? */
	private boolean isVerbose = false;

	public void setVerbose(boolean onOff) {
		this.isVerbose = onOff;
	}

	public boolean isVerbose() {
		return (this.isVerbose);
	}

	/**
	 * Configure the dictionary to discard or maintain names.
	 @param discard TRUE if we ignore/discard all the names.
	 @param unique TRUE if we allow the forker to make names unique.
	 @see #decodingDict
	 */
	public void configureNameRecovery(boolean discard, boolean unique) {
		// Discard beats unique, and unique beats as-is. With both flags true, the result is
		// DoNameDiscard.
		Object namer = new DiffNameAsIs();
		if (unique) {
			namer = new DiffNameUnique();
		}
		if (discard) {
			namer = new DoNameDiscard();
		}
		// Replaces only the OP_NAME entry of this Undiffer's dictionary.
		this.decodingDict.put(Pieces.OP_NAME, namer.getClass());
	} // end of configureNameRecovery()

	/**
	 * Get an OutputStream that decodes Snarkive diff pieces into a context,
	 * and forks them into a new version of the file. The OutputStream
	 * should be closed at the end of the decoding.
	 @return An OutputStream suitable for piping raw diff bytes into.
	 */
	public OutputStream getDecodingStream(File targetFile) throws IOException {
		// Each stream gets its own forker and context, so fork traits from one stream never reach
		// another.
		FileForker f = newForker(targetFile);
		// The verbose flag is passed by value, so calling setVerbose() afterwards doesn't change
		// this stream.
		PiecerContext ctx = new PiecerContext(f, this.isVerbose);
		OutputStream os = new PiecerOutputStream(ctx, decodingDict);
		return (os);
	} // end of getDecodingStream()


	protected FileForker newForker(File targetFile) {
		FileForker f = FileForker.MakeOne();
		f.usePathname(new Pathname(targetFile));

		return (f);
	}
} // end of class Undiffer
