package renvinor.agent.example;

import com.bj5.bridge.stub.BackupStagingStub;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.sess.rcvr.RestorableItem;

import renvinor.agent.Agent;
import renvinor.agent.StoredItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The Agent's caller: on a home whose setup the app finished, prints the catalog info and the backup
 * sets, backs up the first set, lists the stored items, restores them into the folder given as the
 * argument, rebuilds the catalog and closes.
 */
public class AgentExample {

	public static void main (String[] pArgs) throws Exception {
		if (pArgs.length != 1) {
			System.err.println("usage: AgentExample RESTORE-FOLDER");
			System.exit(2);
		}
		Agent lvAgent = Agent.agent();
		lvAgent.open();
		try {
			System.out.println("Catalog: " + lvAgent.catalogInfo());

			BJdbBackupSet lvFirst = null;
			for (BJdbBackupSet lvSet : lvAgent.iterableBUSets()) {
				System.out.println("Backup set: " + lvSet.getName() + ", " + lvSet.getBUItems().size() + " items");
				if (lvFirst == null) lvFirst = lvSet;
			}
			lvAgent.runBackup(lvFirst, new BackupStagingStub(), true);
			System.out.println("Backed up: " + lvAgent.catalogInfo());

			List<StoredItem> lvStored = lvAgent.baseStoredItemList();
			if (lvStored.get(0).enclosed() == null) {	// an empty catalog: the backup stored nothing
				System.out.println("Nothing stored: see the log");
				return;
			}
			for (StoredItem lvItem : lvStored)
				System.out.println("Stored: " + lvItem + ", backed up " + lvItem.getDateBackedUp());
			lvAgent.runRestore(new ArrayList<RestorableItem>(lvStored), new File(pArgs[0]));
			System.out.println("Restored into " + pArgs[0]);

			Throwable lvRebuilt = lvAgent.runRebuild(null, true, "AgentExample");
			System.out.println("Rebuilt: " + (lvRebuilt == null ? "done" : lvRebuilt.toString()));
		}
		finally {
			lvAgent.close();
		}
	}
}
