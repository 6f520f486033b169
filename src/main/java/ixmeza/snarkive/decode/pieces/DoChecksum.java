package ixmeza.snarkive.decode.pieces;

import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * Says each piece's header and the CRC-32 of its payload.
 */
public class DoChecksum extends Piecer {
    private CRC32 crc = new CRC32();

    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        crc.update(src, srcOff, srcLen);
        return srcLen;
    }

    public void end() throws IOException {
        say("Piece: " + getHeader() + ", CRC-32: 0x" + Long.toHexString(crc.getValue()));
        newline();
    }
} // class
