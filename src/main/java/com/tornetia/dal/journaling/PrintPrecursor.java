/*
 * Implements JournalPrecursor by printing each callback's arguments as one standard-output line:
 * page count and page size before hash creation, data length before storage; values are printed
 * unchecked.
 */
package com.tornetia.dal.journaling;

import java.sql.SQLException;

/**
 * Prints before requests
 */
public class PrintPrecursor implements JournalPrecursor {

    public PrintPrecursor()
    {}


    public void beforeHashCreated(int pageCount, int pageSize)
        throws SQLException
    {
        System.out.println(" - Precursor before create: "+pageCount +
                           " pages of "+pageSize+" bytes");
    }

    public void beforeHashStored(int dataLength)
        throws SQLException
    {
        System.out.println(" - Precursor before stored: "+dataLength+" bytes");
    }
}
