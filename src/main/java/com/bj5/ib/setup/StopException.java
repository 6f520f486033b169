/*
 * Checked exception that lets validate or nextState halt a Next step silently, because
 * StateMachine catches it without showing an error.
 */
package com.bj5.ib.setup;

public class StopException extends Exception {

  private static final long serialVersionUID = 1L;
  
public StopException(String message) {
		super(message);
	}
	
	
}
