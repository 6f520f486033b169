/*
 * Implements both JournalPrecursor callbacks with empty bodies, so notifications before hash
 * creation or storage have no effect and throw nothing.
 */
package com.tornetia.dal.journaling;

import java.sql.SQLException;

/**
 * Does nothing implementation of JournalPrecursor
 */
public class NilPrecursor implements JournalPrecursor {

    public NilPrecursor()
    {}


    public void beforeHashCreated(int pageCount, int pageSize) 
        throws SQLException
    {}


    public void beforeHashStored(int dataLength)
        throws SQLException 
    {}
}
