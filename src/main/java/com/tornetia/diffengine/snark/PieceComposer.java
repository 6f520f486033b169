/*
 * Emits a PieceHeader's bytes followed by a payload's stream as one composite. The payload is
 * single-use: getCompositeStream and clear both null it before opening it. A negative composite
 * length marks a payload that is gone or unsized; getCompositeLength reports that with the header
 * length made negative. The header's size and validity are set from the payload length just before
 * its bytes are taken, so the serialized header always matches the payload that follows.
 */
package com.tornetia.diffengine.snark;

import ixmeza.snarkive.PieceHeader;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * A piece header followed by a {@link StreamComposing StreamComposing} payload.
 * <p>
 * Since this is for producing piece encodings,
 * the name is apt.
 */
public class PieceComposer implements StreamComposing {
    protected PieceHeader header;
    protected StreamComposing payload;
// ------------------------------------------------------------------------------
    public PieceComposer(Integer op, StreamComposing payload) {
        (this.header = new PieceHeader()).setOp(op);
        this.payload = payload;
    } // new
// ------------------------------------------------------------------------------
    public PieceHeader getHeader() {
        return header;
    }
// ------------------------------------------------------------------------------
    public void clear() {
        // clear releases the payload by opening its stream and closing it at once, and any failure
        // there is ignored.
        getHeader().clear();
        try {
            StreamComposing sc = payload;
            payload = null;
            if (sc != null)
                sc.getCompositeStream().close();
        } // try
        catch (IOException x) {
            // ignore
        } // catch
    } // clear
// ------------------------------------------------------------------------------
    protected void finalize() { // just in case
        clear();
    } // dispose
// ------------------------------------------------------------------------------
    public long getCompositeLength() {
        // For example, a header length of 16 with a 100-byte payload gives 116, and after
        // consumption gives -16.
        int len = getHeader().getLength();
        if (payload == null)
            return 0 - len;
        else
            return payload.getCompositeLength() + len;
    } // overridden
// ------------------------------------------------------------------------------
    public InputStream getCompositeStream()
            throws IOException {
        StreamComposing sc = payload;
        if (sc == null)
            throw new IOException("Already consumed");
        // The payload is dropped before anything can throw, so even a failed call consumes it.
        payload = null;
        long len = sc.getCompositeLength();
        // A negative payload length cannot be written as a size, so the payload is opened and
        // closed to release it and the call fails.
        if (len < 0) {
            try {
                sc.getCompositeStream().close();
            } // try
            catch (IOException x) {
                // ignore
            } // catch
            throw new IOException("Unencodeable size: " + len);
        } // if can't encode
        PieceHeader h = getHeader();
        // Size and validity must be set before getBytes, because the header bytes are produced
        // from them.
        h.setSize(len);
        h.setValid();
        InputStream ibuf = sc.getCompositeStream();
        ByteArrayInputStream bl = new ByteArrayInputStream(h.getBytes());
        SequenceInputStream seq = new SequenceInputStream(bl, ibuf);
        return seq;
    } // overridden
// ------------------------------------------------------------------------------
} // class
