package com.bj5.ib.setup;

/*
  PasswordResetState
  A state for an optional change to the passphrase.
*/

class PasswordResetState extends State {

  /**
   * Registered twice, as crypt:2 and crypt:3; each leads on to its own passphrase pane.
   */
  PasswordResetState(String name, String nextName) {
    super(name, nextName);
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.prepViewPasswordReset("Change Password");
  }

  protected void validate(SetupWinController ctrlr) throws Exception {
    ctrlr.validatePasswordResetPane();
  }
}
