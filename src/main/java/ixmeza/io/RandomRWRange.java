package ixmeza.io;

import java.io.IOException;

/**
 * A window of len bytes at offset off of a base RandomRW, with its own position.
 * The length is clamped to the base's length when the window is made.
 * Closing the window closes the base only if closeBase was given.
 */
public class RandomRWRange implements RandomRW {
    private RandomRW base;
    private long off;
    private long len;
    private long pos;
    private boolean closeBase;
    private boolean writable;
    private boolean closed;
// ------------------------------------------------------------------------------
    /** A window that owns its base: closing it closes the base. */
    public RandomRWRange(RandomRW base, long off, long len, boolean writable)
            throws IOException {
        this(true, base, off, len, writable);
    } // new

    public RandomRWRange(boolean closeBase, RandomRW base, long off, long len, boolean writable)
            throws IOException {
        long most = base.length() - off;
        this.base = base;
        this.off = off;
        this.len = Math.max(0, Math.min(len, most));
        this.closeBase = closeBase;
        this.writable = writable;
    } // new
// ------------------------------------------------------------------------------
    public long length() throws IOException {
        open();
        return len;
    }

    public void seek(long p) throws IOException {
        open();
        if (p < 0)
            throw new IOException("Bad seek: " + p);
        pos = p;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        open();
        if (pos >= this.len)
            return -1;
        base.seek(this.off + pos);
        int got = base.read(b, off, (int) Math.min(len, this.len - pos));
        if (got > 0)
            pos += got;
        return got;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        open();
        if (!writable)
            throw new IOException("Read-only range");
        base.seek(this.off + pos);
        base.write(b, off, len);
        pos += len;
        this.len = Math.max(this.len, pos);
    }

    public void setLength(long len) throws IOException {
        open();
        if (!writable)
            throw new IOException("Read-only range");
        base.setLength(off + len);
        this.len = len;
    }

    public void close() throws IOException {
        if (closed)
            return;
        closed = true;
        if (closeBase)
            base.close();
    }
// ------------------------------------------------------------------------------
    private void open() throws IOException {
        if (closed)
            throw new IOException("Closed range");
    }
} // class
