package ixmeza.snarkive.decode.pieces;

import ixmeza.snarkive.HoldFileInfo;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;

/**
 * INFO: the file's info, kept in the context until END applies it.
 */
public class DoInfo extends Piecer {
    private HoldFileInfo held = new HoldFileInfo();

    public void begin() throws IOException {
        maySayHeader();
    }

    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        held.put(src, srcOff, srcLen);
        return srcLen; // bytes past the info are let go
    }

    public void end() throws IOException {
        if (held.remaining() != 0)
            throw new SnarkiveFormatException("Too short: " + getHeader());
        getContext().setInfo(held.getFileInfo());
    }
} // class
