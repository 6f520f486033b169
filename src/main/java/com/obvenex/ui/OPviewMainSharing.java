/*
 * Cocoa view for the main sharing pane, built from a frame rectangle with one button outlet. Its
 * pshButton action returns at once, and awakeFromNib logs only if the constant DEVMODE is set
 * true.
 */
package com.obvenex.ui;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRect;

public class OPviewMainSharing extends NSView {

	private static final long serialVersionUID = 1L;

	private static final boolean DEVMODE = false;



	public NSButton btnButton;


public OPviewMainSharing(NSRect frameRect) {
	
	super(frameRect);
	
}



public void awakeFromNib() {

	if(DEVMODE) {
		System.err.println(" ** Main Sharing awakeFromNib called **. ");
	}

}


public void pshButton(Object sender) {

	return;

}









}
