/*
 * Turns one file into a StreamComposer holding an ordered run of encoded pieces: a begin marker,
 * the leaf name, the file info (plus a note when the comment is non-empty), the access data, the
 * beforeForks hook, one group per fork, then an end marker. compose fixes that order, and each
 * step appends at the moment it is called, so an override of any public step changes the stream at
 * exactly that point. For each fork, the bitmap decides the path: forkDiff sends a begin piece, a
 * BlockPieceSequencer over the changed blocks, and an end piece carrying the fork length; forkFull
 * sends one data piece. Non-fork pieces carry auxID in their header, while fork pieces carry the
 * fork id.
 */
package com.tornetia.diffengine.snark;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.base.ForkAid;

import ixmeza.io.FileAccess;
import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWArray;
import ixmeza.iox.UTF8;
import ixmeza.snarkive.HoldFileAccess;
import ixmeza.snarkive.HoldFileInfo;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.encode.PieceEncoder;
import ixmeza.snarkive.encode.StreamComposer;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.IOException;

/**
 * Builds differential file representations.
 * For each fork, the "diff" operation is done
 * if the fork's bit is set in the bitmap,
 * sending only the blocks in the fork's difference map.
 * Otherwise, the full fork data is sent.
 * <br>
 * Meta-operations (name, info, access) are always sent in full,
 * regardless of any bits.
 * <br>
 * It expects a fully updated summary as input.
 */
public class DiffBuilder implements Pieces, DiffOps {
// ------------------------------------------------------------------------------
    protected int auxID;
// ------------------------------------------------------------------------------
    public DiffBuilder() {
        // Without an argument, the aux value stamped on the non-fork pieces is AUX_DIFF.
        this(AUX_DIFF);
    } // new

    public DiffBuilder(int aux) {
        this.auxID = aux;
    }
// ------------------------------------------------------------------------------
    /** Differential data.
     */
    public StreamComposing compose(
            FileForker file,
            FileSummary summary,
            int bitmap)
            throws IOException {

        // The check runs before the composer exists, so a rejected input leaves nothing to
        // release.
        if (!file.isFile())
            throw new SnarkiveFormatException(
                    "Must be a file: " + file);

        StreamComposer sc = new StreamComposer();
        try {
            begin(sc);
            name(sc, file.getLeafName());
            metaInfo(sc, file.getFileInfo(true));
            metaAccess(sc, file.getFileAccess());

            beforeForks(sc);

            // Fork ids are the positions 0 to mx-1 in the summary, and each one is passed on as
            // the fork's aux value.
            final int mx = summary.forks();
            for (int ix = 0; ix < mx; ++ix) {
                ForkInfo fi = summary.getForkInfo(ix);

                // For example, a bitmap of 0b101 over three forks sends forks 0 and 2 as diffs and
                // fork 1 in full.
                if (isDifferential(bitmap, ix))
                    forkDiff(sc, file, ix, fi);
                else
                    forkFull(sc, file, ix, fi);
            } // for each fork

            end(sc);
            return sc;
        } // try
        catch (IOException x) {
            // If opening or closing this stream throws, that exception leaves the method in place
            // of x.
            sc.getCompositeStream().close(); // release what was appended
            throw x;
        } // if blew up
    } // compose diff data
// ------------------------------------------------------------------------------
    public static boolean isDifferential(int bitmap, int forkID) {
        // Java keeps only the low five bits of a shift count, so distinct bits exist only for fork
        // ids 0 to 31.
        return 0 != (bitmap & (1 << forkID)); // first, mask the bit
    } // helper
// ------------------------------------------------------------------------------
    public void begin(StreamComposer sc) {
        // The begin and end markers are critical and carry no payload.
        sc.append(
                piece(OP_NEW, auxID, true, PieceEncoder.EMPTY));
    } // diff build begin
// ------------------------------------------------------------------------------
    public void end(StreamComposer sc) {
        sc.append(
                piece(OP_END, auxID, true, PieceEncoder.EMPTY));
    } // diff build end
// ------------------------------------------------------------------------------
    public void name(StreamComposer sc, String name) {
        sc.append(piece(OP_NAME, auxID, true,
                wrap(UTF8.encodeUTF8(name))));
    } // name op

    public void metaAccess(StreamComposer sc, FileAccess fa) {
        final HoldFileAccess hfa = new HoldFileAccess();
        hfa.setFrom(fa);
        // Access and info pieces are marked non-critical, unlike the name and fork pieces.
        sc.append(piece(OP_ACCESS, auxID, false, wrap(hfa.getBytes())));
    } // metaAccess

    public void metaInfo(StreamComposer sc, FileInfo fi) {
        final HoldFileInfo hfi = new HoldFileInfo();
        hfi.setFrom(fi);
        sc.append(piece(OP_INFO, auxID, false, wrap(hfi.getBytes())));
        String cmt = fi.getComment();
        // The note piece is emitted only for a non-empty comment, so a file without one produces
        // no note piece.
        if (cmt.length() > 0)
            sc.append(piece(OP_NOTE, auxID, false,
                    wrap(UTF8.encodeUTF8(cmt))));
    } // metaInfo
// ------------------------------------------------------------------------------
    public void beforeForks(StreamComposer sc) {
        // nothing, except for overrides
    } // override responsibility

    public void forkFull(
            StreamComposer sc,
            FileForker file,
            int id,
            ForkInfo fi)
            throws IOException {

        // A fork with no blocks is sent with the EMPTY payload and is never opened.
        RandomRW data = PieceEncoder.EMPTY;

        if (fi.blocks() > 0) {
            data = safeOpen(file, id, fi.length()); // pre-opens
        } // if real data

        sc.append(piece(OP_DATA, id, true, data));
    } // forkFull

    public void forkDiff(
            StreamComposer sc,
            FileForker file,
            int id,
            ForkInfo fi)
            throws IOException {

        // The begin piece is sent even when there are no differences, so a diffed fork always
        // yields at least a begin and an end piece.
        sc.append(piece(OP_DIFF_BEGIN, id, true, PieceEncoder.EMPTY));

        if (fi.diffCount() > 0) {
            if (null == fi.getDifferences())
                throw new IOException(
                        "No Differences, can't differentially encode: " + file);
            // Each occupied block number b becomes a piece whose data starts at byte b times the
            // block size.
            final int[] blocks = fi.getDifferences().occupied();

            RandomRW data = safeOpen(file, id, fi.length()); // pre-opens

            sc.append(
                    new BlockPieceSequencer(
                            OP_DIFF_1BLK,
                            id,
                            fi.blockSize(),
                            blocks,
                            data));
        } // if real data

        // the end piece carries the fork's total length
        byte[] fluff = Blocker.longBytes(fi.length());
        // For example, a fork length of 4096 is encoded as eight big-endian bytes ending in 0x10
        // 0x00.
        sc.append(piece(OP_DIFF_END, id, true, wrap(fluff)));
    } // forkDiff
// ------------------------------------------------------------------------------
    protected StreamComposing piece(
            Integer op,
            int aux,
            boolean critical,
            RandomRW r) {

        // A null payload, such as one produced when wrap is given null, yields a null piece rather
        // than an exception.
        if (r == null)
            return null;

        PieceEncoder pc = new PieceEncoder(op);
        pc.getHeader().setAux(aux);
        pc.getHeader().setCritical(critical);
        pc.setPayload(r);
        return pc;
    } // piece

    protected RandomRW wrap(byte[] b) {
        if (b == null)
            return null;
        return new RandomRWArray(b);
    } // helper

    protected RandomRW safeOpen(FileForker file, int id, long expected)
            throws IOException {
        // This delegates to ForkAid and is kept protected so subclasses can change how forks are
        // opened.
        return ForkAid.safeOpen(file, id, expected);
    }
} // class
