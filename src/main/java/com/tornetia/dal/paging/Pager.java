package com.tornetia.dal.paging;

/**
 * Pager for a file, value or set of values that are too large to fit into available memory
 * and thus memory management required.
 *
 * NOTE must route reads and writes via same pager.
 *
 */
public interface Pager {

    /** @return calculated formula for page set and hash size. */
    public Mapper getMapper();

    /**
     * Works out the number of the page holding a slot.
     */
    public int pageNum(int slot);

    /**
     * Indicates if the Pager can put(), and that underlying Page written to is
     * actually written back to the pager.
     */
    public boolean isWritable();

    /**
     * Returns the page holding slot numbers first..last set by the mapper.
     */
    public Page getPage(int pageNumber);
}
