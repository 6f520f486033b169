package com.tornetia.diffengine.snark;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Composes one piece per listed block of a {@link RandomRW RandomRW},
 * each piece being the block's address followed by its data.
 * <p>
 * Pieces are created lazily as the composite stream is read,
 * except for the last one, which is created up front.
 */
public class BlockPieceSequencer implements StreamComposing, Enumeration {
    private Integer op;
    private int aux;

    private int blockSize;
    private int[] blocks;
    private RandomRW data;

    private int at; // which block next
    private final int end; // point where special code happens
    private StreamComposing last; // initially the last element
// ------------------------------------------------------------------------------
    public BlockPieceSequencer(
            Integer op,
            int aux,
            int blockSize,
            int[] blocks,
            RandomRW data)
            throws IOException {
        this.op = op;
        this.aux = aux;
        this.blockSize = blockSize;
        this.blocks = blocks;
        this.data = data;
        at = 0;
        // With no blocks this is -1, so no last piece is made, the length is 0 and the enumeration
        // is empty from the start.
        end = blocks.length - 1;
        // The last piece is opened here so that an open failure surfaces in the constructor and
        // getCompositeLength() has a real length to start from.
        if (end >= 0)
            last = piece(blocks[end], true);
        // will throw IOException if anything needs opening
    } // create new
// ------------------------------------------------------------------------------
    public long getCompositeLength() {
        if (last == null)
            return 0;
        // Every piece but the last is counted as 24 bytes of overhead plus one full block. For
        // example, 3 blocks of 512 give 2 * 536 = 1072 bytes on top of the last piece.
        long ovr = end * (24L + this.blockSize);
        long len = last.getCompositeLength();
        // A negative length signals a failed piece. Subtracting keeps the total negative so
        // callers still see the failure.
        if (len < 0)
            return len - ovr;
        return len + ovr;
    } // overridden
// ------------------------------------------------------------------------------
    public InputStream getCompositeStream() throws IOException {
        // Only one composite stream is allowed, and it must be taken before any element has been
        // pulled.
        if (at != 0)
            throw new IOException("Already consumed");
        else
            return new SequenceInputStream(this);
    } // overridden
// ------------------------------------------------------------------------------
    public boolean hasMoreElements() {
        return at < blocks.length;
    } // overridden
// ------------------------------------------------------------------------------
    public Object nextElement() {
        if (at >= blocks.length)
            throw new NoSuchElementException("Exhausted");
        try {
            // The final piece is the one built in the constructor and is not rebuilt. Clearing
            // last makes getCompositeLength() return 0 afterwards.
            if (at == end) {
                at += 1;
                StreamComposing save = last;
                last = null;
                return save.getCompositeStream();
            } // then final piece
            else
                // normal
                return piece(blocks[at++], false).getCompositeStream();
        } // try
        catch (IOException x) {
            // Enumeration cannot throw checked exceptions, so the I/O failure reaches the reader
            // of the sequence as an unchecked NoSuchElementException.
            throw new NoSuchElementException("Error: " + x);
        } // catch
    } // overridden
// ------------------------------------------------------------------------------
    protected StreamComposing piece(int b, boolean critical)
            throws IOException {
        // The offset is computed in long so that a large block number times blockSize cannot
        // overflow int.
        Blocker blk = new Blocker((long) b * blockSize, blockSize, data, critical);
        PieceComposer pc = new PieceComposer(op, blk);
        pc.getHeader().setAux(aux);
        // The header is always critical. The critical argument only reaches the Blocker's range.
        pc.getHeader().setCritical(true);
        return pc;
    } // new piece
// ------------------------------------------------------------------------------
} // class
