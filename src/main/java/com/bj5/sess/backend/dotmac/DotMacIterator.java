package com.bj5.sess.backend.dotmac;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJBERemoteFile;
import com.bj5.sess.backend.PublicRemoteFile;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Lazily walks the tree under baseDir. A directory is listed only when no files are queued, and
 * folders are never returned.
 */
public class DotMacIterator implements Iterator
{
  private DotMacDelegate delegate;
  private boolean isVerbose;
  private String baseDir;              // don't list anything outside it
  private LinkedList pendingFiles;  // remotefiles ready to return
  private LinkedList pendingDirs;   // remotefiles we need to list
  private boolean depthFirst;
  // iterate over the files we're going to list
  public DotMacIterator(DotMacDelegate delegate, String remoteDir, boolean isVerbose)
  {
    this.delegate = delegate;
    this.isVerbose = isVerbose;
    pendingFiles = new LinkedList();
    pendingDirs = new LinkedList();
    baseDir = Path.canonicalStripped(remoteDir);
    // An entry with an empty path stands for baseDir itself.
    addDir(new PublicRemoteFile("", "", 0, true));
  }
  /**
   * Affects only directories queued after the call, so set it before the first hasNext.
   */
  public void setDepthFirst(boolean depthFirst) { this. depthFirst = depthFirst; }
  public boolean hasNext()
  {
    if (pendingFiles.isEmpty()) scanForMore();
    return !pendingFiles.isEmpty();
  }
  public Object next()
  {
    // Does not scan; call hasNext first, or an empty queue throws NoSuchElementException.
    return (BJBERemoteFile) pendingFiles.removeFirst();
  }
  public void remove() // we don't do that
  { throw new UnsupportedOperationException("Can't remove"); }
  /**
   * Afterwards hasNext returns false.
   */
  public void stop()
  {
    pendingDirs.clear();
    pendingFiles.clear();
  }
  
  // keep going until we fill the FILE list
  private void scanForMore()
  {
    while (pendingFiles.isEmpty())
    {
      // An empty directory adds nothing, so the loop moves on to the next queued one.
      if (pendingDirs.isEmpty()) break;   // nothing left such can't contribute
      BJBERemoteFile nextDir = (BJBERemoteFile) pendingDirs.removeFirst();
      BJLogger.addTrace("dotmac.scan", "" + nextDir);
      scanOneDir(nextDir);
    }
  }
  private void scanOneDir(BJBERemoteFile scanDir)
  {
    // probably don't need all this math on the path
    StringBuffer sbuf = new StringBuffer(scanDir.pathname());
    Path.canonicalize(sbuf);
    Path.stripTrailingSlashes(sbuf);
    Path.stripLeadingSlashes(sbuf);
    String sessDir = sbuf.toString();
    
    BJLogger.addTrace("dotmac.scan.path", "base: " + baseDir);
    BJLogger.addTrace("dotmac.scan.path", "sess: " + sessDir);
    
    // list the dir -- completely, so we don't bother to suck one from list()
    Iterator it = listItems(sessDir);
    // A failed listing is logged and that directory skipped; iteration continues.
    if (it == null) return;
    while (it.hasNext())
    {
      BJBERemoteFile item = (BJBERemoteFile) it.next();
      BJLogger.addTrace("dotmac.scan.item", "got: " + item);
      // Rebased under sessDir so nested items keep paths relative to baseDir.
      item = new PublicRemoteFile(item, sessDir);     // add full sess path
      BJLogger.addTrace("dotmac.scan.item", "out: " + item);
      if (item.getIsFolder())
        addDir(item);
      else
        pendingFiles.addLast(item);
    }
  }
  private Iterator listItems(String sessDir)
  {
    try
    {
      // For the root entry sessDir is empty, giving baseDir + "/".
      return delegate.listItems(baseDir + "/" + sessDir, isVerbose);
    } catch (IOException iox) { delegate.caught(iox); return null; }
  }
  
  // add a directory we're expected to list depending on depthFirst
  private void addDir(BJBERemoteFile dir)
  {
    if (depthFirst)
      pendingDirs.addFirst(dir);
    else
      pendingDirs.addLast(dir);
  }
}
