/*
 * Passes the full text of a passphrase field to the controller's passphraseDidChange on every
 * edit.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSTextField;

/*
  StrengthFeedback
  Dynamic colored passphrase strength feedback
*/

class StrengthFeedback extends TextFieldDelegate {

  private SetupWinController ctrlr;

  StrengthFeedback(SetupWinController ctrlr) {
    this.ctrlr = ctrlr;
  }

  protected void theTextDidChange(NSTextField textField) throws Exception {
    ctrlr.passphraseDidChange(textField.stringValue());
  }
}
