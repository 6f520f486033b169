/*
 * Runs three backups of a two-file folder to s3rver: a.txt is changed between the first and second
 * and deleted before the third, while b.txt never changes. It then reads the folder's catalog row
 * and builds the restore item the Restore tab would make for it. It checks that the item's file
 * count and an actual restore both hold only b.txt. The Agent is opened once for all three backups
 * and the restore, and closed in the finally block.
 */
package com.bj5.ib.rcvr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.bridge.stub.BackupStagingStub;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.SetUpHome;
import com.bj5.sess.backend.StorageServers;
import com.bj5.sess.rcvr.RestorableItem;

import renvinor.agent.Agent;

/** A7: the restore list's file count for a folder, and its restore, after three backups to s3rver. */
public class BJRstrStatsForItemTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void aFileThatWentMissingAfterItChangedIsLeftOut() throws Exception {
		// Sets s3.endpoint and starts s3rver unless something already listens on its port, so an
		// earlier run's bucket contents may still be there.
		StorageServers.s3();
		File lvSrc = tmp.newFolder("src");
		Files.write(new File(lvSrc, "a.txt").toPath(), "one".getBytes());
		Files.write(new File(lvSrc, "b.txt").toPath(), "one".getBytes());
		System.setProperty("osRequired", "30000");
		System.setProperty("bjkXLoneEnabled", "true");
		SetUpHome.begin(tmp.newFolder("home"));
		// The time-stamped path gives each run its own folder in the shared bucket, so objects
		// left by earlier runs are not counted.
		SetUpHome.standaloneS3("stats" + System.currentTimeMillis());
		BJdbBackupSet lvSet = new BJdbBackupSet((short) 1, "BackJack");
		lvSet.addBUItem(lvSrc);
		BJSettingsDB.sharedInstance().insertSingleBUSet(lvSet);
		SetUpHome.finish();
		Agent lvAgent = Agent.agent();
		lvAgent.open();
		try {
			// a.txt gets a second revision, then goes missing
			lvAgent.runBackup(lvAgent.iterableBUSets().iterator().next(), new BackupStagingStub(), true);
			Files.write(new File(lvSrc, "a.txt").toPath(), "two".getBytes());
			lvAgent.runBackup(lvAgent.iterableBUSets().iterator().next(), new BackupStagingStub(), true);
			new File(lvSrc, "a.txt").delete();
			lvAgent.runBackup(lvAgent.iterableBUSets().iterator().next(), new BackupStagingStub(), true);
			// the folder as the Restore tab adds it, at the latest session
			ResultSet lvFolder = BJdbCatalogDB.sharedInstance().prepareStatement(
					"SELECT FIT_UniqueID, FIT_ParentID FROM FinderItem WHERE FIT_Name = 'src'").executeQuery();
			lvFolder.next();
			// The unique and parent IDs come from the catalog row read above; the 3 matches the
			// three backups just run.
			BJRcvrItemToDo lvItem = BJRcvrItemToDo.makeRecord(-1, lvFolder.getInt(1), lvFolder.getInt(2), true, 3, 0, "src", 0, 0);
			BJRstrStatsForItem lvStats = new BJRstrStatsForItem();
			// Fills the counts for the item; only b.txt is expected, since a.txt is absent from
			// the latest session.
			lvStats.getFitRecords(lvItem, 1);
			assertEquals(1, lvStats.getNumFiles());
			File lvDest = tmp.newFolder("dest");
			lvAgent.runRestore(new ArrayList<RestorableItem>(List.of(lvItem)), lvDest);
			// The restore places the folder under "1 src/src" in the destination, so only that
			// inner listing is checked.
			assertEquals("[b.txt]", Arrays.toString(new File(lvDest, "1 src/src").list()));
		} finally {
			lvAgent.close();
		}
	}
}
