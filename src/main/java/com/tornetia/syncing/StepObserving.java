package com.tornetia.syncing;

import com.bj5.sess.backend.BJNetThreadObserver;

/**
 * Turns counted steps into fractions of the total set by prepare.
 */
public class StepObserving
	extends StatusObserving
{



	public StepObserving( BJNetThreadObserver pObserver )
	{
		super( pObserver );
	}



	/**
	 * Always call this since we need to record the total.
	 * @see com.tornetia.syncing.StatusObserving#prepare(boolean, java.lang.String)
	 */
	public void prepare( long pLength, String pStatusTxt )
		throws ObserverAbortException
	{
		length = pLength;
		step = 0;
		// A total of zero or less means indeterminate progress.
		boolean indeterminant = (pLength <= 0);
		prepare( indeterminant, pStatusTxt );
	}



	public void step( int pSteps, String pStatusTxt )
		throws ObserverAbortException
	{
		// Without a total, every step reports a fixed 0.5 and the count is not kept.
		double fraction = 0.5;
		if (length > 0.0)
		{
			step += pSteps;
			// For example, a total of 200 after steps of 50 and 100 gives 0.75.
			fraction = step / length;
		}
		status( fraction, pStatusTxt );
	}



	public void step( String pStatusTxt  )
		throws ObserverAbortException
	{
		step( 1, pStatusTxt );
	}



	/**
	 * status( ) with trivial 0 progress.
	 * @see com.tornetia.syncing.StatusObserving#status(double, java.lang.String)
	 */
	public void at( String pStatusTxt )
		throws ObserverAbortException
	{
		step( 0, pStatusTxt );
	}



	/**
	 * status( ) with trivial 1 progress.
	 * @see com.tornetia.syncing.StatusObserving#complete(java.lang.String)
	 */
	public void complete( String pText )
		throws ObserverAbortException
	{
		// Moves the count to the end, so a subObserver created later starts at 1.0.
		step = (long) length;
		super.complete( pText );
	}



	public void complete()
		throws ObserverAbortException
	{
		complete( "" );
	}



	/**
	 * Create a fractional observer for a sub-job.
	 */
	public BJNetThreadObserver subObserver()
	{
		// Without a total, the child reports straight to the parent observer.
		if (length <= 0.0)
			return observer();
		// Gives the child one step's share. With a total of 4 and a count of 1, the child's 0..1
		// maps onto 0.25..0.5.
		double scale = 1.0 / length;
		double offset = step / length;
		return new RangeObserver( observer(), offset, scale );
	}



	private long step;
	private double length;
}
