/*
 * Binds one target object, and a method found by label, to a qualifying name and object taken from
 * a notice. canDeliver() checks a posted notice against those qualifiers, and deliver() then
 * invokes the method reflectively with the notice as its only argument.
 */
package com.bj5.bridge.basic;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Notice;
import com.bj5.bridge.NotifierUtil;
import com.bj5.core.BJLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class PostSender {
  
  private Object target;
  private String methodName;
  
  private Method method;
  
  private String qualifyingName;
  private Object qualifyingObject;
  

  public PostSender(Object pTarget, String pLabel, Notice pNotice) {
    super();
    
    target = pTarget;
    methodName = pLabel;
    
    qualifyingName = pNotice.name();
    qualifyingObject = pNotice.object();
    
    List<Method> lpMethodList = NotifierUtil.listOfTargetableMethods(pTarget,pLabel);
    method = NotifierUtil.getBestTargetableMethod(lpMethodList);
    
    // An Error ends construction when no suitable method is found, so every PostSender that exists
    // has a non-null method.
    if(method==null)
      throw new Error(""
        +"Can't post notices to methodName: "+pLabel+""
        +" of target: "+pTarget
      );
    
  } // ctor

  
  public String toString() {
    return "target: "+target+", method: "+method;
  }
  
  public Object target() { return target; }
  
  
  // a null qualifying name or object matches anything
  public boolean canDeliver(Notice pNotice) {
    
    if(pNotice==null) return false;
    
    // Matching uses equals(); for example, a qualifier named X with a null object accepts any
    // notice named X, whatever its object.
    if((qualifyingName!=null)
        && !qualifyingName.equals(pNotice.name()))
          return false;
    
    if((qualifyingObject!=null)
        && !qualifyingObject.equals(pNotice.object()))
          return false;
  
    return true; // pass all tests
  }
  
  
  public void deliver(Notice pNotice) throws Exception {
  
    if(target==null || method==null)
      throw new InvocationTargetException(null,"Can't deliver to null target or method.");
    
    // dump what's delivered and to where
    if(BJLogger.willTrace("postSender.deliver")){
        BJLogger.addTrace("postSender.deliver","   "+pNotice);
        BJLogger.addTrace("postSender.deliver"," target: "+target);
        BJLogger.addTrace("postSender.deliver"," method: "+method);
    }
    
    
    // An exception thrown by the target method arrives wrapped in InvocationTargetException, for
    // the caller to catch.
    method.invoke(target,new Object[]{pNotice});
  }

  
  protected void log(String pText) { CoreBridge.log(pText); }
  
} // end PostSender
