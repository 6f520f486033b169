package com.tornetia.diffengine.snark.undiff;

import ixmeza.snarkive.Holder;

/**
 * HoldLong
 * Lazy way to gather a long.
 */
public class HoldLong extends Holder {
	public HoldLong() {
		// Sized for exactly the 8 bytes of one long.
		super(8);
		reset();
	}
	
	public long getLong() {
		return (this.getByter().getLongAt(0));
	}
} // end of class HoldLong
