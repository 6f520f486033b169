/*
 * Builds Notice values and hands them to a Poster that the subclass supplies through newPoster().
 * Posting builds a notice stamped with this instance's puid and passes it to poster.deliver().
 * Adding an observer builds a qualifier notice without puid extras and registers the observer's
 * method against it. Removing an observer asks the poster to drop that observer's registrations.
 * Whether delivery is immediate or queued depends only on which Poster newPoster() returns.
 */
package com.bj5.bridge.basic;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.EnvUtil;
import com.bj5.bridge.Notice;
import com.bj5.bridge.Notifier;
import com.bj5.bridge.NotifierUtil;
import com.bj5.bridge.Verbose;
import com.bj5.core.BJLogger;

import ixmeza.posixy.Proc;

public abstract class BaseNotifier extends Verbose implements Notifier {
  
  protected Poster poster;
  private int puid;
  
  
  /** Initialize with a verbosity flag. */
  
  protected BaseNotifier(boolean pVerbose) {
    super(pVerbose);
    
    // Read once here; makeNotice passes it to NotifierUtil.buildNotice for every notice it builds.
    puid = Proc.getpid();
    
    // newPoster() runs from this constructor, before any subclass field initializer or constructor
    // body, so an override can rely only on state set by super(pVerbose).
    poster = newPoster();
  }
  
  protected abstract Poster newPoster();
  
  
  
  public int puid() { return puid; }
  
  
  
  /** If the prop/level "DNC.received" is set, then write a trace line for
   *  this pObject.  It should be a Notice, since that's all we send. (See
   *  noticeForObject().)
   */
  public void traceReceived(Object pObject) {
    if(pObject==null) return;
    if(!BJLogger.willTrace("DNC.received")) return;
    
    if(pObject instanceof Notice) // better be
      BJLogger.addTrace("DNC.received","Notice: "+pObject);
    else
      CoreBridge.log(" ## traceReceived(): Unexpected: "+pObject.getClass()+" -- "+pObject);
  }
  
  
  public Notice noticeForObject(Object pObject) {
    if(pObject instanceof Notice)
      return (Notice)pObject;
    
    if(pObject!=null) // not right, unless null
      CoreBridge.log(" ## noticeForObject(): Unexpected instance of "+pObject.getClass()+" -- "+pObject);
      
    return null;
  }
  
  
  protected Notice makeNotice(String pName, String pObjectWithoutPuid, Object pPuidObject, String pPuidKey) {
    return NotifierUtil.buildNotice(pName,pObjectWithoutPuid,pPuidObject,pPuidKey,puid()); 
  }
  
  
  public void postWithPuidAndExtras(String pName, String pObjectWithoutPuid, Object pPuidObject, String pPuidKey) {
    Notice notice = makeNotice(pName,pObjectWithoutPuid,pPuidObject,pPuidKey);
  
    log(""
      +"  == postWithPuidAndExtras:"
      +"\n   Notice: "+notice
    );
    
    poster.deliver(notice);
  }
  
  
  public void addObserverWithPuid(Object pObserver, String pReceiverForm,
          String pName, String pObjectWithoutPuid) {
    
    log(""
      +"  == addObserverWithPuid: " + EnvUtil.identify(pObserver)
      +"\n  -- method: " + pReceiverForm
      +" .. name: " + pName
      +", object: " + pObjectWithoutPuid
      +NotifierUtil.targetableMethods(pObserver,pReceiverForm)
    );
    
    // With a null puid object and key, the qualifier is built from name and object alone;
    // PostSender copies that name and object as its match criteria.
    Notice qualifier = makeNotice(pName, pObjectWithoutPuid, null, null);
    
    poster.addTargetForNotice(pObserver, pReceiverForm, qualifier);
  }
  
  public void removeObserver(Object pObserver) {
  
    log(""
      +"  == removeObserver: " + EnvUtil.identify(pObserver)
    );
    
    poster.removeTarget(pObserver);
  }
  
} // BaseNotifier
