package com.bj5.core;

import com.bj5.bridge.AutoUpdater;
import com.bj5.bridge.CoreBridge;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserVrsnCheckInfo;

/** Check for software updates and download and apply them. 
*/
public class UpdateHelper {
  
  /**
   * Each helper creates its own updater at construction.
   */
  protected AutoUpdater updater = CoreBridge.bridge().createAutoUpdater();


  /**
  Checks for a software update and, depending on whether it is required, whether admin authentication
  is needed, and whether the run is manual and the alerter interactive, asks the user, skips it,
  or downloads it and performs the update.
  
  @param shouldForce true for a manually requested check; combined with an interactive alerter it allows prompting.
  @param runBeforeExit Runnable passed on to the updater when performing the update.
    RETURNS NORMALLY iff no
    update is needed or the update is skipped or rejected.
  */
  public void doAutomaticUpdateAsNeeded(BJNetThreadObserver updateMode, boolean shouldForce, Runnable runBeforeExit) throws Exception {
    // Non-short-circuit &, so the alerter is always queried even for automatic runs.
    boolean shouldAlertOnStatusFound = shouldForce & isAlerterInteractive();
    BJLogger.addTrace("AutoUpdate", "doAutomaticUpdateAsNeeded() isManual: " + shouldForce + ", isInteractive: " + shouldAlertOnStatusFound);
    int updateType = updater.performCheck(updateMode, 0b10);
    BJLogger.addTrace("AutoUpdate", "retrieved updateType: " + updateType);
    // 0 means no update; 2 is treated as required and any other nonzero value as optional.
    if(updateType == 0) return;
    String title, msg;
    
    String maxVersStr = UpdateHelper.getMaxVersionText(updater);
    String maxModifier = " available";
    
    // updateType != 0, an update is available.
    int decisionCode = 0b0; // bits: 0b001 == isInteractive, 0b100 == NeedsPriveliges, 0b010 = isRequired.
    if(updater.isAuthenticationNeeded()) decisionCode |= 0b100;
    if(updateType == 2) {
      decisionCode |= 0b010;
      maxModifier = " required";
      }
    if(shouldAlertOnStatusFound) decisionCode |= 0b001;
    
    BJLogger.addTrace("AutoUpdate", "decisionCode: " + decisionCode);
    BJLogger.addTrace("AutoUpdate", "to " + maxVersStr + " is" + maxModifier + ".");

    switch(decisionCode) {
    case 0b000: 
    case 0b010: 
    // Required without admin is downloaded without a prompt even when interactive; non-interactive
    // optional updates also proceed silently.
    case 0b011: // no authentication needed and no prompt: go straight to download and update.
      break;
    case 0b100: // non-interactive, not required, but admin authentication would be needed.
      BJLogger.addLine("Automatic software update skipped because admin-user authentication would be needed."); 
      BJLogger.addLine("You can get this update (" + maxVersStr + ") by manually performing a 'Check for update'."); 
      return;
    case 0b001: // isInteractive: and the latest version isn't required to run.
    case 0b101: // isInteractive and requires admin: but the current version can still run as-is.
      title = "Check For Update";
      msg = "A new version of " + BJConfig.appName() + "\u2122" + " (" + maxVersStr + ") is available.\n"
      + "Would you like to download it now?";
      // Declining an optional update returns normally.
      if(!proceedAfterYesNoAlert(title, msg)) return;
      break;
    // The required-with-admin prompt is shown even when the alerter is not interactive.
    case 0b110: // required and needs admin, not interactive
    case 0b111: // required and needs admin, interactive
      title = updater.getAlertableTitle();
      msg = 
      "The current version of " + BJConfig.appName() + "\u2122" + " you are using has expired and can no longer be used."
        + " An update to v" + maxVersStr + " is required for you to continue."
        + " You will need to enter an administrator\u2019s name and password to update to the newer version.\n\n"
        + "Would you like to download and update now?";
      // Declining a required update is an error for the caller, not a normal return.
      if(!proceedAfterYesNoAlert(title, msg)) throw new Exception("Required software update not downloaded."); 
      break;
    default: 
      return; // never happens.
      }

    try{ updater.performDownload(updateMode); }
    catch(Exception cause){ throw new Exception("The" + maxModifier + " software update (" + maxVersStr + ") could not be successfully downloaded.", cause); }
    
    updater.performUpdate(runBeforeExit);
    // performUpdate is expected not to return; reaching here throws so it is never taken as a
    // normal return.
    throw new Error("AUTO-UPDATE SHOULD NEVER GET HERE");
    }
  
  
  
  

  private boolean isAlerterInteractive() { return CoreBridge.coreAlerter().isInteractive(); }
  
  
  private boolean proceedAfterYesNoAlert(String title, String msg) {
    int result = runAlert(title, msg, "Yes", "No", null);
    BJLogger.addTrace("AutoUpdate", "alert result: " + result + ", == DefaultReturn: " + (result == 1));
    // Only result 1 counts as yes; every other result, including the unused "more" button, means
    // no.
    return result == 1;
    }
  
  protected int runAlert(String title, String message, String ok, String cancel, String more) { 
    return CoreBridge.coreAlerter().runAlert(title, message, ok, cancel, more); 
    }
  
  
  public static String getMaxVersionText(AutoUpdater updater) {
    BJUserVrsnCheckInfo checkInfo;
    // Null when there is no updater or no check has stored info yet.
    if(updater != null && (checkInfo = updater.getLastCheckInfo()) != null) return checkInfo.getMaxDesc();
    return null;
    }
}
