/*
 * Builds the web signup assistant from two parts: a window controller tied to its own resource
 * names, and a state machine that runs from the account step through one crypt branch to "done".
 */
package com.bj5.ib.setup;

public class WebSignup_SetupAsst extends Plain_SetupAsst {
	
	protected SetupWinController makeWinController(StateMachine sm) {
		return new SetupWinController(sm, "SetupAsstWebSignup", "SetupAsstWS_");
	}
	
	protected StateMachine makeEngine() {
		StateMachine engine = new StateMachine();
		engine.addState(new FinishedState(""));
		// "crypt:" is only a prefix; the account input result completes it, for example to
		// "crypt:2" or "crypt:3".
		engine.addState(new WebSignup_AcctInput("first", "crypt:"));
		
		engine.addState(new PasswordResetState("crypt:2", "crypt:0"));
    	engine.addState(new EncryptNewState("crypt:0", "done"));
    	// Chains are crypt:2 → crypt:0 → done and crypt:3 → crypt:1 → #REBUILD → done.
    	engine.addState(new PasswordResetState("crypt:3", "crypt:1"));
    	engine.addState(new EncryptExistsState("crypt:1", "#REBUILD"));
    	engine.addState(new AsyncRebuildState("#REBUILD", "done"));
		
		engine.addState(new ConcludedState("done"));
		return engine;
	}

}
