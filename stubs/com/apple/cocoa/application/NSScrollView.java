// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

/** Its document view sits in its clip view. */
public class NSScrollView extends NSView {
	protected final NSClipView contentView = new NSClipView();
	protected final NSScroller verticalScroller = new NSScroller();
	protected boolean hasHorizontalScroller;
	protected boolean drawsBackground = true;

	public NSScrollView() {
		addSubview(contentView);
	}

	public NSScrollView(NSRect frame) {
		super(frame);
		addSubview(contentView);
	}

	public NSClipView contentView() {
		return contentView;
	}

	public NSView documentView() {
		return contentView.subviews.isEmpty() ? null : contentView.subviews.get(0);
	}

	public void setDocumentView(NSView view) {
		while (!contentView.subviews.isEmpty()) {
			contentView.subviews.get(0).removeFromSuperview();
		}
		if (view != null) {
			contentView.addSubview(view);
		}
	}

	public NSSize contentSize() {
		return new NSSize(frame.width(), frame.height());
	}

	public NSScroller verticalScroller() {
		return verticalScroller;
	}

	public void setHasHorizontalScroller(boolean flag) {
		hasHorizontalScroller = flag;
	}

	public void setDrawsBackground(boolean flag) {
		drawsBackground = flag;
	}
}
