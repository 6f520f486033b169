/*
 * Common contract for DirectPoster and DaemonPoster: deliver notices, and register or remove
 * target methods matched against qualifier notices.
 */
package com.bj5.bridge.basic;

import com.bj5.bridge.Notice;
import com.bj5.bridge.Verbose;

abstract class Poster extends Verbose {
  
  
  protected Poster(boolean pVerbose) {
    super(pVerbose);
  }
  
  
  public abstract void deliver(Notice pNotice);
  
  public abstract void addTargetForNotice(Object pTarget, String pMethod, Notice pNotice);
  
  public abstract void removeTarget(Object pTarget);

}
