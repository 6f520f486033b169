package com.bj5.util;

import java.text.NumberFormat;

import com.bj5.core.BJConstants;

/**
 * The purpose of this class is to format byte counts. Each formatter instance
 * can only be used in one thread.
 */
public class BJFormatByteCount {

    private NumberFormat formatter = NumberFormat.getInstance();
    private String       units     = " B";

    /**
     * Constructor.
     * 
     * @param equalUnitsSpacing if true pads the bytes unit with a trailing
     *            space so all units are equal in total amount of text.
     */
    public BJFormatByteCount(boolean equalUnitsSpacing) {
        formatter.setMaximumFractionDigits(1);
        units = equalUnitsSpacing ? " B " : " B";
    }

    /**
     * Formats a byte count as bytes, KB or MB; negative counts give "--".
     * 
     * @param byteCount the number of bytes
     */
    public String format(long byteCount) {
        if (byteCount < 0) return "--";
        // Local copy, so the MB and KB units never overwrite the bytes unit chosen in the
        // constructor.
        String units = this.units;
        double count = byteCount;
        // Both limits are strict: exactly 1048576 bytes shows as KB and exactly 1024 as bytes.
        // 1536 bytes gives "1.5 KB" (one fraction digit).
        if (byteCount > BJConstants.MB) {
            count = byteCount / (double) BJConstants.MB;
            units = " MB";
        } else if (byteCount > 1024) {
            count = byteCount / (double) (1024);
            units = " KB";
        }
        return formatter.format(count) + units;
    }
}
