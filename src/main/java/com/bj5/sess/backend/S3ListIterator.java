package com.bj5.sess.backend;

import com.amazon.s3.ListBucketResponse;
import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

// Handles list-bucket enumeration -- after retrieving a batch, emit them,
// then finds a new marker to get another batch. The logic of the contents
// are handled entirely by the SubIterator.
class S3ListIterator implements Iterator<BJBERemoteFile>
{
   // Trace level for consecutive calls.
   protected static int LIST()
   { return BJConfig.getNumber("test.s3.listbucket.list", 0).intValue(); }

   // Set to a low value so that we can test multiple-roundtrips on the list
   // operation. To avoid, zap the property.
   protected static Integer MAXKEYS()
   {
      // The value is read once, into a static field at class load. For example, 5 or 0 gives null,
      // 500 gives 500, and 11..1000 is accepted.
      int maxkeys = 
         BJConfig.getNumber("test.s3.listbucket.maxkeys", 0).intValue();
      if (maxkeys > 10 && maxkeys <= 1000)
         return new Integer(maxkeys);
      else
         return null;
   }

   // Trace level: above 0 logs each batch, 2 or more also logs each item.
   // Turned off by default.
   private static int LIST = LIST();
   
   // Batch size for each list request; only used when in the
   // range of 11..1000, otherwise null.
   private static Integer MAXKEYS = MAXKEYS();

   private final BJProtocolS3 protocol;
   
   // Items of the current batch.
   private Iterator<BJBERemoteFile> subItems;

   // The Context.
   private String          listDir;
   private String          listDelim;
   /**
    * "" means list from the start; null means no further batch may be requested.
    */
   private String          nextMarker  = "";

   protected S3ListIterator
      (  boolean              delimited
      ,  String               s3Dir
      ,  BJProtocolS3         protocol
      )
   {
      // With no delimiter, listDelim stays null and the listing is flat.
      if (delimited) {
         listDelim = S3Common.DELIM;
      }
      this.listDir = s3Dir;
      this.protocol = protocol;
   }

   /**
    * subItems starts null, so this returns false until advance() has fetched the first batch.
    */
   public boolean hasNext()
   {
      // Don't go anywhere until/unless the user says ok.
      for ( ; subItems != null; advance()) {
         // An empty batch with a marker left makes the loop request another batch instead of
         // ending.
         if (subItems.hasNext()) {
            return true;
         }
         // That's it end of list:
         else if (nextMarker == null) {
            // Once exhausted, subItems is nulled so later calls return false without any request.
            subItems = null;
            return false;
         }
      }

      // Can't go anywhere or anything.
      return false;
   }

   public BJBERemoteFile next()
   {
      // next() never fetches. Crossing a batch boundary needs hasNext() first; otherwise the inner
      // next() throws.
      if ( subItems == null)  {
         NoSuchElementException ex =
         new NoSuchElementException("Inner Iterator is null");
         throw ex;
      }
      else if (LIST  >= 2) {
         BJBERemoteFile item = subItems.next();
         BJLogger.addLine(" S3-item: " + item);
         return item;
      }
      else
         return subItems.next();
   }

   public void    remove()
   { throw new UnsupportedOperationException("Can't remove"); }

   // Uses the state of the instance variables to fetch the next batch. Any
   // exceptions encountered from the protocol layer are handled
   // by converting the exception into a S3FailedIterator instance.
   // Ahem: Broadly ignores threading concerns.
   protected void advance()
   {
      if (LIST > 0) {
         BJLogger.addLine("+advance: dir: " + listDir);
         BJLogger.addLine("   nextMarker: " + nextMarker);
         if (MAXKEYS != null)
            BJLogger.addLine("      MAXKEYS: " + MAXKEYS);
      }

      subItems = nextSubItems();
   }

   // Updates the marker and returns the iterator which represents the
   // consequences of the list-bucket remote invocation.
   private Iterator<BJBERemoteFile> nextSubItems()
   {
      // We don't want more.
      if ( nextMarker == null)
         return null;

      // Advance the marker via the list request:            
      ListBucketResponse rsp = null;

      try {
         rsp = protocol.listWithRetries(listDir, nextMarker, MAXKEYS, listDelim);
      }
      // Servers do fail. Deal with this by ending the list with an
      // iterator that throws on next().
      catch (Exception ex) {
         String msg = "Server error listing remote dir: "
            + listDir + ", with marker: " + nextMarker;
         // The marker is cleared first so no more requests follow. The failed iterator's hasNext()
         // keeps this listing alive until next() throws.
         nextMarker = null;
         return new S3FailedIterator(msg, ex);
      }

      // Not.
      if (rsp == null) {
         // A null response ends the listing quietly.
         nextMarker = null;
         return null;
      }

      // The marker must be set before the next advance(); this batch's entries do not depend on
      // it.
      calculateNextMarker(rsp);

      // We process both entries and common prefixes:
      return new S3SubIterator(rsp.entries, rsp.commonPrefixEntries, listDir);
   }

   // While truncated, figure out the marker for the next batch. We
   // take the server-suggested value if there is one, otherwise the
   // highest of the current marker and the last entry and the last
   // common prefix of this batch.
   private void calculateNextMarker(ListBucketResponse rsp)
   {
      // Basically, if it's not truncated:
      if (null == rsp || !rsp.isTruncated) {
         nextMarker = null;
         return;
      }
      else if (LIST > 0)
         BJLogger.addLine("   rsp.marker: " + rsp.nextMarker);

      // Again, in general, we take (amazon's) suggestion:
      if (rsp.nextMarker != null) {
         nextMarker = rsp.nextMarker;
         return;
      }

      // Otherwise, truncated, but we have no current marker:
      // => Terminates list.
      String lastMarker = nextMarker;
      if (null == lastMarker)
         return;

      if (LIST > 0) {
         if (rsp.entries != null) 
            BJLogger.addLine("  rsp.entries: " + rsp.entries.size());
         if (rsp.commonPrefixEntries != null) 
            BJLogger.addLine(" rsp.prefixes: " + rsp.commonPrefixEntries.size());
      }

      // Nasty... the server didn't suggest a new marker ... so we have to obey
      // the rules of the game. Take the highest legal marker.
      String candidate = lastItemString(rsp.entries);
      // Lexicographic String order is used, e.g. marker "a/b" and last entry "a/c" give "a/c". An
      // empty candidate never wins.
      if (lastMarker.compareTo(candidate) < 0)
         lastMarker = candidate;
      
      candidate = lastItemString(rsp.commonPrefixEntries);
      if (lastMarker.compareTo(candidate) < 0)
         lastMarker = candidate;

      if (LIST > 0) {
         BJLogger.addLine("   lastMarker: " + lastMarker);
      }
      nextMarker = lastMarker;
   }

   // The last item from a list of either CommonPrefixEntries or just regular
   // ListEntries; "" if there is none.
   private String lastItemString(List <?> list)
   {
      if (null == list)
         return "";

      int size = list.size();

      if (size == 0)
         return "";

      // The entry's toString() serves as the marker candidate; only the last element is used.
      return list.get(size - 1).toString();
   }
}
