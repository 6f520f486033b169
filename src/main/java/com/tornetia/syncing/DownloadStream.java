/*
 * Wraps a stream from a BJProtocolInterface download so reads go through a small buffer,
 * optionally through an ObservedInputStream that reports progress. Reads stop once abort has been
 * called. The raw protocol stream is kept apart from the buffered source because close must hand
 * that exact object back to the protocol, whichever stream is being read. After abort, read, skip,
 * available and reset all throw, while close still runs.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DownloadStream
	extends BufferedInputStream
{



	protected DownloadStream( InputStream pStream, long pLength,
	                          BJProtocolInterface pProtocol )
	{
		// The second constructor may later replace the inherited source in with a
		// progress-reporting wrapper around the same stream.
		super( pStream, 16 );
		stream = pStream;
		protocol = pProtocol;
		length = pLength;
	}



	protected DownloadStream( InputStream pStream, long pLength, 
	                           BJProtocolInterface pProtocol,
								String pText, BJNetThreadObserver pObserver )
		throws ObserverAbortException
	{
		this( pStream, pLength, pProtocol );
		if (pObserver != null)
			in = new ObservedInputStream( pStream, pLength, pText, pObserver );
	}



	public boolean hasObserver()
	{
		return in instanceof ObservedInputStream;
	}



	public long length()
	{
		return length;
	}



	public void abort()
		throws ServiceIOException
	{
		// A second abort throws here, so abortTransfer reaches the protocol at most once per
		// stream.
		notAborted();
		protocol.abortTransfer();
		aborted = true;
	}



	public boolean isAborted()
	{
		return aborted;
	}



	private void notAborted()
		throws ServiceIOException
	{
		if (aborted)
			throw new ServiceIOException( "Aborted" );
	}



	public int read()
		throws IOException
	{
		notAborted();
		return super.read();
	}



	public int read( byte[] pBuf )
		throws IOException
	{
		return read( pBuf, 0, pBuf.length );
	}



	public int read( byte[] pBuf, int pOffset, int pLength  )
		throws IOException
	{
		notAborted();
		return super.read( pBuf, pOffset, pLength );
	}



	public long skip( long pOffset )
		throws IOException
	{
		notAborted();
		return super.skip( pOffset );
	}



	public int available()
		throws IOException
	{
		notAborted();
		return super.available();
	}



	public void reset()
		throws IOException
	{
		notAborted();
		super.reset();
	}



	public void close()
		throws IOException
	{
		// A second close returns at once; clearing buf makes later buffered reads fail with the
		// library's closed-stream IOException.
		if (stream == null)
			return;
		closedOK = protocol.closeDownloadStream( stream );
		stream = null;
		in = null;
		buf = null;
	}



	private   InputStream          stream;
	private   BJProtocolInterface  protocol;
	private   boolean              aborted;
	private   long                 length;
	private   boolean              closedOK;
}
