/*
 * Implements the Alerter interface by passing each alert straight to NSAlertPanel, reporting
 * itself as interactive and returning the panel's int result unchanged.
 */
package com.bj5.bridge.cj;

import com.apple.cocoa.application.NSAlertPanel;
import com.bj5.bridge.Alerter;

class Alerter_CJ implements Alerter
{
public boolean isInteractive()
	{return true;}

public int runAlert
	(
	String pMsg, String pExp, String pBtn1, String pBtn2, String pBtn3
	)
	{return NSAlertPanel.runAlert(pMsg,pExp,pBtn1,pBtn2, pBtn3);}

/**
 * Same arguments as runAlert, but shown through the critical-alert panel.
 */
public int runCriticalAlert
	(
	String pMsg, String pExp, String pBtn1, String pBtn2, String pBtn3
	)
	{return NSAlertPanel.runCriticalAlert(pMsg,pExp,pBtn1,pBtn2, pBtn3);}

public int runInfoAlert
	(
	String pMsg, String pExp, String pBtn1, String pBtn2, String pBtn3
	)
	{return NSAlertPanel.runInformationalAlert(pMsg,pExp,pBtn1,pBtn2, pBtn3);}
}
