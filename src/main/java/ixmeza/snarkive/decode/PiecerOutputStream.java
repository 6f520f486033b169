package ixmeza.snarkive.decode;

import ixmeza.snarkive.Holder;
import ixmeza.snarkive.PieceHeader;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.SnarkiveFormatException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Dictionary;

/**
 * Decodes piece streams written to it, split anywhere, several back to back.
 * Each piece goes to a new Piecer of the class its op maps to in the dictionary, else of
 * OP_INVALID's class; with neither, a critical piece is refused and any other is skipped.
 * A failure ends the decoding; reset() starts it over, also after close().
 */
public class PiecerOutputStream extends OutputStream {
    private PiecerContext context;
    private Dictionary dict;

    private Holder head = new Holder(PieceHeader.LENGTH);
    private boolean inPiece; // past the header
    private long left; // payload bytes still to come
    private Piecer piecer; // null to skip the payload
// ------------------------------------------------------------------------------
    public PiecerOutputStream(PiecerContext context, Dictionary dict) {
        this.context = context;
        this.dict = dict;
    } // new

    public PiecerContext getContext() {
        return context;
    }
// ------------------------------------------------------------------------------
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        decodeAll(b, off, len);
    }

    public void decodeAll(byte[] b, int off, int len) throws IOException {
        if (!context.isAlive())
            throw new IOException("Decoding has ended");
        try {
            while (len > 0) {
                int n;
                if (!inPiece) {
                    n = head.put(b, off, len);
                    if (head.remaining() == 0)
                        beginPiece();
                } // then header
                else {
                    n = (int) Math.min(left, len);
                    if (piecer != null) {
                        n = piecer.decode(b, off, n);
                        if (n <= 0)
                            throw new SnarkiveFormatException("Payload not taken: " + piecer.getHeader());
                    } // if not skipping
                    left -= n;
                } // else payload
                off += n;
                len -= n;
                if (inPiece && left == 0)
                    endPiece();
            } // while bytes
        } // try
        catch (IOException x) {
            context.end();
            throw x;
        } // catch
        catch (RuntimeException x) {
            context.end();
            throw x;
        } // catch
    } // decodeAll

    private void beginPiece() throws IOException {
        PieceHeader h = new PieceHeader();
        h.setBytes(head.getBytes());
        h.check();
        Class c = (Class) dict.get(h.getOp());
        if (c == null)
            c = (Class) dict.get(Pieces.OP_INVALID);
        if (c == null && h.isCritical())
            throw new SnarkiveFormatException("Unknown critical piece: " + h);
        piecer = null;
        if (c != null) {
            try {
                piecer = (Piecer) c.getDeclaredConstructor().newInstance();
            } // try
            catch (Exception x) {
                throw new SnarkiveFormatException("Can't make piecer " + c.getName() + ": " + x);
            } // catch
            piecer.setUp(h, context);
            piecer.begin();
        } // if known
        left = h.getSize();
        inPiece = true;
    } // beginPiece

    private void endPiece() throws IOException {
        Piecer p = piecer;
        piecer = null;
        inPiece = false;
        head.reset();
        if (p != null)
            p.end();
    } // endPiece
// ------------------------------------------------------------------------------
    /** End the decoding; a piece left unfinished is an error. */
    public void end() throws IOException {
        if (!context.isAlive())
            return;
        context.end();
        if (inPiece || head.remaining() != PieceHeader.LENGTH)
            throw new SnarkiveFormatException("Stream ends inside a piece");
        if (context.isVerbose())
            System.out.println(context.isSuccess() ? "Decoded: finished" : "Decoded: not finished");
    } // end

    public void close() throws IOException {
        end();
    }

    /** Ready to decode again from the start of a stream. */
    public void reset() {
        context.reset();
        head.reset();
        inPiece = false;
        left = 0;
        piecer = null;
    }
} // class
