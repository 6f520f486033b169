package com.tornetia.diffengine.rules;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Rule;

import ixmeza.io.FileInfo;

import java.io.IOException;

/**
* Rule implementation that exercises the {@link #obvious(ForkInfo, ForkInfo) static method
* obvious}, but otherwise represents no rules at all. It says that no files ever qualifies, and they
* are always exempt from assessing them. It is an effective no-op rule.
* 
* Any Tree without rules would be an effective null Tree. Although there may be many other possible
* uses for rules in the future, this one at least is a warmup exercise for utilizing static contexts
* in other rules.
* 
* Nonetheless, for subclassing purposes, the rule could have been written so that the static
* obvious() method was protected and could be overridden to effect different obvious policies. But
* that is not done.
*/
public class XRule implements Rule
{
   /**
    * Says exempt, but only because file->summary asks.
    */
   public boolean applicable(FileInfo info)
   {
      // No file is ever applicable, so qualified() and threshold() are not expected to be reached
      // through this rule.
      return false;
   }

   /**
    * Resoundingly says no obviousness can be determined.
    */
   public boolean qualified(FileInfo info)
   {
      return false;
   }

   /**
    * Can't get here anyway.
    */
   public int threshold(FileSummary summary, int segment) throws IOException
   {
      return 0;
   }

   /**
    * Determine difference in segment size between the target <code>summary</code> and a
    * <code>base</code>. If the target is the same size, or smaller than the <code>base</code> by
    * some number of blocks, there is no significant difference. If larger the difference is
    * obvious, return a number of blocks equivalent to the difference in bytes.
    * 
    * @return <code>-1</code> if the difference is not obvious &#151; either test argument is
    *         <code>null</code>, or the block sizes are not the same. If obvious yet nothing has
    *         changed, return 0. If the obvious difference yields blocks, return blocks. The
    *         consumer is obliged to detect whether some amount of this difference really matters.
    */
   public static int obvious(ForkInfo summary, ForkInfo base) throws IOException
   {
      // -1 means the difference cannot be judged. It is distinct from 0, which means the fork did
      // not grow.
      if (null == base || null == summary)
         return -1;
      else if (base.blockSize() != summary.blockSize())
         return -1;
      else
      {
         final long changeBytes = summary.length() - base.length();
         // A fork that shrank or stayed the same counts as no obvious difference, never as a
         // negative count.
         if (changeBytes <= 0)
            return 0; // no changes, or fork got smaller
         else
         {
            // The byte growth becomes blocks by sizing a temporary ForkInfo to exactly the
            // difference, at the target's block size.
            final ForkInfo change = new ForkInfo(changeBytes, summary.blockSize(), 0);
            return change.blocks();
         }
      }
   }

}
