package com.tornetia.diffengine.base;

import com.tornetia.diffengine.api.Differences;

/** Differences in which every slot differs: nothing matches and nothing can be stored. */
public class UnmatchedDifferences
	extends Differences
{

	/**	same slot count and digest size as the given Differences instance. */
	public UnmatchedDifferences(Differences extend)
	{
		super(extend.slots(), extend.digestSize());
	}
	
	public UnmatchedDifferences(int slots, int digestSize)
	{
		super(slots, digestSize);
	}
	
	
	/**
	 * Every slot counts as a difference.
	 */
	public int size() { return slots(); }
	
	public boolean differsAt(int slot) { return true; }
	
	public int first() { return 0; }
	
	public int after(int slot) {
		return ( slot+1 < slots() ) ? ++slot : -1;
	}
	
	/**
	 * Never matches, so a Hasher comparing against this stores every block digest.
	 */
	public boolean matches(int slotno, byte[] hash) { return false; }
	
	public boolean canPut() { return false; }
	
	/**
	 * Throws instead of ignoring, so any put() fails loudly.
	 */
	public void put(int slotno, byte[] ignorehash) {
		//	could also just return, but want to know if used improperly
		throw new IllegalArgumentException("Immutable: can't put()");
	}
	
	public int get(int slotno, byte[] tobuffer, int boffset) {
		return 0;
	}
	

}
