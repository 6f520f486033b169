package ixmeza.snarkive.decode.pieces;

import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * NEW: a file's stream begins. Nothing to do.
 */
public class DoNew extends Piecer {
    public void begin() throws IOException {
        maySayHeader();
    }
} // class
