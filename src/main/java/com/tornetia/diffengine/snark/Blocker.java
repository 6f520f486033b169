package com.tornetia.diffengine.snark;

import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWInputStream;
import ixmeza.io.RandomRWRange;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * A block's 8-byte address followed by the block's data,
 * taken as a range of a {@link RandomRW RandomRW}.
 */
public class Blocker implements StreamComposing {
// ------------------------------------------------------------------------------
    private byte[] addr; // big endian
// ------------------------------------------------------------------------------
    public static byte[] longBytes(long n) {
        // Big-endian: 0x0102 yields six zero bytes, then 0x01, then 0x02.
        byte[] buf = new byte[8];
        int ix = buf.length - 1;
        while (ix >= 0) {
            buf[ix--] = (byte) n;
            // Arithmetic shift is used, but only 8 bytes are ever written, so the sign fill never
            // matters.
            n = n >> 8;
        } // for each octet
        return buf;
    } // helper
// ------------------------------------------------------------------------------
    private RandomRW range;
// ------------------------------------------------------------------------------
    public Blocker(long off, int len, RandomRW r, boolean critical)
            throws IOException {
        // The address keeps the requested offset, even when the range below is clamped.
        addr = longBytes(off);
        long tot = r.length();
        // The range is clamped to the data. For example, with length 1000, off 512 and len 512 the
        // range is 488 bytes, and an offset past the end gives 0 bytes.
        off = (off > tot) ? tot : off;
        tot -= off;
        tot = (tot > len) ? len : tot;
        this.range = new RandomRWRange(critical, r, off, tot, false);
        // will throw IOException if near nonexistent
    } // create new
// ------------------------------------------------------------------------------
    public long getCompositeLength() {
        // only fails once the range has been handed out
        try {
            return this.range.length() + addr.length;
        } // try
        catch (Exception x) {
            // Negative, but with the address size kept, so PieceComposer rejects it as
            // unencodeable.
            return 0 - addr.length;
        } // catch
    } // getCompositeLength
// ------------------------------------------------------------------------------
    public InputStream getCompositeStream() throws IOException {
        if (range == null)
            throw new IOException("Already consumed");
        // length() may have moved the position, so reading always starts at the block's first
        // byte.
        range.seek(0); // in case it got used by length()
        ByteArrayInputStream bl = new ByteArrayInputStream(addr);
        RandomRWInputStream br = new RandomRWInputStream(range);
        // Clearing the range makes the stream one-shot; a second call throws.
        range = null;
        SequenceInputStream seq = new SequenceInputStream(bl, br);
        return seq;
    } // getCompositeStream
// ------------------------------------------------------------------------------
} // class
