/*
 * Static helpers for schedules: one turns a schedule record's type, interval and weekday flags
 * into display text, and two build a calendar for today at a fixed or a random time. The time
 * helpers start from the current date and time in the default zone and overwrite only the
 * time-of-day fields, so the date is today's and the result may already lie in the past.
 */
package com.bj5.util;

import com.bj5.localsettings.BJdbSchedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BJSchedFuncs {

    /**
     * The text depends on getType(): 0 gives a fixed phrase, 1 gives the count plus a unit chosen
     * by getEveryType(), and 2 lists the set weekdays from Sunday to Saturday. Any other type or
     * unit is written into the text as an error marker rather than thrown. Example: type 1, count
     * 3, unit 1 gives "Every 3 Day(s)".
     */
    public static String doSchedDescription(BJdbSchedule pSchedRecord) {
        StringBuffer lvToReturn = new StringBuffer();
        switch (pSchedRecord.getType()) {
            case 0: // once
                lvToReturn.append("Once only");
                break;

            case 1: // every n units
                lvToReturn.append("Every ").append(pSchedRecord.getEveryNum()).append(" ");
                switch (pSchedRecord.getEveryType()) {
                    case 0:
                        lvToReturn.append("Hour(s)");
                        break;
                    case 1:
                        lvToReturn.append("Day(s)");
                        break;
                    case 2:
                        lvToReturn.append("Week(s)");
                        break;
                    case 3:
                        lvToReturn.append("Month(s)");
                        break;
                    default:
                        lvToReturn.append("<error>");
                        break;
                }
                break;

            case 2: // every week on given days
                lvToReturn.append("Every week on ");
                // Tracks whether a day is already written, so the separator goes only between
                // days: Mon and Fri set gives "Every week on Mon, Fri". With no days set the text
                // ends at "Every week on ".
                boolean lvAddedDay = false;
                if (pSchedRecord.getSun()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Sun");
                    lvAddedDay = true;
                }
                if (pSchedRecord.getMon()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Mon");
                    lvAddedDay = true;
                }
                if (pSchedRecord.getTue()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Tue");
                    lvAddedDay = true;
                }
                if (pSchedRecord.getWed()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Wed");
                    lvAddedDay = true;
                }
                if (pSchedRecord.getThu()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Thu");
                    lvAddedDay = true;
                }
                if (pSchedRecord.getFri()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Fri");
                    lvAddedDay = true;
                }
                if (pSchedRecord.getSat()) {
                    if (lvAddedDay) lvToReturn.append(", ");
                    lvToReturn.append("Sat");
                    lvAddedDay = true;
                }
                break;

            default:
                lvToReturn.append("<error unknown type: ").append(pSchedRecord.getType()).append(">");
                break;
        }
        return lvToReturn.toString();
    }

    public static GregorianCalendar generateContinuumDateTime() {
        GregorianCalendar lvDfltDateTime = new GregorianCalendar();
        final int lvHour = 0;
        final int lvMinute = 15;
        lvDfltDateTime.set(Calendar.HOUR_OF_DAY, lvHour);
        lvDfltDateTime.set(Calendar.MINUTE, lvMinute);
        lvDfltDateTime.set(Calendar.SECOND, 0);
        lvDfltDateTime.set(Calendar.MILLISECOND, 0);
        return lvDfltDateTime;
    }

    public static GregorianCalendar generateRandomDateTime(int pStart, int pEnd) {
        GregorianCalendar lvDfltDateTime = new GregorianCalendar();
        final int lvDiff = pEnd - pStart; // in hours
        // One slot per quarter hour plus one, so pEnd itself can be drawn: pStart 1 and pEnd 3
        // give 2 hours, 9 slots, a draw of 0 to 8 and 0 to 120 minutes added, so a time from 01:00
        // to 03:00.
        final int lvIntervals = (lvDiff * 4) + 1;
        final int lvRndmIntrvl = (int) (Math.random() * lvIntervals);
        final int lvMinutesToAdd = (lvRndmIntrvl * 15);
        lvDfltDateTime.set(Calendar.HOUR_OF_DAY, pStart);
        lvDfltDateTime.set(Calendar.MINUTE, 0);
        lvDfltDateTime.set(Calendar.SECOND, 0);
        lvDfltDateTime.set(Calendar.MILLISECOND, 0);
        // Adding minutes rather than setting them lets the hour, and past midnight the day, roll
        // forward; pEnd equal to pStart gives exactly pStart:00.
        lvDfltDateTime.add(Calendar.MINUTE, lvMinutesToAdd);
        return lvDfltDateTime;
    }
}
