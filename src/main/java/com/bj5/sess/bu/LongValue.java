package com.bj5.sess.bu;

/**
 * A mutable long value.
 *
 */
public class LongValue
{
	/**
	 * Shared by reference, so pieces add to a total that the owner reads later. It starts at zero.
	 */
	public long	value ;
	
	public LongValue ( )
	{
		super() ;
	}
}
