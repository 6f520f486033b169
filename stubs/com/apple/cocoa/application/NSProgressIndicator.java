// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

public class NSProgressIndicator extends NSView {
	protected double doubleValue;
	protected double minValue;
	protected double maxValue = 100;
	protected boolean indeterminate = true;
	protected boolean animating;
	protected boolean displayedWhenStopped = true;
	protected boolean usesThreadedAnimation;

	public NSProgressIndicator() {
	}

	public double doubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(double value) {
		doubleValue = Math.max(minValue, Math.min(maxValue, value));
	}

	public void incrementBy(double delta) {
		setDoubleValue(doubleValue + delta);
	}

	public double minValue() {
		return minValue;
	}

	public void setMinValue(double value) {
		minValue = value;
	}

	public double maxValue() {
		return maxValue;
	}

	public void setMaxValue(double value) {
		maxValue = value;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public void setIndeterminate(boolean flag) {
		indeterminate = flag;
	}

	/**
	 * startAnimation and stopAnimation only set a flag in this stub, while in AppKit they start
	 * and stop the indicator's on-screen animation.
	 */
	public void startAnimation(Object sender) {
		animating = true;
	}

	public void stopAnimation(Object sender) {
		animating = false;
	}

	public void setDisplayedWhenStopped(boolean flag) {
		displayedWhenStopped = flag;
	}

	public void setUsesThreadedAnimation(boolean flag) {
		usesThreadedAnimation = flag;
	}
}
