package com.bj5.sess.backend.dotmac;

/**
 * Receives log lines and caught exceptions; the delegate calls it only when one is set.
 */
public interface LogAdapter
{
  // use if we're friendly
  public void log(String str);
  public void caught(Throwable caught);
}
