package com.bj5.filescan;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.core.BJDNC;

public class BJScanCocoaNtfyBridge extends NSObject {

	private static final long serialVersionUID = 1L;

	private static final boolean DEVMODE = false;

	/**
	 * Built before the constructor body runs, so the thread started there already has an executor
	 * whose done-callback targets this bridge.
	 */
	BJScanExecutor ivScanExec = new BJScanExecutor(this);
	
	// Constructor
	public BJScanCocoaNtfyBridge() {
		// Starts the "ScanExecutor" thread - main loop & "poller" for work items to scan  
		new Thread(ivScanExec).start();
	}
	/**
	 * awakeFromNib allows us to perform additional setup of objects that have been loaded from a 
	 * Nib. Here it registers the notification observers.
	 */

	protected void awakeFromNib() {	
		// Observers are registered only here, so the handlers receive nothing until the Nib
		// loading calls this.
		addNotifyObservers();		
	}
	@Override
	protected void finalize() throws Throwable {
		// Unregisters this instance before it is finalized.
		removeNotifyObserver();
		super.finalize();
	}
	/**
	 * Registers one NSSelector per notification name, each pointing at its own handler
	 * on this instance, with the default notification center.
	 */	
	private void addNotifyObservers() {
        NSSelector					lvHndlrSelector = null;       
		
		// Listener/Handler for scanning for specific item ...
        lvHndlrSelector = new NSSelector("handleNtfyStartStatsForItem", new Class[]{NSNotification.class});
        // A null object argument accepts these notifications from any sender; the same holds for
        // the two registrations below.
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "StartStatsForItem", null);

		// Listener/Handler to abort scanning for specific item ...
        lvHndlrSelector = new NSSelector("handleNtfyAbortStatsForItem", new Class[]{NSNotification.class});
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "AbortStatsForItem", null);

		// Listener/Handler to abort all scanning ...
        lvHndlrSelector = new NSSelector("handleNtfyAbortAllStats", new Class[]{NSNotification.class});
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "AbortAllStats", null);    
	}
	
	private void removeNotifyObserver() {
		BJDNC.removeObserver(this);
	}
	
	/*
	 * HANDLERS:
	 * ---------
	 * Handle notifications from other objects.
	 */
	// Acts on notification to hand the passed-in item to the scan executor
	public void handleNtfyStartStatsForItem(NSNotification pNotification) {
		String 			lvNtfyName = pNotification.name();
		NSDictionary	lvNtfyUsrInfoDict = pNotification.userInfo();
		Integer 		lvUnqId = null;
		String 			lvFullPath = null;
		
		if (!lvNtfyName.equals("StartStatsForItem")) {
			System.out.println("BJScanCocoaNtfyBridge.handleNtfyStartStatsForItem() received non StartStatsForItem notification: " + lvNtfyName);
			return;
		}
		if (lvNtfyUsrInfoDict == null) {
			System.out.println("BJScanCocoaNtfyBridge.handleNtfyStartStatsForItem() received null userInfo dict: " + lvNtfyName);
			return;
		}
		// An empty dictionary has neither key, so it is rejected before the casts below.
		if (lvNtfyUsrInfoDict.count() <= 0) {
			System.out.println("BJScanCocoaNtfyBridge.handleNtfyStartStatsForItem() received EMPTY userInfo dict: " + lvNtfyName);
			return;
		}
		
		// Extract attributes to pass to worker
		lvUnqId = ((Number) 	lvNtfyUsrInfoDict.valueForKey("bitmUniqueId")).intValue();
		// The values must be a number and a String, or the casts throw ClassCastException and
		// nothing is queued.
		lvFullPath = (String) 	lvNtfyUsrInfoDict.valueForKey("bitmFullPath");
		
		// Adds the item to scan to exec service 
		ivScanExec.addItemToScan(lvUnqId, lvFullPath);
	}
	/**
	 * Must stay public with this signature, because the selector registered for
	 * "AbortStatsForItem" names this method.
	 */
	public void handleNtfyAbortStatsForItem(NSNotification pNotification) {
		return;
	}
	public void handleNtfyAbortAllStats(NSNotification pNotification) {
		return;
	}
	/**
	 * Runs on the executor's result thread, so observers receive the notification on that thread.
	 * The key "bitmUniqueId" matches the start request, and bytes go in as a Long.
	 */
	protected void scanForItemIsDone(BJScanStats pStats) {
        NSMutableDictionary userInfo = new NSMutableDictionary();
        userInfo.setObjectForKey(new Integer(pStats.getItmUniqueId()), "bitmUniqueId");
        userInfo.setObjectForKey(new Integer(pStats.getScanStatus()), "bitmScanStatus");
        userInfo.setObjectForKey(new Integer(pStats.getReadPermErrs()), "bitmScanPrmssnErr");
        // Never null here, since BJScanStats starts the string as "" and shows no setter.
        userInfo.setObjectForKey(pStats.getErrorString(), "bitmScanErrString");
        userInfo.setObjectForKey(new Integer(pStats.getNumFiles()), "bitmScanNumFiles");
        userInfo.setObjectForKey(new Integer(pStats.getNumFolders()), "bitmScanNumFolders");
        userInfo.setObjectForKey(new Long(pStats.getBytes()), "bitmScanNumBytes");
		NSNotificationCenter.defaultCenter().postNotification(
				new NSNotification("StatsForItemIsDone", this, userInfo));   		
        
	}
}
