/*
 * Drives the recovery window: an outline of catalog records, a destination folder chosen through a
 * save sheet, and a Recover button enabled only while a row is selected. Catalog-change notices
 * matching this process trigger a reload through BJOVCatDataSource, keeping the refresh code that
 * call returns. The selectors built in the constructor route sheet results back to the callback
 * methods by name, so those method names and signatures must stay in step with them.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSOutlineView;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSSavePanel;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.bridge.Notice;
import com.bj5.catalog.BJdbCatalogDB;
import com.bj5.core.BJConstants;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BJRecoverWinControl extends NSWindowController {

	private static final long serialVersionUID = 1L;

	NSOutlineView tableViewOutline;

	NSButton btnDest;

	NSButton btnRecover;

	NSTextField txtItemToRecover;

	NSTextField txtDest;

	NSMatrix radRevOpts;

	NSTextField txtNumRevs;

	private String ivNibName = null;
	private BJOVCatRecord ivSelectedRecoverItem = null;
	/**
	 * Each selector's name and argument types must match a public method below, or the sheet
	 * cannot call it back.
	 */
	private NSSelector ivDestSlctr;
	private NSSelector ivAlrtEndSlctr;
	private NSSelector ivAlrtDismissSlctr;
	private NSSavePanel ivSavePanel = NSSavePanel.savePanel();

	/**
	 * Starts at 0 and is replaced by the value each reload returns.
	 */
	private int ivBckgrndListRfrshCode;

	/***
	 * Loads the window from the named nib and restores its saved frame under
	 * that same name.
	 */
	public BJRecoverWinControl(String nibName) {
		super(nibName);
		ivNibName = nibName;

		// If no frame was saved under this name, the current frame is saved so later restores find
		// one.
		if (!window().setFrameUsingName(nibName)) {
			window().saveFrameUsingName(nibName);
		}
		if (window().setFrameAutosaveName(nibName)) {
		}

		Class[] lvClasses1 = new Class[] { NSSavePanel.class, Integer.TYPE, Object.class, };
		ivDestSlctr = new NSSelector("savePanelDidEnd", lvClasses1);

		Class[] lvClasses2 = new Class[] { NSWindow.class, Integer.TYPE, Object.class };
		ivAlrtEndSlctr = new NSSelector("alertDidEnd", lvClasses2);
		ivAlrtDismissSlctr = new NSSelector("alertDismiss", lvClasses2);

	}

	public void awakeFromNib() {
		// The handler itself checks that the notice object carries this process's ID after the
		// update tag.
		BJDNC.addNoticeHandler(this, "handleCatDBHasChanged", "CatDBHasChanged", ("UICatDBUpdate"));

		// Newer AppKit versions resize only the last column; older ones have automatic fitting
		// turned off instead.
		if (NSApplication.appkitVersionNumber() >= 824.11) {
			tableViewOutline.setColumnAutoresizingStyle(4); // 4 = last column only
		} else {
			tableViewOutline.setAutoresizesAllColumnsToFit(false);
		}
		tableViewOutline.sizeLastColumnToFit();

		expandSingles();
	}

	/**
	 * Expands down a chain of single items: while the row count equals the counter, the last row
	 * is expanded, so one root folder with one subfolder opens both, stopping when any level has
	 * zero or several children.
	 */
	private void expandSingles() {
		int lvRows = 1;
		while (lvRows == tableViewOutline.numberOfRows()) {
			Object rowObj = tableViewOutline.itemAtRow(lvRows - 1);
			if (rowObj != null) {
				tableViewOutline.expandItem(rowObj);
			}
			lvRows++;
		}
	}

	private void redisplayFileList() {
		ivBckgrndListRfrshCode = BJOVCatDataSource.reLoadBackGroundArray(tableViewOutline, ivBckgrndListRfrshCode);
	}

	public void handleCatDBHasChanged(Object item) {
		Notice notice = BJDNC.receivedNotice(item);
		if (notice != null) {
			handle_CatDBHasChanged(notice);
		}
	}

	private void handle_CatDBHasChanged(Notice notice) {

		if (notice.name() == null) {
			BJLogger.addLine("handleCatDBHasChanged received null notification.name(): " + notice);
			return;
		}

		if (notice.object() == null) {
			BJLogger.addLine("handleCatDBHasChanged received null notification.object(): " + notice);
			return;
		}
		// The object must be the update tag followed by BJDNC.getPid(); other notices are only
		// logged.
		if (!((String) notice.object()).equals("UICatDBUpdate" + BJDNC.getPid())) {
			BJLogger.addLine("handleCatDBHasChanged received notification not understood: " + notice);
			return;
		}

		String lvEvent = notice.name();
		if (lvEvent.equals("CatDBHasChanged")) {
			redisplayFileList();
		} else {
			BJLogger.addLine("handleCatDBHasChanged received Event not understood: " + lvEvent);
		}
	}

	public void getListSelection() {
		int lvRow = tableViewOutline.selectedRow();

		if (lvRow < 0) {
			btnRecover.setEnabled(false);
			ivSelectedRecoverItem = null;
		} else {
			ivSelectedRecoverItem = (BJOVCatRecord) (tableViewOutline.itemAtRow(lvRow));
			btnRecover.setEnabled(true);
		}

		if (ivSelectedRecoverItem == null) {
			txtItemToRecover.setStringValue("");
		} else {
			// Folders get a trailing slash so the label shows whether a file or a folder will be
			// recovered.
			String lvPath = BJdbCatalogDB.sharedInstance().getPathFromCatID(ivSelectedRecoverItem.ivDBUniqueID());
			if (ivSelectedRecoverItem.ivDBAFolder()) {
				lvPath += "/";
			}
			txtItemToRecover.setStringValue(lvPath);
		}

	}

	public void fldNumRevs(Object sender) {

	}

	public void fldRevOpts(Object sender) {

	}

	/**
	 * The first failing check decides the message; the destination itself must not yet exist while
	 * its parent must, because mkdir creates it here.
	 */
	public void pshRecover(NSButton sender) {
		boolean lvContinue = true;
		String lvMsg = "There is a problem with the Destination.  Would you like to Set it now?\n\nReason:  ";
		// The path saved by savePanelDidEnd ends in a separator, which File drops, so
		// getParentFile still yields the enclosing folder.
		File lvRecoveryFolder = new File(txtDest.stringValue());

		if (lvRecoveryFolder == null) {
			lvMsg += "Null value returned.";
			lvContinue = false;
		} else if (txtDest.stringValue().equals("")) {
			lvMsg = "The Destination Folder to save the Recovered files into has not been set.  Would you like to Set it now?";
			lvContinue = false;
		} else if (lvRecoveryFolder.getParentFile() == null) {
			lvMsg += "Null value return by enclosing parent folder.";
			lvContinue = false;
		} else if (!lvRecoveryFolder.getParentFile().exists()) {
			lvMsg += "The enclosing parent folder is no longer valid.";
			lvContinue = false;
		} else if (lvRecoveryFolder.exists()) {
			lvMsg += "The Recovery folder already exists in this location.";
			lvContinue = false;
		}

		if (lvContinue && !lvRecoveryFolder.mkdir()) {
			lvMsg = "The Destination you selected could not be created in the chosen Folder.  Would you like to Set it again?";
			lvContinue = false;
		}

		if (!lvContinue) {
			BJLogger.addLine(lvMsg);
			// The default button calls alertDismiss, which opens the destination sheet again.
			NSAlertPanel.beginAlertSheet("Recover process can not continue", "Set Destination", "Cancel", null, window(), this, ivAlrtEndSlctr, ivAlrtDismissSlctr, null, lvMsg);
		} else {

			int lvNumRevs = 1;

			// Radio row 0 keeps one revision, row 1 uses the number typed in the field, and row 2
			// sets the count to 0.
			if (radRevOpts.selectedRow() == 1) {
				lvNumRevs = txtNumRevs.intValue();
			} else if (radRevOpts.selectedRow() == 2) {
				lvNumRevs = 0;
			}
			
			throw new Error("Removed BJRCVRMaster class");
		}
	}

	public void alertDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
		// OK.  Need to do nothing, only dismiss panel.
	}

	public void alertDismiss(NSWindow sheet, int returnCode, Object contextInfo) {
		// Only the default Set Destination button leads anywhere; Cancel just closes the sheet.
		if (returnCode == NSAlertPanel.DefaultReturn) {
			btnDest.performClick(null);
		}
	}

	public void pshSetDest(NSButton sender) {
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String lvStartName = BJConstants.appName() + " Recover " + formatter.format(now);
		String lvStartDir = ivSavePanel.directory();
		File lvNewFile;
		String lvFinalName = lvStartName;
		int lvCounter = 0;
		// Append a counter until the suggested name does not clash with an existing file.
		for (lvNewFile = new File(lvStartDir, lvFinalName); lvNewFile.exists(); lvNewFile = new File(lvStartDir, lvFinalName)) {
			lvCounter++;
			lvFinalName = lvStartName + " " + lvCounter;
		}
		ivSavePanel.setMessage("");
		ivSavePanel.beginSheetForDirectory(lvStartDir, lvFinalName, window(), this, ivDestSlctr, null);
	}

	public void savePanelDidEnd(NSSavePanel pSheet, int pReturnCode, Object pContextInfo) {
		if (pReturnCode != NSPanel.OKButton) { // Not OK
			return;
		}

		// The separator is appended so the field reads as a folder path.
		txtDest.setStringValue(pSheet.filename() + File.separator);
	}

	public boolean outlineViewShouldEditTableColumn(NSOutlineView ov, NSTableColumn tc, Object item) {
		// Returning false keeps every column read-only.
		return false;
	}

	public void windowWillClose(NSNotification aNotification) {
	}

	public void outlineViewSelectionDidChange(NSNotification aNotification) {
		getListSelection();
	}

	public void windowDidMove(NSNotification aNotification) {
		// Saving on each move keeps the frame restored by the constructor current.
		if (ivNibName != null) {
			window().saveFrameUsingName(ivNibName);
		}
	}

}
