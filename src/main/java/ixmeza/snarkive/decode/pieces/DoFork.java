/*
 * Writes the payload of a DATA piece from the start of one fork of the context's target. When the
 * piece ends, it cuts that fork to the payload size, so no older bytes remain past the end.
 */
package ixmeza.snarkive.decode.pieces;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * DATA: the payload is the whole of the fork named by aux (0 data, 1 resource).
 */
public class DoFork extends Piecer {
    private RandomRW fork;

    public void begin() throws IOException {
        maySayHeader();
        int aux = getHeader().getAux();
        // Only aux 0 or 1 names a fork; any other value ends the decoding.
        if (aux != 0 && aux != 1)
            throw new SnarkiveFormatException("Unknown fork: " + getHeader());
        fork = getContext().getForker().makeForkRandomRW(aux == 1, true);
        fork.seek(0);
    }

    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        fork.write(src, srcOff, srcLen);
        return srcLen;
    }

    public void end() throws IOException {
        try {
            // Cutting the fork to the payload size removes any longer old content; close runs even
            // if setLength fails.
            fork.setLength(getHeader().getSize());
        } // try
        finally {
            fork.close();
        } // finally
    }
} // class
