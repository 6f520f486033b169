/*
 * Holds the settings of one backup set: its ID and name, last and next run times, finish action,
 * e-mail and script text, scan totals, and Vectors of backup items, filters and schedules.
 * recalcNextExecTS asks each schedule for its next time through BJdbSchedule.recalcDateTime and
 * drops schedules that return null. It stores the earliest time as the next run time, or null
 * while automatic runs are deferred or no schedule remains. addBUItem draws the new item's ID from
 * BJSettingsDB.sharedPrefs(), and the getters hand out the live Vectors.
 */
package com.bj5.localsettings;

import com.bj5.core.BJLogger;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

public class BJdbBackupSet
    implements Cloneable, Serializable {

    /**
     * Serialized sets are matched on this fixed UID, so changing a field's name or type changes
     * what older streams restore.
     */
    private static final long serialVersionUID = 4L;

    /**
     * These are codes for fldSET_FinishAction; new sets start at FNSHNONE, and setFinishAction
     * stores any int without checking the 0 to 6 range.
     */
    public static final int FNSHNONE = 0;
    public static final int FNSHQUIT = 1;
    public static final int FNSHSLEEP = 2;
    public static final int FNSHRESTART = 3;
    public static final int FNSHSHUTDOWN = 4;
    public static final int FNSHLOGOUT = 5;
    public static final int FNSHTMMACHINE = 6;

    private short               fldSET_UniqueID;
    private String              fldSET_Name;
    private GregorianCalendar   fldSET_LastExecTS;
    private GregorianCalendar   fldSET_NextExecTS;
    private int                 fldSET_FinishAction;
    private boolean             fldSET_DeferAutoExec;
    private boolean             fldSET_DoSendEmail;
    private String              fldSET_EmailAddresses;
    private String              fldSET_AScrpBefore;
    private String              fldSET_AScrpAfter;
    private long                fldSET_ScanSlctdBytes;
    private int                 fldSET_ScanSlctdFiles;
    private int                 fldSET_ScanSlctdFolders;

    private Vector<BJdbBUItem> fldSET_BUItems;
    private Vector<BJdbFilter> fldSET_Filters;
    private Vector<BJdbSchedule> fldSET_Scheds;

    /**
     * Object.clone copies fields by reference, so the copy shares its three Vectors and both
     * calendars with this set; adding a schedule to one shows in the other.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException {

            return super.clone();
        }

    /**
     * Fields get defaults before the ID check, but a zero ID throws before any caller gets the
     * object, so every constructed set has a nonzero ID. prmName is stored as given, null
     * included, replacing the empty default.
     */
    public BJdbBackupSet(short pUniqueId, String prmName) {
        super();
        fldSET_Name = "";
        fldSET_LastExecTS = null;
        fldSET_NextExecTS = null;
        fldSET_EmailAddresses = "";
        fldSET_AScrpBefore = "";
        fldSET_AScrpAfter = "";
        fldSET_ScanSlctdBytes = 0;
        fldSET_ScanSlctdFiles = 0;
        fldSET_ScanSlctdFolders = 0;

        fldSET_BUItems = new Vector<BJdbBUItem>();
        fldSET_Filters = new Vector<BJdbFilter>();
        fldSET_Scheds = new Vector<BJdbSchedule>();

        if (pUniqueId == 0) {
            throw new IllegalArgumentException("UniqueID for Set can not be zero.");
        }
        fldSET_UniqueID  = pUniqueId;
        fldSET_Name  = prmName;
        fldSET_FinishAction  = FNSHNONE;
        // Deferral starts on, so recalcNextExecTS yields null until setDeferAutoExec(false) is
        // called.
        fldSET_DeferAutoExec  = true;
    }

    public short getUniqueID() {
        return fldSET_UniqueID;
    }

    public String getName() {
        return fldSET_Name;
    }
    public void setName(String pString) {
        fldSET_Name = pString;
    }

    public GregorianCalendar getLastExecTS() {
        return fldSET_LastExecTS;
    }
    public void setLastExecTS(GregorianCalendar pCal) {
        fldSET_LastExecTS = pCal;
    }
    /**
     * Puts the Date into a fresh calendar in the default time zone and locale.
     */
    public void setLastExecTSDate(Date date) {
        fldSET_LastExecTS = newGregCalForDate(date);
    }
    private GregorianCalendar newGregCalForDate(Date date) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        return cal;
    }

    /**
     * Returns 0 when no next run time is set, so callers can read 0 as nothing scheduled.
     */
    public long getNextExecTSInMillis() {
        GregorianCalendar nextTS = getNextExecTS();
        if (nextTS != null)
            return nextTS.getTimeInMillis();
        else
            return 0;
        }
    public GregorianCalendar getNextExecTS() {
        return fldSET_NextExecTS;
    }
    public void setNextExecTS(GregorianCalendar pCal) {
        fldSET_NextExecTS = pCal;
    }

    /**
     * Each recalcDateTime call here also moves that schedule's stored start time forward, so this
     * changes the schedules as well as the set.
     */
    public void recalcNextExecTS() {
        // With deferral on, the schedules are neither consulted nor advanced.
        if (getDeferAutoExec()) {
            fldSET_NextExecTS = null;
            return;
        }
        GregorianCalendar lvNewTime;
        GregorianCalendar lvEarliestSoFar = null;
        // iterate on a iterator vs a loop because removing an item
        // at runtime from a Vector causes an exception in a typical loop
        Iterator<BJdbSchedule> lvIterator = fldSET_Scheds.iterator();
        while (lvIterator.hasNext()) {
            BJdbSchedule lvSched = lvIterator.next();
            // A null entry stops the scan, and the result then covers only the schedules before
            // it.
            if (lvSched == null) {
                BJLogger.addLine("recalcNextExecTS() vector iterator produce a null Schedule.");
                break;
            }
            lvNewTime = null;
            try {
                lvNewTime = lvSched.recalcDateTime();
            } catch (NullPointerException npe) {
                BJLogger.addLine("recalcDateTime() generated a NullPointerException in recalcNextExecTS():  " + npe.getMessage());
                fldSET_NextExecTS = null;
                return;
            }
            if (lvNewTime == null) {
                // i.e. a 'one-shot' in the past
                lvIterator.remove(); // removes the last item returned by next()
                // The scan goes on after dropping it, so schedules after it are still compared
                // this pass.
                continue;
            }
            // The first surviving time seeds the minimum.
            if (lvEarliestSoFar == null) {
                lvEarliestSoFar = lvNewTime;
                continue;
            }
            // lvNewTime is guaranteed not null at this point.
            if (lvNewTime.getTime().compareTo(lvEarliestSoFar.getTime()) < 0) {
                lvEarliestSoFar = lvNewTime;
            }
        }
        // remember lvEarliestSoFar could be null if no schedules remain
        fldSET_NextExecTS = lvEarliestSoFar;
    }

    public int getFinishAction() {
        return fldSET_FinishAction;
    }
    public void setFinishAction(int pInt) {
        fldSET_FinishAction = pInt;
    }

    public boolean getDeferAutoExec() {
        return fldSET_DeferAutoExec;
    }
    public void setDeferAutoExec(boolean pBool) {
        fldSET_DeferAutoExec = pBool;
    }

    public boolean getDoSendEmail() {
        return fldSET_DoSendEmail;
    }
    public void setDoSendEmail(boolean pBool) {
        fldSET_DoSendEmail = pBool;
    }

    public String getEmailAddresses() {
        return fldSET_EmailAddresses;
    }
    public void setEmailAddresses(String pString) {
        fldSET_EmailAddresses = pString;
    }

    public String getAScrpBefore() {
        return fldSET_AScrpBefore;
    }
    public void setAScrpBefore(String pString) {
        fldSET_AScrpBefore = pString;
    }

    public String getAScrpAfter() {
        return fldSET_AScrpAfter;
    }
    public void setAScrpAfter(String pString) {
        fldSET_AScrpAfter = pString;
    }

    public long getScanSlctdBytes() {
        return fldSET_ScanSlctdBytes;
    }
    public void setScanSlctdBytes(long pFld) {
        fldSET_ScanSlctdBytes = pFld;
    }

    public int getScanSlctdFiles() {
        return fldSET_ScanSlctdFiles;
    }
    public void setScanSlctdFiles(int pFld) {
        fldSET_ScanSlctdFiles = pFld;
    }

    public int getScanSlctdFolders() {
        return fldSET_ScanSlctdFolders;
    }
    public void setScanSlctdFolders(int pFld) {
        fldSET_ScanSlctdFolders = pFld;
    }

    /**
     * Returns the live Vector, and the setters below replace the reference, so a Vector passed in
     * is shared, not copied.
     */
    public Vector<BJdbBUItem> getBUItems() {
        return fldSET_BUItems;
    }
    public void setBUItems(Vector<BJdbBUItem> pVect) {
        fldSET_BUItems = pVect;
    }
    /**
     * Takes a fresh ID from the shared settings, which increments it there, then appends the new
     * item; Vector.add always returns true.
     */
    public boolean addBUItem(File pFile) {
        short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
        BJdbBUItem lvItem = new BJdbBUItem(lvNextItemUnique, pFile);
        return fldSET_BUItems.add(lvItem);
    }

    public Vector<BJdbFilter> getFilters() {
        return fldSET_Filters;
    }
    public void setFilters(Vector<BJdbFilter> pVect) {
        fldSET_Filters = pVect;
    }
    public boolean addFilter(BJdbFilter pFilt) {
        return fldSET_Filters.add(pFilt);
    }

    public Vector<BJdbSchedule> getScheds() {
        return fldSET_Scheds;
    }
    public void setScheds(Vector<BJdbSchedule> pVect) {
        fldSET_Scheds = pVect;
    }
    public boolean addSched(BJdbSchedule pSched) {
        return fldSET_Scheds.add(pSched);
    }

}
