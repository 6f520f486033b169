/*
 * Controller for a tab's content view loaded from a Cocoa nib. It acts as the window's delegate
 * and as an action-thread observer whose callbacks do nothing. The constructor registers a
 * default, and awakeFromNib strips the two boxes' titles and borders and subscribes to two
 * notifications; the "OPNibWithViewAwake1" notification triggers the backup-set controller's
 * prepareForDisplay. Closing the window asks that controller first, and the window frame is saved
 * under ivNibName.
 */
package com.veldero.ib.bu;

import com.apple.cocoa.application.NSBox;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.sess.cnfg.BJCnfgActionThrdObserver;

public class BJBU_TabViewCntrl extends NSObject implements BJCnfgActionThrdObserver {

   private static final long     serialVersionUID    = 1L;
   private static final boolean DEVMODE = false;
   protected NSView              ibTabContentView;

   private BJTblCntrlSets        ibBkupSetController;
   private NSBox                 ibBoxItemSub, ibBoxGlbFltrSub;
   private BJTblCntrlItems       ibDataSourceItems;
   private BJTblCntrlGlbFltrs    ibDataSourceGlbFltrs;

   private String                ivNibName           = null;

   /**
    * Creates a new instance of BJBU_TabViewCntrl
    */
   public BJBU_TabViewCntrl() {
      // register defaults
      final NSUserDefaults lvDefaults = NSUserDefaults.standardUserDefaults();
      // Registered defaults apply only when the user defaults hold no value of their own for this
      // key.
      final NSDictionary lvGlbFltrBoxDefault = new NSDictionary("YES", "CnfgBuGlbFltrClpsd");
      lvDefaults.registerDefaults(lvGlbFltrBoxDefault);
   }

   public void awakeFromNib() {

      // Nib loading connects the outlets before awakeFromNib runs, so the boxes can be used here.
      ibBoxItemSub.setTitlePosition(NSBox.NoTitle);
      ibBoxItemSub.setBorderType(NSBox.NoBorder);

      ibBoxGlbFltrSub.setTitlePosition(NSBox.NoTitle);
      ibBoxGlbFltrSub.setBorderType(NSBox.NoBorder);

      // watch for list box content changes
      NSNotificationCenter.defaultCenter().addObserver(this,
      new NSSelector("aTablesContentsDidChange", new Class[] { NSNotification.class }), "BJListBoxChanged", null);

      // Observers are registered here rather than in the constructor; finalize removes both with a
      // single removeObserver(this).
      addNotifyObservers();
   }

   public boolean prepareForDisplay() {
      return true;
   }

   public void aTablesContentsDidChange(NSNotification pNotification) {

   }

   public boolean windowShouldClose(NSNotification aNotification) {
      // The frame is saved only when the backup-set controller allows closing; a refusal keeps the
      // window open.
      if (ibBkupSetController.canWindowClose()) {
         saveToDefaults();
         return true;
      }
      return false;
   }

   public void windowDidMove(NSNotification aNotification) {
      saveToDefaults();
   }

   public void saveToDefaults() {
      // Nothing is saved while ivNibName is null, which is its initial value.
      if (ivNibName != null) {
         window().saveFrameUsingName(ivNibName);
      }
   }

   /*
    * ////// BEGIN BJCnfgActionThrdObserver Implementation //////
    */
   public synchronized void setActionThrdFinished(boolean pActionErrs, String pErrLog) {
      // nothing to do here
   }

   public void setupProgBar(boolean pIndeterminate, double pMaxValue) {
      // nothing to do here
   }

   public void progBarAnimation(boolean pAnimate) {
      // nothing to do here
   }

   public void setCount(double pCurCount) {
      // nothing to do here
   }

   public void setText(String pText) {
      // nothing to do here
   }

   /*
    * ////// END BJCnfgActionThrdObserver Implementation //////
    */
   // DELEGATE METHODS
   public void windowDidLoad() {
      // nothing to do here
   }

   public NSWindow window() {
      // The window comes from the content view, so it is null until that view sits in a window.
      return ibTabContentView.window();
   }

   protected void finalize() throws Throwable {
      // Removes this object from every notification it observes before it is collected.
      removeNotifyObserver();
      super.finalize();
   }

   private void addNotifyObservers() {
      NSSelector lvHndlrSelector = null;
      final Class[] lvParamClass = new Class[1];

      lvParamClass[0] = com.apple.cocoa.foundation.NSNotification.class;
      lvHndlrSelector = new NSSelector("handleNibWithViewAwake", lvParamClass);
      NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, // method to call
      "OPNibWithViewAwake1", null); // object to watch

   }

   private void removeNotifyObserver() {
      NSNotificationCenter.defaultCenter().removeObserver(this);
   }

   public void handleNibWithViewAwake(NSNotification pNotification) {
      final String lvNtfyName = pNotification.name();
      // Other notification names are logged and ignored.
      if (!lvNtfyName.equals("OPNibWithViewAwake1")) {
         NSSystem.log("BJBU_TabViewCntrl.handleNibWithViewAwake() received non OPNibWithViewAwake notification: "
         + lvNtfyName);
         return;
      }

      ibBkupSetController.prepareForDisplay();

   }

}
