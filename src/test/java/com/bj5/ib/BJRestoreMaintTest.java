package com.bj5.ib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.amazon.s3.AWSAuthConnection;
import com.bj5.bridge.stub.BackupStagingStub;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbSchedule;
import com.bj5.localsettings.SetUpHome;
import com.bj5.sess.backend.StorageServers;

import renvinor.agent.Agent;

/**
 * A7, A8: the Restore tab and the Maintenance window of the app (BJAppMain in its own process, played by
 * BJAppDriver) on a standalone home whose folder src two backups to s3rver stored, a.txt changed between them.
 * The catalog browser opens on the rows tmp, junit…, src, a.txt, c.txt, sub; the maintenance outline has a row for
 * each revision (a.txt twice).
 */
public class BJRestoreMaintTest {
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();
	private static final String PATH = "restore" + System.currentTimeMillis();
	private static File cvHome, cvSrc;
	private static final byte[] OLD = "one".getBytes(), NEW = "two, longer".getBytes(), BIG = new byte[100000];

	@BeforeClass public static void backUpTwice() throws Exception {
		StorageServers.s3();
		cvSrc = cvTmp.newFolder("src");
		new File(cvSrc, "sub").mkdir();
		Files.write(new File(cvSrc, "a.txt").toPath(), OLD);
		new Random(1).nextBytes(BIG);
		Files.write(new File(cvSrc, "sub/b.bin").toPath(), BIG);
		Files.write(new File(cvSrc, "c.txt").toPath(), "to delete".getBytes());
		cvHome = cvTmp.newFolder("home");
		System.setProperty("osRequired", "30000");
		System.setProperty("bjkXLoneEnabled", "true");
		SetUpHome.begin(cvHome);
		SetUpHome.standaloneS3(PATH);
		BJdbBackupSet lvSet = new BJdbBackupSet((short) 1, "BackJack");
		lvSet.addBUItem(cvSrc);
		BJdbSchedule lvSched = new BJdbSchedule();	// the Backup tab's set has its schedule: weekly, from tomorrow
		lvSched.setType(1);
		lvSched.setEveryType(2);
		lvSched.getStartDateTime().add(Calendar.DAY_OF_MONTH, 1);
		lvSet.addSched(lvSched);
		lvSet.recalcNextExecTS();
		BJSettingsDB.sharedInstance().insertSingleBUSet(lvSet);
		SetUpHome.finish();
		Agent lvAgent = Agent.agent();
		lvAgent.open();
		try {
			lvAgent.runBackup(lvAgent.iterableBUSets().iterator().next(), new BackupStagingStub(), true);
			Files.write(new File(cvSrc, "a.txt").toPath(), NEW);
			lvAgent.runBackup(lvAgent.iterableBUSets().iterator().next(), new BackupStagingStub(), true);
		} finally {
			lvAgent.close();
		}
	}

	@Test public void restoresTheOlderRevisionAndTheFolderAsBackedUp() throws Exception {
		File lvDest = cvTmp.newFolder("dest");
		String lvOut = run("menu:Restore", "win:BackJack - Restore",
				// the mistake: Restore with nothing chosen does nothing
				"set:ibOtltDestTxt=" + lvDest + "/none/", "click:ibOtltBtnRecover",
				"row:ibOutlineViewFIT=2", "click:ibOutlineViewFIT", "click:Add to Restore List",
				"row:ibOutlineViewFIT=3", "click:ibOutlineViewFIT", "row:ibOtltRevsTableView=1",
				"click:Add Revision to Restore List",
				"set:ibOtltDestTxt=" + lvDest + "/r/", "click:ibOtltBtnRecover", "sleep:8", "win:BackJack - Restore");
		assertFalse(lvOut, new File(lvDest, "none").exists());
		assertArrayEquals(lvOut, NEW, Files.readAllBytes(new File(lvDest, "r/1 src/src/a.txt").toPath()));
		assertArrayEquals(BIG, Files.readAllBytes(new File(lvDest, "r/1 src/src/sub/b.bin").toPath()));
		assertArrayEquals(OLD, Files.readAllBytes(new File(lvDest, "r/2 a.txt/a.txt").toPath()));
	}

	@Test public void deleteNowTakesTheRevisionFromTheServerAndTheCatalog() throws Exception {
		List<String> lvBefore = stored();
		// Refresh List finds the catalog in step with the server: safe for the delete
		String lvOut = run("menu:Restore", "click:Refresh List", "sleep:3", "menu:Maintenance", "win:Maintenance",
				"row:tableViewOutline=5", "choose:popAction=2", "click:Start", "sleep:5", "get:txtStatus");
		assertTrue(lvOut, lvOut.contains("txtStatus=Finished Delete Immediately"));
		List<String> lvGone = new ArrayList<String>(lvBefore);
		lvGone.removeAll(stored());
		assertEquals(lvGone.toString(), 1, lvGone.size());
		String lvId = lvGone.get(0).replaceAll(".*/(\\d+)\\.bjezc", "$1");
		assertEquals("[]", catalog("SELECT IRV_UniqueID FROM ItemRevision WHERE IRV_UniqueID = ?", Long.valueOf(lvId)).toString());
	}

	@Test public void rebuildGetsALostCatalogBack() throws Exception {
		File lvCatalog = new File(cvHome, "Library/BackJack/Catalog");
		List<String> lvFiles = catalog("SELECT FIT_Name FROM FinderItem ORDER BY FIT_Name");
		for (File f : lvCatalog.listFiles()) {
			f.delete();
		}
		String lvOut = run("menu:Maintenance", "win:Maintenance", "choose:popAction=4", "click:Start", "sleep:12",
				"get:txtStatus");
		assertTrue(lvOut, lvOut.contains("txtStatus=Finished Rebuild List"));
		assertEquals(lvFiles, catalog("SELECT FIT_Name FROM FinderItem ORDER BY FIT_Name"));
	}

	/** Runs the app on the home with BJAppDriver's steps (the main window first, Quit last); gives what it printed. */
	private static String run(String... pSteps) throws Exception {
		List<String> lvSteps = new ArrayList<String>(Arrays.asList("-DbjkXLoneEnabled=true",
				"-Ds3.endpoint=" + System.getProperty("s3.endpoint"), "win:BackJack"));
		lvSteps.addAll(Arrays.asList(pSteps));
		lvSteps.add("quit");
		return BJAppMainTest.start(cvHome, lvSteps.toArray(new String[0]));
	}

	/** The encrypted files on the server. */
	private static List<String> stored() throws Exception {
		List<String> lvKeys = new ArrayList<String>();
		new AWSAuthConnection(StorageServers.S3_KEY, StorageServers.S3_SECRET, false)
				.listBucket(StorageServers.S3_BUCKET, PATH + "/FileStorage/", null, null, null, null).entries
				.forEach(e -> lvKeys.add(e.key));
		return lvKeys;
	}

	/** The first column of the query's rows in the home's catalog, its ? marks taking pValues. */
	private static List<String> catalog(String pQuery, Object... pValues) throws Exception {
		List<String> lvRows = new ArrayList<String>();
		try (Connection lvDB = DriverManager.getConnection("jdbc:hsqldb:file:" + cvHome + "/Library/BackJack/Catalog/Catalog", "sa", "")) {
			PreparedStatement lvQuery = lvDB.prepareStatement(pQuery);
			for (int i = 0; i < pValues.length; i++) {
				lvQuery.setObject(i + 1, pValues[i]);
			}
			ResultSet lvResult = lvQuery.executeQuery();
			while (lvResult.next()) {
				lvRows.add(lvResult.getString(1));
			}
			lvDB.createStatement().execute("SHUTDOWN");
		}
		return lvRows;
	}
}
