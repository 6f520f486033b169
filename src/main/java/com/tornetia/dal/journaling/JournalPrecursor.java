package com.tornetia.dal.journaling;

import java.sql.SQLException;

/**
 * Interface for Journal to get the amount of resource needed before
 * additional demand is made.
 *
 */
public interface JournalPrecursor {

    /**
     * Called with the page count and the byte size of each page before that space is requested;
     * implementations may throw to stop the request.
     */
    public void beforeHashCreated(int pageCount, int pageSize)
        throws SQLException;

    /**
     * Called with the byte count of hash data before it is stored.
     */
    public void beforeHashStored(int dataLength)
        throws SQLException;

}
