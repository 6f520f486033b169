/*
 * Describes when a backup set runs: once, repeatedly every EveryNum units, or on chosen weekdays,
 * all anchored on a start date-time. recalcDateTime works out the next run and stores it back as
 * the new start, so each call moves the schedule forward from where the last one left it.
 * BJdbBackupSet.recalcNextExecTS calls it for every schedule and drops those that return null.
 */
package com.bj5.localsettings;

import com.bj5.core.BJLogger;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class BJdbSchedule
    implements Cloneable, Serializable {

    private static final long serialVersionUID = 3L;

    /**
     * Type codes as recalcDateTime reads them: 0 one-shot, 1 repeating, 2 selected weekdays; any
     * other value makes recalcDateTime return null.
     */
    private int                 fldSCH_Type;
    private int                 fldSCH_EveryNum;
    /**
     * Unit codes for a repeating schedule: 0 hours, 1 days, 2 weeks, 3 months; any other value is
     * logged and steps one month.
     */
    private int                 fldSCH_EveryType;
    private boolean             fldSCH_Sun;
    private boolean             fldSCH_Mon;
    private boolean             fldSCH_Tue;
    private boolean             fldSCH_Wed;
    private boolean             fldSCH_Thu;
    private boolean             fldSCH_Fri;
    private boolean             fldSCH_Sat;
    private GregorianCalendar  fldSCH_StartDateTime;

    /**
     * The copy shares the start calendar until recalcDateTime replaces it on a past start.
     */
    @Override
    public Object clone()
        throws CloneNotSupportedException {

            return super.clone();
        }

    /**
     * Defaults to repeating every 1 hour from the moment of construction, with no weekdays chosen.
     */
    public BJdbSchedule() {
        super();
        fldSCH_Type = 1;
        fldSCH_EveryNum = 1;
        fldSCH_EveryType = 0;
        fldSCH_Sun = false;
        fldSCH_Mon = false;
        fldSCH_Tue = false;
        fldSCH_Wed = false;
        fldSCH_Thu = false;
        fldSCH_Fri = false;
        fldSCH_Sat = false;
        fldSCH_StartDateTime = new GregorianCalendar();
    }

    public int getType() {
        return fldSCH_Type;
    }
    public void setType(int pInt) {
        fldSCH_Type = pInt;
    }

    public int getEveryNum() {
        return fldSCH_EveryNum;
    }
    public void setEveryNum(int pInt) {
        fldSCH_EveryNum = pInt;
    }

    public int getEveryType() {
        return fldSCH_EveryType;
    }
    public void setEveryType(int pInt) {
        fldSCH_EveryType = pInt;
    }

    public boolean getSun() {
        return fldSCH_Sun;
    }
    public void setSun(boolean pBool) {
        fldSCH_Sun = pBool;
    }

    public boolean getMon() {
        return fldSCH_Mon;
    }
    public void setMon(boolean pBool) {
        fldSCH_Mon = pBool;
    }

    public boolean getTue() {
        return fldSCH_Tue;
    }
    public void setTue(boolean pBool) {
        fldSCH_Tue = pBool;
    }

    public boolean getWed() {
        return fldSCH_Wed;
    }
    public void setWed(boolean pBool) {
        fldSCH_Wed = pBool;
    }

    public boolean getThu() {
        return fldSCH_Thu;
    }
    public void setThu(boolean pBool) {
        fldSCH_Thu = pBool;
    }

    public boolean getFri() {
        return fldSCH_Fri;
    }
    public void setFri(boolean pBool) {
        fldSCH_Fri = pBool;
    }

    public boolean getSat() {
        return fldSCH_Sat;
    }
    public void setSat(boolean pBool) {
        fldSCH_Sat = pBool;
    }

    public GregorianCalendar getStartDateTime() {
        return fldSCH_StartDateTime;
    }
    public void setStartDateTime(GregorianCalendar pTS) {
        fldSCH_StartDateTime = pTS;
    }

    // returns null for a one-shot in the past
    public GregorianCalendar recalcDateTime() throws NullPointerException {
        // Now is taken once, so every comparison in this call uses the same instant.
        GregorianCalendar lvNow = new GregorianCalendar();
        // A null start throws NullPointerException here, which BJdbBackupSet.recalcNextExecTS
        // catches. A future start is returned as the stored calendar itself, seconds untouched,
        // and the schedule is left unchanged.
        if (lvNow.getTime().compareTo(this.fldSCH_StartDateTime.getTime()) < 0) {
            // start is still in the future
            return this.fldSCH_StartDateTime;
        }
        GregorianCalendar lvGCal = null;
        GregorianCalendar lvNewGCal = null;
        lvGCal = this.fldSCH_StartDateTime;
        // Rebuilding from year down to minute zeroes the seconds and milliseconds, so repeated
        // runs land on whole minutes; the rebuilt calendar replaces the stored one even for a
        // one-shot.
        lvNewGCal = new GregorianCalendar(lvGCal.get(GregorianCalendar.YEAR),
                                    lvGCal.get(GregorianCalendar.MONTH),
                                    lvGCal.get(GregorianCalendar.DAY_OF_MONTH),
                                    lvGCal.get(GregorianCalendar.HOUR_OF_DAY),
                                    lvGCal.get(GregorianCalendar.MINUTE)); // leave off seconds/milliseconds
        this.fldSCH_StartDateTime = lvNewGCal;
        if (getType() == 0) {  // one-shot in the past
            return null;
        }
        if (getType() == 1) {  // repeating
            // A do-while always adds at least one step, so a start exactly equal to now still
            // moves on. Example: start 08:00, every 6 hours, now 15:30 gives 14:00, still before
            // now, then 20:00, which is returned. The loop relies on a positive EveryNum to reach
            // now.
            do {
                switch (getEveryType()) {
                    case 0: // hours
                        this.fldSCH_StartDateTime.add(GregorianCalendar.HOUR_OF_DAY, getEveryNum());
                        break;
                    case 1: // days
                        this.fldSCH_StartDateTime.add(GregorianCalendar.DAY_OF_MONTH, getEveryNum());
                        break;
                    case 2: // weeks
                        this.fldSCH_StartDateTime.add(GregorianCalendar.WEEK_OF_YEAR, getEveryNum());
                        break;
                    case 3: // months
                        this.fldSCH_StartDateTime.add(GregorianCalendar.MONTH, getEveryNum());
                        break;
                    default:
                        BJLogger.addLine("An unexpected 'EveryType' was encountered in BJdbSchedule().recalcDateTime().  Value: " + getEveryType());
                        this.fldSCH_StartDateTime.add(GregorianCalendar.MONTH, 1);
                        break;
                }
            } while (this.fldSCH_StartDateTime.getTime().compareTo(lvNow.getTime()) < 0); // i.e. is before now
            // so loop until future is reached.
        }
        else if (getType() == 2) {  // selected weekdays
            boolean lvMatchDay;
            do {
                // The first day checked is the day after the start, keeping the start's hour and
                // minute. The loop ends on the first selected weekday that is not before now, so
                // at least one day flag must be set. Example: start Wednesday 09:00 a week ago,
                // only Monday set, now Thursday 12:00: the Monday in between is skipped as past,
                // and next Monday 09:00 is returned.
                this.fldSCH_StartDateTime.add(GregorianCalendar.DAY_OF_MONTH, 1);
                lvMatchDay = false;
                switch (this.fldSCH_StartDateTime.get(GregorianCalendar.DAY_OF_WEEK)) {
                    case GregorianCalendar.SUNDAY:
                        if (getSun()) {
                            lvMatchDay = true;
                        }
                        break;
                    case GregorianCalendar.MONDAY:
                        if (getMon()) {
                            lvMatchDay = true;
                        }
                        break;
                    case GregorianCalendar.TUESDAY:
                        if (getTue()) {
                            lvMatchDay = true;
                        }
                        break;
                    case GregorianCalendar.WEDNESDAY:
                        if (getWed()) {
                            lvMatchDay = true;
                        }
                        break;
                    case GregorianCalendar.THURSDAY:
                        if (getThu()) {
                            lvMatchDay = true;
                        }
                        break;
                    case GregorianCalendar.FRIDAY:
                        if (getFri()) {
                            lvMatchDay = true;
                        }
                        break;
                    case GregorianCalendar.SATURDAY:
                        if (getSat()) {
                            lvMatchDay = true;
                        }
                        break;
                    default:
                        break;
                }
            } while (lvMatchDay == false || this.fldSCH_StartDateTime.getTime().compareTo(lvNow.getTime()) < 0);
            // so loops until/unless one of the selected days is found in the future.
        }
        else {
            //  not known...
            BJLogger.addLine("An unexpected 'EveryType' was encountered in BJdbSchedule().recalcDateTime().  Value: " + getEveryType());
            // Returning null here makes BJdbBackupSet.recalcNextExecTS remove the schedule, as it
            // does for a past one-shot.
            return null;
        }
        return this.fldSCH_StartDateTime;
    }

}
