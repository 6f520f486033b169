package ixmeza.snarkive.decode.pieces;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * CREATE: makes the target file, or empties it if it exists.
 */
public class DoCreate extends Piecer {
    public void begin() throws IOException {
        maySayHeader();
    }

    public void end() throws IOException {
        RandomRW data = getContext().getForker().makeForkRandomRW(false, true);
        try {
            data.setLength(0);
        } // try
        finally {
            data.close();
        } // finally
    }
} // class
