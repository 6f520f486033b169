/*
 * Forwards LogAdapter messages and caught throwables to BJLogger, so code written against
 * LogAdapter logs into the application log.
 */
package com.bj5.sess.backend;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.dotmac.LogAdapter;

/**
 * An adapter that routes LogAdapter output to BJLogger.
 */
class DotMacHelper implements LogAdapter
{

  /**
   * The class holds no state, so one shared instance serves every caller.
   */
  public static DotMacHelper SHARED_HELPER = new DotMacHelper();

  public void log(String msg)
  {
    BJLogger.addLine(msg);
  }


  public void caught(Throwable caught)
  {
    BJLogger.addException(caught, "Caught Throwable");
  }

}
