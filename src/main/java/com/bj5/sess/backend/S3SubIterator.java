package com.bj5.sess.backend;

import com.amazon.s3.CommonPrefixEntry;
import com.amazon.s3.ListEntry;
import com.bj5.core.BJLogger;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

// Used to handle the one batch-outcome. Knows about the specific
// requirement to properly convert the entry descriptors of the two
// different types into names and directories.
class S3SubIterator implements Iterator<BJBERemoteFile>
{
   private final String prefix;
   private Iterator<?> iter;
   private List<?> list2;

   protected S3SubIterator
      (  List <?>       l1
      ,  List <?>       l2
      ,  String         prefix
      )
   {
      if (prefix == null)
         prefix = "";

      this.prefix = prefix;

      // Handle the case of no l1: use l2 alone.
      if (l1 == null) {
         // With no first list, the second becomes the only list.
         l1 = l2;
         l2 = null;
      }

      // Take the first iterator:
      if (l1 != null || l2 != null) {
         // l1 is non-null here because of the swap above. If both lists are null, iter stays null
         // and hasNext() is false.
         iter = l1.iterator();
         list2 = l2;
      }
   }

   public void remove()
   {
      throw new UnsupportedOperationException("Can't remove");
   }

   public boolean hasNext()
   {
      if (iter == null)
         return false; // never had good data.

      else if (iter.hasNext())
         return true;

      // Nothing more in l1 ...
      else if (list2 == null) {
         iter = null; // prevent double-alloc.
         return false;
      }

      // Refocus on l2 ...
      else {
         // The switch to the second list happens at most once, since list2 is then cleared.
         iter = list2.iterator();
         list2 = null; // prevent double-alloc.
         // An empty second list gives false here; the next call finds list2 null and drops iter.
         return iter.hasNext(); // should now have some data :)
      }
   }

   public BJBERemoteFile next()
   {
      if (iter == null) {
         NoSuchElementException ex =
         new NoSuchElementException("Inner Iterator is null");
         throw ex;
      }

      Object o = iter.next();
      try {
         // makeRemoteFile and makeRemoteDir return null for an entry without a key or prefix, so
         // next() can return null.
         if (o instanceof ListEntry)
            return S3Common.makeRemoteFile((ListEntry) o, prefix);
         else if (o instanceof CommonPrefixEntry)
            return S3Common.makeRemoteDir((CommonPrefixEntry) o, prefix);
         else {
            // Unknown entry type: log it, then fail below.
            BJLogger.addLine("Improper type in " 
               + "S3SubIterator.next(): " + o);
         }
      }
      // Conversion failed: log it, then fail below.
      catch (Exception ex) {
         BJLogger.addException(ex, "Caught exception in S3SubIterator.next()");
      }
      // An unknown entry type or a failed conversion both end as NoSuchElementException.
      throw new NoSuchElementException("No value in next(); see log for details.");
   }
}
