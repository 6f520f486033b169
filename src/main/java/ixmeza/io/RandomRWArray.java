package ixmeza.io;

import java.io.IOException;

/**
 * A RandomRW over a byte array. Writing past the end grows a copy of the array;
 * close() keeps the bytes, so the array can be read again.
 */
public class RandomRWArray implements RandomRW {
    private byte[] bytes;
    private int count; // bytes in use
    private int pos;
// ------------------------------------------------------------------------------
    public RandomRWArray(byte[] b) {
        bytes = b;
        count = b.length;
    } // new
// ------------------------------------------------------------------------------
    public long length() {
        return count;
    }

    public void seek(long p) throws IOException {
        if (p < 0 || p > Integer.MAX_VALUE)
            throw new IOException("Bad seek: " + p);
        pos = (int) p;
    }

    public int read(byte[] b, int off, int len) {
        if (pos >= count)
            return -1;
        int n = Math.min(len, count - pos);
        System.arraycopy(bytes, pos, b, off, n);
        pos += n;
        return n;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (pos + len > count)
            setLength((long) pos + len);
        System.arraycopy(b, off, bytes, pos, len);
        pos += len;
    }

    public void setLength(long len) throws IOException {
        if (len < 0 || len > Integer.MAX_VALUE)
            throw new IOException("Bad length: " + len);
        if (len > bytes.length) {
            byte[] grown = new byte[(int) Math.max(len, 2L * bytes.length)];
            System.arraycopy(bytes, 0, grown, 0, count);
            bytes = grown;
        } // if must grow
        else if (len > count)
            java.util.Arrays.fill(bytes, count, (int) len, (byte) 0);
        count = (int) len;
    }

    public void close() {
        // nothing to release
    }
} // class
