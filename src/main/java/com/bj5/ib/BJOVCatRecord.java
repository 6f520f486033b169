/*
 * Holds one catalog row for display in the recovery outline, formats its dates and sizes as the
 * strings the columns show, and loads its children from the data source the first time they are
 * needed. Folders show empty strings in the date and size columns.
 */
package com.bj5.ib;

import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSObject;
import com.bj5.bridge.CoreBridge;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

public class BJOVCatRecord extends NSObject {

	private static final long serialVersionUID = 1L;

	private String ivDBName;

	private int ivDBUniqueID;

	private int ivDBParentID;
	private boolean ivDBAFolder;
	private long ivDBModSeconds;
	/**
	 * Milliseconds, passed straight to Date in dateBUString.
	 */
	private long ivDBBUMillis; // backup time
	private long ivDBBytesOrig;
	private long ivDBBytesFinal;
	private Date ivDBToDelDate;

	/**
	 * Null until first requested, and null again after a failed fetch, so the next access retries
	 * the query.
	 */
	private NSMutableArray ivChildren;
	private DateFormat ivDateFormat = null;
	/**
	 * Short date without time, used only for the delete date.
	 */
	private DateFormat ivDateOnlyFrmt = DateFormat.getDateInstance(DateFormat.SHORT);

	/**
	 * Limited to one fraction digit in the constructor.
	 */
	private NumberFormat ivByteFormatter = NumberFormat.getInstance();

	public BJOVCatRecord(String prmName, int prmUnqID, int prmParID, boolean prmAFolder, long prmModSecs, long pBUMillis, long pBytesOrig, long pBytesFinal, Date pToDelDate) {
		ivDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		ivDBName = prmName;
		ivDBUniqueID = prmUnqID;
		ivDBParentID = prmParID;
		ivDBAFolder = prmAFolder;
		ivDBModSeconds = prmModSecs;
		ivDBBUMillis = pBUMillis;
		ivDBBytesOrig = pBytesOrig;
		ivDBBytesFinal = pBytesFinal;
		ivDBToDelDate = pToDelDate;

		// Children are fetched lazily on first access.
		ivChildren = null;

		ivByteFormatter.setMaximumFractionDigits(1);

	}

	public String ivDBName() {
		return ivDBName;
	}

	public int ivDBUniqueID() {
		return ivDBUniqueID;
	}

	public int ivDBParentID() {
		return ivDBParentID;
	}

	public boolean ivDBAFolder() {
		return ivDBAFolder;
	}

	public long ivDBModSeconds() {
		return ivDBModSeconds;
	}

	public String ivDBDateModString() {
		if (ivDBAFolder) {
			return "";
		}
		Date lvDate = new Date(ivDBModSeconds);
		return ivDateFormat.format(lvDate);
	}

	public String ivDBToDelDate() {
		if (ivDBToDelDate == null) {
			return "";
		}
		return ivDateOnlyFrmt.format(ivDBToDelDate);
	}

	public long ivDBBUMillis() {
		return ivDBBUMillis;
	}

	public String dateBUString() {
		if (ivDBAFolder) {
			return "";
		}
		Date lvDate = new Date(ivDBBUMillis);
		return ivDateFormat.format(lvDate);
	}

	/**
	 * Scales by the original size: 1572864 bytes becomes 1.5 MB, and the stored size uses the same
	 * unit, so 524288 shows as 0.5 when both are printed.
	 */
	public String sizeOrigStored() {
		if (ivDBAFolder) {
			return "";
		}

		float lvDisplayOrig = 0;
		float lvDisplayFinal = 0;

		String lvSuffix = "";

		// The tests are strict, so exactly 1048576 bytes shows as 1,024 KB and exactly 1024 bytes
		// stays in bytes.
		if (ivDBBytesOrig > 1048576) {
			lvDisplayOrig = ivDBBytesOrig / 1048576.0F;
			lvDisplayFinal = ivDBBytesFinal / 1048576.0F;
			lvSuffix = " MB";
		} else if (ivDBBytesOrig > 1024) {
			lvDisplayOrig = ivDBBytesOrig / 1024.0F;
			lvDisplayFinal = ivDBBytesFinal / 1024.0F;
			lvSuffix = " KB";
		} else {
			lvDisplayOrig = ivDBBytesOrig;
			lvDisplayFinal = ivDBBytesFinal;
			lvSuffix = " B";
		}

		// Only the support tool shows original and stored sizes together, as in "1.5/0.5 MB".
		if (CoreBridge.getIsSupportTool()) {
			return ivByteFormatter.format(lvDisplayOrig) + '/' + ivByteFormatter.format(lvDisplayFinal) + lvSuffix;
		} else {
			return ivByteFormatter.format(lvDisplayOrig) + lvSuffix;
		}
	}

	public NSMutableArray ivChildren() {
		if (ivChildren == null) {
			ivChildren = BJOVCatDataSource.fetchChildren(ivDBUniqueID);
		}
		return ivChildren;
	}

	public BJOVCatRecord childAtIndex(int index) {
		// Assumes the fetch succeeded; numberOfChildren reports 0 when it did not.
		return (BJOVCatRecord) ivChildren().objectAtIndex(index);
	}

	public int numberOfChildren() {
		if (ivChildren() == null) {
			return 0;
		}
		return ivChildren.count();
	}
}
