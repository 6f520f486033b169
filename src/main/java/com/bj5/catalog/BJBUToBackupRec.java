/*
 * Holds the state of one file or folder as it moves through a backup pass. The constructors fix
 * the name and full path, and in the longer form also the parent, set, item and fit IDs, the
 * folder flag and the forced-full choice. Every other field starts at its Java default (0, false
 * or null) and is filled in later through the setters: final byte count, catalog ID, file access
 * and info, encrypted copy, server path and diff basis. Nothing here checks values, so callers
 * must keep the fields consistent with each other.
 */
package com.bj5.catalog;

import com.tornetia.diffengine.api.FileSummary;

import ixmeza.io.FileAccess;
import ixmeza.io.FileInfo;

import java.io.File;

public class BJBUToBackupRec {
    /**
     * These four public fields have no accessors and are read and written directly by callers;
     * they start as false, 0, null and false.
     */
    public boolean didRetry;
    public long bytesPayload;
    public String redunHash;
    public boolean isSegmented;
    private int ivTempUniqueID;
    private int ivParentID;
    private short ivBuSetID;
    private short ivBuItemID;
    private String ivFileName;
    private String ivFullPath;
    private long ivBytesOrig;
    private long ivBytesFinal;
    private int ivCatUniqueID;
    private FileAccess ivFileAccess;
    private FileInfo ivFileInfo;
    private boolean ivIsHidden;
    private boolean ivHideExtension;
    private boolean ivIsPackage;
    private boolean ivAFolder;
    private File ivEncryptedFile;
    private String ivServerPath;
    private int ivDiffBasisID;
    private FileSummary ivDiffFileSummary;
    private int ivFitID;
    private boolean ivForceFullBackup;

    /**
     * Short form that sets only the name, path and original size; the IDs, fitID and the folder
     * and forced-full flags stay 0 or false, so code reading them on such a record sees those
     * defaults.
     */
    public BJBUToBackupRec(String pFileName, String pFullPath, long pBytesOrig) {
        this.ivFileName = pFileName;
        this.ivFullPath = pFullPath;
        this.ivBytesOrig = pBytesOrig;
    }

    /**
     * tempUniqueID, parentID, buSetID, buItemID, fitID and isForceFullBackup have no setters, so
     * the values given here hold for the record's whole life, while the folder flag can still
     * change through setIsAFolder.
     */
    public BJBUToBackupRec(int tempUniqueID, int pParentID, short pBuSetID, short pBuItemID, String pFileName, String pFullPath, boolean pAFolder, long pBytesOrig, int fitID, boolean isForceFullBackup) {
        this.ivTempUniqueID = tempUniqueID;
        this.ivParentID = pParentID;
        this.ivBuSetID = pBuSetID;
        this.ivBuItemID = pBuItemID;
        this.ivFileName = pFileName;
        this.ivFullPath = pFullPath;
        this.ivAFolder = pAFolder;
        this.ivBytesOrig = pBytesOrig;
        this.ivFitID = fitID;
        this.ivForceFullBackup = isForceFullBackup;
    }

    /**
     * Prints the bare file name, so records for the same name in different folders print alike,
     * and it gives null if the name passed to the constructor was null.
     */
    public String toString() {
        return this.fileName();
    }

    public int tempUniqueID() {
        return this.ivTempUniqueID;
    }

    public int parentID() {
        return this.ivParentID;
    }

    public short buSetID() {
        return this.ivBuSetID;
    }

    public short buItemID() {
        return this.ivBuItemID;
    }

    public String fileName() {
        return this.ivFileName;
    }

    public String fullPath() {
        return this.ivFullPath;
    }

    public long bytesOrig() {
        return this.ivBytesOrig;
    }

    public void setBytesOrig(long pFld) {
        this.ivBytesOrig = pFld;
    }

    /**
     * Stays 0 until setBytesFinal is called, so reading it earlier cannot be told apart from a
     * real size of zero.
     */
    public long bytesFinal() {
        return this.ivBytesFinal;
    }

    public void setBytesFinal(long pFld) {
        this.ivBytesFinal = pFld;
    }

    public int catUniqueID() {
        return this.ivCatUniqueID;
    }

    public void setCatUniqueID(int pFld) {
        this.ivCatUniqueID = pFld;
    }

    public FileAccess ivFileAccess() {
        return this.ivFileAccess;
    }

    public void setFileAccess(FileAccess pFld) {
        this.ivFileAccess = pFld;
    }

    public FileInfo ivFileInfo() {
        return this.ivFileInfo;
    }

    public void setFileInfo(FileInfo pFld) {
        this.ivFileInfo = pFld;
    }

    public boolean isHidden() {
        return this.ivIsHidden;
    }

    public void setIsHidden(boolean pFld) {
        this.ivIsHidden = pFld;
    }

    public boolean hideExtension() {
        return this.ivHideExtension;
    }

    public void setHideExtension(boolean pFld) {
        this.ivHideExtension = pFld;
    }

    public boolean isPackage() {
        return this.ivIsPackage;
    }

    public void setIsPackage(boolean pFld) {
        this.ivIsPackage = pFld;
    }

    public boolean isAFolder() {
        return this.ivAFolder;
    }

    public void setIsAFolder(boolean pFld) {
        this.ivAFolder = pFld;
    }

    public File ivEncryptedFile() {
        return this.ivEncryptedFile;
    }

    public void setEncryptedFile(File prmFile) {
        this.ivEncryptedFile = prmFile;
    }

    /**
     * Deletes the encrypted copy from disk if it is still there, then drops the reference, so a
     * second call does nothing; the result of delete() is not checked, so the reference is cleared
     * even if the file could not be removed.
     */
    public void removeEncryptedFile() {
        if (this.ivEncryptedFile != null) {
            if (this.ivEncryptedFile.exists()) {
                this.ivEncryptedFile.delete();
            }

            this.ivEncryptedFile = null;
        }

    }

    public String ivServerPath() {
        return this.ivServerPath;
    }

    public void setServerPath(String pString) {
        this.ivServerPath = pString;
    }

    public int diffBasisID() {
        return this.ivDiffBasisID;
    }

    public void setDiffBasisID(int pFld) {
        this.ivDiffBasisID = pFld;
    }

    public FileSummary diffFileSummary() {
        return this.ivDiffFileSummary;
    }

    public void setDiffFileSummary(FileSummary pFld) {
        this.ivDiffFileSummary = pFld;
    }

    public int fitID() {
        return this.ivFitID;
    }

    public boolean isForceFullBackup() {
        return this.ivForceFullBackup;
    }
}
