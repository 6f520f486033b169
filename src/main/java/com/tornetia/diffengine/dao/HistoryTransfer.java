/*
 * Plain mutable holder that carries a history's ID, summary count and digest code.
 */
package com.tornetia.diffengine.dao;

public class HistoryTransfer {
  
  public Object historyID;
  
  public int summaryCount;
  
  public int digestCode;
  
}
