/*
 * Trial step that calls buttonsNoGoingBack before showing the success pane; it overrides neither
 * validate nor nextState.
 */
package com.bj5.ib.setup;

class TrialSuccessState extends State {

	TrialSuccessState(String myName, String nextName) {
		super(myName, nextName);
	}

	protected void enterState(SetupWinController controller) {
		controller.buttonsNoGoingBack();
		controller.prepView("Your Free Trial is Ready", controller.auxViewTrialSuccess);
	}
	
}
