/*
 * Bundles a few read-only facts about one stored record: its unique ID, revision count and total
 * bytes stored, and whether it is a folder or must get a forced full backup. No field has a
 * setter, so an instance never changes after construction. Both factories give ID 0, zero
 * revisions and 0 bytes, and differ only in the forced-full flag.
 */
package com.bj5.catalog;

public class BJdbFitRecordVitals {
    private boolean ivIsFolder;
    private int ivUniqueId;
    private short ivNumberOfRevs;
    private long ivBytesTotalStored;
    private boolean ivForceFullBackup;

    public static BJdbFitRecordVitals makeInstanceForNewBackups() {
        return new BJdbFitRecordVitals(0, (short) 0, 0L);
    }

    public static BJdbFitRecordVitals makeInstanceForForcedFull() {
        return new BJdbFitRecordVitals(0, (short) 0, 0L, true);
    }

    /**
     * This form always sets the revision count to 1; the other constructors leave isFolder false.
     */
    public BJdbFitRecordVitals(int pUniqueId, boolean isFolder, long pBytesTotalStored) {
        this(pUniqueId, (short) 1, pBytesTotalStored);
        this.ivIsFolder = isFolder;
    }

    public BJdbFitRecordVitals(int pUniqueId, short pNumberOfRevs, long pBytesTotalStored) {
        this.ivUniqueId = pUniqueId;
        this.ivNumberOfRevs = pNumberOfRevs;
        this.ivBytesTotalStored = pBytesTotalStored;
    }

    public BJdbFitRecordVitals(int pUniqueId, short pNumberOfRevs, long pBytesTotalStored, boolean pForceFullBackup) {
        this(pUniqueId, pNumberOfRevs, pBytesTotalStored);
        this.ivForceFullBackup = pForceFullBackup;
    }

    public boolean isFolder() {
        return this.ivIsFolder;
    }

    public int getUniqueId() {
        return this.ivUniqueId;
    }

    public short getNumberOfRevs() {
        return this.ivNumberOfRevs;
    }

    public long getBytesTotalStored() {
        return this.ivBytesTotalStored;
    }

    public boolean isForceFullBackup() {
        return this.ivForceFullBackup;
    }
}
