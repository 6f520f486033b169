/*
 * Base class for nib-loaded objects that hand out one top-level view: the nib fills the
 * mainViewOfNib outlet and getMainViewOfNib returns it. The protected constructor limits creation
 * to subclasses and package code.
 */
package com.obvenex.ui;

import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSObject;

public class OPNibWithView extends NSObject {

	private static final long serialVersionUID = 1L;

	private static final boolean DEVMODE = false;



  	protected OPNibWithView() {
		super();
	}

	public NSView mainViewOfNib;





public void awakeFromNib() {

	if(DEVMODE) {
		System.err.println(" ** MainController awakeFromNib called **. ");
	}

}

public void mainStartButtonPushed() {

}

public NSView getMainViewOfNib() {
	return mainViewOfNib;
}

}
