package com.bj5.ib.setup;

/*
  TF_Length
  A simple edit filter for TextFieldDelegate.
*/

class TF_Length extends TextFilter {

  private int limit;

  TF_Length(int limit) {
    this.limit = limit;
  }

  protected String filter(String rawText) {
    // For example, limit 3 keeps "abc" and turns "abcd" into "abc".
    if (rawText.length() <= limit) return rawText;
    return rawText.substring(0, limit);
  }
}
