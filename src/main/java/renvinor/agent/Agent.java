/*
 * A process-wide facade that must be opened before it does any work. open() runs a fixed chain of
 * setup checks: platform versions, local directories, logging, refused start states, the settings
 * file and the catalog. It marks the agent open only when all of them return. Each public action
 * first calls mustBeOpen(), then either reads the shared catalog or settings database directly or
 * builds a new BackupJob, RestoreJob or RebuildJob for that one call. close() stops the backup
 * timer, saves settings, closes the catalog and the log, and clears the open flag. Setup and
 * shutdown failures reach callers as an AgentException built by alertable() with a short title.
 */
package renvinor.agent;

import com.bj5.bridge.BackupStager;
import com.bj5.bridge.CoreBridge;
import com.bj5.catalog.BJTempDir;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.ib.BJBackupTimer;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.sess.rcvr.Rebuilding;
import com.bj5.sess.rcvr.RebuildingMsgs;
import com.bj5.sess.rcvr.RestorableItem;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Agent {

	/**
	 * The single instance is created eagerly, and the private constructor leaves agent() as the
	 * only way to reach it.
	 */
	private static final Agent theAgent = new Agent();
	public static Agent agent() { return theAgent; }

	//

	private volatile boolean isOpen;

	/**
	 * Reads the volatile flag without taking the lock that open() and close() hold, so callers on
	 * other threads still see the latest state.
	 */
	public boolean isOpen () { return isOpen; }

	//

	// catalogInfo[map], catalogReset[map]
	public static final String SYNC_CODE_KEY = "syncCode"; // Integer
	public static final String UNIQUE_ID_KEY = "uniqueID"; // Integer
	public static final String BEFORE_ID_KEY = "beforeID"; // Integer

	//

	private void log (String inString) { CoreBridge.log(inString); }

	//

	private void mustBeOpen () throws AgentException {
		// Every public action calls this guard first, so none of them touches the shared databases
		// before open() has finished.
		if (!isOpen) throw alertable("Uninitialized Agent", "Agent must be open before it can perform any actions.");
	}

	//

	private AgentException alertable (String titleString, Throwable throwable)
		{ return new AgentException(titleString, throwable); }

	/**
	 * The message text becomes a nested AgentException passed as the cause, which gives both
	 * overloads the same title-plus-cause shape.
	 */
	private AgentException alertable (String titleString, String messageString)
		{ return new AgentException(titleString, new AgentException(messageString)); }

	//

	private Map<String, Object>	newMap () { return new HashMap<String, Object>(); }

	//

	private Agent () {}

	//

	public synchronized void open () throws Exception {
		// The steps run in sequence, and the first one that throws stops the rest, so a version
		// failure is reported before any later step runs.
		setupCheckPlatformVersions();

		setupDirs();
		setupLogger();
		setupNoBadStates();
		setupAt1();
		setupSettings();

		setupCatalog();
		// The flag is set last, so an exception from any setup step leaves the agent closed and
		// mustBeOpen() refuses every action.
		isOpen = true;
	}
	public synchronized void close () throws Exception {
		// Closing an agent that never opened, or that is already closed, does nothing.
		if (!isOpen) return;

		shutdownTimer();
		shutdownSettings();
		shutdownCatalog();
		shutdownLogger();
		shutdownOthers();
		// This line is reached only when every shutdown step returns. If one throws, the flag
		// stays true and a later close() starts again from the timer.
		isOpen = false;
	}

	//

	public Map<String, ?> catalogInfo ()
		throws Exception
	{
		mustBeOpen();

		BJdbCatalogDB catDB = BJdbCatalogDB.sharedInstance();
		Map<String, Object> theMap = newMap();
			// Both values are read from the shared catalog at call time, and the agent caches
			// nothing.
			theMap.put(SYNC_CODE_KEY, catDB.getCurrentSyncCode());
			theMap.put(UNIQUE_ID_KEY, catDB.getCurrentUnique());
		return theMap;
	}

	public Map<String, ?> catalogReset ()
		throws Exception
	{
		mustBeOpen();

		//

		BJdbCatalogDB catDB = BJdbCatalogDB.sharedInstance();

		// The value is read before resetNextUnique() so that the returned map holds it from both
		// sides of the reset.
		int before = catDB.getCurrentUnique();
		catDB.resetNextUnique();
		Map<String, Object> theMap = newMap();
			theMap.put(BEFORE_ID_KEY, before);
			theMap.put(UNIQUE_ID_KEY, catDB.getCurrentUnique());
		return theMap;
	}

	//

	public Iterable<BJdbBackupSet> iterableBUSets ()
		throws Exception
	{
		mustBeOpen();

		// Delegates directly to the shared settings database; the agent adds only the open check.
		return BJSettingsDB.sharedInstance().getAllBUSets();
	}

	public void runBackup (BJdbBackupSet inSet, BackupStager inProgress, boolean inIsManual)
		throws Exception
	{
		mustBeOpen();

		// A new BackupJob is built for each call, so its callback counter starts fresh on every
		// run.
		new BackupJob().runBackup(inSet, inProgress, inIsManual);
	}

	//

	// base for display of restorable items
	public List<StoredItem> baseStoredItemList ()
		throws Exception
	{
		mustBeOpen();

		//

		StoredItem enc = new StoredItem(BJdbCatalogDB.sharedInstance().restorableItemBase());
		// The list always holds exactly one element: the catalog's base restorable item, wrapped
		// so that it displays by pathname.
		return Collections.singletonList(enc);
	}

	public void runRestore (List<RestorableItem> inItemsList, File inDestFolder)
		throws Exception
	{
		mustBeOpen();

		new RestoreJob().runRestore(inItemsList, inDestFolder);
	}

	public Throwable runRebuild (File inSaveCatalogTo, boolean inSkipSyncCheck, String inActionOrigin)
		throws Exception
	{
		mustBeOpen();

		// The basic task messages for this origin are extended with texts for the save step and
		// for the already-in-sync case before the job is built.
		Map<String, String> messages = RebuildingMsgs.msgsForBasicTask(inActionOrigin);
			messages.put(Rebuilding.SAVE_TASK, "Saving Catalog");
			messages.put(Rebuilding.IN_SYNC, "Local Catalog is already in sync.");
		RebuildJob job = new RebuildJob(messages);
		job.runRebuild(inSaveCatalogTo, inSkipSyncCheck, inActionOrigin);
		// Reached only if runRebuild() returned normally, because RebuildJob throws a
		// RebuildException whenever the rebuild did not succeed.
		return job.rebuildEndedWith();
	}

	// - Setup

	private void setupCheckPlatformVersions () throws Exception {

		// See Conversions.decodeDelimitedVersion()
		int MULT = 100;
		// A missing system property defaults to an empty string before decoding. The Java version
		// is decoded to two parts and the OS version to three, both with the same multiplier, so
		// each can be compared directly with its required value below.
		String jvmVersStr		= System.getProperty("java.version", "");
		long jvmVersion			= Conversions.decodeDelimitedVersion(jvmVersStr, 2, MULT);
		String osVersStr		= System.getProperty("os.version", "");
		long osVersion			= Conversions.decodeDelimitedVersion(osVersStr, 3, MULT);

		int jvmRequired			= 105; // 1.5
		// A user or config number named osRequired can override the OS floor; the Java floor is
		// fixed.
		Number osRequired		= BJConfig.getUserOrConfigNumber("osRequired", 100410); // 10.4.10

		// Both floors must be met. Failing either one raises the same alert, whose text shows the
		// OS floor re-encoded with dots next to the running versions.
		if (!((jvmVersion >= jvmRequired) && (osVersion >= osRequired.longValue()))) {

			String titleString = "Upgrade Required";
			String encoded = Conversions.encodeDelimitedVersion(osRequired.longValue(), MULT, ".");
			String messageString = "You must upgrade your operating system to at least Mac OS X v" + encoded + " with Java 5" +
									" before running " + BJConfig.appName() + " on this computer." +
									"\n\nYou have OS version " + osVersStr + ", Java " + System.getProperty("java.runtime.version");
			throw alertable(titleString, messageString);
		}
	}

	private void setupDirs () throws Exception {
		// A true result from directory setup lets startup continue; a false result becomes an
		// alert.
		if (BJUserDataDirs.sharedInstance().doSetupInstance()) return;

		String titleString = "Directory Setup Failure";
		String messageString = "An error occurred setting up local directories.";
		throw alertable(titleString, messageString);
	}

	private void setupLogger () throws Exception {
		// The same pattern applies here: a false result from logger init aborts open().
		if (BJLogger.doInit()) return;

		String titleString = "Logging Setup Failure";
		String messageString = "The logging facility could not be set up.";
		throw alertable(titleString, messageString);
	}

	private void setupNoBadStates () throws Exception {

		// Startup is refused while the user defaults carry the auto-update relaunch flag.
		if (CoreBridge.coreUserDefaults().booleanForKey("BJAutoUpdateLaunch")) {
			String titleString = "Can't Relaunch After Auto-Update";
			String messageString = "Doesn't support relaunch after auto-update.";
			throw alertable(titleString, messageString);
		}

		// Startup is also refused while Rebuilding reports the catalog-corruption marker as
		// present.
		if (Rebuilding.isCatalogCorrupted()) {
			String titleString = "Catalog Previously Inconsistent";
			String messageString = "Doesn't support launch with a catalog-inconsistent marker-file present.";
			throw alertable(titleString, messageString);
		}
	}

	private void setupAt1 () {
		// addLine(null) is called first, then the startup line with the runtime, OS and program
		// versions, then a trace of the notifier puid.
		BJLogger.addLine(null);
		String versOS = BJConstants.bjkVersOS();
		String lvVersString = BJConstants.bjkVersString();
		String actionStr = "Agent initialized:";
		BJLogger.addLine(actionStr + " (" + System.getProperty("java.runtime.version") + versOS + "_" + lvVersString + ").");
		BJLogger.addTrace("puid", "= " + CoreBridge.bridge().getNotifier().puid());
	}

	private void setupSettings () throws Exception {

		String titleString = "SettingsDB Failure";
		// This is a placeholder only; every throw below assigns a specific message first.
		String messageString = "??";

		if (!BJUserDataDirs.sharedInstance().doLocalSettingsSetup()) {

			messageString = "Could not setup SettingsDB file: " + BJUserDataDirs.sharedInstance().getSettingsFile();
			throw alertable(titleString, messageString);
		}

		// An incomplete setup state is logged but does not stop startup.
		if (BJUserDataDirs.sharedInstance().getEasySetupState() != BJUserDataDirs.FULLYCONFIG) {
			log(" ## SettingsDB is not fully configured.");
			log("     status: " + BJUserDataDirs.sharedInstance().easySetupString());
		}

		// A set abort-quit preference refuses startup.
		if (BJSettingsDB.sharedPrefs().getAbortQuit()) {
			messageString = "The local SettingsDB file appears to be busy, or the program crashed" +
					" in an earlier run and left the file in a busy state." +
					"\n\nCan't run when SettingsDB getAbortQuit() is true.";
			throw alertable(titleString, messageString);
		}
	}

	// Sets up the local catalog.
	private void setupCatalog () throws Exception {

		// The temp directory is initialized before catalog setup, and shutdownCatalog() deletes it
		// again.
		BJTempDir.doInit();

		if (BJdbCatalogDB.doLocalCatalogSetup()) return;

		// prefer the exception caught during setup as the cause
		Exception exception = BJdbCatalogDB.sharedInstance().caughtLast();
		// Falls back to a generic cause when the catalog recorded no exception, so the alert
		// always carries one.
		if (exception == null) exception = new AgentException("Catalog not opened (see log for possible cause).");
		String titleString = "Catalog Setup Failure";
		throw alertable(titleString, exception);
	}

	// - Shutdown

private void shutdownTimer () { BJBackupTimer.sharedInstance().turnOff(); }

private void shutdownSettings () throws Exception {
	// Refuses to save while enteringData is set, which BackupJob holds for the whole length of a
	// backup run.
	if (BJSettingsDB.enteringData())
		{ throw alertable("Invalid State", "BJSettingsDB.enteringData() is true"); }

	// With no settings instance there is nothing to save, and shutdown carries on.
	if (BJSettingsDB.sharedInstance() == null) return;

	if (BJSettingsDB.saveToDisk()) return;

	throw alertable("Settings Failure", "Could not save the settings file to disk.");
}

private void shutdownCatalog () {
	// The catalog is closed before its temp folder is removed.
	BJdbCatalogDB.sharedInstance().doCloseDB();

	BJTempDir.deleteFolder(); // clean up temp
}

private void shutdownLogger () {
	BJLogger.addLine("Application Quit.");
	BJLogger.closeFile(true);
}

private void shutdownOthers () {
	// Flushes the user defaults as the last shutdown step.
	CoreBridge.coreUserDefaults().synchronize();
}

}
