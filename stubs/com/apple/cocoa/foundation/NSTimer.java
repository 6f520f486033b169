// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

/** Fires its selector, with itself as argument when the method takes one, on the thread of the run loop it was added to. */
public class NSTimer extends NSObject {
	private final double interval;
	private final Object target;
	private final NSSelector selector;
	private final Object userInfo;
	private final boolean repeats;
	private volatile boolean valid = true;

	public NSTimer(double interval, Object target, NSSelector selector, Object userInfo, boolean repeats) {
		this.interval = interval;
		this.target = target;
		this.selector = selector;
		this.userInfo = userInfo;
		this.repeats = repeats;
	}

	public void invalidate() {
		valid = false;
	}

	public boolean isValid() {
		return valid;
	}

	public Object userInfo() {
		return userInfo;
	}

	long intervalMillis() {
		return Math.max(1, Math.round(interval * 1000));
	}

	void fire(NSRunLoop loop) {
		if (!valid) {
			return;
		}
		if (repeats) {
			loop.schedule(this, System.currentTimeMillis() + intervalMillis());
		} else {
			valid = false;
		}
		try {
			boolean takesTimer = NSSelector.findMethod(target.getClass(), selector.name(), 1) != null;
			selector.invoke(target, takesTimer ? new Object[] { this } : new Object[0]);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw NSSelector.unchecked(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
