/*
 * Runs a modal dialog that adds or edits one BJdbFilter: the type popup picks which file attribute
 * is compared, the compare popup's menu is swapped to fit that type, and exactly one value control
 * is shown for the chosen pair. Values shown come from paired per-type strings: a current value,
 * taken from the filter or cleared by Get Info, and a default read from a chosen or dropped file
 * by resetDefaults, used whenever the current value is empty. The caller must call
 * prepareForDisplay with a filter before running the window modally. pshOK then copies the visible
 * value, comments, path and popup tags into that filter and stops the modal session, while
 * pshCancel aborts it without writing. Files arrive through the Get Info open panel sheet or by
 * dragging onto the window, and both paths feed processNewFileArray.
 */
package com.veldero.ib.bu;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSEvent;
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
import ixmeza.io.Pathname;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the outlets connected from the nib. The shared state is the dfltVal and ivCurVal strings,
 * ivCurrentValType and ivGetInfoFullPath, which the handlers below read and rewrite in a fixed
 * order.
 */
public class BJWinCntrlAuxFilter extends NSWindowController{
	
	//All serializable classes are encouraged to define their own version ID.
	private static final long serialVersionUID = 1L;

    /**
     * Modes accepted by prepareForDisplay; any other value makes it log and return false.
     */
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;

	/**
	 * Value kinds chosen by handleCompareOpMenuChange; each one decides which input control is
	 * attached to boxEncl and which one getValueAsString reads.
	 */
	private static final int VAL_TEXT = 0;
	private static final int VAL_NUM = 1;
	private static final int VAL_DATE = 2;
	private static final int VAL_WITHIN = 3;
	private static final int VAL_NONE = 4;
	private static final int VAL_LONGTEXT = 5;
	
	/**
	 * Passed to the enable helpers, which compare against DISABLED to decide whether a control is
	 * removed from or added to boxEncl.
	 */
	private static final boolean ENABLED = true;
	private static final boolean DISABLED = false;
	
	private static NSGregorianDateFormatter cvDateFormatter = new NSGregorianDateFormatter("%m/%d/%Y", false);
	
	/**
	 * Used as the frame autosave name; windowDidMove saves the frame under it.
	 */
	private String ivNibName = null;
	/**
	 * Filter being edited; stays null until prepareForDisplay, and pshOK writes into it.
	 */
	private BJdbFilter ivFilter = null;

    /**
     * Outlets set during nib loading; they are usable only from awakeFromNib on.
     */
    public NSBox boxEncl;
    /**
     * Compare menus that handleTypeMenuChange installs into popCompareOp, one per group of type
     * tags.
     */
    public NSMenu mnuIsNotMenu, mnuFileMenu, mnuDateMenu, mnuSizeMenu, mnuVisibleMenu, mnuWithinMenu;
    public NSPopUpButton popCompareOp, popType, popWithin;
    public NSTextField txtComments, txtStringValue, txtLongStringValue, txtIntValue, txtKBLabel, txtDateValue, txtDateLabel;

    /**
     * Kind of the control currently shown; pshOK and prepareForDisplay pass it to
     * getValueAsString, so it must stay in step with the layout.
     */
    private int ivCurrentValType = VAL_TEXT;
    
    /**
     * Callback selector for the Get Info sheet, built in awakeFromNib.
     */
    private NSSelector ivItemAddSlctr;
    /**
     * One open panel reused for every Get Info; pshGetInfo reconfigures it each time.
     */
    private NSOpenPanel ivPanel = NSOpenPanel.openPanel();
    
    //Default values
    private String dfltValFileName = "";
    /**
     * Filled by resetDefaults: with no file these are empty strings, except both dates, which are
     * the current time in milliseconds, size "1024" and extension ".".
     */
    private String dfltValFolderName = "";
    private String dfltValFullPath = "";
    private String dfltValModDate = "";		//milliseconds
    private String dfltValCreateDate = "";	//milliseconds
    private String dfltValLabel = "";
    private String dfltValSize = "";
    private String dfltValExtension = "";
    private String dfltValType = "";
    private String dfltValCreator = "";

    //Current Values
    private String ivCurValFileName = "";
    /**
     * Set only by handleCompareOpMenuChange when it gets a non-null pValue; an empty current value
     * means the matching default is displayed instead.
     */
    private String ivCurValFolderName = "";
    private String ivCurValFullPath = "";
    private String ivCurValModDate = "";	//milliseconds
    private String ivCurValCreateDate = "";	//milliseconds
    private String ivCurValLabel = "";
    private String ivCurValSize = "";
    private String ivCurValExtension = "";
    private String ivCurValType = "";
    private String ivCurValCreator = "";
    
    /**
     * Full path of the last item chosen or dropped; pshOK stores it as the filter's path, and it
     * is cleared whenever defaults are reset without a file.
     */
    private String ivGetInfoFullPath = ""; 

    /**
     * Turns a decimal millisecond string into month/day/year text for the local calendar day,
     * dropping the time of day. Null or empty input gives "", and text that Long.valueOf rejects
     * is logged and gives "<error>".
     */
    public static String convertLongStringToDateString(final String pLong){
    	if (pLong != null && !pLong.equals("")){
    		String lvToReturn = "";
    		try{
    			long lvMillis = Long.valueOf(pLong).longValue();
    			Date lvDate = new Date(lvMillis);
    			
    			GregorianCalendar lvGregCal = new GregorianCalendar();
    			lvGregCal.setTime(lvDate);
    			
    			// GregorianCalendar months start at 0, hence the +1: calendar month 0 becomes
    			// month 1. Hour, minute and second are forced to zero.
    			NSGregorianDate lvNSGregDate = new NSGregorianDate(lvGregCal.get(GregorianCalendar.YEAR),
    					lvGregCal.get(GregorianCalendar.MONTH) + 1,
    					lvGregCal.get(GregorianCalendar.DAY_OF_MONTH), 
    					0, 0, 0, null);
    			
    			lvToReturn = cvDateFormatter.stringForObjectValue(lvNSGregDate);
    		}catch (Exception e){
    			BJLogger.addLine("convertLongStringToDateString() could not cast to GregDate: " + e.getMessage());
    			lvToReturn = "<error>";
    		}
    		return lvToReturn;
    	}
    	return "";
    }
    
    /**
     * The superclass loads the nib. A frame saved earlier under the nib name is restored; if none
     * exists, the current frame is saved so the name exists for later use.
     */
    public BJWinCntrlAuxFilter(String prmNibName){
    	super(prmNibName);
    	if (!window().setFrameUsingName(prmNibName)){
			window().saveFrameUsingName(prmNibName);
    	}
    	// Turning on autosave under the same name makes Cocoa keep the frame; a refusal is only
    	// logged.
    	if (!window().setFrameAutosaveName(prmNibName)){
    		BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
    	}
    	ivNibName	 = prmNibName;
    }
    
    /**
     * Runs after the outlets are connected, so every field, popup and menu used here is available.
     */
    public void awakeFromNib(){
		// Make sure our window can accept people dragging files to it
		NSMutableArray dragTypesArray = new NSMutableArray();
		// Accepting the filenames pasteboard type is what lets the drag handlers below receive
		// dropped files.
		dragTypesArray.addObject("NSFilenamesPboardType");
		window().registerForDraggedTypes(dragTypesArray);

    	// The parameter classes must match getInfoPanelDidEnd(NSOpenPanel, int, Object), or the
    	// sheet's callback could not be resolved by name.
    	Class[] lvClasses2 = {NSOpenPanel.class, Integer.TYPE, Object.class};
        ivItemAddSlctr = new NSSelector("getInfoPanelDidEnd"	, lvClasses2);

        // After this, txtDateValue's objectValue is an NSGregorianDate rather than plain text.
        txtDateValue.setFormatter(cvDateFormatter);
        
    	//Reposition all components especially date value text field since it is tallest
    	float dateFieldyVal = txtDateValue.frame().y();
    	float popFieldyVal = popCompareOp.frame().y();
    	NSRect lvCurFrame = txtStringValue.frame();
    	NSRect lvNewFrame = new NSRect(lvCurFrame.x(), dateFieldyVal, lvCurFrame.width(), lvCurFrame.height());
    	txtStringValue.setFrame(lvNewFrame);
    	lvCurFrame = txtIntValue.frame();
    	lvNewFrame = new NSRect(lvCurFrame.x(), dateFieldyVal, lvCurFrame.width(), lvCurFrame.height());
    	txtIntValue.setFrame(lvNewFrame);
    	lvCurFrame = txtKBLabel.frame();
    	//Little baby adjustment down-ward to line up more nicely
    	lvNewFrame = new NSRect(lvCurFrame.x(), dateFieldyVal + 3, lvCurFrame.width(), lvCurFrame.height());
    	txtKBLabel.setFrame(lvNewFrame);
    	lvCurFrame = popWithin.frame();
    	lvNewFrame = new NSRect(lvCurFrame.x(), popFieldyVal, lvCurFrame.width(), lvCurFrame.height());
    	popWithin.setFrame(lvNewFrame);
    	//Start with refreshed defaults and initialized fields
    	
    	resetDefaults(null);
    	txtStringValue.setStringValue("");
    	txtLongStringValue.setStringValue("");
    	txtIntValue.setStringValue("");
    	txtDateValue.setStringValue("");
    	txtComments.setStringValue("");
    	popType.selectItemAtIndex(0);
    	// Tag 0 installs the file menu; the following call shows file name text with the empty
    	// default.
    	handleTypeMenuChange(0);
    	popCompareOp.selectItemAtIndex(0);
    	handleCompareOpMenuChange(0, 0, null);
    	// File menu items with tags 8 and 9 are removed when regular expressions are not
    	// available. The index is looked up by tag before each removal, so the first removal
    	// shifting positions does not matter.
    	if (!BJFilterFuncs.isRegExAvailable()){	    	
    		//If no RegEx, then remove options to create RegEx Filters
    		mnuFileMenu.removeItemAtIndex(mnuFileMenu.indexOfItemWithTag(8));
    		mnuFileMenu.removeItemAtIndex(mnuFileMenu.indexOfItemWithTag(9));
    	}
    	
		//Now prepare the FileForker Factory
		BJFileUtil.safeSetupForkerFactory();
    }
    
    /**
     * Ends the modal session without touching ivFilter, so the filter keeps its earlier state.
     */
    public void pshCancel(NSButton sender){
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.abortModal();
    }

    public void pshOK(NSButton sender){
		// Reads only the control matching ivCurrentValType; hidden fields may still hold text, but
		// it is ignored.
		ivFilter.setValue(getValueAsString(ivCurrentValType));
		ivFilter.setComments(txtComments.stringValue());
		ivFilter.setPath(ivGetInfoFullPath);
		ivFilter.setType(getPopUpTagAsInt(popType));
		ivFilter.setCompareOp(getPopUpTagAsInt(popCompareOp));
		
		NSApplication lvApp = NSApplication.sharedApplication();
		// Stopping the modal session only after the filter is filled lets the caller read the
		// results right away.
		lvApp.stopModal();
    }
    
    /**
     * Configures the shared panel to pick one file or folder, with aliases resolved, then shows it
     * as a sheet on this window.
     */
    public void pshGetInfo(NSButton sender){
    	ivPanel.setCanChooseDirectories(true);
		ivPanel.setCanChooseFiles(true);
		ivPanel.setAllowsMultipleSelection(false);
		ivPanel.setResolvesAliases(true);
		ivPanel.setPrompt("Select");
		
    	//Handle getting modifier key
        if((sender.cell().mouseDownFlags() & NSEvent.AlternateKeyMask) != 0){
        	  ivPanel.setTreatsFilePackagesAsDirectories(true);
        } else {
          ivPanel.setTreatsFilePackagesAsDirectories(false);
        }
		
		// this acts as the delegate; ivItemAddSlctr makes the sheet call getInfoPanelDidEnd when
		// it closes.
		ivPanel.beginSheetForDirectory(null, null, null, window(), this, ivItemAddSlctr, null);
    }

    //---
    //NSOpenPanel delegate
    //---
	public void getInfoPanelDidEnd(NSOpenPanel pSheet, final int pReturnCode, Object pContextInfo){
		// Any return code other than OK, such as Cancel, leaves defaults and fields unchanged.
		if(NSPanel.OKButton != pReturnCode){ return; }
		
		NSArray lvFilesArray = pSheet.filenames();
		processNewFileArray(lvFilesArray);
	}
	
	/**
	 * Shared by the open panel and by drops: only the first path is used, a null array is ignored,
	 * and any exception while handling the item is logged and abandons it.
	 */
	private void processNewFileArray(final NSArray pFilesArray){
		if (pFilesArray == null){ return; }
		try{
			String lvCurPath = (String)pFilesArray.objectAtIndex(0);

			File lvChosenItem = new File(lvCurPath);
			
			//---
			//Get Canonical & System Dependent form
			//---
			File lvCanonItem = null;
			try{
				// The canonical form resolves relative parts and symbolic links; if it fails,
				// nothing is changed.
				lvCanonItem =  lvChosenItem.getCanonicalFile();
			}catch(Exception e){
				BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
				return;
			}
			
			// Replaces every default and ivGetInfoFullPath with values read from this item.
			resetDefaults(lvCanonItem); // Cool!  Resets all defaults & extracts all values.
			//Get current selection for type & compare tags
			int lvTypeTag = getPopUpTagAsInt(popType);
			if (lvTypeTag < 0){
				BJLogger.addLine("getInfoPanelDidEnd() had an error getting Type tag");
				return;
			}
			int lvCompTag = getPopUpTagAsInt(popCompareOp);
			if (lvCompTag < 0){
				BJLogger.addLine("getInfoPanelDidEnd() had an error getting CompareOp tag");
				return;
			}
			//Using "handle" method--pass all arguments, but force them to move TXT field with NON-null pValue=""
			handleCompareOpMenuChange(lvTypeTag, lvCompTag, "");
		}catch(Exception e){
			BJLogger.addLine("An exception occurred while getting info for an Item (processNewFileArray()): " + e.getMessage());
		}					
	}

    /**
     * Action for the type popup: swaps in the matching compare menu, which resets it to its first
     * item, then refreshes the value control while keeping the current values.
     */
    public void selectType(NSPopUpButton sender){
    	//Get current selection
    	int lvTypeTag = getPopUpTagAsInt(popType);
    	if (lvTypeTag < -1){
    		BJLogger.addLine("selectType() had an error getting Type tag");
    		return;
    	}
    	handleTypeMenuChange(lvTypeTag);
    	int lvCompTag = getPopUpTagAsInt(popCompareOp);
    	if (lvCompTag < -1){
    		BJLogger.addLine("selectType() had an error getting CompareOp tag");
    		return;
    	}
    	//Keep the current values (null pValue)
    	handleCompareOpMenuChange(lvTypeTag, lvCompTag, null);
    }

    /**
     * Action for the compare popup: the compare menu stays as it is, and only the value control
     * and kind are recomputed.
     */
    public void selectCompareOp(NSPopUpButton sender){
    	//Get current selection
    	int lvTypeTag = getPopUpTagAsInt(popType);
    	if (lvTypeTag < -1){
    		BJLogger.addLine("selectCompareOp() had an error getting Type tag");
    		return;
    	}
    	int lvCompTag = getPopUpTagAsInt(popCompareOp);
    	if (lvCompTag < -1){
    		BJLogger.addLine("selectCompareOp() had an error getting CompareOp tag");
    		return;
    	}
    	//Keep the current values (null pValue)
    	handleCompareOpMenuChange(lvTypeTag, lvCompTag, null);
    }

    /**
     * No body: typed text is read only when pshOK or prepareForDisplay calls getValueAsString.
     */
    public void enteredValueFromTxtField(NSTextField pField){
    	
    }

    public void selectedValueFromMenu(NSPopUpButton pMenu){
    	
    }

    /**
     * Accepts every edit, so leaving a field is never blocked by this delegate.
     */
    public boolean controlTextShouldEndEditing(NSControl pControl, NSText pFieldEditor){
		return true;
	}

    //---
    //Switch the compare operation menu to the one fitting the selected type
    //---    
    private void handleTypeMenuChange(final int pTag){
    	//Select the first compare operation
    	popCompareOp.selectItemAtIndex(0);
    	switch (pTag){
    		case 0:	//Falls through...
    		case 1:    			
    		case 10:
    			popCompareOp.setMenu(mnuFileMenu);
    		break;
    		case 2:	//Falls through...
    		case 3:    			
    		case 11:
    		case 12:
    			popCompareOp.setMenu(mnuDateMenu);
    		break;
    		case 4:	//Falls through... 
    		case 6:	//Falls through...
    		case 8:
    		case 9:
    			popCompareOp.setMenu(mnuIsNotMenu);
    		break;
    		case 5:
    			popCompareOp.setMenu(mnuSizeMenu);
    		break;
    		case 7:
    			popCompareOp.setMenu(mnuVisibleMenu);
    		break;
    		default:
    			BJLogger.addLine("default switch reached in handleTypeMenuChange()");
    		break;
    	}
    }

    /**
     * Maps the type tag, and for date types the compare tag too, to a value kind. It stores a
     * non-null pValue as that type's current value and fills the field with the current value, or
     * with the default if that is empty. For example: type 5, null pValue and an empty
     * ivCurValSize with no file show "1024" in txtIntValue under VAL_NUM, which attaches the
     * integer field and KB label.
     */
    private void handleCompareOpMenuChange(final int pTypeTag, final int pCompOpTag, String pValue){
    	int lvValueType = VAL_TEXT;
    	
    	//A non-null pValue replaces the current value (an empty one falls back to the default)
    	//A null pValue keeps the current value
    	switch (pTypeTag){
    		//File name
    		case 0:
    			lvValueType = VAL_TEXT;
    			if (pValue != null) { ivCurValFileName = pValue; }
    			if (ivCurValFileName.equals("")){ txtStringValue.setStringValue(dfltValFileName); }
    			else{ txtStringValue.setStringValue(ivCurValFileName); }
    		break;
    		//Folder name
    		case 1:
    			lvValueType = VAL_TEXT;
    			if (pValue != null) { ivCurValFolderName = pValue; }
    			if (ivCurValFolderName.equals("")){ txtStringValue.setStringValue(dfltValFolderName); }
    			else{ txtStringValue.setStringValue(ivCurValFolderName); }
    		break;
    		//Dates
    		case 2: //Falls through
    		case 3: //Falls through
    		case 11: //Falls through
    		case 12:
    			// Date compare tags 0 and 5 need no value, tags 1 and 6 use the within popup, and
    			// every other tag uses the date field.
    			switch (pCompOpTag){
    				case 0:
	        		case 5: 
	        			lvValueType = VAL_NONE; 
	        			//No need for defaults, since not using txtDateValue;
	        		break;
    				case 1:
    				case 6:			
	        			lvValueType = VAL_WITHIN;
	        			int lvWithinVal = 0;
						try{
							// A null, empty or non-numeric pValue throws here; it is logged and
							// leaves 0, so the popup item tagged 0 is chosen. A value of "7"
							// selects the item tagged 7.
							lvWithinVal = Integer.parseInt(pValue);
						}catch(NumberFormatException nfe){
							BJLogger.addLine("NumberFormatException in handleCompareOpMenuChange() extracting value for popup menu : " + pValue + ".  Message: " + nfe.getMessage());
						}
	        			popWithin.selectItemAtIndex(popWithin.indexOfItemWithTag(lvWithinVal));
	        		break;
	        		default:
	        			lvValueType = VAL_DATE;
		    	    	switch (pTypeTag){
		 	    			//Modification date
		 	    			case 2: //Falls through
		 	    			case 11:
		 	    				// Stored dates are millisecond strings; they are shown only after
		 	    				// conversion to month/day/year text.
		 	    				if (pValue != null) { ivCurValModDate = pValue; }
		 	    				if (ivCurValModDate.equals("")){ txtDateValue.setStringValue(convertLongStringToDateString(dfltValModDate)); }
		 	    				else{ txtDateValue.setStringValue(convertLongStringToDateString(ivCurValModDate)); }
		 	    			break;
		 	    			//Creation date
		 	    			case 3: //Falls through
		 	    			case 12:
		 	    				if (pValue != null) { ivCurValCreateDate = pValue; }
		 	    				if (ivCurValCreateDate.equals("")){ txtDateValue.setStringValue(convertLongStringToDateString(dfltValCreateDate)); }
		 	    				else{ txtDateValue.setStringValue(convertLongStringToDateString(ivCurValCreateDate)); }
		 	    			break;
		 	    			default:
		 	    			break;
		    	    	}
	    			break;
    			}
		    break;
    		//Label
    		case 4:
    			lvValueType = VAL_TEXT;
    			if (pValue != null) { ivCurValLabel = pValue; }
    			if (ivCurValLabel.equals("")){ txtStringValue.setStringValue(dfltValLabel); }
    			else{ txtStringValue.setStringValue(ivCurValLabel); }
    		break;
    		//Size
    		case 5:
    			lvValueType = VAL_NUM;
    			if (pValue != null) { ivCurValSize = pValue; }
    			if (ivCurValSize.equals("")){ txtIntValue.setStringValue(dfltValSize); }
    			else{ txtIntValue.setStringValue(ivCurValSize); }
    		break;
    		//Extension
    		case 6:
    			lvValueType = VAL_TEXT;
    			if (pValue != null) { ivCurValExtension = pValue; }
    			if (ivCurValExtension.equals("")){ txtStringValue.setStringValue(dfltValExtension); }
    			else{ txtStringValue.setStringValue(ivCurValExtension); }
    		break;
    		//Visibility -- no current or default values
    		case 7:	
    			// Visibility is set through the compare menu alone, so no value control is shown.
    			lvValueType = VAL_NONE;
    			//No need for defaults, since not using pop-up
    		break; 
    		//File type
    		case 8:
    			lvValueType = VAL_TEXT;
    			if (pValue != null) { ivCurValType = pValue; }
    			if (ivCurValType.equals("")){ txtStringValue.setStringValue(dfltValType); }
    			else{ txtStringValue.setStringValue(ivCurValType); }
    		break;
    		//File creator
    		case 9:
    			lvValueType = VAL_TEXT;
    			if (pValue != null) { ivCurValCreator = pValue; }
    			if (ivCurValCreator.equals("")){ txtStringValue.setStringValue(dfltValCreator); }
    			else{ txtStringValue.setStringValue(ivCurValCreator); }
    		break;
    		//Full path
    		case 10:
    			// Full paths go in the long text field rather than txtStringValue.
    			lvValueType = VAL_LONGTEXT;
    			if (pValue != null) { ivCurValFullPath = pValue; }
    			if (ivCurValFullPath.equals("")){ txtLongStringValue.setStringValue(dfltValFullPath); }
    			else{ txtLongStringValue.setStringValue(ivCurValFullPath); }
    		break;
    		default:
        		//This is an error condition
        		BJLogger.addLine("default switch ERROR so setting lvValueType = VAL_NONE");
        		lvValueType = VAL_NONE;
    		break;
    	}
		// Stored before the layout changes, so the kind pshOK reads always matches the control now
		// attached.
		ivCurrentValType = lvValueType;
		// Each kind attaches exactly one control to boxEncl and removes all the others; VAL_NONE
		// removes them all.
		switch (lvValueType){
	    	case VAL_TEXT:
	    		enableTxtStringField(ENABLED);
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
	    	default:
	    	break;
		}
    }

    /**
     * Disabling also detaches the field from boxEncl; the outlet field still holds it, so enabling
     * can attach it again.
     */
    private void enableTxtStringField(final boolean pEnable){
    	txtStringValue.setEnabled(pEnable);
    	if (pEnable == DISABLED){
    		txtStringValue.removeFromSuperviewWithoutNeedingDisplay();
    	}else{
    		boxEncl.addSubview(txtStringValue);
    	}
    	// Redraws the box at once so the change is visible.
    	boxEncl.display();
    }

    private void enableTxtLongStringField(final boolean pEnable){
    	txtLongStringValue.setEnabled(pEnable);
    	if (pEnable == DISABLED){
    		txtLongStringValue.removeFromSuperviewWithoutNeedingDisplay();
    	}else{
    		boxEncl.addSubview(txtLongStringValue);
    	}
    	boxEncl.display();
    }

    private void enableTxtIntField(final boolean pEnable){
    	txtIntValue.setEnabled(pEnable);
    	if (pEnable == DISABLED){
    		txtIntValue.removeFromSuperviewWithoutNeedingDisplay();
    	}else{
    		boxEncl.addSubview(txtIntValue);
    	}
    	// The KB label is attached and removed together with the integer field it labels.
    	if (pEnable == DISABLED){
    		txtKBLabel.removeFromSuperviewWithoutNeedingDisplay();
    	}else{
    		boxEncl.addSubview(txtKBLabel);
    	}
    	boxEncl.display();
    }

    private void enableTxtDateField(final boolean pEnable){
    	txtDateValue.setEnabled(pEnable);
    	if (pEnable == DISABLED){
    		txtDateValue.removeFromSuperviewWithoutNeedingDisplay();
    	}else{
    		boxEncl.addSubview(txtDateValue);
    	}
    	// The date label follows the date field in the same way.
    	if (pEnable == DISABLED){
    		txtDateLabel.removeFromSuperviewWithoutNeedingDisplay();
    	}else{
    		boxEncl.addSubview(txtDateLabel);
    	}
    	boxEncl.display();
    }

    private void enableValPopup(final boolean pEnable){
    	popWithin.setEnabled(pEnable);
    	if (pEnable == DISABLED){
    		popWithin.removeFromSuperviewWithoutNeedingDisplay();
    	}else{ 
    		boxEncl.addSubview(popWithin);
    	}
    	boxEncl.display();
    }

    /**
     * Returns the value of the given kind as the string stored in a filter: text as typed, a date
     * as milliseconds, a within choice as its tag, and "" for VAL_NONE or an unknown kind.
     */
    private String getValueAsString(final int pValType){
    	String lvToReturn = "";
    	switch (pValType){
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
	    		try{
		    		// A null or non-date object value, for example from an empty field, throws;
		    		// the exception is logged and "" is returned.
		    		NSGregorianDate lvNSGregDate = (NSGregorianDate)txtDateValue.objectValue();
		    		// Builds local midnight of the entered day, with the month reduced by one for
		    		// GregorianCalendar, so the result matches the midnight-based display of
		    		// convertLongStringToDateString.
		    		GregorianCalendar lvEntered =  new GregorianCalendar(lvNSGregDate.yearOfCommonEra(), lvNSGregDate.monthOfYear() - 1, lvNSGregDate.dayOfMonth()); 
	    			long lvMillis = lvEntered.getTime().getTime();
	    			lvToReturn = String.valueOf(lvMillis);
	    		}catch (Exception e){
	    			BJLogger.addLine("getValueAsString() could not cast to GregDate: " + e.getMessage());
	    			lvToReturn = "";
	    		}	    			
	    	break;
	    	case VAL_WITHIN:
	    		// The tag is stored as a decimal string, which handleCompareOpMenuChange later
	    		// parses back to select the same item.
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
     * Returns the selected item's tag. A null button or no selection is logged and gives 0, which
     * is also a real tag value.
     */
    private int getPopUpTagAsInt(NSPopUpButton sender){
      if (sender == null) {
        BJLogger.addLine("getPopUpTagAsInt() was passed a null PopUp button.");
        return 0;
      }
      NSMenuItem lvMnuItem = sender.selectedItem();
      if (lvMnuItem == null) {
        BJLogger.addLine("getPopUpTagAsInt() was passed PopUp button that didn't have an item selected.");
        return 0;
      }
     return lvMnuItem.tag();
    }

    /**
     * With null, sets every default to its fallback and clears ivGetInfoFullPath. With a file,
     * reads each attribute, and any read that throws or yields null falls back to the same value
     * the null case would use.
     */
    private void resetDefaults(File pFile){
		String lvValFileName = "";
		String lvValFolderName = "";
		String lvValFullPath = "";
		// The current time is read once per call and serves as the fallback for both dates.
		String lvValModDate = String.valueOf(new Date().getTime());
		String lvValCreateDate = String.valueOf(new Date().getTime());
		String lvValLabel = "";
		String lvValSize = "1024";
		String lvValExtension = ".";
		String lvValType = "";
		String lvValCreator = "";
		
		if (pFile == null){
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
		}else{
			FileForker lvMBTKForker = null;
			//Setup the forker object
			lvMBTKForker = FileForker.MakeOne();
			Pathname		 lvMBTKPathObj = new Pathname();
			lvMBTKPathObj.setPath(pFile.getAbsolutePath());
			lvMBTKForker.usePathname(lvMBTKPathObj);
			// If the item no longer exists, the defaults are reset to blank, ivGetInfoFullPath is
			// cleared and the method returns early.
			if (!lvMBTKForker.exists()){
				BJLogger.addLine("Filter's Get Info was passed a Finder Item of " + 
				pFile.getAbsolutePath() + " but it no longer exists on the drive.  Exiting.");
				resetDefaults(null);
				return;
			}
	
			dfltValFileName = pFile.getName();
			// For a file the folder is its parent's name, for example "b" for /a/b/c.txt. For a
			// directory it is the item's own name, so /a/b also gives "b".
			if (pFile.isFile()){
				if (pFile.getParentFile() != null){
					dfltValFolderName = pFile.getParentFile().getName();
				}else{
					dfltValFolderName = pFile.getName();	//Setting it to root (e.g., "/", "d", "c", "c:\")
				}
			}else{
				dfltValFolderName = pFile.getName();	//don't use the parent
			}
			// The same path becomes ivGetInfoFullPath, which pshOK stores in the filter.
			dfltValFullPath = lvMBTKPathObj.getPath();
			ivGetInfoFullPath = dfltValFullPath;
			
			try{
				dfltValModDate = String.valueOf(lvMBTKForker.getFileInfo(false).getTimeModified());
			}catch (IOException ioe){
				BJLogger.addLine("IOException getTimeModified(): " + ioe.getMessage());
				dfltValModDate = lvValModDate;
			}
			if (dfltValModDate == null){
				BJLogger.addLine("Null date in getTimeModified().");
				dfltValModDate = lvValModDate;
			}
			
			try{
				dfltValCreateDate = String.valueOf(lvMBTKForker.getFileInfo(false).getTimeCreated());
			}catch (IOException ioe){
				BJLogger.addLine("IOException getTimeCreated(): " + ioe.getMessage());
				dfltValCreateDate = lvValCreateDate;
			}
			if (dfltValCreateDate == null){
				BJLogger.addLine("Null date in getTimeCreated().");
				dfltValCreateDate = lvValCreateDate;
			}
			
			dfltValLabel = "";
			try{
				// The size in KB is the sum of length(true) and length(false), divided by 1024
				// with integer division. For example, 3000 + 100 bytes gives 3.
				dfltValSize = String.valueOf(
					(lvMBTKForker.length(true) + lvMBTKForker.length(false)) / 1024);
			}catch (Exception e){
				BJLogger.addLine("IOException getTimeCreated(): " + e.getMessage());
				dfltValSize = lvValSize;
			}
			if (dfltValSize == null){
				dfltValSize = lvValSize;
			}

			try{
				// Takes the text from the last dot on, dot included: "a.b.c" gives ".c". A name
				// without a dot makes substring(-1) throw, so the default becomes ".".
				dfltValExtension = pFile.getName().substring(pFile.getName().lastIndexOf("."));
			}catch (Exception e){
				BJLogger.addLine("IOException getTimeCreated(): " + e.getMessage());
				dfltValExtension = lvValExtension;
			}
			if (dfltValExtension == null){
				dfltValExtension = lvValExtension;
			}
			
			//Last, but certainly not least, get the macintosh oriented stuff
			try{
				// The file type and creator codes are turned into strings by
				// MacRoman.getOSTypeString; a failure falls back to "".
				dfltValType = MacRoman.getOSTypeString(lvMBTKForker.getFileInfo(false).getFileType());
			}catch (Exception e){
				BJLogger.addLine("Caught exception getting File Type: " + e.getMessage());
				dfltValType = lvValType;
			}
			if (dfltValType == null){
				dfltValType = lvValType;
			}
			try{
				dfltValCreator = MacRoman.getOSTypeString(lvMBTKForker.getFileInfo(false).getFileCreator());
			}catch (Exception e){
				BJLogger.addLine("Caught exception getting File Type: " + e.getMessage());
				dfltValCreator = lvValCreator;
			}
			if (dfltValCreator == null){
				dfltValCreator = lvValCreator;
			}
		}
	}


    /**
     * Must be called before the window is run. It returns false for a null filter or an unknown
     * mode and true once the dialog reflects the filter.
     */
    public boolean prepareForDisplay(int pMode, BJdbFilter pFilter, File pDroppedFile) {
        ivFilter = pFilter;

        if (ivFilter == null) {
            BJLogger.addLine("Null filter passed to BJFilterWinController.prepareForDisplay().");
            return false;
        }

        if (pMode == MODE_ADD){
    		// In add mode the filter is filled from the current popup tags and value right away,
    		// and its path and the comments are cleared.
    		ivFilter.setValue(getValueAsString(ivCurrentValType));
    		txtComments.setStringValue("");
    		ivFilter.setPath("");
    		ivFilter.setType(getPopUpTagAsInt(popType));
    		ivFilter.setCompareOp(getPopUpTagAsInt(popCompareOp));
    		ivGetInfoFullPath = "";
    		if (pDroppedFile != null){
    			//This is equivalent to hitting the "Get Info" button
    			resetDefaults(pDroppedFile); // Cool!  Resets all defaults & extracts all values.
    			// A dropped file is treated like a Get Info: the "" pValue clears the selected
    			// type's current value so the file's default shows.
    			handleCompareOpMenuChange(getPopUpTagAsInt(popType), getPopUpTagAsInt(popCompareOp), "");
    		}
    	}else if (pMode == MODE_EDIT){
    		//Build a File object from the filter's path to pass to resetDefaults()
    		File lvBasedOnFile = null;
    		String lvPath = ivFilter.getPath();
    		// An empty stored path leaves lvBasedOnFile null, so the defaults become blank and the
    		// current time.
    		if (!lvPath.equals("")){
	    		try{
	    			File lvChosenItem = new File(lvPath);
	    			try{
	    				lvBasedOnFile =  lvChosenItem.getCanonicalFile();
	    			}catch(Exception e){
	    				BJLogger.addLine("Could not obtain Canonical reference to item.  Reason:  " + e.getMessage());
	    				lvBasedOnFile = null;
	    			}
	    		}catch(Exception e){
	    			BJLogger.addLine("Could not extract old path.  Reason:  " + e.getMessage());
	    			lvBasedOnFile = null;
	    		}
    		}
    		resetDefaults(lvBasedOnFile); 
    		//No big deal if it fails -- the defaults are zero/blank eqv
        	
    		txtComments.setStringValue(ivFilter.getComments());
    		// The order matters: the compare menu must be swapped in before its item is looked up
    		// by tag, and handleTypeMenuChange resets the compare selection, so the stored compare
    		// tag is selected only afterwards.
    		popType.selectItemAtIndex(popType.indexOfItemWithTag(ivFilter.getType()));
    		handleTypeMenuChange(ivFilter.getType());
    		popCompareOp.selectItemAtIndex(popCompareOp.indexOfItemWithTag(ivFilter.getCompareOp()));
    		// The filter's stored value becomes the current value for its type. A within value is
    		// parsed back into a popup tag, and a date's milliseconds are shown as month/day/year.
    		handleCompareOpMenuChange(ivFilter.getType(), ivFilter.getCompareOp(), ivFilter.getValue());    		
    	}else{
    		BJLogger.addLine("Illegal mode passed to BJFilterWinController.prepareForDisplay(): " + pMode);
    		return false;
    	}
    	return true;
    }

	// ---
	// BEGIN Drag and Drop Support
	// ---
 
	// Make sure the drag isn't from us
	public String validateDrag(NSDraggingInfo sender) {
		// A drag from this controller is rejected. Otherwise the pasteboard string for the
		// filenames type is returned, or null when that type is absent.
		if (sender.draggingSource() != this) {
			NSPasteboard pb = sender.draggingPasteboard();
			String type = pb.availableTypeFromArray(new NSArray("NSFilenamesPboardType"));
			if (type != null) {
				return pb.stringForType(type);
			}
		}
		return null;
	}

	// Display the UI if it is a valid object
	public int draggingEntered(NSDraggingInfo sender) {
		// Shows the copy cursor only while the drag carries file names.
		if (validateDrag(sender) != null) {
			return NSDraggingInfo.DragOperationCopy;
		} else {
			return NSDraggingInfo.DragOperationNone;
		}
	}

	// Now it isn't
	public void draggingExited(NSDraggingInfo sender) {
		// Asks the box to redraw once the drag leaves.
		boxEncl.setNeedsDisplay(true);
	}

	// Check to make sure it is valid
	public boolean prepareForDragOperation(NSDraggingInfo sender) {
		// Only checks validity; the files are handled in concludeDragOperation.
		if (validateDrag(sender) != null) {
			return true;
		} else {
			return false;
		}
	}

	// Actually finish the operation
	public boolean performDragOperation(NSDraggingInfo sender) {
		// Accepts the drop when it is valid, leaving the work to concludeDragOperation.
		if (validateDrag(sender) != null) {
			return true;
		} else {
			return false;
		}
	}

	// End the operation
	public void concludeDragOperation(NSDraggingInfo sender) {
		NSPasteboard pboard = sender.draggingPasteboard();

		NSMutableArray pArray = new NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		String type = pboard.availableTypeFromArray(pArray);
		if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
			// The filenames property list is an array of path strings, and processNewFileArray
			// uses its first entry.
			NSArray lvFilesArray = (NSArray) pboard.propertyListForType("NSFilenamesPboardType");
			processNewFileArray(lvFilesArray);
		} else {
			BJLogger.addLine("Incorrect Type -- The view has not registered for this drag type");
			return;
		}
	}

	// ---
	// END Drag and Drop Support
	// ---

    //---
    //NSWindow delegate
    //---
    public void windowWillClose(NSNotification aNotification){
    }
    
	/**
	 * Saves the frame after every move, so the constructor can restore it the next time a window
	 * is built from this nib.
	 */
	public void windowDidMove(NSNotification aNotification){
		if (ivNibName != null){
			window().saveFrameUsingName(ivNibName);
		}
	}
	


}
