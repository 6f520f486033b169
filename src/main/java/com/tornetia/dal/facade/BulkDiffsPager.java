package com.tornetia.dal.facade;

import com.tornetia.diffengine.diffs.BulkDiffs;
import com.tornetia.diffengine.diffs.BulkDiffsLoader;

/** A wrapper around BulkDiffs whose bulk buffer is the page that
    loadPage(0) returns, so BulkDiffsLoader never has to fill it.
 */
 
public class BulkDiffsPager extends BulkDiffsLoader {
    private HashPager pager;
    public BulkDiffsPager(BulkDiffs wrapped, HashPager pager) {
        super(wrapped, 0);
        this.pager = pager;
    }
    
    /**
     * The requested size is ignored. The buffer is always page 0 of the pager, so its length
     * follows that page.
     */
    protected byte[] newBuf(int size) {
        try {
            return pager.loadPage(0);
        } catch (Exception exc) {
            // A page that can't be loaded is reported to the caller.
            throw new RuntimeException(exc);
        }
    }
    
    // So far as BulkDiffsLoader is concerned, the buffer is already filled.
    protected void fillBuf(byte[] buf) throws Exception { }
    
    public String toString() {
        // Reads like "BulkDiffsPager(7) -> " followed by the wrapped object's own text.
        return new StringBuffer("BulkDiffsPager(").append(pager.pagerID()
                ).append(") -> ").append(wrapped).toString();
    }
}
