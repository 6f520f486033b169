/*
 * Account step of the XLone assistant: it shows and prepares the account fields, then runs the
 * local, version and pane checks in that order, and builds the next state name from the account
 * input result.
 */
package com.bj5.ib.setup;

class XLone_AcctInput extends State {

     XLone_AcctInput(String name, String nextName) {
		super(name, nextName);
	}

	protected void enterState(SetupWinController controller) {
		controller.tempHideNetworkActivity();
		controller.prepView("Storage Account Information", controller.auxViewAcctInfo, 
				controller.addedTxtAcctCompID);
		controller.prepXLoneAcctFields();
	}
	
	protected void validate(SetupWinController controller) throws Exception {
		// Runs first, so the version and pane checks are reached only when the local input check
		// does not throw.
		controller.validateXLoneAcctInput_Local();
		controller.validateVersion();
		controller.validateXLoneAcctInputPane();
	}

	protected String nextState(SetupWinController controller) throws Exception {
	    // For example, "crypt:" plus a result of "3" gives "crypt:3".
	    return nextName + controller.accountInputResult();
	}

}
