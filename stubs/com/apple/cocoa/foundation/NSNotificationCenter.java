// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.ArrayList;

/**
 * Observers match a post by name and an equal object (a null name or object registered matches any). A post made on
 * another thread than the main run loop's (once there is one) is delivered on the main run loop.
 */
public class NSNotificationCenter extends NSObject {
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();

	private static class Observer {
		Object observer;
		NSSelector selector;
		String name;
		Object object;
	}

	private final ArrayList<Observer> observers = new ArrayList<Observer>();

	protected NSNotificationCenter() {
	}

	public static NSNotificationCenter defaultCenter() {
		return defaultCenter;
	}

	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		Observer o = new Observer();
		o.observer = observer;
		o.selector = selector;
		o.name = name;
		o.object = object;
		synchronized (observers) {
			observers.add(o);
		}
	}

	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	public void removeObserver(Object observer, String name, Object object) {
		synchronized (observers) {
			observers.removeIf(o -> o.observer == observer && (name == null || name.equals(o.name))
					&& (object == null || object.equals(o.object)));
		}
	}

	public void postNotification(String name, Object object) {
		postNotification(new NSNotification(name, object, null));
	}

	public void postNotification(String name, Object object, NSDictionary userInfo) {
		postNotification(new NSNotification(name, object, userInfo));
	}

	public void postNotification(NSNotification notification) {
		ArrayList<Observer> targets = new ArrayList<Observer>();
		synchronized (observers) {
			for (Observer o : observers) {
				if ((o.name == null || o.name.equals(notification.name()))
						&& (o.object == null || o.object.equals(notification.object()))) {
					targets.add(o);
				}
			}
		}
		NSRunLoop main = NSRunLoop.mainRunLoop();
		for (Observer o : targets) {
			if (main == null || main.isCurrent()) {
				deliver(o, notification);
			} else {
				main.perform(() -> deliver(o, notification));
			}
		}
	}

	private void deliver(Observer o, NSNotification notification) {
		try {
			o.selector.invoke(o.observer, new Object[] { notification });
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw NSSelector.unchecked(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
