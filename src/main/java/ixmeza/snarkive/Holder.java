package ixmeza.snarkive;

/**
 * Gathers a fixed count of bytes that may arrive split over several calls.
 */
public class Holder {
    protected byte[] held;
    protected int count;

    public Holder(int size) {
        held = new byte[size];
    } // new

    public void reset() {
        count = 0;
    }

    public int remaining() {
        return held.length - count;
    }

    /** Take what fits of len bytes; return the count taken, 0 once full. */
    public int put(byte[] b, int off, int len) {
        int n = Math.min(len, remaining());
        System.arraycopy(b, off, held, count, n);
        count += n;
        return n;
    }

    public Byter getByter() {
        return new Byter(held);
    }

    public byte[] getBytes() {
        return held.clone();
    }
} // class
