/*
 * Tests BJConfig over a user properties file in a temporary folder: which source wins for a key,
 * that a user setting survives a reload, and how the typed and clamped number lookups answer.
 */
package com.bj5.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BJConfig's order (bundled, user, system property) and the typed lookups the core rests on. */
public class BJConfigTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Both tests set system properties, which are global to the JVM; clearing them after each test
	 * keeps one test's values out of the next.
	 */
	@After public void clearProps() {
		System.clearProperty("bjkLogName");
		System.clearProperty("opt.upload.attempts");
	}

	@Test public void bundledThenUserThenSystemProperty() throws Exception {
		File userFile = new File(tmp.getRoot(), "Prefs/BackJack.properties");
		BJConfig config = new BJConfig(userFile);
		assertEquals("BackJack.log", config.findUserOrConfigString("bjkLogName", null));
		config.setUserKeyToValue("bjkLogName", "mine.log");
		config = new BJConfig(userFile);	// the override was saved
		assertEquals("mine.log", config.findUserOrConfigString("bjkLogName", null));
		// configStringForKey still gives the bundled value, so the user override is kept apart
		// from it.
		assertEquals("BackJack.log", config.configStringForKey("bjkLogName", null));
		System.setProperty("bjkLogName", "prop.log");
		assertEquals("prop.log", config.findUserOrConfigString("bjkLogName", null));
	}

	@Test public void typedLookups() throws Exception {
		File userFile = tmp.newFile("u.properties");
		try (FileWriter w = new FileWriter(userFile)) {
			w.write("bjkXLoneEnabled=true\n");
		}
		BJConfig config = new BJConfig(userFile);
		assertEquals(null, config.configValueForKey("bjkXLoneEnabled"));	// a user value is no config value
		System.setProperty("bjkLogName", "TRUE");
		assertEquals(Boolean.TRUE, config.configValueForKey("bjkLogName"));
		assertEquals(7, config.numberFor("bjkAppName", 7, true).intValue());
		System.setProperty("opt.upload.attempts", "99");
		// The clamp, traced: 99 is cut to the maximum 10, -4 is raised to the minimum 0, and
		// "many", not a number, falls back to the default 3.
		assertEquals(10, BJConfig.getUserOrConfigNumber("opt.upload.attempts", 3, 0, 10).intValue());
		System.setProperty("opt.upload.attempts", "-4");
		assertEquals(0, BJConfig.getUserOrConfigNumber("opt.upload.attempts", 3, 0, 10).intValue());
		System.setProperty("opt.upload.attempts", "many");
		assertEquals(3, BJConfig.getUserOrConfigNumber("opt.upload.attempts", 3, 0, 10).intValue());
	}
}
