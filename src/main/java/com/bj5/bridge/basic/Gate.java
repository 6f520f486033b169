package com.bj5.bridge.basic;

/** Allow one or more threads to wait() for the gate to be unblocked.
 *  unblock() opens the gate for all who are waiting; it stays open
 *  until someone calls block() again.
 */
public class Gate {
  /**
   * Starts false, so a new Gate is blocked.
   */
  private boolean unblocked;
  
  
  public synchronized void block() {
    unblocked = false;
  }
  
  public synchronized void unblock() {
    unblocked = true;
    notifyAll();
  }
  
  
  /** Wait up to pInterval milliseconds (0 means forever) for the gate
   *  to be unblocked; a negative interval doesn't wait at all.
   *  @return gate state --
   *      If true, the gate is unblocked; if false, the wait
   *      timed out or was skipped
   *      (see {@code Object.wait(long)}).
   */
  public synchronized boolean waitFor(long pInterval) 
          throws InterruptedException {
    
    // wait() rejects negative intervals, hence the check. Only one wait is made, so false does not
    // prove the full interval passed.
    if(!unblocked && pInterval>=0) wait(pInterval);
    
    return unblocked; // true if gate open
  }
}
