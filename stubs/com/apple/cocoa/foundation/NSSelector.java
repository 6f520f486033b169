// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Finds a method by name and argument count, whatever its access and whatever the Class[] says. */
public class NSSelector {
	private final String name;
	private final Class[] parameterTypes;

	public NSSelector(String name, Class[] parameterTypes) {
		this.name = name;
		this.parameterTypes = parameterTypes;
	}

	public String name() {
		return name;
	}

	public Method methodOnObject(Object target) throws NoSuchMethodException {
		int count = parameterTypes == null ? -1 : parameterTypes.length;
		Method m = findMethod(target.getClass(), name, count);
		if (m == null) {
			throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + count + " arguments");
		}
		return m;
	}

	public Object invoke(Object target, Object[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Method m = findMethod(target.getClass(), name, args.length);
		if (m == null) {
			throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + args.length + " arguments");
		}
		return m.invoke(target, args);
	}

	public Object invoke(Object target, Object arg) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return invoke(target, new Object[] { arg });
	}

	/** First method of the class or its superclasses with this name and count (-1: any count), made accessible. */
	static Method findMethod(Class type, String name, int count) {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && (count < 0 || m.getParameterCount() == count) && !m.isBridge()) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	/** Calls the method if the target has it, for the stand-in's own calls to delegates and data sources. */
	public static Object invokeIfImplemented(Object target, String name, Object... args) {
		if (target == null || findMethod(target.getClass(), name, args.length) == null) {
			return null;
		}
		try {
			return new NSSelector(name, null).invoke(target, args);
		} catch (InvocationTargetException e) {
			throw unchecked(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static RuntimeException unchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new RuntimeException(t);
	}
}
