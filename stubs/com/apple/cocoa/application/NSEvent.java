// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;

public class NSEvent extends NSObject {
	public static final int AlternateKeyMask = 1 << 19;

	protected int modifierFlags;
	protected int clickCount = 1;
	protected NSPoint locationInWindow = new NSPoint(0, 0);

	public NSEvent() {
	}

	public int modifierFlags() {
		return modifierFlags;
	}

	public int clickCount() {
		return clickCount;
	}

	public NSPoint locationInWindow() {
		return locationInWindow;
	}
}
