/*
 * Static facade over the bridge's Notifier, which is fetched again from CoreBridge on every call,
 * so no notifier is cached here. Callers post notices with the process id attached, register
 * observers by selector name, look up the Notice for a sender, and remove observers, and each call
 * is forwarded unchanged.
 */
package com.bj5.core;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.bridge.Notifier;

import java.util.Map;

/*** Static wrappers around the bridge's Notifier. ***/
public class BJDNC {
	
	private static Notifier notifier() {
		return CoreBridge.bridge().getNotifier(); 
	}
	
/* - querying the Notifier forms of Notice -- (singleton interface) -- */
	
	public static int getPid() { 
		return notifier().puid();
	}
	
	public static Notice receivedNotice(Object pSender) {   /*** traceReceived() before noticeForObject() ***/
		final Notifier nu = notifier();
			nu.traceReceived(pSender);
		return nu.noticeForObject(pSender);
	}
	
	public static Notice asNotice(Object pSender) {          /*** no traceReceived this time ***/
		final Notifier nu = notifier();
		return nu.noticeForObject(pSender);
	}
	
	public static void received(Object pSender) {
			notifier().traceReceived(pSender);
	}
	
/* - posting wrappers -- (singleton interface) -- */
	
	public static void postWithPid(String pName, String pObject) {
		// The extras and prefix are both passed as null.
		notifier().postWithPuidAndExtras(pName,pObject,null,null);
	}
	
	public static void postWithPidAndExtras(String pName, String pObject, Object pExtras, String pPrefix) {
		notifier().postWithPuidAndExtras(pName,pObject,pExtras,pPrefix);
	}
	
    public static void postWithPidAndExtrasMap(String pName, String pObject, Map<String,?> pExtrasMap) {
		// The map goes in as the extras with an empty prefix, not the null that postWithPid
		// passes.
		notifier().postWithPuidAndExtras(pName,pObject,pExtrasMap,"");
	}
    
/* - adding observers -- (singleton interface) -- */

	public static void addNoticeHandler(Object pObserver, String pSelName, String pNtfcName, String pObject) {
		notifier().addObserverWithPuid(pObserver,pSelName,pNtfcName,pObject);
	}

/* - removals -- (singleton interface) -- */

	public static void removeObserver(Object pObserver) {
		notifier().removeObserver(pObserver);
	}

}
