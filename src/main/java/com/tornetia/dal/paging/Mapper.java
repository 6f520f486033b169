package com.tornetia.dal.paging;

/**
 * Does calculations for basic Pager.  The calculations are coded into a
 * separate object so that they can be overridden with a faster
 * implementation.
 *
 */
public abstract class Mapper {

    /** Called when a Pager is set on the diffs.   */
    protected abstract void map(int slots, int scale);

    /**
     * Number of pages, including a short last page.
     */
    public abstract int pageCount();

    public abstract int pageSlots(int pageNum);

    /**
     * Byte length of the page; the last page may be shorter.
     */
    public abstract int pageLen(int pageNum);

    public abstract int pageNum(int slot);

    /**
     * Setups up additional info in page, dependant upon mappers internal
     * state for variable length pages.
     */
    public abstract void prepare(Page page);
}
