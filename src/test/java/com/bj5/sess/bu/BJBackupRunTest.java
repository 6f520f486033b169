package com.bj5.sess.bu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.amazon.s3.AWSAuthConnection;
import com.amazon.s3.ListBucketResponse;
import com.bj5.ib.BJAppDriver;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.sess.backend.StorageServers;

/**
 * A5: Back Up Now on the Backup tab of the app (BJAppMain in its own process, played by BJAppDriver), on a home
 * whose setup the program's own settings code finished, to each storage kind; the set's finish action (Quit) ends
 * the app through its countdown. Checks what the storage server holds and what the catalog lists.
 */
public class BJBackupRunTest {
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();
	/** Two items: docs (with nested folders) and pics. */
	private static File cvDocs, cvPics;

	@BeforeClass public static void makeItems() throws Exception {
		cvDocs = cvTmp.newFolder("data", "docs");
		cvPics = cvTmp.newFolder("data", "pics");
		new File(cvDocs, "sub/deeper").mkdirs();
		Files.write(new File(cvDocs, "a.txt").toPath(), "one".getBytes());
		Files.write(new File(cvDocs, "sub/deeper/c.txt").toPath(), "deep".getBytes());
		byte[] lvBytes = new byte[300000];
		new Random(1).nextBytes(lvBytes);
		Files.write(new File(cvDocs, "sub/b.bin").toPath(), lvBytes);
		Files.write(new File(cvPics, "p.jpg").toPath(), Arrays.copyOf(lvBytes, 50000));
	}

	@Test public void standaloneToS3() throws Exception {
		StorageServers.s3();
		String lvPath = "xlone" + System.currentTimeMillis();
		File lvHome = home(pPrefs -> {
			// what the standalone setup's storage page stores
			pPrefs.auxPut("~strgType", "S3");
			pPrefs.auxPut("~strgAcct", StorageServers.S3_KEY);
			pPrefs.auxPutWrapped("~strgPass", StorageServers.S3_SECRET);
			pPrefs.auxPut("~strgPath", lvPath);
			pPrefs.auxPut("~strgBucket", StorageServers.S3_BUCKET);
			pPrefs.setAccAcctID("S3");
			pPrefs.setAccCompID(StorageServers.S3_KEY);
			pPrefs.setAccCompIDPswd("NUX");
		});
		String[] lvOptions = { "-DbjkXLoneEnabled=true", "-Ds3.endpoint=" + System.getProperty("s3.endpoint") };
		backUp(lvHome, lvOptions);
		List<String> lvKeys = s3Keys(lvPath + "/");
		assertTrue(lvKeys.toString(), lvKeys.contains(lvPath + "/Metadata/Sync/code"));
		assertFalse(lvKeys.toString(), lvKeys.contains(lvPath + "/Metadata/Sync/user"));	// session closed
		assertEquals(lvKeys.toString(), 4, stored(lvKeys, lvPath + "/FileStorage/", "_1_1/"));
		assertEquals("[a.txt 1, b.bin 1, c.txt 1, p.jpg 1]", catalog(lvHome).toString());

		// a second backup after a change stores only the changed file
		Files.write(new File(cvDocs, "sub/deeper/c.txt").toPath(), "deeper".getBytes());
		String lvLog = backUp(lvHome, lvOptions);
		assertTrue(lvLog, lvLog.contains("Backed Up: " + new File(cvDocs, "sub/deeper/c.txt").getCanonicalPath()));
		assertFalse(lvLog, lvLog.contains("a.txt"));
		assertEquals(1, stored(s3Keys(lvPath + "/"), lvPath + "/FileStorage/", "_2_1/"));
		assertEquals("[a.txt 1, b.bin 1, c.txt 2, p.jpg 1]", catalog(lvHome).toString());
	}

	/** The S3 keys under the prefix. */
	private static List<String> s3Keys(String pPrefix) throws Exception {
		ListBucketResponse lvList = new AWSAuthConnection(StorageServers.S3_KEY, StorageServers.S3_SECRET, false)
				.listBucket(StorageServers.S3_BUCKET, pPrefix, null, null, null, null);
		List<String> lvKeys = new ArrayList<String>();
		lvList.entries.forEach(e -> lvKeys.add(e.key));
		return lvKeys;
	}

	/** How many encrypted files a session folder (named ending in pSession) under pStorage holds. */
	private static int stored(List<String> pKeys, String pStorage, String pSession) {
		return (int) pKeys.stream().filter(k -> k.startsWith(pStorage) && k.contains(pSession) && k.matches(".*/\\d+\\.bjezc")).count();
	}

	/** A home whose setup the settings code finished as pSetup (the storage account) leaves it, with the items. */
	private static File home(Consumer<BJdbPrefs> pSetup) throws Exception {
		File lvHome = cvTmp.newFolder();
		System.setProperty("user.home", lvHome.getPath());
		BJUserDataDirs lvDirs = BJUserDataDirs.sharedInstance();
		assertTrue(lvDirs.doSetupInstance() && BJSettingsDB.createdSharedInstance() != null && lvDirs.doLocalSettingsSetup());
		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		lvPrefs.setAccPswd("");
		lvPrefs.setStatusAcctInfo(BJUserDataDirs.PRFSTS_VRFD);
		pSetup.accept(lvPrefs);
		assertTrue(BJSettingsDB.setupEncryption("a long passphrase", "hint"));
		lvPrefs.setStatusCompIdInfo(BJUserDataDirs.PRFSTS_VRFD);
		// the Backup tab's set: two items, a weekly schedule, Quit when finished
		BJdbBackupSet lvSet = new BJdbBackupSet((short) 1, "BackJack");
		lvSet.addBUItem(cvDocs);
		lvSet.addBUItem(cvPics);
		BJdbSchedule lvSched = new BJdbSchedule();
		lvSched.setType(1);
		lvSched.setEveryType(2);
		lvSched.getStartDateTime().add(Calendar.DAY_OF_MONTH, 1);
		lvSet.addSched(lvSched);
		lvSet.setFinishAction(BJdbBackupSet.FNSHQUIT);
		lvSet.recalcNextExecTS();
		BJSettingsDB.sharedInstance().insertSingleBUSet(lvSet);
		assertTrue(BJSettingsDB.saveToDisk() && lvDirs.doLocalSettingsSetup());
		assertEquals(BJUserDataDirs.FULLYCONFIG, lvDirs.getEasySetupState());
		return lvHome;
	}

	/** Runs the app on the home, clicks Back Up Now and waits until the finish countdown quits it; gives the log. */
	private static String backUp(File pHome, String... pOptions) throws Exception {
		File lvOut = File.createTempFile("app", ".out");
		List<String> lvCommand = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-DosRequired=30000", "-Duser.home=" + pHome));
		lvCommand.addAll(Arrays.asList(pOptions));
		lvCommand.addAll(Arrays.asList(BJAppDriver.class.getName(), "win:BackJack", "sleep:3", "click:Back Up Now", "--"));
		Process lvApp = new ProcessBuilder(lvCommand).redirectErrorStream(true).redirectOutput(lvOut).start();
		boolean lvEnded = lvApp.waitFor(120, TimeUnit.SECONDS);
		if (!lvEnded) {
			lvApp.destroyForcibly();
		}
		String lvLog = new String(Files.readAllBytes(new File(pHome, "Library/BackJack/Logs/BackJack.log").toPath()));
		lvLog = lvLog.substring(lvLog.lastIndexOf("Application Launched"));
		String lvPrinted = new String(Files.readAllBytes(lvOut.toPath()));
		assertTrue(lvPrinted + lvLog, lvEnded && lvApp.exitValue() == 0 && lvLog.contains("Finished Processing.")
				&& lvLog.trim().endsWith("Application Quit."));
		return lvLog;
	}

	/** The catalog's files (as the Restore tab lists them) with their revision counts, by name. */
	private static List<String> catalog(File pHome) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		List<String> lvFiles = new ArrayList<String>();
		try (Connection lvDB = DriverManager.getConnection("jdbc:hsqldb:file:" + pHome + "/Library/BackJack/Catalog/Catalog", "sa", "")) {
			ResultSet lvRows = lvDB.createStatement().executeQuery("SELECT FIT_Name, FIT_NumberOfRevs FROM FinderItem"
					+ " WHERE FIT_AFolder = FALSE ORDER BY FIT_Name");
			while (lvRows.next()) {
				lvFiles.add(lvRows.getString(1) + " " + lvRows.getInt(2));
			}
			lvDB.createStatement().execute("SHUTDOWN");
		}
		return lvFiles;
	}
}
