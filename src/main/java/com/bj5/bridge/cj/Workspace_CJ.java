/*
 * Bridges WorkspaceBase calls to the platform's Cocoa-Java classes for autorelease pools, the
 * system beep, the main bundle's path and Info dictionary, and per-file attributes. Each method
 * forwards to a static or shared platform object, so no state is held here. The int answered by
 * pushAutoreleasePool is the value popAutoreleasePool takes back.
 */
package com.bj5.bridge.cj;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSAutoreleasePool;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSPathUtilities;
import com.bj5.bridge.WorkspaceBase;

class Workspace_CJ
extends WorkspaceBase
{

//============================================================
// MARK: - WorkspaceBase RESOLVE API:
//============================================================
// MARK: RESOLVE
//============================================================

public int pushAutoreleasePool() {
  return NSAutoreleasePool.push();
}//pushAutoreleasePool

public void popAutoreleasePool(
  int pPool) {
  NSAutoreleasePool.pop(pPool);
}//popAutoreleasePool

public void beep() {
  NSApplication.beep();
}//beep

public Object objectForInfoDictionaryKey(
  String pKey) {
  NSBundle mainBundle = NSBundle.mainBundle();
  // With no main bundle this answers null instead of throwing.
  if (mainBundle != null)
    return mainBundle.objectForInfoDictionaryKey(pKey);
  else
    return null;
}//objectForInfoDictionaryKey

public String mainBundlePath() {
  return NSBundle.mainBundle().bundlePath();
}//mainBundlePath

@Override
public boolean isExtensionHiddenAtPath(
  String pPathname, boolean pTraverseLink) {
  NSDictionary attrs = NSPathUtilities.fileAttributes(pPathname, false);  // pTraverseLink is not used
  // No attribute dictionary for the path means the extension is reported as shown.
  if (attrs == null)
    return false;
    
  Object got = attrs.objectForKey("NSFileExtensionHidden");
  // The flag is accepted as either a Number or a Boolean; for example a Number 1 gives true and 0
  // gives false, while a missing key or any other type gives false.
  if (got instanceof Number) {
    int  num = ((Number) got).intValue();
    return (num != 0);
    }
  else if (got instanceof Boolean) {
    return ((Boolean) got).booleanValue();
    }
  else
    return false;

}//isExtensionHiddenAtPath

@Override
public boolean isFilePackageAtPath(
  String pPathname) {
  return NSWorkspace.sharedWorkspace().isFilePackageAtPath(pPathname);
}//isFilePackageAtPath

}//!Workspace_CJ
