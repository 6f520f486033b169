/*
 * Manages the main window's tab view, loading each tab's content lazily from its own nib.
 * awakeFromNib removes the tabs hidden by config, then reopens the tab saved in user defaults.
 * openTabByIdentifier creates a tab's view holder the first time that tab is opened and loads its
 * nib into the tab item. It then announces the view with a per-tab notification that carries the
 * window. Selection callbacks route the user's choice through the same method and, once
 * awakeFromNib has finished, save the tab's numeric identifier. Menu requests from the main
 * controller and the Start action also reach openTabByIdentifier.
 */
package com.obvenex.ui;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTabView;
import com.apple.cocoa.application.NSTabViewItem;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

public class OPwinMainTabViewDelegate extends NSObject 
{
	private static final long serialVersionUID = 1L;
	
	private static final boolean DEVMODE = false;
	
	/**
	 * These ids match the value saved under OP_LastTabView and the numeric string identifiers
	 * parsed in the selection callbacks.
	 */
	public static final int TAB_BACKUP= 1;
	public static final int TAB_RECOVER = 2;
	public static final int TAB_SHARE = 3;
	public static final int TAB_ACCOUNT = 4;
	public static final int TAB_TEST = 5;
	
	//***
	//*** awakeFromNib
	//***
	
	private boolean ivAwakeFromNibDidFinish;
	
	// nib outlets
	public NSTabView ivMainTabView;
	public NSTabViewItem ivTabItemBackup;
	public NSTabViewItem ivTabItemRecover;
	public NSTabViewItem ivTabItemSharing;
	public NSTabViewItem ivTabItemAccount;
	public NSTabViewItem ivTabItemTest;

	// nib view objects
	private OPNibWithView ivNibViewBackup;
	private OPNibWithView ivNibViewRecover;
	private OPNibWithView ivNibViewSharing;
	private OPNibWithView ivNibViewAccount;
	private OPNibWithView ivNibViewTest;

	
	public void awakeFromNib()
	{
		// remove tabs, custom/partner UI
		String lvTabsHiddenString = BJConfig.getString("ui.tabs.hidden", "");
		boolean isHidden = BJConfig.getBoolean("custom.ui");
		
		// Account is removed when custom.ui is set or ui.tabs.hidden contains 'A'. Sharing and
		// Test are removed unconditionally.
		if((isHidden == true) || (lvTabsHiddenString.indexOf('A') >= 0))
		{
			
			this.ivMainTabView.removeTabViewItem(this.ivTabItemAccount);
		}
		
		this.ivMainTabView.removeTabViewItem(this.ivTabItemSharing);

		this.ivMainTabView.removeTabViewItem(this.ivTabItemTest);
		
		
		// restore last tab view open
		int lvLastTab = NSUserDefaults.standardUserDefaults().integerForKey("OP_LastTabView");
		
		// fall back to the backup tab (Account, or unknown)
		if(lvLastTab <= TAB_BACKUP)
		{
			// Values of 1 or less, including the 0 returned for a missing key, reopen Backup, and
			// so does Account.
			lvLastTab = TAB_BACKUP;
		}
		else if(lvLastTab == TAB_ACCOUNT)
		{
			lvLastTab = TAB_BACKUP;
		}
		
		// false selects the tab and brings the window to the front, because nothing has been
		// selected by the user yet.
		this.openTabByIdentifier(lvLastTab, false);
		
		// set the flag (to avoid overwriting the saved last tab)
		this.ivAwakeFromNibDidFinish = true;
	}
	
	
	//*** 
	//*** UI Helpers
	//***
	
	private void openTabByIdentifier(int pTabId, boolean pSelectedByUser)
	{
		OPNibWithView lvNibView = null;
		String lvNibName = null;
		NSTabViewItem lvTabItem = null;
		String lvWindowTitleSffx = null;
		// Each case clears this only when it creates the holder. An id outside 1–5 leaves every
		// local null and skips loading.
		boolean lvAlreadyLoded = true;
		
		switch(pTabId)
		{
			case TAB_BACKUP:
				if(this.ivNibViewBackup == null)
				{
					this.ivNibViewBackup = new OPNibWithView();
					lvAlreadyLoded = false;
				}
					
				lvNibView = this.ivNibViewBackup;
				lvNibName = "ViewMainBackup";
				lvTabItem = this.ivTabItemBackup;
				lvWindowTitleSffx = "Back Up";
				
				break;
			
			case TAB_RECOVER:
				if(this.ivNibViewRecover == null)
				{
					this.ivNibViewRecover = new OPNibWithView();
					lvAlreadyLoded = false;
				}
					
				lvNibView = this.ivNibViewRecover;
				lvNibName = "ViewMainRecover";
				lvTabItem = this.ivTabItemRecover;
				lvWindowTitleSffx = "Restore";
				
				break;
			
			case TAB_SHARE:
				if(this.ivNibViewSharing == null)
				{
					this.ivNibViewSharing = new OPNibWithView();
					lvAlreadyLoded = false;
				}
					
				lvNibView = this.ivNibViewSharing;
				lvNibName = "ViewMainSharing";
				lvTabItem = this.ivTabItemSharing;
				lvWindowTitleSffx = "Sharing";
			
				break;
			
			case TAB_ACCOUNT:
				if(this.ivNibViewAccount == null)
				{
					this.ivNibViewAccount = new OPNibWithView();
					lvAlreadyLoded = false;
				}
					
				lvNibView = this.ivNibViewAccount;
				lvNibName = "ViewMainAccount";
				lvTabItem = this.ivTabItemAccount;
				lvWindowTitleSffx = "Account";
			
				break;
			
			case TAB_TEST:
				if(this.ivNibViewTest == null)
				{
					this.ivNibViewTest = new OPNibWithView();
					lvAlreadyLoded = false;
				}
					
				lvNibView = this.ivNibViewTest;
				lvNibName = "SimpleTestView";
				lvTabItem = this.ivTabItemTest;
				lvWindowTitleSffx = "Test";
			
				break;
		}
		
		if(lvAlreadyLoded == false)
		{
			lvNibName = BJConfig.getConfigName(lvNibName);
			// Runs once per tab, because the holder is created only while its field is null.
			this.loadViewFromNib(lvNibView, lvNibName, lvTabItem, pTabId);
		}
		
		// A user's selection is already under way in the tab view, so only programmatic opens
		// select the item and bring the window forward.
		if(pSelectedByUser == false)
		{
			// reveal
			this.ivMainTabView.selectTabViewItem(lvTabItem);
			this.ivMainTabView.window().makeKeyAndOrderFront(this);
		}
		
		
		// window sub-title
		if(lvWindowTitleSffx == null)
		{
			this.ivMainTabView.window().setTitle(BJConstants.appName());
		}
		else
		{
			this.ivMainTabView.window().setTitle(BJConstants.appName() + " - " + lvWindowTitleSffx);
		}
		
	}
	
	private void loadViewFromNib(OPNibWithView pNibView, String pNibName, NSTabViewItem pTabItem, int pTabId)
	{
		// On failure the holder stays assigned, so later opens of this tab never retry the load.
		if(NSApplication.loadNibNamed(pNibName, pNibView) == false)
		{
			NSSystem.log("OPwinMainTabViewDelegate.openSpecifiedTab() failed to load external nib: " + pNibName);
		}
		else
		{
			BJLogger.addTrace("nib.tabs", "SUCCEEDED in loading external nib: " + pNibName);
			
			if(pTabItem != null)
			{
				// the top level nib view held here
				NSView lvViewInNib = pNibView.getMainViewOfNib();
				
				// set loaded view (from nib) into empty tab)
				lvViewInNib.setFrame(pTabItem.view().bounds());
				pTabItem.setView(lvViewInNib);
				// resize subviews along with the tab view
				pTabItem.view().setAutoresizesSubviews(true);		
				
				// Part 2, fire awake note with window obj
				
				NSMutableDictionary lvUserInfo = new NSMutableDictionary();
				lvUserInfo.setObjectForKey(pTabItem.view().window(), "windowObject");
	
				// The name carries the tab id, for example OPNibWithViewAwake2 for Restore. The
				// window is under the windowObject key.
				NSNotificationCenter.defaultCenter().postNotification("OPNibWithViewAwake" + pTabId, this, lvUserInfo);
			}
		}
	}
	
	//***
	//*** NSTabViewDelegate
	//***
	
	public void tabViewDidChangeNumberOfTabViewItems(NSTabView tabView)
	{
		
	}

	public void tabViewDidSelectTabViewItem(NSTabView tabView, NSTabViewItem tabViewItem)
	{
		// only register once delegate fully...dealt with awakeFromNib
		if(this.ivAwakeFromNibDidFinish)
		{
			// Skipped during awakeFromNib so the restoring selection doesn't rewrite the saved
			// tab. A non-numeric identifier throws and is ignored.
			try
			{
				Integer lvIdAsInteger = null;
				// try-catched cased if selected non-numeric string
				lvIdAsInteger = Integer.valueOf((String) tabViewItem.identifier());
				
				NSUserDefaults.standardUserDefaults().setIntegerForKey(lvIdAsInteger, "OP_LastTabView");
			}
			catch(Exception e)
			{
				// swallow, not important
			}
		}
	}

	public boolean tabViewShouldSelectTabViewItem(NSTabView tabView, NSTabViewItem tabViewItem)
	{
		// true, unless want to disallow selection
		return true;
	}
	
	public void tabViewWillSelectTabViewItem(NSTabView sender, NSTabViewItem tabViewItem)
	{
		try
		{
			Integer lvIdAsInteger = null;
			
			// try-catched cased if selected non-numeric string
			lvIdAsInteger = Integer.valueOf((String) tabViewItem.identifier());
			
			// true loads the view if needed without reselecting the tab.
			this.openTabByIdentifier(lvIdAsInteger.intValue(), true);
		}
		catch(Exception e)
		{
			// swallow
		}
		
	}
	
	
	
	
	
	//***
	//*** Application UI Methods
	//***
	
	public void pshStart(Object sender)
	{	
		// Relies on the backup view holder, so the Backup tab is opened first if it never was.
		if(this.ivNibViewBackup == null)
		{
			// Creates the holder (and loads its nib) so the next line has an object, even if
			// Backup was never opened.
			this.openTabByIdentifier(TAB_BACKUP, false);
		}
		this.ivNibViewBackup.mainStartButtonPushed();
		
		// Posted after the backup view has handled the press, with no user info.
		NSNotificationCenter.defaultCenter().postNotification(new NSNotification("mainPushStart", this, null));
	}
	
	public void pshStop(Object sender)
	{
	}
	
	public void pshPause(Object sender)
	{
	}

	// - menu wiring -----
	
	// called from OPwinMainController.menuRequestForTab
	public void revealTabFromMenuRequest(int tabType)
	{
		// Same path as the launch restore: load if needed, select the tab, bring the window to the
		// front.
		this.openTabByIdentifier(tabType, false);
	}
	
	
}
