package com.bj5.ib.setup;

/*
  DummyState
  A state for no real pane or action.
*/

class DummyState extends State {
  /**
   * Used for the machine's #READY and #DEAD states, which show no pane.
   */
  DummyState(String name, String nextName) {
    super(name, nextName);
  }

  protected void enterState(SetupWinController ctrlr) {} // no-op
}
