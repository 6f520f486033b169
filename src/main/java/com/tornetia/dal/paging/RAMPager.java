package com.tornetia.dal.paging;

/**
 * Allows paging algorithms to be tested in RAM.
 *
 *
 **/
public class RAMPager implements Pager {

    private Mapper mapper;
    private Page[] pages;

    public RAMPager(Mapper mapper) {
        this.mapper = mapper;
    }

    public String toString() {
        return "RAMPager+"+mapper;
    }


    /** @return calculated formula for page set and hash size. */
    public Mapper getMapper() {
        return mapper;
    }

    public int pageNum(int slot) {
        return mapper.pageNum(slot);
    }


    public boolean isWritable() {
        return true;
    }

    /**
     * Implements a simple lazy cache to Differences pages, that inhibit us making
     * the request for space until required.
     *
     * NOTE: pages once in place are never released.
     */
    public synchronized Page getPage(int pageNumber) {
        if (pages == null)
            pages = new Page[mapper.pageCount()];
        Page page = pages[pageNumber];
        if (page == null) {
            // New Java arrays are zeroed, so every slot starts unoccupied.
            byte[] buf = new byte[mapper.pageLen(pageNumber)];
            page = new Page(pageNumber, buf);
            mapper.prepare(page);
            pages[pageNumber] = page;
        }

        return page;
    }
}
