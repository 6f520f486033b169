package com.bj5.sess.bu;

import ixmeza.snarkive.PieceHeader;
import ixmeza.snarkive.SnarkiveFormatException;
import ixmeza.snarkive.decode.Piecer;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * A special piecer used to calculate a MessageDigest of input data,
 * ignoring most pieces.
 */
public class HashPiecer extends Piecer
{
	/** Set true if the toc_header of a diff file should be hashed, too. */
	private static final boolean	HEADERS_ARE_HASHED	= true ;
	
	
	/**
	 * Instantiate a decoder that just fetches a digest and sets up to update it.
	 */
	public HashPiecer ( )
	{
		super( ) ;
	}
	
	
	/**
	 * Extract the digest from context, and hash the piece header.
	 * @see ixmeza.snarkive.decode.Piecer#begin()
	 */
	public void begin ( ) throws IOException
	{
		MessageDigest	digest = getDigest() ;
		if (maySayHeader())
		{
			String name = "none" ;
			if (digest != null) name = digest.getAlgorithm() ;
			say( "    Digest: " + name ) ;
			newline( ) ;
		}
		
		// The piece header is hashed ahead of its payload, so the digest covers headers as well as
		// data.
		if ((digest!=null) && HEADERS_ARE_HASHED)
		{
			PieceHeader h = this.getHeader( ) ;
			byte[] b = h.getBytes( ) ;
			digest.update( b, 0, b.length ) ;
		}
	}

	
	/**
	 * Defers to super.
	 * @see ixmeza.snarkive.decode.Piecer#end()
	 */
	public void end ( ) throws IOException
	{
		super.end( ) ;
	}

	
	/**
	 * Update a MessageDigest extracted from context.
	 */
	protected int decode ( byte[] bytes, int offset, int count ) throws IOException
	{
		// Always reports the whole count as consumed.
		update( bytes, offset, count ) ;
		return count ;
	}
	
	
	/**
	 * Update the digest with the given blocks and tally their count in context.
	 */
	private void update ( byte[] bytes, int offset, int count ) throws IOException
	{
		if (count <= 0) return ;
		
		// get the digest and update it, and tally the count of bytes hashed
		MessageDigest digest = this.getDigest() ;
		if (digest != null)
		{
			digest.update( bytes, offset, count ) ;
		}
		// The count is tallied even when no digest is present. It is skipped if the trait is not a
		// LongValue.
		Object got = getContext().getTrait( HashCollector.COUNT_TRAIT ) ;
		if (got instanceof LongValue)
		{
			LongValue tally = (LongValue) got ;
			tally.value += count ;
		}
	}
	
	
	private MessageDigest getDigest ( ) throws IOException
	{
		try
		{
			// A missing trait gives null. Any non-digest object becomes a SnarkiveFormatException
			// with the cast failure as its cause.
			return (MessageDigest) getContext().getTrait( HashCollector.DIGEST_TRAIT ) ;
		}
		catch (ClassCastException cause)
		{
			IOException fail = new SnarkiveFormatException( "Object is not a digest" ) ;
			fail.initCause( cause ) ;
			throw fail ;
		}
	}
	
}
