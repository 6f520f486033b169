/*
 * Base for text field delegates. Cocoa's controlTextDidChange notification is routed to the
 * subclass hook theTextDidChange, but only for text fields, and any exception is logged instead of
 * being passed back to Cocoa.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJLogger;

/**
 * TextFieldDelegate supports fine-grained editing for an <code>NSTextField</code>.
 */
abstract class TextFieldDelegate {

  protected abstract void theTextDidChange(NSTextField textField) throws Exception;

  public void controlTextDidChange(NSNotification aNotification) {
    try {
      Object obj = aNotification.object();
      if (obj instanceof NSTextField) theTextDidChange((NSTextField) obj);
    } catch (Exception caught) {
      BJLogger.addException(caught, "Error in controlTextDidChange()");
    }
  }

  /**
   * Drops every embedded character and every ISO control character; for example, "a-b" followed by
   * a tab, cleaned with '-', gives "ab". Null, empty or unchanged input returns the same string
   * object.
   */
  protected static String cleaned(String raw, char embedded) {
    if (raw == null || raw.length() == 0) return raw;
    int max = raw.length();
    StringBuilder sb = new StringBuilder(max);
    for (int i = 0; i < max; i++) {
      char ch = raw.charAt(i);
      if (ch == embedded || Character.isISOControl(ch)) continue;
      sb.append(ch);
    }
    if (sb.length() == max) return raw;
    return sb.toString();
  }
}
