/*
 * A modal editor for one backup item's settings. The constructor loads the named nib and restores
 * the window frame saved under that name. prepareForDisplay stores the item and a File for its
 * path, then fills the controls from the item. pshOK writes the control values back into that same
 * item and ends the modal session with stopModal. pshCancel ends it with abortModal and leaves the
 * item unchanged. prepareForDisplay must run before the window is shown, because pshOK reads the
 * stored item and file.
 */
package com.veldero.ib.bu;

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

public class BJWinCntrlAuxItem extends NSWindowController {

	private static final long serialVersionUID = 1L;

	//	GUI Objects
	//	------------------------------------------------------------
    NSButton		chkFollowSymLinks;
    NSButton		chkItemIsFolder;
    NSButton		chkResolveAliases;
    NSMatrix	    radDelOpts;
    NSMatrix	    radRevOpts;
    NSTextField		txtDelDays;
    NSTextField		txtFullPath;
    NSTextField		txtRevCopies;
	
	private String      	ivNibName = null;
	
	private BJdbBUItem 		ivBUItem = null;

	private File			ivFileObj = null;
	
	public BJWinCntrlAuxItem(String prmNibName) {
		super(prmNibName);

		// setFrameUsingName returns false when no frame is saved under this name, so the current
		// frame is saved to create that entry for later openings.
		if (!window().setFrameUsingName(prmNibName)) {
			// It's the first time the window is being shown
			window().saveFrameUsingName(prmNibName);
		} 
		if (!window().setFrameAutosaveName(prmNibName)) {
			BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
		}
	    
		//	Cache the NIB name for later use
		ivNibName = prmNibName;
	    	    
	}	//	END Constructor.....................................................................
	
	
	public void fldDelDays(Object sender) {
	}


	public void fldDelOpts(Object sender) {
	}


	public void fldRevCopies(Object sender) {
	}


	public void fldRevOpts(Object sender) {
	}


	public void pshCancel(NSButton sender) {
        
        //  ------------------------------------------------
        //  |   Get a reference to the application object
        //  ------------------------------------------------
        NSApplication lvApp = NSApplication.sharedApplication();
        lvApp.abortModal();	
	}


	public void pshOK(NSButton sender) {
		// Writes go straight into the object passed to prepareForDisplay, so the caller sees the
		// edits without a copy. ivBUItem is cleared at the end, so each OK needs a fresh
		// prepareForDisplay first.
		ivBUItem.setDelOpt1Days(txtDelDays.intValue());
		ivBUItem.setRevOpt1Copies(txtRevCopies.intValue());
		// The path written back comes from the File built in prepareForDisplay. Text typed into
		// txtFullPath is not read here.
		ivBUItem.setFullPath(ivFileObj.getAbsolutePath());
		
		// The resolve-aliases box sets the resolve-aliases flag. The follow-symlinks box sets the
		// follow-symlinks flag.
		if (chkResolveAliases.state() == NSCell.OnState) {
			ivBUItem.setResolveAliases(true);
			ivBUItem.setFollowSymLinks(chkFollowSymLinks.state() == NSCell.OnState);
		} else {
			ivBUItem.setResolveAliases(false);
			ivBUItem.setFollowSymLinks(chkFollowSymLinks.state() == NSCell.OnState);
		}
		
		// The selected row index of each radio matrix is stored as the option number, the same
		// index prepareForDisplay uses to select a row. For example, the third row saves option 2.
		ivBUItem.setRevOption(radRevOpts.selectedRow());
		ivBUItem.setDelOption(radDelOpts.selectedRow());
		
		ivBUItem = null;
		
        //  ------------------------------------------------
        //  |   Get a reference to the application object
        //  ------------------------------------------------
        NSApplication lvApp = NSApplication.sharedApplication();
        // stopModal and abortModal make runModalForWindow return different responses, so the
        // caller can tell OK from Cancel.
        lvApp.stopModal();
	}


	public void pshResetPath(Object sender) {
		NSAlertPanel.runCriticalAlert(null, "This will let you choose the new location but it hasn't been implemented yet.", null, null, null);
	}
  
	
	//	General Methods
	//	================================================================
	
	//	prepareForDisplay()
	//	-----------------------------------------------------------------------------------
	public boolean prepareForDisplay(BJdbBUItem pBUItem) {
		this.ivBUItem = pBUItem;
		
		// A null item returns false before any control is touched, although the null has already
		// been stored in ivBUItem.
		if (ivBUItem == null) {
			return false;
		}
		
		txtDelDays.setIntValue(ivBUItem.getDelOpt1Days());
		
		// The field shows the absolute form of the stored path. A relative path such as "docs" is
		// resolved against the working directory.
		ivFileObj = new File(ivBUItem.getFullPath());
		if (!ivFileObj.exists()) {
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
	    
	    // Only folder items get an enabled resolve-aliases checkbox.
	    if (ivBUItem.getType() == BJdbBUItem.TYP_FOLDER) {
	    	chkItemIsFolder.setState(NSCell.OnState);
			chkResolveAliases.setEnabled(true);
	    } else {
	    	chkItemIsFolder.setState(NSCell.OffState);
	    	chkResolveAliases.setEnabled(false);
	    }
	    
		// Every cell is turned off before one is turned on, so exactly one stays on. The stored
		// option must be a valid row: option 2 needs at least three rows.
		clearButtonMatrix(radRevOpts);
		radRevOpts.cellAtLocation(ivBUItem.getRevOption(), 0).setState(NSCell.OnState);
		radRevOpts.selectCellAtLocation(ivBUItem.getRevOption(), 0);

		clearButtonMatrix(radDelOpts);
		radDelOpts.cellAtLocation(ivBUItem.getDelOption(), 0).setState(NSCell.OnState);
		radDelOpts.selectCellAtLocation(ivBUItem.getDelOption(), 0);
		
		return true;	
	}	//	END Method prepareForDisplay()..................................................
	
	
	/**
	 * Only column 0 is cleared, matching the single-column indexing used in prepareForDisplay.
	 */
	private void clearButtonMatrix(NSMatrix pMatrix) {
		int rows = pMatrix.numberOfRows();
		for (int i=0; i<rows; i++) {
			pMatrix.cellAtLocation(i,0).setState(NSCell.OffState);
		}
	}	//	END Method clearButtonMatrix()..................................................

	
	//	Events
	//	================================================================

	
	public void windowWillClose(NSNotification aNotification) {
	}	//	END Method windowWillClose().......................................................


	/**
	 * Saving the frame on every move keeps the entry that the constructor reads up to date.
	 */
	public void windowDidMove(NSNotification aNotification) {
    	if (ivNibName != null) {
    		window().saveFrameUsingName(ivNibName);
    	}
    }	//	END Method windowDidMove...........................................................

}	//	END Class BJWinCntrlAuxItem............................................................
