package com.bj5.bridge.stub;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.EnvUtil;
import com.bj5.bridge.Notice;
import com.bj5.bridge.Notifier;
import com.bj5.bridge.NotifierUtil;
import com.bj5.bridge.Verbose;
import com.bj5.core.BJLogger;

/**
  * NotifierStub is a Notifier that builds Notices and logs them,
  * and logs observer registrations, without delivering anything.
  *
  */
public
class NotifierStub
extends Verbose
implements Notifier
{
 
/** The instance puid identifies this JVM instance of the Application.
  * It is derived from the current time in milliseconds when the instance
  * is created.
  */
private int  puid = 0x7FFFFFFF & (int)System.currentTimeMillis();

public NotifierStub ()
	{
	// Verbosity comes from the system property verbose.notifier, which Boolean.getBoolean reads as
	// true only for the text true, ignoring case.
	this( Boolean.getBoolean("verbose.notifier") );
	}//NotifierStub

public NotifierStub (
	boolean pVerbose)
	{
	super(pVerbose);
	}//NotifierStub

//============================================================
// MARK: - NotifierStub API - COERCION & CONSTRAINTS
//============================================================

/** puid() answers the per-user instance ID, for making
  * notification puid parameters unique across several users
  * who are simultaneously logged in to our application.
  */
public int puid () { return puid; }//puid

     
/** Inspect the specified object, which should be a Notice,
  * and print out a representation of it, if the appropriate trace target
  * is enabled.
  */
public void traceReceived (Object pItem)
	{
	if (pItem == null)
		return;
	// Nothing is printed, Notice or not, unless the DNC.received trace target is on. Null items
	// are ignored before that test.
	if (! BJLogger.willTrace("DNC.received") )
		return;
	
	 if (pItem instanceof Notice) {
		BJLogger.addTrace( "DNC.received", "Notice: "+ pItem );
		}
	else {
		CoreBridge.log (" ## traceReceived(): Unexpected type: "+ pItem.getClass() +" -- "+ pItem);
		}
	}//traceReceived

     
public Notice noticeForObject (Object pItem)
	{
	if ( pItem instanceof Notice )
		return (Notice) pItem;
	 
	// Anything that is not a Notice answers null, and non-null strays are also logged.
	if (pItem != null)
		CoreBridge.log (" ## noticeForObject(): instance of "+ pItem.getClass() +" -- "+ pItem ); 
	return null;
	}//noticeForObject

private Notice makeNotice (
	String pName, String pObjectNoPuid, Object pExtra, String pKind )
	{
	// Every Notice carries this instance's puid. The field masks the truncated millisecond clock
	// with 0x7FFFFFFF, so the puid is never negative.
	return NotifierUtil.buildNotice( pName, pObjectNoPuid, pExtra, pKind, puid() );
	}//makeNotice

     
//------------------------------------------------------------
// -- Notifier Delegate
//------------------------------------------------------------
// MARK: Notifier Delegate
//------------------------------------------------------------
public void postWithPuidAndExtras (
	String pName, String pObjectNoPuid, Object pExtra, String pKind)
	{
	final Notice  notice = makeNotice( pName, pObjectNoPuid, pExtra, pKind );
	// Builds the Notice only to log it; nothing is delivered to observers.
	log("  == postWithPuidAndExtras:"+ "\n   Notice: "+ notice);
	}//postWithPuidAndExtras

public void addObserverWithPuid (
	Object pTarget, String pMethod, String pName, String pObjectNoPuid)
  	{
  	log("  == addObserverWithPuid: "+ EnvUtil.identify(pTarget)
  		+ "\n  -- method: "+ pMethod
  		+ " .. name: "+ pName +", object: "+ pObjectNoPuid
  		+ NotifierUtil.targetableMethods( pTarget, pMethod ));
  	}//addObserverWithPuid

public void removeObserver (Object pTarget)
	{
	log("  == removeObserver: "+ EnvUtil.identify(pTarget));
	}//removeObserver


}//class NotifierStub
