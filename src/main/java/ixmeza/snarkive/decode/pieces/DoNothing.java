package ixmeza.snarkive.decode.pieces;

import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * Takes a piece and does nothing with it.
 */
public class DoNothing extends Piecer {
    public void begin() throws IOException {
        maySayHeader();
    }
} // class
