package com.bj5.core;

/*** An Exception subclass that also records whether the error was so serious it should be logged. ***/
public class BJExplainableException extends Exception {

	private static final long serialVersionUID = 1L;
	
	protected final boolean loggable;

// == Constructors == //
	
	/*** Builds a non-loggable exception. ***/
	public BJExplainableException(String pReason) {
		// Passing false keeps the single-argument form non-loggable.
		this(pReason,false);		
	}
	
	public BJExplainableException(String pReason, boolean pShouldLog) {	super(pReason); loggable = pShouldLog; }
	
// == Accessors == //
	
	public boolean loggable() { return loggable; }
	
	@Override
	public String getMessage() {
		final String mDetail = detailMessage();
		return (mDetail != null) ?mDetail: getClass().getName();
	}
	
	/**
	 * Returns the message as given to the constructor, bypassing the getMessage override, so it
	 * may be null.
	 */
	final protected String detailMessage() {
		return super.getMessage();
	}

}
