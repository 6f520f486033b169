/*
 * Holds the outcome of one scan: the item's unique id, a status code, a read-permission error
 * count, error text, and file, folder and byte totals. OPScanner fills it in as its thread ends,
 * and OPScanController copies each getter into the user info of the "ScanFinished" notification.
 */
package com.obvenex.core.engine.diskscan;

public class OPScanTask {

    private int ItmUniqueId = 0;
    /**
     * OPScanner treats 0 as a new scan and turns it into 1 (clean) after a run, unless the run set
     * it to 3 (aborted).
     */
    private int ScanStatus = 0;
    private int ReadPermErrs = 0;
    private String ErrorString = "";
    private int NumFiles = 0;
    private int NumFolders = 0;
    private double Bytes = 0d;

    public OPScanTask() {
    }

    public double getBytes() {
        return Bytes;
    }

    public void setBytes(double bytes) {
        Bytes = bytes;
    }

    public String getErrorString() {
        return ErrorString;
    }

    public void setErrorString(String errorString) {
        ErrorString = errorString;
    }

    public int getItmUniqueId() {
        return ItmUniqueId;
    }

    public void setItmUniqueId(int itmUniqueId) {
        ItmUniqueId = itmUniqueId;
    }

    public int getNumFiles() {
        return NumFiles;
    }

    public void setNumFiles(int numFiles) {
        NumFiles = numFiles;
    }

    public int getNumFolders() {
        return NumFolders;
    }

    public void setNumFolders(int numFolders) {
        NumFolders = numFolders;
    }

    public int getReadPermErrs() {
        return ReadPermErrs;
    }

    public void setReadPermErrs(int readPermErrs) {
        ReadPermErrs = readPermErrs;
    }

    public int getScanStatus() {
        return ScanStatus;
    }

    public void setScanStatus(int scanStatus) {
        ScanStatus = scanStatus;
    }



}
