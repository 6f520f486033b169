/*
 * Handles the encryption step for an existing passphrase: it enables the encryption controls only
 * while this pane is current and checks the pane before Next moves on.
 */
package com.bj5.ib.setup;

/*
  EncryptExistsState
  A state for Strong Encryption with an existing passphrase.
*/

class EncryptExistsState extends State {

  EncryptExistsState(String name, String nextName) {
    super(name, nextName);
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.prepViewExistsEncrypt("Encryption");
    ctrlr.enableEncryptControls(true);
  }

  protected void validate(SetupWinController ctrlr) throws Exception {
    ctrlr.validateExistsEncryptPane();
  }

  protected void exitState(SetupWinController ctrlr) {
    // Runs on both Next and Back, because the state machine exits the current state either way.
    ctrlr.enableEncryptControls(false);
  }
}
