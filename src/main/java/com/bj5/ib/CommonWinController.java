/*
 * A base class for window controllers that passes alert and error sheets, exception building and
 * text validation on to AppUtil and BJUIFuncs, giving this controller as the sheet owner where one
 * is needed. The email default depends on whether BJHttpPOSTer reports standalone mode.
 */
package com.bj5.ib;

import com.apple.cocoa.application.NSWindowController;
import com.bj5.core.AppUtil;
import com.bj5.core.BJConfig;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.util.BJUIFuncs;

public abstract class CommonWinController extends NSWindowController
{
	protected CommonWinController(String nibName)
	{
		super(nibName);
	}

	
	/**
	 * Returns the exception built by AppUtil instead of throwing it, so the caller decides whether
	 * to throw it.
	 */
	protected Exception alertableWithLogging(String titleString, String messageString)
	{
		return AppUtil.alertableWithLogging(titleString, messageString);
	}

	protected Exception alertable(String titleString, String messageString)
	{
		return AppUtil.alertable(titleString, messageString);
	}

	/**
	 * Passes on any exception that BJUIFuncs.validateNonEmptyText raises for the given text.
	 */
	protected void validateSimpleText(String fieldText, String fieldName, String errTitle) throws Exception
	{
		BJUIFuncs.validateNonEmptyText(fieldText, fieldName, errTitle);
	}
	
	protected void displayError(Exception e)
	{
		BJUIFuncs.beginErrorSheet(e, this);
	}

	protected void beginAlertSheet(String title, String messageText, String buttonText)
	{
		BJUIFuncs.beginAlertSheet(title, messageText, buttonText, this);
	}

	protected void beginInfoSheet(String title, String messageText, String buttonText)
	{
		BJUIFuncs.beginInfoSheet(title, messageText, buttonText, this);
	}
	
	//**************************************************************************************
	protected boolean isStandalone()
	{
		return BJHttpPOSTer.isAlone();
	}	//	protected boolean isStandalone()

	
	//**************************************************************************************
	/**
	 * @return Boolean indicating if   default behavior for emails is ON/OFF <br>
	 *         STANDALONE version default email setting is ALWAYS false
	 */
	protected boolean defaultSendEmails()
	{
		if (isStandalone())
			return false;

		// Outside standalone mode, reads "opt.prefs.default.email" from BJConfig, with true as the
		// fallback value.
		return BJConfig.getBoolean("opt.prefs.default.email", true);
	}	//	protected boolean defaultSendEmails() 
}	//	public abstract class CommonWinController extends NSWindowController
