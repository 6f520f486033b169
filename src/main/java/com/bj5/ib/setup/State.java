/*
 * Base for one step of the setup flow. The state machine calls enterState on arrival, validate
 * then nextState on Next, and exitState on leaving by either Next or Back. An exception from
 * validate or nextState keeps the flow on this state.
 */
package com.bj5.ib.setup;

abstract class State {

  private final String name;
  protected String nextName;

  State(String name, String nextName) {
    this.name = name;
    setNext(nextName);
  }

  public String toString() {
    return name();
  }

  protected String name() {
    return name;
  }

  /**
   * Can be called after construction, so a state's default successor can be changed.
   */
  protected void setNext(String nextName) {
    this.nextName = nextName;
  }

  protected abstract void enterState(SetupWinController ctrlr);

  protected void validate(SetupWinController ctrlr) throws Exception {} // no-op

  protected void exitState(SetupWinController ctrlr) {} // no-op

  protected String nextState(SetupWinController ctrlr) throws Exception {
    return nextName;
  }
}
