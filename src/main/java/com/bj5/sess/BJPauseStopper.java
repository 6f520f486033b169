/*
 * Base thread whose subclass works in customRunner() and calls shouldStopThread() where it can
 * pause or quit. Another thread sends a BJPauseConstants state through performPauseStop(). Both
 * methods synchronize on this object, so a paused worker waits on it until notifyAll() delivers a
 * new state.
 */
package com.bj5.sess;

import com.bj5.core.BJLogger;

public abstract class BJPauseStopper extends Thread implements BJPauseStoppable { 

      private int ivPauseStop = 0;
      private boolean ivAmPaused = false;
      private boolean ivAmFinishedRun = false;
      private boolean blockedOnAuxObj = false;
      
      protected BJPauseStopper (String prmThrdName) {
      
          super (prmThrdName);

      } // end constructor
      
      protected abstract void didInitiatePauseStop (int newPauseStop);
      protected abstract void customRunner();

      public final void run() {
      
            setIvAmFinishedRun(false);

            try {
		
                  customRunner();
			
            }
            catch (ThreadDeath thrDthObj) {
                  BJLogger.addFullException(thrDthObj, "Caught ThreadDeath");
                  // ThreadDeath is rethrown after logging so the thread still ends; any other
                  // throwable is logged and ends run() quietly.
                  throw thrDthObj;
            }
            catch (Throwable fatalException) {
                  BJLogger.addFullException(fatalException, "Caught unexpected error");
                  return;
            }
            finally {
                  // Runs on every exit path, including the rethrow, so the flag is true once run()
                  // has left.
                  setIvAmFinishedRun(true);
            } // end block
            
      } // end final run()
	
      
      public synchronized int getIvPauseStop() { return ivPauseStop; }

      private synchronized void setIvPauseStop(int prmNewInt) {
          ivPauseStop =  prmNewInt;
      } // end setIvPauseStop()
                        
      public synchronized boolean getIvAmPaused() { return ivAmPaused; }

      public synchronized boolean getIvAmFinishedRun() { return ivAmFinishedRun; }

      private synchronized void setIvAmFinishedRun(boolean prmNewBool) {
          ivAmFinishedRun =  prmNewBool;
      } // end setIvAmFinishedRun()
      
      
      public final synchronized boolean shouldStopThread() {

          if (ivPauseStop == NORMAL) return false;

		if (ivPauseStop > PAUSE) return true;


	      try {
	            
	            // The loop sends a wakeup that leaves the state at PAUSE back to waiting; wait()
	            // releases the monitor so performPauseStop can run.
	            while (ivPauseStop == PAUSE) {
	
	                  ivAmPaused = true;
	          	  wait();
	          	  
	            } // end while
	            
	            ivAmPaused = false;
	      
	            if (ivPauseStop == NORMAL) return false;
	      
	            if (ivPauseStop > PAUSE) return true;
	      
	            // Reached for states below NORMAL, such as negative values, so they stop the
	            // thread too.
	            return true;
	            
	      } 
	      catch (InterruptedException inrEx) {
	            return true;
	      } // end block
	      
      } // end shouldStopThread()
      
      
      public synchronized void performPauseStop(int newPauseStop) {
      
            setIvPauseStop(newPauseStop);
            notifyAll();
            // The hook runs while this monitor is still held, so a woken worker cannot return from
            // wait() until the hook finishes.
            didInitiatePauseStop(newPauseStop);
      
      } // end performPauseStop(int)
      
      
     public synchronized boolean blockedOnAuxObj() { return blockedOnAuxObj; }
     public synchronized void setBlockedOnAuxObj(boolean prmFlag) { blockedOnAuxObj = prmFlag; }


} // end class
