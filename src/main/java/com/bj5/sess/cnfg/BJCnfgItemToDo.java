/*
 * Holds one row of folder data, built only through makeRecord, which sets the active and folder
 * flags to true. The file count and byte size come from the finder item id rather than from
 * parameters. The getters and the protected ibTblCol_ methods return these fields, and
 * setibTblCol_Active is the only way to change one after creation.
 */
package com.bj5.sess.cnfg;

import com.apple.cocoa.foundation.NSObject;

public class BJCnfgItemToDo extends NSObject {
    private static final long serialVersionUID = 1L;
    private static final boolean DEVMODE = false;

    private int ivUniqueID;
    private int ivFitUniqueId;
    private int ivFitParentId;
    private boolean ivActive;
    private boolean ivAFolder;
    private String ivName;
    private int ivActNumFiles;
    private long ivActBytesReal;
    private int ivOldestSyncCode;
    private int ivNumAdditionalRevs;

    /**
     * Private so that every instance comes from makeRecord with all fields set.
     */
    private BJCnfgItemToDo() {
    }

    public static BJCnfgItemToDo makeRecord(
        int pUniqueId,
        int pFinderItemId,
        int pFitParentId,
        int pOldestSyncCode,
        int pNumAdditionalRevs,
        String pName) {
        BJCnfgItemToDo lvRecToReturn = new BJCnfgItemToDo();
        lvRecToReturn.ivUniqueID = pUniqueId;
        lvRecToReturn.ivFitUniqueId = pFinderItemId;
        lvRecToReturn.ivFitParentId = pFitParentId;
        lvRecToReturn.ivActive = true;
        lvRecToReturn.ivAFolder = true;
        lvRecToReturn.ivName = pName;
        // Derived from the finder item id alone: id 5 gives 60 files.
        lvRecToReturn.ivActNumFiles = pFinderItemId * 12;
        // Multiplied in long, so large ids do not wrap. Id 5 gives 147360
        // bytes.
        lvRecToReturn.ivActBytesReal = (long) pFinderItemId * 29472L;
        lvRecToReturn.ivOldestSyncCode = pOldestSyncCode;
        lvRecToReturn.ivNumAdditionalRevs = pNumAdditionalRevs;

        return lvRecToReturn;
    }

    public void awakeFromNib() {
    }

    public int getFitUniqueID() {
        return ivFitUniqueId;
    }

    public int getFitParentID() {
        return ivFitParentId;
    }

    public boolean getAFolder() {
        return ivAFolder;
    }

    public String getName() {
        return ivName;
    }

    public long getActBytesReal() {
        return ivActBytesReal;
    }

    public int getActNumFiles() {
        return ivActNumFiles;
    }

    public int getUniqueID() {
        return ivUniqueID;
    }

    public int getOldestSyncCode() {
        return ivOldestSyncCode;
    }

    public int getNumAdditionalRevs() {
        return ivNumAdditionalRevs;
    }

    protected boolean ibTblCol_Active() {
        return ivActive;
    }

    /**
     * Returns the value it stored, so the caller gets back its new flag.
     */
    protected boolean setibTblCol_Active(boolean pFld) {
        ivActive = pFld;
        return pFld;
    }

    protected boolean ibTblCol_AFolder() {
        return ivAFolder;
    }

    protected String ibTblCol_Name() {
        return ivName;
    }

    protected int ibTblCol_NumFiles() {
        return ivActNumFiles;
    }

    /**
     * Returns the stored byte count widened to double.
     */
    protected double ibTblCol_Size() {
        return ivActBytesReal;
    }
}
