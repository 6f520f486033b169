/*
 * Computes one digest per fixed-size block of a fork's bytes and stores each block digest that the
 * comparison set does not already match. reset() must come first to set the digest, store,
 * comparison and block size. update() or hashStream() then feed the bytes, in whole blocks until
 * the last call. finish() digests a trailing partial block, returns the store and leaves the
 * hasher invalid until the next reset().
 */
package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.FileHistory;
import com.tornetia.diffengine.api.ForkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher
{
	
	// NOTE: "collecting" and "matching" are both of this.digestSize
	
	// private members
	private FileHistory history;
	/**
	 * Bytes of a trailing partial block already fed to the digest; -1 while invalid, and any value
	 * above 0 makes update() refuse more input.
	 */
	private int remain;
	private int slot;
	private int blockSize;
	private Differences matching;
	private Differences collecting;
	private MessageDigest digest;


	// accessors
	public int blockSize() { return blockSize; }
	
	
	// methods
	/**	create a Hasher that is invalid. */
	public Hasher(FileHistory history) { this.history = history; invalid(); }
	
	/**	destroy the state at blockSize, remain, and slot */
	public void invalid() { 
			matching = null; // in case they pass it back in
			slot = remain = -1; blockSize = -21;
		}

	/**	@throws IOException instead of a runtime exception. */
	protected MessageDigest newDigest() throws IOException
	{
		// A missing algorithm is rethrown as an IOException carrying its message, so callers
		// handle a single exception type.
		try { return history.newDigest(true); }
		catch (NoSuchAlgorithmException x) 
			{ throw new IOException("Can't make digest: " + x.getMessage()); }
	}
	
	public void reset(ForkInfo fork, Differences store, Differences compare) throws IOException
		{
			digest = newDigest(); digest.reset();
			if (store == null) store = history.newDifferences(digest, fork.blocks(), true); 
			if (compare == null) compare = new UnmatchedDifferences(store);
			collecting = store; matching = compare; blockSize = fork.blockSize(); 
			slot = remain = 0;
		}
	
	
	public boolean hashStream(InputStream in, int stopSlot, int iterations)
			throws IOException
		{
			try
				{
					byte[] bytes = new byte[ iterations * blockSize() ];
					
					int got;
					// Returns false as soon as the store holds stopSlot entries; the finally
					// clause closes the stream on every path.
					while ( 0 <= (got = in.read(bytes)) )
						if ( stopSlot <= update(bytes, 0, got) ) return false;
					return true; // end of stream reached
				}
			finally { in.close(); } 
		}
	
	
	public int update(byte[] b, int offset, int length) throws IOException
	{
		if (this.remain < 0) throw new IOException("Finished");
		if (this.remain > 0) throw new IOException("Misaligned: " + remain );

		// With blockSize 4096 and length 10000, two whole blocks become slots and the last 1808
		// bytes stay in the digest as remain.
		for (; length >= blockSize; offset += blockSize, length -= blockSize)
			{
			digest.update(b, offset, blockSize); put();
	}
		if (length > 0) 
    {
      digest.update(b, offset, length);
	    remain = length;
	  }

	return collecting.size();		
}


private void put()
{
  byte[] bytes = digest.digest();
  // digest() also resets the digest for the next block; the slot advances whether or not the hash
  // was stored.
  if ( !matching.matches(slot, bytes) ) collecting.put(slot, bytes);
 slot++;
}


public Differences finish()
{
  // A nonzero remain means the last block was short, so its pending bytes become one more slot.
  if (remain > 0) put();
  invalid();
  return collecting;
}


public Differences collecting() { return collecting; }


}
