package com.tornetia.diffengine.rules;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Rule;

import ixmeza.io.FileInfo;

import java.io.IOException;

/**
* A {@link com.tornetia.diffengine.api.Rule } that assesses a file's qualification in terms of its
* size in bytes, and a rate of change threshold expressed in blocks.
* 
* Much of the value these object relies on the block size information provided in file-system
* metadata accessed by {@link com.tornetia.diffengine.api.FileSummary } and
* {@link com.tornetia.diffengine.api.ForkInfo }.
*/
public class SizeRule implements Rule
{
   /**
    * size is a byte threshold checked against each fork's length; level is a fraction of a fork's
    * block count.
    */
   private long	size;
   private float	level;

   /**
    * Create a SizeRule with specified size threshold in bytes.
    */
   public SizeRule(long size)
   {
      // By default the rate of change is half of the fork's blocks.
      this(size, 0.50f);
   }

   /**
    * Create a SizeRule with specified size and rate-of-change thresholds.
    * 
    * @param size
    *        in bytes of files that qualify.
    * @param level
    *        rate of change required in terms of blocks in fork.
    */
   public SizeRule(long size, float level)
   {
      this.size = size;
      this.level = level;
   }

   /**
    * Any File may be used as a qualified, except a directory. Returns
    * <code>true</code> if the file is not a directory, <code>false</code> if file is a
    * directory.
    */
   public boolean applicable(FileInfo info)
   {
      return !info.isDirectory();
   }

   /**
    * Return <code>true</code> if either of the file's forks is at least this rule's
    * <code>size</code> in bytes.
    */
   public boolean qualified(FileInfo info)
   {
      // Either fork alone reaching size qualifies the file, so a small fork on one side does not
      // exclude it.
      return info.getForkLength(false) >= this.size || info.getForkLength(true) >= this.size;
   }

   /**
    * Return threshold as fixed rate of change as a block count. This is calculated as
    * <code>level</code> * <code>blocks</code> since <code>blocks</code> is the count of blocks in
    * the segment.
    */
   public int threshold(FileSummary summary, int segment)
         throws IOException
   {
      final ForkInfo fork = summary.getForkInfo(segment);
      if (null != fork)
      {
         // The cast truncates: 10 blocks at level 0.50 give 5, and 3 blocks give 1.
         final int threshold =
            (int) (fork.blocks() * this.level);
         // A negative level would give a negative product, so it is clamped to 0. A missing fork
         // also gives 0.
         return 0 < threshold ? threshold : 0;
      }
      else
         return 0;
   }
}
