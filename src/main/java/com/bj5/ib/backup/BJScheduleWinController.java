/*
 * Drives a modal window that edits one BJdbSchedule. prepareForDisplay must run first: it keeps
 * the schedule and fills seven weekday checkboxes, the interval popup and count, the schedule-type
 * radio rows, and the start date and 12-hour time with an AM/PM choice. pshOK reads the controls
 * back into the same schedule, rebuilding the start as a GregorianCalendar, and ends the modal
 * session with stopModal. pshCancel uses abortModal and changes nothing. The constructor and
 * windowDidMove keep the window frame saved under the nib name.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindowController;
import com.apple.cocoa.foundation.NSNotification;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbSchedule;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BJScheduleWinController extends NSWindowController {
	private static final long serialVersionUID = 1L;

	/**
	 * Frame name, which stays null until the constructor finishes; windowDidMove checks for that.
	 */
	private String ivNibName = null;

	public BJScheduleWinController(String windowNibName) {
		super(windowNibName);

		// Restores the saved frame, or saves the current one so that the name has an entry.
		if (!window().setFrameUsingName(windowNibName)) {
			// just in case it was never saved, so setFrameUsingName returns
			// false
			window().saveFrameUsingName(windowNibName);
		}

		if (!window().setFrameAutosaveName(windowNibName)) {
			BJLogger.addLine(windowNibName + " setFrameAutosaveName was false");
		}

		ivNibName = windowNibName;

	}

	public void windowWillClose(NSNotification aNotification) {

	}

	public void windowDidMove(NSNotification aNotification) {

		if (ivNibName != null) {
			window().saveFrameUsingName(ivNibName);
		}

	}

	/* ***********************************************************************************************
	 * Instance Variables
	 * ** *********************************************************************************************
	 */

	private BJdbSchedule ivSched = null;

	/**
	 * Outlets are connected when the nib loads. prepareForDisplay fills them and pshOK reads them.
	 */
	NSButton chkFri, chkMon;
	NSButton chkSat, chkSun;
	NSButton chkThu, chkTue;
	NSButton chkWed;
	NSPopUpButton popDayMonthYear;
	NSMatrix radAMPMChoice;
	NSMatrix radSchedChoice;
	NSTextField txtDateDay;
	NSTextField txtDateMonth;
	NSTextField txtDateYear;
	NSTextField txtEveryNum;
	NSTextField txtTimeHour;
	NSTextField txtTimeMinute;

	public void pshCancel(NSButton sender) {

		NSApplication lvApp = NSApplication.sharedApplication();

		// abortModal lets the caller tell Cancel from OK, and the schedule keeps its values.
		lvApp.abortModal();

	}

	public void pshOK(NSButton sender) {

		// Each weekday box maps to one day flag, which is true only when the box is on, so a mixed
		// state counts as off.
		if (chkSun.state() == NSCell.OnState) {
			ivSched.setSun(true);
		} else {
			ivSched.setSun(false);
		}

		if (chkMon.state() == NSCell.OnState) {
			ivSched.setMon(true);
		} else {
			ivSched.setMon(false);
		}

		if (chkTue.state() == NSCell.OnState) {
			ivSched.setTue(true);
		} else {
			ivSched.setTue(false);
		}

		if (chkWed.state() == NSCell.OnState) {
			ivSched.setWed(true);
		} else {
			ivSched.setWed(false);
		}

		if (chkThu.state() == NSCell.OnState) {
			ivSched.setThu(true);
		} else {
			ivSched.setThu(false);
		}

		if (chkFri.state() == NSCell.OnState) {
			ivSched.setFri(true);
		} else {
			ivSched.setFri(false);
		}

		if (chkSat.state() == NSCell.OnState) {
			ivSched.setSat(true);
		} else {
			ivSched.setSat(false);
		}

		// The popup's item index is stored as the interval unit, the same index prepareForDisplay
		// selects.
		ivSched.setEveryType(popDayMonthYear.indexOfSelectedItem());

		// The selected row number becomes the schedule type and is used again as the row index on
		// display.
		ivSched.setType(radSchedChoice.selectedRow());

		ivSched.setEveryNum(txtEveryNum.intValue());

		// row 1 of the AM/PM choice is PM
		int lvHour = txtTimeHour.intValue() % 12;
		// The hour field holds 12-hour values (0-11) from Calendar.HOUR, with 12 taken as 0, so PM
		// adds 12; for example, 3 with PM gives 15 and 12 with PM gives 12.
		if (radAMPMChoice.selectedRow() == 1) {
			lvHour += 12;
		}

		// The month text is 1-based while Calendar months are 0-based, so 3 becomes 2 (March).
		// Seconds are left at 0, and GregorianCalendar is lenient by default, so day 31 of month 4
		// rolls over to 1 May.
		ivSched.setStartDateTime(new GregorianCalendar(txtDateYear.intValue(), txtDateMonth.intValue() - 1, txtDateDay.intValue(), lvHour, txtTimeMinute
				.intValue()));

		// With ivSched now null, pshOK needs a fresh prepareForDisplay before it can run again.
		ivSched = null; // not needed

		NSApplication lvApp = NSApplication.sharedApplication();

		lvApp.stopModal();

	}

	/**
	 * These action targets do nothing, since every field is read only when OK is pressed.
	 */
	public void fldDateDay(Object sender) {
	}

	public void fldDateMonth(Object sender) {
	}

	public void fldDateYr(Object sender) {
	}

	public void fldDayMonthYear(Object sender) {
	}

	public void fldEveryCount(Object sender) {
	}

	public void fldSchedChoice(Object sender) {
	}

	public void fldTimeHr(Object sender) {
	}

	public void fldTimeMinute(Object sender) {
	}

	public boolean prepareForDisplay(BJdbSchedule pSched) {

		ivSched = pSched;

		// A null schedule returns false before any control is changed.
		if (ivSched == null) {
			return false;
		}

		if (ivSched.getFri()) {
			chkFri.setState(NSCell.OnState);
		} else {
			chkFri.setState(NSCell.OffState);
		}

		if (ivSched.getMon()) {
			chkMon.setState(NSCell.OnState);
		} else {
			chkMon.setState(NSCell.OffState);
		}

		if (ivSched.getSat()) {
			chkSat.setState(NSCell.OnState);
		} else {
			chkSat.setState(NSCell.OffState);
		}

		if (ivSched.getSun()) {
			chkSun.setState(NSCell.OnState);
		} else {
			chkSun.setState(NSCell.OffState);
		}

		if (ivSched.getThu()) {
			chkThu.setState(NSCell.OnState);
		} else {
			chkThu.setState(NSCell.OffState);
		}

		if (ivSched.getTue()) {
			chkTue.setState(NSCell.OnState);
		} else {
			chkTue.setState(NSCell.OffState);
		}

		if (ivSched.getWed()) {
			chkWed.setState(NSCell.OnState);
		} else {
			chkWed.setState(NSCell.OffState);
		}

		// The stored interval unit is used directly as the popup item index.
		popDayMonthYear.selectItemAtIndex(ivSched.getEveryType());

		// Clearing every row first leaves only the stored type's row on, and selecting it keeps
		// selectedRow in step for pshOK.
		clearButtonMatix(radSchedChoice);
		radSchedChoice.cellAtLocation(ivSched.getType(), 0).setState(NSCell.OnState);
		radSchedChoice.selectCellAtLocation(ivSched.getType(), 0);

		txtEveryNum.setIntValue(ivSched.getEveryNum());

		// The start is split into separate fields here, and pshOK joins them again.
		GregorianCalendar lvCal = ivSched.getStartDateTime();

		txtDateDay.setIntValue(lvCal.get(Calendar.DAY_OF_MONTH));

		// Adding 1 turns Calendar's 0-based month into the 1-based number shown, so 2 shows as 3.
		txtDateMonth.setIntValue(lvCal.get(Calendar.MONTH) + 1);

		txtDateYear.setIntValue(lvCal.get(Calendar.YEAR));

		// Calendar.HOUR runs 0-11, so 12:30 PM shows hour 0 with PM selected, which pshOK turns
		// back into 12.
		txtTimeHour.setIntValue(lvCal.get(Calendar.HOUR));

		txtTimeMinute.setIntValue(lvCal.get(Calendar.MINUTE));

		clearButtonMatix(radAMPMChoice);
		// AM_PM is 0 for AM and 1 for PM and serves directly as the row index.
		radAMPMChoice.cellAtLocation(lvCal.get(Calendar.AM_PM), 0).setState(NSCell.OnState);
		radAMPMChoice.selectCellAtLocation(lvCal.get(Calendar.AM_PM), 0);

		return true;

	}

	/**
	 * Clears all of the button cells in the first column of the matrix.
	 * 
	 * @param pMatrix
	 *            the matrix to clear
	 */
	private void clearButtonMatix(NSMatrix pMatrix) {

		int rows = pMatrix.numberOfRows();

		// Only column 0 is reset, matching how rows are set and read elsewhere.
		for (int i = 0; i < rows; i++) {
			pMatrix.cellAtLocation(i, 0).setState(NSCell.OffState);
		}

	}

}
