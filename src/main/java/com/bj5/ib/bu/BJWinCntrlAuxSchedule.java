/*
 * Runs a modal editor for one BJdbSchedule. prepareForDisplay copies the schedule's weekday flags,
 * repeat settings and start date and time into the window's controls. pshOK writes the controls
 * back into that same object and ends the modal session with stopModal. pshCancel ends it with
 * abortModal and changes nothing. prepareForDisplay must succeed with a non-null schedule before
 * each OK, because pshOK uses ivSched directly and clears it when done. The window frame is
 * restored from, and saved under, the nib name.
 */
package com.bj5.ib.bu;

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

import java.util.GregorianCalendar;

public class BJWinCntrlAuxSchedule extends NSWindowController {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Kept so windowDidMove can save the frame under the same name the constructor restored it
	 * from.
	 */
	private String ivNibName = null;

	NSButton chkSun;
	NSButton chkMon;
	NSButton chkTue;
	NSButton chkWed;
	NSButton chkThu;
	NSButton chkFri;
	NSButton chkSat;
	
	NSTextField txtDateDay;
	NSTextField txtDateMonth;
	NSTextField txtDateYear;
	
	NSTextField txtTimeHour;
	NSTextField txtTimeMinute;
	
	NSPopUpButton popDayMonthYear;
	
	NSMatrix radSchedChoice;
	
	NSTextField txtEveryNum;
	
	NSMatrix radAMPMChoice;
	
	/**
	 * The schedule under edit: set by prepareForDisplay and reset to null at the end of pshOK, so
	 * every OK needs a fresh prepareForDisplay call first.
	 */
	private BJdbSchedule ivSched = null;
	
	public BJWinCntrlAuxSchedule(String pNibName) {
		super(pNibName);
		// When nothing has been saved under this name yet, the nib's own frame is saved so later
		// launches have a value. A false result from setFrameAutosaveName is only logged.
		if(!this.window().setFrameUsingName(pNibName)) {
			this.window().saveFrameUsingName(pNibName);
		}
		if(!this.window().setFrameAutosaveName(pNibName)) {
			BJLogger.addLine(pNibName + " setFrameAutosaveName was false");
		}
		this.ivNibName = pNibName;
	}
	
	public void fldDateDay(Object sender) {
		
	}
	
	public void fldDateMonth(Object sender) {
		
	}

	public void fldDateYr(Object sender) {
		
	}

	public void fldTimeHr(Object sender) {
		
	}

	public void fldTimeMinute(Object sender) {
		
	}

	public void fldEveryCount(Object sender) {
		
	}

	public void fldDayMonthYear(Object sender) {
		
	}

	public void fldSchedChoice(Object sender) {
		
	}

	public void pshCancel(NSButton sender) {
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.abortModal();
	}

	public void pshOK(NSButton sender) {

		// Any checkbox state other than OnState, such as a mixed state, is stored as false.
		if(this.chkSun.state() == NSCell.OnState) {
			this.ivSched.setSun(true);
		} else {
			this.ivSched.setSun(false);
		}
		if(this.chkMon.state() == NSCell.OnState) {
			this.ivSched.setMon(true);
		} else {
			this.ivSched.setMon(false);
		}
		if(this.chkTue.state() == NSCell.OnState) {
			this.ivSched.setTue(true);
		} else {
			this.ivSched.setTue(false);
		}
		if(this.chkWed.state() == NSCell.OnState) {
			this.ivSched.setWed(true);
		} else {
			this.ivSched.setWed(false);
		}
		if(this.chkThu.state() == NSCell.OnState) {
			this.ivSched.setThu(true);
		} else {
			this.ivSched.setThu(false);
		}
		if(this.chkFri.state() == NSCell.OnState) {
			this.ivSched.setFri(true);
		} else {
			this.ivSched.setFri(false);
		}
		if(this.chkSat.state() == NSCell.OnState) {
			this.ivSched.setSat(true);
		} else {
			this.ivSched.setSat(false);
		}
		
		// The pop-up index and the radio row are stored as raw integers, and prepareForDisplay
		// feeds them back the same way, so the order of items in the nib must stay fixed.
		this.ivSched.setEveryType(this.popDayMonthYear.indexOfSelectedItem());
		this.ivSched.setType(this.radSchedChoice.selectedRow());
		
		this.ivSched.setEveryNum(this.txtEveryNum.intValue());

		// Converts the 12-hour display to a 24-hour value. For example, 12 AM becomes 0, 12 PM
		// becomes 0+12=12, and 3 PM becomes 15.
		int lvHour = this.txtTimeHour.intValue();
		if(lvHour == 12) { // 12 is the first hour of its half of the day
			lvHour = 0;
		}
		if(this.radAMPMChoice.selectedRow() == 1) { // PM selected
			lvHour = lvHour + 12;
		}
		
		// The month field is 1-based and GregorianCalendar months are 0-based, so 3 becomes 2
		// (March). Fields are not range-checked, and a lenient calendar rolls excess values over,
		// so day 32 of January becomes February 1.
		this.ivSched.setStartDateTime(new GregorianCalendar(this.txtDateYear.intValue(), 
				this.txtDateMonth.intValue()-1, this.txtDateDay.intValue(), lvHour, this.txtTimeMinute.intValue()));

		// Cleared before stopModal, so the controller keeps no reference to the schedule after the
		// session ends.
		this.ivSched = null;
		
		NSApplication lvApp = NSApplication.sharedApplication();
		lvApp.stopModal();
	}
	
	public boolean prepareForDisplay(BJdbSchedule pSched) {
		
		// A null schedule returns false and leaves every control as it was.
		this.ivSched = pSched;
		
		if(this.ivSched == null) {
			return false;
		}
		
		if(this.ivSched.getFri()) {
			this.chkFri.setState(NSCell.OnState);
		} else {
			this.chkFri.setState(NSCell.OffState);
		}
		if(this.ivSched.getMon()) {
			this.chkMon.setState(NSCell.OnState);
		} else {
			this.chkMon.setState(NSCell.OffState);
		}
		if(this.ivSched.getSat()) {
			this.chkSat.setState(NSCell.OnState);
		} else {
			this.chkSat.setState(NSCell.OffState);
		}
		if(this.ivSched.getSun()) {
			this.chkSun.setState(NSCell.OnState);
		} else {
			this.chkSun.setState(NSCell.OffState);
		}
		if(this.ivSched.getThu()) {
			this.chkThu.setState(NSCell.OnState);
		} else {
			this.chkThu.setState(NSCell.OffState);
		}
		if(this.ivSched.getTue()) {
			this.chkTue.setState(NSCell.OnState);
		} else {
			this.chkTue.setState(NSCell.OffState);
		}
		if(this.ivSched.getWed()) {
			this.chkWed.setState(NSCell.OnState);
		} else {
			this.chkWed.setState(NSCell.OffState);
		}

		this.popDayMonthYear.selectItemAtIndex(this.ivSched.getEveryType());
		
		// Turns all rows off first, so only the stored row is on. The matrices are used as a
		// single column (column 0).
		this.clearButtonMatix(this.radSchedChoice);
		this.radSchedChoice.cellAtLocation(this.ivSched.getType(), 0).setState(NSCell.OnState);
		this.radSchedChoice.selectCellAtLocation(this.ivSched.getType(), 0);
		
		this.txtEveryNum.setIntValue(this.ivSched.getEveryNum());
	
		GregorianCalendar lvCal = this.ivSched.getStartDateTime();
		
		this.txtDateDay.setIntValue(lvCal.get(java.util.Calendar.DAY_OF_MONTH));
		this.txtDateMonth.setIntValue(lvCal.get(java.util.Calendar.MONTH)+1); // Jan is month 0
		this.txtDateYear.setIntValue(lvCal.get(java.util.Calendar.YEAR));
		
		// Calendar.HOUR runs 0 to 11, so noon shows as 0 with PM. pshOK maps that back to 0+12=12,
		// which keeps the round trip consistent. AM_PM gives 0 or 1, matching the row pshOK reads
		// as PM.
		this.txtTimeHour.setIntValue(lvCal.get(java.util.Calendar.HOUR));
		this.txtTimeMinute.setIntValue(lvCal.get(java.util.Calendar.MINUTE));
		this.clearButtonMatix(this.radAMPMChoice);
		this.radAMPMChoice.cellAtLocation(lvCal.get(java.util.Calendar.AM_PM), 0).setState(NSCell.OnState);
		this.radAMPMChoice.selectCellAtLocation(lvCal.get(java.util.Calendar.AM_PM), 0);
		
		return true;
	}

	/**
	 * Resets only column 0 of every row, which is the layout prepareForDisplay relies on.
	 */
	private void clearButtonMatix(NSMatrix pMatrix) {
		int rows = pMatrix.numberOfRows();
		for(int i=0; i<rows; i++) {
			pMatrix.cellAtLocation(i, 0).setState(NSCell.OffState); // 0 = Off
		}
	}

	public void windowWillClose(NSNotification aNotification) {
		
	}
	
	/**
	 * Saves the frame after every move; the autosave name set in the constructor uses the same
	 * key.
	 */
	public void windowDidMove(NSNotification aNotification) {
		if(this.ivNibName != null) {
			this.window().saveFrameUsingName(this.ivNibName);
		}
	}
	
}
