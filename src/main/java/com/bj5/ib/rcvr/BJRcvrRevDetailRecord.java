package com.bj5.ib.rcvr;

import com.apple.cocoa.foundation.NSObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Backing record for one revision row of a restored item. The ibTblCol methods feed the table
 * columns; the getters feed callers.
 */
public class BJRcvrRevDetailRecord extends NSObject {
  
  private static final long serialVersionUID = 1L;

  private final static boolean DEVMODE = false;

  // Instance variables
  private int ivSyncCode;
  private Timestamp ivStartTS;
  private Timestamp ivLastModified;
  private long ivBytesReal;

  /**
   * Makes a keyed storagecontainer object where all instance variables are
   * initialized to zero 
   * You may then obtain the values by calling any of the public getXXX
   * methods or the protected ibTblCol#### methods used by the table columns
   **/
  private BJRcvrRevDetailRecord() {
    super();
  }

  /**
   * Reads the sync code and start timestamp columns of the RS into the ivars.
   * @param a statement as performed on the BU Session table in the ResultSet format
   * @return is a record representing this statement, or null if the ResultSet is null
   */
  public static BJRcvrRevDetailRecord makeRecordFromBUSessResultSet(
      ResultSet pRsltSet) throws SQLException {
    
    // A null ResultSet gives a null record. Otherwise the caller must already have moved the
    // ResultSet onto a row, or the column reads throw SQLException.
    if (pRsltSet == null) return null;
    BJRcvrRevDetailRecord lvRecToReturn = new BJRcvrRevDetailRecord();

    // Parse Result Set for Instance Variable values
    lvRecToReturn.ivSyncCode = pRsltSet.getInt("BUS_SyncCode");
    // Only sync code and start time are read, so records built here have a null last-modified
    // timestamp and zero bytes.
    lvRecToReturn.ivStartTS = pRsltSet.getTimestamp("BUS_StartTS");
    return lvRecToReturn;
  }
  
  /**
   * Builds a record from the revision values passed in
   * @param The session sync code
   * @param Time stamp of when the item was backed up
   * @param Last modified timestamp
   * @param The bytes really backed up
   * @return is a record representing these values
   */
  public static BJRcvrRevDetailRecord makeRecordFromItemRev(
      int pSyncCode, 
      long pBackedUpTS, 
      long pLastModTS, 
      long pBytesReal) {
    
    BJRcvrRevDetailRecord lvRecToReturn = new BJRcvrRevDetailRecord();
    
    lvRecToReturn.ivSyncCode = pSyncCode;
    // Timestamp(long) takes milliseconds since the epoch, so both time arguments must be in
    // milliseconds.
    lvRecToReturn.ivStartTS = new Timestamp(pBackedUpTS);
    lvRecToReturn.ivLastModified = new Timestamp(pLastModTS);
    lvRecToReturn.ivBytesReal = pBytesReal;
    return lvRecToReturn;
  }
  
  public void awakeFromNib() {
  }
  
  public Timestamp getStartTS() { return ivStartTS; }
  public int getSyncCode() { return ivSyncCode; }
  
  // BINDING ACCESSOR METHODS FOR COLUMN CELLS
  // One for each textfield
  // BACKED-UP TIMESTAMP represented
  protected Timestamp ibTblColBackedUpTS() { return ivStartTS; }
  protected long ibTblColSize() { return ivBytesReal; }
  /**
   * Returns null for records built from a BU Session ResultSet.
   */
  protected Timestamp ibTblColLastMod() { return ivLastModified; }

}
