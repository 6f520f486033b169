package com.tornetia.diffengine.api;

/**
	ForkInfo is part of the normal content of a FileSummary.
	It contains some basic descriptors, as well as the
	Differences from which it was built.
*/
public class ForkInfo
{
	private final long length;
	private final int blockSize;
	private final int blocks;
	private int diffCount;
	private Differences differences;

	public ForkInfo( long length)
	{
		// A diffCount of -1 is clamped to blocks(), so every block counts as differing.
		this( length, 0, -1);
	}

	public ForkInfo( long length, int blockSize, int diffCount)
	{
		// Using 4K cluster size default if not specified or bad.
		if (blockSize <= 0)  blockSize = 4096;

		this.length = length;
		this.blockSize = blockSize;

		// Compute normal blocks, counting a partial block as full.
		this.blocks = (int)((length +blockSize -1L) /blockSize);

		// Must follow the blocks computation, since setDiffCount() clamps against blocks(). For
		// example, a length of 10000 at 4096 gives (10000+4095)/4096 = 3 blocks.
		setDiffCount( diffCount);
	}

	public String toString()
	{
		return ("" +length() +" bytes, in " +blocks() +" blocks of " +blockSize() +" bytes");
	}

	public ForkInfo dup()
	{
		// Copies only the descriptors; the Differences are not carried over, but their size
		// survives as diffCount.
		return new ForkInfo( length(), blockSize(), diffCount());
	}

	public long length()
	{
		return length;
	}

	public int blockSize()
	{
		return blockSize;
	}

	/**
		Return the number of normal cluster blocks.
	*/
	public int blocks()
	{
		return blocks;
	}

	public int diffCount()
	{
		// Once Differences are attached, their size overrides the stored count.
		if (differences != null)  return differences.size();

		return diffCount;
	}

	public void setDiffCount( int diffs)
	{
		// A negative or too-large count means every block differs.
		if (diffs < 0 || diffs > blocks())  diffs = blocks();

		diffCount = diffs;
	}

	public Differences getDifferences()
	{
		return differences;
	}

	public void setDifferences( Differences diffs)
	{
		differences = diffs;
	}

}
