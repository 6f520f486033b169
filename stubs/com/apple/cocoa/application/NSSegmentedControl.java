// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.HashSet;

public class NSSegmentedControl extends NSControl {
	protected final HashSet<Integer> selectedSegments = new HashSet<Integer>();

	public NSSegmentedControl() {
	}

	public boolean isSelected(int segment) {
		return selectedSegments.contains(segment);
	}

	public void setSelected(boolean flag, int segment) {
		if (flag) {
			selectedSegments.add(segment);
		} else {
			selectedSegments.remove(segment);
		}
	}
}
