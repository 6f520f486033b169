package com.bj5.sess;

/** Interface defining stop/restart states shared by a pausable thread
 * and the code controlling it. */
public interface BJPauseConstants {

      // Note, a run-state is indicated by NORMAL
      public static final int NORMAL = 0;
      // Note, a pause-state is indicated by PAUSE
      public static final int PAUSE = 1;
      // Note, a user-stop state is indicated by USERSTOP
      public static final int USERSTOP = 2;
      // Note, an abort-stop state is indicated by ABORTSTOP
      public static final int ABORTSTOP = 3;

} // end classdef
