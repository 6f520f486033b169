// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;

/**
 * No one is here to answer: an alert writes its title and message to the log and ends with its default button.
 * A sheet ends so on the main run loop (at once when there is no application), calling its did-end selector
 * and then its did-dismiss selector with (sheet, DefaultReturn, contextInfo).
 */
public class NSAlertPanel extends NSPanel {
	public static final int DefaultReturn = AlertDefaultReturn;
	public static final int AlternateReturn = AlertAlternateReturn;
	public static final int OtherReturn = AlertOtherReturn;
	public static final int ErrorReturn = AlertErrorReturn;

	public NSAlertPanel() {
	}

	private static int answer(String kind, String title, String message, String defaultButton) {
		NSSystem.log(kind + ": " + title + (message == null ? "" : ": " + message) + " [" + (defaultButton == null ? "OK" : defaultButton) + "]");
		return DefaultReturn;
	}

	public static int runAlert(String title, String message, String defaultButton, String alternateButton, String otherButton) {
		return answer("Alert", title, message, defaultButton);
	}

	public static int runCriticalAlert(String title, String message, String defaultButton, String alternateButton, String otherButton) {
		return answer("Critical alert", title, message, defaultButton);
	}

	public static int runInformationalAlert(String title, String message, String defaultButton, String alternateButton, String otherButton) {
		return answer("Informational alert", title, message, defaultButton);
	}

	private static void sheet(String kind, String title, String defaultButton, Object delegate, NSSelector didEnd, NSSelector didDismiss, Object contextInfo, String message) {
		answer(kind, title, message, defaultButton);
		NSAlertPanel panel = new NSAlertPanel();
		panel.title = title == null ? "" : title;
		NSApplication.endSheet(panel, DefaultReturn, delegate, didEnd, didDismiss, contextInfo);
	}

	public static void beginAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow,
			Object modalDelegate, NSSelector didEndSelector, NSSelector didDismissSelector, Object contextInfo, String message) {
		sheet("Alert sheet", title, defaultButton, modalDelegate, didEndSelector, didDismissSelector, contextInfo, message);
	}

	public static void beginAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow,
			Object modalDelegate, NSSelector didEndSelector, Object contextInfo, String message) {
		sheet("Alert sheet", title, defaultButton, modalDelegate, didEndSelector, null, contextInfo, message);
	}

	public static void beginCriticalAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow,
			Object modalDelegate, NSSelector didEndSelector, NSSelector didDismissSelector, Object contextInfo, String message) {
		sheet("Critical alert sheet", title, defaultButton, modalDelegate, didEndSelector, didDismissSelector, contextInfo, message);
	}

	public static void beginCriticalAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow,
			Object modalDelegate, NSSelector didEndSelector, Object contextInfo, String message) {
		sheet("Critical alert sheet", title, defaultButton, modalDelegate, didEndSelector, null, contextInfo, message);
	}

	public static void beginInformationalAlertSheet(String title, String defaultButton, String alternateButton, String otherButton, NSWindow docWindow,
			Object modalDelegate, NSSelector didEndSelector, NSSelector didDismissSelector, Object contextInfo, String message) {
		sheet("Informational alert sheet", title, defaultButton, modalDelegate, didEndSelector, didDismissSelector, contextInfo, message);
	}
}
