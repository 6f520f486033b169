package com.bj5.ib;

import com.bj5.bridge.BackupTimer;
import com.bj5.bridge.CoreBridge;

/**
 *
 * Convenience class to access the backup timer held by the core bridge.
 *
 *
 */
public class BJBackupTimer
	{
	
	/**
	 * Retrieves the backup timer from the core bridge.<br>
	 *<br>
	 */
	public static BackupTimer sharedInstance()
		{
		// Returns whatever the bridge holds; no timer is created here.
		return CoreBridge.bridge().getBackupTimer();
		}
	}
