/*
 * Lets the user pick a source file and a destination folder through one shared open panel shown as
 * a sheet, enter a pass phrase, and run a decompress, decrypt or DeSnark step on that file,
 * writing the outcome into a results text field. Each action reads the current text of the path
 * and pass-phrase fields, so those fields are the state shared between the panel callbacks and the
 * actions. Callers get the controller through sharedInstance or the nib-name constructor, then
 * call prepareForDisplay, which shows the Close button only for modal use; Close ends the modal
 * session by aborting it.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.core.BJLogger;
import com.tornetia.fileutils.DeCompress;
import com.tornetia.fileutils.DeCrypt;
import com.tornetia.fileutils.DeSnark;

import java.io.File;

public class BJSpprtFileDecryptWinCntrl extends NSWindowController
{
	private static final long	serialVersionUID	= 1L;
	/**
	 * Returned by sharedInstance; only the no-argument constructor assigns it, so an instance
	 * built with a nib name is not stored here.
	 */
	private static BJSpprtFileDecryptWinCntrl cvThisInstance = null;
	
	/**
	 * Placed between a status heading and a tool's results log when both are written into the
	 * results field.
	 */
	private static String 	CRLF = "\r\n";	
	
	private String	ivNibName = null;
	
	/**
	 * Set by prepareForDisplay; a null record is accepted and only logged.
	 */
	private BJOVCatRecord	ivCatRecord = null;		
	
	/**
	 * True makes prepareForDisplay enable and show the Close button; false disables it and makes
	 * it transparent.
	 */
	private boolean		ivRunAsModal = false;		
	
	
	/**
	 * The source, destination and pass-phrase fields are read as plain strings by every action,
	 * and the results field receives each action's status text.
	 */
	public NSTextField ivActionResults;
	public NSTextField ivDestPath;
	public NSTextField ivPassPhrase;
	public NSTextField ivSourcePath;
	

	public NSButton ivBtnClose;
	

	/**
	 * Built in awakeFromNib; when a sheet ends, the open panel calls the named method on this
	 * controller, so these names and parameter types must keep matching sourceAddPanelDidEnd and
	 * destAddPanelDidEnd.
	 */
	private NSSelector ivSourceAddSlctr;
	private NSSelector ivDestAddSlctr;
	/**
	 * One panel serves both buttons, so each push method resets every option it depends on before
	 * showing it, overriding whatever the other button left set.
	 */
	private NSOpenPanel ivPanel = NSOpenPanel.openPanel();


	//**********************************************************************************
	public static BJSpprtFileDecryptWinCntrl sharedInstance()
	{
		// No assignment is needed here because the private constructor stores itself into
		// cvThisInstance.
		if (cvThisInstance == null)
		{
			new BJSpprtFileDecryptWinCntrl();
		}
		return cvThisInstance;
	}
	
	
	//**********************************************************************************
	private BJSpprtFileDecryptWinCntrl()
	{
		cvThisInstance = this;
	}	//	private BJSpprtFileDecryptWinCntrl()

	
	//**********************************************************************************
	public BJSpprtFileDecryptWinCntrl(String	prmNibName)
	{
		// Loads the window from the named nib; this constructor does not register itself as the
		// shared instance.
		super(prmNibName);
		
		// Restores a frame saved under the nib name if there is one; otherwise saves the current
		// frame under that name so later openings find it, then turns on autosave under the same
		// name, logging when that returns false.
		if (!window().setFrameUsingName(prmNibName))
			window().saveFrameUsingName(prmNibName);

		if (!window().setFrameAutosaveName(prmNibName))
			NSSystem.log(prmNibName + " setFrameAutosaveName was false");

		// windowDidMove saves the frame under this name; it stays null for the no-argument
		// constructor, which turns that save off.
		ivNibName = prmNibName;
	}	//	public BJSpprtFileDecryptWinCntrl(String prmNibName)


	//**************************************************************************************
	//**************************************************************************************
	public void	awakeFromNib()
	{
		NSSystem.log("BJSpprtFileDecryptWinCntrl.awakeFromNib()");
		
		// Clears the results so the window starts with an empty status area.
		ivActionResults.setStringValue("");
		
		/////////////////////////////////////////////////////////////////////
    	Class[] lvClasses2 = {NSOpenPanel.class, int.class, java.lang.Object.class};
    	// Both selectors use the signature (NSOpenPanel, int, Object): the sheet, its return code
    	// and the context info passed to beginSheetForDirectory.
    	ivSourceAddSlctr	= new NSSelector ("sourceAddPanelDidEnd", lvClasses2);
    	ivDestAddSlctr		= new NSSelector ("destAddPanelDidEnd", lvClasses2);
	}	//	awakeFromNib()

	
	//**************************************************************************************
	public void pshSetDest(NSButton sender)
	{
		NSSystem.log("BJSpprtFileDecryptWinCntrl.pshSetDest()");
    	// Destination mode: directories only, a single selection, aliases left unresolved.
    	ivPanel.setCanChooseDirectories(true);
    	ivPanel.setCanChooseFiles(false);
    	ivPanel.setAllowsMultipleSelection(false);
    	ivPanel.setResolvesAliases(false);
    	ivPanel.setPrompt("Choose Destination");
		// holding the modifier key (flag 0x80000) while clicking causes file packages
		// to be treated as normal directories
		if ((sender.cell().mouseDownFlags() & 0x80000) != 0)
			ivPanel.setTreatsFilePackagesAsDirectories(true);
		else
			ivPanel.setTreatsFilePackagesAsDirectories(false);

		// Shows the panel as a sheet on this window with no starting directory, file name or type
		// filter; the call returns at once and destAddPanelDidEnd runs when the user closes the
		// sheet.
		ivPanel.beginSheetForDirectory(null, null, null, window(), this, ivDestAddSlctr, null);
	}	//	pshSetDest()
	
	
	//**************************************************************************************
	public void pshSetSource(NSButton sender)
	{
		NSSystem.log("BJSpprtFileDecryptWinCntrl.pshSetSource()");
    	/* set up new add dialog */
    	ivPanel.setCanChooseDirectories(false);
    	// Source mode: a single file, no directories.
    	ivPanel.setCanChooseFiles(true);
    	ivPanel.setAllowsMultipleSelection(false);
    	ivPanel.setResolvesAliases(false);
    	ivPanel.setPrompt("Choose Source");
		// holding the modifier key (flag 0x80000) while clicking causes file packages
		// to be treated as normal directories
		if ((sender.cell().mouseDownFlags() & 0x80000) != 0)
			ivPanel.setTreatsFilePackagesAsDirectories(true);
		else
			ivPanel.setTreatsFilePackagesAsDirectories(false);
		
		// Same sheet call as pshSetDest, but the sheet ends in sourceAddPanelDidEnd.
		ivPanel.beginSheetForDirectory(null, null, null, window(), this, ivSourceAddSlctr, null);
	}	//	pshSetSource()
	
	
	//**************************************************************************************
    protected void sourceAddPanelDidEnd(NSOpenPanel sheet, int returnCode, Object contextInfo)
    {
        // Any exception while reading the chosen name is logged and dropped, so the source field
        // keeps its old text.
        try
        {
            /* handle click */
            if (returnCode != 1)
                return;

            ivSourcePath.setStringValue(sheet.filename());
        }

        catch (Exception ex)
        {
            NSSystem.log("An exception occurred while processing items to Add: " + ex.getMessage());
        }
    }	//	protected void sourceAddPanelDidEnd(NSOpenPanel sheet, int returnCode, Object contextInfo)
	
    
    //**************************************************************************************
    protected void destAddPanelDidEnd(NSOpenPanel sheet, int returnCode, Object contextInfo)
    {
        try
        {
            /* handle click */
            if (returnCode != 1)
                return;

            // Mirrors sourceAddPanelDidEnd for the destination field, except that failures go to
            // BJLogger instead of the system log.
            ivDestPath.setStringValue(sheet.filename());
        }

        catch (Exception ex)
        {
            BJLogger.addLine("An exception occurred while processing items to Add: " + ex.getMessage());
        }
    }	//	protected void destAddPanelDidEnd(NSOpenPanel sheet, int returnCode, Object contextInfo)
    
    
	//**************************************************************************************
	public void pshDeCompress(Object sender)
	{
		// A placeholder status; each exit path below overwrites it with a heading plus the tool's
		// results log.
		ivActionResults.setStringValue("pshDeCompress");

		//**************************************************************************************
		DeCompress lvDeCompress = new DeCompress();
		// Paths are taken directly from the field text, so an empty field becomes new File("");
		// prepareForAction decides whether the inputs are usable, and a false result stops the
		// action before performAction.
		if (!lvDeCompress.prepareForAction(		new File(ivSourcePath.stringValue()), 
													new File(ivDestPath.stringValue()),
													ivPassPhrase.stringValue()) )
		{
			NSSystem.log("BJSpprtFileDecryptWinCntrl.pshDeCompress() failed after prepareForAction()");
			ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeCompress() failed after prepareForAction()" +CRLF +
											lvDeCompress.getResultsLog());

			return;
		}
		
		
		//**************************************************************************************
		if (!lvDeCompress.performAction())
		{
			// performAction runs only after a successful prepare; in both failure and success the
			// tool's log follows the heading after CRLF.
			ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeCompress() failed after performAction()" +CRLF +
											lvDeCompress.getResultsLog());
			return;
		}
		
		ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeCompress() SUCCEEDED" +CRLF +
										lvDeCompress.getResultsLog());
	}	//	public void pshDeCompress(Object sender)
	

	//**************************************************************************************
	public void pshDeCrypt(Object sender)
	{
		// Same prepare-then-perform flow as pshDeCompress, using DeCrypt with the same three
		// inputs.
		ivActionResults.setStringValue("pshDeCrypt");

		//**************************************************************************************
		DeCrypt lvDeCryptor = new DeCrypt();
		if (!lvDeCryptor.prepareForAction(	new File(ivSourcePath.stringValue()), 
											new File(ivDestPath.stringValue()),
											ivPassPhrase.stringValue()) )
		{
			NSSystem.log("BJSpprtFileDecryptWinCntrl.pshDeCrypt() failed after prepareForAction()");
			ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeCrypt() failed after prepareForAction()" +CRLF +
											lvDeCryptor.getResultsLog());

			return;
		}
		
		
		//**************************************************************************************
		if (!lvDeCryptor.performAction())
		{
			ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeCrypt() failed after performAction()" +CRLF +
											lvDeCryptor.getResultsLog());
			return;
		}
		
		ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeCrypt() SUCCEEDED" +CRLF +
											lvDeCryptor.getResultsLog());
	}	//	public void pshDeCrypt(Object sender)
	

	//**************************************************************************************
	public void pshDeSnark(Object sender)
	{
		ivActionResults.setStringValue("pshDeSnark");

		//**************************************************************************************
		DeSnark lvDeSnarker = new DeSnark();
		// DeSnark's prepare takes only source and destination, so the pass-phrase field has no
		// effect on this action.
		if (!lvDeSnarker.prepareForAction(	new File(ivSourcePath.stringValue()), 
											new File(ivDestPath.stringValue())))
		{
			NSSystem.log("BJSpprtFileDecryptWinCntrl.pshDeSnark() failed after prepareForAction()");
			ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeSnark() failed after prepareForAction()" +CRLF +
											lvDeSnarker.getResultsLog());

			return;
		}
		
		
		//**************************************************************************************
		if (!lvDeSnarker.performAction())
		{
			ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeSnark() failed after performAction()" +CRLF +
											lvDeSnarker.getResultsLog());
			return;
		}
		
		ivActionResults.setStringValue("BJSpprtFileDecryptWinCntrl.pshDeSnark() SUCCEEDED" +CRLF +
											lvDeSnarker.getResultsLog());
	}	//	public void pshDeSnark(Object sender)
	

	//**************************************************************************************
	public void pshTransferFile(Object sender)
	{
		ivActionResults.setStringValue("pshTransferFile");

		boolean lvContinue = true;
		String lvMsg =  "There is a problem with the Destination.  Would you like to Set it now?\n\n" +
						"Reason:  ";
		// Names a new folder inside the destination from "BJRcvry" plus the current time in
		// milliseconds; a destination of /tmp at time 1700000000000 gives
		// /tmp/BJRcvry1700000000000.
		File lvRecoveryFolder = new File(ivDestPath.stringValue() + File.separator + "BJRcvry" + System.currentTimeMillis());
		
		if (lvRecoveryFolder == null)
		{
			lvMsg += "Null value returned.";
			lvContinue = false;
		}
		else if (ivDestPath.stringValue().equals(""))
		{
			// An empty destination replaces the whole message instead of appending a reason,
			// because the path built above would then be just a separator plus the folder name.
			lvMsg = "The Destination Folder to save the Recovered files into has not been set.  Would you like to Set it now?";
			lvContinue = false;
		}
		else if (lvRecoveryFolder.getParentFile() == null)
		{
			lvMsg += "Null value return by enclosing parent folder.";
			lvContinue = false;
		}
		else if (!lvRecoveryFolder.getParentFile().exists())
		{
			lvMsg += "The enclosing parent folder is no longer valid.";
			lvContinue = false;
		}
		else if (lvRecoveryFolder.exists())
		{
			// Only a second request in the same millisecond with the same destination can reach
			// this case, because the name includes the timestamp.
			lvMsg += "The Recovery folder already exists in this location.";
			lvContinue = false;
		}
		
		if (lvContinue)
		{
			// mkdir creates only the last level, which is why the parent's existence is checked
			// above; a failure replaces the message with a retry prompt.
			if (!lvRecoveryFolder.mkdir())
			{
				lvMsg = "The Destination you selected could not be created in the chosen Folder.  Would you like to Set it again?"; 
				lvContinue = false;
			}
		}
		
		if (!lvContinue)
		{
			ivActionResults.setStringValue(lvMsg);
			// The same text goes to the results field and to an alert sheet on this window; no
			// callback selector is given, so the Ok button only dismisses the sheet.
			NSAlertPanel.beginAlertSheet("Recover process can not continue", "Ok", null, null, window(), this, null, null, null, lvMsg);
			return;
		}
		
		int lvNumRevs = 1;
		
		//**************************************************************************************
		//**** the recovery master class is no longer available
		throw new Error("Removed BJRCVRMaster class");
	}	//	public void pshTransferFile(Object sender)
	

	//**************************************************************************************
	public void pshClose(NSButton sender)
	{
    	NSApplication	lvApp = NSApplication.sharedApplication();
    	// abortModal ends the running modal session; the button is shown only when
    	// prepareForDisplay was called with pRunModal true.
    	lvApp.abortModal();
	}	//	public void pshClose(NSButton sender)
	
	
	//**************************************************************************************
	public boolean prepareForDisplay(BJOVCatRecord	pCatItem, boolean	pRunModal)
	{
		ivCatRecord = pCatItem;
		
		if (ivCatRecord == null)
		{
			NSSystem.log("Null BJdbCatRecord passed to prepareForDisplay().");
		}

		ivRunAsModal = pRunModal;
		
    	if (ivRunAsModal)
    	{
			ivBtnClose.setEnabled(true);
			ivBtnClose.setTransparent(false);
    	}
    	else
    	{
			ivBtnClose.setEnabled(false);
			ivBtnClose.setTransparent(true);

    	}	//	if (ivRunAsModal)
    
    	if (ivCatRecord != null)
    	{
    	}	//	if (ivCatRecord != null)

		// Returns true in every case, including a null record.
		return true;
	}	//	public boolean prepareForDisplay()

	
	//**************************************************************************************
	public void windowWillClose(NSNotification aNotification)
	{
	}	//	windowWillClose(NSNotification aNotification)

	
	//**************************************************************************************
	public void windowDidMove(NSNotification aNotification)
	{
		// The frame is saved on every move, so the next setFrameUsingName in the constructor
		// restores the last position.
		if (ivNibName != null) 
		{
			this.window().saveFrameUsingName(ivNibName);
		}
	}	//	windowDidMove(NSNotification aNotification)
	

}	// end the class
