/*
 * Record of a missing folder, holding its ID, a delete date and a byte counter. Equality, hashing
 * and natural order use only the ID, so entries with the same ID but different dates count as
 * equal.
 */
package com.bj5.sess.bu;

import java.sql.Date;

public class BJBUMissingFolder implements Comparable {
	private int ivFitID;
	private Date ivDeleteDate;
	private byte ivDltApprCntr;
	
	public BJBUMissingFolder() {
	}
	
	public BJBUMissingFolder(int pFitID, Date pDeleteDate, byte pDltApprCntr) {
		ivFitID = pFitID;
		ivDeleteDate = pDeleteDate;
		ivDltApprCntr = pDltApprCntr;
	}
	
	public boolean equals(Object pObj) {
		if (pObj != null && pObj instanceof BJBUMissingFolder) {
			if (this.getFitID() == ((BJBUMissingFolder)pObj).getFitID()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return getFitID();
	}
	
	public int compareTo(Object pObj) {
		// Explicit comparisons give ascending ID order without subtracting IDs, which could
		// overflow for IDs far apart.
		if (this.getFitID() < ((BJBUMissingFolder)pObj).getFitID()) {
			return -1;
		} else if (this.getFitID() > ((BJBUMissingFolder)pObj).getFitID()) {
			return 1;
		} else {
			return 0;
		}
	}
	
	public int getFitID() {
		return ivFitID;
	}
	
	public Date getDeleteDate() {
		return ivDeleteDate;
	}
	
	public byte getDltApprCntr() {
		return ivDltApprCntr;
	}
}
