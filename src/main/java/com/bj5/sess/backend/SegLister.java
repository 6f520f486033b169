/*
 * Wraps a listing iterator so that segmented uploads show up as single files. Metadata entries are
 * swallowed, segment sizes are summed per base name in segSums, and a later zero-length proxy file
 * is reissued carrying that total. hasNext does the filtering and caches one surviving item for
 * next.
 */
package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
   Filter BJBERemoteFile items to 'unproxy' files
   that have been segmented, consuming metadata items
   and summing segment sizes into the proxy files.
*/
class SegLister implements Iterator<BJBERemoteFile>
{

   private S3ListIterator iter;
   private BJBERemoteFile nextItem;

   protected SegLister (S3ListIterator iter)
   {
      this.iter = iter;
   }
   
   @Override
   public boolean hasNext()
   {
      // Filtered-out entries come back as null, so keep pulling until one survives or the source
      // runs dry.
      while (nextItem == null)
      {
         if (iter.hasNext())
            nextItem = metaFilter(iter.next());
         else
            return false;
      }
      return (nextItem != null);
   }

   @Override
   public BJBERemoteFile next()
   {
      // next relies on a preceding hasNext to fill nextItem; without one it returns null.
      BJBERemoteFile result = nextItem;
      nextItem = null;
      BJLogger.addTrace("SEGNEXT", " meta next: " + result);
      return result;
   }

   @Override
   public void remove()
   {
      throw new UnsupportedOperationException("Can't remove");
   }

   private BJBERemoteFile metaFilter (BJBERemoteFile item)
   {
      if (item == null)
         return item;

      if (Metadata.isMetaName(item.getName()))
         return handleMetaFile(item);

      // Intercept any proxy files and add effective sizes before returning
      if (item.getSize() == 0L && !item.getIsFolder())
         return handleProxyFile(item);

      return item;
   }

   /**
    * Running segment totals keyed by prefix plus base name; an entry lives from its begin marker
    * until its proxy file claims it.
    */
   private HashMap<String, Sum> segSums = new HashMap<String, Sum>();

   private BJBERemoteFile handleMetaFile (BJBERemoteFile metaFile)
   {
      String name = metaFile.getName();
      if (name.startsWith("*-*-*"))
      {  // BEGIN item
         // Strip the begin marker so the key matches what later segment and proxy entries resolve
         // to.
         name = metaFile.getPrefix() + name.substring("*-*-*".length());
         Sum sum = segSums.get(name);
         if (sum == null)
         {  segSums.put(name, new Sum());
         }
         BJLogger.addTrace("SEGLIST", "  begin: " + metaFile);
         return null;
      }
      else if (name.startsWith(SegMetadata.SEGMENT_PREFIX))
      {  // SEG item
         // For example, segment *SEG*big.iso*2of3 under prefix p/ maps to key p/big.iso; without
         // an earlier begin marker its size is dropped.
         Sum sum = segSums.get(
            metaFile.getPrefix() + SegMetadata.unsegmentedName(name)
         );
         if (sum != null)
         {
            sum.sum += metaFile.getSize();
            BJLogger.addTrace("SEGLIST", "    add: " + metaFile);
         }
         else
            BJLogger.addTrace("SEGLIST", " IGNORE: " + metaFile);
         return null;
      }
      // Ordinary metadata item
      BJLogger.addTrace("SEGLIST", "## CONSUME: " + metaFile);
      BJLogger.addTrace("SEGLIST", "    prefix: " + metaFile.getPrefix());
      return null;  // all metadata items return null to consume
   }

   private BJBERemoteFile handleProxyFile (BJBERemoteFile item)
   {
      // Removing the entry applies each total once; a proxy with no total keeps its listed size.
      Sum sum = segSums.remove(item.getPrefix() + item.getName());
      if (sum != null)
      {
         item = new BJBERemoteFile(item.getPrefix(), item.getName(),
            item.getSessDir(), sum.sum, item.getIsFolder());
      }
      BJLogger.addTrace("SEGLIST", " result: " + item);
      return item;
   }

}  // end of SegLister class
