package com.bj5.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings. A value is looked up in the bundled config (BJConfig.properties beside
 * this class), then in the user overrides (~/Library/Preferences/appName.properties, written by
 * setUserKeyToValue), then in the system properties; the last one found wins. The "config" lookups
 * skip the user overrides, the "user" lookups skip the bundled config.
 */
public class BJConfig {

	private static BJConfig cvConfig = null;
	private static Words cvWords = null;

	public final boolean isTMAware;
	public final int specialVersionID;

	private final Properties ivBundled = new Properties();
	private final Properties ivUser = new Properties();
	private final File ivUserFile;

	public static synchronized BJConfig config() {
		if (cvConfig == null) {
			cvConfig = new BJConfig(null);
		}
		return cvConfig;
	}

	/** pUserFile null means the user file in ~/Library/Preferences named after the app. */
	BJConfig(File pUserFile) {
		try (InputStream lvIn = BJConfig.class.getResourceAsStream("BJConfig.properties")) {
			if (lvIn != null) ivBundled.load(lvIn);
		} catch (IOException e) {
			log("BJConfig could not read its bundled config: " + e);
		}
		if (pUserFile == null) {
			pUserFile = new File(System.getProperty("user.home"),
					"Library/Preferences/" + configStringForKey("bjkAppName", "BJ") + ".properties");
		}
		ivUserFile = pUserFile;
		if (ivUserFile.isFile()) {
			try (InputStream lvIn = new FileInputStream(ivUserFile)) {
				ivUser.load(lvIn);
			} catch (IOException e) {
				log("BJConfig could not read " + ivUserFile + ": " + e);
			}
		}
		isTMAware = Conversions.decodeBooleanValue(configValueForKey("bjkTMAware"), false);
		specialVersionID = numberFor("bjkSpecialVersionId", 0).intValue();
	}

	/*** instance lookups ***/

	/** Bundled config, then system property; "true"/"false" come back as a Boolean, else the text. */
	public Object configValueForKey(String pKey) {
		String lvValue = System.getProperty(pKey, ivBundled.getProperty(pKey));
		if ("true".equalsIgnoreCase(lvValue) || "false".equalsIgnoreCase(lvValue)) return Boolean.valueOf(lvValue);
		return lvValue;
	}

	public String configStringForKey(String pKey, String pDefault) {
		return System.getProperty(pKey, ivBundled.getProperty(pKey, pDefault));
	}

	/** The user override alone, or null. */
	public String userStringForKey(String pKey) {
		return ivUser.getProperty(pKey);
	}

	/** The system property alone. */
	public String propStringForKey(String pKey, String pDefault) {
		return System.getProperty(pKey, pDefault);
	}

	/** Bundled config, then user override, then system property. */
	public String findUserOrConfigString(String pKey, String pDefault) {
		return System.getProperty(pKey, ivUser.getProperty(pKey, ivBundled.getProperty(pKey, pDefault)));
	}

	/** Sets the user override and saves the user file. */
	public synchronized void setUserKeyToValue(String pKey, String pValue) {
		ivUser.setProperty(pKey, pValue);
		ivUserFile.getParentFile().mkdirs();
		try (OutputStream lvOut = new FileOutputStream(ivUserFile)) {
			ivUser.store(lvOut, null);
		} catch (IOException e) {
			log("BJConfig could not save " + ivUserFile + ": " + e);
		}
	}

	public Number numberFor(String pKey, int pDefault) {
		return numberFor(pKey, pDefault, false);
	}

	/** Config value as a number; pQuiet leaves a value that is not a number unlogged. */
	public Number numberFor(String pKey, int pDefault, boolean pQuiet) {
		return toNumber(pKey, configStringForKey(pKey, null), pDefault, pQuiet);
	}

	private static Number toNumber(String pKey, String pValue, int pDefault, boolean pQuiet) {
		if (pValue == null) return Integer.valueOf(pDefault);
		Number lvNum = Conversions.decodeNumberOrString(pValue);
		if (lvNum == null) {
			if (!pQuiet) log("BJConfig: " + pKey + " is not a number: " + pValue);
			return Integer.valueOf(pDefault);
		}
		return lvNum;
	}

	/** The settings are read before the log is set up, so until then lines go to the console. */
	private static void log(String pLine) {
		if (BJLogger.isActive()) BJLogger.addLine(pLine);
		else System.out.println(pLine);
	}

	/*** static lookups ***/

	public static String appName() {
		return getCriticalParam("bjkAppName").toString();
	}

	public static Words words() {
		if (cvWords == null) cvWords = new Words();
		return cvWords;
	}

	/** A value the program can't run without: missing, it throws. */
	public static Object getCriticalParam(String pKey) {
		Object lvValue = config().configValueForKey(pKey);
		if (lvValue == null) throw new IllegalStateException("Missing config value: " + pKey);
		return lvValue;
	}

	public static boolean getBoolean(String pKey) {
		return getBoolean(pKey, false);
	}

	public static boolean getBoolean(String pKey, boolean pDefault) {
		return Conversions.decodeBooleanValue(config().configValueForKey(pKey), pDefault);
	}

	public static String getString(String pKey, String pDefault) {
		return config().configStringForKey(pKey, pDefault);
	}

	public static Number getNumber(String pKey, int pDefault) {
		return config().numberFor(pKey, pDefault);
	}

	public static boolean getUserOrConfigBoolean(String pKey, boolean pDefault) {
		return Conversions.decodeBooleanValue(config().findUserOrConfigString(pKey, null), pDefault);
	}

	public static String getUserOrConfigString(String pKey, String pDefault) {
		return config().findUserOrConfigString(pKey, pDefault);
	}

	public static Number getUserOrConfigNumber(String pKey, int pDefault) {
		return toNumber(pKey, config().findUserOrConfigString(pKey, null), pDefault, false);
	}

	/** Like getUserOrConfigNumber, clamped to pMin..pMax. */
	public static Number getUserOrConfigNumber(String pKey, int pDefault, int pMin, int pMax) {
		int lvNum = getUserOrConfigNumber(pKey, pDefault).intValue();
		return Integer.valueOf(Math.max(pMin, Math.min(pMax, lvNum)));
	}

	public static boolean inRange(Number pNum, int pMin, int pMax) {
		return pNum != null && pNum.intValue() >= pMin && pNum.intValue() <= pMax;
	}

	/** Whether the config string under pKey holds the option letter pOption. */
	public static boolean isOptionInString(char pOption, String pKey) {
		return getString(pKey, "").indexOf(pOption) >= 0;
	}

	public static boolean isTMAware() {
		return config().isTMAware;
	}

	public static boolean isContinuum() {
		return getBoolean("bjkContinuum");
	}

	public static int bjkSpecialVersionId() {
		return config().specialVersionID;
	}

	/** The nib to load for pNibName: the configured variant's "nib.pNibName", else pNibName. */
	public static String getConfigName(String pNibName) {
		return getString("nib." + pNibName, pNibName);
	}

	/** The words the UI uses for the account. */
	public static class Words {
		public String user() {
			return getString("words.user", "Computer");
		}

		public String username() {
			return getString("words.username", "Computer ID");
		}

		public String userpass() {
			return getString("words.userpass", "Computer Password");
		}
	}
}
