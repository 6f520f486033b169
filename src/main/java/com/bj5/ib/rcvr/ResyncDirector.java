/*
 * Each performResync call resets the result flags, creates a fresh RebuildObserver and progress
 * controller, and either starts the resync at once or first shows a save panel, as a sheet on a
 * parent window or as a modal dialog. When that panel ends with OK the catalog is copied to the
 * chosen file and the resync follows. resyncModalRun starts the rebuild with the progress
 * controller as observer and blocks in its modal loop until rebuildEndsSession halts it, then
 * resyncModalResult sets didSucceed and shows the alert.
 */
package com.bj5.ib.rcvr;

import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.sess.rcvr.RebuildObserver;
import com.bj5.sess.rcvr.Rebuilding;
import com.bj5.sess.rcvr.RebuildingMsgs;

import java.io.File;
import java.util.Map;

/**
 * Runs a catalog resync with a modal progress window, optionally saving the catalog first.
 */
public class ResyncDirector extends Rebuilding {
	
	private Progress1WinController resyncProgCtrlr;
	private NSSavePanel savePanel;

	public ResyncDirector(Map<String,String> pMsgDict) {
		super(pMsgDict);
	}
	
	private static final String SAVE_DIR_KEY = "refreshDir";
	
	/**
	 * Tries the stored directory, then the user's desktop, then the home directory, taking the
	 * first that is an existing directory.
	 */
	private String saveDir() {
		String pathname = BJConfig.config().userStringForKey(SAVE_DIR_KEY);
		if (pathname != null  &&  (pathname.length() > 0)) {
			File saveDir = new File(pathname);
			if (saveDir.isDirectory()) {
				return saveDir.getAbsolutePath();
			}
		}
		File dir = BJFileUtil.userDesktopDir();
		if (dir.isDirectory()) {return dir.getAbsolutePath();}
		return CoreBridge.coreWorkspace().userHome();
	}
	
	private void saveDir(String pathname) {
		BJConfig.config().setUserKeyToValue(SAVE_DIR_KEY, pathname);
	}
	
	/**
	 * Returns the first name not yet taken: if the base name and the base plus " 1" both exist,
	 * the loop returns the base plus " 2". When the directory does not exist the base name is
	 * returned unchecked.
	 */
	private String suggestName(String initialSaveDir) {
		String basename = BJConfig.appName() + " " + "Catalog" + " copy";
		File saveDir = new File(initialSaveDir);
		if (saveDir.isDirectory()) {
			String possible = basename;
			for (int N=1 ;  ; N++) {
				File prospect = new File(saveDir,possible);
				if (prospect.exists()) {
					possible = basename + " " + N;
					continue;
				}
				return possible;
			}
		}
		return basename;
	}
	
	/**
	 * Only the success alert is skipped; failures are still reported.
	 */
	private boolean suppressSuccessAlert;
	public void suppressAlertForSuccess(boolean suppressAlert) {
		suppressSuccessAlert = suppressAlert;
	}
	
	private volatile boolean didCancel;
	private volatile boolean didSucceed;
	
	public boolean didCancel() {
		return didCancel;
	}
	public boolean didSucceed() {
		return didSucceed;
	}
	
	/**
	 * If our client lacks a parentWindow, null must be passed for it.
	 * 
	 * @param parentForSaveSheet can be null.
	 */
	public void performResync(boolean saveCatalog, NSWindow parentForSaveSheet, boolean skipSyncCheck, String actionOrigin)
	{
		didSucceed = false;
		didCancel = false;
		// While settings data is being entered the resync is refused with a beep, leaving both
		// flags false.
		if (BJSettingsDB.enteringData()) {
			resyncBeep();
			return;
		}
		this.savePanel = null;
		
		if (BJConfig.getBoolean("test.refresh.nosheet")) {
			parentForSaveSheet = null;
		}
		
		String titleMsg = textFor(PROGRESS_TITLE);
			
		rebuildHelper = new RebuildObserver(this,actionOrigin);
		resyncProgCtrlr = new Progress1WinController("Progress1",titleMsg);
		
		// beginSheet returns at once, so on the sheet path performResync returns before the
		// resync, which runs later from resyncSavePanelEnds; the dialog path blocks until save and
		// resync are done.
		if (saveCatalog) {
			if (parentForSaveSheet != null) {
				doSaveSheet(parentForSaveSheet);	// save the catalog, as a sheet
			} else {
				doSaveDialog();	// save the catalog, as a dialog
			}
		} else {
			resyncModalRun(skipSyncCheck);
		}
	}
	
	/**
	 * Its delegate refuses a file name that already exists in the chosen directory.
	 */
	private SaveDelegate saveDelegate = new SaveDelegate();
	
	private void makeSavePanel() {
		NSSavePanel panel = NSSavePanel.savePanel();
		String msg = textFor(SAVE_MSG);
		if (msg != null) {panel.setMessage(msg);}
		msg = textFor(SAVE_TITLE);
		if (msg != null) {panel.setTitle(msg);}
		if (saveDelegate != null) {panel.setDelegate(saveDelegate);}
		this.savePanel = panel;	
	}

	private void doSaveDialog() {
		makeSavePanel();
		String saveDir = saveDir();
		String suggName = suggestName(saveDir);
		int panelResult = savePanel.runModalInDirectory(saveDir, suggName);
		// The panel's directory is remembered even when the user cancels.
		saveDir(savePanel.directory());
		resyncSaveEnded(null,panelResult,savePanel.filename());
	}
	
	private void doSaveSheet(NSWindow window) {
		makeSavePanel();
		String saveDir = saveDir();
		String suggName = suggestName(saveDir);
		// These types must match resyncSavePanelEnds exactly, since the panel calls it by selector
		// when the sheet ends.
		final Class<?>[] argClasses = {NSSavePanel.class,int.class,Object.class};
		NSSelector resyncSaveEndsSelector = new NSSelector("resyncSavePanelEnds",argClasses);
		savePanel.beginSheetForDirectory(saveDir,suggName,window,this,resyncSaveEndsSelector,null);
	}
	
	/**
	 * Invoked through its selector when the save sheet ends.
	 * @param pSheet
	 * @param pReturnCode 1 if the user clicked "Save".
	 * @param pContextInfo null for this use
	 */
	void resyncSavePanelEnds(NSSavePanel pSheet, int pReturnCode, Object pContextInfo) {
		saveDir(pSheet.directory());
		resyncSaveEnded(pSheet,pReturnCode,pSheet.filename());
	}
	
	private void resyncSaveEnded(NSSavePanel pSheet, int panelResultCode, String filename) {
		// Cancelling sets didCancel and skips both save and resync. After a successful copy the
		// resync always runs with skipSyncCheck true; a failed copy goes straight to the result
		// alert.
		if (panelResultCode != NSPanel.OKButton) {didCancel=true; return;}
		File saveTo = new File(filename);
		if (pSheet != null) {pSheet.orderOut(null);}
		Exception failure = rebuildHelper.rebuildSavesCatalogTo(saveTo);
		if (failure != null) {
			resyncModalResult(failure);
		} else {
			resyncModalRun(true);
		}
	}

	@Override protected void rebuildBeginsSession(String pTitle) {
	}
	
	@Override protected void rebuildEndsSession(Throwable pException) {
		// Halting the controller ends its polling loop, so runModalSession in resyncModalRun
		// returns.
		resyncProgCtrlr.haltModalSession();
	}
	
	/**
	 * The outcome field is cleared first so only this run's result is reported. The finally block
	 * reports even if the run throws, and drops the controller, which performResync creates anew.
	 */
	private void resyncModalRun(boolean skipSyncCheck) {
		rebuildEndedWith = null;
		// The Stop button of the progress window stays disabled.
		boolean lvEnableStop = false;
		Throwable caught = null;
		try {
			resyncProgCtrlr.initModalSession("",true,lvEnableStop);
			rebuildHelper.startRebuild(skipSyncCheck, resyncProgCtrlr);
			resyncProgCtrlr.runModalSession();
		}
		finally {
			caught = rebuildEndedWith;
			rebuildEndedWith = null;
			resyncModalResult(caught);
			resyncProgCtrlr = null;
		}
	}
	
	/**
	 * Marks the rebuild inactive before alerting; title, message and button all derive from the
	 * same throwable.
	 */
	private void resyncModalResult(Throwable caught) {
		rebuildSetActive(false);
		didSucceed = isSuccess(caught);
		if (didSucceed && suppressSuccessAlert) {
			return;
		}
		String title = RebuildingMsgs.alertTitleFor(caught,this);
		String message = RebuildingMsgs.alertMessageFor(caught,this);
		String btn1 = RebuildingMsgs.alertButtonFor(caught,this);
		BJLogger.addTrace("resync","run modal alert: " + title);	
		resyncBeep();
		CoreBridge.coreAlerter().runAlert(title, message, btn1,null,null);
	}
	
	private void resyncBeep() {
		CoreBridge.coreWorkspace().beep();
	}
}
