package com.tornetia.dal.paging;

/**
 * Mapper that calculates pages to make best use of bit maths: it uses
 * powers of 2 to size a Pager for speedier page locating.
 */
public class BinMapper extends Mapper {

    protected final int pageSlots;
    protected final int pageShift;

    /** lastPage can be set to -1 to force start again. */
    protected int lastPage = -1;

    private int lastSlots;
    private int lastLen;
    private int fullLen;

    /**
     * @param slotsPerPage  Number of slots to keep on each page.
     * Positive power of 2.
     */
    public BinMapper(int slotsPerPage) {
        // Zero slots per page means one page for all slots: a shift of 31 sends every non-negative
        // slot to page 0.
        if (slotsPerPage == 0) {
            pageShift = 31;
            pageSlots = 0;
        }
        else if (slotsPerPage < 0 || stripLS1(slotsPerPage) != 0) { // MUST be exact power of 2
            throw new IllegalArgumentException("Must be exact power of 2: "+slotsPerPage);
        }
        else {
            pageSlots = slotsPerPage;
            int ps = slotsPerPage;
            // Counts the shifts to empty the value, so the result is log2: 8 takes 4 shifts,
            // giving pageShift 3.
            int shift = -1;
            while (ps != 0) {
                ps >>>= 1;
                shift = shift + 1;
            }
            pageShift = shift;
        }
    }

    /** Take the rightmost set bit and return what's left. With 0 returns 0. */
    private int stripLS1(int v) {
        return v & (v-1);
    }

    public String toString() {
        return "BinMapper: "+stateString();
    }

    public String stateString() {
        return "lastPage "+lastPage+", pageShift "+pageShift+
            ", lastSlots "+lastSlots+", lastLen "+lastLen+
            ", pageSlots "+pageSlots+", fullLen "+fullLen;
    }

    public void map(int slots, int slotBytes) {
        // Mapping happens once; lastPage stays -1 until map() runs.
        if (lastPage >= 0)
            throw new IllegalArgumentException("Already set up");
        if (slots < 0 || slotBytes < 0)
            throw new IllegalArgumentException("Invalid - slots: "+slots+" slotBytes: "+slotBytes);

        lastPage = 0;
        lastSlots = 0;
        if (slots > 0) {
            // Slots 20 with 8 per page (shift 3) gives lastPage 19 >>> 3 = 2, so there are 3
            // pages.
            lastPage = (slots - 1) >>> pageShift;
            // The remainder in the last page, e.g. 20 & 7 = 4; a remainder of 0 means the last
            // page is full, e.g. 16 slots gives 8. With pageSlots 0 the mask is -1, so all slots
            // go on the single page.
            int ls = slots & (pageSlots - 1);
            lastSlots = pageSlots;
            if (ls != 0)
                lastSlots = ls;
        }

        if (slotBytes == 0) { // bit per slot
            // floor(n/8) + 1 bytes always covers the highest bit index (n-1) >>> 3: 4 slots need 1
            // byte, and 8 slots get 2 bytes.
            lastLen = (lastSlots+8) >>> 3; // lastSlots/8 + 1
            fullLen = (pageSlots+8) >>> 3;     // pageSlots/8 + 1
        }
        else {
            // Fat layout: slotBytes is the digest size plus one occupancy byte per slot.
            lastLen = lastSlots * slotBytes;
            fullLen = pageSlots * slotBytes;
        }
    }

    public int pageCount() {
        return lastPage + 1;
    }

    public int pageSlots(int pageNum) {
        if (pageNum == lastPage)
            return lastSlots;
        else
            return pageSlots;
    }

    public int pageLen(int pageNum) {
        if (pageNum == lastPage)
            return lastLen;
        else
            return fullLen;
    }

    /** OPTIMISATION - bit shift to work out pageNum */
    public int pageNum(int slot) {
        // Valid only after map().
        if (lastPage < 0)
            throw new IllegalStateException("Not setup");
        if (slot < 0)
            throw new IndexOutOfBoundsException("Illegal slot: "+slot);
        // There is no upper bound check; callers keep slot below the slot count.
        return slot >>> pageShift;
    }

    /** OPT - avoid multiply and divide  */
    public void prepare(Page page) {
        // Same as pageNum * pageSlots: page 2 with 8 slots starts at slot 16. The last page ends
        // early when it has fewer slots.
        page.first = page.pageNum << pageShift;
        page.last  = page.first + pageSlots(page.pageNum) - 1;
    }
}
