package com.veldero.ib.bu;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSSecureTextField;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJLogger;

import java.util.ArrayList;
import java.util.Date;

//
// Cocoa Controller Class
//

public class BJWinCntrlSheetAuth extends NSWindowController {
    private static final long serialVersionUID = 1L;
	private static final boolean DEVMODE = false;

	
	// ======================= Types of warnings ===================
	public static final int TYP_ITM_RMV = 0;
	/**
	 * Action types passed to needsToPromptUser. Each is remembered in ivWarningArray once
	 * confirmed with OK.
	 */
	public static final int TYP_ITM_RPNT = 1;
	public static final int TYP_FLTGLB_ADDEDIT = 2;
	public static final int TYP_FLTITM_ADDEDIT = 3;
	
	
	// ==========================================================
	//                        Instance Variables
	// ==========================================================

	// Number of tries before cancelling the password entry
	private static final int MAX_ATTEMPTS = 3;
	// Nib Name - used for remembering size and position of this window.
	private String ivNibName = null;
	// Array of warnings currently enabled
	private ArrayList<Integer> ivWarningArray = new ArrayList<Integer>();
	// Check for timeout of entry cycle
	private long ivLastCheckMillis = 0;
	/**
	 * 1000 * 60 * 5 = 300,000 ms.
	 */
	private final long TIMEOUT_MILLIS = 1000 * 60 * 5; // 5 minutes
	// Password passed in, compared against the one the user enters
	private String ivPassedInPswdThisTime = "";
	/**
	 * Set on every needsToPromptUser call and recorded by ibActnPshOK on success.
	 */
	private int ivPassedInTypeThisTime = -1;
	// Last password the user entered correctly
	private String ivLastVerifiedPswd = "";
	// Used to hide the text fields when the user doesn't need to 
	//   re-enter them.
	private boolean ivHideTextFields = false;
	// Number of failed tries so far
	private int ivAttemptCounter = 0;
	
	// ==========================================================
	//                   ****** OUTLETS ------- 
	// ==========================================================
	protected NSTextField ibOtltLblAuthId;
	protected NSTextField ibOtltLblAuthPswd;
	protected NSTextField ibOtltTxtAuthId;
	protected NSSecureTextField ibOtltTxtAuthPswd;
	protected NSWindow ibOtltWinAuthSheet;
	


	// ==========================================================
	//                         Constructors
	// ==========================================================
    protected BJWinCntrlSheetAuth(String pNibName) {
        super(pNibName);
	    if (!window().setFrameUsingName(pNibName))
			window().saveFrameUsingName(pNibName);
	    if (!window().setFrameAutosaveName(pNibName))
			BJLogger.addLine(pNibName + " setFrameAutosaveName was false");
	    ivNibName = pNibName;
	}
 

    protected void awakeFromNib() {
    }

	/**
	 *  <p>Want this window to re-appear if within time period and prompting
	 *        for the same item</p>
	 *  @param pActionType int Type of the warning that the user is being prompted for
	 *         See constants for acceptable values
	 *  @param pAcctId String Account id (not used)
	 *  @param pCompId String User id shown in the id field
	 *  @param pCompPswd String Password the entered one is checked against
	 *  @return boolean True if the user needs to enter their authentication info, false if not
	 */
    public boolean needsToPromptUser(int pActionType, 
    							  	 String pAcctId, 
    							  	 String pCompId, 
    							  	 String pCompPswd) throws Exception {
    	
    	// Each check below can only raise the need to prompt, never clear it.
    	boolean lvNeedToPrompt = false; // Default value of return info
    	 
		// -----------------------------------------
		// -- CHECK TIMEOUT FROM LAST CHECK
		// -----------------------------------------
		long lvCurMillis = new Date().getTime();
		// ivLastCheckMillis starts at 0, so the first call always prompts with the fields shown.
		if ((lvCurMillis - ivLastCheckMillis) > TIMEOUT_MILLIS) {
			lvNeedToPrompt = true;
			ivHideTextFields = false;
		} else
			ivLastCheckMillis = lvCurMillis;
		
		// ----------------------------------------------------------
		// -- ALWAYS POPULATE FIELDS INCASE NEED TO WRITE TO THEM
		// ----------------------------------------------------------
		ibOtltTxtAuthId.setStringValue(pCompId);
		// Cleared on every call so an earlier entry is never carried into a new prompt.
		ibOtltTxtAuthPswd.setStringValue("");
		
		// -----------------------------------------
		// VALIDATE THAT THE PASSWORD HAS NOT CHANGED
		// -----------------------------------------
		// Save for verification
		ivPassedInPswdThisTime = pCompPswd;
		// A different password forces full re-entry even within the five minutes.
		if (!ivLastVerifiedPswd.equals(ivPassedInPswdThisTime)) {
			lvNeedToPrompt = true;
			ivHideTextFields = false;
		}
		

		// ------------------------------------
		// -- VALIDATE THE WARNING MESSAGE TYPE
		// ------------------------------------
		ivPassedInTypeThisTime = pActionType;
		// Must run after the timeout and password checks, since lvNeedToPrompt still reflects only
		// those when deciding whether to hide the fields.
		if (!ivWarningArray.contains(new Integer(ivPassedInTypeThisTime))) {
			// Nothing else requires the password, so only a confirmation is needed
			if (!lvNeedToPrompt)
				ivHideTextFields = true;
			// Need to prompt in this case
			lvNeedToPrompt = true;
		}
					
			
		// -----------------------
		// -- SHOW/HIDE FIELDS
		// -----------------------
    	hideTextFields(ivHideTextFields);
    		
		// -----------------------------------------------
		// -- RESET ATTEMPT COUNTER
		// -----------------------------------------------
    	ivAttemptCounter = 0;

		// True means the caller runs the sheet. False means the action may proceed without it.
		return lvNeedToPrompt;
	}


	private void hideTextFields(boolean pDoHide) {
		ibOtltLblAuthId.setHidden(pDoHide);
		ibOtltLblAuthPswd.setHidden(pDoHide);
		ibOtltTxtAuthId.setHidden(pDoHide);
		ibOtltTxtAuthPswd.setHidden(pDoHide);
	}



	private void closeWithAbort() {
		NSApplication lvApp = NSApplication.sharedApplication();
		// Ends the session as rejected. No type or time is recorded.
		lvApp.abortModal();
	}

	   
	// ==========================================================
	//                      BUTTONS -- ACTIONS 
	// ==========================================================


	protected void ibActnPshCancel(Object sender) {
		closeWithAbort();
	}
	protected void ibActnPshOK(Object sender) {
		
		String lvEnteredPswd;
		
		// With the fields hidden, OK is a plain confirmation and no password is compared.
		if (!ivHideTextFields){
			lvEnteredPswd = ibOtltTxtAuthPswd.stringValue(); 
			// Compared against the password passed in this time, so a changed password must be
			// typed anew.
			if (!lvEnteredPswd.equals(ivPassedInPswdThisTime)) {
				// PASSWORDS DON'T MATCH !!!!!!!!!								
				ivAttemptCounter++;
			  	
				// Don't allow them to try again
				NSApplication.beep();
				// The third mismatch (MAX_ATTEMPTS) aborts. The counter is reset on the next
				// needsToPromptUser call.
				if (ivAttemptCounter >= MAX_ATTEMPTS)
					closeWithAbort();
				// Allow user to try again
				else
					ibOtltTxtAuthPswd.setStringValue("");
				// Returns without ending the modal session, so the sheet stays up for another try.
				return;
					
			}
			// The passwords did match, save off value for validation
			ivLastVerifiedPswd = lvEnteredPswd;
		} // if (!ivHideTextFields)
						

		// ---------------------------------------------------------
		// ADD THIS WARNING TYPE TO THE LIST
		// ---------------------------------------------------------
		ivWarningArray.add(new Integer(ivPassedInTypeThisTime));
		// Restarts the five-minute window from this success.
		ivLastCheckMillis = new Date().getTime();
		// Reset so retries start fresh
		ivAttemptCounter = 0;
		// Set these items next time this window is invoked
		ivHideTextFields = false;  // Next time we need to re-prompt			
		
		// Proceed with the main item now allowed
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.stopModal();
	}

	

	
	
	public void windowWillClose(NSNotification aNotification) {
    }
    public void windowDidMove(NSNotification aNotification) {
	    if (ivNibName != null)
	        window().saveFrameUsingName(ivNibName);
    }
    

}
