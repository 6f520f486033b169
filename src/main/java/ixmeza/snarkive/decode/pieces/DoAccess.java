package ixmeza.snarkive.decode.pieces;

import ixmeza.snarkive.HoldFileAccess;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * ACCESS: the file's owner, group and privileges, kept in the context until END applies them.
 */
public class DoAccess extends Piecer {
    private HoldFileAccess held = new HoldFileAccess();

    public void begin() throws IOException {
        maySayHeader();
    }

    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        held.put(src, srcOff, srcLen);
        return srcLen; // bytes past the access are let go
    }

    public void end() throws IOException {
        if (held.remaining() != 0)
            throw new SnarkiveFormatException("Too short: " + getHeader());
        getContext().setAccess(held.getFileAccess());
    }
} // class
