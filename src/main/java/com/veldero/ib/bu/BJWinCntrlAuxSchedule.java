/*
 * Edits a BJdbSchedule in a modal dialog whose controls come from the NIB file. prepareForDisplay
 * stores the schedule and copies its weekday flags, repeat settings and start date and time into
 * the controls. pshOK writes the controls back into that same object and ends the modal session,
 * while pshCancel aborts it without writing anything. The window frame is restored and saved under
 * the nib name.
 */
package com.veldero.ib.bu;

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

public class BJWinCntrlAuxSchedule extends NSWindowController {
    private static final long serialVersionUID = 1L;
	private String ivNibName = null;
	/**
	 * Schedule being edited. It is set by prepareForDisplay, written by pshOK, and cleared once OK
	 * finishes, so each display needs a fresh prepareForDisplay call.
	 */
	private BJdbSchedule ivSched = null;

	// Instance Variables - Editing Fields - let NIB file instantiate.
	NSButton chkFri;
	NSButton chkMon;
	NSButton chkSat;
	NSButton chkSun;
	NSButton chkThu;
	NSButton chkTue;
	NSButton chkWed;
	NSMatrix radAMPMChoice;
	NSMatrix radSchedChoice;
	NSPopUpButton popDayMonthYear;
	NSTextField txtDateDay;
	NSTextField txtDateMonth;
	NSTextField txtDateYear;
	NSTextField txtEveryNum;
	NSTextField txtTimeHour;
	NSTextField txtTimeMinute;

    // Constructors
    public BJWinCntrlAuxSchedule(String prmNibName) {
        super(prmNibName);
        // Restores the frame saved under the nib name; if none was saved yet, the current frame is
        // saved so later lookups find one.
        if (!window().setFrameUsingName(prmNibName))
        	window().saveFrameUsingName(prmNibName);
        if (!window().setFrameAutosaveName(prmNibName))
        	BJLogger.addLine(prmNibName + " setFrameAutosaveName was false");
        ivNibName = prmNibName;
    }

    // ================
    // Action Methods
    // ================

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

    /**
     * Aborting leaves ivSched unwritten, so the caller's schedule keeps its earlier values.
     */
    public void pshCancel(NSButton sender) {
        NSApplication lvApp = NSApplication.sharedApplication();
        lvApp.abortModal();
    }
	
    /**
     * Reads ivSched without a null check, so prepareForDisplay must have returned true in this
     * display cycle.
     */
    public void pshOK(NSButton sender) {
    	// SUN
    	if (chkSun.state() == NSCell.OnState)
    		ivSched.setSun(true);
    	else
    		ivSched.setSun(false);
    	// MON
    	if (chkMon.state() == NSCell.OnState)
    		ivSched.setMon(true);
    	else
    		ivSched.setMon(false);
    	// TUE
    	if (chkTue.state() == NSCell.OnState)
    		ivSched.setTue(true);
    	else
    		ivSched.setTue(false);
    	// WED
    	if (chkWed.state() == NSCell.OnState)
    		ivSched.setWed(true);
    	else
    		ivSched.setWed(false);
    	// THU
    	if (chkThu.state() == NSCell.OnState)
    		ivSched.setThu(true);
    	else
    		ivSched.setThu(false);
    	// FRI
    	if (chkFri.state() == NSCell.OnState)
    		ivSched.setFri(true);
    	else
    		ivSched.setFri(false);
    	// SAT
    	if (chkSat.state() == NSCell.OnState)
    		ivSched.setSat(true);
    	else
    		ivSched.setSat(false);
    	// Every Type
    	ivSched.setEveryType(popDayMonthYear.indexOfSelectedItem());	
    	// Schedule Type
    	ivSched.setType(radSchedChoice.selectedRow());	    	
    	// Every Num
    	ivSched.setEveryNum(txtEveryNum.intValue());
    	// Start Date/Time
    	int lvHour = txtTimeHour.intValue();
    	// 12 is the first hour of its half of the day
    	if (lvHour == 12)
    		lvHour = 0;
    	// Row 1 of the AM/PM matrix is PM. For example, 12 PM becomes 0 and then 12, 3 PM becomes
    	// 15, and 12 AM stays 0.
    	if (radAMPMChoice.selectedRow() == 1)
    		lvHour += 12;
    	// The month field is 1-based but GregorianCalendar months are 0-based, so a typed 3
    	// becomes 2, which is March.
    	ivSched.setStartDateTime(
    			new GregorianCalendar(txtDateYear.intValue(),
    								  txtDateMonth.intValue() - 1,
    								  txtDateDay.intValue(),
    								  lvHour,
    								  txtTimeMinute.intValue()));
    						

        ivSched = null;

        NSApplication lvApp = NSApplication.sharedApplication();
        // stopModal gives the code running the modal loop a normal stop, unlike the abort used by
        // cancel.
        lvApp.stopModal();
        
    }

    // =======================
    //  Support Methods
    // =======================

    
    public boolean prepareForDisplay(BJdbSchedule pSched) {
    	
    	// Stored before the check, so a null schedule returns false and leaves the controls as
    	// they were.
    	ivSched = pSched;
    	if (ivSched == null)
    		return false;
    	
    	// Set items on schedule window
    	if (ivSched.getFri())
    		chkFri.setState(NSCell.OnState);
    	else
    		chkFri.setState(NSCell.OffState);
    	
    	if (ivSched.getMon())
    		chkMon.setState(NSCell.OnState);
    	else
    		chkMon.setState(NSCell.OffState);
    	
    	if (ivSched.getSat())
    		chkSat.setState(NSCell.OnState);
    	else
    		chkSat.setState(NSCell.OffState);
    	
    	if (ivSched.getSun())
    		chkSun.setState(NSCell.OnState);
    	else
    		chkSun.setState(NSCell.OffState);
    	
    	if (ivSched.getThu())
    		chkThu.setState(NSCell.OnState);
    	else
    		chkThu.setState(NSCell.OffState);
    	
    	if (ivSched.getTue())
    		chkTue.setState(NSCell.OnState);
    	else
    		chkTue.setState(NSCell.OffState);
    	
    	if (ivSched.getWed())
    		chkWed.setState(NSCell.OnState);
    	else
    		chkWed.setState(NSCell.OffState);
    	
    	// The every-type value doubles as the popup index, and pshOK reads the same index back.
    	popDayMonthYear.selectItemAtIndex(ivSched.getEveryType());	
    	
		// Turns every row off first so only the chosen cell stays on. The row index is the
		// schedule type, matching selectedRow in pshOK.
		clearButtonMatix(radSchedChoice);
		radSchedChoice.cellAtLocation(ivSched.getType(), 0).setState(NSCell.OnState);
		radSchedChoice.selectCellAtLocation(ivSched.getType(), 0);
	
    	txtEveryNum.setIntValue(ivSched.getEveryNum());

    	GregorianCalendar lvCal = ivSched.getStartDateTime();
    	txtDateDay.setIntValue(lvCal.get(Calendar.DAY_OF_MONTH));
    	// Calendar months are 0-based, so March (2) shows as 3.
    	txtDateMonth.setIntValue(lvCal.get(Calendar.MONTH) + 1);
    	txtDateYear.setIntValue(lvCal.get(Calendar.YEAR));
    	// Calendar.HOUR is the 12-hour value from 0 to 11, so noon shows 0 and the AM/PM radio
    	// carries the half of the day; pshOK reverses this.
    	txtTimeHour.setIntValue(lvCal.get(Calendar.HOUR));
    	txtTimeMinute.setIntValue(lvCal.get(Calendar.MINUTE));
    	
		clearButtonMatix(radAMPMChoice);
		// AM_PM is 0 for AM and 1 for PM, used directly as the matrix row.
		radAMPMChoice.cellAtLocation(lvCal.get(Calendar.AM_PM), 0).setState(NSCell.OnState);
		radAMPMChoice.selectCellAtLocation(lvCal.get(Calendar.AM_PM), 0);    	
    		
    	
    	return true;
    }

	// Support Method -- for Radio Button NSMatrices
	private void clearButtonMatix(NSMatrix pMatrix) {
		// Clears column 0 of each row, the same column that the selection calls use.
		int rows = pMatrix.numberOfRows();
		for (int i=0; i< rows; i++)
			pMatrix.cellAtLocation(i, 0).setState(NSCell.OffState);
	}
	
    public void windowWillClose(NSNotification aNotification) {
     }

    public void windowDidMove(NSNotification aNotification) {
	    // Saves the frame under the nib name on each move, so the position survives the next open.
	    if (ivNibName != null)
	        window().saveFrameUsingName(ivNibName);
		}
}
