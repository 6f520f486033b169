package com.bj5.sess.bu;

import com.tornetia.diffengine.api.FileSummary;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.Rule;

import ixmeza.io.FileInfo;

import java.io.IOException;

/**
 * A size-based rule. It applies
 * to any file whose (uncompressed) data-size in bytes is &ge; a given minimum.
 * 
 */
public class DataSizeRule implements Rule
{
    protected long size;
    protected float level;
    
    /**
     * Construct a rule with a given minimum file data-size, in bytes,
     * and a maximum difference-threshold created by multiplying the
     * given level-factor times the file's block-size.
     * @param size
     * @param level
     */
    public DataSizeRule (long size, float level)
    {
        this.size = size;
        this.level = level;
    }
    
    /**
     * Return true if metadata is for a data-file of at least the minimum size, else false.
     * @see com.tornetia.diffengine.api.Rule#applicable(ixmeza.io.FileInfo)
     */
    public boolean applicable (FileInfo metadata)
    {
        // Null metadata and directories never apply. The bound is inclusive: a file of exactly
        // size bytes applies.
        return ((metadata != null) && !metadata.isDirectory()) &&
               (metadata.getForkLength(false) >= size);
    }

    /**
     * Return true if metadata is of sufficient size, according to this rule criteria,
     * else false. This should only be called if applicable() has returned true.
     * @see com.tornetia.diffengine.api.Rule#qualified(ixmeza.io.FileInfo)
     */
    public boolean qualified (FileInfo metadata)
    {
        // Metadata is not null-checked here, so callers must have had applicable() return true
        // first.
        return (metadata.getForkLength(false) >= size);
    }


    /**
     * Return the threshold as level times blocks().
     * Return zero if there is no fork info or the result isn't positive.
     * @see com.tornetia.diffengine.api.Rule#threshold(com.tornetia.diffengine.api.FileSummary, int)
     */
    public int threshold (FileSummary summary, int forkID) throws IOException
    {
        final ForkInfo info = summary.getForkInfo(forkID);
        if (info != null)
        {
            // The product is truncated toward zero. For example, 7 blocks at level 0.5 gives 3.5,
            // which becomes 3. A result of zero or less falls through to 0.
            final int result = (int) (info.blocks() * level);
            if (result > 0) return result;
        }
        return 0;           // default result
    }

}
