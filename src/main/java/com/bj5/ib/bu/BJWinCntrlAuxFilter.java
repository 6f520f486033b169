/*
 * Runs a modal dialog that edits one BJdbFilter rule, which is made of a type, a compare
 * operation, a value and comments. prepareForDisplay must be called first. It stores the filter,
 * then in add mode copies the window's current state into it, or in edit mode loads the filter's
 * settings into the pop-ups and value fields. The type pop-up chooses which compare-op menu is
 * installed, and the type and compare-op tags together choose the value kind, which decides the
 * one value control left inside boxEncl. Each value has a default, taken from an item picked
 * through the Get Info sheet or dropped on the window, and a current value; an empty current value
 * shows the default. pshOK writes the value, comments, item path, type and compare-op tag back
 * into the filter and stops the modal session, while pshCancel aborts it without writing.
 */
package com.bj5.ib.bu;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSText;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSGregorianDateFormatter;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.util.BJFilterFuncs;

import ixmeza.io.FileForker;
import ixmeza.io.MacRoman;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * An NSWindowController for the Auxiliary filter picker window.  It extends
 * NSWindowController and is assigned to our NSWindow in the nib as follows: 
 * the Window is set to BJWinCntrlAuxFilter in Interface Builder. 
 */
public class BJWinCntrlAuxFilter extends NSWindowController {
	private static final long serialVersionUID = 1L;

	
	// kinds of value the filter can hold: 0 = Text, 1 = Number, 2 = Date, 3 = Within, 4 = None, 5 = Long text
	public static final int MODE_ADD = 0;
	public static final int MODE_EDIT = 1;
	/**
	 * One of these is held in ivCurrentValType; it decides which value control is shown and how
	 * getValueAsString reads the value.
	 */
	private static final int VAL_TEXT = 0;
	private static final int VAL_NUM = 1;
	private static final int VAL_DATE = 2;
	private static final int VAL_WITHIN = 3;
	private static final int VAL_NONE = 4;
	private static final int VAL_LONGTEXT = 5;
	private static final boolean ENABLED = true;
	private static final boolean DISABLED = false;
	
	
	
	/**
	 * Shared by every instance: it formats the date field and turns dates into
	 * month/day/four-digit-year text, with natural-language parsing turned off.
	 */
	private static NSGregorianDateFormatter cvDateFormatter = new NSGregorianDateFormatter("%m/%d/%Y", false);
	private String ivNibName = null;				// so we can save the window frame to prefs

	
	/**
	 * The filter being edited, set by prepareForDisplay and written by pshOK; it stays null until
	 * prepareForDisplay runs.
	 */
	private BJdbFilter ivFilter = null;
	
	/**
	 * The enable methods add value controls to this box or remove them from it, so only the
	 * controls for the active value kind are on screen.
	 */
	public NSBox boxEncl;
	public NSMenu mnuIsNotMenu;
	public NSMenu mnuFileMenu;
	public NSMenu mnuDateMenu;
	public NSMenu mnuSizeMenu;
	public NSMenu mnuVisibleMenu;
	public NSMenu mnuWithinMenu;
	public NSPopUpButton popCompareOp;
	public NSPopUpButton popType;
	public NSPopUpButton popWithin;
	public NSTextField txtComments;
	public NSTextField txtStringValue;
	public NSTextField txtLongStringValue;
	public NSTextField txtIntValue;
	public NSTextField txtKBLabel;
	public NSTextField txtDateValue;
	public NSTextField txtDateLabel;
	
	/**
	 * The value kind chosen by the last handleCompareOpMenuChange; pshOK and add-mode
	 * prepareForDisplay pass it to getValueAsString.
	 */
	private int ivCurrentValType = VAL_TEXT;
	/**
	 * Callback for the Get Info sheet, built in awakeFromNib.
	 */
	private NSSelector ivItemAddSlctr;
	/**
	 * One open panel is kept for this controller and reconfigured on each pshGetInfo.
	 */
	private NSOpenPanel ivPanel = NSOpenPanel.openPanel();
	
	
	// Show "default" values in text fields; hold onto them so we can return to them
	// if user selects a new item for addition.
	private String dfltValFileName = "";
	private String dfltValFolderName = "";
	private String dfltValFullPath = "";
	/**
	 * The date defaults hold a millisecond count as decimal text, not formatted dates;
	 * convertLongStringToDateString formats them for display.
	 */
	private String dfltValModDate = "";
	private String dfltValCreateDate = "";
	private String dfltValLabel = "";
	/**
	 * Size defaults are whole kilobytes as text.
	 */
	private String dfltValSize = "";
	private String dfltValExtension = "";
	private String dfltValType = "";
	private String dfltValCreator = "";
	
	
	// the "current" value defaults to "", so if it doesn't change from
	// what was originally set, the user probably didn't change it, so
	// when checking it we'll reset to the defaults.
	private String ivCurValFileName = "";
	private String ivCurValFolderName = "";
	private String ivCurValFullPath = "";
	private String ivCurValModDate = "";
	private String ivCurValCreateDate = "";
	private String ivCurValLabel = "";
	private String ivCurValSize = "";
	private String ivCurValExtension = "";
	private String ivCurValType = "";
	private String ivCurValCreator = "";
	
	
	/**
	 * Path of the item the defaults were last taken from, or empty. pshOK stores it as the
	 * filter's path, and edit-mode prepareForDisplay reads that path back to rebuild the defaults.
	 */
	private String ivGetInfoFullPath = "";
	
	
	
	
	
	
	
	
	/**
	 * Formats a millisecond count given as decimal text, keeping only the local calendar day. Null
	 * or empty input gives an empty string; text that is not a long, or any other failure, is
	 * logged and gives "<error>".
	 */
	public static String convertLongStringToDateString(String pLong) {
		if (pLong == null || pLong.equals("")) { return ""; }
		String lvToReturn = "";
		try {
			long lvMillis = (new Long(pLong)).longValue();
			Date lvDate = new Date(lvMillis);
			GregorianCalendar lvGregCal = new GregorianCalendar();
			lvGregCal.setTime(lvDate);
			// Calendar months count from 0 and NSGregorianDate months from 1, hence the +1. Hour,
			// minute and second are 0, so the time of day is dropped.
			NSGregorianDate lvNSGregDate = new NSGregorianDate((lvGregCal.get(Calendar.YEAR)),(lvGregCal.get(Calendar.MONTH)+1),(lvGregCal.get(Calendar.DATE)),0,0,0,null);
			lvToReturn = cvDateFormatter.stringForObjectValue(lvNSGregDate);
		} catch (Exception e) { 
			BJLogger.addLine("convertLongStringToDateString() could not cast to GregDate: " + e.getMessage()); 
			lvToReturn = "<error>";
		}
		return lvToReturn;
	}
	
	
	
	
	
	
	/**
	 * Initializes the window controller from pNibName and restores its saved frame.
	 * @param pNibName
	 */
	public BJWinCntrlAuxFilter(String pNibName) {
		// Loads the nib, after which window() can be used.
		super(pNibName);
		
		// When no frame has been saved under the nib name yet, the nib's own frame is saved, so
		// later opens find one.
		if (!window().setFrameUsingName(pNibName)) {
			window().saveFrameUsingName(pNibName);
		}
		// The autosave name makes the window record its frame under this name; a false return,
		// which means the name is already in use, is only logged.
		if (!window().setFrameAutosaveName(pNibName)) {
			BJLogger.addLine(pNibName + " setFrameAutosaveName was false");
		}
		// Kept for windowDidMove.
		ivNibName = pNibName;
	}

	
	
	
	
	
	
	/**
	 * Runs once the outlets are connected. It registers for dropped files, builds the sheet
	 * callback, lines up the alternative value controls and puts the window into the state for
	 * type tag 0.
	 */
	public void awakeFromNib() {
		
		// File-name drags are accepted, so concludeDragOperation can receive dropped items.
		NSMutableArray dragTypesArray = new NSMutableArray();
		dragTypesArray.addObject("NSFilenamesPboardType");
		window().registerForDraggedTypes(dragTypesArray);
		
		
		// These parameter classes must match getInfoPanelDidEnd's signature, or the selector will
		// not resolve to that method when the sheet ends.
		Class[] lvClasses2 = {NSOpenPanel.class, int.class, Object.class};
		// name of method,  method parms
        ivItemAddSlctr = new NSSelector("getInfoPanelDidEnd", lvClasses2);
        
        
        // With this formatter, the date field's objectValue is an NSGregorianDate, which
        // getValueAsString casts.
        txtDateValue.setFormatter(cvDateFormatter);
        // The string and number fields move to the date field's row, the KB label to that row's y
        // plus 3, and the within pop-up to the compare-op row. Only one of these controls is in
        // the box at a time, so they can share a position.
        float dateFieldyVal = txtDateValue.frame().y();
        float popFieldyVal = popCompareOp.frame().y();
        NSRect lvCurFrame = txtStringValue.frame();
        NSRect lvNewFrame = new NSRect (lvCurFrame.x(), dateFieldyVal,
                lvCurFrame.width(), lvCurFrame.height());
        txtStringValue.setFrame(lvNewFrame);
        lvCurFrame = txtIntValue.frame();
        lvNewFrame = new NSRect (lvCurFrame.x(), dateFieldyVal,
                lvCurFrame.width(), lvCurFrame.height());
        txtIntValue.setFrame(lvNewFrame);
        lvCurFrame = txtKBLabel.frame();
        lvNewFrame = new NSRect (lvCurFrame.x(), (dateFieldyVal+3),
                lvCurFrame.width(), lvCurFrame.height());
        txtKBLabel.setFrame(lvNewFrame);
        lvCurFrame = popWithin.frame();
        lvNewFrame = new NSRect (lvCurFrame.x(), popFieldyVal,
                lvCurFrame.width(), lvCurFrame.height());
        popWithin.setFrame(lvNewFrame);
		
		
		// Generic defaults are loaded: the current time for both dates, 1024 for size, "." for
		// extension and no item path.
		resetDefaults(null);
		
		// Clears all text, so the nib's placeholder contents never reach the filter.
		txtStringValue.setStringValue("");
		txtLongStringValue.setStringValue("");
		txtIntValue.setStringValue("");
		txtDateValue.setStringValue("");
		txtComments.setStringValue("");
		
		// The first type is selected and its compare-op menu installed before the compare-op step
		// reads that menu.
		popType.selectItemAtIndex(0);
		handleTypeMenuChange(0);
		
		popCompareOp.selectItemAtIndex(0);
		// Tags 0 and 0 are passed directly rather than read from the pop-ups, and the null value
		// keeps the stored current values.
		handleCompareOpMenuChange(0, 0, null);

		
        // if regex isn't available, remove the regex menu items.
        if (!BJFilterFuncs.isRegExAvailable()) {
            // The index is looked up again for the second removal because removing the first item
            // shifts the indexes after it.
            mnuFileMenu.removeItemAtIndex(mnuFileMenu.indexOfItemWithTag(8));
            mnuFileMenu.removeItemAtIndex(mnuFileMenu.indexOfItemWithTag(9));
        }
		
		// The forker setup is done before resetDefaults builds forkers from chosen or dropped
		// items.
		BJFileUtil.safeSetupForkerFactory();
	}
	
	
    
    
    
    
    
    
    
    //===================================================================================================
    // BEGIN NOTIFICATION PUSHES
    //===================================================================================================
	
	public void pshCancel(NSButton sender) {
		// Ends the modal session without writing to the filter; abortModal rather than stopModal
		// lets the caller tell Cancel from OK.
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.abortModal();
	}
	public void pshOK(NSButton sender) {
		// The value is read from the control named by ivCurrentValType. A date is therefore stored
		// as milliseconds and a within choice as its menu tag.
		ivFilter.setValue(getValueAsString(ivCurrentValType));
		ivFilter.setComments(txtComments.stringValue());
		// This is the last item picked, dropped or loaded in edit mode, or empty when generic
		// defaults are in use.
		ivFilter.setPath(ivGetInfoFullPath);
		ivFilter.setType(getPopUpTagAsInt(popType));
		ivFilter.setCompareOp(getPopUpTagAsInt(popCompareOp));
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.stopModal();
	}
    
    
    /* lets the user pick an item to take the "Get Info" defaults from */
    public void pshGetInfo(NSButton sender) {
        // Settings are reapplied on every click because the panel is shared. One file or folder
        // may be chosen, and aliases are resolved.
        ivPanel.setCanChooseDirectories(true);
        ivPanel.setCanChooseFiles(true);
        ivPanel.setAllowsMultipleSelection(false);
        ivPanel.setResolvesAliases(true);
        ivPanel.setPrompt("Select");
        
        // option-click lets the user browse into packages
        if ((sender.cell().mouseDownFlags() & 524288)!=0) {
            ivPanel.setTreatsFilePackagesAsDirectories(true);
        } else {
            ivPanel.setTreatsFilePackagesAsDirectories(false);
        }
        // Opens as a sheet on this window; when it closes, Cocoa calls getInfoPanelDidEnd on this
        // controller through ivItemAddSlctr.
        ivPanel.beginSheetForDirectory(null, null, null, window(), this, ivItemAddSlctr, null);
    }
    
    
    public void getInfoPanelDidEnd(NSOpenPanel pSheet, int pReturnCode, Object pContextInfo) {
        // Any button other than OK leaves the defaults and fields unchanged.
        if (pReturnCode != NSPanel.OKButton) { return; }
    	// if we've reached this point, we need to populate the
        // default variables with whatever the user selected.
        
        NSArray lvFilesArray = pSheet.filenames();
        // A chosen item goes through the same handling as a dropped one.
        processNewFileArray(lvFilesArray);

    }
    
    
    /**
     * Takes the array of results (only the first value is used) from
     * the NSOpenPanel or NSDraggingInfo and extracts the needed values.
     * @param pFilesArray an NSArray of dropped file(s)
     */
    private void processNewFileArray(NSArray pFilesArray) {
    	// Only the first path in the array is used.
    	if (pFilesArray == null) { return; }
        try {
            String lvCurPath = (String)pFilesArray.objectAtIndex(0);
            File lvChosenItem = new File(lvCurPath);
            File lvCanonItem = null;
            try {
                // The canonical file resolves links and "." or ".." parts; if that fails, the old
                // defaults stay in place.
                lvCanonItem = lvChosenItem.getCanonicalFile();
            } catch (Exception e) {
            	BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
                return;
            }
            
            // The defaults are rebuilt from the item, then an empty value clears the current value
            // of the selected type so the new default shows. For example, with the size type
            // selected and an item whose two forks total 3100 bytes, the size field shows 3.
            resetDefaults(lvCanonItem);
            int lvTypeTag = getPopUpTagAsInt(popType);
            if (lvTypeTag < 0) {
                BJLogger.addLine("getInfoPanelDidEnd() had an error getting Type tag");
                return;
            }
            int lvCompTag = getPopUpTagAsInt(popCompareOp);
            if (lvCompTag < 0) {
                BJLogger.addLine("getInfoPanelDidEnd() had an error getting CompareOp tag");
                return;
            }
            // pass an empty value, which forces a reset to defaults.
            handleCompareOpMenuChange(lvTypeTag, lvCompTag, "");
        } catch (Exception e) {
        	BJLogger.addLine("An exception occurred while getting info for an Item (processNewFileArray()): " + e.getMessage());
        }
    }
    
    
    /**
     * Action of the type pop-up. It installs the compare-op menu for the new type, then reapplies
     * the value layout, passing null so stored current values are kept.
     */
    public void selectType(NSPopUpButton sender) {
    	int lvTypeTag = getPopUpTagAsInt(popType);
    	if (lvTypeTag < -1) {
    		BJLogger.addLine("selectType() had an error getting Type tag");
    		return;
    	}
    	// This must run before the compare-op tag is read, so the tag comes from the menu that
    	// matches the new type.
    	handleTypeMenuChange(lvTypeTag);
    	int lvCompTag = getPopUpTagAsInt(popCompareOp);
    	if (lvCompTag < -1) {
    		BJLogger.addLine("selectType() had an error getting CompareOp tag");
    		return;
    	}
    	handleCompareOpMenuChange(lvTypeTag, lvCompTag, null);
    }
    
    
    /**
     * Action of the compare-op pop-up; a change here can switch a date type between no value, a
     * within choice and a date.
     */
    public void selectCompareOp(NSPopUpButton sender) {
    	int lvTypeTag = getPopUpTagAsInt(popType);
    	if (lvTypeTag < -1) {
    		BJLogger.addLine("selectCompareOp() had an error getting Type tag");
    		return;
    	}
    	int lvCompTag = getPopUpTagAsInt(popCompareOp);
    	if (lvCompTag < -1) {
    		BJLogger.addLine("selectCompareOp() had an error getting CompareOp tag");
    		return;
    	}
    	handleCompareOpMenuChange(lvTypeTag, lvCompTag, null);
    }
    
    
    
    
    public void enteredValueFromTxtField(NSTextField pField) {
    }
    public void selectedValueFromMenu(NSPopUpButton pMenu) {
    }
    
    
    /**
     * Accepts every edit; values are read only when OK is pressed.
     */
    public boolean controlTextShouldEndEditing(NSControl pControl, NSText pFieldEditor) {
    	return true;
    }
    
    
    
    
    
    
    //===================================================================================================
    //
    //===================================================================================================
	
    
    public void windowWillClose(NSNotification aNotification) {
    }
    
    
    
    /**
     * Saves the window frame after a move.
     * @param aNotification
     */
    public void windowDidMove(NSNotification aNotification) {
        // The frame is stored under the nib name, so the constructor's setFrameUsingName restores
        // it next time.
        if (ivNibName != null) {window().saveFrameUsingName(ivNibName); }
    }
    
    
    
    
    
	/**
	 * Based on the type chosen, switches the compare-op menu to the matching one.
	 * @param pType
	 */
	private void handleTypeMenuChange (int pType) {
		
		// Index 0 is selected before the menu is replaced.
		popCompareOp.selectItemAtIndex(0);
		
		// Types are grouped by the compare-op menu they need: name, parent and full path use the
		// file menu; the four date tags use the date menu; label, extension, type and creator use
		// the is/is-not menu. An unknown tag is logged and leaves the current menu in place.
		switch (pType) {
			case 0:					// NAME
			case 1:					// PARENT
			case 10:				// FULL_PATH
				popCompareOp.setMenu(mnuFileMenu);
			break;
			case 2:					// MODIFICATION_DATE
			case 3:					// CREATE_DATE
			case 11:
			case 12:
				popCompareOp.setMenu(mnuDateMenu);
			break;
			case 4:					// LABEL
			case 6:				    // EXTENSION
			case 8:					// TYPE
			case 9:				    // CREATOR
				popCompareOp.setMenu(mnuIsNotMenu);
			break;
			case 5:					// SIZE
				popCompareOp.setMenu(mnuSizeMenu);
			break;
			case 7:					// VISIBLE
				popCompareOp.setMenu(mnuVisibleMenu);
			break;
			default:
				BJLogger.addLine("default switch reached in handleTypeMenuChange()");
			break;
		}
	}
	
	
	/**
	 * Take the menu item's tag and apply its parameters.
	 * @param pTypeTag a type tag as specified in BJFileUtil
	 * @param pCompOpTag a pop Tag
	 * @param pValue the value to show, or null to keep the current one
	 */
	private void handleCompareOpMenuChange (int pTypeTag, int pCompOpTag, String pValue) {
		
		// For each text or number type, a non-null pValue replaces the stored current value, and
		// the field then shows that current value, or the default when the current value is empty.
		// For example, after dropping report.txt, type 6 with null or "" shows .txt, while ".pdf"
		// shows .pdf.
		int lvValueType = VAL_TEXT;
		switch (pTypeTag) {
			// always: text string  VAL
			case 0: // NAME
				lvValueType = VAL_TEXT;
				if (pValue != null) {ivCurValFileName = pValue; }
				if (ivCurValFileName.equals("")) { txtStringValue.setStringValue(dfltValFileName); }
				else { txtStringValue.setStringValue(ivCurValFileName); }
			break;
			case 1: // PARENT
				lvValueType = VAL_TEXT;
				if (pValue != null) {ivCurValFolderName = pValue; }
				if (ivCurValFolderName.equals("")) { txtStringValue.setStringValue(dfltValFolderName); }
				else { txtStringValue.setStringValue(ivCurValFolderName); }
			break;
			case 10: // FULL_PATH
				// The full path uses the long text field and its own value kind, not
				// txtStringValue.
				lvValueType = VAL_LONGTEXT;
				if (pValue != null) {ivCurValFullPath = pValue; }
				if (ivCurValFullPath.equals("")) { txtLongStringValue.setStringValue(dfltValFullPath); }
				else { txtLongStringValue.setStringValue(ivCurValFullPath); }
			break;
			
			// text string  VAL  OR match/notmatch
			case 4: // LABEL
				lvValueType = VAL_TEXT;
				if (pValue != null) {ivCurValLabel = pValue; }
				if (ivCurValLabel.equals("")) { txtStringValue.setStringValue(dfltValLabel); }
				else { txtStringValue.setStringValue(ivCurValLabel); }
			break;
			case 6: // EXTENSION
				lvValueType = VAL_TEXT;
				if (pValue != null) {ivCurValExtension = pValue; }
				if (ivCurValExtension.equals("")) { txtStringValue.setStringValue(dfltValExtension); }
				else { txtStringValue.setStringValue(ivCurValExtension); }
			break;
			case 8: // TYPE
				lvValueType = VAL_TEXT;
				if (pValue != null) {ivCurValType = pValue; }
				if (ivCurValType.equals("")) { txtStringValue.setStringValue(dfltValType); }
				else { txtStringValue.setStringValue(ivCurValType); }
			break;
			case 9: // CREATOR
				lvValueType = VAL_TEXT;
				if (pValue != null) {ivCurValCreator = pValue; }
				if (ivCurValCreator.equals("")) { txtStringValue.setStringValue(dfltValCreator); }
				else { txtStringValue.setStringValue(ivCurValCreator); }
			break;


			// integer  VAL
			case 5:	// SIZE
				lvValueType = VAL_NUM;
				if (pValue != null) {ivCurValSize = pValue; }
				if (ivCurValSize.equals("")) { txtIntValue.setStringValue(dfltValSize); }
				else { txtIntValue.setStringValue(ivCurValSize); }
			break;
			
					
			// date  VAL,  Within  OR  no VAL
			case 2: // MODIFICATION_DATE
			case 3: // CREATE_DATE
			case 11:
			case 12:
				// For date types, the compare-op tag decides the value kind: tags 0 and 5 take no
				// value, 1 and 6 take a within choice, and all others take a date.
				switch (pCompOpTag) {
					case 0:
					case 5:
						lvValueType = VAL_NONE;
					break;
					case 1:
					case 6: {
						lvValueType = VAL_WITHIN;
						int lvWithinVal = 0;
						try {
							// pValue holds the tag of a within item. A null value, as passed by
							// the pop-up actions, or any non-numeric text is logged and leaves 0.
							lvWithinVal = Integer.parseInt(pValue);
						} catch (NumberFormatException nfe) {
							BJLogger.addLine("NumberFormatException in handleCompareOpMenuChange() extracting value for popup menu : " + pValue + ".  Message: " + nfe.getMessage());
						}
						popWithin.selectItemAtIndex(popWithin.indexOfItemWithTag(lvWithinVal));
					break;
					}
					default:
						lvValueType = VAL_DATE;
						// Tags 2 and 11 share the modification-date values and tags 3 and 12 share
						// the creation-date values. Both are stored as milliseconds and shown
						// through convertLongStringToDateString.
						switch (pTypeTag) {
							case 2:
							case 11:
								if (pValue != null) {ivCurValModDate = pValue; }
								if (ivCurValModDate.equals("")) { txtDateValue.setStringValue(convertLongStringToDateString(dfltValModDate)); }
								else { txtDateValue.setStringValue(convertLongStringToDateString(ivCurValModDate)); }
							break;
							case 3:
							case 12:
								if (pValue != null) {ivCurValCreateDate = pValue; }
								if (ivCurValCreateDate.equals("")) { txtDateValue.setStringValue(convertLongStringToDateString(dfltValCreateDate)); }
								else { txtDateValue.setStringValue(convertLongStringToDateString(ivCurValCreateDate)); }
							break;
							default:
							break;
						}
					break;
				}
			break;
			
			// only: match/notmatch, no VAL
			case 7: // VISIBLE
				lvValueType = VAL_NONE;
			break;
			
			
			default:	
				// unknown type tag
				BJLogger.addLine("default switch ERROR so setting lvValueType = VAL_NONE");
				lvValueType = VAL_NONE;
			break;
		}
		
		// Stored before the controls are swapped, so pshOK later reads from the control that is
		// left showing.
		ivCurrentValType = lvValueType;

		
        // Each case enables one control, or none for VAL_NONE, and removes every other control
        // from boxEncl.
        switch (lvValueType) {
    		case VAL_TEXT:
        		enableTxtStringField(ENABLED);
        		enableTxtLongStringField(DISABLED);
        		enableTxtIntField(DISABLED);
        		enableTxtDateField(DISABLED);
    			enableValPopup(DISABLED);
    		break;
    		case VAL_NUM:
        		enableTxtStringField(DISABLED);
        		enableTxtLongStringField(DISABLED);
        		enableTxtIntField(ENABLED);
        		enableTxtDateField(DISABLED);
    			enableValPopup(DISABLED);
            break;
    		case VAL_DATE:
        		enableTxtStringField(DISABLED);
        		enableTxtLongStringField(DISABLED);
        		enableTxtIntField(DISABLED);
        		enableTxtDateField(ENABLED);
    			enableValPopup(DISABLED);
            break;
    		case VAL_WITHIN:
        		enableTxtStringField(DISABLED);
        		enableTxtLongStringField(DISABLED);
        		enableTxtIntField(DISABLED);
        		enableTxtDateField(DISABLED);
    			enableValPopup(ENABLED);
            break;
    		case VAL_NONE:
        		enableTxtStringField(DISABLED);
        		enableTxtLongStringField(DISABLED);
        		enableTxtIntField(DISABLED);
        		enableTxtDateField(DISABLED);
    			enableValPopup(DISABLED);
            break;
    		case VAL_LONGTEXT:
        		enableTxtStringField(DISABLED);
        		enableTxtLongStringField(ENABLED);
        		enableTxtIntField(DISABLED);
        		enableTxtDateField(DISABLED);
    			enableValPopup(DISABLED);
            break;
    		default:	break;
        }		
	}
	
	
	
	/**
	 * Enabling adds the field to boxEncl and disabling removes it; the box is redrawn on every
	 * call.
	 */
	private void enableTxtStringField(boolean pEnable) { 
		txtStringValue.setEnabled(pEnable);
		if (!pEnable) { txtStringValue.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(txtStringValue); }
		boxEncl.display();
	}
	private void enableTxtLongStringField(boolean pEnable) { 
		txtLongStringValue.setEnabled(pEnable);
		if (!pEnable) { txtLongStringValue.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(txtLongStringValue); }
		boxEncl.display();
	}
	/**
	 * The KB label is added and removed together with the number field.
	 */
	private void enableTxtIntField(boolean pEnable) { 
		txtIntValue.setEnabled(pEnable);
		if (!pEnable) { txtIntValue.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(txtIntValue); }
		if (!pEnable) { txtKBLabel.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(txtKBLabel); }
		boxEncl.display();
	}
	/**
	 * The date label is added and removed together with the date field.
	 */
	private void enableTxtDateField(boolean pEnable) { 
		txtDateValue.setEnabled(pEnable);
		if (!pEnable) { txtDateValue.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(txtDateValue); }
		if (!pEnable) { txtDateLabel.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(txtDateLabel); }
		boxEncl.display();
	}
	private void enableValPopup(boolean pEnable) { 
		popWithin.setEnabled(pEnable);
		if (!pEnable) { popWithin.removeFromSuperviewWithoutNeedingDisplay(); }
		else { boxEncl.addSubview(popWithin); }
		boxEncl.display();
	}
	


	/**
	 * Reads the value from the control named by pValType and returns it as the text stored in the
	 * filter; any kind not listed here gives an empty string.
	 */
	private String getValueAsString(int pValType) {
		String lvToReturn = "";
		switch (pValType) {
			case VAL_TEXT:
				lvToReturn = txtStringValue.stringValue();
			break;
			case VAL_LONGTEXT:
				lvToReturn = txtLongStringValue.stringValue();
			break;
			case VAL_NUM:
				lvToReturn = txtIntValue.stringValue();
			break;
			case VAL_DATE:
				// If objectValue is not a usable NSGregorianDate, the exception is logged and an
				// empty value is returned.
				try {
					NSGregorianDate lvNSGregDate = (NSGregorianDate)txtDateValue.objectValue();
					// The month is shifted back by 1 for GregorianCalendar, and the time is local
					// midnight. This matches the day that convertLongStringToDateString shows for
					// the stored value.
					GregorianCalendar lvEntered = new GregorianCalendar(lvNSGregDate.yearOfCommonEra(),(lvNSGregDate.monthOfYear()-1),lvNSGregDate.dayOfMonth());
					long lvMillis = (lvEntered.getTime()).getTime();
					lvToReturn = String.valueOf(lvMillis);
				} catch (Exception e) {
					BJLogger.addLine("getValueAsString() could not cast to GregDate: " + e.getMessage());
					lvToReturn = ""; 
				}
			break;
			case VAL_WITHIN:
				// The selected item's tag is stored; handleCompareOpMenuChange parses it back to
				// reselect the item.
				int lvTag = getPopUpTagAsInt(popWithin);
				lvToReturn = String.valueOf(lvTag);
			break;
			case VAL_NONE:
				lvToReturn = "";
			break;
		}
		
		return lvToReturn;
	}
	
	
	
    /**
     * Returns the tag number associated w/ the currently selected item of a pop-up menu.
     * @param sender
     * @return tag number or 0 if error
     */
    private int getPopUpTagAsInt(NSPopUpButton sender) {
        if (sender == null) {
            BJLogger.addLine("getPopUpTagAsInt() was passed a null PopUp button.");
            return 0;
        }
        NSMenuItem lvMnuItem = sender.selectedItem();
        if (lvMnuItem == null) {
            BJLogger.addLine("getPopUpTagAsInt() was passed PopUp button that didn't have an item selected.");
            return 0;
        } else {
            return lvMnuItem.tag();
        }
    }
	
	
	/*
	 * Fills the default values from pFile, or with generic defaults if pFile is null.
	 */
    private void resetDefaults(File pFile) {
    	
    	
    	// These are the generic fallbacks. A null pFile uses all of them at once, and a failed
    	// read of one field uses only that field's fallback.
    	String lvValFileName = "";
    	String lvValFolderName = "";
    	String lvValFullPath = "";
    	String lvValModDate = String.valueOf((new Date()).getTime());
    	String lvValCreateDate = String.valueOf((new Date()).getTime());
    	String lvValLabel = "";
    	String lvValSize = "1024";
    	String lvValExtension = ".";
    	String lvValType = "";
    	String lvValCreator = "";
    	
    	
    	
    	// The item path is also cleared, so OK then stores an empty path.
    	if (pFile == null) {
    		dfltValFileName = lvValFileName;
    		dfltValFolderName = lvValFolderName;
    		dfltValFullPath = lvValFullPath;
    		dfltValModDate = lvValModDate;
    		dfltValCreateDate = lvValCreateDate;
    		dfltValLabel = lvValLabel;
    		dfltValSize = lvValSize;
    		dfltValExtension = lvValExtension;
    		dfltValType = lvValType;
    		dfltValCreator = lvValCreator;
    		
    		ivGetInfoFullPath = "";
    	}
    	else { 
            FileForker lvMBTKForker = BJFileUtil.makeForkerFromAbsolutePath(pFile);
            // If the item is gone, the defaults are reset to blank, ivGetInfoFullPath is cleared
            // and the method returns early.
            if (!lvMBTKForker.exists()) {
            	BJLogger.addLine("Filter's Get Info was passed a Finder Item of " + pFile.getAbsolutePath() + " but it no longer exists on the drive.  Exiting.");
                // Generic defaults are filled in, and ivGetInfoFullPath is emptied by that call.
                resetDefaults(null);
                return;
            }
            
            // For a file, the folder default is its parent's name; for a folder, it is the
            // folder's own name. For example, /a/b/c.txt gives c.txt and b, and /a/b gives b and
            // b.
            dfltValFileName = (pFile.getName());
            if (pFile.isFile()) {
                if (pFile.getParentFile() != null) {
                    dfltValFolderName = (pFile.getParentFile().getName());
                } else {
                    dfltValFolderName = pFile.getName();
                }
            } else {
                dfltValFolderName = pFile.getName();
            }
            
            dfltValFullPath = lvMBTKForker.getPath();
            // This path is what pshOK stores and what edit mode reopens.
            ivGetInfoFullPath = dfltValFullPath;
            
            try {
                // Dates come from the forker's file info as decimal text; an IOException falls
                // back to the current time.
                dfltValModDate = String.valueOf(lvMBTKForker.getFileInfo(false).getTimeModified());
            } catch (IOException ioe) {
                BJLogger.addLine("IOException getTimeModified(): " + ioe.getMessage());
                dfltValModDate = lvValModDate;
            }
            if (dfltValModDate == null) {
                BJLogger.addLine("Null date in getTimeModified().");
                dfltValModDate = lvValModDate;
            }
            try {
                dfltValCreateDate = String.valueOf(lvMBTKForker.getFileInfo(false).getTimeCreated());
            } catch (IOException ioe) {
                BJLogger.addLine("IOException getTimeCreated(): " + ioe.getMessage());
                dfltValCreateDate = lvValCreateDate;
            }
            if (dfltValCreateDate == null) {
                BJLogger.addLine("Null date in getTimeCreated().");
                dfltValCreateDate = lvValCreateDate;
            }
            
            
            // the label isn't read from the item
            dfltValLabel = "";
            
            // size in KB of both forks
            try {
                // The two fork lengths are added and divided by 1024 with truncation, so 3100
                // bytes gives 3; a failure falls back to 1024.
                dfltValSize = String.valueOf((lvMBTKForker.length(true) + lvMBTKForker.length(false)) / 1024);
            } catch (Exception e) {
                BJLogger.addLine("IOException getTimeCreated(): " + e.getMessage());
                dfltValSize = lvValSize;
            }
            
            
            
            if (dfltValSize == null) { dfltValSize = lvValSize; }
            try {
                // The extension keeps its dot: report.txt gives .txt and archive.tar.gz gives .gz.
                // For a name with no dot, lastIndexOf returns -1, substring throws, and "." is
                // used.
                dfltValExtension = pFile.getName().substring(pFile.getName().lastIndexOf("."));
            } catch (Exception e) {
                BJLogger.addLine("IOException getTimeCreated(): " + e.getMessage());
                dfltValExtension = lvValExtension;
            }
            if (dfltValExtension == null) { dfltValExtension = lvValExtension; }
            try {
                // Type and creator codes are turned into text by MacRoman; any failure falls back
                // to empty.
                dfltValType = MacRoman.getOSTypeString(lvMBTKForker.getFileInfo(false).getFileType());
            } catch (Exception e) {
                BJLogger.addLine("Caught exception getting File Type: " + e.getMessage());
                dfltValType = lvValType;
            }
            if (dfltValType == null) { dfltValType = lvValType; }
            try {
                dfltValCreator = MacRoman.getOSTypeString(lvMBTKForker.getFileInfo(false).getFileCreator());
            } catch (Exception e) {
                BJLogger.addLine("Caught exception getting File Type: " + e.getMessage());
                dfltValCreator = lvValCreator;
            }
            if (dfltValCreator == null) { dfltValCreator = lvValCreator; }
    	}
    }
    
    
    
    /**
     * Must be called before the window runs modally. It returns false for a null filter or an
     * unknown mode, and ivFilter is assigned even in the null case.
     */
    public boolean prepareForDisplay(int pMode, BJdbFilter pFilter, File pDroppedFile) {
    	
		ivFilter = pFilter;
		if (ivFilter == null) {
			BJLogger.addLine("Null filter passed to BJFilterWinController.prepareForDisplay().");
			return false;
		}
    	
    	// In add mode the filter is first filled from what the window currently shows, with no
    	// path and empty comments.
    	if (pMode == MODE_ADD) {
    		// if a File was dropped, take the defaults from it (like an "Open" action)
    		ivFilter.setValue(getValueAsString(ivCurrentValType));
    		txtComments.setStringValue("");
    		ivFilter.setPath("");
    		ivFilter.setType(getPopUpTagAsInt(popType));
    		ivFilter.setCompareOp(getPopUpTagAsInt(popCompareOp));
    		ivGetInfoFullPath = "";
    		
    		// A dropped file replaces the defaults and shows them here, in the same way as picking
    		// an item with Get Info.
    		if (pDroppedFile != null) {
    			resetDefaults(pDroppedFile);
    			// An empty value clears the selected type's current value, so the dropped item's
    			// default appears in the field.
    			handleCompareOpMenuChange(getPopUpTagAsInt(popType), getPopUpTagAsInt(popCompareOp), "");
    		}
    	}
    	else if (pMode == MODE_EDIT) {
    		// In edit mode the defaults are rebuilt from the filter's saved path. An empty path, a
    		// failed canonical lookup or a missing item gives generic defaults.
    		File lvBasedOnFile = null;
    		String lvPath = ivFilter.getPath();
    		if (!lvPath.equals("")) {
    			try {
    				File lvChosenItem = new File(lvPath);
    				try {
    					lvBasedOnFile = lvChosenItem.getCanonicalFile();
    				} catch (Exception e) {
    					BJLogger.addLine("Could not obtain Canonical reference to item.  Reason:  " + e.getMessage());
    					lvBasedOnFile = null;
    				}
    			} catch (Exception e) {
    				BJLogger.addLine("Could not extract old path.  Reason:  " + e.getMessage());
    				lvBasedOnFile = null;
    			}
    		}
    		resetDefaults(lvBasedOnFile);

    		txtComments.setStringValue(ivFilter.getComments());
        	// The order matters. The type and its compare-op menu are set first, so the compare-op
        	// tag is found in the right menu, and then the saved value becomes the current value
        	// for that type.
        	popType.selectItemAtIndex(popType.indexOfItemWithTag(ivFilter.getType()));
        	handleTypeMenuChange(ivFilter.getType());
        	popCompareOp.selectItemAtIndex(popCompareOp.indexOfItemWithTag(ivFilter.getCompareOp()));
        	handleCompareOpMenuChange(ivFilter.getType(), ivFilter.getCompareOp(), ivFilter.getValue());
    	} else {
    		BJLogger.addLine("Illegal mode passed to BJFilterWinController.prepareForDisplay(): " + pMode);
    		return false;
    	}
    	
    	return true;
    }
    
    
    
    
	//===================================================================================================
	//
	//===================================================================================================
	
    public String validateDrag ( NSDraggingInfo sender ) {
        // Returns the file-name pasteboard content as text when the drag comes from elsewhere and
        // carries file names, otherwise null; the other drag methods treat null as a refusal.
        if(sender.draggingSource() != this) {
            NSPasteboard pb = sender.draggingPasteboard();
            String type = pb.availableTypeFromArray(new NSArray("NSFilenamesPboardType"));
            String path = null;
            if(type != null) { path = pb.stringForType(type); }
            return path;
        }
        return null;
    }
    
    
    /**
     * Shows a copy operation only for drags that validateDrag accepts.
     */
    public int draggingEntered ( NSDraggingInfo sender ) {
        // could use this to change window appearance
        if (validateDrag(sender) != null) {
            return NSDraggingInfo.DragOperationCopy;
        } else {
            return NSDraggingInfo.DragOperationNone;
        }
    }
    
    
    /**
     * The box is marked for redraw when a drag leaves the window.
     */
    public void draggingExited ( NSDraggingInfo sender ) {
        // go back to normal
        boxEncl.setNeedsDisplay(true);
    }
    
    
    public boolean prepareForDragOperation ( NSDraggingInfo sender )    {
        // could use this to grow the window
        if (validateDrag(sender) != null) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Only accepts the drop; the files are read in concludeDragOperation.
     */
    public boolean performDragOperation ( NSDraggingInfo sender )    {
        if (validateDrag(sender) != null) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Reads the dropped file names as an NSArray property list and passes them to
     * processNewFileArray, the same path Get Info uses, so only the first item counts.
     */
    public void concludeDragOperation (NSDraggingInfo sender) {
        NSPasteboard pboard = sender.draggingPasteboard();
        NSMutableArray pArray = new NSMutableArray();
        pArray.addObject("NSFilenamesPboardType");
        String type = pboard.availableTypeFromArray(pArray);
        if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
            NSArray lvFilesArray = (NSArray)pboard.propertyListForType("NSFilenamesPboardType");
            processNewFileArray(lvFilesArray);
        } else {
            BJLogger.addLine("Incorrect Type -- The view has not registered for this drag type");
        }
    }
    
    
    
    
    
    
    
}
