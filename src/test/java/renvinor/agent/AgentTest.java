package renvinor.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bj5.bridge.stub.BackupStagingStub;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.SetUpHome;
import com.bj5.sess.backend.StorageServers;
import com.bj5.sess.rcvr.RestorableItem;

/**
 * G1: the Agent opened on a home whose standalone (S3) setup the program's own settings code finished,
 * against s3rver (StorageServers); a folder backed up through runBackup, and its stored items restored
 * through runRestore, equal the source.
 */
public class AgentTest {
	@ClassRule public static TemporaryFolder cvTmp = new TemporaryFolder();

	@BeforeClass public static void finishSetup() throws Exception {
		StorageServers.s3();
		System.setProperty("osRequired", "30000");
		System.setProperty("bjkXLoneEnabled", "true");
		SetUpHome.begin(cvTmp.newFolder("home"));
		SetUpHome.standaloneS3("agent/" + cvTmp.getRoot().getName());
		// a backup set of one folder, as the Backup Sets window adds them
		File src = cvTmp.newFolder("src");
		new File(src, "sub").mkdir();
		Files.write(new File(src, "a.txt").toPath(), "one".getBytes());
		byte[] big = new byte[200000];
		new Random(1).nextBytes(big);
		Files.write(new File(src, "sub/b.bin").toPath(), big);
		BJdbBackupSet set = new BJdbBackupSet((short) 1, "BackJack");
		set.addBUItem(src);
		BJSettingsDB.sharedInstance().insertSingleBUSet(set);
		SetUpHome.finish();
	}

	@Test public void backsUpAndRestores() throws Exception {
		Agent agent = Agent.agent();
		agent.open();
		try {
			int syncCode = (Integer) agent.catalogInfo().get(Agent.SYNC_CODE_KEY);
			BJdbBackupSet set = agent.iterableBUSets().iterator().next();
			agent.runBackup(set, new BackupStagingStub(), true);
			assertTrue((Integer) agent.catalogInfo().get(Agent.SYNC_CODE_KEY) > syncCode);

			File dest = cvTmp.newFolder("dest");
			agent.runRestore(new ArrayList<RestorableItem>(agent.baseStoredItemList()), dest);
			File src = new File(cvTmp.getRoot(), "src");
			File got = new File(dest, "1 src/src");	// the restore's own layout: "<line> <name>/<name>"
			for (String name : List.of("a.txt", "sub/b.bin"))
				assertArrayEquals(name, Files.readAllBytes(new File(src, name).toPath()),
						Files.readAllBytes(new File(got, name).toPath()));
		}
		finally {
			agent.close();
		}
	}
}
