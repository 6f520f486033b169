// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public class NSLevelIndicator extends NSControl {
	protected double minValue;
	protected double maxValue;
	protected double warningValue;
	protected double criticalValue;

	public NSLevelIndicator() {
	}

	public double criticalValue() {
		return criticalValue;
	}

	public double maxValue() {
		return maxValue;
	}
}
