/*
 * Opening step: it checks the version on Next, then goes to nextName when the controller reports
 * intro type 0 and to nextName2 for any other value.
 */
package com.bj5.ib.setup;

/*
 * Branches on the user's account disposition: existing account or trial request.
 */
class IntroState extends State {

  /**
   * Alternate successor; in Plain_SetupAsst it is the trial-request path.
   */
  protected String nextName2;

  IntroState(String name, String nextName, String nextName2) {
    super(name, nextName);
    this.nextName2 = nextName2;
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.prepViewIntro("Introduction");
  }

  protected void validate(SetupWinController ctrlr) throws Exception {
    ctrlr.validateVersion();
  }

  protected String nextState(SetupWinController ctrlr) throws Exception {
    if (ctrlr.accountIntroType() == 0) {
      return nextName;
    }
    return nextName2;
  }
}
