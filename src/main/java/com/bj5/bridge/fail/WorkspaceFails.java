/*
 * Every Workspace method here throws Failure, covering autorelease pools, the beep, user
 * directories, system names, bundle lookups, the SMB root test, file-system notifications,
 * extension and package queries, and symbolic links. No state is kept and no method calls another.
 * This class implements Workspace directly instead of extending WorkspaceBase, so each method is
 * written out here.
 */
package com.bj5.bridge.fail;

import com.bj5.bridge.Workspace;

import ixmeza.io.FileForker;

import java.io.File;
import java.io.IOException;

/**
  * Failing implementation for core java.
  *
  */
public
class WorkspaceFails
implements Workspace
{

/** @see Workspace#pushAutoreleasePool()
  */
public int pushAutoreleasePool ()
  {
  // Throws instead of answering a pool token, so popAutoreleasePool is never handed a made-up
  // value.
  throw new Failure("Unimplemented autoreleasePoolPush()");
  }//pushAutoreleasePool

/** @see Workspace#popAutoreleasePool(int)
  */
public void popAutoreleasePool (
  int pPool)
  {
  throw new Failure("Unimplemented autoreleasePoolPop()");
  }//popAutoreleasePool

/** @see Workspace#beep()
  */
public void beep ()
  {
  throw new Failure("Unimplemented beep()");
  }//beep

/** @see Workspace#userHome()
  */
public String userHome ()
  {
  // Throws rather than answering any default directory.
  throw new Failure("Unimplemented userHome()");
  }//userHome

/** @see Workspace#userLibraryPathname()
  */
public String userLibraryPathname ()
  {
  throw new Failure("Unimplemented userLibraryPathname()");
  }//userLibraryPathname

/** @see Workspace#getSystemName(String)
  */
public String getSystemName (
  String pKey)
  {
  throw new Failure("Unimplemented getSystemName()");
  }//getSystemName

/** @see Workspace#mainBundlePath()
  */
public String mainBundlePath ()
  {
  throw new Failure("Unimplemented mainBundlePath()");
  }//mainBundlePath

/** @see Workspace#objectForInfoDictionaryKey(String)
  */
public Object objectForInfoDictionaryKey (
  String pKey)
  {
  throw new Failure("Unimplemented objectForInfoDictionaryKey()");
  }//objectForInfoDictionaryKey

/** @see Workspace#isSMBRoot(FileForker, File)
  */
public boolean isSMBRoot (
  FileForker pMBTKForker, File pFile)
  {
  // Neither argument is examined; the call throws whatever they hold, null included.
  throw new Failure("Unimplemented isSMBRoot()");
  }//isSMBRoot

/** @see Workspace#noteFileSystemChangedAtPath(String)
  */
public void noteFileSystemChangedAtPath (
  String pPathname)
  {
  throw new Failure("Unimplemented noteFileSystemChangedAtPath()");
  }//noteFileSystemChangedAtPath

/** @see Workspace#isExtensionHiddenAtPath(String, boolean)
  */
public boolean isExtensionHiddenAtPath (
  String pPathname, boolean pTraverseLink)
  {
  // pTraverseLink makes no difference; every call throws.
  throw new Failure("Unimplemented isExtensionHiddenAtPath()");
  }//isExtensionHiddenAtPath

/** @see Workspace#isFilePackageAtPath(String)
  */
public boolean isFilePackageAtPath (
  String pPathname)
  {
  throw new Failure("Unimplemented isFilePackageAtPath()");
  }//isFilePackageAtPath

/** @see Workspace#symlinkCreate(String, String)
  */
public void symlinkCreate (
  String pPathname, String pTargetPath)
    throws IOException
  {
  // Failure is unchecked, so it is thrown past the declared IOException; a caller that catches
  // only IOException will not catch it.
  throw new Failure("Unimplemented symlinkCreate()");
  }//symlinkCreate

/** @see Workspace#symlinkTarget(String)
  */
public String symlinkTarget (
  String pSymlinkPath)
    throws IOException
  {
  // Like symlinkCreate, the Failure here escapes any handler written only for IOException.
  throw new Failure("Unimplemented symlinkTarget()");
  }//symlinkTarget



}//!class
