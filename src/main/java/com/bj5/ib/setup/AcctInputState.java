/*
 * Drives the manual account-entry step: it shows the account pane with focus on the account ID
 * field, validates that pane on Next, and picks the next state from what was entered.
 */
package com.bj5.ib.setup;

/*
  AcctInputState
  A state for manual account information input.
*/

class AcctInputState extends State {

  AcctInputState(String name, String namePrefix) {
    super(name, namePrefix);
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.tempHideNetworkActivity();
    ctrlr.prepView(
      "Account Information", ctrlr.auxViewAcctInfo, ctrlr.txtAcctAcctID);
  }

  protected void validate(SetupWinController ctrlr) throws Exception {
    ctrlr.validateAccountInputPane();
  }

  protected String nextState(SetupWinController ctrlr) throws Exception {
    // The controller's result is appended to nextName. With the "crypt:" prefix wired in
    // Plain_SetupAsst, a result of 1 leads to the state named "crypt:1".
    return nextName + ctrlr.accountInputResult();
  }

}
