package com.bj5.bridge;

import com.bj5.core.Conversions;

/**
 * Utility for accessing some useful environment / property indicator constants.
 * <p>
 * Environment variable names are looked up with the bjx_ prefix.
 */
public class EnvUtil {

	public static String identify(Object object) {
		// For example, "java.lang.Object@1b6d3586". A null argument throws.
		return object.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(object));
	}

	/** Prefix applied to environment variable names. */
	private static String ENV_PREFIX = "bjx_";

	/**
	 * Determines the result of <tt>envValue(String)</tt> on a bjx type
	 * name, and returns a decoded boolean. If there's no such
	 * environment variable, then the return is decoded from null.
	 */
	public static boolean envBoolean(String lookFor) {
		// The name gets the bjx_ prefix, so envBoolean("debug") reads bjx_debug. An unset variable
		// gives false.
		return booleanValue(envValue(lookFor));
	}

	/**
	 * Decodes a boolean from the passed string, defaulting to false.
	 */
	public static boolean booleanValue(String value) {
		return Conversions.decodeBooleanValue(value, false);
	}

	/** Obtains an env value by appending that passed to a standard bridge prefix */
	public static String envValue(String lookFor) {
		String use = ENV_PREFIX + lookFor;
		return System.getenv(use);
	}

	/** Obtains a property value essentially by no changes. */
	public static String propValue(String lookFor) {
		return System.getProperty(lookFor);
	}


	/**
	 * Looks for an environment variable appended to the bridge prefix, then a property
	 * of the same key, else returns the fallback.
	 * So called because the env is checked first.
	 */
	public static String envOrProp(String key, String fallback) {
		// The environment lookup uses the prefixed name, but the property lookup uses the bare
		// key. With key "x", bjx_x is checked first and then the property x.
		String lookFor = envValue(key);
		if (lookFor != null) {
			return lookFor;
		}
		lookFor = propValue(key);
		if (lookFor != null) {
			return lookFor;
		}
		return fallback;
	}

	/**
	 * Looks for a property then an environment variable appended to the bridge prefix,
	 * both with the same key, else returns the fallback.
	 */
	public static String propOrEnv(String key, String fallback) {
		// This is the reverse order of envOrProp: the bare property first, then the prefixed
		// environment variable.
		String lookFor = propValue(key);
		if (lookFor != null) {
			return lookFor;
		}

		lookFor = envValue(key);
		if (lookFor != null) {
			return lookFor;
		}
		return fallback;
	}

}
