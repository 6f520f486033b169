/*
 * Forwards each ProgressIndicator call to a Cocoa NSProgressIndicator. With a null target, setters
 * and animation calls do nothing and getters return fixed defaults: not indeterminate, value 0,
 * range 0 to 100.
 */
package com.bj5.sess;

import com.apple.cocoa.application.NSProgressIndicator;
import com.bj5.bridge.ProgressIndicator;

public class NSProgressAdapter implements ProgressIndicator {
	private NSProgressIndicator target;

	public NSProgressAdapter(NSProgressIndicator target) {
		this.target = target;
	}

	public void display() {
		if (target != null)
			target.display();
	}

	public boolean isIndeterminate() {
		return target != null ? target.isIndeterminate() : false;
	}

	public double doubleValue() {
		return target != null ? target.doubleValue() : 0.0;
	}

	/**
	 * The default range of 0 to 100 together with a value of 0 makes a missing indicator read as 0
	 * percent complete.
	 */
	public double maxValue() {
		return target != null ? target.maxValue(): 100.0;
	}
	public double minValue() {
		return target != null ? target.minValue(): 0.0;
	}
	public void incrementBy(double delta) {
		if (target != null)
			target.incrementBy(delta);
	}
	public void setDoubleValue(double value) {
		if (target != null)
			target.setDoubleValue(value);
	}
	public void setMinValue(double value) {
		if (target != null)
			target.setMinValue(value);
	}
	public void setMaxValue(double value) {
		if (target != null)
			target.setMaxValue(value);
	}
	public void setIndeterminate(boolean isIndeterminate) {
		if (target != null)
			target.setIndeterminate(isIndeterminate);
	}
	public void setUsesThreadedAnimation(boolean isThreaded) {
		if (target != null)
			target.setUsesThreadedAnimation(isThreaded);
	}
	public void startAnimation(Object sender) {
		if (target != null)
			target.startAnimation(sender);
	}
	public void stopAnimation(Object sender) {
		if (target != null)
			target.stopAnimation(sender);
	}
}
