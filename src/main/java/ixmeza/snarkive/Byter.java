/*
 * Reads and writes big-endian 16-, 32- and 64-bit values in place in a shared byte array.
 */
package ixmeza.snarkive;

/**
 * Big-endian numbers at offsets of a byte array.
 */
public class Byter {
    private byte[] b;

    public Byter(byte[] b) {
        this.b = b;
    } // new

    public int getShortAt(int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    public void putShortAt(int at, int v) {
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    public int getIntAt(int at) {
        // Both halves come unsigned from getShortAt; shifting the top one left by 16 restores the
        // sign, so FF FF FF FE yields -2.
        return (getShortAt(at) << 16) | getShortAt(at + 2);
    }

    public void putIntAt(int at, int v) {
        putShortAt(at, v >> 16);
        putShortAt(at + 2, v);
    }

    public long getLongAt(int at) {
        // Masking the low int keeps its sign from filling the high 32 bits.
        return ((long) getIntAt(at) << 32) | (getIntAt(at + 4) & 0xFFFFFFFFL);
    }

    public void putLongAt(int at, long v) {
        putIntAt(at, (int) (v >> 32));
        putIntAt(at + 4, (int) v);
    }
} // class
