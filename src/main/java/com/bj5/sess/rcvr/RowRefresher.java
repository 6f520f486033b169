/*
 * Extends the buffered text field with a size field. updateValues formats a count and a byte size
 * as pending texts, and refresh writes both to their fields and then clears them.
 */
package com.bj5.sess.rcvr;

import com.apple.cocoa.application.NSTextField;
import com.bj5.util.BJFormatByteCount;

class RowRefresher extends Refresher {

	private BJFormatByteCount formatter = new BJFormatByteCount(true);
	
	private NSTextField sizeField;
	private String sizeText;
		
	/*------------------------------------------------------------------------*
	 * Auxiliary interface
	 *------------------------------------------------------------------------*/
	
	protected RowRefresher
		(NSTextField pCountField, NSTextField pSizeField, NSTextField pDateField) {
		
		super(pCountField);
		sizeField = pSizeField;
	}
	 
	/*------------------------------------------------------------------------*
	 * Internal to cocoa
	 *------------------------------------------------------------------------*/
	 
	protected synchronized void updateValues (int pCount, long pSize, long pDate) {
		// Size is buffered here and the count in the parent, so both reach the screen only on the
		// next refresh.
		sizeText = formattedBytes(pSize);
		update(formattedCount(pCount));
	}
	
	protected synchronized void refresh () {
		super.refresh();
		// The parent refresh writes the count first; the null return then clears the pending size.
		sizeText = refresh(sizeField, sizeText);
	}
	
	/*------------------------------------------------------------------------*
	 * Internal
	 *------------------------------------------------------------------------*/
	
	protected String formattedBytes (long pBytes) {
		return formatter.format(pBytes);
	}
}
