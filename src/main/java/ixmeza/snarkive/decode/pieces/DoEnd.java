package ixmeza.snarkive.decode.pieces;

import ixmeza.io.FileForker;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * END: applies the info and access in the context to the target, and the file is finished.
 */
public class DoEnd extends Piecer {
    public void begin() throws IOException {
        maySayHeader();
    }

    public void end() throws IOException {
        FileForker f = getContext().getForker();
        f.setFileInfo(getContext().getInfo());
        f.setFileAccess(getContext().getAccess(), false);
        if (isVerbose()) {
            say("  Finished: " + f);
            newline();
        } // if verbose
        getContext().success();
    }
} // class
