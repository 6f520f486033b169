package ixmeza.snarkive;

import java.util.Arrays;

/**
 * The 16-byte header before each piece's payload, big-endian:
 * op (4 bytes), aux (2), flags (1; 0x80 is critical), check (1), payload size (8).
 * setValid() sets the check byte from the others; check() tests it and the size.
 */
public class PieceHeader {
    public static final int LENGTH = 16;
    /** The least payload size refused. */
    public static final long SIZE_TOO_BIG = 1L << 40;
    private static final int CRITICAL = 0x80;

    private final byte[] bytes = new byte[LENGTH];
    private final Byter by = new Byter(bytes);
// ------------------------------------------------------------------------------
    public PieceHeader() {
        clear();
    } // new

    /** Op OP_INVALID, everything else zero, and not valid. */
    public void clear() {
        Arrays.fill(bytes, (byte) 0);
        setOp(Pieces.OP_INVALID.intValue());
    }
// ------------------------------------------------------------------------------
    public void setOp(int op) { by.putIntAt(0, op); }
    public Integer getOp() { return Integer.valueOf(by.getIntAt(0)); }
    public void setAux(int aux) { by.putShortAt(4, aux); }
    public int getAux() { return by.getShortAt(4); }
    public void setFlags(int f) { bytes[6] = (byte) ((bytes[6] & CRITICAL) | (f & ~CRITICAL)); }
    public void setCritical(boolean c) { bytes[6] = (byte) (c ? (bytes[6] | CRITICAL) : (bytes[6] & ~CRITICAL)); }
    public boolean isCritical() { return 0 != (bytes[6] & CRITICAL); }
    public void setSize(long size) { by.putLongAt(8, size); }
    public long getSize() { return by.getLongAt(8); }
    public int getLength() { return LENGTH; }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public void setBytes(byte[] b) {
        System.arraycopy(b, 0, bytes, 0, LENGTH);
    }
// ------------------------------------------------------------------------------
    public void setValid() {
        bytes[7] = checkByte();
    }

    public void check() throws SnarkiveFormatException {
        if (bytes[7] != checkByte())
            throw new SnarkiveFormatException("Bad header check: " + this);
        long size = getSize();
        if (size < 0 || size >= SIZE_TOO_BIG)
            throw new SnarkiveFormatException("Bad size: " + size + ", " + this);
    } // check

    private byte checkByte() {
        int sum = 0xA5;
        for (int i = 0; i < LENGTH; i++) {
            if (i != 7)
                sum += bytes[i] & 0xFF;
        } // for each but the check
        return (byte) sum;
    } // checkByte
// ------------------------------------------------------------------------------
    /** The op as its four characters if printable, else in hex. */
    public static String opName(int op) {
        StringBuffer sb = new StringBuffer();
        for (int sh = 24; sh >= 0; sh -= 8) {
            int c = (op >> sh) & 0xFF;
            if (c < 0x20 || c >= 0x7F)
                return "0x" + Integer.toHexString(op);
            sb.append((char) c);
        } // for each char
        return sb.toString();
    } // opName

    public String toString() {
        return "op " + opName(by.getIntAt(0)) + ", aux 0x" + Integer.toHexString(getAux())
                + ", flags 0x" + Integer.toHexString(bytes[6] & 0xFF) + ", size " + getSize();
    }
} // class
