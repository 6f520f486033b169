/*
 * Wraps the default NSDistributedNotificationCenter so the rest of the program can post and
 * observe notifications through the Notifier interface. Posting and observer registration both
 * append this process's pid to the object string, so an observer only matches posts whose object
 * carries the same pid suffix. Outgoing extras become an NSDictionary userInfo. Incoming
 * NSNotifications are turned back into Notice objects according to how many userInfo entries they
 * carry. In both directions, map entries are copied only when their values are Strings or Numbers.
 */
package com.bj5.bridge.cj;

import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSDistributedNotificationCenter;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.bridge.Notifier;
import com.bj5.bridge.NotifierUtil;
import com.bj5.core.BJLogger;

import ixmeza.posixy.Proc;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BJXNotifier implements Notifier
{

// Suspension behavior: deliver immediately
private static final int
    DELIVER_IMMEDIATELY  =  4;

/**
 * Looks up the shared center again on each call instead of caching it.
 */
private static NSDistributedNotificationCenter
dnc()
	{return (NSDistributedNotificationCenter) NSDistributedNotificationCenter.defaultCenter();}


//---------------------------------------------------------
private static void
dncPost
	(
	String notificationName,
	String object,
	NSDictionary userInfo
	)
	{
	// False leaves delivery timing to each observer's own suspension behavior.
	final boolean deliverImm = false;
	BJLogger.addTrace("DNC.post",
			"name: " + notificationName + ", object: " + object + ", userInfo: " + userInfo);
	dnc().postNotification(notificationName, object, userInfo, deliverImm);
	}


//---------------------------------------------------------
private static void
addObserver
	(
	Object target,
	String targetMethodName,
	String notificationName,
	String object,
	int suspensionBehavior
	)
	{
	BJLogger.addTrace("DNC.add", " name: " + notificationName + ", object: " + object + ", method: " + targetMethodName);
	// The selector declares one NSNotification argument, so the target method must take exactly
	// that one parameter.
	NSSelector selector = selectorForTarget(target,targetMethodName);
	dnc().addObserver(target, selector, notificationName, object, suspensionBehavior);
	}

/**
 * Both flags are off; when set, they only add diagnostic logging about how the selector resolves
 * on the target.
 */
private static boolean verbose1 = false;
private static boolean verbose2 = false;
private static Class[] targetArgTypes = new Class[] {NSNotification.class};
private static NSSelector selectorForTarget(Object target, String targetMethodName) {
	NSSelector selector = new NSSelector(targetMethodName, targetArgTypes);
	if (verbose1) {
		try {
			// If the target lacks the method, the exception is logged and the selector is still
			// returned.
			Method m = selector.methodOnObject(target);
			CoreBridge.log(" === addObserver: methodOnObject for: " + targetMethodName + "\n   " + m);
		} catch (Exception e) {
			CoreBridge.log(" === addObserver: methodOnObject FAILED: " + targetMethodName + "\n   " + e);
		}
	}
	if (verbose2) {
		CoreBridge.log(" === NotifierUtil.targetableMethods: " + NotifierUtil.targetableMethods(target, targetMethodName));
	}
	return selector;
}

/**
 * Read once per instance; every appended suffix uses this same value.
 */
private int puid = Proc.getpid();
public int puid()
	{return puid;}


//---------------------------------------------------------
private String appendPid
	(
	String objectWithoutPid
	)
	{
	// A null object is passed on unchanged rather than becoming "null" plus the pid, so an
	// observer registered with it has no sender filter.
	if ( objectWithoutPid == null )
		return null;
	// Example: "backup" with pid 1234 gives "backup1234".
	return objectWithoutPid + puid();
	}



// These methods apply the Notifier interface...

//---------------------------------------------------------
// only for specified debugging
public void traceReceived
	(
	Object obj
	)
	{
	if (obj == null) return;
	// Returns before any strings are built when this trace category is off.
	if (!BJLogger.willTrace("DNC.received"))
		return;
	if (obj instanceof Notice) {
		Notice notice = (Notice)obj;
		BJLogger.addTrace("DNC.received", "Notice: " + notice);
	}
	else if (obj instanceof NSNotification) {
		NSNotification note = (NSNotification)obj;
		BJLogger.addTrace("DNC.received", "name: " + note.name() + ", object: " + note.object());
		Object userInfo = note.userInfo();
		if (userInfo != null)
			BJLogger.addTrace("DNC.received", "userInfo: " + userInfo);
	}
	else
		BJLogger.addTrace("DNC.received", "Unknown type: " + obj);
	}

//---------------------------------------------------------
public Notice noticeForObject
	(
	Object obj
	)
	{
	// Stays null for null input and for unrecognised types.
	Notice result = null;
	if (obj instanceof Notice) {
		result = (Notice)obj;
	}
	else if (obj instanceof NSNotification) {
		NSNotification note = (NSNotification)obj;
		NSDictionary userInfo = note.userInfo();
		// No entries gives a name-and-object Notice, one entry a single key/value Notice, and more
		// entries a copied map.
		if (userInfo == null)
			result = new Notice(note.name(), note.object());
		else if (userInfo.count() == 0)
			result = new Notice(note.name(), note.object());
		else if (userInfo.count() == 1) {
			String key = firstKey(userInfo);
			Object value = userInfo.objectForKey(key);
			result = new Notice(note.name(), note.object(), key, value);
		}
		else
			result = new Notice(note.name(), note.object(), mapFromDict(userInfo));
	}
	else if (obj != null) {
		CoreBridge.log(" ## BJXNotifier.noticeForObject(): instance of " + obj.getClass() + " -- " + obj);
	}
	return result;
	}

private String firstKey(NSDictionary dict) {
	String result = null;
	try {
		// Any failure, such as an empty enumeration, is swallowed and leaves the result null.
		result = dict.keyEnumerator().nextElement().toString();
	} catch (Exception e) {
		;/*done*/
	}
	return result;
	}

private Map<String,?> mapFromDict(NSDictionary dict) {
	Map<String,Object> result = new HashMap<String,Object>();
	Enumeration<?> e = dict.keyEnumerator();
	while(e.hasMoreElements()) {
		String key = e.nextElement().toString();
		Object value = dict.objectForKey(key);
		// Other value types are logged and dropped, so the map can hold fewer entries than the
		// dictionary; for example {a="x", b=5, c=<array>} yields {a="x", b=5}.
		if ((value instanceof String) || (value instanceof Number)) {
			result.put(key, value);
		}
		else {
			CoreBridge.log("BJXNotifier can't copy value for key: " + key + ", type: " + value.getClass().getName() + ", value: " + value);
		}
	}
	return result;
	}

//---------------------------------------------------------
public void postWithPuidAndExtras
	(
	String notificationName,
	String objectWithoutPuid,
	Object extraValue,
	String extraKey
	)
	{
	// May be null, in which case the post carries no userInfo.
	NSDictionary userInfo = userInfoForExtras(extraValue, extraKey);
	dncPost(notificationName, appendPid(objectWithoutPuid), userInfo);
	}

//---------------------------------------------------------
private NSDictionary userInfoForExtras(Object extraValue, String extraKey) {
	NSDictionary result = null;
	if ((extraValue == null) || (extraKey == null))
		;  // leave null to indicate no extras
	else if ((extraKey.length() == 0) && (extraValue instanceof Map)) {
		Map<?,?> userInfo = (Map)extraValue;
		NSMutableDictionary mutableUserInfo = new NSMutableDictionary();
		Iterator<?> i = userInfo.keySet().iterator();
		while(i.hasNext()) {
			// The key is stored as-is without conversion to a String.
			Object key = i.next();	// always a String?
			Object value = userInfo.get(key);
			// Null values are skipped; non-String, non-Number values are logged and skipped, so
			// only Strings and Numbers reach the dictionary.
			if (value == null)
				;  // silently omit null values
			else if ((value instanceof String) || (value instanceof Number)) {
				mutableUserInfo.setObjectForKey(value, key);
			}
			else {
				CoreBridge.log("BJXNotifier omitted key: " + key + ", type: " + value.getClass().getName() + ", value: " + value);
			}
		}
		result = mutableUserInfo;
	}
	else {
		// Otherwise the result is a one-entry dictionary; for example, value 12.0 with key
		// "nextBackupSecs" gives {nextBackupSecs=12.0}.
		result = new NSDictionary(extraValue, extraKey);
	}
	return result;
	}

//---------------------------------------------------------
public void removeObserver
	(
	Object target
	)
	{
	if (target != null) {
		BJLogger.addTrace("DNC.remove", " target: " + target.getClass().getName());
		// Removes every registration of this target, whatever notification name or object it was
		// registered for.
		dnc().removeObserver(target);
	}
	}

//---------------------------------------------------------
public void addObserverWithPuid
	(
	Object target,
	String targetMethodName,
	String notificationName,
	String objectWithoutPuid
	)
	{
	// 4 matches Cocoa's deliver-immediately suspension behavior, so these observers receive
	// notifications even while the app is suspended.
	addObserver(target, targetMethodName, notificationName, appendPid(objectWithoutPuid), DELIVER_IMMEDIATELY);
	}



}/* END class definition */
