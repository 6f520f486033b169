package com.bj5.ib.backup;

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
import java.util.Date;
import java.util.GregorianCalendar;

public class BJFilterWinController extends NSWindowController {
	
	private static final long serialVersionUID = 1L;

	// this class allows clients to call prepareForDisplay() in either Add or Edit mode
	// Constants for those modes are here
	public static final int MODE_ADD = 0;
	public static final int MODE_EDIT = 1;
	
	// Constants for matching the switch implementation this class uses when determining what data type
	// the window wants for the "value" of the filter
	private static final int VAL_TEXT = 0;
	private static final int VAL_NUM = 1;
	private static final int VAL_DATE = 2;
	private static final int VAL_WITHIN = 3;
	private static final int VAL_NONE = 4;
	private static final int VAL_LONGTEXT = 5;
	
	private static final boolean ENABLED = true;
	private static final boolean DISABLED = false;

	/**
	 * This class variable formats dates as month/day/year ("01/01/2008")
	 */
	private static NSGregorianDateFormatter cvDateFormatter = new NSGregorianDateFormatter("%m/%d/%Y", false);

	// name of the nib; also used to save the window frame when the window moves
	private String ivNibName = null;
	
	// Holds pointer to BJdbFilter we're modifying
	private BJdbFilter ivFilter = null;
	
	public NSBox boxEncl;

	// popup menu for "is/is not"
	public NSMenu mnuIsNotMenu;
	// the compare-op menu for name and path types
	public NSMenu mnuFileMenu;
	// the compare-op menu for date types
	public NSMenu mnuDateMenu;
	// the compare-op menu for the size type
	public NSMenu mnuSizeMenu;
	// the compare-op menu for the visibility type
	public NSMenu mnuVisibleMenu;
	// the popup menu for "within ___ days" 
	public NSMenu mnuWithinMenu;

	// The various fields this controller needs to access outside of the constructor
	// in order to add or remove them from the window
	public NSPopUpButton popCompareOp;	// this is the "is / is not" popUp that appears halfway through the sentence
	public NSPopUpButton popType;
	public NSPopUpButton popWithin;
	
	public NSTextField txtComments;
	public NSTextField txtStringValue;		// for storing e.g., a filename or file extension
	public NSTextField txtLongStringValue;	// for storing a long string such as a full path
	public NSTextField txtIntValue;			// for storing a file size (measured in Kilobytes)
	public NSTextField txtKBLabel;			// the "KB" label in the window
	public NSTextField txtDateValue;		// for storing a date - return data as milliseconds since an epoch
	public NSTextField txtDateLabel;		// the label shown next to the date field

	// keep track of what the contents of the value menu is; it affects what type of value is returned by the code
	// 0 means VAL_TEXT
	private int ivCurrentValType = VAL_TEXT;
	// selector called when the Get Info open panel sheet ends
	private NSSelector ivItemAddSlctr;
	// open panel used by the "Get Info" button
	private NSOpenPanel ivPanel = NSOpenPanel.openPanel();

	// here are the defaults for the file that was dropped on us
	private String dfltValFileName = "";
	private String dfltValFolderName = "";
	private String dfltValFullPath = "";
	private String dfltValModDate = "";
	private String dfltValCreateDate = "";
	private String dfltValLabel = "";
	private String dfltValSize = "";
	private String dfltValExtension = "";
	private String dfltValType = "";
	private String dfltValCreator = "";
	
	// here is the most recently updated version of values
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
	 * Tracks the most recent value of the full path for filters.
	 */
	private String ivGetInfoFullPath = "";

	/**
	 * Turns a string of epoch milliseconds into "mm/dd/yyyy" for the local day, dropping the time.
	 * Null or "" gives "", and anything that fails to parse gives "<error>", which then shows in
	 * the date field.
	 */
	public static String convertLongStringToDateString(String pLong) {
		if (pLong == null || pLong.equals("")) { return ""; }
		String lvToReturn = "";
		try {
			long lvMillis = Long.valueOf(pLong).longValue();
			Date lvDate = new Date(lvMillis);
			GregorianCalendar lvGregCal = new GregorianCalendar();
			lvGregCal.setTime(lvDate);
			// GregorianCalendar months are zero-based, so January (0) becomes 1 here. Hours,
			// minutes and seconds are zeroed so only the day survives the round trip.
			NSGregorianDate lvNSGregDate = 
				new NSGregorianDate(lvGregCal.get(GregorianCalendar.YEAR), lvGregCal.get(GregorianCalendar.MONTH)+1, lvGregCal.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0, null);
			//	y, mo (one-based), d, h, m ,s, time zone
			// use cvDateFormatter to convert this to a string
			lvToReturn = cvDateFormatter.stringForObjectValue(lvNSGregDate);
		} catch (Exception e) {
			BJLogger.addLine("convertLongStringToDateString() could not cast to GregDate: " + e.getMessage());
			lvToReturn = "<error>";
		}
		return lvToReturn;
	}
	
	// Loads the nib and restores the saved window frame
	public BJFilterWinController(String prmNibName) {
		super(prmNibName);
		// When no frame is saved under this name yet, the nib's frame is saved so later launches
		// find one.
		if (!window().setFrameUsingName(prmNibName)) {
			window().saveFrameUsingName(prmNibName);
		}
		// This returns false when another window already uses the name.
		if (!window().setFrameAutosaveName(prmNibName)) {
			BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
		}
		ivNibName = prmNibName;
	}
	
    public void awakeFromNib() {
    	// register for file drops
        NSMutableArray dragTypesArray = new NSMutableArray();
        // Only file paths are accepted; validateDrag and concludeDragOperation check the same
        // type.
        dragTypesArray.addObject("NSFilenamesPboardType");
        window().registerForDraggedTypes(dragTypesArray);
        
		/**
		 * Callback for the end of the Get Info open panel sheet.
		 */
        Class[] lvClasses2 = new Class[] {NSOpenPanel.class, Integer.TYPE, Object.class};
        // The name and parameter types must match getInfoPanelDidEnd exactly. The method is looked
        // up at run time, so renaming it breaks the sheet callback without a compile error.
        ivItemAddSlctr = new NSSelector("getInfoPanelDidEnd", lvClasses2);
		
		// set up the date field
		txtDateValue.setFormatter(cvDateFormatter);
        
		// start the fields at the same offset so they line up nicely
		/**
		 * Baseline y height for the different value enter rows.
		 */
		float dateFieldyVal = txtDateValue.frame().y();
		// popWithin lines up with the compare-op popup, and the text fields line up with the date
		// field.
		float popFieldyVal = popCompareOp.frame().y();
		
		NSRect lvCurFrame = txtStringValue.frame();
		NSRect lvNewFrame = new NSRect(lvCurFrame.x(), dateFieldyVal, lvCurFrame.width(), lvCurFrame.height());
		txtStringValue.setFrame(lvNewFrame);

		lvCurFrame = txtIntValue.frame();
		lvNewFrame = new NSRect(lvCurFrame.x(), dateFieldyVal, lvCurFrame.width(), lvCurFrame.height());
		txtIntValue.setFrame(lvNewFrame);
		
		// the kb label is lower than the text fields and needs to move up to be inline the entry field
		lvCurFrame = txtKBLabel.frame();
		lvNewFrame = new NSRect(lvCurFrame.x(), dateFieldyVal + 3, lvCurFrame.width(), lvCurFrame.height());
		txtKBLabel.setFrame(lvNewFrame);
		
		lvCurFrame = popWithin.frame();
		lvNewFrame = new NSRect(lvCurFrame.x(), popFieldyVal, lvCurFrame.width(), lvCurFrame.height());
		popWithin.setFrame(lvNewFrame);

    	// resetDefaults must come first, since the menu handlers below show the dfltVal* values.
    	resetDefaults(null);
		
		// the nib fills in default text but we don't need that, so zero it out
		txtStringValue.setStringValue("");
		txtLongStringValue.setStringValue("");
		txtIntValue.setStringValue("");
		txtDateValue.setStringValue("");
		txtComments.setStringValue("");

		// just set all things up in their defaults
		popType.selectItemAtIndex(0);
		// The type is handled before the compare op so the compare menu is in place first.
		handleTypeMenuChange(0);
		popCompareOp.selectItemAtIndex(0);
		handleCompareOpMenuChange(0, 0, null);
		
		// drop the regular expression compare ops (tags 8 and 9) when regex support is missing
		if (!BJFilterFuncs.isRegExAvailable()) {
			mnuFileMenu.removeItemAtIndex(mnuFileMenu.indexOfItemWithTag(8));
			mnuFileMenu.removeItemAtIndex(mnuFileMenu.indexOfItemWithTag(9));
		}
		
		BJFileUtil.safeSetupForkerFactory();
		
	}

	// Dialog button selectors

	public void pshCancel(NSButton sender) {
		NSApplication lvApp = NSApplication.sharedApplication();
		// abortModal and stopModal make runModal return different codes, which is how the caller
		// tells Cancel from OK.
		lvApp.abortModal();
	}

	/**
	 * The path saved is ivGetInfoFullPath, which stays "" unless an item was chosen, dropped or
	 * restored from the stored path.
	 */
	public void pshOK(NSButton sender) {
		
		// save the data in the window to the filter
		
		// set values
		ivFilter.setValue(getValueAsString(ivCurrentValType));
		ivFilter.setComments(txtComments.stringValue());
		// Storing the path lets Edit mode mine defaults from the same item again.
		ivFilter.setPath(ivGetInfoFullPath);
		// set type
		ivFilter.setType(getPopUpTagAsInt(popType));
		// set compareOp
		ivFilter.setCompareOp(getPopUpTagAsInt(popCompareOp));
		
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.stopModal();
	}


	// used for "Get Info" button
	public void pshGetInfo(NSButton sender) {
		// startup
		ivPanel.setCanChooseDirectories(true);
		ivPanel.setCanChooseFiles(true);
		ivPanel.setAllowsMultipleSelection(false);
		ivPanel.setResolvesAliases(true);
		ivPanel.setPrompt("Select");
		
		// if the Option key was down at mouse-down (mask 0x00080000), show packages as folders
		if ((sender.cell().mouseDownFlags() & 0x80000) != 0) {
			ivPanel.setTreatsFilePackagesAsDirectories(true);
		} else {
			ivPanel.setTreatsFilePackagesAsDirectories(false);
		}
		
		// The sheet is attached to this window and ends in getInfoPanelDidEnd on this controller.
		ivPanel.beginSheetForDirectory(null, null, null, window(), this, ivItemAddSlctr, null);
	}

	/**
	 * Handles the return of a filesystem location selection.
	 * @param pSheet The initial panel.
	 * @param pReturnCode The button (OK or Cancel).
	 * @param pContextInfo Whatever was stored as the context info in the beginSheet() call.
	 */ 
	public void getInfoPanelDidEnd(NSOpenPanel pSheet, int pReturnCode, Object pContextInfo) {
		// 1 is the OK button; anything else leaves the window unchanged.
		if (pReturnCode != NSPanel.OKButton) { return; }
		
		// pSheet.filenames is the array of new filenames
		NSArray lvFilesArray = pSheet.filenames(); 
		
		processNewFileArray(lvFilesArray);
	}
	
	/**
	 * Only the first entry is used. A null array returns quietly, and an empty array throws in
	 * objectAtIndex, which is caught and logged below.
	 */
	private void processNewFileArray(NSArray pFilesArray) {
		
		if (pFilesArray == null) { return; }
		
		try {
		
			// only the first item of the array is used
			String lvCurPath = (String)pFilesArray.objectAtIndex(0);
			File lvChosenItem = new File(lvCurPath);
			File lvCanonItem = null;
			try {
				// The canonical form resolves links and "..", so defaults and the stored path
				// describe the real item.
				lvCanonItem = lvChosenItem.getCanonicalFile();
			} catch (Exception e) {
				BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
				return;
			}
			// whether the selected item is a file or folder, we set up for display based on its characteristics
			resetDefaults(lvCanonItem);

			// get the current type and compare-op codes, make sure they are valid, then refresh the value fields
			int lvTypeTag = 0;
			int lvCompTag = 0;

			// get the current popup menu selections
			lvTypeTag = getPopUpTagAsInt(popType);
			if (lvTypeTag < 0) {
				BJLogger.addLine("getInfoPanelDidEnd() had an error getting Type tag");
				return;
			}
			lvCompTag = getPopUpTagAsInt(popCompareOp);
			if (lvCompTag < 0) {
				BJLogger.addLine("getInfoPanelDidEnd() had an error getting CompareOp tag");
				return;
			}
			// Passing "" clears only the cached value of the type now shown, so that field
			// switches to the new item's default. Cached values of other types still win over the
			// new defaults.
			handleCompareOpMenuChange(lvTypeTag, lvCompTag, "");
			return;
		
		} catch (Exception e) {
			BJLogger.addLine("An exception occurred while getting info for an Item (processNewFileArray()): " + e.getMessage());
		}
	}
	
	// N.B., these all just call out to the corresponding handle[...]MenuChange method
	
	// Type menu
	public void selectType(NSPopUpButton sender) {
		
		// get tag value from sender and pass to handleTypeMenuChange()
		int lvTypeTag = getPopUpTagAsInt(popType);
		if (lvTypeTag < -1) { BJLogger.addLine("selectType() had an error getting Type tag"); return; }
		// handleTypeMenuChange swaps in the compare menu and selects its first item, so the
		// compare tag read next comes from the new menu.
		handleTypeMenuChange(lvTypeTag);
		// update the CompareOp menu
		int lvCompTag = getPopUpTagAsInt(popCompareOp);
		if (lvCompTag < -1) { BJLogger.addLine("selectType() had an error getting CompareOp tag"); return; }
		// null keeps every cached value.
		handleCompareOpMenuChange(lvTypeTag, lvCompTag, null);
		
	}
	
	// CompareOp menu   
	public void selectCompareOp(NSPopUpButton sender) {
		int lvTypeTag = getPopUpTagAsInt(popType);
		if (lvTypeTag < -1) { BJLogger.addLine("selectCompareOp() had an error getting Type tag"); return; }
		int lvCompTag = getPopUpTagAsInt(popCompareOp);
		if (lvCompTag < -1) { BJLogger.addLine("selectCompareOp() had an error getting CompareOp tag"); return; }
		handleCompareOpMenuChange(lvTypeTag, lvCompTag, null);
	}

	// these actions currently do nothing
	
	// text field
	public void enteredValueFromTxtField(NSTextField pField) { }  
	// PopUp menu
	public void selectedValueFromMenu(NSPopUpButton pMenu) { }   
	
	/**
	 * Returning true lets every edit end.
	 */
	public boolean controlTextShouldEndEditing(NSControl pControl, NSText pFieldEditor) {
		// return YES if the editing should stop; otherwise return NO. 
		// If you return NO, the NSControl object does NOT validate the user-entered text.
		return true;
	}
		
	// utility and private methods
	
	/**
	 * Sets the compare-op popup button to only show values applicable to the Type (on left).
	 * @param pTag The tag of the new Type that was selected in the Type popup button.
	 */
	private void handleTypeMenuChange(int pTag) {

		// set compareop menu to zeroth item
		popCompareOp.selectItemAtIndex(0);
		
		// Empty case blocks fall through, so each group of tags shares the menu set in its last
		// case. An unknown tag leaves the previous menu in place.
		switch (pTag) {

			// File Menu: file name, folder name, full path
			case 0: {
			} case 1: {
			} case 10: {
				popCompareOp.setMenu(mnuFileMenu);
				break;
			}
			
			// Date Menu: modification and creation dates
			case 2:
			{ } case 3: 
			{ } case 11:
			{ } case 12: {
				popCompareOp.setMenu(mnuDateMenu);
				break;
			}
			
			// IsNot Menu: label, extension, type, creator
			case 4: {
			} case 6: {
			} case 8: {
			} case 9: {
				popCompareOp.setMenu(mnuIsNotMenu);
				break;
			}

			// Size Menu
			case 5: {
				popCompareOp.setMenu(mnuSizeMenu);
				break;
			}

			// Visible menu
			case 7: {
				popCompareOp.setMenu(mnuVisibleMenu);
				break;
			}
			
			default: {
				BJLogger.addLine("default switch reached in handleTypeMenuChange()");
			}
		}
	}

	// compare operand menu
	private void handleCompareOpMenuChange(int pTypeTag, int pCompOpTag, String pValue) {
		
		// set value menu, then subsequently, any exposed fields
		
		int lvValueType = VAL_TEXT;

		// Type tags: 0 file name, 1 folder name, 2 and 11 modification date, 3 and 12 creation
		// date, 4 label, 5 size, 6 extension, 7 visibility, 8 file type, 9 creator, 10 full path.
		switch (pTypeTag) {
		
			// file name
			case 0: {
				lvValueType = VAL_TEXT;
				// use passed-in values
				if (pValue != null) {
					ivCurValFileName = pValue;
				}
				// if a value is cached, show it; otherwise show the default mined from the item
				if (ivCurValFileName.equals("")) {
					txtStringValue.setStringValue(dfltValFileName);
				} else {
					txtStringValue.setStringValue(ivCurValFileName);
				}
				break;
			}
			// folder name
			case 1: {
				lvValueType = VAL_TEXT;
				// use passed-in values
				if (pValue != null) {
					ivCurValFolderName = pValue;
				}
				// if a value is cached, show it; otherwise show the default mined from the item
				if (ivCurValFolderName.equals("")) {
					txtStringValue.setStringValue(dfltValFolderName);
				} else {
					txtStringValue.setStringValue(ivCurValFolderName);
				}
				break;
			}
			// dates
			case 2:
			{ } case 3: 
			{ } case 11:
			{ } case 12: {
				// Date compare-op tags: 0 and 5 take no value, 1 and 6 take a "within" count, and
				// every other tag takes a date.
				switch (pCompOpTag) {
					// compare ops that take no value
					case 0: { }
					case 5: {
						lvValueType = VAL_NONE;
						break;
					}
					// "within x days"
					case 1: { }
					case 6: {
						lvValueType = VAL_WITHIN;
						int lvWithinVal = 0;
						try {
							// The "within" count is never cached. A null pValue, as from a menu
							// change, or "" throws NumberFormatException here, so the popup goes
							// to the item tagged 0.
							lvWithinVal = Integer.parseInt(pValue);
						} catch (NumberFormatException nfe) {
							BJLogger.addLine("NumberFormatException in handleCompareOpMenuChange() extracting value for popup menu : " + pValue + ".  Message: " + nfe.getMessage());
						}
						popWithin.selectItemAtIndex(popWithin.indexOfItemWithTag(lvWithinVal));
						break;
					}
					// everything else is a date text field
					default: {
						lvValueType = VAL_DATE;
						
						// switch on type again to make sure we load the correct date
						switch (pTypeTag) {
							case 2:
							{ }
							case 11: {
								// use passed-in values
								if (pValue != null) {
									ivCurValModDate = pValue;
								}
								// if a value is cached, show it; otherwise show the default mined from the item
								if (ivCurValModDate.equals("")) {
									// Dates are cached as millisecond strings and converted only
									// for display.
									txtDateValue.setStringValue(convertLongStringToDateString(dfltValModDate));
								} else {
									txtDateValue.setStringValue(convertLongStringToDateString(ivCurValModDate));
								}
								break;
							}
							case 3:
							{ }
							case 12: {
								// use passed-in values
								if (pValue != null) {
									ivCurValCreateDate = pValue;
								}
								// if a value is cached, show it; otherwise show the default mined from the item
								if (ivCurValCreateDate.equals("")) {
									txtDateValue.setStringValue(convertLongStringToDateString(dfltValCreateDate));
								} else {
									txtDateValue.setStringValue(convertLongStringToDateString(ivCurValCreateDate));
								}
								break;
							}
						}
					}
				}
				break;
			}
			// visibility takes no value
			case 7: {
				lvValueType = VAL_NONE;
				break;
			}
			// label
			case 4: {
				lvValueType = VAL_TEXT;
				if (pValue != null) {
					ivCurValLabel = pValue;
				}
				if (ivCurValLabel.equals("")) {
					txtStringValue.setStringValue(dfltValLabel);
				} else {
					txtStringValue.setStringValue(ivCurValLabel);
				}
				break;
			}
			// size
			case 5: {
				lvValueType = VAL_NUM;
				if (pValue != null) {
					ivCurValSize = pValue;
				}
				if (ivCurValSize.equals("")) {
					txtIntValue.setStringValue(dfltValSize);
				} else {
					txtIntValue.setStringValue(ivCurValSize);
				}
				break;
			}
			// extension
			case 6: {
				// this has the effect of setting the text field of the window to this value
				lvValueType = VAL_TEXT;
				if (pValue != null) {
					ivCurValExtension = pValue;
				}
				if (ivCurValExtension.equals("")) {
					txtStringValue.setStringValue(dfltValExtension);
				} else {
					txtStringValue.setStringValue(ivCurValExtension);
				}
				break;
			}
			// file type
			case 8: {
				lvValueType = VAL_TEXT;
				if (pValue != null) {
					ivCurValType = pValue;
				}
				if (ivCurValType.equals("")) {
					txtStringValue.setStringValue(dfltValType);
				} else {
					txtStringValue.setStringValue(ivCurValType);
				}
				break;
			}
			// file creator
			case 9: {
				lvValueType = VAL_TEXT;
				if (pValue != null) {
					ivCurValCreator = pValue;
				}
				if (ivCurValCreator.equals("")) {
					txtStringValue.setStringValue(dfltValCreator);
				} else {
					txtStringValue.setStringValue(ivCurValCreator);
				}
				break;
			}
			// full path
			case 10: {
				lvValueType = VAL_LONGTEXT;
				// set string value of the long value field here
				if (pValue != null) {
					ivCurValFullPath = pValue;
				}
				if (ivCurValFullPath.equals("")) {
					txtLongStringValue.setStringValue(dfltValFullPath);
				} else {
					txtLongStringValue.setStringValue(ivCurValFullPath);
				}
				break;
			}

			default: {
				BJLogger.addLine("default switch ERROR so setting lvValueType = VAL_NONE"); lvValueType = VAL_NONE;
			}
		}
		// remember this so getValueAsString() knows which field to read
		ivCurrentValType = lvValueType;

		// this has the side effect of making only one kind of field visible at a time
		switch (lvValueType) {
	        case VAL_TEXT: {
	        	enableTxtStringField(ENABLED);
	        	enableTxtLongStringField(DISABLED);
	        	enableTxtIntField(DISABLED);
	        	enableTxtDateField(DISABLED);
				enableValPopup(DISABLED);
				break;
			} case VAL_NUM: {
	        	enableTxtStringField(DISABLED);
	        	enableTxtLongStringField(DISABLED);
	        	enableTxtIntField(ENABLED);
	        	enableTxtDateField(DISABLED);
				enableValPopup(DISABLED);
				break;
			} case VAL_DATE: {
	        	enableTxtStringField(DISABLED);
	        	enableTxtLongStringField(DISABLED);
	        	enableTxtIntField(DISABLED);
	        	enableTxtDateField(ENABLED);
				enableValPopup(DISABLED);
				break;
			} case VAL_WITHIN: {
	        	enableTxtStringField(DISABLED);
	        	enableTxtLongStringField(DISABLED);
	        	enableTxtIntField(DISABLED);
	        	enableTxtDateField(DISABLED);
				enableValPopup(ENABLED);
				break;
			} case VAL_NONE: {
	        	enableTxtStringField(DISABLED);
	        	enableTxtLongStringField(DISABLED);
	        	enableTxtIntField(DISABLED);
	        	enableTxtDateField(DISABLED);
				enableValPopup(DISABLED);
				break;
			} case VAL_LONGTEXT: {
	        	enableTxtStringField(DISABLED);
	        	enableTxtLongStringField(ENABLED);
	        	enableTxtIntField(DISABLED);
	        	enableTxtDateField(DISABLED);
				enableValPopup(DISABLED);
				break;
			}
		}
	}

	/**
	 * Disabled value controls are taken out of boxEncl instead of hidden, and enabling adds them
	 * back to boxEncl.
	 */
	private void enableTxtStringField(boolean pEnable) {
		txtStringValue.setEnabled(pEnable);
		if (!pEnable) {
			txtStringValue.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(txtStringValue);
		}
		boxEncl.display();
	}
	
	private void enableTxtLongStringField(boolean pEnable) {
		txtLongStringValue.setEnabled(pEnable);
		if (!pEnable) {
			txtLongStringValue.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(txtLongStringValue);
		}
		boxEncl.display();
	}
	
	private void enableTxtIntField(boolean pEnable) {
		txtIntValue.setEnabled(pEnable);
		if (!pEnable) {
			txtIntValue.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(txtIntValue);
		}
		// The KB label comes and goes with the size field.
		if (!pEnable) {
			txtKBLabel.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(txtKBLabel);
		}
		boxEncl.display();
	}
	
	private void enableTxtDateField(boolean pEnable) {
		txtDateValue.setEnabled(pEnable);
		if (!pEnable) {
			txtDateValue.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(txtDateValue);
		}
		if (!pEnable) {
			txtDateLabel.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(txtDateLabel);
		}
		boxEncl.display();
	}

	private void enableValPopup(boolean pEnable) {
		popWithin.setEnabled(pEnable);
		if (!pEnable) {
			popWithin.removeFromSuperviewWithoutNeedingDisplay();
		} else {
			boxEncl.addSubview(popWithin);
		}
		boxEncl.display();
	}
		

	// get the value of the currently shown value field as a string

	private String getValueAsString(int pValType) {
		String lvToReturn = "";
		switch(pValType) {
			case VAL_TEXT: {
				lvToReturn = txtStringValue.stringValue();
				break;
			}
			case VAL_NUM: {
				lvToReturn = txtIntValue.stringValue();
				break;
			}
			case VAL_DATE: {
				try {
					// The date formatter makes objectValue an NSGregorianDate. When the field is
					// empty or holds something else, the cast or the call fails and "" is stored.
					NSGregorianDate lvNSGregDate = (NSGregorianDate)txtDateValue.objectValue();
					// NSGregorianDate months are one-based and GregorianCalendar months
					// zero-based, so 1 is taken off. For example, 01/01/2008 becomes
					// GregorianCalendar(2008, 0, 1), local midnight, and is stored as that many
					// milliseconds since the epoch.
					GregorianCalendar lvEntered = new GregorianCalendar(lvNSGregDate.yearOfCommonEra(), lvNSGregDate.monthOfYear()-1, lvNSGregDate.dayOfMonth());
					long lvMillis = lvEntered.getTime().getTime();
					lvToReturn = String.valueOf(lvMillis);
				} catch (Exception e) {
					BJLogger.addLine("getValueAsString() could not cast to GregDate: " + e.getMessage());
					lvToReturn = "";
				}
				break;
			}
			case VAL_WITHIN: {
				int lvTag = getPopUpTagAsInt(popWithin);
				lvToReturn = String.valueOf(lvTag);
				break;
			}
			case VAL_NONE: {
				lvToReturn = "";
				break;
			}
			case VAL_LONGTEXT: {
				lvToReturn = txtLongStringValue.stringValue();
				break;
			}
		}
		return lvToReturn;
	}

	/**
	 * Convert a menu item to an integer based on its tag.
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
		}
		return lvMnuItem.tag();
	}

	
	/**
	 * Set the defaults for the file that was just resolved. If a null file is passed in, we get dummy default entries.
	 * @param pFile The file that was just resolved and is used to initialize default filter values.
	 */
	private void resetDefaults(File pFile) {
		
		// dummy default values
		String lvValFileName = "";
		String lvValFolderName = "";
		String lvValFullPath = "";
		String lvValModDate = String.valueOf(new Date().getTime());
		String lvValCreateDate = String.valueOf(new Date().getTime());
		String lvValLabel = "";
		String lvValSize = "1024";
		String lvValExtension = ".";
		String lvValType = "";
		String lvValCreator = "";
		
		// if an item is passed, then obtain values from it; otherwise use the dummy values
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
		} else {

			// get Forker for this item, so we can get info about it
			FileForker lvMBTKForker = BJFileUtil.makeForkerFromAbsolutePath(pFile);
			
			// check to see if this item currently exists; if not, log and exit
			if (!lvMBTKForker.exists()) {
				BJLogger.addLine("Filter's Get Info was passed a Finder Item of " + pFile.getAbsolutePath() + " but it no longer exists on the drive.  Exiting.");
				return;
			}

			// File (file name)
			dfltValFileName = pFile.getName();
			// Folder (file name of the parent)
			// if file is a file and has a parent then use parent
			if (pFile.isFile()) {
				if (pFile.getParentFile() != null) {
					dfltValFolderName = pFile.getParentFile().getName();
				} else {
					// A file with no parent falls back to its own name.
					dfltValFolderName = pFile.getName();
				}
			} else {
				// item is a folder, so just use it for the name; if folder is the root, it will be "" anyway
				dfltValFolderName = pFile.getName();
			}
			// Full Path
			dfltValFullPath = lvMBTKForker.getPath();
			// remember the full path of the chosen item so it is stored with the filter
			ivGetInfoFullPath = dfltValFullPath;
			// Last Modified
			try {
				dfltValModDate = String.valueOf(lvMBTKForker.getFileInfo(false).getTimeModified());
			} catch (IOException ioe) {
				BJLogger.addLine("IOException getTimeModified(): " + ioe.getMessage());
				dfltValModDate = lvValModDate;
			}
			if (dfltValModDate == null) { BJLogger.addLine("Null date in getTimeModified()."); dfltValModDate = lvValModDate; }
			// Create Date
			try {
				dfltValCreateDate = String.valueOf(lvMBTKForker.getFileInfo(false).getTimeCreated());
			} catch (IOException ioe) {
				BJLogger.addLine("IOException getTimeCreated(): " + ioe.getMessage());
				dfltValCreateDate = lvValCreateDate;
			}
			if (dfltValCreateDate == null) { BJLogger.addLine("Null date in getTimeCreated()."); dfltValCreateDate = lvValCreateDate; }
			// Label
			dfltValLabel = "";
			// Size (both forks, in KB)
			try {
				// Integer division truncates, so 1500 + 600 bytes gives "2".
				dfltValSize = String.valueOf((lvMBTKForker.length(true) + lvMBTKForker.length(false))/1024); }
			catch (Exception e) {
				BJLogger.addLine("IOException getTimeCreated(): " + e.getMessage());
				dfltValSize = lvValSize; }
			if (dfltValSize == null) { dfltValSize = lvValSize; }
			// Extension
			try {
				// With no dot, lastIndexOf gives -1 and substring throws, so "." is used.
				// Otherwise the dot is kept: "a.tar.gz" gives ".gz".
				dfltValExtension = pFile.getName().substring(pFile.getName().lastIndexOf("."));
			}
			catch (Exception e) {
				BJLogger.addLine("IOException getTimeCreated(): " + e.getMessage());
				dfltValExtension = lvValExtension; }
			if (dfltValExtension == null) { dfltValExtension = lvValExtension; }
			// Type
			try {
				dfltValType = MacRoman.getOSTypeString(lvMBTKForker.getFileInfo(false).getFileType());
			} catch (Exception e) {
				BJLogger.addLine("Caught exception getting File Type: " + e.getMessage());
				dfltValType = lvValType;
			}
			if (dfltValType == null) { dfltValType = lvValType; }
			// Creator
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
	 * Prepare the Filter Editor.
	 * @param pMode [Add | Edit]
	 * @param pFilter The filter being edited or added to.
	 * @param pDroppedFile An item used to fill in default values in Add mode, or null.
	 * @return True if successful; false otherwise.
	 */
	public boolean prepareForDisplay(int pMode, BJdbFilter pFilter, File pDroppedFile) {
		
		// save reference to our filter
		ivFilter = pFilter;
		if (ivFilter == null) {
			BJLogger.addLine("Null filter passed to BJFilterWinController.prepareForDisplay().");
			return false;
		}

		// if this is a new filter, prepare for that creation task; otherwise, restore the filter
		if (pMode == MODE_ADD) {
			
			// save info from the window to the filter
			ivFilter.setValue(getValueAsString(ivCurrentValType));
			txtComments.setStringValue("");
			ivFilter.setPath("");
			ivFilter.setType(getPopUpTagAsInt(popType));
			ivFilter.setCompareOp(getPopUpTagAsInt(popCompareOp));
			ivGetInfoFullPath = "";
			
			if (pDroppedFile != null) {
				// run defaults-setter routine on the passed in file item
				resetDefaults(pDroppedFile);
			}
		} else if (pMode == MODE_EDIT) {

			File lvBasedOnFile = null;
			
			// mining the stored path for defaults:
			String lvPath = ivFilter.getPath();
			// only do this part if the stored path carries info from the original item
			if (!lvPath.equals("")) {

				// try to make a file and get its canonical reference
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
			
			// The dummy defaults and an empty path are set first, so they remain when no path was
			// stored, it could not be resolved, or the item no longer exists.
			resetDefaults(null);
			resetDefaults(lvBasedOnFile);
			
			txtComments.setStringValue(ivFilter.getComments());

			// The type must be selected and its compare menu installed first, or the compare-op
			// tag below is looked up in the wrong menu.
			popType.selectItemAtIndex(popType.indexOfItemWithTag(ivFilter.getType()));
			handleTypeMenuChange(ivFilter.getType());
			popCompareOp.selectItemAtIndex(popCompareOp.indexOfItemWithTag(ivFilter.getCompareOp()));
			// ivCurrentValType is set by the call to handleCompareOpMenuChange()
			handleCompareOpMenuChange(ivFilter.getType(), ivFilter.getCompareOp(), ivFilter.getValue());
			
		} else {
			BJLogger.addLine("Illegal mode passed to BJFilterWinController.prepareForDisplay(): " + pMode);
			return false;
		}
		return true;
	}
	
	/**
	 * Validate a drag operation.
	 * @param sender The sender of this message.
	 * @return null indicates the drag operation is rejected; otherwise the dragged filenames string.
	 */
	public String validateDrag(NSDraggingInfo sender) {
		
		// Drags that start in this controller are rejected; a non-null result means the drop can
		// be taken.
		if (sender.draggingSource() != this) {
			NSPasteboard pb = sender.draggingPasteboard();
			String type = pb.availableTypeFromArray(new NSArray("NSFilenamesPboardType"));
			if (type != null) {
				return pb.stringForType(type);
			}
		}
		return null;
	}

	/**
	 * Triggered if something is dragged into the window.
	 * @param sender The sender of this message.
	 * @return NS_DRAG_OPERATION value.
	 */
	public int draggingEntered(NSDraggingInfo sender) {
		if (validateDrag(sender) != null) {
			// copy operation
			return 1;
		}
        // no drag operation
        return 0;
	}

	public void draggingExited(NSDraggingInfo sender) {
		boxEncl.setNeedsDisplay(true);
	}

	public boolean prepareForDragOperation(NSDraggingInfo sender) {
		if (validateDrag(sender) != null) {
			return true;
		}
		return false;
	}
	
	public boolean performDragOperation(NSDraggingInfo sender) {
		if (validateDrag(sender) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only the first dropped path is used, through processNewFileArray.
	 */
	public void concludeDragOperation(NSDraggingInfo sender) {
        
        NSPasteboard pboard = sender.draggingPasteboard();
        NSMutableArray pArray = new NSMutableArray();
        pArray.addObject("NSFilenamesPboardType");
        String type = pboard.availableTypeFromArray(pArray);
        if (type.equalsIgnoreCase("NSFilenamesPboardType")) {
			/*we only support this one type of pasteboard, which is an array
			 * of file names in file-system notation
			 */
			// grab the Foundation array of items dragged
			NSArray lvFilesArray = (NSArray)pboard.propertyListForType("NSFilenamesPboardType");
			processNewFileArray(lvFilesArray);
        } else {
        	BJLogger.addLine("Incorrect Type -- The view has not registered for this drag type");
        }
	}

	/* Window delegate notifications.
	 */

	public void windowWillClose(NSNotification aNotification) {
	}

	public void windowDidMove(NSNotification aNotification) {
        // save position
		if (ivNibName != null) {
			// This uses the same name the constructor restored the frame from.
			window().saveFrameUsingName(ivNibName);
		}
	}
	/* End window delegate notifications.
	 */
}
