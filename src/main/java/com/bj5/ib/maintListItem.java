/*
 * Holds the values of one outline row: name, unique and parent IDs, folder flag and modification
 * seconds. The values are set only by its constructors, and there are no setters. maintDataSource
 * reads them through the accessors, both directly and by key from column identifiers.
 */
package com.bj5.ib;

import com.apple.cocoa.foundation.NSObject;

public class maintListItem extends NSObject {

  private static final long serialVersionUID = 1L;
  private String ivName;
  private int ivUniqueID;
  private int ivParentID;
  private boolean ivAFolder;
  private long ivModSeconds;

  /**
   * The arguments follow the order of lookupAChild's SELECT columns.
   */
  public maintListItem(String prmName, int prmUnqID, int prmParID, boolean prmAFolder, long prmModSecs) {

    this.ivName = prmName;
    this.ivUniqueID = prmUnqID;
    this.ivParentID = prmParID;
    this.ivAFolder = prmAFolder;
    this.ivModSeconds = prmModSecs;
  }

  /**
   * Leaves the IDs and seconds at 0 and the folder flag false; a null name throws
   * NullPointerException.
   */
  public maintListItem(String prmName) {
    this.ivName = new String(prmName);
  }

  public String ivName() {
    return ivName;
  }

  public int ivUniqueID() {
    return ivUniqueID;
  }

  public int ivParentID() {
    return ivParentID;
  }

  public boolean ivAFolder() {
    return ivAFolder;
  }

  public long ivModSeconds() {
    return ivModSeconds;
  }
}
