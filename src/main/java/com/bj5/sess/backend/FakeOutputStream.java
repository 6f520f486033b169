package com.bj5.sess.backend;

/*
	Output stream that only counts the bytes written
 */

class FakeOutputStream extends java.io.OutputStream
{
	/**
	 * Delay in ms, read once at class load. It is applied only when between 1 and 5000; other
	 * values disable it.
	 */
	private static int		simLatency=Integer.getInteger("test.s3.uploads.fake.latency", 0).intValue();

	private String		key;
	private long				written;

	protected FakeOutputStream(String k)
	{
		super();
		key = k;
	}
	
	public String toString()
	{
		return key;
	}
	
	/**
	 * Any failure while sleeping, including an interrupt, becomes an InterruptedIOException naming
	 * the key, with the original as cause.
	 */
	private void simLatency() throws java.io.IOException 
	{
		if (simLatency > 0 && simLatency<=5000)
		{
			try 
			{
				Thread.sleep(simLatency);
			}

			catch (Exception why)
			{
				java.io.IOException failed = new java.io.InterruptedIOException("Failed simLatency: " + key);
				failed.initCause(why);
				throw failed;
			}
		}
	}

	/**
	* Returns total length of data written
	*/
	protected long length()
	{
		return written;
	}

	/**
	* Counts a single written byte
	*/
	public void write (int b) throws java.io.IOException
	{
		// Bytes are discarded; only the count grows.
		written++;
	}

	/**
	* Counts the bytes of a byte array
	*/
	public void write (byte[] bytes) throws java.io.IOException
	{
		written += bytes.length;
	}

	/**
	* Counts the bytes of a portion of a byte array
	*/	
	public void write (byte[] bytes, int offset, int length) throws java.io.IOException
	{
		// Adds length as given, without checking offset or bounds; a negative length lowers the
		// count.
		written += length;
	}

    /**
     * Does nothing
     */
    public void flush() throws java.io.IOException
    {
    }

	/**
	* Close simulates the configured latency
	*/
	public void close() throws java.io.IOException
	{
		// Each close sleeps again, so repeated closes repeat the delay.
		simLatency();
	}
}
