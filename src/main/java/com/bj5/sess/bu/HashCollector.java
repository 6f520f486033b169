package com.bj5.sess.bu;

import com.bj5.core.BJLogger;
import com.tornetia.diffengine.snark.DiffOps;

import ixmeza.io.FileForker;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.decode.Piecer;
import ixmeza.snarkive.decode.PiecerContext;
import ixmeza.snarkive.decode.PiecerOutputStream;
import ixmeza.snarkive.decode.pieces.DoName;
import ixmeza.snarkive.decode.pieces.DoNothing;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;

/**
 * A class that uses a Snarkive PiecerOutputStream to handle the collection
 * and output of data-block content from an underlying FilterInputStream of a HashInputStream.
 * Uses basic pieces, nothing or a bit more if BJLogger is verbosely enabled.
 *
 */
class HashCollector
{
	/** 
	 * The context trait holding the message-digest instance, which is updated
	 * with what gets written.
	 */
	static final String DIGEST_TRAIT		=	"digest" ;
	/**
	 * The context trait holding the total number of bytes hashed, updated as content gets written.
	 * Not a count of the total file-length.
	 */
	static final String COUNT_TRAIT			=	"count" ;

	private MessageDigest		digest ;
	private LongValue			count ;
	private PiecerOutputStream	collector ;
	
	
	/**
	 * The decoding is done with pieces, set up to "do nothing"/ignore everything.
	 * The decoder's context is configured to ignore all but OP_DATA, OP_DIFF_1BLK
	 * and OP_DIFF_END pieces.
	 * All block-data is collected by a HashPiecer and fed to digest. The block-data
	 * is never output. Call getCount() to get the count.
	 * @param digest		The digest instance to update with block data.
	 */
	protected HashCollector ( MessageDigest digest, boolean isVerbose )
	{
		this.digest	= digest ;
		count		= new LongValue( ) ;
		
		Hashtable m = new Hashtable( ) ;
		// OP_INVALID pieces go to DoNothing, so they are consumed with no effect on the digest or
		// the count.
		m.put( Pieces.OP_INVALID, new DoNothing().getClass() ) ;
		
		// Only the Class goes into the map. This instance exists just to obtain it.
		Class pc = new HashPiecer().getClass() ;
		// Data, one-block diff and diff-end pieces all reach HashPiecer, so all three feed the
		// digest and the count.
		m.put( Pieces.OP_DATA,		pc ) ;
		m.put( DiffOps.OP_DIFF_1BLK,	pc ) ;
		m.put( DiffOps.OP_DIFF_END,	pc ) ;
		
		if (isVerbose)
		{
			// make provisions for seeing the piece-names and ignoring everything else
			m.put( Pieces.OP_NAME,	new DoNameless().getClass() ) ;
			m.put( Pieces.OP_END,	new DoBlank().getClass() ) ;
		}
		
		// A null forker is passed, so block data is only digested, never written anywhere.
		FileForker forker = null ;
		PiecerContext context = new PiecerContext( forker, isVerbose ) ;
		collector = new PiecerOutputStream( context, m ) ;
		// HashPiecer looks both traits up by these names, so they must be registered before the
		// first update(). The count trait is this same LongValue, which lets getCount() see the
		// pieces' tallies.
		collector.getContext().putTrait( DIGEST_TRAIT, digest ) ;
		collector.getContext().putTrait( COUNT_TRAIT, count ) ;
	}
	
	

	/**
	 * Feed the bytes to the collector, whose pieces update the digest
	 * and the count from the data content.
	 */
	protected void update ( byte[] bytes, int offset, int count ) throws IOException
	{
		// Null arrays and non-positive counts are dropped silently. The offset is passed on
		// unchecked.
		if ((bytes == null) || (count <= 0)) return ;
		
		// the context builds its digest and length count from data content
		if (collector != null) collector.decodeAll( bytes, offset, count ) ;
	}


	
	/**
	 * End processing on the stream by ending the collector,
	 * if its context is still alive.
	 */
	protected void end ( ) throws IOException
	{
		if (collector == null) return ;
		
		// The collector is ended only while its context is still alive.
		if (collector.getContext().isAlive())
		{
			collector.end() ;
		}
	}


	/**
	 * Return the count number of bytes updated in the digest, after it has
	 * been ended. Otherwise, return a possibly too small value.
	 */
	protected long getCount ( )
	{
		// Bytes still held by an unfinished piece are not yet tallied, so before end() this can be
		// low.
		return count.value ;
	}


	/**
	 * Return the current digest-value, but please End the digest first,
	 * before using the returned value.
	 */
	protected byte[] getDigest ( )
	{
		if (digest == null) return new byte[0] ;

		byte[]  result ;
		try
		{
			// digest() resets whatever it is called on, so the result comes from a clone. That
			// leaves the live digest able to take further updates.
			MessageDigest replica = (MessageDigest) digest.clone() ;
			result = replica.digest( ) ;
		}
		catch (Exception x)
		{
			// A failed clone yields null, unlike a missing digest, which yields an empty array.
			BJLogger.addException( x, "Uncloneable " + digest ) ;
			result = null ;
		}
		return result ;
	}

	
//	============================= inner class DoNameless ===============================
	/**
	 * Reacts like a DoName piecer, but is blind to payload.
	 *
	 */
	public static class DoNameless extends DoName
	{
		/**
		 * Applies nothing, but spills names if verbose.
		 */
		protected void applyName ( String name ) throws IOException
		{
			// The name is printed only when verbose and is never applied.
			if (isVerbose())
			{
				say( "      Name: " ) ;
				say( visible( name ) ) ;
				newline( ) ;
			}
		}
	}
	

//	============================= inner class DoBlank ===============================
	/**
	 * A decoder that does nothing but read up any input, and do a
	 * trailing newline before returning end() control to super.
	 *
	 */
	public static class DoBlank extends Piecer
	{
		/**
		 * A decoder that does nothing but read up any input.
		 */
		public DoBlank ( )
		{
			super( ) ;
		}
		
		/**
		 * Provide a trailing newline at the end.
		 */
		public void end ( ) throws IOException
		{
			if (this.maySayHeader()) newline( ) ;
			super.end( ) ;
		}
		
		/**
		 * Return the given length.
		 */
		protected int decode ( byte[] b, int o, int l ) throws IOException
		{
			// Claims every byte as consumed, so any payload is read up and discarded.
			return l ;
		}
	}


}
