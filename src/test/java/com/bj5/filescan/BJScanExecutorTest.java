/*
 * Runs BJScanExecutor's scan threads over temporary folders of known file sizes and checks the
 * stats passed to the bridge. Each test first points user.home at a fresh temporary folder. It
 * then sets up the data folders, logger and settings, and makes sure a backup set exists. It
 * restores user.home in finally.
 */
package com.bj5.filescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.util.BJFilterFuncs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** C2: the folder-size scan, set up as BJScanExecutor.main sets it up, over a folder of known sizes. */
public class BJScanExecutorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes a file of the given length, making its folders first; only the size matters here, not
	 * the content.
	 */
	private void file(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
	}

	@Test public void scansFolderSizes() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home").getPath());	// the data folder is made with its parents
		BJScanExecutor exec = null;
		try {
			BJUserDataDirs dirs = BJUserDataDirs.sharedInstance();
			assertTrue(dirs.doSetupInstance() && BJLogger.doInit() && dirs.doLocalSettingsSetup());
			// A set is inserted only when the settings hold none, so a store that already has one
			// is reused as it is.
			if (BJSettingsDB.sharedInstance().getAllBUSets().isEmpty())
				BJSettingsDB.sharedInstance().insertSingleBUSet(new BJdbBackupSet((short) 1, "Scan"));
			File root = tmp.newFolder("Documents");
			file(new File(root, "a.txt"), 1000);
			file(new File(root, "sub/b.bin"), 2500);
			file(new File(root, "sub/deeper/c"), 7);
			final BlockingQueue<BJScanStats> done = new LinkedBlockingQueue<BJScanStats>();
			// The queue carries the stats from the callback to this thread, which waits on it with
			// poll.
			BJScanCocoaNtfyBridge bridge = new BJScanCocoaNtfyBridge() {
				protected void scanForItemIsDone(BJScanStats pStats) { done.add(pStats); }
			};
			exec = new BJScanExecutor(bridge);
			exec.startThreads();
			exec.addItemToScan(5, root.getPath());
			// poll gives null after 20 seconds without a result, and the next line then throws a
			// NullPointerException rather than failing an assertion.
			BJScanStats stats = done.poll(20, TimeUnit.SECONDS);
			assertEquals(5, stats.getItmUniqueId());
			// Three files: a.txt, b.bin and c. Three folders: root, sub and sub/deeper. Bytes:
			// 1000 + 2500 + 7 = 3507.
			assertEquals(3, stats.getNumFiles());
			assertEquals(3, stats.getNumFolders());
			assertEquals(3507L, stats.getBytes());
		} finally {
			// abortAll stops the scan threads even when an assertion has failed.
			if (exec != null) exec.abortAll();
			System.setProperty("user.home", home);
		}
	}

	@Test public void includedExtensionStillWalksSubfolders() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.newFolder("home2").getPath());
		BJScanExecutor exec = null;
		Vector<BJdbFilter> before = null;
		try {
			BJUserDataDirs dirs = BJUserDataDirs.sharedInstance();
			assertTrue(dirs.doSetupInstance() && BJLogger.doInit() && dirs.doLocalSettingsSetup());
			if (BJSettingsDB.sharedInstance().getAllBUSets().isEmpty())
				BJSettingsDB.sharedInstance().insertSingleBUSet(new BJdbBackupSet((short) 1, "Scan"));
			// The filters are saved here and put back in finally, since the settings store is
			// shared with other tests.
			before = BJSettingsDB.sharedInstance().getFilters();
			Vector<BJdbFilter> only = new Vector<BJdbFilter>();
			only.add(new BJdbFilter(BJFilterFuncs.TYPE_EXTEN, BJFilterFuncs.OP_ISNOT, "bin"));	// only .bin files
			BJSettingsDB.sharedInstance().setFilters(only);
			File root = tmp.newFolder("Docs");
			file(new File(root, "a.txt"), 1000);
			file(new File(root, "sub/b.bin"), 2500);
			final BlockingQueue<BJScanStats> done = new LinkedBlockingQueue<BJScanStats>();
			BJScanCocoaNtfyBridge bridge = new BJScanCocoaNtfyBridge() {
				protected void scanForItemIsDone(BJScanStats pStats) { done.add(pStats); }
			};
			exec = new BJScanExecutor(bridge);
			exec.startThreads();
			exec.addItemToScan(6, root.getPath());
			BJScanStats stats = done.poll(20, TimeUnit.SECONDS);
			// Only b.bin counts, at 2500 bytes, and it lies in sub, so the filter must not keep
			// the scan out of subfolders.
			assertEquals(1, stats.getNumFiles());
			assertEquals(2500L, stats.getBytes());
		} finally {
			if (exec != null) exec.abortAll();
			if (before != null) BJSettingsDB.sharedInstance().setFilters(before);
			System.setProperty("user.home", home);
		}
	}
}
