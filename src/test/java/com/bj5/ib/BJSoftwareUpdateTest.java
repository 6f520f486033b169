package com.bj5.ib;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.localsettings.SetUpHome;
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
		SetUpHome.begin(lvHome);
		SetUpHome.account("A1001", "", "comp-ftp", "ftp-comp-pass");
		SetUpHome.finish();
		String lvPrinted = BJAppWindowsTest.start(lvHome, "win:BackJack", "menu:Check for Updates", "sleep:3", "quit");
		assertTrue(lvPrinted, lvPrinted.contains("Alert: Check For Update: You are up to date!"));
	}
}
