package com.bj5.sess.bu;

import com.bj5.core.BJLogger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * A filter for an input stream that digests a running hash of what it reads.
 *
 */
class HashInputStream extends FilterInputStream
{
	private HashCollector digester ;
	
	
	/**
	 * A proxy filter-stream that updates hash with whatever is read.
	 */
	protected HashInputStream ( InputStream in, MessageDigest digest )
	{
		super( in ) ;
		// The "FilePrep.hash.pieces" trace switch turns on verbose piece output.
		boolean isVerbose = BJLogger.willTrace( "FilePrep.hash.pieces" ) ;
		digester = new HashCollector( digest, isVerbose ) ;
	}


	/**
	 * Return the hash as a byte array.
	 * @return	null if a digest-clone failed, but this is most likely a fatal error.
	 */
	public byte[] getHash ( )
	{
		return digester.getDigest() ;
	}


	/**
	 * Return the number of payload-bytes that have been input, so far.
	 * The incoming payload bytes are those that emerge after any unpacking
	 * due to decompression.
	 * Not useful until close() has been called.
	 */
	public long getCount ( )
	{
		return digester.getCount() ;
	}
	
	
// ========================== overrides ========================

	private byte[] oneByte = new byte[1] ;
	
	/**
	 * If the read returns a char, update the digester with it.
	 */
	public int read ( ) throws IOException
	{
		int got = in.read() ;
		if (got >= 0)
		{
			// Here got is 0..255. End of stream (-1) is returned without being hashed.
			oneByte[0] = (byte) got ;
			digester.update( oneByte, 0, 1 ) ;
		}
		return got ;
	}
	
	
	/**
	 * If the read absorbs some stuff, update the digester.
	 */
	public int read ( byte[] b ) throws IOException
	{
		// Routed through read(b, off, len) so every byte is hashed in exactly one place.
		return read( b, 0, b.length ) ;
	}
	
	
	/**
	 * If the read absorbs some stuff, update the digester.
	 */
	public int read ( byte[] b, int off, int len ) throws IOException
	{
		int got = in.read( b, off, len ) ;
		// Results of 0 or -1 add nothing to the hash.
		if (got > 0)
		{
			digester.update( b, off, got ) ;
		}
		return got ;
	}
	
	
	/**
	 * Close the stream, but digester.end() first, if needed. Close
	 * even if an update exception gets thrown, but don't throw it.
	 */
	public void close ( ) throws IOException
	{
		try
		{
			// Ending the collector first lets the last pieces finish before the count or hash is
			// read. An IOException from it is dropped so the underlying stream is always closed.
			digester.end( ) ;
			
		}
		catch (IOException x)
		{
			// ignore but still close
		}
		finally
		{
			super.close() ;
		}
	}
	
}
