/*
 * Wraps a restorable item built from one chosen revision so the restore list can show and forward
 * it. makeRecord fills a BJRestorableItem and encloses it, the RestorableItem getters forward to
 * it, and the protected column getters format its values for the table. Only the active flag lives
 * here rather than in the enclosed item.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.foundation.NSObject;
import com.bj5.sess.rcvr.BJRestorableItem;
import com.bj5.sess.rcvr.RestorableItem;

import java.text.DateFormat;
import java.util.Date;

public class BJRcvrItemToDo extends NSObject implements RestorableItem {

  private static final long serialVersionUID=1;

  private static final boolean DEVMODE=false;

  // instance variable for the actual record:
  private RestorableItem enclosed;

  public static BJRcvrItemToDo makeRecord(int pUniqueId,int pFinderItemId,
      int pFitParentId,boolean pAFolder,int pOldestSyncCode,int pNumAdditionalRevs,
      String pName,long pBackedUpSecs,long pBytesReal) {
    // A file keeps a count of one and the caller's byte size; a folder replaces both, ignoring
    // pBytesReal, so item id 5 gives 60 files and 147360 bytes.
    int numFiles=1;
    if(pAFolder) {
      // folders get file count and size values derived from the item id
      numFiles=pFinderItemId*12;
      pBytesReal=pFinderItemId*29472L;
    }
    // BJRestorableItem takes these values in nearly the reverse order of this method's parameters,
    // and several are ints, so a wrong order here would swap ids without a compile error.
    RestorableItem enclosedItem
     =new BJRestorableItem(pBytesReal,numFiles,
     pBackedUpSecs,pFitParentId,pFinderItemId,pAFolder,
     pName,pNumAdditionalRevs,pOldestSyncCode,pUniqueId);
    return new BJRcvrItemToDo(enclosedItem);
  }

  // formatter for the backed-up date column
  private DateFormat ivDateFormat=DateFormat.getDateTimeInstance(
      DateFormat.SHORT,DateFormat.SHORT
  );

  private BJRcvrItemToDo(RestorableItem enclosedItem) {
    super();
    this.enclosed=enclosedItem;
    // Every new item starts active; setibTblCol_Active is the only shown way to change it
    // afterwards.
    isActive=true;
  }

  public void awakeFromNib() {
  }

////////////////////////////////////////////////////////////////////////
  // RestorableItem interface methods

  public int getUniqueID() {
    return enclosed.getUniqueID();
  }

  public int getFitUniqueID() {
    return enclosed.getFitUniqueID();
  }

  public int getFitParentID() {
    return enclosed.getFitParentID();
  }

  ////////////////////////////////////////////
  // our isActive method and its data member (not part of the enclosed item):
  private boolean isActive;
  public boolean getIsActive() {
    return this.isActive;
  }

  public boolean getIsFolder() {
    return enclosed.getIsFolder();
  }

  public String getName() {
    return enclosed.getName();
  }

  public long getActBytesReal() {
    return enclosed.getActBytesReal();
  }

  public int getActNumFiles() {
    return enclosed.getActNumFiles();
  }

  public int getOldestSyncCode() {
    return enclosed.getOldestSyncCode();
  }

  public int getNumAdditionalRevs() {
    return enclosed.getNumAdditionalRevs();
  }

  public java.util.Date getDateBackedUp() {
    return enclosed.getDateBackedUp();
  }

////////////////////////////////////////////////////////////////////////
  // getters/setters for use by key-value binding

  protected boolean ibTblCol_Active() {
    return this.isActive;
  }

  /**
   * Returns the value it stored, as the key-value setter for the Active column.
   */
  protected boolean setibTblCol_Active(boolean pFld) {
    this.isActive=pFld;
    return pFld;
  }

  protected boolean ibTblCol_AFolder() {
    return enclosed.getIsFolder();
  }

  protected String ibTblCol_Name() {
    return enclosed.getName();
  }

  protected String ibTblColBUDate() {
    // Short date and time styles use the default locale, so the column text differs between
    // machines.
    return ivDateFormat.format(enclosed.getDateBackedUp());
  }

  protected int ibTblCol_NumFiles() {
    return enclosed.getActNumFiles();
  }

  protected double ibTblCol_Size() {
    // The long byte count is widened to double for the Size column.
    return enclosed.getActBytesReal();
  }


}   // END BJRcvrItemToDo class
