/*
 * Builds the concrete setup flow. makeEngine registers each named state with its successor, and
 * prepare wraps the engine in a window controller, so prepare must run before doModalRun. One path
 * runs through account input to a "crypt:" state chosen from the input result. The other runs
 * through trial request, activation and success to "crypt:0". Both end at "done" and then at the
 * finished state registered under the empty name.
 */
package com.bj5.ib.setup;

/**
 * Plain_SetupAsst is the plain setup assistant, wiring the setup states into a state machine.
 */
public class Plain_SetupAsst extends SetupAsst {

  protected SetupWinController controller;

  public void prepare() {

    StateMachine engine = makeEngine();
    controller = makeWinController(engine);
  }

  public void doModalRun(int startingMode) throws Exception {

    // load NIB file eagerly here
    controller.window();
    controller.doModalRun(startingMode);
  }

  protected SetupWinController makeWinController(StateMachine engine) {
    return new SetupWinController(engine, "SetupAsst1", "SetupAssist");
  }

  protected StateMachine makeEngine() {
    StateMachine engine = new StateMachine();

    // nil state
    engine.addState(new FinishedState(""));

    // real states
    engine.addState(new IntroState("first", "acctInput", "trialRequest"));
    engine.addState(new TrialRequestState("trialRequest", "trialActivate"));
    engine.addState(new TrialActivateState("trialActivate", "trialSuccess"));
    engine.addState(new TrialSuccessState("trialSuccess", "crypt:0"));
    // The next name is only a prefix. AcctInputState appends the controller's result to reach one
    // of the crypt states below.
    engine.addState(new AcctInputState("acctInput", "crypt:"));
    // passphrase reset states
    engine.addState(
        new PasswordResetState("crypt:2", "crypt:0"));
    engine.addState(new EncryptNewState("crypt:0", "done"));
    engine.addState(
        new PasswordResetState("crypt:3", "crypt:1"));
    engine.addState(new EncryptExistsState("crypt:1", "#REBUILD"));
    // The name starts with '#', so the machine never pushes this state on the Back trail; Back
    // from "done" returns to "crypt:1".
    engine.addState(new AsyncRebuildState("#REBUILD", "done"));
    engine.addState(new ConcludedState("done"));

    return engine;
  }
}
