package com.tornetia.dal.paging;

/**
 * Paged diffs BookKeeper delegate, implementation of Differences for
 * an array of raw hashes - fat version: first byte marks if slot matched.
 * Byte array with each slot holding a identity byte marking if slot has
 * non-null at start and then hash data.
 *
 */
public class PagedDiffsFat extends PagedDiffs {

    public PagedDiffsFat(int slots, int digestSize, int size) {
        // n + 1, byte for occupied
        super(slots, digestSize, size);
        if (digestSize == 0)
            throw new IllegalArgumentException("Needs non-zero digestSize");
        if (size < 0)
            throw new IllegalArgumentException("Invalid size: "+size);

        // One occupancy byte ahead of each digest: with digestSize 20, page slot 3 starts at byte
        // 63.
        super.scale = digestSize + 1;
    }

    private int at(int slot) {
        return slot * super.scale;
    }

    /** @return true if data is stored at the slot - blank if hash is zero. */
    @Override public boolean differsAt(int slot) {
        if (slot < 0 || slot >= slots)
            return false;
        else
            return isOccupied(slot);
    }

    /** OPT - Checks the occupancy byte of the slot. */
    private boolean isOccupied(int slot) {
        Page page = pageForSlot(slot);
        int at = at(page.pageSlot(slot));
        return page.bytes[at] != 0;
    }

    /** OPT - Iterate over each digest slot until one is occupied. */
    public int scan(int scanPos) {
        // Returns slots if no occupied slot is found from scanPos on.
        while (scanPos < slots) {
            if (isOccupied(scanPos))
                break;
            scanPos++;
        }
        return scanPos;
    }

    /** @return true if data within <code>hashData</code> equates to stored data bounded by the slot. */
    public boolean matches(int slot, byte[] hashData) {
        if (slot < 0 || slot >= slots)
            return false;
        // A null or wrong-length hash never matches.
        if (hashData == null || hashData.length != digestSize)
            return false;

        Page page = pageForSlot(slot);
        int at = at(page.pageSlot(slot));

        byte[] pageBytes = page.bytes;
        // An empty slot never matches, even when the stored digest bytes equal hashData.
        if (pageBytes[at++] == 0) // is null
            return false;

        for (int offset = 0; offset < digestSize; offset++) {
            if (hashData[offset] != pageBytes[at++])
                return false;
        }
        return true;
    }

    public void put(int slot, byte[] hashData) {
        if (! canPut())
            throw new IllegalArgumentException("Immutable: can't put()");
        // Out-of-range slots are ignored, but a wrong-length hash still throws.
        if (slot < 0 || slot >= slots)
            return; // out of range slots are ignored
        if (hashData == null || hashData.length != digestSize)
            throw new IllegalArgumentException("Invalid hashData: "+hashData);

        Page page = pageForSlot(slot);
        int at = at(page.pageSlot(slot));
        byte[] pageBytes = page.bytes;
        // size only grows when the slot was empty, so putting to the same slot again replaces the
        // hash without counting it twice.
        if (pageBytes[at] == 0)
            size++;
        pageBytes[at++] = 1;

        for (int offset = 0; offset < digestSize; offset++)
            pageBytes[at++] = hashData[offset];
    }


    /**
     * Copies digestSize bytes into hashBuf from offset, which needs that much room; returns 0 for
     * empty or out-of-range slots.
     */
    public int get(int slot, byte[] hashBuf, int offset) {
        if (slot < 0 || slot >= slots)
            return 0;

        Page page = pageForSlot(slot);
        int at = at(page.pageSlot(slot));
        byte[] buf = page.bytes;

        byte identity = buf[at++];
        if (identity == 0)
            return 0;

        for (int b = 0; b < digestSize; b++)
            hashBuf[offset++] = buf[at++];
        return digestSize;
    }
}
