package com.bj5.bridge.stub;

import com.bj5.bridge.CoreBridge;
import com.bj5.bridge.WorkspaceBase;
import com.bj5.bridge.fail.Failure;

/** WorkspaceStub is a Workspace for a plain java-core runtime;
  * mainBundlePath() is unimplemented.
  */
public
class WorkspaceStub
extends WorkspaceBase
  {
  
  public WorkspaceStub ()
    {
    super();
    }//WorkspaceStub
  
//============================================================  
// MARK: - WorkspaceStub RESOLVE API:
//============================================================
/** mainBundlePath() always throws Failure.
  */
// MARK: RESOLVE

public String
mainBundlePath
  ()
      /* PORT NOTE: there is no such a thing in pure java.
       */
  {
    throw new Failure("UNIMPLEMENTED mainBundlePath()");
    }//mainBundlePath
  
public Object
objectForInfoDictionaryKey
  (
    String  pKey)
      /* NOTES: answers the system property "bundle." plus the key.
       */
  {
    // A null key answers null rather than looking up bundle.null.
    if (pKey == null)
      return null;
    
    // For example, the key CFBundleVersion reads the property bundle.CFBundleVersion.
    return System.getProperty( "bundle."+ pKey );
    }//objectForInfoDictionaryKey

/**
 * Answers 1 as a pool handle. popAutoreleasePool accepts any value and does nothing, so pushes and
 * pops need no pairing.
 */
public int
pushAutoreleasePool
  ()
      /* PORT NOTE: no such a thing in pure java.
       */
  {
    // pool nothing, pop nothing, otherwise, like it happened.
    return 1;
    }//pushAutoreleasePool

public void
popAutoreleasePool
  (int pPool)
      /* PORT NOTE: no such a thing in pure java.
       */
  {
    }//popAutoreleasePool

public void beep
  ()
  {
    CoreBridge.log ("  B-E-E-E-E-E-E-E-E-P");
    }//beep
  
  }//!WorkspaceStub
