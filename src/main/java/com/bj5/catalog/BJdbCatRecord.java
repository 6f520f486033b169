/*
 * Holds one catalog entry (IDs, name, folder flag, server path, timestamps and byte counts) and
 * turns some of its values into display strings. The date strings use a short date-and-time format
 * and the size string uses a number format, both for the default locale and both created per
 * record. Folder entries give empty strings for the modified date and the size.
 */
package com.bj5.catalog;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class BJdbCatRecord {
    private int ivDBUniqueID;
    private int ivDBParentID;
    private String ivDBName;
    private long ivDBCreatedSeconds;
    private long ivDBModifiedSeconds;
    private long ivDBBackedUpSeconds;
    private boolean ivDBAFolder;
    private String ivDBPathOnServer;
    private long ivDBBytesReal;
    private long ivDBBytesStored;
    private DateFormat ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private NumberFormat ivByteFormatter = NumberFormat.getInstance();

    public int getDBUniqueID() {
        return this.ivDBUniqueID;
    }

    public void setDBUniqueID(int pInt) {
        this.ivDBUniqueID = pInt;
    }

    public int getDBParentID() {
        return this.ivDBParentID;
    }

    public void setDBParentID(int pInt) {
        this.ivDBParentID = pInt;
    }

    public String getDBName() {
        return this.ivDBName;
    }

    public void setDBName(String pStr) {
        this.ivDBName = pStr;
    }

    public long getDBCreatedSeconds() {
        return this.ivDBCreatedSeconds;
    }

    public void setDBCreatedSeconds(long pLong) {
        this.ivDBCreatedSeconds = pLong;
    }

    public long getDBModifiedSeconds() {
        return this.ivDBModifiedSeconds;
    }

    public void setDBModifiedSeconds(long pLong) {
        this.ivDBModifiedSeconds = pLong;
    }

    /**
     * The stored value goes straight to new Date(long), which reads it as milliseconds since the
     * epoch.
     */
    public String getDBModifiedSecondsString() {
        if (this.ivDBAFolder) {
            return "";
        } else {
            Date lvDate = new Date(this.ivDBModifiedSeconds);
            return this.ivDateFormat.format(lvDate);
        }
    }

    public long getDBBackedUpSeconds() {
        return this.ivDBBackedUpSeconds;
    }

    public void setDBackedUpSeconds(long pLong) {
        this.ivDBBackedUpSeconds = pLong;
    }

    /**
     * Unlike the modified-date string, this one is formatted for folders too.
     */
    public String getDBBackedUpSecondsString() {
        Date lvDate = new Date(this.ivDBBackedUpSeconds);
        return this.ivDateFormat.format(lvDate);
    }

    public boolean getDBAFolder() {
        return this.ivDBAFolder;
    }

    public void setDBAFolder(boolean pBool) {
        this.ivDBAFolder = pBool;
    }

    public String getDBPathOnServer() {
        return this.ivDBPathOnServer;
    }

    public void setDBPathOnServer(String pStr) {
        this.ivDBPathOnServer = pStr;
    }

    /**
     * The unit is chosen from the real size alone, and the stored size is divided by the same
     * number, so both share one suffix. The tests are strict, so exactly 1,048,576 bytes shows in
     * KB as 1,024. Example: real 1,500 and stored 500 give 1500/1024 and 500/1024, printed as
     * "1.465/0.488 KB" with the default three fraction digits in an English locale.
     */
    public String sizeOrigStored() {
        if (this.ivDBAFolder) {
            return "";
        } else {
            float lvDisplayOrig = 0.0F;
            float lvDisplayFinal = 0.0F;
            String lvSuffix = "";
            if (this.ivDBBytesReal > 1048576L) {
                lvDisplayOrig = (float) this.ivDBBytesReal / 1048576.0F;
                lvDisplayFinal = (float) this.ivDBBytesStored / 1048576.0F;
                lvSuffix = " MB";
            } else if (this.ivDBBytesReal > 1024L) {
                lvDisplayOrig = (float) this.ivDBBytesReal / 1024.0F;
                lvDisplayFinal = (float) this.ivDBBytesStored / 1024.0F;
                lvSuffix = " KB";
            } else {
                lvDisplayOrig = this.ivDBBytesReal;
                lvDisplayFinal = this.ivDBBytesStored;
                lvSuffix = " B";
            }

            return this.ivByteFormatter.format(lvDisplayOrig) + "/" + this.ivByteFormatter.format(lvDisplayFinal) + lvSuffix;
        }
    }
}
