/*
 * Declares a callback that receives a new pause or stop state.
 */
package com.bj5.sess;

      public interface BJPauseStopHandler extends BJPauseConstants {

            public void handleUserPauseStop ( int prmNewState);
            
      } // end interface BJPauseStopHandler
