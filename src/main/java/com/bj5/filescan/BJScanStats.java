/*
 * Holds one item's scan totals under the unique id fixed at construction; counts start at zero and
 * only grow through the add methods, and the bridge copies them into the done notification.
 */
package com.bj5.filescan;

/**
 * Data object used to store and export the statistics once the recursive scan
 * of the folder has been completed. 
 *
 */

public class BJScanStats {
	
	private   int			ItmUniqueId;
	/**
	 * All fields are private with no setters, so status stays STATUS_NEW, the error string empty
	 * and ReadPermErrs zero.
	 */
	private   int 	  	 	ScanStatus = BJScanConstants.STATUS_NEW;
	private   int 		 	ReadPermErrs;
	private   String 		ErrorString = "";
	private   int 			NumFiles;
	private   int 		 	NumFolders;
	private   long           Bytes;

	public BJScanStats(int pUniqueId) {
		super();
		ItmUniqueId = pUniqueId;
	}
	public long getBytes() {
		return Bytes;
	}
	public void addBytes(long bytes) {
		Bytes += bytes;
	}
	public String getErrorString() {
		return ErrorString;
	}
	public int getItmUniqueId() {
		return ItmUniqueId;
	}
	public int getNumFiles() {
		return NumFiles;
	}
	public void addNumFiles(int numFiles) {
		NumFiles += numFiles;
	}
	public int getNumFolders() {
		return NumFolders;
	}
	public void addNumFolders(int numFolders) {
		NumFolders += numFolders;
	}
	public int getReadPermErrs() {
		return ReadPermErrs;
	}
	public int getScanStatus() {
		return ScanStatus;
	}

}
