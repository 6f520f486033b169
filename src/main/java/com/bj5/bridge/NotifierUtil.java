package com.bj5.bridge;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Utility for helping with Notifier selectors.
 * <p>
 * This is used by the custom Notifiers for selector targeting.
 * The <tt>Notifier</tt> interface is all that most users should need.
 */
public class NotifierUtil {

	// ::::::: Targetable Method Utils :::::::

	/**
	 * Generates a string containing the available
	 * methods that can be targeted.
	 */
	public static String targetableMethods(Object o, String methodName) {
		// A null list means the class is not public. Passing a null object throws.
		StringBuilder res = new StringBuilder();
		List<Method> list = listTargetableMethods(o, methodName);
		if ((list == null) || (list.size() == 0)) {
			res.append("\n   NO TARGETABLE METHOD: " + methodName + " #####");
			res.append("\n   target Class: " + o.getClass() + " #####");
		} else {
			// iterate through the list and append what we got
			for (Method mm : list) {
				String precursor = "  ";
				// Methods marked "+" take a reference-type parameter. Methods with a primitive
				// parameter, such as int, get plain spaces.
				if (isTargetableMethod(mm)) {
					precursor = "+ ";
				}
				res.append("\n " + precursor + mm);
			}
		}
		return res.toString();
	}

	private static final Class<?> archetypeClass = (new Object()).getClass();

	/**
	 * @param mm the method to check.
	 * <tt>mm</tt> must be a single-parameter method with an
	 * argument that is some kind of extension of <tt>Object</tt>.
	 * @return true if the <tt>Method</tt> is a
	 * target-able method for <tt>Notifier</tt>.
	 */
	private static boolean isTargetableMethod(Method mm) {
		Class<?>[] paramTypes = mm.getParameterTypes();
		if (paramTypes.length == 1) {
			// Object accepts every reference and array type but no primitive type.
			boolean ismthd = archetypeClass.isAssignableFrom(paramTypes[0]);
			return ismthd;
		}
		return false;
	}

	/**
	 * Returns the first targetable method. Such a thing must be
	 * a target-able method for <tt>Notifier</tt>, as defined
	 * by <tt>isTargetableMethod(Method)</tt>.
	 */
	public static Method getBestTargetableMethod(List<Method> methods) {
		// Returns the first match in list order. getDeclaredMethods has no fixed order, so the
		// choice among overloads can vary.
		if ((methods == null) || (methods.size() == 0)) {
			return null;
		}
		for (Method mm : methods) {
			if (isTargetableMethod(mm)) {
				return mm;
			}
		}
		return null;
	}


	/**
	 * Returns a list (possibly empty) of targetable methods that are available
	 * for use by this <tt>Notifier</tt>.
	 */
	public static List<Method> listOfTargetableMethods(Object o, String methodName) {
		// Raises an Error instead of handing back null, so callers never get a null list.
		List<Method> list = listTargetableMethods(o, methodName);
		// A null list means the object's class is not public.
		if (list == null)
			throw new Error("Can't reflectively target a non-public class: " +
					o.getClass() + ", methodName: " + methodName);
		return list;
	}

	/**
	 * Fetches target selectors into a list.
	 * <p>A target is currently qualified to be a Public method, with the name of
	 * <tt>methodName</tt>, that takes a single argument.
	 *
	 * @return a list (possibly empty) containing matching method entries,
	 * or null if the Object's class is not a public class (and thus can't
	 * be reflectively targeted by <tt>Method</tt>).
	 */
	private static List<Method> listTargetableMethods(Object o, String methodName) {
		List<Method> list = new ArrayList<Method>();

		// List the methods declared by the Object's own class (not inherited ones).
		Class<?> klass = o.getClass();

		// The object's class must be public
		int objModifiers = klass.getModifiers();
		// A non-public class, including a non-public nested class, cannot be targeted at all.
		if (!Modifier.isPublic(objModifiers)) {
			return null;
		}

		// Only methods declared on the object's own class are found. Inherited public methods are
		// not.
		Method[] methods = klass.getDeclaredMethods();

		for (int i = 0; i < methods.length; i++) {

			Method meth = methods[i];

			// Look for the matching method name FIRST
			boolean methodMatch = meth.getName().equals(methodName);
			if (methodMatch) {
				// Look for this Public modifier SECOND
				int modifiers = meth.getModifiers();
				boolean javaPublic = Modifier.isPublic(modifiers);
				if (javaPublic) {
					// look for a single arg last
					Class<?>[] parmTypes = meth.getParameterTypes();
					if (parmTypes.length == 1) {
						list.add(meth);
					}
				}
			}
		}
		return list;
	}


	/**
	 * Builds a Notice from the notice name, object, extra value and extra key.
	 * The puid is appended to a non-null object.
	 * <p>
	 * If the extra value is a Map and the extra key is empty, the map's
	 * entries become the Notice's extras; otherwise the key and value
	 * are passed through as a single extra.
	 */
	public static Notice buildNotice(String notice, String objOrKey, Object xValue, String xKey, int puid) {

		String theOTarget = objOrKey;
		if (objOrKey != null) {
			// The puid is appended as text. For example, "sync" with puid 42 gives "sync42". A
			// null stays null.
			theOTarget = theOTarget + puid;
		}

		// Only an empty key, not a null one, selects the map path. A map passed with a null key
		// ends up with no extras.
		if ((xValue instanceof Map) && ("".equals(xKey))) {
			Map<String, ?> xMap = (Map<String, ?>) xValue;
			return new Notice(notice, theOTarget, xMap);
		}

		// so we might have a null xKey, or a non-empty xKey. but the
		// xValue might not be a Map though. it can be any object.
		return new Notice(notice, theOTarget, xKey, xValue);
	}
}
