/*
 * Presents a critical alert as a sheet over a window and records whether the user chose the
 * alternate button. Callers read didAllow once the sheet has ended.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSWindow;

/*
  AlertSheet
  A generic way to present an NSAlert as a sheet.
*/

class AlertSheet extends AlertSheetAdapter {

  private String title;
  private String message;
  private String defaultButton;
  private String altButton;
  private String otherButton;

  /**
   * True only when the sheet ended with the alternate button. It is reset to false each time a
   * sheet begins, so an answer from an earlier sheet never carries over.
   */
  protected boolean didAllow;

  protected AlertSheet(
      String title,
      String message,
      String defaultButton,
      String alternateButton,
      String otherButton) {

    this.title = title;
    this.message = message;
    this.defaultButton = defaultButton;
    this.altButton = alternateButton;
    this.otherButton = otherButton;
  }

  public void beginSheet(NSWindow window, Object contextInfo) {
    didAllow = false;
    beginCriticalAlertSheet(
        window, title, message, defaultButton, altButton, otherButton, contextInfo);
  }

  protected void sheetEnded(NSWindow sheet, int returnCode, Object contextInfo) throws Exception {
    // Overrides the base hook without calling it, so no trace is logged here. The base dismiss
    // hook still stores the raw return code.
    didAllow = (returnCode == NSAlertPanel.AlternateReturn);
  }
}
