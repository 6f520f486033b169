package com.obvenex.core.engine.diskscan;

/**
 * The OPScanProgressListener interface provides a way for objects to receive
 * notifications of the progress of an ongoing scan.
 *
 */
public interface OPScanProgressListener {
    /**
     * Receives a primary progress update.
     * @param pPrimaryTotal The total number of items to complete.
     * @param pPrimaryCurrent The number of items completed so far.
     * @param pPrimaryText The message to display for the scan stage.
     * @return True if the ongoing process should stop, false otherwise.
     */
    public boolean setPrimaryStatusWithStop(int pPrimaryTotal, int pPrimaryCurrent, String pPrimaryText);

    /**
     * Secondary progress counterpart of setPrimaryStatusWithStop, with the same meaning for the
     * total, the current count, the text and the return value.
     */
    public boolean setScndryStatusWithStop(int pScndryTotal, int pScndryCurrent, String pScndryText);
}
