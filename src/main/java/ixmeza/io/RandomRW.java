package ixmeza.io;

import java.io.IOException;

/**
 * Random access to a run of bytes: a file's fork, an array, or a window on another RandomRW.
 * Reads and writes start at the current position and move it.
 */
public interface RandomRW {
    /** The current length in bytes. */
    public long length() throws IOException;

    /** Move the position to pos, counted from the first byte. */
    public void seek(long pos) throws IOException;

    /** Read up to len bytes; return the count read, or -1 at the end. */
    public int read(byte[] b, int off, int len) throws IOException;

    /** Write len bytes, growing the length when writing past the end. */
    public void write(byte[] b, int off, int len) throws IOException;

    /** Truncate or extend to len bytes. */
    public void setLength(long len) throws IOException;

    public void close() throws IOException;
} // interface
