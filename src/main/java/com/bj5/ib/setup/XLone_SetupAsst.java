/*
 * Builds the XLone assistant from the same pieces as the web signup one, with its own resource
 * names and an XLone account step as "first".
 */
package com.bj5.ib.setup;

public class XLone_SetupAsst extends Plain_SetupAsst {
	
	protected SetupWinController makeWinController(StateMachine sm) {
		return new SetupWinController(sm, "SetupAsst_XLone", "SetupXLone_");
	}
	
	protected StateMachine makeEngine() {
		StateMachine stateMachine = new StateMachine();
	    stateMachine.addState(new FinishedState(""));
	    // The account result picks the branch: crypt:2 leads through a reset to crypt:0, and
	    // crypt:3 leads through a reset to crypt:1 and then the rebuild.
	    stateMachine.addState(new XLone_AcctInput("first", "crypt:"));
	    
	    stateMachine.addState(new PasswordResetState("crypt:2", "crypt:0"));
	    stateMachine.addState(new EncryptNewState("crypt:0", "done"));
	    stateMachine.addState(new PasswordResetState("crypt:3", "crypt:1"));
	    stateMachine.addState(new EncryptExistsState("crypt:1", "#REBUILD"));
	    stateMachine.addState(new AsyncRebuildState("#REBUILD", "done"));
	    
	    stateMachine.addState(new ConcludedState("done"));
	    return stateMachine;
	}

}
