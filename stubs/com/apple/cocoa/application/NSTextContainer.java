// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSize;

public class NSTextContainer extends NSObject {
	protected NSSize containerSize = new NSSize(1.0e7f, 1.0e7f);
	protected boolean widthTracksTextView = true;
	protected boolean heightTracksTextView;

	public NSTextContainer() {
	}

	public NSSize containerSize() {
		return containerSize;
	}

	public void setContainerSize(NSSize size) {
		containerSize = size;
	}

	public void setWidthTracksTextView(boolean flag) {
		widthTracksTextView = flag;
	}

	public void setHeightTracksTextView(boolean flag) {
		heightTracksTextView = flag;
	}
}
