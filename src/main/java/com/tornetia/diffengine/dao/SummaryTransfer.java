/*
 * Mutable holder for one summary's IDs, length, flag bits, extra attributes, and per-fork info
 * with matching Differences in parallel arrays.
 */
package com.tornetia.diffengine.dao;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;

import java.util.Map;

public class SummaryTransfer {
  
  public static final int FLAG_COMPLETE = 1;
  
  public static final int FLAG_SEQ = 4;
  
  public static final int FLAG_MERGE = 8;
  
  public Object historyID;
  
  public Long summaryID;
  
  public Number persistID;
  
  public Long basisID;
  
  public long lengthAttr;
  
  public int flagAttrs;
  
  public Map otherAttrs;
  
  public ForkInfo[] forkInfos;
  
  public Differences[] forkDiffs;
  
  /**
   * True only when every requested bit is set: with flagAttrs 5 (COMPLETE and SEQ), hasFlags(5) is
   * true but hasFlags(9) is false because 5 & 9 is 1; hasFlags(0) is always true.
   */
  public boolean hasFlags(final int flags) {
    return flags == (flagAttrs & flags);
  }
  
  /**
   * Replaces both arrays with new empty ones of the same length, so index i in each refers to the
   * same fork.
   */
  public void forks(int count) {
    forkInfos = new ForkInfo[count];
    forkDiffs = new Differences[count];
  }
}
