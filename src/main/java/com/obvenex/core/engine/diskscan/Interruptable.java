package com.obvenex.core.engine.diskscan;

/**
 * The Interruptable interface provides a way to pause/resume and stop an
 * execution thread.  A thread is prevented from proceeding by waiting and then
 * notified when it should continue its processing.
 * The Interruptable interfaces essentially wraps the pausing/stalling/stopping
 * process in a mechanism that is easy to implement.  A pause/resume is
 * requested and then if an implementing class is a working thread, it will
 * pause/stop when that thread checks whether it should pause/stop.  Threads that
 * do not check this through the shouldStopThread() method will not stop.<br>
 * <br>
 * Classes that will run a long-term process must be thread-based and implement 
 * the Interruptable interface:<br>
 * 		class ClassToImplementIn extends Thread implements Interruptable<br>
 * 			<br>
 * <ul>
 * <li>During your primary loop(s) of work performed, for a working implementing
 * Thread you must periodically ask if the thread should proceed with its work:<br>
 * 		while (bShouldProceed)<br>
 * 		{<br>
 * 			//thread pause/stop checker<br>
 * 			if (shouldStopThread()) return;<br>
 * 			//-- Do work here as normal --<br>
 * 		}<br>
 * This provides a place for a machine-internal thread stop (for a pause
 * function) or a thread to periodically check if the user pressed the 'Stop'
 * button.<br>&nbsp;</li>
 * <li>During long-running operations, the thread can flag that it is blocked
 * through setBlockedOnAuxObj(true) before the operation and
 * setBlockedOnAuxObj(false) after it completes, so that other threads can
 * query this state through blockedOnAuxObj().<br>&nbsp;</li>
 * </ul>
 * <br>
 * NOTE: If a thread implements Interruptable but does not really implement them
 * then they will never stop their execution since the proper checks to
 * shouldStopThread will never be performed to cause the self-pausing. If you do
 * not plan to implement the pausing/stopping mechanisms logic, just use a
 * Thread.
 *
 */
public interface Interruptable 
{

	/**
	 * The numeric order matters: InterruptableThread treats 0 as run, 1 as pause and any value
	 * above PAUSE as a stop request. A new stop kind must therefore be numbered above PAUSE.
	 */
	public static final int NORMAL = 0;
	public static final int PAUSE = 1;
	/**
	 * USERSTOP and ABORTSTOP both make shouldStopThread return true in InterruptableThread. Only
	 * didInitiatePauseStop sees which of the two was requested.
	 */
	public static final int USERSTOP = 2;
	public static final int ABORTSTOP = 3;

	/**Setter method for the blocked-on-aux-object flag.  Can be called to
	 * alert the interruptable class if the thread is blocked on a thread aux
	 * object.
	 * @param pFlag True sets the flag to true.  False sets it to false.
	 */
	void setBlockedOnAuxObj(boolean pFlag);
	
	/**Accessor method for the blocked-on-aux-object flag.  Can be queried to
	 * see if the implementing thread is blocked on a thread aux object.
	 * @return True if the implementing thread is blocked on a thread aux
	 * object.  False if it is not.
	 */
	boolean blockedOnAuxObj();
	
	/**Sets whether the implementing thread should stop/pause/continue/etc
	 * in the very near future.
	 * @param pNewValue One of the constants in this interface
	 * (NORMAL, PAUSE, USERSTOP, ABORTSTOP).
	 */
	public void performPauseStop(int pNewValue);
	
	/**This method is where the program decides if the thread should continue
	 * to run or stop, based on the requested status of the thread.  If the
	 * status is PAUSE, the calling thread waits here until a different status
	 * is set.  One of the following statuses can exist:
	 * NORMAL, PAUSE, USERSTOP, ABORTSTOP.
	 * @return True if the thread should stop, false otherwise.
	 */
	public boolean shouldStopThread();
	
}
