package ixmeza.macbinary;

import ixmeza.io.FileForker;
import ixmeza.io.FileInfo;
import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

/**
 * Encodes a file's forks and catalog info as MacBinary: the header, then the data fork,
 * the resource fork and the Finder comment, each padded to a 128-byte block.
 */
public class MacBinaryEncoder {
    private int format = 3;
    private MacBinaryHeader header;
    private RandomRW dataFork;
    private RandomRW rsrcFork;
    private byte[] comment;
    private long encodedLength;
// ------------------------------------------------------------------------------
    /** MacBinary I, II or III (the default). */
    public void setFormat(int format) {
        if (format < 1 || format > 3)
            throw new IllegalArgumentException("No such MacBinary format: " + format);
        this.format = format;
    } // setFormat

    /** Takes the forks and the info (with comment) of the forker's file. */
    public void setForkerPieces(FileForker forker) throws IOException {
        FileInfo info = forker.getFileInfo(true);
        comment = info.getComment().getBytes(MacBinaryHeader.MAC_ROMAN);
        if (comment.length > 0xFFFF)
            comment = Arrays.copyOf(comment, 0xFFFF);
        dataFork = forker.makeForkRandomRW(false, false);
        rsrcFork = forker.makeForkRandomRW(true, false);
        header = new MacBinaryHeader(info, dataFork.length(), rsrcFork.length(), comment.length, format);
        encodedLength = MacBinaryHeader.LENGTH + MacBinaryHeader.padded(dataFork.length())
                + MacBinaryHeader.padded(rsrcFork.length()) + MacBinaryHeader.padded(comment.length);
    } // setForkerPieces

    public long getEncodedLength() {
        return encodedLength;
    }

    /** The encoded bytes; reading it to the end and closing it closes the forks. */
    public InputStream getEncodedStream() throws IOException {
        dataFork.seek(0);
        rsrcFork.seek(0);
        InputStream[] parts = {
            new ByteArrayInputStream(header.getBytes()),
            new RandomRWInputStream(dataFork), pad(dataFork.length()),
            new RandomRWInputStream(rsrcFork), pad(rsrcFork.length()),
            new ByteArrayInputStream(comment), pad(comment.length) };
        return new SequenceInputStream(java.util.Collections.enumeration(Arrays.asList(parts)));
    } // getEncodedStream

    private static InputStream pad(long len) {
        return new ByteArrayInputStream(new byte[(int) (MacBinaryHeader.padded(len) - len)]);
    }
} // class
