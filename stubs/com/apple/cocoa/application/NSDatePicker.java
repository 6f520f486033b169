// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSDate;
import com.apple.cocoa.foundation.NSGregorianDate;

public class NSDatePicker extends NSControl {
	public NSDatePicker() {
		objectValue = new NSGregorianDate();
	}

	public NSDate dateValue() {
		return (NSDate) objectValue;
	}

	public void setDateValue(NSDate date) {
		objectValue = date;
	}
}
