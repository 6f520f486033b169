/*
 * Account step of the web signup assistant: it shows the account pane, checks the version and then
 * the account input, and builds the next state name from the account input result.
 */
package com.bj5.ib.setup;

class WebSignup_AcctInput extends State {
	
	WebSignup_AcctInput(String name, String nextName) {
		super(name, nextName);
	}
	
	protected void enterState(SetupWinController controller) {
		controller.tempHideNetworkActivity();
		controller.prepView("Account Information", controller.auxViewAcctInfo, 
				controller.txtAcctAcctID);
	}
	
	protected void validate(SetupWinController controller) throws Exception {
		controller.validateVersion();
        // Runs after validateVersion, so if that call throws, the account pane is not validated.
        controller.validateAccountInputPane();
	}
	
	protected String nextState(SetupWinController controller) throws Exception {
		// With nextName "crypt:" and a result of "2", the next state is "crypt:2".
		return nextName + controller.accountInputResult();
	}

}
