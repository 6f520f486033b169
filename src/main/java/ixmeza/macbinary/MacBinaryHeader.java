package ixmeza.macbinary;

import ixmeza.io.FileInfo;

import java.nio.charset.Charset;

/**
 * The 128-byte header of a MacBinary file (formats I, II and III): name, type, creator,
 * Finder flags, fork lengths, dates and comment length, with the CRC and 'mBIN' signature
 * of the later formats.
 */
public class MacBinaryHeader {
    static final int LENGTH = 128;
    static final Charset MAC_ROMAN = Charset.forName("x-MacRoman");
    /** Seconds from 1904-01-01 (Mac dates) to 1970-01-01. */
    private static final long MAC_EPOCH_SECS = 2082844800L;
    private static final int SIGNATURE = 0x6D42494E; // 'mBIN'

    private final byte[] bytes;
// ------------------------------------------------------------------------------
    MacBinaryHeader(byte[] bytes) {
        this.bytes = bytes;
    } // new

    /** The header for the given info, fork lengths and comment length, in format 1, 2 or 3. */
    MacBinaryHeader(FileInfo info, long dataLen, long rsrcLen, int commentLen, int format) {
        bytes = new byte[LENGTH];
        byte[] name = info.getLeafName().getBytes(MAC_ROMAN);
        int nameLen = Math.min(63, name.length);
        bytes[1] = (byte) nameLen;
        System.arraycopy(name, 0, bytes, 2, nameLen);
        putInt(65, info.getFileType());
        putInt(69, info.getFileCreator());
        bytes[73] = (byte) (info.getFinderFlags() >> 8);
        bytes[81] = (byte) (info.isLocked() ? 1 : 0);
        putInt(83, (int) dataLen);
        putInt(87, (int) rsrcLen);
        putInt(91, (int) (info.getTimeCreated() / 1000 + MAC_EPOCH_SECS));
        putInt(95, (int) (info.getTimeModified() / 1000 + MAC_EPOCH_SECS));
        bytes[99] = (byte) (commentLen >> 8);
        bytes[100] = (byte) commentLen;
        if (format >= 2) {
            bytes[101] = (byte) info.getFinderFlags();
            if (format >= 3)
                putInt(102, SIGNATURE);
            bytes[122] = (byte) (format >= 3 ? 130 : 129);
            bytes[123] = (byte) 129;
            int crc = crc(bytes, 124);
            bytes[124] = (byte) (crc >> 8);
            bytes[125] = (byte) crc;
        } // if II or III
    } // new
// ------------------------------------------------------------------------------
    /**
     * The format, 3, 2 or 1, or 0 if this is no MacBinary header.
     * Strict: a format II or III header must also carry its right CRC.
     */
    public int checkFormat(boolean strict) {
        if (bytes[0] != 0 || bytes[74] != 0 || bytes[1] < 1 || bytes[1] > 63)
            return 0;
        boolean crcOK = (crc(bytes, 124) == (getShort(124) & 0xFFFF));
        if (getInt(102) == SIGNATURE)
            return (crcOK || !strict) ? 3 : 0;
        if (crcOK)
            return 2;
        return (bytes[82] == 0) ? 1 : 0;
    } // checkFormat

    byte[] getBytes() {
        return bytes;
    }

    long getForkLength(boolean resourceFork) {
        return getInt(resourceFork ? 87 : 83) & 0xFFFFFFFFL;
    }

    int getCommentLength() {
        return getShort(99) & 0xFFFF;
    }

    /** The catalog info the header holds; the comment is given. */
    FileInfo getFileInfo(String comment) {
        int flags = ((bytes[73] & 0xFF) << 8) | (bytes[101] & 0xFF);
        FileInfo info = new FileInfo(false, (flags & 0x8000) != 0, (bytes[81] & 1) != 0,
                new String(bytes, 2, bytes[1], MAC_ROMAN), getForkLength(false), getForkLength(true),
                getInt(65), getInt(69), flags, macTime(91), macTime(95));
        info.setComment(comment);
        return info;
    } // getFileInfo
// ------------------------------------------------------------------------------
    /** Units are rounded up to whole 128-byte blocks in the file. */
    static long padded(long len) {
        return (len + 127) & ~127L;
    }

    /** CRC-16 (CCITT polynomial 0x1021, start 0) of the first len bytes. */
    static int crc(byte[] b, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++)
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : (crc << 1);
        } // for each byte
        return crc & 0xFFFF;
    } // crc

    private long macTime(int at) {
        return ((getInt(at) & 0xFFFFFFFFL) - MAC_EPOCH_SECS) * 1000;
    }

    private int getInt(int at) {
        return ((bytes[at] & 0xFF) << 24) | ((bytes[at + 1] & 0xFF) << 16)
                | ((bytes[at + 2] & 0xFF) << 8) | (bytes[at + 3] & 0xFF);
    }

    private short getShort(int at) {
        return (short) (((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF));
    }

    private void putInt(int at, int value) {
        bytes[at] = (byte) (value >> 24);
        bytes[at + 1] = (byte) (value >> 16);
        bytes[at + 2] = (byte) (value >> 8);
        bytes[at + 3] = (byte) value;
    }
} // class
