/*
 * Final pane where only Quit stays enabled. Its next name equals its own name, so it is a terminal
 * state.
 */
package com.bj5.ib.setup;

class FinishedState extends State {

  FinishedState(String name) {
    super(name, name);
  }

  protected void enterState(SetupWinController ctrlr) {
    ctrlr.btnPrev.setEnabled(false);
    ctrlr.btnNext.setEnabled(false);
    ctrlr.btnQuit.setEnabled(true);
    ctrlr.prepView("Finished", ctrlr.addedViewFinished);
  }
}
