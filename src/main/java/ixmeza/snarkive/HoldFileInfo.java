package ixmeza.snarkive;

import ixmeza.io.FileInfo;

/**
 * The payload of an INFO piece: a FileInfo in 48 bytes, big-endian:
 * kind bits (1 directory, 2 alias, 4 locked), type, creator, Finder flags,
 * creation time, modification time, data fork length, resource fork length.
 * The leaf name and comment travel in NAME and NOTE pieces.
 */
public class HoldFileInfo extends Holder {
    public HoldFileInfo() {
        super(48);
    } // new

    public void setFrom(FileInfo fi) {
        Byter by = getByter();
        by.putIntAt(0, (fi.isDirectory() ? 1 : 0) | (fi.isAlias() ? 2 : 0) | (fi.isLocked() ? 4 : 0));
        by.putIntAt(4, fi.getFileType());
        by.putIntAt(8, fi.getFileCreator());
        by.putIntAt(12, fi.getFinderFlags());
        by.putLongAt(16, fi.getTimeCreated());
        by.putLongAt(24, fi.getTimeModified());
        by.putLongAt(32, fi.getForkLength(false));
        by.putLongAt(40, fi.getForkLength(true));
        count = held.length;
    } // setFrom

    public FileInfo getFileInfo() {
        Byter by = getByter();
        int kind = by.getIntAt(0);
        return new FileInfo(0 != (kind & 1), 0 != (kind & 2), 0 != (kind & 4), "",
                by.getLongAt(32), by.getLongAt(40), by.getIntAt(4), by.getIntAt(8), by.getIntAt(12),
                by.getLongAt(16), by.getLongAt(24));
    } // getFileInfo
} // class
