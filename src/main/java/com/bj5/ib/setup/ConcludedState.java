package com.bj5.ib.setup;

/*
  ConcludedState
  A state for the ending Cancel (without Abort) case.
*/

class ConcludedState extends State {

  ConcludedState(String name) {
    super(name, "");
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.prepViewConclusion("Conclusion");
  }

  protected void exitState(SetupWinController ctrlr) {

    // Runs on any exit from this state and always calls endWithAbortOption(false).
    ctrlr.endWithAbortOption(false);
  }
}
