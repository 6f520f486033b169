// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public interface NSDraggingInfo {
	public static final int DragOperationNone = 0;
	public static final int DragOperationCopy = 1;

	public NSPasteboard draggingPasteboard();

	public Object draggingSource();
}
