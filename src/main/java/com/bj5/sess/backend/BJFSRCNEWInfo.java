package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

/**
 * Keeps track of both the hostInfo and the sessionDate string for the NEW set,
 * along with the time at which it expires.
 */
public class BJFSRCNEWInfo {

	private BJHostInfo ivHostInfo;
	private String ivSessDateStr;
	private long ivExpireCompareMillis;
	
	public BJFSRCNEWInfo(BJHostInfo hostInfo, String pDateString,
			int pMinsTilExpires) {
		super();
		ivHostInfo = hostInfo;
		ivSessDateStr = pDateString;
		// Expiry is counted from construction time.
		setExpiry(pMinsTilExpires);
	}
	public BJHostInfo getHostInfo() {
		return ivHostInfo;
	}

	private void setExpiry(int pExpireMinutes) {
		try {
			// 60L keeps the product long, e.g. 5 minutes gives 300,000 ms. Zero or negative
			// minutes expire at once.
			long lvExpireInMillis = (pExpireMinutes * 60L * 1000);
			ivExpireCompareMillis = System.currentTimeMillis() + lvExpireInMillis;
		}catch (Exception e) {
			ivExpireCompareMillis = System.currentTimeMillis(); //regards this as already expired
			BJLogger.addLine("Caught Exception in BJFSRCNEWInfo.setExpiry(): " + e.getMessage());
		}
	}

	public boolean hasExpired() {
		final long now = System.currentTimeMillis();
		// Strict comparison, so it is not yet expired at the exact expiry millisecond.
		return (now > ivExpireCompareMillis);
	}

	public String getSessDateStr() {
		return ivSessDateStr;
	}


}
