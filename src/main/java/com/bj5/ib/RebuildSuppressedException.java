package com.bj5.ib;

/**
 * This exception means that the rebuild had an internal failure that is considered
 * non-fatal, and we can go on with what we were doing.
 */
public class RebuildSuppressedException extends RebuildException
{
	/**
	 * Takes only a message, so no cause is chained.
	 */
	public RebuildSuppressedException(String message)
	{
		super(message);
	}
}	//	public class RebuildSuppressedException extends RebuildException
