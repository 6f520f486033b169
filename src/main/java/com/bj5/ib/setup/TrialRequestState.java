/*
 * Wizard step for requesting a trial: on entry it resets the request input values and then shows
 * the request pane, and it passes validation to the controller.
 */
package com.bj5.ib.setup;

class TrialRequestState extends State {

	TrialRequestState(String myName, String nextName) {
		super(myName, nextName);
	}

	protected void enterState(SetupWinController controller) {
		controller.resetTrialRequestInputValues();
		controller.prepView("Request Your Free Trial", controller.auxViewTrialRequest, 
				controller.txtTrialRqstEmailOrig);
	}

	protected void validate(SetupWinController controller) throws Exception {
		controller.validateTrialRequestInputPane();
	}
		
}
