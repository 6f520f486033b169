package com.bj5.sess.bu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.core.BJConstants;
import com.bj5.ib.BJAppMainTest;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.localsettings.SetUpHome;
import com.bj5.sess.backend.BJProtocolDotMac2;
import com.bj5.sess.backend.BJProtocolFTP;
import com.bj5.sess.backend.BJProtocolInterface;
import com.bj5.sess.backend.BJProtocolS3;
import com.bj5.sess.backend.StorageServers;
import com.bj5.standin.account.AccountStandIn;
import com.bj5.util.BJFilterFuncs;

/**
 * A5: Back Up Now on the Backup tab of the app (BJAppMain in its own process, played by BJAppDriver), on a home
 * whose setup the program's own settings code finished, to each storage kind; the set's finish action (Quit) ends
 * the app through its countdown. Checks what the storage server holds and what the catalog lists. Also A6, a
 * schedule coming due and a past one-shot before it, an include filter over subfolders, and a run with the storage
 * server down.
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
		File lvHome = home(0, () -> SetUpHome.standaloneS3(lvPath));
		String[] lvOptions = { "-DbjkXLoneEnabled=true", "-Ds3.endpoint=" + System.getProperty("s3.endpoint") };
		backUp(lvHome, true, lvOptions);
		BJProtocolS3 lvFiles = new BJProtocolS3(StorageServers.S3_KEY, StorageServers.S3_SECRET, StorageServers.S3_BUCKET, lvPath);
		BJProtocolS3 lvSync = new BJProtocolS3(StorageServers.S3_KEY, StorageServers.S3_SECRET, StorageServers.S3_BUCKET, lvPath + "/Metadata");
		assertEquals("2", onServer(lvHome, lvFiles, lvSync));
		assertEquals("[a.txt 1, b.bin 1, c.txt 1, p.jpg 1]", catalog(lvHome).toString());

		// a second backup after a change stores only the changed file
		Files.write(new File(cvDocs, "sub/deeper/c.txt").toPath(), "deeper".getBytes());
		String lvLog = backUp(lvHome, false, lvOptions);
		assertTrue(lvLog, lvLog.contains("Backed Up: " + new File(cvDocs, "sub/deeper/c.txt").getCanonicalPath()));
		assertFalse(lvLog, lvLog.contains("a.txt"));
		assertEquals("3", onServer(lvHome, lvFiles, lvSync));
		assertEquals("[a.txt 1, b.bin 1, c.txt 2, p.jpg 1]", catalog(lvHome).toString());
	}

	/** A global "Extension is not txt" filter (only .txt files) still walks the subfolders for their .txt files. */
	@Test public void anIncludedExtensionStillWalksSubfolders() throws Exception {
		StorageServers.s3();
		File lvHome = home(0, () -> {
			SetUpHome.standaloneS3("incl" + System.currentTimeMillis());
			Vector<BJdbFilter> lvOnly = new Vector<BJdbFilter>();
			lvOnly.add(new BJdbFilter(BJFilterFuncs.TYPE_EXTEN, BJFilterFuncs.OP_ISNOT, "txt"));
			BJSettingsDB.sharedInstance().setFilters(lvOnly);
		});
		backUp(lvHome, false, "-DbjkXLoneEnabled=true", "-Ds3.endpoint=" + System.getProperty("s3.endpoint"));
		assertEquals("[a.txt 1, c.txt 1]", catalog(lvHome).toString());
	}

	/** A6: the set's schedule comes due while the app runs; the countdown's timeout starts the backup. */
	@Test public void aScheduleFires() throws Exception {
		StorageServers.s3();
		File lvHome = home(10, () -> SetUpHome.standaloneS3("sched" + System.currentTimeMillis()));
		String lvLog = run(lvHome, Arrays.asList("win:Preparing to Execute", "win:Backup Complete", "click:Quit Now"),
				"-DbjkXLoneEnabled=true", "-Ds3.endpoint=" + System.getProperty("s3.endpoint"));
		assertTrue(lvLog, lvLog.contains("Backed Up: " + new File(cvPics, "p.jpg").getCanonicalPath()));
		// quit exported the set's coming runs, one tab-separated line each
		String lvRuns = new String(Files.readAllBytes(new File(lvHome, "Library/BackJack/AutoLaunch").toPath())).trim();
		assertTrue(lvRuns, lvRuns.split("\r").length > 1 && lvRuns.split("\r")[0].split("\t").length == 7);
	}

	/** A6: a one-shot schedule already past, placed before the weekly one, leaves the weekly one's next run. */
	@Test public void aPastOneShotLeavesTheNextRun() throws Exception {
		BJdbBackupSet lvSet = new BJdbBackupSet((short) 1, "BackJack");
		BJdbSchedule lvOnce = new BJdbSchedule();
		lvOnce.setType(0);
		lvOnce.getStartDateTime().add(Calendar.DAY_OF_MONTH, -1);
		lvSet.addSched(lvOnce);
		BJdbSchedule lvWeekly = new BJdbSchedule();
		lvWeekly.setType(1);
		lvWeekly.setEveryType(2);
		lvWeekly.getStartDateTime().add(Calendar.HOUR_OF_DAY, 1);
		lvSet.addSched(lvWeekly);
		lvSet.setDeferAutoExec(false);
		lvSet.recalcNextExecTS();
		assertNotNull(lvSet.getNextExecTS());
	}

	/** A mistake: the storage server is down; the session fails, nothing is stored and the finish action still ends it. */
	@Test public void theStorageServerIsDown() throws Exception {
		File lvHome = home(0, () -> SetUpHome.standaloneS3("down"));
		String lvLog = backUp(lvHome, false, "-DbjkXLoneEnabled=true", "-Ds3.endpoint=http://" + StorageServers.HOST + ":9");
		assertTrue(lvLog, lvLog.contains("Could not set up the Remote Storage Servers.") && !lvLog.contains("Backed Up"));
		assertEquals("[]", catalog(lvHome).toString());
	}

	@Test public void accountOnFtp() throws Exception {
		StorageServers.ftp();
		account("comp-ftp", new BJProtocolFTP(StorageServers.HOST, StorageServers.FTP_PORT, StorageServers.FTP_USER,
				StorageServers.FTP_PASS, true, null));
	}

	@Test public void accountOnS3() throws Exception {
		StorageServers.s3();
		account("comp-s3", new BJProtocolS3(StorageServers.S3_KEY, StorageServers.S3_SECRET, StorageServers.S3_BUCKET, "comp-s3"),
				"-Ds3.endpoint=" + System.getProperty("s3.endpoint"), "-DbjkK1=" + StorageServers.S3_KEY, "-DbjkK2=");
	}

	@Test public void accountOnIDisk() throws Exception {
		StorageServers.idisk();
		BJProtocolDotMac2 lvIDisk = new BJProtocolDotMac2(false, StorageServers.DAV_USER, StorageServers.DAV_PASS, 45000);
		lvIDisk.setPathnameOptions(BJConstants.bjkStorageRoot(), "comp-idisk");
		account("comp-idisk", lvIDisk, "-Dhttp.proxyHost=" + StorageServers.HOST, "-Dhttp.proxyPort=" + StorageServers.DAV_PORT);
	}

	/** A backup of a computer of the account server's stand-in, whose storage pServer reaches. */
	private static void account(String pComputer, BJProtocolInterface pServer, String... pOptions) throws Exception {
		Properties lvStandIn = AccountStandIn.start();
		File lvHome = home(0, () -> {
			// what the setup assistant's existing-account path stores
			BJSettingsDB.sharedPrefs().setEncRealmId(Integer.parseInt(lvStandIn.getProperty("computer." + pComputer + ".realm")));
			SetUpHome.account(lvStandIn.getProperty("computer." + pComputer + ".account"), "", pComputer,
					lvStandIn.getProperty("computer." + pComputer + ".password"));
		});
		List<String> lvOptions = new ArrayList<String>(AccountStandIn.options());
		lvOptions.addAll(Arrays.asList(pOptions));
		backUp(lvHome, false, lvOptions.toArray(new String[0]));
		assertEquals("2", onServer(lvHome, pServer, pServer));
		assertEquals("[a.txt 1, b.bin 1, c.txt 1, p.jpg 1]", catalog(lvHome).toString());
	}

	/** Checks that pFiles holds each file revision of the catalog in its session folder; gives pSync's Sync/code. */
	private static String onServer(File pHome, BJProtocolInterface pFiles, BJProtocolInterface pSync) throws Exception {
		String lvRoot = BJConstants.bjkStorageRoot();
		pFiles.connect();
		for (String lvRev : query(pHome, "SELECT IRV_PathOnServer, IRV_UniqueID FROM ItemRevision WHERE IRV_AFolder = FALSE")) {
			String[] lvAt = lvRev.split(" ");
			assertTrue(lvRev, pFiles.doesFileExist(lvRoot + "FileStorage/" + lvAt[0] + "/", lvAt[1] + ".bjezc"));
		}
		pFiles.disconnect(true);
		pSync.connect();
		InputStream lvIn = pSync.getDownloadStream(lvRoot + "Sync/", "code");
		String lvCode = new String(lvIn.readAllBytes()).trim();
		pSync.closeDownloadStream(lvIn);
		assertFalse(pSync.doesFileExist(lvRoot + "Sync/", "user"));	// the session closed
		pSync.disconnect(true);
		return lvCode;
	}

	/**
	 * A home whose setup the settings code finished as pSetup (the storage account) leaves it, with the items; a
	 * weekly schedule due in pDueSecs seconds, or none automatic when 0.
	 */
	private static File home(int pDueSecs, Runnable pSetup) throws Exception {
		File lvHome = cvTmp.newFolder();
		SetUpHome.begin(lvHome);
		pSetup.run();
		// the Backup tab's set: two items, a weekly schedule, the e-mail report, Quit when finished
		BJdbBackupSet lvSet = new BJdbBackupSet((short) 1, "BackJack");
		lvSet.addBUItem(cvDocs);
		lvSet.addBUItem(cvPics);
		BJdbSchedule lvSched = new BJdbSchedule();
		lvSched.setType(1);
		lvSched.setEveryType(2);
		lvSched.getStartDateTime().add(Calendar.SECOND, pDueSecs == 0 ? 86400 : pDueSecs);
		lvSet.addSched(lvSched);
		lvSet.setDeferAutoExec(pDueSecs == 0);
		lvSet.setFinishAction(BJdbBackupSet.FNSHQUIT);
		lvSet.setDoSendEmail(true);
		lvSet.recalcNextExecTS();
		BJSettingsDB.sharedInstance().insertSingleBUSet(lvSet);
		SetUpHome.finish();
		return lvHome;
	}

	/**
	 * Runs the app on the home, clicks Back Up Now, then waits until the finish countdown quits it, or clicks its
	 * Quit Now; gives the log.
	 */
	private static String backUp(File pHome, boolean pCountdown, String... pOptions) throws Exception {
		List<String> lvSteps = new ArrayList<String>(Arrays.asList("win:BackJack", "sleep:3", "click:Back Up Now"));
		lvSteps.addAll(pCountdown ? Arrays.asList() : Arrays.asList("win:Backup Complete", "click:Quit Now"));
		return run(pHome, lvSteps, pOptions);
	}

	/** Runs the app on the home, played by BJAppDriver's steps, until it quits; gives the log of the run. */
	private static String run(File pHome, List<String> pSteps, String... pOptions) throws Exception {
		List<String> lvSteps = new ArrayList<String>(Arrays.asList(pOptions));
		lvSteps.addAll(pSteps);
		String lvPrinted = BJAppMainTest.start(pHome, lvSteps.toArray(new String[0]));
		String lvLog = new String(Files.readAllBytes(new File(pHome, "Library/BackJack/Logs/BackJack.log").toPath()));
		lvLog = lvLog.substring(lvLog.lastIndexOf("Application Launched"));
		assertTrue(lvPrinted + lvLog, lvLog.contains("Finished Processing.") && lvLog.trim().endsWith("Application Quit."));
		return lvLog;
	}

	/** The catalog's files (as the Restore tab lists them) with their revision counts, by name. */
	public static List<String> catalog(File pHome) throws Exception {
		return query(pHome, "SELECT FIT_Name, FIT_NumberOfRevs FROM FinderItem WHERE FIT_AFolder = FALSE ORDER BY FIT_Name");
	}

	/** The rows of a query of the home's catalog, each row's columns joined by spaces. */
	private static List<String> query(File pHome, String pSQL) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		List<String> lvRows = new ArrayList<String>();
		try (Connection lvDB = DriverManager.getConnection("jdbc:hsqldb:file:" + pHome + "/Library/BackJack/Catalog/Catalog", "sa", "")) {
			ResultSet lvResult = lvDB.createStatement().executeQuery(pSQL);
			while (lvResult.next()) {
				lvRows.add(lvResult.getString(1) + " " + lvResult.getString(2));
			}
			lvDB.createStatement().execute("SHUTDOWN");
		}
		return lvRows;
	}
}
