/*
 * Optional wrapper around a BJNetThreadObserver that turns a true return from prepareForProgress
 * or setStatus into an ObserverAbortException naming the call and the status text. With a null
 * observer, prepare, status and complete do nothing.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJNetThreadObserver;

public class StatusObserving
{



	public StatusObserving( BJNetThreadObserver pObserver )
	{
		observer = pObserver;
	}



	public BJNetThreadObserver observer()
	{
		return observer;
	}



	protected ObserverAbortException requestedAbort( String pText, String pStatusTxt )
	{
		return new ObserverAbortException( "Abort requested from " + pText + ": " + pStatusTxt  );
	}



	public void prepare( boolean pIndeterminate, String pStatusTxt )
		throws ObserverAbortException
	{
		if (observer != null)
		{
			if (observer.prepareForProgress( pIndeterminate, pStatusTxt ))
				throw requestedAbort( "prepareForProgress", pStatusTxt );
		}
	}



	public void status( double pFractionCompleted, String pStatusTxt )
		throws ObserverAbortException
	{
		if (observer != null)
		{
			if (observer.setStatus( pStatusTxt, pFractionCompleted ))
				throw requestedAbort( "setStatus", pStatusTxt );
		}
	}



	public void complete( String pText )
		throws ObserverAbortException
	{
		// Completion is a status call with fraction 1.0, so the observer can still request an
		// abort here.
		status( 1.0, pText );
	}



	private BJNetThreadObserver    observer;

}
