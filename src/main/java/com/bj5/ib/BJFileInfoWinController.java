package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.catalog.BJdbCatRecord;
import com.bj5.core.BJLogger;

/**
 * Provides a window that allows the user to view and possibly make
 * some changes to a backup item's options
 *
 */
public class BJFileInfoWinController extends NSWindowController
    {

    private static final long serialVersionUID = 1L;

    private String          ivNibName                  = null;

    // the catalog item being shown
    private BJdbCatRecord   ivCatItem                  = null;

    // The component references. These names *must* match
    // the names of the outlets in the NIB, since Cocoa connects
    // them automatically by name.

    NSButton                chkFollowSymLinks;
    NSButton                chkItemIsFolder;
    NSButton                chkResolveAliases;
    NSMatrix                radDelOpts;
    NSMatrix                radRevOpts;
    NSTextField             txtDelDays;
    // full path on the client
    NSTextField             txtFullPath;
    NSTextField             txtRevCopies;
    NSTextField             txtServerPath;

    public BJFileInfoWinController(String prmNibName)
        {
        // The super-class will then automatically load
        // the .nib file we specified (including the
        // Cocoa references for button connections, etc)
        super(prmNibName);

        // If a previous frame definition was saved under this name,
        // then it is used and setFrameUsingName() returns true.
        // Otherwise the current frame is saved under our name.
        if (!window().setFrameUsingName(prmNibName))
			window().saveFrameUsingName(prmNibName);
        if (!window().setFrameAutosaveName(prmNibName))
            {
            BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
            }

        // Kept so windowDidMove() saves the frame under the same name.
        ivNibName = prmNibName;
        }


    // =========================================================================
	// Delegates for the Window's page controls
	// =========================================================================

    // The option fields have no handling yet.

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

    public void pshCancel(NSButton sender)
        {
        NSApplication lvApp = NSApplication.sharedApplication();

        // Cancel ends with abortModal and OK with stopModal, so the modal run returns different
        // responses. Nothing is written to the record on cancel.
        lvApp.abortModal();
        }

    public void pshOK(NSButton sender)
        {
        // Only the server path is written back; the option controls are not read. ivCatItem is set
        // by prepareForDisplay().
        ivCatItem.setDBPathOnServer(txtServerPath.stringValue());
        // Cleared after saving so the window no longer holds the record.
        ivCatItem = null;

        NSApplication lvApp = NSApplication.sharedApplication();
        lvApp.stopModal();
        }


    public void pshResetPath(Object sender)
        {
        // Only shows a critical alert; the path stays unchanged.
        NSAlertPanel.runCriticalAlert(
                null,
                "This will let you choose the new location but it hasn't been implemented yet.",
                null,
                null,
                null);
        }

    public boolean prepareForDisplay(BJdbCatRecord pCatItem)
        {
        ivCatItem = pCatItem;
        // A null item returns false and leaves every field unchanged.
        if (ivCatItem == null)
            return false;

        // Only the server path field is filled from the record.
        txtServerPath.setStringValue(ivCatItem.getDBPathOnServer());

        return true;
        }

    // =========================================================================
	// NSWindow delegate callbacks
	// =========================================================================

    public void windowWillClose(NSNotification aNotification)
        {
        }

    public void windowDidMove(NSNotification aNotification)
        {
        if (ivNibName != null)
			window().saveFrameUsingName(ivNibName);
        }

    }
