package com.obvenex.core.engine.diskscan;

/**
 * InterruptableThread is abstract thread class that is provided for other
 * classes to extend that want to use pausing/stopping/continuing functionality
 * in their implementing thread.  This thread provides multithreading-aware
 * mechanics for pausing and stopping operations.  For information on
 * implementing other classes with this functionality see the interface
 * Interruptable.
 * <br>
 * To implement in a thread:<br>
 * 		<code>class ClassToImplementIn extends InterruptableThread</code><br>
 * <br>
 * Implementing methods exist that are overridable and accessible.  This allows
 * child classes to catch special interruptable events and react properly to
 * these events.
 *
 */
abstract class InterruptableThread extends Thread implements Interruptable {

	//Control variables
	private int ivPauseStop = NORMAL; //Control flag for the pause and stop
								//functionality of the thread
	private boolean ivAmPaused = false;	//Flag that tracks if the implementing
								//thread is currently paused
	private boolean ivAmFinishedRun = false;//Flag that is set when the thread
								//has completed its run() method
								//** NOTE ** This flag is set in the InterruptableThreadClass
								//only, not in any child class.
	private boolean blockedOnAuxObj = false;//Flag that tracks if the implementing
								//thread is currently blocked on an aux
								//(synchronized wrapped) thread.  That is,
								//if the thread tries entering an aux block
								//where the thread is 'waiting', this flag is
								//true as long as it is blocked (and thus
								//unaware of current thread status/control).
	
	//------------------------------------------------------------------------------
	//
	// --- CONSTRUCTOR METHODS ---
	//
	//------------------------------------------------------------------------------
	
	/**Constructor method, calls the Thread constructor.
	 * @param prmThrdName Thread name.
	 */
	InterruptableThread(String prmThrdName)
	{
		super(prmThrdName);
	}
	
	//------------------------------------------------------------------------------
	//
	// --- ABSTRACT METHODS ---
	//
	//------------------------------------------------------------------------------
	
	
	/**Called from within the synchronized 'performPauseStop' method.
	 * Use this as a way for child threads to perform any specialized actions
	 * when they get an external pause or stop request to themself.  To
	 * implement, simply override the abstract class.  If you do not want to use
	 * this functionality just include an empty implementation of this method.
	 * @param newValue The new pause stop flag, as received by the
	 * 'performPauseStop' method.
	 */
	abstract void didInitiatePauseStop(int newValue);
	
	/**Provides a way for child classes to implement a custom run() method
	   without first implementing wrapper methods around it.  This is the
	   method to implement basic thread processing. */
	abstract void customRunner();	
	
	//------------------------------------------------------------------------------
	//
	// --- THREAD METHODS ---
	//
	//------------------------------------------------------------------------------
	
	/**This thread method is what starts the thread.  This calls the user
	 * implemented 'customRunner()' method, which allows for developers to not
	 * deal with the interruptability functionality provided by this class if
	 * they choose (in further sub-classes).
	 */
	public void run()
	{
		//set the status flag for the completion of the run() method
		setIvAmFinishedRun(false);
		
		//call the custom run() method in the sub-class
		customRunner();
		
		//set the status flag for the completion of the run() method
		setIvAmFinishedRun(true);
		
	}
	
	//------------------------------------------------------------------------------
	//
	// --- ACCESSOR/SETTER METHODS ---
	//
	//------------------------------------------------------------------------------
	
	/**Allows the calling object to query what the current ivPauseStop status
	 * is.
	 * @return The current ivPauseStop status.
	 */
	public synchronized int getIvPauseStop()
	{
		// Synchronized so that a status written by performPauseStop on another thread is visible
		// to the reader.
		return ivPauseStop;
	}
	
	/**Allows for the ivPauseStop status to be set, one block at a time.  That
	 * is, between other threads that want to set this interruptable to stop or
	 * pause or normal, the current thread will be able to change the flag only
	 * after the other thread has finished running.
	 * @param prmNewInt The ivPauseStop status to be set.
	 */
	private synchronized void setIvPauseStop(int prmNewInt)
	{
		// Only performPauseStop calls this, so every status change comes with notifyAll. Changing
		// the status any other way would leave a paused thread waiting.
		ivPauseStop = prmNewInt;
	}
	
	/**Allows for the boolean that lets a caller see if the interruptable object
	 * is currently paused to be queried by any other thread.
	 * @return True if the object is currently paused, false otherwise.
	 */
	public synchronized boolean getIvAmPaused()
	{
		return ivAmPaused;
	}
	
	/**Allows for the boolean that lets a caller see if the interruptable object
	 * has finished its run() method to be queried by any other thread.
	 * @return True if the object has finished its run() method, false otherwise.
	 */
	public synchronized boolean getIvAmFinishedRun()
	{
		return ivAmFinishedRun;
	}
	
	/**Allows for the ivAmFinishedRun status to be set, one block at a time.
	 * See the setIvPauseStop() method for a deeper discription.
	 * @param prmNewBool The ivAmFinishedRun status to be set.
	 */
	private synchronized void setIvAmFinishedRun(boolean prmNewBool)
	{
		// Written only by run(). It is false while customRunner runs and becomes true only after
		// customRunner returns normally.
		ivAmFinishedRun = prmNewBool;
	}
	
	
	//------------------------------------------------------------------------------
	//
	// --- HELPER/UTILITY METHODS ---
	//
	//------------------------------------------------------------------------------
	
	/**Called by the implementing thread to check the status of itself.  This
	 * method can stall the implementing thread based on the current state.
	 * Possible calling values are NORMAL, PAUSE, USERSTOP, or ABORTSTOP.
	 * @return True if the calling implementing thread should finish its
	 * work and stop whatever it's doing.  False if it should continue
	 * processing work.
	 */
	public synchronized boolean shouldStopThread()
	{
		// NORMAL returns at once without taking the wait path. Any value above PAUSE counts as a
		// stop.
		if (ivPauseStop == NORMAL) return false;
		else if (ivPauseStop > PAUSE) return true;
		else
		{
			try
			{
				// wait() releases this monitor, which lets the synchronized performPauseStop
				// change the status and call notifyAll. The loop re-checks after every wake-up, so
				// a wake-up that leaves the status at PAUSE waits again.
				while (ivPauseStop == PAUSE)
				{
					// Because wait() releases the lock, getIvAmPaused can read true from other
					// threads for the whole pause.
					ivAmPaused = true;
					this.wait();
				}
				ivAmPaused = false;
				// After resuming, the status may be NORMAL (continue) or a stop value.
				if (ivPauseStop==NORMAL) return false;
				else if (ivPauseStop>PAUSE) return true;
			}
			catch (InterruptedException ie)
			{
				//Then we don't want to keep pausing so set
				//thread to stop.
				return true;
			}
			// Reached for values the checks above do not match, such as negative ones, which are
			// treated as a stop.
			return true;
		}
	}

		
	/**Sets whether the implementing thread should stop/pause/continue/etc
	 * in the very near future.
	 * @param pNewValue One of the constants in the Interruptable interface
	 * (NORMAL, PAUSE, USERSTOP, ABORTSTOP).
	 */
	public synchronized void performPauseStop(int pNewValue)
	{
		// The woken thread cannot reacquire the monitor until this method returns. It therefore
		// sees the new status and anything didInitiatePauseStop changes under the lock.
		setIvPauseStop(pNewValue);
		this.notifyAll();
		// Runs while holding this object's monitor. A slow or blocking override stalls
		// shouldStopThread and every synchronized getter until it returns.
		didInitiatePauseStop(pNewValue);
	}
	
	/**Accessor method for the blockedOnAuxObj flag.  Can be queried to see if
	 * the implementing thread is blocked on a thread aux object.
	 * @return True if the implementing thread is blocked on a thread aux
	 * object.  False if it is not.
	 */
	public synchronized boolean blockedOnAuxObj()
	{
		// This class only records the flag; it does not change pause or stop behaviour.
		return blockedOnAuxObj;
	}
	
	/**Setter method for the blockedOnAuxObj flag.  Can be called to alert the
	 * interruptable class if the thread is blocked on a thread aux object.
	 * @param prmFlag True sets the flag to true.  False sets it to false.
	 */
	public synchronized void setBlockedOnAuxObj(boolean prmFlag)
	{
		blockedOnAuxObj = prmFlag;
	}
	
}
