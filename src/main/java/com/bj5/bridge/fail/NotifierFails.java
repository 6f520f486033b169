package com.bj5.bridge.fail;

import com.bj5.bridge.Notice;
import com.bj5.bridge.Notifier;

/**
  * Failing implementation of Notifier interface.
  *
  */
public
class NotifierFails
implements Notifier
{

//============================================================
// MARK: - NotifierFails API - COERCION & CONSTRAINTS
//============================================================

/** Answers the per-user instance ID, for making
  * notification puid parameters unique across several users
  * who are simultaneously logged in to our application.
  */
public int puid ()
  {
  // Throws Failure because no per-user id exists here. Every Notifier member below does the same,
  // so posting or observing fails loudly instead of dropping notices.
  throw new Failure("Unimplemented puid()");
  }//puid

/** Inspect the specified object, which should be a Notice,
  * and print out a representation of it, if the appropriate trace target
  * is enabled.
  */
public void traceReceived (
  Object pItem)
  {
  throw new Failure("Unimplemented traceReceived()");
  }//traceReceived

/** Answers the Notice instance that we will post (or queue), if the specified
  * pItem object starts out being one.
  */
public Notice noticeForObject (
  Object pItem)
  {
  throw new Failure("Unimplemented noticeForObject()");
  }//noticeForObject


//============================================================
// MARK: - Notifier Delegate
//============================================================

public void postWithPuidAndExtras (
  String pName, String pObject, Object pExtraValue, String pExtraKey)
  {
  throw new Failure("Unimplemented postWithPuidAndExtras()");
  }//postWithPuidAndExtras

public void addObserverWithPuid (
  Object pTarget, String pMethod, String pName, String pObject)
  {
  throw new Failure("Unimplemented addObserverWithPuid()");
  }//addObserverWithPuid

public void removeObserver (
  Object pTarget)
  {
  // Even removal throws, so cleanup code that unregisters observers cannot run against this
  // binding.
  throw new Failure("Unimplemented removeObserver()");
  }//removeObserver



}//class NotifierFails
