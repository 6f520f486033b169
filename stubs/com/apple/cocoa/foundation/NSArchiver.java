// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NibResourceLoader;

/**
 * Archives an object graph as a copy of it: the views and cells under the root are copied, with their subview
 * lists; a reference to a view outside the root (its superview) and to a window is left out; any other value is
 * kept as it is. NSUnarchiver makes a new copy from the archive each time.
 */
public class NSArchiver {
	public static NSData archivedDataWithRootObject(Object root) {
		return new Archive(copyOf(root, new IdentityHashMap<Object, Object>()));
	}

	static final class Archive extends NSData {
		final Object root;

		Archive(Object root) {
			super(new byte[0]);
			this.root = root;
		}
	}

	static Object copyOf(Object object, IdentityHashMap<Object, Object> copies) {
		if (!(object instanceof NSView || object instanceof NSCell)) {
			return object;
		}
		Object copy = copies.get(object);
		if (copy != null) {
			return copy;
		}
		try {
			copy = NibResourceLoader.make(object.getClass());
			copies.put(object, copy);
			for (Class<?> c = object.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					f.setAccessible(true);
					Object value = f.get(object);
					if (value instanceof NSWindow || f.getName().equals("superview")) {
						value = copies.get(value);
					} else if (value instanceof ArrayList) {
						List<Object> list = new ArrayList<Object>();
						for (Object o : (ArrayList<?>) value) {
							list.add(copyOf(o, copies));
						}
						value = list;
					} else {
						value = copyOf(value, copies);
					}
					f.set(copy, value);
				}
			}
			return copy;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("archiving " + object.getClass().getName() + ": " + e, e);
		}
	}
}
