/*
 * Runs the modal window that edits one backup item record. prepareForDisplay copies the record
 * into the text fields, check boxes and two radio matrices and returns false for a null record.
 * pshOK writes the controls back into that same record and ends the modal session with stopModal,
 * while pshCancel ends it with abortModal and changes nothing. prepareForDisplay must run before
 * each OK, because pshOK relies on the record and the File object it sets up and then drops the
 * record reference. The window's frame is stored under the nib name, restored when the controller
 * is built and saved again after each move.
 */
package com.bj5.ib.bu;

import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbBUItem;

public class BJWinCntrlAuxItem extends com.apple.cocoa.application.NSWindowController
{
	private static final long serialVersionUID = 1L;

	//  Ivars
	private String ivNibName		= null;
	private BJdbBUItem ivBUItem		= null;
	private java.io.File ivFileObj	= null;

	com.apple.cocoa.application.NSButton chkFollowSymLinks;
	com.apple.cocoa.application.NSButton chkItemIsFolder;
	com.apple.cocoa.application.NSButton chkResolveAliases;
	com.apple.cocoa.application.NSMatrix radDelOpts;
	com.apple.cocoa.application.NSMatrix radRevOpts;
	com.apple.cocoa.application.NSTextField txtDelDays;
	com.apple.cocoa.application.NSTextField txtFullPath;
	com.apple.cocoa.application.NSTextField txtRevCopies;

	//  Constructor
	public BJWinCntrlAuxItem(String prmNibName)
	{
		super(prmNibName);
		// If no frame is saved under this name yet, the current frame is saved so the name has an
		// entry. Autosave then keeps it updated, and a failure is only logged.
		if (this.window().setFrameUsingName(prmNibName) == false)
			{
			this.window().saveFrameUsingName(prmNibName);
			}
		if (this.window().setFrameAutosaveName(prmNibName) == false)
			{
			BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
			}
		this.ivNibName = prmNibName;
	}


	public void fldDelDays(Object sender)
	{
	}
	public void fldDelOpts(Object sender)
	{
	}
	public void fldRevCopies(Object sender)
	{
	}
	public void fldRevOpts(Object sender)
	{
	}
	public void pshCancel(com.apple.cocoa.application.NSButton sender)
	{
		com.apple.cocoa.application.NSApplication lvApp = com.apple.cocoa.application.NSApplication.sharedApplication();
		lvApp.abortModal();
	}
	/**
	 * Copies the controls into the record held since prepareForDisplay. The full path comes from
	 * the File built there, so a relative stored path is written back in absolute form.
	 */
	public void pshOK(com.apple.cocoa.application.NSButton sender)
	{
		this.ivBUItem.setDelOpt1Days(this.txtDelDays.intValue());
		this.ivBUItem.setRevOpt1Copies(this.txtRevCopies.intValue());
		this.ivBUItem.setFullPath(this.ivFileObj.getAbsolutePath());
		// The resolve-aliases box sets the resolve-aliases flag. The follow-symlinks box sets the
		// follow-symlinks flag.
		if (this.chkResolveAliases.state() == com.apple.cocoa.application.NSCell.OnState)
			{
			this.ivBUItem.setResolveAliases(true);
			this.ivBUItem.setFollowSymLinks(this.chkFollowSymLinks.state() == com.apple.cocoa.application.NSCell.OnState);
			}
		else
			{
			this.ivBUItem.setResolveAliases(false);
			this.ivBUItem.setFollowSymLinks(this.chkFollowSymLinks.state() == com.apple.cocoa.application.NSCell.OnState);
			}
		// Each matrix's selected row index is stored directly as the option value, the same index
		// prepareForDisplay uses to select it.
		this.ivBUItem.setRevOption(this.radRevOpts.selectedRow());
		this.ivBUItem.setDelOption(this.radDelOpts.selectedRow());

		// Dropping the record here means another OK needs a new prepareForDisplay call first.
		this.ivBUItem = null;

		com.apple.cocoa.application.NSApplication lvApp = com.apple.cocoa.application.NSApplication.sharedApplication();
		lvApp.stopModal();
	}
	public void pshResetPath(Object sender)
	{
		com.apple.cocoa.application.NSAlertPanel.runCriticalAlert(null, "This will let you choose the new location but it hasn't been implemented yet.", null, null, null);
	}
	public boolean prepareForDisplay(BJdbBUItem pBUItem)
	{
		this.ivBUItem = pBUItem;
		if (this.ivBUItem == null)  return false;

		//  UI to the current record
		this.txtDelDays.setIntValue(this.ivBUItem.getDelOpt1Days());
		// The File is built from the stored path and used both for display and for the path pshOK
		// writes back; a missing file changes nothing.
		this.ivFileObj = new java.io.File(this.ivBUItem.getFullPath());
		if (this.ivFileObj.exists() == false)
			{
			}
		this.txtFullPath.setStringValue(this.ivFileObj.getAbsolutePath());
		this.txtRevCopies.setIntValue(this.ivBUItem.getRevOpt1Copies());
		if (this.ivBUItem.getResolveAliases() == true)
			{
			this.chkResolveAliases.setState(com.apple.cocoa.application.NSCell.OnState);
			}
		else
			{
			this.chkResolveAliases.setState(com.apple.cocoa.application.NSCell.OffState);
			}
		if (this.ivBUItem.getFollowSymLinks() == true)
			{
			this.chkFollowSymLinks.setState(com.apple.cocoa.application.NSCell.OnState);
			}
		else
			{
			this.chkFollowSymLinks.setState(com.apple.cocoa.application.NSCell.OffState);
			}

		// Resolve-aliases can be changed only for folder items; for other types it shows its
		// stored state but is disabled.
		if (this.ivBUItem.getType() == BJdbBUItem.TYP_FOLDER)
			{
			this.chkItemIsFolder.setState(com.apple.cocoa.application.NSCell.OnState);
			this.chkResolveAliases.setEnabled(true);
			}
		else
			{
			this.chkItemIsFolder.setState(com.apple.cocoa.application.NSCell.OffState);
			this.chkResolveAliases.setEnabled(false);
			}
		// Every cell is switched off first, so only the stored option's cell ends up on. For
		// example, a revision option of 2 turns on and selects row 2 of column 0.
		this.clearButtonMatrix(this.radRevOpts);
		this.radRevOpts.cellAtLocation(this.ivBUItem.getRevOption(), 0).setState(com.apple.cocoa.application.NSCell.OnState);
		this.radRevOpts.selectCellAtLocation(this.ivBUItem.getRevOption(), 0);
		this.clearButtonMatrix(this.radDelOpts);
		this.radDelOpts.cellAtLocation(this.ivBUItem.getDelOption(), 0).setState(com.apple.cocoa.application.NSCell.OnState);
		this.radDelOpts.selectCellAtLocation(this.ivBUItem.getDelOption(), 0);

		return true;
	}
	/**
	 * Switches off every cell in column 0, one per row of the matrix.
	 */
	private void clearButtonMatrix(com.apple.cocoa.application.NSMatrix pMatrix)
	{
		int rows = pMatrix.numberOfRows();
		for (int i=0; i<rows; i++)
			{
			pMatrix.cellAtLocation(i, 0).setState(com.apple.cocoa.application.NSCell.OffState);
			}
	}

	// Window Delegates
	public void windowWillClose(com.apple.cocoa.foundation.NSNotification aNotification)
	{
	}
	/**
	 * Saving on every move keeps the stored frame current, and the constructor restores it the
	 * next time.
	 */
	public void windowDidMove(com.apple.cocoa.foundation.NSNotification aNotification)
	{
		if(this.ivNibName != null)
			{
			this.window().saveFrameUsingName(this.ivNibName);
			}
	}

}  //end class
