package com.obvenex.core.engine.diskscan;

import java.io.File;

/**
 * The FoundItemListener interface provides a way for objects to receive
 * notifications when an item is found during a disk scan.  It allows for
 * dynamic feedback regarding the scanning process.<br>
 * <br>
 * Example:  During a disk scan, you could update a ticker/console with the name
 * of the item being scanned.
 *
 */
public interface FoundItemListener {

    /**
     * During a scan of a disk, each file is passed to any objects
     * currently listening for such notifications.  The objects thus can use
     * each item for any desired purpose.
     * @param pFile the file found during the scan.
     */
    public void setFoundItem(File pFile);

}
