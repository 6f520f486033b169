/*
 * Connects the account tab to web content shown by the Objective-C side, using the default
 * notification center in both directions. On nib load it registers for "ObjCSaysLoadStatus"
 * (handled by status) and for "OPNibWithViewAwake4" (handled by handleNibWithViewAwake). Each
 * "OPNibWithViewAwake4" notification makes it build a login URL from the stored account and
 * company IDs and post that URL in a "JavaSaysLoadPage" notification. So awakeFromNib must run
 * before any page request can happen, and finalize unregisters through BJDNC.
 */
package com.bj5.ib.acct;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSGregorianDate;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.core.BJConfig;
import com.bj5.core.BJDNC;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;

import java.net.MalformedURLException;
import java.net.URL;

public class BJAcct_TabViewCntrl extends NSObject
{
    private static final long serialVersionUID = 1L;
    private final static boolean DEVMODE = false;
    private final static int DEV_URL_PORT = 63169;

    public NSButton ibOtltBtnLoad;

	/**
	 * Registers both observers with a null object, so notifications of these names are delivered
	 * whoever posts them.
	 */
	public void awakeFromNib()
	{
		NSSelector selector = new NSSelector("status", new Class[]{NSNotification.class});
		NSNotificationCenter center = NSNotificationCenter.defaultCenter();
		center.addObserver( this, selector, "ObjCSaysLoadStatus", null);

		this.addNotifyObservers();
	}

	public void ibActnLoadPage(Object sender)
	{
	}

    /** Load local web page to allow development to go on with no Internet.
     */
    private void loadTestPage() {
        try {
            // NSWorkspace opens the URL in the system's default handler for it, not inside this
            // tab.
            URL lvUrl = new URL("http://localhost/");

			if (NSWorkspace.sharedWorkspace().openURL(lvUrl)) {
            }
		} catch (MalformedURLException e) {
            e.printStackTrace();
        }
	}

    /** Receives the load status notifications posted from the Objective-C side.
     */
	public void status(NSNotification notification)
	{
	}

	/**
	 * The URL is the fixed domain, then the WebObjects path, then the two IDs as query parameters;
	 * for example, with the default app name, account 12 and company 3, it ends
	 * "/cgi-bin/WebObjects/MyBackJack.woa/wa/DirectActionClientSwManage/compLogin?acctId=12&compId=3".
	 */
	private void loadDefaultPage()
	{
		String lvProtocolAndDomain = "https://clientaccess.example";
		// A "woaMyBackJack" config value replaces only the application segment of the path.
		String woAppName = BJConfig.getString("woaMyBackJack", "MyBackJack.woa");

		BJdbPrefs lvPrefs = BJSettingsDB.sharedPrefs();
		StringBuffer cgiCall = new StringBuffer();

		cgiCall.append(lvProtocolAndDomain);
		cgiCall.append("/cgi-bin/WebObjects/");
		cgiCall.append(woAppName);
		cgiCall.append("/wa/DirectActionClientSwManage/compLogin?");
		cgiCall.append("acctId=");
			cgiCall.append(lvPrefs.getAccAcctID());
		cgiCall.append("&compId=");
			cgiCall.append(lvPrefs.getAccCompID());

		BJLogger.addTrace("manage.user", "url: " + cgiCall);

		// The URL travels in userInfo under the key "URL", with this controller as sender, a fixed
		// Number of 10000 and the current date.
		NSMutableDictionary userInfo = new NSMutableDictionary();
		userInfo.setObjectForKey( new Integer(10000), "Number");
		userInfo.setObjectForKey( new NSGregorianDate(), "Date");
		userInfo.setObjectForKey( cgiCall.toString(), "URL");
		NSNotificationCenter.defaultCenter().postNotification(
	            new NSNotification("JavaSaysLoadPage", this, userInfo) );
	}

	/**
	 * Unregisters through BJDNC before the superclass finalization runs.
	 */
	protected void finalize() throws Throwable
	{
		this.removeNotifyObserver();
		super.finalize();
	}

	private void addNotifyObservers()
	{
		NSSelector lvHndlrSelector = null;
		lvHndlrSelector = new NSSelector("handleNibWithViewAwake", new Class[]{NSNotification.class});
		NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "OPNibWithViewAwake4", null);
	}

	private void removeNotifyObserver()
	{
		BJDNC.removeObserver(this);
	}

	/**
	 * Each matching notification posts a new load request; any other name is logged and dropped
	 * without loading.
	 */
	public void handleNibWithViewAwake(NSNotification pNotification)
	{
		String lvNtfyName = pNotification.name();

		// Make sure the notification I get is OPNibWithViewAwake4
		if (!lvNtfyName.equals("OPNibWithViewAwake4")) {
			// Just a safety check, any other notification is ignored
			NSSystem.log("BJAcct_TabViewCntrl.handleNibWithViewAwake() received non OPNibWithViewAwake notification: " + lvNtfyName);
			return;
		}
		this.loadDefaultPage();
	}
}
