package com.bj5.ib;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSMutableParagraphStyle;
import com.apple.cocoa.application.NSParagraphStyle;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSScrollView;
import com.apple.cocoa.application.NSTextContainer;
import com.apple.cocoa.application.NSTextStorage;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableRange;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRange;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.core.BJLogger;

/**
*
* This is the controller class for the log window.
*
*/
public class BJLogWinController extends NSWindowController {
	
	/**
	 * Required because the Cocoa Java classes are Serializable; kept at 1 for this class.
	 */
	private static final long serialVersionUID = 1L;
	

	
	private String ivNibName = null;
	/**
	 * Cleared after the first scroll to the end, so later activations keep the user's scroll
	 * position.
	 */
	private boolean ivDoAutoScroll = true;
	private boolean ivWrapText = true;
	
	private NSSelector ivAlrtEndSlctr;
	private NSSelector ivAlrtDismissSlctr;
	
	/**
	 * Stays false until doInitialLoad runs, so windowDidBecomeKey does not read the log before the
	 * first load.
	 */
	private boolean ivLogHasDisplayedOnce = false;
	
	
	/**
	* Neccessary bindings for IB access
	*/
	private NSTextView txtLogText;
	private NSScrollView enclScrollView;
	private NSButton chkWrapText;
	private NSProgressIndicator prgProgSpinner;
	
	
	/**
	* Class constructor
	*/
	public BJLogWinController(String prmNibName) {
		super(prmNibName);
        // Restore window position, and start listening for changes to it
        if (!window().setFrameUsingName(prmNibName)) {
            window().saveFrameUsingName(prmNibName);
        }
        if (!window().setFrameAutosaveName(prmNibName)) {
            BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
        }

        ivNibName = prmNibName;

        NSUserDefaults lvDefaults = NSUserDefaults.standardUserDefaults();
        // Registered defaults apply only while the user has never set LogWrapText, so wrapping
        // starts on.
        NSDictionary lvWrapDefault = new NSDictionary("YES", "LogWrapText");
        lvDefaults.registerDefaults(lvWrapDefault);
        // Both selectors need the signature (NSWindow, int, Object) to match alertDidEnd and
        // alertDismiss below.
        Class[] lvClasses2 = {NSWindow.class, Integer.TYPE, Object.class};
        ivAlrtEndSlctr = new NSSelector("alertDidEnd", lvClasses2);
        ivAlrtDismissSlctr = new NSSelector("alertDismiss", lvClasses2);
		
		return;
	}
	
	
	/**
	* Sets up the text view, the wrap checkbox and the progress spinner
	* once the nib has been loaded.
	*/
	public void awakeFromNib() {
		if (txtLogText.acceptsFirstResponder()) {
			window().makeFirstResponder(txtLogText);
		}
		else {
			BJLogger.addLine("txtLogText DOES NOT acceptFirstResponder");
		}
		

		txtLogText.setUsesFontPanel(false);
		txtLogText.setRichText(false);

		// The checkbox state is taken from the stored preference so the view and the checkbox
		// agree.
		ivWrapText = NSUserDefaults.standardUserDefaults().booleanForKey("LogWrapText");
		if (ivWrapText) {
			chkWrapText.setState(NSCell.OnState);
		}
		else {
			chkWrapText.setState(NSCell.OffState);
		}

		ivLogHasDisplayedOnce = false;

		// Placeholder text shown while the spinner runs; doInitialLoad replaces it.
		txtLogText.setString("\n\n\nLoading log...");

		// With this off, the spinner disappears once doInitialLoad stops it.
		prgProgSpinner.setDisplayedWhenStopped(false);
		prgProgSpinner.setIndeterminate(true);
		prgProgSpinner.setUsesThreadedAnimation(true);
		prgProgSpinner.startAnimation(null);

		// Place the spinner in the top-left corner of the scroll view
		NSRect lvScrollViewFrame = enclScrollView.frame();
		NSRect lvCurSpinnerFrame = prgProgSpinner.frame();
		// Cocoa's y axis grows upward, so the top edge is y + height. With scroll view y 20,
		// height 300 and spinner height 16, the spinner goes to y 20 + 300 - 16 - 5 = 299.
		NSRect lvNewFrame = new NSRect(
			lvScrollViewFrame.x() + 5.0f,
			lvScrollViewFrame.y() + lvScrollViewFrame.height() - lvCurSpinnerFrame.height() - 5.0f,
			lvCurSpinnerFrame.width(),
			lvCurSpinnerFrame.height()
			);
		prgProgSpinner.setFrame(lvNewFrame);
		
		return;
	}

	
	/**
	* Checkbox action - toggle word/line wrapping
	* @param sender
	*/
	public void toggleWrapText(NSButton sender) {
		setupWrapping(sender.state() == NSCell.OnState);
		
		return;
	}
	
	
	/**
	* Clear button action - clear log
	* @param sender
	*/
	public void pshClear(NSButton sender) {
		NSAlertPanel.beginAlertSheet(
			"Clear Log",
			"Clear",
			"Cancel",
			null,
			window(),
			this,
			ivAlrtEndSlctr,
			ivAlrtDismissSlctr,
			null,
			"Clearing the Log will erase the entire contents of the log and can't be undone.  Are you sure?"
			);
		
		return;
	}
	
	
	/**
	* Typical NSAlert callback
	* @param sheet
	* @param returnCode
	* @param contextInfo
	*/
	public void alertDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
		return;
	}
	
	
	public void alertDismiss(NSWindow sheet, int returnCode, Object contextInfo) {
		// 1 is the return code of the default button, "Clear"; "Cancel" does nothing.
		if (returnCode == NSAlertPanel.DefaultReturn) {
			if (!BJLogger.clearLogContents()) {
				BJLogger.addLine("An error occurred while attempting to clear the log.  The entire operation may not have completed successfully.");
			}
			else {
				BJLogger.addLine("Log Cleared Manually");
				// Reread after the cleared-log line is written, so the view shows that line.
				String lvNewLogText = readLogFile();
				prepareForDisplay(lvNewLogText);
			}
		}
		
		return;
	}
	
	
	/**
	* Replaces the text view contents with the given text, reapplies
	* paragraph style and wrapping, and restores the selection if it still fits.
	*/
	private boolean prepareForDisplay(String pNewLogText) {
		NSRange lvRange;
		
		// Taken before setString, which replaces the selection along with the text.
		lvRange = txtLogText.selectedRange();
		if (lvRange == null) {
		    BJLogger.addLine("lvRange == null");
		}

		txtLogText.setString(pNewLogText);
		// Must follow setString, since the paragraph style is applied to the text currently in
		// storage.
		setupParagraphStyle();
		setupWrapping(ivWrapText);
		// The old selection is restored only if it is non-empty and still ends inside the new
		// text.
		if (lvRange != null && lvRange.length() > 0 && lvRange.maxRange() <= txtLogText.string().length()) {
			txtLogText.setSelectedRange(lvRange);				
		}
		
		return true;
	}
	
	
	
	/**
	* Reads the contents of the log file and returns it as a String
	* @return contents of the log file as a String
	*/
	private String readLogFile() {
		String lvToReturn;
		
		lvToReturn = BJLogger.getLogContents();
        if (lvToReturn == null) {
            // Never returns null or an empty string, so the view always gets some text.
            return "Could not read log file.";
        }
        if (lvToReturn.equals("")) {
            return "Log file is currently empty.";
        }
		
		return lvToReturn;
	}
	
	
	private void setupWrapping(boolean pWrapText) {
		if (pWrapText) {
			ivWrapText = true;
		}
		else {
			ivWrapText = false;
		}
		
		// Each change is saved, so the next awakeFromNib restores it.
		NSUserDefaults.standardUserDefaults().setBooleanForKey(ivWrapText, "LogWrapText");

		NSScrollView lvSV = txtLogText.enclosingScrollView();
		NSSize lvScrollerSize = lvSV.contentSize();
		NSTextContainer lvTC = txtLogText.textContainer();
		
		if (ivWrapText) {
			lvSV.setHasHorizontalScroller(false);
			// Wrapping: the container is as wide as the visible area and grows in height only.
			lvTC.setContainerSize(new NSSize(lvScrollerSize.width(), 10000000.0f));
			lvTC.setWidthTracksTextView(true);
			lvTC.setHeightTracksTextView(false);
			txtLogText.setMaxSize(lvTC.containerSize());
			txtLogText.setVerticallyResizable(true);
			txtLogText.setHorizontallyResizable(true);
		}
		else {
			lvSV.setHasHorizontalScroller(true);
			// No wrapping: both dimensions are effectively unbounded and a horizontal scroller is
			// shown.
			lvTC.setContainerSize(new NSSize(10000000.0f, 10000000.0f));
			lvTC.setWidthTracksTextView(false);
			lvTC.setHeightTracksTextView(false);
			txtLogText.setMaxSize(new NSSize(10000000.0f, 10000000.0f));
			txtLogText.setVerticallyResizable(true);
			txtLogText.setHorizontallyResizable(true);
		}
		
		return;
	}
	
	
	private void setupParagraphStyle() {
	    NSTextStorage lvTS = txtLogText.textStorage();
	    // Empty storage has no character at index 0 to read a style from.
	    if (lvTS.length() < 1) {
	        return;
	    }
	    
	    // The style of the first character is applied to the whole text below.
	    NSParagraphStyle lvParaStyle = (NSParagraphStyle)lvTS.attributeAtIndex("NSParagraphStyle", 0, new NSMutableRange(0, lvTS.length()));
	    if (lvParaStyle == null) {
	        BJLogger.addLine("null ParagraphStyle");
	        return;
	    }
	    NSMutableParagraphStyle lvMPS = null;
	    try {
	        lvMPS = (NSMutableParagraphStyle)lvParaStyle.mutableClone();
	    }
	    catch (Exception e) {
	        BJLogger.addLine("MutableParagraphStyle.mutableClone() exception");
	        return;
	    }
	    lvMPS.setLineBreakMode(NSParagraphStyle.LineBreakByCharWrapping);
	    // 108 points is 1.5 inches at 72 points per inch. Wrapped continuation lines start at this
	    // indent.
	    lvMPS.setHeadIndent(108.0f);  // set the indent, 1.5in.
	    lvTS.addAttributeInRange("NSParagraphStyle", lvMPS, new NSRange(0, lvTS.length()));
		
		return;
	}
	
	
	/**
	* We will store a preference whenever the window moves to permit opening in
	* the proper place upon subsequent launches of the program
	* @param aNotification
	*/
	public void windowDidMove(NSNotification aNotification) {
        if (ivNibName != null) {
            window().saveFrameUsingName(ivNibName);
        }
		
		return;
	}
	
	
	public void windowDidBecomeKey(NSNotification aNotification) {
		if (ivLogHasDisplayedOnce) {
			String lvNewLogText = readLogFile();
			// Only refresh the view when the log length has changed
			if (lvNewLogText.length() != txtLogText.string().length()) {
				prepareForDisplay(lvNewLogText);
			}
			if (ivDoAutoScroll) {
			    int lvLen = txtLogText.string().length();
			    if (lvLen > 0) {
				// The last character, at index lvLen - 1, is scrolled into view. The lvLen > 0
				// check keeps the index from going negative.
				NSRange lvRange = new NSRange(lvLen - 1, 1);
				txtLogText.scrollRangeToVisible(lvRange);
			    }
			    ivDoAutoScroll = false;
			}
		}
		
		return;
	}
	
	
	/**
	* Loads the log into the text view the first time it is called,
	* scrolls to the end and stops the progress spinner.
	*/
	public void doInitialLoad() {
		if (!ivLogHasDisplayedOnce) {
			String lvNewLogText = readLogFile();
			prepareForDisplay(lvNewLogText);
			// Set right after the load so windowDidBecomeKey handles later refreshes.
			ivLogHasDisplayedOnce = true;
			if (ivDoAutoScroll) {
			    int lvLen = txtLogText.string().length();
			    if (lvLen > 0) {
				NSRange lvRange = new NSRange(lvLen - 1, 1);
				txtLogText.scrollRangeToVisible(lvRange);
			    }
			    ivDoAutoScroll = false;
			}
			
			prgProgSpinner.stopAnimation(null);
			prgProgSpinner.setUsesThreadedAnimation(false);
		}
		
		return;
	}
	
	
}
