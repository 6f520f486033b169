package com.bj5.ib;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.standin.account.AccountStandIn;

/**
 * A11: Check for Updates from the app's menu (BJAppMain in its own process, played by BJAppDriver) asks the
 * account server's stand-in, whose sample settings make the running version the newest.
 */
public class BJSoftwareUpdateTest {
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();

	@Test public void theRunningVersionIsCurrent() throws Exception {
		AccountStandIn.start();
		File lvHome = cvTmp.newFolder("home");
		System.setProperty("user.home", lvHome.getPath());
		BJUserDataDirs lvDirs = BJUserDataDirs.sharedInstance();
		assertTrue(lvDirs.doSetupInstance() && lvDirs.doLocalSettingsSetup());
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		lvPrefs.setAccAcctID("A1001");
		lvPrefs.setAccPswd("");
		lvPrefs.setStatusAcctInfo(BJUserDataDirs.PRFSTS_VRFD);
		lvPrefs.setAccCompID("comp-ftp");
		lvPrefs.setAccCompIDPswd("ftp-comp-pass");
		lvPrefs.setStatusCompIdInfo(BJUserDataDirs.PRFSTS_VRFD);
		assertTrue(BJSettingsDB.setupEncryption("a long passphrase", "hint"));
		BJSettingsDB.setEnteringData(false);
		assertTrue(BJSettingsDB.saveToDisk());

		List<String> lvCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-DosRequired=30000", "-Duser.home=" + lvHome));
		lvCommand.addAll(AccountStandIn.options());
		lvCommand.addAll(Arrays.asList(BJAppDriver.class.getName(), "win:BackJack", "menu:Check for Updates", "sleep:3",
				"quit", "--"));
		File lvOut = File.createTempFile("app", ".out");
		Process lvApp = new ProcessBuilder(lvCommand).redirectErrorStream(true).redirectOutput(lvOut).start();
		boolean lvEnded = lvApp.waitFor(90, TimeUnit.SECONDS);
		if (!lvEnded) {
			lvApp.destroyForcibly();
		}
		String lvPrinted = new String(Files.readAllBytes(lvOut.toPath()));
		assertTrue(lvPrinted, lvEnded && lvPrinted.contains("Alert: Check For Update: You are up to date!"));
	}
}
