// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

/** Within this process only: other processes are not reached. */
public class NSDistributedNotificationCenter extends NSNotificationCenter {

	private static final NSDistributedNotificationCenter defaultCenter = new NSDistributedNotificationCenter();

	protected NSDistributedNotificationCenter() {
	}

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	public void addObserver(Object observer, NSSelector selector, String name, Object object, int suspensionBehavior) {
		addObserver(observer, selector, name, object);
	}

	public void postNotification(String name, Object object, NSDictionary userInfo, boolean deliverImmediately) {
		postNotification(name, object, userInfo);
	}
}
