package com.tornetia.dal.paging;

/**
 * Paged diffs BookKeeper delegate, implementation of Differences for bitset
 * of present slots - thin version.  Just a bit set indicating if a slot is occupied.
 *
 */
public class PagedDiffsThin extends PagedDiffs {

    public PagedDiffsThin(int slots, int size) {
        super(slots, 0, size);
        if (size < 0)
            throw new IllegalArgumentException("Invalid size: "+size);
        // Scale 0 makes the mapper size pages at one bit per slot.
        super.scale = 0; // 1/8
    }

    private int at(int slot) {
        // Byte holding the slot's bit: page slot 13 is in byte 1, with mask 1 << 5.
        return slot >>> 3;
    }

    private int mask(int slot) {
        return 1 << (slot & 7);
    }

    /** @return true if data is stored at the slot - blank if hash is zero. */
    @Override public boolean differsAt(int slot) {
        if (slot >= 0 && slot < slots)
            return slotBit(pageForSlot(slot), slot) != 0;
        else
            return false;
    }

    private int slotBit(Page page, int slot) {
        int pSlot = page.pageSlot(slot);
        int at = pSlot >>> 3;
        return page.bytes[at] & (1 << (pSlot & 7));
    }


    /** OPT - Iterate over slot bits until one is occupied. */
    public int scan(int scanPos) {
        while (scanPos < slots) {
            if (slotBit(pageForSlot(scanPos), scanPos) != 0)
                break;
            scanPos++;
        }
        return scanPos;
    }


    /** Hashes are not stored, so nothing matches. */
    public boolean matches(int slot, byte[] hashData) {
        return false;
    }


    public void put(int slot, byte[] hashData) {
        if (! canPut())
            throw new IllegalArgumentException("Immutable: can't put()");
        if (slot < 0 || slot >= slots)
            return; // out of range slots are ignored

        Page page = pageForSlot(slot);
        // size only grows when the bit was clear, so repeated puts count once.
        if (slotBit(page, slot) == 0) // bit is 0 if slot unset
            size++;

        int pSlot = page.pageSlot(slot);
        page.bytes[at(pSlot)] |= mask(pSlot);
    }


    /** Hashes are not stored - get will always return nothing.  */
    public int get(int slot, byte[] hashBuf, int offset) {
        return 0;
    }
}
