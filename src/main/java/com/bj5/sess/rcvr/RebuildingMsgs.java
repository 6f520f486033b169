/*
 * Supplies the texts used around a rebuild. It builds the message maps, validates a save
 * destination, strips status prefixes, and chooses the alert title, message and button for a
 * finished run. Each alert helper tries, in a fixed order, the finished state, then the
 * controller's map, then details taken from the throwable.
 */
package com.bj5.sess.rcvr;

import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJExplainableException;
import com.bj5.core.CoreException;
import com.bj5.ib.RebuildException;
import com.bj5.ib.RebuildSuppressedException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RebuildingMsgs {

	/**
	 * The basic map has no FAIL_TITLE, FAIL_MSG or FAIL_BTN, so failures shown with it use texts
	 * derived from the exception and an "OK" button.
	 */
	public static Map<String, String> msgsForBasicTask (String pTaskName) {
		Map<String, String> msgs = new HashMap<String, String>();
		msgs.put(Rebuilding.TASKNAME, pTaskName);
		
		String key = Rebuilding.SAVE_TASK;
		String msg = "Saving";
		msgs.put(key, msg);
		
		key = Rebuilding.SAVE_MSG;
		msg = "Before proceeding, save a copy of your current local Catalog database."
			+ "\nOnce the " + pTaskName + " is successful you can safely discard this copy."
			+ "\nPlease select the location.";
		msgs.put(key, msg);
		
		key = Rebuilding.IN_SYNC;
		msg = "Your current list of 'Items You Have Backed Up' already matches the"
			+ " list of items reported from the servers.";
		msgs.put(key, msg);
		
		key = Rebuilding.SUCCESS_TITLE;
		msg = "" + pTaskName + " completed successfully";
		msgs.put(key, msg);
		
		key = Rebuilding.SUCCESS_MSG;
		msg = "Your list of 'Items You Have Backed Up' has been updated with the most"
			+ " recent File History from the servers.";
		msgs.put(key, msg);
		
		return msgs;
	}
	
	/**
	 * Adds the failure texts, so with this map every failure shows the fixed quit message instead
	 * of the exception's own message.
	 */
	public static Map<String, String> msgsForLaunch (String pTaskName) {
		
		Map<String, String> msgs = msgsForBasicTask(pTaskName);
		
		String key = Rebuilding.SAVE_TITLE;
		String msg = "Save a Copy";
		msgs.put(key, msg);
		
		key = Rebuilding.PROGRESS_TITLE;
		msg = "Rebuilding Catalog";
		msgs.put(key, msg);
		
		key = Rebuilding.FAIL_TITLE;
		msg = "Rebuilding your local Catalog was not successful";
		msgs.put(key, msg);
		
		key = Rebuilding.FAIL_MSG;
		msg = "Launching " + BJConfig.appName()
			+ " can not proceed because your local Catalog"
			+ " database could not be rebuilt from the server's File History."
			+ " The application must now Quit."
			+ "\n\nYou may re-launch " + BJConfig.appName() + " to try again"
			+ BJConstants.bjkOrFurtherAssistance();
		msgs.put(key, msg);
		
		key = Rebuilding.FAIL_BTN;
		msg = "Quit";
		msgs.put(key, msg);
		
		return msgs;
	}
	
	/*-----------------------------------------------------------------------*
	 * Access implementation
	 *-----------------------------------------------------------------------*/
	
	static BJExplainableException checkDestinationOK (File pDest) {
		
		// Checks run in order and the first problem is returned; null means the destination can be
		// created.
		if (pDest == null)
			return problemWithDestination("Null value destination file.");
		if (pDest.getParentFile() == null)
			return problemWithDestination("Null value returned for enclosing parent folder.");
		if (! pDest.getParentFile().isDirectory())
			return problemWithDestination("The enclosing parent folder is no longer valid.");
		if (pDest.exists())
			return problemWithDestination("An item with the same name already exists in this location.");
			
		return null;
	}
	
	static BJExplainableException problemWithDestination (String pLocDetails) {
		return new BJExplainableException("There is a problem with the Destination you chose.\n\nReason: " + pLocDetails);
	}
	
	/*-----------------------------------------------------------------------*
	 * Client form api
	 *-----------------------------------------------------------------------*/
	
	public static String statusFilteredText (String pIn) {
		// Strips a "JRNL:" prefix, and for retrieve lines also drops everything up to the first
		// slash. For example, "JRNL:retrieve a/b/c" becomes "retrieve a/b/c", whose first slash is
		// at index 10, leaving "b/c".
		String result = pIn;
		final String jrnl = "JRNL:";
		if (result.startsWith(jrnl)) {
			result = result.substring(jrnl.length());
			if (result.startsWith("retrieve ")) {
				int slash = result.indexOf("/");
				if (slash >= 0)
					result = result.substring(slash + 1);
			}
		}
		
		return result;
	}
	
	/*-----------------------------------------------------------------------*
	 * Client finished alert api
	 *-----------------------------------------------------------------------*/
	
	private static boolean isSuppressedRebuildException (Throwable pCaught) {
		return (pCaught instanceof RebuildSuppressedException);
	}
	
	public static String alertTitleFor (Throwable pCaught, Rebuilding pRefreshCtrlr) {
		
		// Order: success title, then "<task> not required" for a suppressed run, then the map's
		// failure title, then a CoreException title, then "<task> problem".
		if (pCaught == null)
			return pRefreshCtrlr.textFor(Rebuilding.SUCCESS_TITLE);
		if (RebuildingMsgs.isSuppressedRebuildException(pCaught))
			return pRefreshCtrlr.taskName() + " not required";
			
		String msg = pRefreshCtrlr.textFor(Rebuilding.FAIL_TITLE);
		if ((msg != null) && (msg.length() > 0))
			return msg;
			
		if (pCaught instanceof CoreException) {
			CoreException quiet = (CoreException) pCaught;
			msg = quiet.title();
			if ((msg != null) && (msg.length() > 0))
				return msg;
		}
		
		return pRefreshCtrlr.taskName() + " problem";
	}

	public static String alertMessageFor (Throwable pCaught, Rebuilding pRefreshCtrlr) {

		if (pCaught == null)
			return pRefreshCtrlr.textFor(Rebuilding.SUCCESS_MSG);
		// For a suppressed run the exception text is shown, which is the in-sync text plus any
		// traced sync codes.
		if (RebuildingMsgs.isSuppressedRebuildException(pCaught))
			return pCaught.getMessage();
		
		String msg = pRefreshCtrlr.textFor(Rebuilding.FAIL_MSG);
		if ((msg != null) && (msg.length() > 0))
			return msg;
			
		if (pCaught instanceof BJExplainableException)
			return pCaught.getMessage();
		
		if (pCaught instanceof RebuildException) {
			msg = "The operation did not finish correctly." 
				+ "\n\nReason: " + pCaught.getMessage()
				+ "\nSee log for more details.";
			return msg;
		}
			
		Class<?> exClass = pCaught.getClass();
		msg = "";
		// The class name is appended unless the throwable is exactly Exception. For example, an
		// IOException with message "disk full" gives "disk full\n\nCaught: java.io.IOException".
		if (exClass != (new Exception()).getClass())
			msg = "\n\nCaught: " + exClass.getName();
			
		return "" + pCaught.getMessage() + msg;
	}
	
	public static String alertButtonFor (Throwable pCaught, Rebuilding pRefreshCtrlr) {
		// The throwable is not consulted; only the map decides, and "OK" is the default.
		String msg = pRefreshCtrlr.textFor(Rebuilding.FAIL_BTN);
		if ((msg != null) && (msg.length() > 0))
			return msg;
		
		return "OK";
	}
	
	/*-----------------------------------------------------------------------*
	 * Loggable messages
	 *-----------------------------------------------------------------------*/
	
	protected static String loggableFinishMessageFor
		(Throwable pCaused, Rebuilding pParent) {
			
		// Uses the controller's isSuccess, so a suppressed run is logged as finished without
		// errors.
		String msg = pParent.isSuccess(pCaused) ? "." : " with errors.";
		return "Finished " + pParent.taskName() + msg;
	}
}
