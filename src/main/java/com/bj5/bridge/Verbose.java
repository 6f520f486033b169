package com.bj5.bridge;

/**
 * Implements a Verbose log abstraction that can be used as a super class for other classes.
 */
public class Verbose {

	protected boolean verbose;

	/** Protected constructor so we don't get any orphan instances. */
	protected Verbose(boolean initialState) {
		// Subclasses choose whether logging starts switched on.
		verbose = initialState;
	}

	/* Sets the verbose logging state. */
	public void setVerbose(boolean turnOn) {
		verbose = turnOn;
	}


	/* For conditionally logging a string, based on the current verbose state. */
	public void log(String msg) {
		// Messages are dropped while verbose is off. explain always goes through regardless.
		if (verbose) {
			CoreBridge.log(msg);
		}
	}

	/**
	 *    Passes the cause and message on to the bridge's explain method.
	 */
	public void explain(Throwable cause, String devResponse) {
		CoreBridge.bridge().explain(cause, devResponse);
	}
}
