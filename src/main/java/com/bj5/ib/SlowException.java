package com.bj5.ib;

/**
 * An exception that should probably be handled on a slow loop
 *	<p>
 *	It helps some exceptions to be handled on a slow time-out loop
 *	where a certain failure should only be reported every-so-often.
 */
class SlowException extends Exception
{
	public SlowException(String title, Throwable cause)
	{
		super(title, cause);
	}

	public SlowException(String title, String messageBody)
	{
		// The message body becomes a plain Exception set as the cause, so it is carried separately
		// from the title.
		this(title, new Exception(messageBody));
	}	//	public SlowException(String title, String messageBody)
}	//	class SlowException extends Exception
