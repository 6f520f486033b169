// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;

/**
 * Nib loading in its plainest form: the nib named N is the class-path resource nibs/N.nib.txt, lines of
 * <pre>
 * # comment
 * obj &lt;id&gt; &lt;class&gt;              an object the nib makes (a short name is a Cocoa class)
 * &lt;id&gt;.&lt;key&gt; = &lt;value&gt;           calls setKey(value) if the object has it, else sets the field key
 * &lt;id&gt;.&lt;keys&gt; += &lt;value&gt;         calls addKey(value) if the object has it, else adds to the list field keys
 * &lt;id&gt;.&lt;key&gt; = nil               keeps the field key empty: no plain view fills it
 * </pre>
 * where the id File's Owner is the owner, NSApp the shared application, and a value is an id or "text" (converted to the field's type:
 * number, YES/NO, selector name, or "x y width height" for a rectangle). After the lines, every null field
 * of a Cocoa AppKit type in the owner and the objects made (in the program's own classes) gets a plain
 * object of that type, and awakeFromNib is called on each object made, then on the owner.
 */
public final class NibResourceLoader {
	static final String OWNER = "File's Owner";
	static final String APP = "NSApp";

	private NibResourceLoader() {
	}

	static boolean load(String nibName, Object owner) {
		String resource = "nibs/" + nibName + ".nib.txt";
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = (cl != null ? cl : NibResourceLoader.class.getClassLoader()).getResourceAsStream(resource);
		if (in == null) {
			NSSystem.log("Could not load nib " + nibName + ": no resource " + resource);
			return false;
		}
		List<String> lines = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				lines.add(line.trim());
			}
		} catch (IOException e) {
			throw new IllegalStateException(resource + ": " + e, e);
		}
		LinkedHashMap<String, Object> objects = new LinkedHashMap<String, Object>();
		java.util.Set<String> nils = new java.util.HashSet<String>();
		objects.put(OWNER, owner);
		objects.put(APP, NSApplication.sharedApplication());
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.startsWith("obj ")) {
				String[] p = line.substring(4).trim().split("\\s+");
				if (p.length != 2 || objects.containsKey(p[0])) {
					throw new IllegalStateException(resource + ":" + (i + 1) + ": bad or repeated object: " + line);
				}
				objects.put(p[0], make(classNamed(p[1], resource, i)));
			}
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("obj ")) {
				continue;
			}
			try {
				if (line.endsWith(" = nil")) {
					nils.add(line.substring(line.lastIndexOf('.', line.length() - 6) + 1, line.length() - 6).trim());
				} else {
					assign(line, objects);
				}
			} catch (ReflectiveOperationException | RuntimeException e) {
				throw new IllegalStateException(resource + ":" + (i + 1) + ": " + line + ": " + e, e);
			}
		}
		for (Object o : objects.values()) {
			fillPlainViews(o, nils);
		}
		objects.remove(OWNER);
		objects.remove(APP);
		for (Object o : objects.values()) {
			NSSelector.invokeIfImplemented(o, "awakeFromNib");
		}
		NSSelector.invokeIfImplemented(owner, "awakeFromNib");
		return true;
	}

	private static Class<?> classNamed(String name, String resource, int line) {
		String[] tries = name.indexOf('.') >= 0 ? new String[] { name }
				: new String[] { "com.apple.cocoa.application." + name, "com.apple.cocoa.foundation." + name };
		for (String n : tries) {
			try {
				return Class.forName(n);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new IllegalStateException(resource + ":" + (line + 1) + ": no class " + name);
	}

	/** A new object by the no-argument constructor, or else the NSRect one, whatever their access. */
	public static Object make(Class<?> type) {
		try {
			Constructor<?> c;
			try {
				c = type.getDeclaredConstructor();
				c.setAccessible(true);
				return c.newInstance();
			} catch (NoSuchMethodException e) {
				c = type.getDeclaredConstructor(NSRect.class);
				c.setAccessible(true);
				return c.newInstance(new NSRect(0, 0, 0, 0));
			}
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new IllegalStateException("making " + type.getName() + ": " + e.getCause(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("making " + type.getName() + ": " + e, e);
		}
	}

	private static void assign(String line, LinkedHashMap<String, Object> objects) throws ReflectiveOperationException {
		boolean add = line.contains(" += ");
		int eq = add ? line.indexOf(" += ") : line.indexOf(" = ");
		if (eq < 0) {
			throw new IllegalArgumentException("not obj, = or +=");
		}
		String left = line.substring(0, eq).trim();
		String right = line.substring(eq + (add ? 4 : 3)).trim();
		int dot = left.lastIndexOf('.');
		Object target = objects.get(left.substring(0, Math.max(dot, 0)));
		if (target == null) {
			throw new IllegalArgumentException("no object " + left.substring(0, Math.max(dot, 0)));
		}
		String name = left.substring(dot + 1);
		String word = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method m = oneArgumentMethod(target.getClass(), add ? "add" + word.replaceAll("s$", "") : "set" + word);
		if (m != null) {
			m.invoke(target, value(right, m.getParameterTypes()[0], objects));
			return;
		}
		Field f = field(target.getClass(), name);
		if (add) {
			Object list = f.get(target);
			Object value = value(right, Object.class, objects);
			if (list instanceof NSMutableArray) {
				((NSMutableArray) list).addObject(value);
			} else {
				((List<Object>) list).add(value);
			}
		} else {
			f.set(target, value(right, f.getType(), objects));
		}
	}

	private static Method oneArgumentMethod(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == 1) {
					m.setAccessible(true);
					return m;
				}
			}
		}
		return null;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	private static Object value(String text, Class<?> type, LinkedHashMap<String, Object> objects) {
		if (!(text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2)) {
			if (!objects.containsKey(text)) {
				throw new IllegalArgumentException("no object " + text);
			}
			return objects.get(text);
		}
		String s = text.substring(1, text.length() - 1).replace("\\n", "\n").replace("\\\"", "\"");
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s.trim());
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(s.trim());
		}
		if (type == float.class || type == Float.class) {
			return Float.valueOf(s.trim());
		}
		if (type == double.class || type == Double.class) {
			return Double.valueOf(s.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true");
		}
		if (type == NSSelector.class) {
			return new NSSelector(s, null);
		}
		if (type == NSRect.class) {
			String[] p = s.trim().split("\\s+");
			return new NSRect(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
		}
		return s;
	}

	/** Gives each null field of an AppKit type, in the program's own classes, a plain object of that type. */
	private static void fillPlainViews(Object o, java.util.Set<String> nils) {
		for (Class<?> c = o.getClass(); c != null && !c.getName().startsWith("com.apple.cocoa."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Class<?> t = f.getType();
				if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || t.isInterface()
						|| Modifier.isAbstract(t.getModifiers()) || t.getPackage() == null
						|| !t.getPackage().getName().equals("com.apple.cocoa.application")
						|| t == NSApplication.class || t == NSWorkspace.class || t == NSWindowController.class
						|| t == NSModalSession.class || nils.contains(f.getName())) {
					continue;
				}
				try {
					f.setAccessible(true);
					if (f.get(o) == null) {
						f.set(o, make(t));
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
