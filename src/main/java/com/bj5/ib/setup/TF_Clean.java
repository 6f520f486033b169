package com.bj5.ib.setup;

/*
  TF_Clean
  A substitution edit filter for TextFieldDelegate.
*/

class TF_Clean extends TextFilter {

  private char toClean;

  /**
   * The no-arg form leaves toClean as char 0.
   */
  TF_Clean() {}

  TF_Clean(char toClean) {
    this.toClean = toClean;
  }

  protected String filter(String rawText) {
    return cleaned(rawText, toClean);
  }
}
