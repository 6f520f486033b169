package ixmeza.snarkive.decode.pieces;

import ixmeza.io.RandomRW;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * CREATE: makes the target file, or empties both its forks if it exists.
 */
public class DoCreate extends Piecer {
    public void begin() throws IOException {
        maySayHeader();
    }

    public void end() throws IOException {
        for (int fork = 0; fork < 2; fork++) {
            RandomRW data = getContext().getForker().makeForkRandomRW(fork == 1, true);
            try {
                data.setLength(0);
            } // try
            finally {
                data.close();
            } // finally
        } // for: data fork, then resource fork
    }
} // class
