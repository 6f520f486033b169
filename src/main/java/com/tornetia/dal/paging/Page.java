package com.tornetia.dal.paging;

/**
 * In a paged system, page of memory/disk containing list of active hash slots.
 *
 */
public final class Page {

    public final int pageNum;
    public final byte[] bytes;
    public int first;
    public int last;

    /**
     * first and last stay 0 until Mapper.prepare() sets them.
     */
    public Page(int pageNum, byte[] bytes) {
        this.pageNum = pageNum;
        this.bytes = bytes;
    }

    /**
     * Slot offset within this page, valid only when onPage(slot).
     */
    public int pageSlot(int slot) {
        return slot - first;
    }

    public boolean onPage(int slot) {
        // Inclusive at both ends. An empty page has last = first - 1, so nothing is on it.
        return slot >= first && slot <= last;
    }

    public String toString() {
        return "Page "+pageNum+", first: "+first+", last: "+last+", byte["+bytes.length+"]";
    }
}
