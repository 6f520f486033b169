/*
 * Shows the new-passphrase encryption pane and validates it before advancing. A thrown exception
 * keeps the user on this pane.
 */
package com.bj5.ib.setup;

/*
  EncryptNewState
  A state for first-time passphrase input.
*/

class EncryptNewState extends State {

  EncryptNewState(String name, String nextName) {
    super(name, nextName);
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.prepViewNewEncrypt("Encryption");
  }

  protected void validate(SetupWinController ctrlr) throws Exception {
    ctrlr.validateNewEncryptPane();
  }
}
