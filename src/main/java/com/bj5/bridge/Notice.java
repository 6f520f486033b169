package com.bj5.bridge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A notification object, either created by or a go-between the NSNotification and the
 * Java class notification. There's a name and an associated object.
 */
public class Notice {

	protected final String name;

	protected final Object object;

	/**
	 * Null means there are no extras. extras(), extraValueForKey and toString all depend on this.
	 */
	private Map<String, ?> xMap;

	/**
	 * Apply a name and an associated object.
	 */
	public Notice(String envName, Object claimed) {
		super();
		name = envName;
		object = claimed;
	}

	/**
	 * This form adds 0..1 extras. You can pass a key and value for one additional
	 * secondary piece of information, such as another key name. If either the key
	 * or the value is null, no extra is kept.
	 */
	public Notice(String envName, Object claimed, String key, Object xtra) {
		this(envName, claimed);
		// Holds at most one extra, in an immutable map.
		xMap = mapOne(key, xtra);
	}

	/**
	 * Add whatever is in a map as extra additional key-value info.
	 */
	public Notice(String envName, Object claimed, Map<String, ?> xtras) {
		this(envName, claimed);
		// The caller's map is copied, so later changes to it do not reach the notice.
		xMap = mapCopy(xtras);
	}

	/**
	 * Builds a Map<String,?> from the two items, returning null if either is null.
	 */
	private Map<String, ?> mapOne(String key, Object xtra) {
		if ((key == null) || (xtra == null)) {
			return null;
		}
		return Collections.singletonMap(key, xtra);
	}

	/**
	 * Returns a HashMap copy of the given map.
	 * <p>
	 * Returns null if the map is null or empty, or if copying it fails.
	 */
	private Map<String, ?> mapCopy(Map<String, ?> xtras) {
		if (xtras == null) {
			return null;
		}
		// An empty map is stored as null, so extras() reports 0 either way.
		if (xtras.size() == 0) {
			return null;
		}
		try {
			Map<String, Object> repayable = new HashMap<String, Object>(xtras);
			return repayable;
		} catch (Exception ex) {
			// If the copy fails, the failure is reported and the notice keeps no extras.
			CoreBridge.bridge().explain(ex, "Failed mapCopy in Notice");
			return null;
		}
	}

	/**
	 * Get the notice name.
	 */
	public String name() {
		return name;
	}

	/**
	 * Get the object associated with the notification.
	 */
	public Object object() {
		return object;
	}

	/**
	 * Returns a single string form of the notice.
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("name: ").append(name());
		res.append(", object: ").append(object());
		// A count above zero guarantees xMap is not null.
		if (extras() > 0) {
			res.append(" ").append(xMap.toString());
		}
		return res.toString();
	}


	/**
	 * Returns the number of extra values. Typically the return is zero.
	 */
	public int extras() {
		if (xMap == null) {
			return 0;
		}
		return xMap.size();
	}

	/**
	 * Obtain the extra value for the key, or null if there is none.
	 */
	public Object extraValueForKey(String key) {
		if (xMap == null || key == null) {
			return null;
		}
		return xMap.get(key);
	}
}
