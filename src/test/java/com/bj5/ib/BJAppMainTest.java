package com.bj5.ib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.localsettings.SetUpHome;

/**
 * A1: the app started through BJAppMain in its own process on a temporary home folder, played by
 * BJAppDriver, and quit through NSApplication.terminate (applicationShouldTerminate, then exit).
 */
public class BJAppMainTest {
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/** A home folder whose setup the program's own settings code has finished (state 3). */
	private static File cvSetUpHome;

	@BeforeClass public static void finishSetup() throws Exception {
		cvSetUpHome = cvTmp.newFolder("home");
		SetUpHome.begin(cvSetUpHome);
		SetUpHome.account("ACCT1", "secret", "comp1", "secret");
		SetUpHome.finish();
	}

	@Test public void launchesToTheMainWindowAndQuits() throws Exception {
		File home = setUpHome();
		String out = start(home, "win:BackJack", "sleep:3", "quit");
		assertTrue(out, out.contains("BJAppDriver: window BackJack - Back Up"));
		assertTrue(out, out.contains("Backup set 'BackJack' will run at"));	// the backup timer ran
		File main = new File(home, "Library/BackJack");
		String log = new String(Files.readAllBytes(new File(main, "Logs/BackJack.log").toPath()));
		assertTrue(log, log.trim().endsWith("Application Quit."));
		assertTrue(new File(main, "Settings.bjset").isFile());
		assertTrue(new File(main, "AutoLaunch").isFile());
		assertFalse(new File(main, "TempFiles").exists());
		String catalog = new String(Files.readAllBytes(new File(main, "Catalog/Catalog.properties").toPath()));
		assertTrue(catalog, catalog.contains("modified=no"));	// closed
	}

	@Test public void aSecondStartFindsTheSettingsTheFirstSaved() throws Exception {
		File home = setUpHome();
		start(home, "win:BackJack", "sleep:3", "quit");
		String out = start(home, "win:BackJack", "sleep:3", "quit");
		assertTrue(out, out.contains("BJAppDriver: window BackJack - Back Up"));
		String log = new String(Files.readAllBytes(new File(home, "Library/BackJack/Logs/BackJack.log").toPath()));
		String second = log.substring(log.lastIndexOf("Application Launched"));
		// the first quit saved the orderly-quit flag, so no statistics are rebuilt for a crash
		assertFalse(second, second.contains("Generating Statistics."));
		assertTrue(second, second.trim().endsWith("Application Quit."));
	}

	@Test public void aNewUserGetsTheSetupAssistantAndQuitsIt() throws Exception {
		File home = tmp.newFolder("new");
		String out = start(home, "win:Setup Assistant", "sleep:1", "click:Quit");
		assertTrue(out, out.contains("BJAppDriver: window Setup Assistant"));
		File main = new File(home, "Library/BackJack");
		assertTrue(new File(main, "Settings.bjset").isFile());
		String log = new String(Files.readAllBytes(new File(main, "Logs/BackJack.log").toPath()));
		assertTrue(log, log.contains("Application Launched") && log.trim().endsWith("Application Quit."));
	}

	private File setUpHome() throws Exception {
		return SetUpHome.copy(cvSetUpHome, tmp.newFolder("home"));
	}

	/** Runs the app in a new process, played by BJAppDriver's steps, until it quits; gives what it printed. */
	public static String start(File home, String... steps) throws Exception {
		File out = File.createTempFile("app", ".out");
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-DosRequired=30000", "-Duser.home=" + home));
		List<String> driver = new ArrayList<String>(Arrays.asList(BJAppDriver.class.getName()));
		for (String s : steps) {
			(s.startsWith("-D") ? cmd : driver).add(s);	// -D: the app's settings; after --: BJAppMain's arguments
		}
		cmd.addAll(driver);
		if (!driver.contains("--")) {
			cmd.add("--");
		}
		Process p = new ProcessBuilder(cmd)
				.redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String o = new String(Files.readAllBytes(out.toPath()));
		out.delete();
		assertTrue(o, ended && p.exitValue() == 0);
		return o;
	}
}
