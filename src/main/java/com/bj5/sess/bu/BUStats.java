/*
 * Mutable counters for one session, shared through the price plan. resetEndStats also clears the
 * other-error cause, while resetAll additionally zeroes the over-storage-limit count. toString
 * always shows the OK and not-OK counts and adds the other fields only when they are set.
 */
package com.bj5.sess.bu;

public class BUStats
{
  public int filesOverStrgLimit;
  
  // end stats
  public int endFilesOK;
  public int endFilesNotOK;
  public boolean endHasGatherErrors;
  private String otherErrorCause;

  
  public BUStats()
  {
  	this(null);
  }
  
  public BUStats(String errorCause)
  {
  	otherErrorCause = errorCause;
  }
  
  public void resetAll()
  {
    resetEndStats();
    filesOverStrgLimit = 0;
  }
  
  public void resetEndStats()
  {
    endFilesOK = 0;
    endFilesNotOK = 0;
    endHasGatherErrors = false;
    otherErrorCause = null;
  }
  
  public boolean endHasErrors()
  {
    // True when there were scan problems, at least one not-OK file, or an error cause given to the
    // constructor.
    return endHasGatherErrors || (endFilesNotOK > 0) || (otherErrorCause != null);
  }
  
  public String toString()
  {
    StringBuilder build = new StringBuilder();
    
    build.append("files OK: ").append(endFilesOK);
    build.append(", notOK: ").append(endFilesNotOK);
    
    if (filesOverStrgLimit != 0)
    {
      build.append(", overLimit: ").append(filesOverStrgLimit);
    }
    if (endHasGatherErrors)
    {
      build.append(", gatherErrors: ").append(endHasGatherErrors);
    }
    if (otherErrorCause != null)
    {
      build.append(", otherErrorCause: ").append(otherErrorCause);
    }
    
    return build.toString();
  }
}
