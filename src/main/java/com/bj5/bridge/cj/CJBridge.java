/*
 * Builds the Cocoa-Java CoreBridge by filling its inherited service fields; nslog writes to
 * NSSystem.log and each createAutoUpdater call returns a new BJXUpdater.
 */
package com.bj5.bridge.cj;

import com.apple.cocoa.foundation.NSSystem;
import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.basic.Notifier_Daemon;

public class CJBridge extends CoreBridge
{

public CJBridge()
	{
	super();
	alerter           = new Alerter_CJ();
	backupTimer       = new BJXBackupTimer();
	userDefaults      = new UserDefaults_CJ();
	workspace         = new Workspace_CJ();
	// Reads the system property bridge.daemon; only the text "true" (any case) selects
	// Notifier_Daemon.
	boolean backendOnly = Boolean.getBoolean("bridge.daemon");
	if (backendOnly)
		notifier = new Notifier_Daemon();
	else
		notifier = new BJXNotifier();
	}


@Override
public void nslog(String msg) {
	NSSystem.log(msg);
	}


@Override
public AutoUpdater createAutoUpdater() {
	return new BJXUpdater();
	}

}
