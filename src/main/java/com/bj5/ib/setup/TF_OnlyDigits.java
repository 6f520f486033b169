package com.bj5.ib.setup;

/*
  TF_OnlyDigits
  A simple edit filter for TextFieldDelegate.
*/

class TF_OnlyDigits extends TextFilter {

  protected String filter(String rawText) {
    // For example, "12-3a4" becomes "1234"; text of digits alone comes back as the same instance.
    StringBuilder digits = new StringBuilder(rawText.length());
    for (int k = 0; k < rawText.length(); k++) {
      if (Character.isDigit(rawText.charAt(k))) digits.append(rawText.charAt(k));
    }
    if (digits.length() == rawText.length()) return rawText;
    return digits.toString();
  }
}
