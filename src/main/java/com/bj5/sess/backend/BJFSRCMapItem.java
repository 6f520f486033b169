package com.bj5.sess.backend;

/**
 * A container for a hostInfo and a dateInt.
 */
public class BJFSRCMapItem {
	
	private BJHostInfo ivHostInfo;
	private int ivSessDateInt;
	
	/**
	 * Both values are stored as given, without any checks.
	 */
	public BJFSRCMapItem(BJHostInfo hostInfo, int pDateInt) {
		super();
		ivHostInfo = hostInfo;
		ivSessDateInt = pDateInt;
	}

	public BJHostInfo getHostInfo() {
		return ivHostInfo;
	}

	public  int getSessDateInt() {
		return ivSessDateInt;
	}


}
