/*
 * Mutable record of one sync session's server-side details: the host, database session and user
 * identifiers, this month's transferred byte total, and per-session byte and file counters. Every
 * field except the user ID has a plain getter and setter with no validation; the user ID is fixed
 * by the constructor. Counters start at zero and change only through explicit set calls, so
 * callers compute new totals themselves before storing them.
 */
package com.bj5.sess.backend;

public class BJSyncServerInfo {

	private BJHostInfo ivHostInfo;
	/**
	 * Zero until setDBSessionID is called, since the constructor does not set it.
	 */
	private int ivDBSessionID;

	private int ivDBUserID;
	private long ivDBBytesTrnsfrThisMnth;

	/**
	 * Session totals are stored as given; nothing here adds to them or checks them for negative
	 * values.
	 */
	private long ivSessBytesTrnsfr;
	private long ivSessBytesOrig;
	private int ivSessNumFilesGood;
	private int ivSessNumFilesError;
	private int ivSessNumFilesRevDlts;
	private int ivSessNumFilesDltImmed;
	private int ivSessNumFilesDltDates;

	
	public BJSyncServerInfo (BJHostInfo pHostInfo, int pDBUserID) {
		this.ivHostInfo = pHostInfo;
		this.ivDBUserID = pDBUserID;
	}

	public BJHostInfo getHostInfo() {
		return this.ivHostInfo;
	}

	public void setHostInfo(BJHostInfo pHostInfo) {
		this.ivHostInfo = pHostInfo;
	}

	public int getDBSessionID() {
		return this.ivDBSessionID;
	}

	public void setDBSessionID(int pInt) {
		this.ivDBSessionID = pInt;
	}

	public int getDBUserID() {
		return this.ivDBUserID;
	}

	public long getDBBytesTrnsfrThisMnth() {
		return this.ivDBBytesTrnsfrThisMnth;
	}

	public void setDBBytesTrnsfrThisMnth(long pLong) {
		this.ivDBBytesTrnsfrThisMnth = pLong;
	}

	public long getSessBytesTrnsfr() {
		return this.ivSessBytesTrnsfr;
	}

	public void setSessBytesTrnsfr(long pLong) {
		this.ivSessBytesTrnsfr = pLong;
	}

	public long getSessBytesOrig() {
		return this.ivSessBytesOrig;
	}

	public void setSessBytesOrig(long pLong) {
		this.ivSessBytesOrig = pLong;
	}

	public int getSessNumFilesGood() {
		return this.ivSessNumFilesGood;
	}

	public void setSessNumFilesGood(int pInt) {
		this.ivSessNumFilesGood = pInt;
	}

	public int getSessNumFilesError() {
		return this.ivSessNumFilesError;
	}

	public void setSessNumFilesError(int pInt) {
		this.ivSessNumFilesError = pInt;
	}

	public int getSessNumFilesRevDlts() {
		return this.ivSessNumFilesRevDlts;
	}

	public void setSessNumFilesRevDlts(int pInt) {
		this.ivSessNumFilesRevDlts = pInt;
	}

	public int getSessNumFilesDltImmed() {
		return this.ivSessNumFilesDltImmed;
	}

	public void setSessNumFilesDltImmed(int pInt) {
		this.ivSessNumFilesDltImmed = pInt;
	}

	public int getSessNumFilesDltDates() {
		return this.ivSessNumFilesDltDates;
	}

	public void setSessNumFilesDltDates(int pInt) {
		this.ivSessNumFilesDltDates = pInt;
	}
}
