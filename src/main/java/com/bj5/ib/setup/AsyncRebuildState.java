package com.bj5.ib.setup;

/*
  AsyncRebuildState
  A state for progress display and error handling during encryption rebuild.
*/

class AsyncRebuildState extends State {

  /**
   * In the plain assistant this is "#REBUILD"; the leading '#' keeps it off the back trail.
   */
  AsyncRebuildState(String name, String nextName) {
    super(name, nextName);
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.prepRebuildEnter();
  }

  /**
   * Runs whenever the machine leaves this state, whether going forward or back.
   */
  protected void exitState(SetupWinController ctrlr) {

    ctrlr.prepRebuildExit();
  }
}
