/*
 * Once loaded from a nib, registers on the default notification center for notifications named
 * "GetSizes". Each such notification is passed to a scan controller, which is created on first
 * use.
 */
package com.obvenex.core.engine;

import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.obvenex.core.engine.diskscan.OPScanController;

public class OPLongRunningTask {
  
  private static final boolean DEVMODE = false;
  public NSTextField ivSomeOutletNSTextField;
  OPScanController ivScanCntrl;
  
  public void awakeFromNib()
  {
    // Registration happens at nib load, so notifications posted before awakeFromNib are not
    // received.
    addNotifyObserver();
  }
  
  public void doSomething(Object sender)
  {
    ivSomeOutletNSTextField.setStringValue("Message from doSomething method.");
    
  }
  
  public boolean addNotifyObserver()
  {
    System.out.println("OPLongRunningTask.addNotifyObserver()");
      NSSelector statusSelector =
            new NSSelector("handleNotifies", new Class[] { NSNotification.class });
      // The selector must match handleNotifies's name and single NSNotification parameter, or
      // delivery cannot find the method.
      NSNotificationCenter.defaultCenter().addObserver(this, statusSelector, "GetSizes", null);
      return true;
  }
  
  public void removeNotifyObserver()
  {
    System.out.println("OPLongRunningTask.removeNotifyObserver()");
    // Removes this object from every notification it observes on the default center.
    NSNotificationCenter.defaultCenter().removeObserver(this); 
  }
  
  public void handleNotifies(NSNotification pNotification)
  {
    System.out.println("OPLongRunningTask.handleNotifies().  " +
      " ------ you should at least check to make sure this" +
      " is the correct type of notification!");
    // The controller is created on the first notification and reused for all later ones.
    if( ivScanCntrl == null)
      ivScanCntrl = new OPScanController();
    ivScanCntrl.addScanFromNotification( pNotification );
    System.out.println("OPLongRunningTask. RETURNING TO ObjC");
  }

  @Override
  protected void finalize() throws Throwable
  {
    System.out.println("OPLongRunningTask.finalize()");
    super.finalize();
  }  
  
}
