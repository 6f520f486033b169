package com.bj5.ib.setup;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextField;

//  Useful to filter the characters that may be keyed into a text field.

class TextFilteringDelegate extends TextFieldDelegate {
	private TextFilter[] filters;
	private boolean isBeeping = false;
	/**
	 * The filters are applied in the given order. Does not beep when text is changed.
	 */
	TextFilteringDelegate(TextFilter[] fx) {
		this(fx, false);
	}
	/**
	 * The filters are applied in the given order. 
	 * @param fx 
	 * 			array of text filters to apply
	 * @param isB
	 * 			sets the beep policy for when the text is changed
	 */
	TextFilteringDelegate(TextFilter[] fx, boolean isB) {
		super();
		filters = fx;
		isBeeping = isB;
	}
	/**
	 * Each filter gets the previous filter's output; the field is rewritten, and possibly beeps,
	 * only when the text actually changed.
	 */
	protected void theTextDidChange(NSTextField o_Txt) throws Exception {
		String origStr, newStr;
		origStr = o_Txt.stringValue();
		newStr = origStr;
		for (int k = 0; k < filters.length; ++k) {
			newStr = filters[k].filter(newStr);
			// A null result stops the chain and leaves the field untouched.
			if (newStr == null) {
				break;
			}
		}
		// filters return the same instance when nothing was removed
		if (newStr != null && newStr != origStr) {
			o_Txt.setStringValue(newStr);
			if (isBeeping) {
				NSApplication.beep();
			}
		}
	}
}
