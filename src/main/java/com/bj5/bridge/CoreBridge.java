package com.bj5.bridge;

import com.bj5.bridge.fail.AlerterFails;
import com.bj5.bridge.fail.AutoUpdaterFails;
import com.bj5.bridge.fail.BackupTimerFails;
import com.bj5.bridge.fail.NotifierFails;
import com.bj5.bridge.fail.UserDefaultsFails;
import com.bj5.bridge.fail.WorkspaceFails;

import java.util.Map;

/**
 * Main bridging class. Extend this to get a variant that implements
 * things like Alerter and UserDefaults on a given platform or for
 * a specific programming library.
 */
public class CoreBridge {

	/** Leverage the bridge to produce (via method) the current Alerter. */
	public static Alerter coreAlerter() {
		// Each static accessor goes through bridge(), so the first use of any of them creates the
		// default bridge.
		return bridge().getAlerter();
	}


	/** Leverage the bridge to produce (via method) the current UserDefaults. */
	public static UserDefaults coreUserDefaults() {
		return bridge().getUserDefaults();
	}


	/** Leverage the bridge to produce (via method) the current Workspace. */
	public static Workspace coreWorkspace() {
		return bridge().getWorkspace();
	}

	/** Leverage the bridge to place something into the log. */
	public static void log(String phrase) {
		bridge().nslog(phrase);
	}

	/** Leverage the bridge to obtain the setting of the support-tool indicator */
	public static boolean getIsSupportTool() {
		return bridge().isSupportTool();
	}


	/* Static reference to the interface implementation for this JVM. */
	private static volatile CoreBridge theBridge = null;

	/**
	 * call at the very beginning, before using the bridge,
	 * in case we're using a real bridge instead of
	 * the default bridge.
	 */
	public static void setBridge(CoreBridge useThis) {
		// Takes effect for later bridge() calls. Services that callers already obtained from an
		// earlier bridge stay with them.
		theBridge = useThis;
	}

	/**
	 * The bridge is created lazily and without locking, so concurrent first calls may each build
	 * and init one. The last assignment wins, and volatile makes it visible to other threads.
	 */
	public static CoreBridge bridge() {

		if (theBridge == null) {
			CoreBridge thisBridge = new CoreBridge();
			try {
				// The class is loaded by name, so its absence or a wrong type leaves the plain
				// CoreBridge with its default services.
				thisBridge = createDefaultBridge();
			} catch (Throwable tossed) {
				tossed.printStackTrace();
			}
			// init() runs before the bridge is published, so other threads never see it
			// uninitialized.
			thisBridge.init();
			theBridge = thisBridge;
		}
		return theBridge;
	}

	private static CoreBridge createDefaultBridge() throws Exception {
		String classname = "com.bj5.bridge.cj.CJBridge";
		return (CoreBridge) Class.forName(classname).newInstance();
	}


	/* Indicate if this module is a support tool. Used for
	 *	suppressing black-box responses when the intended audience
	 * 	is people other than support people. */
	protected boolean isSupportTool;

	/**
	 * The getters return these defaults until a subclass assigns its own.
	 */
	protected Alerter alerter = new AlerterFails();
	protected BackupTimer backupTimer = new BackupTimerFails();
	protected Notifier notifier = new NotifierFails();
	protected UserDefaults userDefaults = new UserDefaultsFails();
	protected Workspace workspace = new WorkspaceFails();


	/**
	 * Protected so that the bridge is built through the
	 * public static CoreBridge bridge() method rather than
	 * by calling the constructor directly.
	 */
	protected CoreBridge() {
	}

	protected void init() {
	}


	/** Display the environment into the stderr nslog for debugging. */
	protected void initShowEnv() {
		Map<String, String> envMap = System.getenv();
		for (String key : envMap.keySet()) {
			String val = envMap.get(key);
			nslog(" env " + key + " = " + val);
		}
	}


	// ::::::::: Logging routines :::::::::

	/**
	 * A general log method.
	 * Send the text to the console via System.err.
	 */
	public void nslog(String phrase) {
		System.err.println(nsloggable(phrase));
	}

	/** The subclass can take text that would still crash it, and deliver loggable forms here. */
	protected String nsloggable(String phrase) {
		// Null is turned into "" so that nslog never prints the word "null".
		if (phrase == null) {
			return "";
		}
		return phrase;
	}

	/* Logs the message, then prints the stack trace of the cause.
	 * Subclasses can present this to the user in another way. */
	public void explain(Throwable cause, String devResponse) {
		nslog(devResponse);
		// cause must not be null, or this call throws.
		cause.printStackTrace();
	}


	// :::::: Information Access :::::::

	/**
	 * Returns the support-tool indicator state. If this generally-useful program
	 * has been turned into a support tool, so that it is targetted to internal
	 * support people rather than ordinary users, then the <tt>isSupportTool</tt> flag
	 * will be set. By default, the flag is <em>false</em>, and the program is said
	 * to be running in ordinary user-mode.
	 */
	public boolean isSupportTool() {
		return isSupportTool;
	}

	/**
	 * Must be called during initialization specifically to allow
	 * the dev-debug failure messages to appear.
	 */
	public void setIsSupportTool() {
		// A repeated call is reported but not refused, and the flag stays true.
		if (isSupportTool) {// Expect a call only once or not at all.
			explain(new Exception("isSupportTool already true"), "Unexpected");
		}
		isSupportTool = true;
	}


	// ::::::::::: Factory Methods :::::::::::


	/** Used for getting an Alerter instance. */
	public Alerter getAlerter() {
		return alerter;
	}

	/** Used for getting a BackupTimer instance. */
	public BackupTimer getBackupTimer() {
		return backupTimer;
	}


	/** Used for getting a Notifier instance. */
	public Notifier getNotifier() {
		return notifier;
	}

	/** Used for getting a UserDefaults instance. */
	public UserDefaults getUserDefaults() {
		return userDefaults;
	}


	/** Used for getting a Workspace instance. */
	public Workspace getWorkspace() {
		return workspace;
	}


	/** Create and return an auto-updater instance. non-concrete fails */
	public AutoUpdater createAutoUpdater() {
		// Every call returns a new instance.
		return new AutoUpdaterFails();
	}
}
