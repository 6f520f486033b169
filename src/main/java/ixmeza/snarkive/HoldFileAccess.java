package ixmeza.snarkive;

import ixmeza.io.FileAccess;

/**
 * The payload of an ACCESS piece: owner ID, group ID and privileges, 4 bytes each, big-endian.
 */
public class HoldFileAccess extends Holder {
    public HoldFileAccess() {
        super(12);
    } // new

    public void setFrom(FileAccess fa) {
        Byter by = getByter();
        by.putIntAt(0, fa.getOwnerID());
        by.putIntAt(4, fa.getGroupID());
        by.putIntAt(8, fa.getPrivileges());
        count = held.length;
    } // setFrom

    public FileAccess getFileAccess() {
        Byter by = getByter();
        return new FileAccess(by.getIntAt(0), by.getIntAt(4), by.getIntAt(8));
    } // getFileAccess
} // class
