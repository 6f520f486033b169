package com.bj5.sess.backend;

import com.apple.cocoa.foundation.NSUserDefaults;
import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

/**
 * A simple interface to storage for the user's preference on always asking for
 * the confirmPassphrase.
 */
class ConfirmPassphrase
{
  /**
   * Read once, at class load.
   */
  public static final boolean FAKED = BJConstants.getTestBoolean("test.confirmPassphrase.fake");

  private static final String K = "confirmPassphrase";

  /**
   * Decides whether the passphrase must be confirmed.
   * @param responseFromCGI numeric response value from the CGI
   * @param actionType the kind of action being performed
   * @return true if confirmation is required
   */
  static boolean getBoolean(String responseFromCGI, int actionType)
  {
    // SUPPORT Tool never confirms
    if (CoreBridge.getIsSupportTool()) return false;

    // Action type 2 is never confirmed
    if (actionType == 2) return false;

    // When UI is replaced by custom use, the passphrase is not confirmed
    if (BJConfig.getBoolean("custom.ui")) return false;
    
    // A null or non-integer response throws NumberFormatException.
    int lvSuccess = Integer.valueOf(responseFromCGI).intValue();
    // Only 1 requires confirmation. The stored preference is consulted only when faked and the
    // value is 0; any other value means no confirmation.
    if (lvSuccess == 1)
    {
      return true;
    }

    // For testing, the stored preference is used
    if (FAKED && (lvSuccess == 0))
    {
      return NSUserDefaults.standardUserDefaults().booleanForKey("confirmPassphrase");
    }

    return false;
  }

  /**
   * Stores the preference when faking is enabled.
   */
  static void setBoolean(boolean state)
  {
    // Without FAKED nothing is stored.
    if (FAKED)
    {
      NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
      defaults.setBooleanForKey(state, K);
      if (!defaults.synchronize())
      {
        BJLogger.addLine("NSUserDefaults.synchronize() failed in ConfirmPassphrase.setBoolean()");
      }
    }
  }
}
