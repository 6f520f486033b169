package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
   Iterator over remote files that chains inner Iterators,
   each fetched from the protocol starting at the next marker,
   assuming the S3 model of truncated listings.
*/
class SuperIteratorS3 implements Iterator<BJBERemoteFile>
{
   /**
    * LIST above 0 traces markers and advances. 2 or more also traces each item.
    */
   private static int LIST = S3ListIterator.LIST();
   private static Integer MAXKEYS = S3ListIterator.MAXKEYS();

   protected boolean isVerbose;
   /** Protocol to use for listing requests for each sub-Iterator. */
   private final BJProtocolS3 protocol;
   
   /**
    * Stays null until advance is called, so hasNext returns false before the first advance.
    */
   private Iterator<BJBERemoteFile> subItems = null;

   private String listDir;
   /**
    * An empty marker lists from the start. null means no further page follows.
    */
   private String nextMarker = "";

   protected SuperIteratorS3 (
      BJProtocolS3 protocol, String remoteDir, boolean verbose)
   {
      this.protocol = protocol;
      listDir = remoteDir;
      isVerbose = verbose;
   }
   
   public boolean hasNext()
   {
      // Loops because a fetched page may be empty. Fetching stops when the marker is null or no
      // sub-iterator comes back.
      while (subItems != null)
      {
         if (subItems.hasNext())
            return true;
         if (nextMarker == null)
         {  // no next sub-Iterator
            subItems = null;
            return false;
         }
         advance();  // fetch the next sub-Iterator
      }
      return false;
   }

   public BJBERemoteFile next()
   {
      if (!hasNext())
         throw new NoSuchElementException("Inner Iterator is null");
      if (LIST >= 2)
      {  BJBERemoteFile item = subItems.next();
         BJLogger.addLine(" S3-item: " + item);
         return item;
      }
      return subItems.next();
   }

   public void remove()
   {
      throw new UnsupportedOperationException("Can't remove");
   }

   protected void setNextMarker (String marker)
   {
      nextMarker = marker;
      if (LIST > 0)
         BJLogger.addLine("  set marker = " + marker);
   }

   protected void advance ()
   {
      if (LIST > 0)
      {
         BJLogger.addLine("+advance: dir: " + listDir);
         BJLogger.addLine("   nextMarker: " + nextMarker);
         if (MAXKEYS != null)
            BJLogger.addLine("      MAXKEYS: " + MAXKEYS);
      }

      subItems = nextSubIterator();
   }

   protected Iterator<BJBERemoteFile> nextSubIterator ()
   {
      return protocol.nextAllFilesSubIterator(
         this, listDir, nextMarker, MAXKEYS);
   }

}  // end of SuperIteratorS3 class
