/*
 * Delegate that caps a text field's length, beeping and truncating on overflow. It can also swap
 * one character for another on each edit.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextField;

/*
  SubstitutingLimiter
  A basic text length and replacement limiter.
*/

class SubstitutingLimiter extends TextFieldDelegate {

  private char toReplace;
  private char replacement;
  private int limit;

  SubstitutingLimiter(int limit) {
    // Using the same character twice means no substitution, so this form only limits length.
    this('x', 'x', limit);
  }

  SubstitutingLimiter(char toReplace, char replacement, int limit) {
    this.toReplace = toReplace;
    this.replacement = replacement;
    this.limit = limit;
  }

  protected void theTextDidChange(NSTextField textField) throws Exception {
    if (textField.stringValue().length() > limit) {
      NSApplication.beep();
      textField.setStringValue(textField.stringValue().substring(0, limit));
    }
    // Reached after any truncation, so substitution and cleaning work on text no longer than
    // limit.
    if (toReplace == replacement) return;
    String str = textField.stringValue().replace(toReplace, replacement);
    str = TextFilter.cleaned(str, (char) 0x0a);
    textField.setStringValue(str);
  }
}
