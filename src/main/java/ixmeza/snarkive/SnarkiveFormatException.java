package ixmeza.snarkive;

import java.io.IOException;

/**
 * A piece stream that breaks the format's rules.
 */
public class SnarkiveFormatException extends IOException {
    public SnarkiveFormatException(String msg) {
        super(msg);
    }
} // class
