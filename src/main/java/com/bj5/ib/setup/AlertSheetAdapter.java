/*
 * Wraps NSAlertPanel's sheet API. beginCriticalAlertSheet shows the sheet with this object as the
 * modal delegate, and Cocoa calls sheetDidEnd and sheetDidDismiss back by selector. Those final
 * wrappers forward to overridable hooks and log any exception instead of letting it reach Cocoa.
 * Only the dismiss hook stores the return code that getReturnCode reports.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.core.BJLogger;

/*
  AlertSheetAdapter
  A generic way to present an NSAlert as a sheet.
*/

class AlertSheetAdapter {

  /**
   * Parameter types shared by both callbacks. They must match the sheetDidEnd and sheetDidDismiss
   * signatures, or the selectors will not find those methods.
   */
  protected static final Class[] selectorArgTypes;

  static {
    selectorArgTypes = new Class[] {NSWindow.class, int.class, Object.class};
  }

  /**
   * The selector is looked up by name string, so renaming the callback methods below breaks the
   * sheet callbacks without any compile error.
   */
  protected NSSelector endSelector = new NSSelector("sheetDidEnd", selectorArgTypes);

  protected NSSelector dismissSelector = new NSSelector("sheetDidDismiss", selectorArgTypes);

  protected static boolean TRACE;

  static {
    // log trace flag
    TRACE = Boolean.getBoolean("log.trace.SetupAsst");
  }

  protected int returnCode;

  public AlertSheetAdapter() {}

  public void beginCriticalAlertSheet(
      NSWindow window,
      String title,
      String messageText,
      String defaultButton,
      String alternateButton,
      String otherButton,
      Object contextInfo) {

    // -2 marks that there is no answer yet; it stays until sheetDismissed stores the real code.
    returnCode = -2;
    NSAlertPanel.beginCriticalAlertSheet(
        title,
        defaultButton,
        alternateButton,
        otherButton,
        window,
        this,
        endSelector,
        dismissSelector,
        contextInfo,
        messageText);
  }

  public int getReturnCode() {
    return returnCode;
  }

  /**
   * Final, so subclasses customize sheetEnded instead and cannot bypass the exception guard.
   */
  public final void sheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
    try {
      sheetEnded(sheet, returnCode, contextInfo);
    } catch (Exception caught) {
      caughtException(caught);
    }
  }

  public final void sheetDidDismiss(NSWindow sheet, int returnCode, Object contextInfo) {
    try {
      sheetDismissed(sheet, returnCode, contextInfo);
    } catch (Exception caught) {
      caughtException(caught);
    }
  }

  protected void sheetEnded(NSWindow sheet, int returnCode, Object contextInfo) throws Exception {

    trace("sheetEnded: " + returnCode);
  }

  protected void sheetDismissed(NSWindow sheet, int returnCode, Object contextInfo)
      throws Exception {

    trace("sheetDismissed: " + returnCode);
    // The parameter shadows the field, hence the explicit this. This is the only place the stored
    // return code is updated.
    this.returnCode = returnCode;
  }

  protected void caughtException(Throwable caught) {

    BJLogger.addException(caught, "Caught exception in sheet callback");
  }

  protected void trace(String traceString) {

    // Gated by the system property log.trace.SetupAsst, which is read once when the class loads.
    if (TRACE) {
      NSSystem.log("" + traceString);
    }
  }
}
