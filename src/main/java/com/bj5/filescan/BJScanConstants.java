/*
 * Integer scan status codes; BJScanStats starts each item at STATUS_NEW.
 */
package com.bj5.filescan;

public interface BJScanConstants {
	
	static final int STATUS_NEW = 0;
	static final int STATUS_INPROG = 1;
	static final int STATUS_DONE = 2;
	
}
