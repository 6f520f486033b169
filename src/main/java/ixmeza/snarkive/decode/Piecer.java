package ixmeza.snarkive.decode;

import ixmeza.snarkive.PieceHeader;

import java.io.IOException;

/**
 * Decodes one piece. A PiecerOutputStream makes a new one for each piece, then calls begin(),
 * decode() with the payload in runs (any split), and end() once the payload is done.
 * This one takes every byte and does nothing with it.
 */
public class Piecer {
    private PieceHeader header;
    private PiecerContext context;
// ------------------------------------------------------------------------------
    public Piecer() {
    } // new

    void setUp(PieceHeader header, PiecerContext context) {
        this.header = header;
        this.context = context;
    }
// ------------------------------------------------------------------------------
    public PieceHeader getHeader() { return header; }
    public PiecerContext getContext() { return context; }

    public void begin() throws IOException {
    }

    public void end() throws IOException {
    }

    /** Take some of the len bytes; return the count taken. */
    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        return srcLen;
    }
// ------------------------------------------------------------------------------
    public boolean isVerbose() {
        return context.isVerbose();
    }

    /** If verbose, say the header on a line of its own; return isVerbose(). */
    public boolean maySayHeader() {
        if (isVerbose()) {
            say("Piece: " + header);
            newline();
        } // if verbose
        return isVerbose();
    } // maySayHeader

    public void say(String s) {
        System.out.print(s);
    }

    public void newline() {
        System.out.println();
    }
} // class
