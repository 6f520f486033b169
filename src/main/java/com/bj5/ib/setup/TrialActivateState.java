/*
 * Wizard step that shows the trial activation pane under its title and passes validation of that
 * pane to the controller.
 */
package com.bj5.ib.setup;

class TrialActivateState extends State {

     TrialActivateState(String myName, String nextName) {
		super(myName, nextName);
	}

	protected void enterState(SetupWinController controller) {
		controller.prepView("Activate Your Free Trial", controller.auxViewTrialActivate, 
				controller.txtTrialActvnCode);
	}
	
	protected void validate(SetupWinController controller) throws Exception {
		controller.validateTrialActivateInputPane();
	}

}
