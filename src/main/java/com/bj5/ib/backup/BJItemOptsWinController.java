/*
 * Drives a modal window that edits one BJdbBUItem's backup options. prepareForDisplay must run
 * first: it keeps the item, builds a File from its stored path, and copies the day and copy
 * counts, the path, the checkbox states and the radio rows into the controls. pshOK writes the
 * controls back into the same item and ends the modal session with stopModal, while pshCancel ends
 * it with abortModal and leaves the item unchanged. The constructor and windowDidMove keep the
 * window frame saved under the nib name.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbBUItem;

import java.io.File;

public class BJItemOptsWinController extends NSWindowController {
	private static final long serialVersionUID = 1L;

	/* ***********************************************************************************************
	 * Instance Variables
	 * ** *********************************************************************************************
	 */
	private String ivNibName = null;
	/**
	 * Item under edit: set by prepareForDisplay, written by pshOK, then set to null there.
	 */
	private BJdbBUItem ivBUItem = null;
	/**
	 * Built from the item's stored path. pshOK stores its absolute form back, so a relative path
	 * such as docs is saved resolved against the process working directory.
	 */
	private File ivFileObj = null;

	NSButton chkFollowSymLinks;
	NSButton chkItemIsFolder;
	NSButton chkResolveAliases;
	NSMatrix radDelOpts;
	NSMatrix radRevOpts;
	NSTextField txtDelDays;
	NSTextField txtFullPath;
	NSTextField txtRevCopies;

	public BJItemOptsWinController(String windowNibName) {
		super(windowNibName);

		// Restores the frame last saved under this name. When none exists, the current frame is
		// saved so the name has an entry.
		if (!window().setFrameUsingName(windowNibName)) {
			// just in case it was never saved, so setFrameUsingName returns
			// false
			window().saveFrameUsingName(windowNibName);
		}

		// Autosave keeps the stored frame current as the window changes. A false result is only
		// logged and construction goes on.
		if (!window().setFrameAutosaveName(windowNibName)) {
			BJLogger.addLine(windowNibName + " setFrameAutosaveName was false");
		}

		ivNibName = windowNibName;
	}

	public void windowWillClose(NSNotification aNotification) {

	}

	public void windowDidMove(NSNotification aNotification) {

		// The name is set at the end of the constructor, so a move before then saves nothing.
		if (ivNibName != null) {
			window().saveFrameUsingName(ivNibName);
		}

	}

	public void pshCancel(NSButton sender) {

		NSApplication lvApp = NSApplication.sharedApplication();

		// abortModal makes the modal run return the aborted response, so Cancel can be told apart
		// from OK, and no field of the item is changed.
		lvApp.abortModal();
	}

	public void pshOK(NSButton sender) {

		ivBUItem.setDelOpt1Days(txtDelDays.intValue());
		ivBUItem.setRevOpt1Copies(txtRevCopies.intValue());

		ivBUItem.setFullPath(ivFileObj.getAbsolutePath());

		// The resolve-aliases box sets alias resolving and the follow-symlinks box sets symlink
		// following.
		if (chkResolveAliases.state() == NSCell.OnState) {
			ivBUItem.setResolveAliases(true);
			ivBUItem.setFollowSymLinks(chkFollowSymLinks.state() == NSCell.OnState);
		} else {
			ivBUItem.setResolveAliases(false);
			ivBUItem.setFollowSymLinks(chkFollowSymLinks.state() == NSCell.OnState);
		}

		// The selected row index is stored as the option value, the same number prepareForDisplay
		// uses to pick the row.
		ivBUItem.setRevOption(radRevOpts.selectedRow());
		ivBUItem.setDelOption(radDelOpts.selectedRow());

		ivBUItem = null; // not really necessary

		NSApplication lvApp = NSApplication.sharedApplication();

		lvApp.stopModal();

	}

	/**
	 * These action targets for the nib's controls do nothing, since values are read only when OK
	 * is pressed.
	 */
	public void fldDelDays(Object sender) {
	}

	public void fldDelOpts(Object sender) {
	}

	public void fldRevCopies(Object sender) {
	}

	public void fldRevOpts(Object sender) {
	}

	public void pshResetPath(Object sender) {
		// This only shows an alert, and the stored path stays as it is.
		NSAlertPanel.runCriticalAlert(null, "This will let you choose the new location but " + "it hasn't been implemented yet.", null, null, null);
	}

	public boolean prepareForDisplay(BJdbBUItem pBUItem) {

		ivBUItem = pBUItem;

		// A null item returns false before any control is touched.
		if (ivBUItem == null) {
			return false;
		}

		txtDelDays.setIntValue(ivBUItem.getDelOpt1Days());

		ivFileObj = new File(ivBUItem.getFullPath());

		if (!ivFileObj.exists()) {
			// there is nothing to be done about this and it could be normal
		}

		txtFullPath.setStringValue(ivFileObj.getAbsolutePath());

		txtRevCopies.setIntValue(ivBUItem.getRevOpt1Copies());

		if (ivBUItem.getResolveAliases()) {
			chkResolveAliases.setState(NSCell.OnState);
		} else {
			chkResolveAliases.setState(NSCell.OffState);
		}

		if (ivBUItem.getFollowSymLinks()) {
			chkFollowSymLinks.setState(NSCell.OnState);
		} else {
			chkFollowSymLinks.setState(NSCell.OffState);
		}

		// type 1 is a folder
		if (ivBUItem.getType() == BJdbBUItem.TYP_FOLDER) {
			chkItemIsFolder.setState(NSCell.OnState);
			chkResolveAliases.setEnabled(true);
		} else {
			chkItemIsFolder.setState(NSCell.OffState);
			// Alias resolving is offered only for folder items, but pshOK still reads this box's
			// state either way.
			chkResolveAliases.setEnabled(false);
		}

		// Turning every row off first leaves only the stored option's row on. Selecting it makes
		// selectedRow report that row in pshOK.
		clearButtonMatrix(radRevOpts);
		radRevOpts.cellAtLocation(ivBUItem.getRevOption(), 0).setState(NSCell.OnState);
		radRevOpts.selectCellAtLocation(ivBUItem.getRevOption(), 0);

		clearButtonMatrix(radDelOpts);
		radDelOpts.cellAtLocation(ivBUItem.getDelOption(), 0).setState(NSCell.OnState);
		radDelOpts.selectCellAtLocation(ivBUItem.getDelOption(), 0);

		return true;
	}

	/**
	 * Clears all of the button cells in the first column of the matrix.
	 * 
	 * @param pMatrix
	 *            the matrix to clear
	 */
	private void clearButtonMatrix(NSMatrix pMatrix) {

		// Only column 0 is touched, as the option matrices are read by row alone.
		int rows = pMatrix.numberOfRows();

		for (int i = 0; i < rows; i++) {
			pMatrix.cellAtLocation(i, 0).setState(NSCell.OffState);
		}

	}

}
