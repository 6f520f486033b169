package com.tornetia.diffengine.api;

/**
	Differences specifies a fixed-slot mapping of array offsets to
	items that may be present or not present.
	Each present item may have an associated digest; a digest size
	of zero means no digests are kept.
*/
public abstract class Differences
{
	/**
	 * Fixed when constructed; valid offsets are 0 to slots-1.
	 */
	protected final int slots;
	protected final int digestSize;

	protected Differences( int slots, int digestSize)
	{
		this.slots = slots;
		this.digestSize = digestSize;
	}

	@Override
	public String toString()
	{
		// For example "3 of 16, in: BulkDiffsThin".
		return ("" +size() +" of " +slots() +", in: " +className());
	}

	protected String className()
	{
		// Strips the package prefix, keeping the simple class name.
		String nommer = getClass().getName();

		int dot = nommer.lastIndexOf( ".");
		return ((dot < 0) ? nommer : nommer.substring( dot+1));
	}


	/**
	Return the count of available slots in this object.
	*/
	public int slots()
	{
		return slots;
	}

	/**
		Return the size of the digests in this object.
		Zero size indicates that this object does not
		maintain any digests.
	*/
	public int digestSize()
	{
		return digestSize;
	}

	/**
		Return whether this object maintains digests.
	*/
	public boolean isFat()
	{
		return (digestSize() != 0);
	}

	/**
		Return the offsets of all held differences, in iteration order.
	*/
	public int[] occupied()
	{
		// first() is called even when size() is 0, and after() is called once more past the last
		// held offset with its result discarded, so both must tolerate that. size() must equal the
		// number of offsets the iteration yields.
		int[] offsets = new int[ size()];
		int count = 0;
		int offset = first();
		while (count < offsets.length)
		{
			offsets[ count++] = offset;
			offset = after( offset);
		}
		return offsets;
	}

	/**
		Return the count of currently held differences
	*/
	public abstract int size();

	/**
		Return whether this object maintains a difference
		at the given offset.
	*/
	public abstract boolean differsAt( int offset);

	/**
		Sequentially iterate the differences.
		Return the first offset present.
	*/
	public abstract int first();

	/**
		Run an iteration to the next offset present.
	*/
	public abstract int after( int offset);

	/**
		Return whether the difference at offset matches the digest.
	*/
	public abstract boolean matches( int offset, byte[] digest);

	/**
		Are we still OK to add?
	*/
	public abstract boolean canPut();

	/**
		Put a difference at the specified array offset.
	*/
	public abstract void put( int loc, byte[] digest);

	/**
		Fetch the difference at the specified array offset
		into the destination digest array, starting at digBase.
	*/
	public abstract int get( int loc, byte[] digest, int digBase);
}
