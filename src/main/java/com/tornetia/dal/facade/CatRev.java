/*
 * Holds one revision's catalog attributes and two fork slots, and chains revisions through next in
 * strictly increasing catID order. State only advances from MUTABLE through PARTIAL to FULL; clear
 * resets fields only while MUTABLE. isPersistable is true only for a MUTABLE revision that has a
 * basisID or a fork with a nonzero pagerID.
 */
package com.tornetia.dal.facade;

import com.tornetia.diffengine.dao.SummaryTransfer;

import java.sql.SQLException;
import java.util.Date;

/** A bean-like class that represents that part of an individual
    revision that gets inserted into the Catalog table. The class is
    convenient for passing revision attributes around.

    @see CatalogTender
 */

public final class CatRev {

    public static final int MUTABLE = 0;
    public static final int PARTIAL = 1;
    public static final int FULL = 2;

    /**
     * Masks the int as unsigned, so a catID of -1 becomes 4294967295 rather than -1.
     */
    public static Long bigCatID(int catID) {
        return new Long(0xFFFFFFFFL & catID);
    }

    public final int catID;
    public final long buWhen;
    public int basisID;
    public boolean completed;
    public byte flagAttrs;
    public byte digestID;
    public long lengthAttr;
    private final CatForkInfo[] infos;
    private CatRev next;
    private int state;

    public CatRev(int catID, long buWhen, CatRev next) throws SQLException {
        this.catID = catID;
        this.buWhen = buWhen;
        this.infos = new CatForkInfo[2];
        this.state = MUTABLE;
        this.next = next;
        clear();
        // The order check runs after every field is set, so toString can build the message; an
        // equal next catID, such as 5 before 5, is rejected too.
        if (next != null && this.catID >= next.catID) {
            throw new SQLException(new StringBuffer("Misordered revision IDs: [").append(this).append("] can't precede [").append(next.catID).append("]").toString());
        }
    }

    public String toString() {
        StringBuffer build = new StringBuffer();
        build.append(catID).append(" of: ").append(new java.util.Date(buWhen));
        build.append(" state: ").append(state);
        if (basisID != 0) {
            build.append(", basisID=").append(basisID);
        } 

        return build.toString();
    }
    
    public void clear() {
        if (state == MUTABLE) {
            flagAttrs = 0;
            digestID = 0;
            lengthAttr = 0;
            // A clear in MUTABLE state leaves fork 0 zeroed and fork 1 empty, so forks() then
            // returns 1.
            infos[0] = new CatForkInfo(0, 0, 0);
            infos[1] = null;
        }
    }
    
    public CatRev next() {
        return next;
    }

    public Long bigCatID() {
        return bigCatID(catID);
    }
    
    public Long bigBasisID() {
        if (basisID == 0) {
            return null;
        } else {
            return bigCatID(basisID);
        }
    }

    // Bit 1 of the flags mirrors the completed field.
    public int flagAttrs() {
        // Only the returned copy gets FLAG_COMPLETE set or cleared, not the stored byte; a
        // negative byte sign-extends into the high bits of the int.
        int flags = flagAttrs;
        if (completed) {
            flags |= SummaryTransfer.FLAG_COMPLETE;
        } else {
            flags &= ~SummaryTransfer.FLAG_COMPLETE;
        }
        return flags;
    }
    
    public boolean stateIs(int that) {
        return state == that;
    }
    
    public void partial() {
        // Only FULL is refused, so PARTIAL may be reentered; full() has no such check.
        if (state > PARTIAL) {
            throw new IllegalStateException(new StringBuffer("state: ").append(state).append(" can't become: ").append(PARTIAL).toString());
        }
        state = PARTIAL;
    }
    
    public void full() {
        state = FULL;
    }
    
    protected boolean isPersistable() {

        if (state > MUTABLE) {
            return false;
        }

        if (basisID != 0) {
            return true;
        }
        
        for (int i = 0; i < infos.length; ++i) {
            CatForkInfo info = infos[i];
            if (info != null && info.pagerID != 0) {
                return true;
            }
        }
        
        return false;
    }
    
    public int forks() {
        // Scans from the top slot down and returns one past the highest filled index, e.g. slot 1
        // empty and slot 0 set gives 1.
        int i = infos.length; 
        while(--i >= 0) {
            if (infos[i] != null) {
                return i + 1;
            } 
        }
        
        return 0;
    }
    
    public void keepForkInfo(int forkID, CatForkInfo info) {
        if (forkID < 0 || forkID >= infos.length) {
            throw new IllegalArgumentException(new StringBuffer("Invalid forkID: ").append(forkID).append(" for catID: ").append(catID).toString());
        } 
        
        infos[forkID] = info;
    }
    
    public CatForkInfo catForkInfo(int forkID) {
        // Out-of-range IDs give null here, whereas keepForkInfo throws for them.
        if (forkID >= 0 && forkID < infos.length) {
            return infos[forkID];
        } 

        return null;
    }
}
