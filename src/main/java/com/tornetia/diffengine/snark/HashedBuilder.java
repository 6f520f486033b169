package com.tornetia.diffengine.snark;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;

import ixmeza.io.FileForker;
import ixmeza.snarkive.encode.PieceEncoder;
import ixmeza.snarkive.encode.StreamComposer;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.IOException;

/**
 * Builds a "hashed" fork definition.
 * That is, every fork is sent whole as a single piece,
 * and the fork's block hashes are computed as its data is read.
 * <br>
 * Reading a fork's data to its end and closing it
 * stores the computed differences in the summary's fork info.
 */
public class HashedBuilder extends DiffBuilder {
    /**
     * Set per compose() call and read by forkFull(); compose() is synchronized so concurrent calls
     * cannot swap it mid-build.
     */
    private FileSummary summary;
// ------------------------------------------------------------------------------
    public HashedBuilder() {
        // Hashed pieces use aux 0 rather than AUX_DIFF.
        super(0);
    } // new
// ------------------------------------------------------------------------------
    /** Hasher data.
     */
    public synchronized StreamComposing compose(
            FileForker file,
            FileSummary summary,
            int bitmap)
            throws IOException {

        this.summary = summary;
        // A bitmap of 0 sends every fork through forkFull(), so forkDiff() is never reached from
        // here.
        return super.compose(file, summary, 0); // 0 -> all full forks
    } // compose hasher data
// ------------------------------------------------------------------------------
    public void beforeForks(StreamComposer sc) {
        // The create piece sits between the meta pieces and the fork pieces.
        sc.append(
                piece(OP_CREATE, auxID, true, PieceEncoder.EMPTY));
    } // before forks
// ------------------------------------------------------------------------------
    public void forkFull(
            StreamComposer sc,
            FileForker file,
            int id,
            ForkInfo fi)
            throws IOException {

        // This throws immediately if the summary has no info for this fork.
        final HashedFork hf = new HashedFork(file, id, summary);
        // PieceComposer is used because the payload is a StreamComposing, not a RandomRW.
        final PieceComposer pc = new PieceComposer(OP_DATA, hf);
        pc.getHeader().setAux(id);
        pc.getHeader().setCritical(true);
        sc.append(pc); // reading it recomputes the fork's block hashes
    } // forkFull
// ------------------------------------------------------------------------------
    public void forkDiff(
            StreamComposer sc,
            FileForker file,
            int id,
            ForkInfo fi)
            throws IOException {

        // hashed encoding only sends whole forks
        throw new IOException("Not allowed");
    } // forkDiff
// ------------------------------------------------------------------------------
} // class
