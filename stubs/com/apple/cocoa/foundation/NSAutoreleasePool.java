// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

/** Nothing to release in plain Java: push hands out a level, pop takes it back. */
public class NSAutoreleasePool {
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	public static int push() {
		return ++depth.get()[0];
	}

	public static void pop(int level) {
		depth.get()[0] = level - 1;
	}
}
