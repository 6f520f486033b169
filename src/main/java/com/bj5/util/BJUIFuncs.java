/*
 * Cocoa UI helpers for hiding and restoring an application's visible windows, filling a read-only
 * text view from a bundled RTF file, rejecting empty text with an alertable exception, and showing
 * one-button alert sheets on a window controller's window. hideWindowsExcept and reshowWindows
 * work as a pair through the list the first one returns, and beginErrorSheet builds a title and
 * body from a throwable and hands them to beginAlertSheet.
 */
package com.bj5.util;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSMutableArray;
import com.bj5.core.AppUtil;
import com.bj5.core.BJLogger;

public class BJUIFuncs {
    public static NSMutableArray hideWindowsExcept(NSWindow dontHide) {
        NSArray windows = NSApplication.sharedApplication().windows();
        NSMutableArray openWindows = new NSMutableArray();
        // Walks the application's windows from the last index to the first, so the returned list
        // holds them in reverse order; each visible window other than dontHide is recorded and
        // then ordered out.
        for (int index = windows.count() - 1; index >= 0; --index) {
            NSWindow window = (NSWindow) windows.objectAtIndex(index);
            if ((window != dontHide) && window.isVisible()) {
                openWindows.addObject(window);
                window.orderOut(null);
            }
        }
        return openWindows;
    }

    public static void reshowWindows(NSMutableArray windows) {
        if (windows == null) return;
        int end = windows.count() - 1;
        // Shows the windows in list order and makes the last one key; with a list from
        // hideWindowsExcept, that is the hidden window with the lowest index in the application's
        // list. An empty list gives end -1 and shows nothing.
        for (int i = 0; i <= end; i++) {
            NSWindow window = (NSWindow) windows.objectAtIndex(i);
            if (i == end) {
                window.makeKeyAndOrderFront(null);
            } else {
                window.orderFront(null);
            }
        }
    }

    public static boolean loadTextViewFromRTF(NSTextView pTextView, String pRTFName, boolean isSelectable) {
        if (pTextView == null) return false;
        // Looks up "<pRTFName>.rtf" in the main bundle; the view is still made read-only and
        // transparent when loading fails, and the return value only reports the load.
        String lvFilePath = NSBundle.mainBundle().pathForResource(pRTFName, "rtf");
        boolean success = pTextView.readRTFDFromFile(lvFilePath);
        pTextView.setSelectable(isSelectable);
        pTextView.setEditable(false);
        pTextView.setDrawsBackground(false);
        pTextView.enclosingScrollView().setDrawsBackground(false);
        return success;
    }

    /**
     * 
     * @param text text to validate
     * @param fieldName the name of the validated item, used in the error text
     * @param errTitle the title for the error
     * @throws Exception a Userland exception to be shown in a dialogue
     */
    public static void validateNonEmptyText(String text, String fieldName, String errTitle) throws Exception {
        if (text == null) throw AppUtil.alertable(errTitle, "The " + fieldName + " is null.");
        // Only the length is checked, so whitespace such as " " passes; null and empty input get
        // different messages.
        if (text.length() < 1) throw AppUtil.alertable(errTitle, "The " + fieldName + " cannot be left empty.");
    }

    /**
     * Begin a sheet with an error dialogue.
     * 
     * @param e the caught Throwable
     * @param winController the controller for the window on which to begin the sheet
     */
    public static void beginErrorSheet(Throwable e, NSWindowController winController) {
        BJLogger.addException(e, "Exception handled by beginErrorSheet()");
        String title = e.getMessage();
        // With no message the class name stands in, so a java.io.IOException without a message is
        // titled "Caught java.io.IOException"; the cause's message, or else its class name,
        // becomes the body.
        if (title == null || title.length() == 0) title = "Caught " + e.getClass().getName();
        String message = "No cause or explanation available.";
        Throwable cause = e.getCause();
        if (cause != null) {
            message = cause.getMessage();
            if (message == null || message.length() == 0) message = "Caused by: " + cause.getClass().getName();
        }
        beginAlertSheet(title, message, "OK", winController);
    }

    public static void beginAlertSheet(String title, String messageText, String buttonText, NSWindowController winController) {
        // A critical-style sheet with one button; the dismiss selectors are null, so no method on
        // the controller is called when the user dismisses it.
        NSAlertPanel.beginCriticalAlertSheet(
        title, buttonText, // okButtonTitle
        null, // alternateButtonTitle
        null, // otherButtonTitle
        winController.window(), // docWindow
        winController, // modalDelegate
        null, // dismissSelector
        null, // didDismissSelector;
        null, // contextInfo
        messageText); // infoText
    }

    public static void beginInfoSheet(String title, String messageText, String buttonText, NSWindowController winController) {
        NSAlertPanel.beginInformationalAlertSheet(
        title, buttonText, // okButtonTitle
        null, // alternateButtonTitle
        null, // otherButtonTitle
        winController.window(), // docWindow
        winController, // modalDelegate
        null, // dismissSelector
        null, // didDismissSelector;
        null, // contextInfo
        messageText); // infoText
    }
}
