/*
 * Declares a pausable worker's stop check, its state setter, and a blockedOnAuxObj flag with
 * getter and setter.
 */
package com.bj5.sess;

      public interface BJPauseStoppable extends BJPauseConstants {

            public boolean shouldStopThread();
            public void performPauseStop(int newPauseStop);
            public boolean blockedOnAuxObj();
            public void setBlockedOnAuxObj(boolean blocked);

      } // end interface BJPauseStoppable
