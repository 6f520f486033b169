// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public class NSTextView extends NSText {
	protected final NSTextContainer textContainer = new NSTextContainer();

	public NSTextView() {
	}

	public NSTextContainer textContainer() {
		return textContainer;
	}

	public NSTextStorage textStorage() {
		return textStorage;
	}

	public boolean acceptsFirstResponder() {
		return selectable;
	}
}
