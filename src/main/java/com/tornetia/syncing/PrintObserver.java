/*
 * Progress observer that writes each prepare and status call to standard output, with the
 * milliseconds since the last prepare, and never requests an abort.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJNetThreadObserver;

public class PrintObserver
	implements BJNetThreadObserver
{



	public boolean prepareForProgress( boolean pIndeterminant, String pTitle )
	{
		String text = "";
		if (pIndeterminant)
			text = "in";
		System.out.println( "....prepare: " + text + "determinate " + pTitle );
		indeterminate = pIndeterminant;
		prepared = System.currentTimeMillis();
		same = false;
		return false;
	}



	public boolean setStatus( String pCase, double pFraction )
	{
		long diff = System.currentTimeMillis() - prepared;
		String text = "";
		String diffs = " .. " + diff + " ms since prepared";
		if (! indeterminate)
		{
			// Truncates, so a fraction of 0.376 prints as 37%.
			int percent = (int) (100.0 * pFraction);
			text = "" + percent + "% ";
		}
		// A fraction of 1.0 or more gives a done line with the elapsed time; otherwise an empty
		// case text is replaced by that elapsed time.
		if (pFraction >= 1.0)
			nextln( "       done: " + text + pCase + diffs );
		else
		{
			if (pCase.length() == 0)
				pCase = diffs;
			sameln( "     status: " + text + pCase );
		}
		return false;
	}



	private void sameln( String pText )
	{
		System.out.println( pText );
		same = false;
	}



	private void nextln( String pText )
	{
		if (same)
			System.out.println();
		System.out.println( pText );
		System.out.flush();
		same = false;
	}



	private long prepared;
	private boolean indeterminate, same;
}
