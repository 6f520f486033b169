package ixmeza.snarkive.decode.pieces;

/**
 * NAME, but the target keeps the name it was given.
 */
public class DoNameDiscard extends DoName {
    protected void putName(String leaf) {
        // keep the given target
    }
} // class
