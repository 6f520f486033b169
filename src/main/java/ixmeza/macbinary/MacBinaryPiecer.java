package ixmeza.macbinary;

import ixmeza.io.FileInfo;
import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWRange;

import java.io.IOException;

/**
 * Takes MacBinary data apart: its header, its forks (as windows on the data) and its
 * catalog info with the Finder comment.
 */
public class MacBinaryPiecer {
    private final RandomRW data;
    private final MacBinaryHeader header;
// ------------------------------------------------------------------------------
    /** Strict: data that is no MacBinary of any format is refused here. */
    public MacBinaryPiecer(RandomRW data, boolean strict) throws IOException {
        this.data = data;
        byte[] bytes = new byte[MacBinaryHeader.LENGTH];
        data.seek(0);
        if (data.read(bytes, 0, bytes.length) != bytes.length)
            throw new IOException("Too short for MacBinary: " + data.length());
        header = new MacBinaryHeader(bytes);
        if (strict && header.checkFormat(true) == 0)
            throw new IOException("Not MacBinary");
    } // new
// ------------------------------------------------------------------------------
    public MacBinaryHeader getHeader() {
        return header;
    }

    /** The fork's bytes, a window on the data (cut short if the data is). */
    public RandomRW getForkPiece(boolean resourceFork) throws IOException {
        long at = MacBinaryHeader.LENGTH + (resourceFork ? MacBinaryHeader.padded(header.getForkLength(false)) : 0);
        return new RandomRWRange(false, data, at, header.getForkLength(resourceFork), false);
    } // getForkPiece

    public FileInfo getFileInfo() throws IOException {
        long at = MacBinaryHeader.LENGTH + MacBinaryHeader.padded(header.getForkLength(false))
                + MacBinaryHeader.padded(header.getForkLength(true));
        byte[] comment = new byte[header.getCommentLength()];
        data.seek(at);
        int got = (comment.length == 0) ? 0 : Math.max(0, data.read(comment, 0, comment.length));
        return header.getFileInfo(new String(comment, 0, got, MacBinaryHeader.MAC_ROMAN));
    } // getFileInfo
} // class
