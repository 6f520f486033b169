package com.bj5.ib;

/**
 * This exception means that the rebuild of the catalog failed.
 */
public class RebuildException extends Exception
{
	public RebuildException(String message)
	{
		super(message);
	}

	public RebuildException(String message, Throwable cause)
	{
		super(message, cause);
	}
}	//	public class RebuildException extends Exception
