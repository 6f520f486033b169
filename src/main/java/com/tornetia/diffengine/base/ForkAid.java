package com.tornetia.diffengine.base;

import ixmeza.io.FileForker;
import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWInputStream;
import ixmeza.io.RandomRWRange;

import java.io.IOException;
import java.io.InputStream;

public class ForkAid
{

	public static InputStream safeStream( FileForker forker, int forkID, long length)
	 throws IOException
	{
		// The stream reads only the first length bytes of the fork.
		return new RandomRWInputStream( safeOpen( forker, forkID, length));
	}

	public static RandomRW safeOpen( FileForker forker, int forkID, long length)
	 throws IOException
	{
		// The range starts at 0 and spans length bytes, and the fork is opened read-only.
		RandomRWRange ranged = new RandomRWRange( rawOpen( forker, forkID, false), 0L, length, false);

		return ranged;
	}


	/**
		@param forkID 0 is data fork, 1 is resource fork
		@param writable true to open for read-write, false to open for read-only.
		@returns the corresponding RandomRW
		@throws IOException if forkID isn't 0 or 1.
	*/
	public static RandomRW rawOpen( FileForker forker, int forkID, boolean writable)
	 throws IOException
	{
		if (forkID < 0 || forkID > 1)
		{
			throw new IOException( "Bad forkID: " +forkID);
		}
		// forkID 1 selects the resource fork and forkID 0 the data fork.
		return forker.makeForkRandomRW( (forkID != 0), writable);
	}

}
