/*
 * Runs the setup flow as a set of named states. Next validates the current state, asks it for a
 * successor name, records it on a back trail and enters the successor; Back pops the trail. Names
 * starting with '#' are never recorded, so Back skips them. An unknown name is logged and leads to
 * the dead state, which loops to itself.
 */
package com.bj5.ib.setup;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJLogger;

import java.util.HashMap;
import java.util.Stack;

/**
 * StateMachine implements flexible state flow. It also implements simple trails of previous states
 * with a basic stack.
 */
class StateMachine {

  private final boolean TRACE;

  {
    TRACE = Boolean.getBoolean("log.trace.SetupAsst");
  }

  private HashMap allStates;

  private Stack pastStates;

  private final State deadState;

  private final State readyState;

  private State currentState;

  StateMachine() {
    allStates = new HashMap();
    pastStates = new Stack();
    // Kept out of allStates; it is reachable only through ready(), and Next from it enters
    // "first".
    readyState = new DummyState("#READY", "first");
    deadState = new DummyState("#DEAD", "#DEAD");
    // The machine starts dead, so Next before ready() just re-enters #DEAD.
    currentState = deadState;
    addState(deadState);
  }

  protected synchronized void addState(State state) {
    // A duplicate name replaces the earlier state; null is ignored.
    if (state != null) allStates.put(state.name(), state);
  }

  protected synchronized void ready() {
    pastStates.clear();
    currentState = readyState;
  }

  protected synchronized void dead() {
    pastStates.clear();
    currentState = deadState;
  }

  private void enterState(SetupWinController ctrlr, String name) {
    State newState = (State) allStates.get(name);
    if (null == newState) {
      // Falls back to the dead state so the machine is never left without a current state.
      BJLogger.addException(new Exception(), "Null State for: " + name);
      newState = deadState;
    }
    trace("enterState: from " + currentState + ", to " + newState);
    changeState(ctrlr, newState);
  }

  private synchronized void changeState(SetupWinController ctrlr, State newState) {
    currentState.exitState(ctrlr);
    // Called before the new state's enterState, so button changes made there take precedence, as
    // FinishedState relies on.
    ctrlr.buttonsEnabledWithBack(!pastStates.empty());
    newState.enterState(ctrlr);
    currentState = newState;
  }

  protected synchronized void doStateNext(SetupWinController ctrlr) {
    try {
      currentState.validate(ctrlr);
      String nextName = currentState.nextState(ctrlr);
      // Checked only after nextState returns, so a throw from validate or nextState skips both the
      // push and the move. Because "#READY" is never pushed, the first pane has no Back.
      if (currentState.name().startsWith("#")) {
        trace("..intermediate: " + currentState);
      } else {
        pastStates.push(currentState);
      }
      enterState(ctrlr, nextName);
    } catch (StopException stop) {
      // no-op
    } catch (Exception caught) {
      // StopException is caught above and ignored silently. Any other failure is shown, and the
      // current state stays put.
      ctrlr.displayError(caught);
    }
  }

  protected synchronized void doStatePrev(SetupWinController ctrlr) {
    if (pastStates.empty()) {
      ctrlr.btnPrev.setEnabled(false);
      return;
    }
    // Re-enters the popped state without validating it. The state being left is not saved, so
    // there is no forward trail.
    State newState = (State) pastStates.pop();
    trace("doStatePrev: from " + currentState + ", to " + newState);
    changeState(ctrlr, newState);
  }

  private void trace(String traceString) {

    if (TRACE) CoreBridge.log("-- trace " + traceString);
  }
}
