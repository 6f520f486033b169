/*
 * Passes reads through to another stream and reports each byte count to a StepObserving, so an
 * observer sees download progress. The observer can stop the download by making a read throw
 * ObserverAbortException. The constructor records the total and sends a zero-progress status
 * before any data moves, and end of stream sends the completion status.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJNetThreadObserver;

import java.io.IOException;
import java.io.InputStream;

class ObservedInputStream
	extends InputStream
{



	ObservedInputStream( InputStream pStream, long pLength, 
						  String pText, 
						  BJNetThreadObserver pObserver )
		throws ObserverAbortException
	{
		in = pStream;
		if (pText == null)
			pText = "";
		text = pText;
		StepObserving observing = new StepObserving( pObserver )
			;
		observing.prepare( pLength, pText );
		observing.at( pText );
		this.observing = observing;
	}



	public int read()
		throws IOException
	{
		int count = read( oneByte );
		if (count < 0)
			return -1;
		// Masks to 0..255 so a byte of -1 is not mistaken for end of stream.
		return 0xFF & oneByte[0];
	}



	public int read( byte[] pBuf )
		throws IOException
	{
		return read( pBuf, 0, pBuf.length );
	}



	public int read( byte[] pBuf, int pOffset, int pLength  )
		throws IOException
	{
		if (in == null)
			throw new IOException( "Closed" );
		int result = in.read( pBuf, pOffset, pLength );
		if (result < 0)
			observing.complete( text );
		else
			observing.step( result, text );
		return result;
	}



	public long skip( long pCount )
		throws IOException
	{
		if (in == null)
			throw new IOException( "Closed" );
		// Capping at Integer.MAX_VALUE keeps the int cast below exact.
		if (pCount > Integer.MAX_VALUE)
			pCount = Integer.MAX_VALUE;
		pCount = in.skip( pCount );
		observing.step( (int) pCount, text );
		return pCount;
	}



	public int available()
		throws IOException
	{
		if (in == null)
			throw new IOException( "Closed" );
		// A zero step re-sends the current fraction, giving the observer a chance to abort.
		observing.step( 0, text );
		return in.available();
	}



	public void close()
		throws IOException
	{
		if (in == null)
			return;
		InputStream was = in;
		in = null;
		was.close();
	}



	private   InputStream      in;
	private   StepObserving    observing;
	private   String           text;
	private   byte[]           oneByte = new byte[1];

}
