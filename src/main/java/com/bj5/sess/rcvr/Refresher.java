/*
 * Buffers text for a Cocoa text field so the field is written only when refresh is called. update
 * stores a pending value, and refresh writes it and clears it, so each value is shown once.
 * setText writes straight away and drops anything pending.
 */
package com.bj5.sess.rcvr;

import com.apple.cocoa.application.NSTextField;

class Refresher {

	private NSTextField textField;
	private volatile String text;
	
	/*------------------------------------------------------------------------*
	 * Auxiliary interface
	 *------------------------------------------------------------------------*/
	 
	protected Refresher (NSTextField pCountField) {
		textField = pCountField;
	}
	 
	/*------------------------------------------------------------------------*
	 * Internal to cocoa
	 *------------------------------------------------------------------------*/
	 
	protected synchronized void setText (String pText) {
		if (pText != null) {
			// The pending value is dropped so that a later refresh cannot overwrite this text with
			// an older one.
			text  = null;
			if (textField != null) {
				textField.setStringValue(pText);
				textField.display();
			}
		}
	}

	protected synchronized void update (String pText) {
		if (pText != null)
			text  = pText;
	}
	
	protected synchronized void refresh () {
		// The helper always returns null, so the pending text is consumed even when there is no
		// field.
		text  = refresh(textField,text);
	}

	protected String refresh (NSTextField pTextField, String pStr) {
		if (pTextField != null) {
			if (pStr != null)
				pTextField.setStringValue(pStr);
		}
		
		return null;
	}
	
	/*------------------------------------------------------------------------*
	 * Internal
	 *------------------------------------------------------------------------*/
	 
	protected String formattedCount (int pCount) {
		// Negative counts are shown as "--".
		if (pCount >= 0)
			return String.valueOf(pCount);
		
		return "--";
	}
}
