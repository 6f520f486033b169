/*
 * Maps a sub-job's 0..1 progress into a slice of a parent observer's range and passes the parent's
 * abort answer back.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJNetThreadObserver;

public class RangeObserver
	implements BJNetThreadObserver
{



	public RangeObserver( BJNetThreadObserver pObserver, double pOffset, double pScale )
	{
		observer = pObserver;
		offset = pOffset;
		scale = pScale;
	}



	public boolean prepareForProgress( boolean pIndeterminate, String pStatusTxt )
	{
		return false;
	}



	public boolean setStatus( String pStatusTxt, double pFractionCompleted )
	{
		// With offset 0.25 and scale 0.25, a sub-job at 0.5 reports 0.375.
		pFractionCompleted = offset + scale * pFractionCompleted;
		return observer.setStatus( pStatusTxt, pFractionCompleted );
	}



	private BJNetThreadObserver     observer;
	private double offset, scale;
}
