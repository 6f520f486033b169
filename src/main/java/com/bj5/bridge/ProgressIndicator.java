package com.bj5.bridge;

/**
 * Interface to basic progress indicators like Cocoa NSProgressIndicator.
 */
public interface ProgressIndicator {

	public boolean isIndeterminate();


	/**
	 * The current value, to be read together with minValue() and maxValue().
	 */
	public double doubleValue();

	public double maxValue();

	public double minValue();


	/**
	 * Redisplay the indicator.
	 */
	public void display();

	/**
	 * Increment the current value by the given delta.
	 */
	public void incrementBy(double delta);

	/**
	 * Set the current value.
	 */
	public void setDoubleValue(double dval);


	/**
	 * Together with setMaxValue, this sets the range that setDoubleValue and incrementBy move
	 * within.
	 */
	public void setMinValue(double dval);

	public void setMaxValue(double dval);


	/**
	 * Set whether the indicator is indeterminate.
	 */
	public void setIndeterminate(boolean flag);


	/**
	 * Set whether the indicator animates on a separate thread.
	 */
	public void setUsesThreadedAnimation(boolean flag);


	// ::::: Start/stop animation

	public void startAnimation(Object sender);

	public void stopAnimation(Object sender);

}
