package com.tornetia.dal.paging;

import com.tornetia.diffengine.diffs.BasicDiffs;

/**
 * Superclass for a list of Differences stored in a paged block of memory/disk.
 *
 */
public abstract class PagedDiffs extends BasicDiffs {

    /**
     * Bytes per slot, or 0 for one bit per slot; subclasses set it before setPager().
     */
    protected int scale;
    private Pager pager;
    private Page recentPage;

    protected PagedDiffs(int slots, int digestSize, int size) {
        super(slots, digestSize, size);
    }

    public String toString() {
        return super.toString()+" - via: "+getPager().getMapper();
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        if (this.pager != null)
            throw new IllegalStateException("Already has a Pager: "+this.pager);
        // Mapping runs before the pager is kept, so a failing map() leaves no pager set.
        pager.getMapper().map(slots(), scale);
        this.pager = pager;
    }

    /** Caches the most recently used page. */
    protected synchronized Page pageForSlot(int slot) {
        Page page;
        if (recentPage != null && recentPage.onPage(slot))
            page = recentPage;
        else {
            int pageNum = pager.pageNum(slot);
            page = recentPage = pager.getPage(pageNum);
        }
        return page;
    }

    /**
     * OVERRIDE - Default to testing pagers writability.
     */
    @Override public final boolean canPut() {
        // Requires setPager() first.
        return pager.isWritable();
    }
}
