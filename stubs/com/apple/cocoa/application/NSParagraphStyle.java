// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSParagraphStyle extends NSObject {
	public static final int LineBreakByWordWrapping = 0;
	public static final int LineBreakByCharWrapping = 1;
	public static final int LineBreakByClipping = 2;

	protected float headIndent;
	protected int lineBreakMode = LineBreakByWordWrapping;

	public NSParagraphStyle() {
	}

	public Object mutableClone() {
		NSMutableParagraphStyle copy = new NSMutableParagraphStyle();
		copy.headIndent = headIndent;
		copy.lineBreakMode = lineBreakMode;
		return copy;
	}
}
