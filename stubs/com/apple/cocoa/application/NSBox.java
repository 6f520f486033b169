// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;

public class NSBox extends NSView {
	public static final int NoBorder = 0;
	public static final int LineBorder = 1;
	public static final int BezelBorder = 2;
	public static final int GrooveBorder = 3;
	public static final int NoTitle = 0;
	public static final int AboveTop = 1;
	public static final int AtTop = 2;

	protected int borderType = GrooveBorder;
	protected int titlePosition = AtTop;
	protected String title = "";
	protected NSView contentView;

	public NSBox() {
		setContentView(new NSView());
	}

	public NSBox(NSRect frame) {
		super(frame);
		setContentView(new NSView(new NSRect(0, 0, frame.width(), frame.height())));
	}

	public NSView contentView() {
		return contentView;
	}

	public void setContentView(NSView view) {
		if (contentView != null) {
			contentView.removeFromSuperview();
		}
		contentView = view;
		addSubview(view);
	}

	public void setBorderType(int type) {
		borderType = type;
	}

	public String title() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitlePosition(int position) {
		titlePosition = position;
	}
}
