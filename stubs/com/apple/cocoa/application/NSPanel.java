// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public class NSPanel extends NSWindow {
	public static final int OKButton = 1;
	public static final int CancelButton = 0;
	public static final int AlertDefaultReturn = 1;
	public static final int AlertAlternateReturn = 0;
	public static final int AlertOtherReturn = -1;
	public static final int AlertErrorReturn = -2;

	public NSPanel() {
	}
}
