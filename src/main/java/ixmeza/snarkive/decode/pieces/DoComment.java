/*
 * Collects the payload bytes of a NOTE piece as they arrive. When the piece ends, it decodes them
 * as UTF-8 and sets them as the comment on the info held in the context.
 */
package ixmeza.snarkive.decode.pieces;

import ixmeza.io.FileInfo;
import ixmeza.iox.UTF8;
import ixmeza.snarkive.decode.Piecer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * NOTE: the Finder comment, in UTF-8, put into the info in the context.
 */
public class DoComment extends Piecer {
    private ByteArrayOutputStream note = new ByteArrayOutputStream();

    public void begin() throws IOException {
        maySayHeader();
    }

    protected int decode(byte[] src, int srcOff, int srcLen) throws IOException {
        note.write(src, srcOff, srcLen);
        return srcLen;
    }

    public void end() throws IOException {
        FileInfo fi = getContext().getInfo();
        byte[] b = note.toByteArray();
        // If the context holds no info, the collected comment is dropped.
        if (fi != null)
            fi.setComment(UTF8.decodeUTF8(b, 0, b.length));
    }
} // class
