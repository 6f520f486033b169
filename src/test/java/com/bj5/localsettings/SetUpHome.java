package com.bj5.localsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.StorageServers;

/**
 * For tests: a home folder whose setup the program's own settings code finished, as the setup assistant leaves it.
 * begin(home), then account(...) or standaloneS3(path) and whatever else the test stores, then finish().
 */
public final class SetUpHome {
	private SetUpHome() {
	}

	/** Makes pHome the user's home with new settings, as the settings code sets them up; gives their prefs. */
	public static BJdbPrefs begin(File pHome) {
		System.setProperty("user.home", pHome.getPath());
		BJUserDataDirs lvDirs = BJUserDataDirs.sharedInstance();
		assertTrue(lvDirs.doSetupInstance() && BJLogger.doInit() && BJSettingsDB.createdSharedInstance() != null
				&& lvDirs.doLocalSettingsSetup());
		return BJSettingsDB.sharedPrefs();
	}

	/** The account and the computer with their passwords, both verified, and the passphrase set up. */
	public static void account(String pAcctID, String pAcctPswd, String pCompID, String pCompPswd) {
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		lvPrefs.setAccAcctID(pAcctID);
		lvPrefs.setAccPswd(pAcctPswd);
		lvPrefs.setStatusAcctInfo(BJUserDataDirs.PRFSTS_VRFD);
		lvPrefs.setAccCompID(pCompID);
		lvPrefs.setAccCompIDPswd(pCompPswd);
		assertTrue(BJSettingsDB.setupEncryption("a long passphrase", "hint"));
		lvPrefs.setStatusCompIdInfo(BJUserDataDirs.PRFSTS_VRFD);
	}

	/** What the standalone setup's storage and passphrase panes store for S3 (StorageServers') at pPath. */
	public static void standaloneS3(String pPath) {
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		lvPrefs.auxPut("~strgType", "S3");
		lvPrefs.auxPut("~strgAcct", StorageServers.S3_KEY);
		lvPrefs.auxPutWrapped("~strgPass", StorageServers.S3_SECRET);
		lvPrefs.auxPut("~strgPath", pPath);
		lvPrefs.auxPut("~strgBucket", StorageServers.S3_BUCKET);
		account("S3", "", StorageServers.S3_KEY, "NUX");
	}

	/** Saves the settings; the settings code reads them back as fully configured. */
	public static void finish() {
		BJUserDataDirs lvDirs = BJUserDataDirs.sharedInstance();
		assertTrue(BJSettingsDB.saveToDisk() && lvDirs.doLocalSettingsSetup());
		assertEquals(BJUserDataDirs.FULLYCONFIG, lvDirs.getEasySetupState());
	}

	/** Copies the home folder pFrom's files into pTo; gives pTo. */
	public static File copy(File pFrom, File pTo) throws Exception {
		Path from = pFrom.toPath();
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = pTo.toPath().resolve(from.relativize(p).toString());
				if (!Files.isDirectory(p)) {
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
			}
		}
		return pTo;
	}
}
