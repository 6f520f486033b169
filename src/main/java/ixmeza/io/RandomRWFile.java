/*
 * Adapts a RandomAccessFile to the RandomRW interface: every method delegates to one handle opened
 * at construction, so reads, writes and seeks share its file pointer.
 */
package ixmeza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomRW over a file, read-only or read-write.
 */
public class RandomRWFile implements RandomRW {
    private RandomAccessFile raf;
// ------------------------------------------------------------------------------
    public RandomRWFile(File f, boolean writable) throws IOException {
        // Mode "rw" creates the file if it is missing; with "r" a missing file throws here, and
        // later write or setLength calls throw IOException.
        raf = new RandomAccessFile(f, writable ? "rw" : "r");
    } // new
// ------------------------------------------------------------------------------
    public long length() throws IOException { return raf.length(); }
    public void seek(long pos) throws IOException { raf.seek(pos); }
    public int read(byte[] b, int off, int len) throws IOException { return raf.read(b, off, len); }
    public void write(byte[] b, int off, int len) throws IOException { raf.write(b, off, len); }
    public void setLength(long len) throws IOException { raf.setLength(len); }
    public void close() throws IOException { raf.close(); }
} // class
