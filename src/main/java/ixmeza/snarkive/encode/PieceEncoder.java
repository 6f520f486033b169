package ixmeza.snarkive.encode;

import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWInputStream;
import ixmeza.snarkive.PieceHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * One piece: a header, then all of a RandomRW as payload. The stream reads the payload from its
 * first byte, and closing the stream closes the payload.
 */
public class PieceEncoder implements StreamComposing {
    /** An empty payload, shared: it holds no state. */
    public static final RandomRW EMPTY = new RandomRW() {
        public long length() { return 0; }
        public void seek(long pos) { }
        public int read(byte[] b, int off, int len) { return -1; }
        public void write(byte[] b, int off, int len) throws IOException { throw new IOException("Empty"); }
        public void setLength(long len) throws IOException { if (len != 0) throw new IOException("Empty"); }
        public void close() { }
    };

    private PieceHeader header = new PieceHeader();
    private RandomRW payload = EMPTY;
// ------------------------------------------------------------------------------
    public PieceEncoder() {
    } // new

    public PieceEncoder(Integer op) {
        header.setOp(op.intValue());
    } // new
// ------------------------------------------------------------------------------
    public PieceHeader getHeader() {
        return header;
    }

    /** The payload; null for none. */
    public void setPayload(RandomRW r) {
        payload = (r == null) ? EMPTY : r;
    }

    public void clear() {
        header.clear();
        payload = EMPTY;
    }
// ------------------------------------------------------------------------------
    public long getCompositeLength() {
        try {
            return header.getLength() + payload.length();
        } // try
        catch (IOException x) {
            return 0 - header.getLength();
        } // catch
    } // getCompositeLength

    public InputStream getCompositeStream() throws IOException {
        header.setSize(payload.length());
        header.setValid();
        payload.seek(0);
        return new SequenceInputStream(
                new ByteArrayInputStream(header.getBytes()),
                new RandomRWInputStream(payload));
    } // getCompositeStream
} // class
