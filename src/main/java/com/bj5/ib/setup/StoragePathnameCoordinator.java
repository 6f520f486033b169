/*
 * Keeps a storage pathname field filled with a default built from the chosen storage service, the
 * account field and local machine names. It becomes the delegate of both text fields and the
 * action target of the service popup items. Account edits and service changes rebuild the path,
 * while typing in the path field stops rebuilding until that field is emptied. It also checks
 * bucket names against simple character rules.
 */
package com.bj5.ib.setup;

import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.foundation.NSSelector;
import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.Workspace;
import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;

/*
  StoragePathnameCoordinator
  Constructs default pathnames as storage selections change.
*/

class StoragePathnameCoordinator extends TextFieldDelegate {

  /**
   * Set once the user types in the path field. presetPath clears it only when it finds that field
   * empty.
   */
  private boolean userEdited;

  private NSTextField acctField;

  /**
   * The account field's original delegate, kept so account edits still reach it after this object
   * takes over.
   */
  private TextFieldDelegate acctDelegate;

  private NSTextField pathField;

  private NSPopUpButton popup;

  protected StoragePathnameCoordinator(
      NSTextField acctField, NSTextField pathField, NSPopUpButton servicePopup) {
    this.acctField = acctField;
    this.pathField = pathField;
    this.popup = servicePopup;
    if (acctField != null) {
      Object originalDelegate = acctField.delegate();
      // A previous delegate of any other type is dropped, not chained.
      if (originalDelegate instanceof TextFieldDelegate) acctDelegate = (TextFieldDelegate) originalDelegate;
      acctField.setDelegate(this);
    }
    if (pathField != null) {
      pathField.setDelegate(this);
    }
    // Reads the current selection into serviceTag but does not fill the path. That first happens
    // on a menu choice or an account edit.
    initPopup();
  }

  // storage service tag constants
  private static final int TAG_MIN = 100;
  /**
   * Inclusive upper bound: tags 100 through 110 count as storage items.
   */
  private static final int TAG_MAX = TAG_MIN + 10;
  private static final int TAG_IDISK = TAG_MIN + 1;
  private static final int TAG_S3 = TAG_MIN + 2;
  // if the pulldown menu items are changed, this table may also need changes:
  private static String[] storageTypeNames =
      new String[] {
        "", // no storage service
        "iDisk",
        "S3",
      };

  /**
   * Maps the selected item's tag to a name by its offset from TAG_MIN: tag 102 gives index 2,
   * "S3". Tags 103 through 110, a missing popup, or no selection give dflt.
   */
  protected String safeStorageType(String dflt) {
    if (popup == null) return dflt;
    NSMenuItem item = popup.selectedItem();
    if (item == null) return dflt;
    int ndx = item.tag() - TAG_MIN;
    if (ndx < 0 || ndx >= storageTypeNames.length) return dflt;
    return storageTypeNames[ndx];
  }

  // storage service changed state
  private int serviceTag;

  // these may be constant for this session
  private String baseName;
  private String computerName;
  private String userName;

  /**
   * Ignores tags outside TAG_MIN..TAG_MAX. Returns true only when a valid tag differs from the
   * previous one.
   */
  private boolean setServiceForTag(int tag) {
    if (tag >= TAG_MIN && tag <= TAG_MAX) {
      int wasTag = serviceTag;
      serviceTag = tag;
      return wasTag != tag;
    }
    return false;
  }

  public void menuItemAction(Object sender) {
    if (sender instanceof NSMenuItem) {
      NSMenuItem item = (NSMenuItem) sender;
      setServiceForTag(item.tag());
      BJLogger.addTrace("setup.pathname", "item tag: " + item.tag());
      // Rebuilds the path on every selection, even when the service did not change.
      presetPath();
    }
  }

  private void initPopup() {
    if (popup == null) return;
    NSMenuItem item = popup.selectedItem();
    if (item != null) setServiceForTag(item.tag());
    NSMenu menu = popup.menu();
    if (menu != null) {
      Class targetArgTypes[] = {Object.class};
      NSSelector selector = new NSSelector("menuItemAction", targetArgTypes);
      for (int count = menu.numberOfItems(), i = 0; i < count; i++) {
        item = menu.itemAtIndex(i);
        // Separators are skipped before their tag is read. Only in-range items get this action, so
        // any other items keep their own.
        if (item.isSeparatorItem()) continue;
        int tag = item.tag();
        if (tag >= TAG_MIN && tag <= TAG_MAX) {
          item.setAction(selector);
          item.setTarget(this);
        }
      }
    }
  }

  /**
   * Returns null when the name passes, otherwise the message for the first failed rule. Rules are
   * checked in order: null, length from 3 to 255, a leading letter or digit, then every character.
   */
  protected String simpleBucketOK(String bucket) {
    if (null == bucket) return "Null bucket name.";
    if (bucket.length() < 3) return "Length must be at least 3.";
    if (bucket.length() > 255) return "Length must be below 256.";
    if (!isLetterOrDigit(bucket.charAt(0))) return "Must begin with a letter or digit.";
    for (int i = 0; i < bucket.length(); i++) {
      if (!isValidInBucket(bucket.charAt(i)))
        return "Must contain only letters, digits, and '.', '-', or '_'.";
    }
    return null;
  }

  private boolean isLetterOrDigit(char ch) {
    // Accepts ASCII letters and digits only. Anything above 'z' is rejected before the uppercase
    // check.
    if (ch > 'z') return false;
    if (ch >= '0' && ch <= '9') return true;
    ch = Character.toUpperCase(ch);
    if (ch >= 'A' && ch <= 'Z') return true;
    return false;
  }

  private boolean isValidInBucket(char ch) {
    if (ch == '.' || ch == '-' || ch == '_') return true;
    return isLetterOrDigit(ch);
  }

  /**
   * Fills the three name fields once. presetPath treats a null baseName as the signal that they
   * are not yet cached.
   */
  private void cacheNames() {
    // create local-end pathname components:
    baseName = BJConfig.getString("bjkPathnameBase", BJConfig.appName());
    computerName = computerName("YourComputerName");
    userName = userName("YourName");
  }

  private String computerName(String dflt) {
    // ask the workspace for the local host name, then the computer name
    Workspace workspace = CoreBridge.coreWorkspace();
    String cn = workspace.getSystemName("host");
    if (null == cn) {
      cn = workspace.getSystemName("computer");
      if (null == cn) cn = dflt;
    }
    // Trims and turns spaces into hyphens so the name works as one path component; for example, "
    // My Mac " becomes "My-Mac".
    cn = cn.trim().replace(' ', '-');
    return cn;
  }

  private String userName(String dflt) {
    // ask for the actual login name:
    Workspace workspace = CoreBridge.coreWorkspace();
    String un = workspace.getSystemName("login");
    // Falls back to the Java user.name property, then to dflt.
    if (null == un) {
      un = System.getProperty("user.name", dflt);
    }
    un = un.trim().replace(' ', '-');
    return un;
  }

  protected void presetPath() {
    if (pathField == null) return;
    if (userEdited) {
      // A user-edited path is kept unless it is empty; emptying the field returns it to automatic
      // presets.
      if (pathField.stringValue().length() > 0) return;
      userEdited = false;
    }
    String first = leadingPart();
    if (baseName == null) cacheNames();
    // Example: S3 service, account "ABC", base "App", host "h1" and login "u1" give
    // "abc-backups/App/h1/u1".
    pathField.setStringValue(first + baseName + "/" + computerName + "/" + userName);
  }

  private String leadingPart() {
    // S3 uses the lowercased account as a prefix, or a placeholder when the account is empty. With
    // no account field it falls through to the empty prefix.
    if (serviceTag == TAG_S3) {
      if (acctField != null) {
        String acct = acctField.stringValue();
        if (acct != null && acct.length() > 0) {
          return (acct.toLowerCase()) + "-backups/";
        } else {
          return "YOURBUCKET/";
        }
      }
    } else if (serviceTag == TAG_IDISK) {
      return "Backup/";
    }
    return "";
  }

  protected void theTextDidChange(NSTextField textField) throws Exception {
    if (textField == null) return;
    if (textField == acctField) {
      // Forwards to the original delegate first, so its handling runs before the path is rebuilt.
      if (acctDelegate != null) acctDelegate.theTextDidChange(textField);
      presetPath();
    } else if (textField == pathField) {
      // Only marks the edit; the path is left as typed.
      userEdited = true;
    }
  }
}
