package com.bj5.sess.backend;

import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;
import com.bj5.sess.bu.BUStats;

/**
 * Price plan limits used by the back end.
 *
 * Tracks account and computer storage limits, transfer limits and the
 * revision / deletion options for a session.
 */
public class BJBEPricePlan {

	public static final int STRGTYPE_MULTI = 0;
	public static final int STRGTYPE_SNGL = 1;
	public static final int STRGTYPE_COMBINED = 2;

	//Account Excess Type - if non zero then you can go over the stored data limit for the acct
	public static final int ACCTXCEEDTYPE_NONE = 0;
	public static final int ACCTXCEEDTYPE_LIMITED = 1;
	public static final int ACCTXCEEDTYPE_NOLIMIT = 2;

	//user capacity overrun behavior
	//User - STOP  Stop Backup
	// WARN  Allow backup to proceed
	public static final int USERLIMIT_NONE = 0;
	public static final int USERLIMIT_WARN = 1;
	public static final int USERLIMIT_STOP = 2;

	// Transfer Limit - Limit or No Limit flags
	public static final int TRNSFRTYPE_LIMIT = 0;
	public static final int TRNSFRTYPE_NOLIMIT = 1;

	private static BJBEPricePlan cvThisInstance;

	/**
	 * Null until makeV5Instance has run at least once.
	 */
	public static synchronized BJBEPricePlan getInstance() {
		return cvThisInstance;
	}

	/**
	 * Never returns null; without a plan the caller gets placeholder stats.
	 */
	public static BUStats getStats() {
		BJBEPricePlan plan = BJBEPricePlan.getInstance();
		if (plan != null)
			return plan.stats();
		else
			return new BUStats("Uninitialized pr-plan");
	}
	
	/*
	 * Creates the shared instance if needed and (re)initializes it for the given limit
	 */
	public static synchronized BJBEPricePlan makeV5Instance(int pAcctLimitInGBs) {
		// The instance is reused, so calling this again resets limits and used counters but keeps
		// session byte counts.
		if (cvThisInstance == null)
			cvThisInstance = new BJBEPricePlan();
		cvThisInstance.initForLimit(pAcctLimitInGBs);
		cvThisInstance.initForConfig(BJConfig.config());
		return cvThisInstance;
	}


	public static long getAvailStorageBytes() {
		// GB to bytes as a long, e.g. 5 GB gives 5,368,709,120, which would not fit in an int.
		return getAvailStorageInGB() * 1073741824L;
	}

/**
 * If we have a plan then use its info.
 * If not then fall back to the stored info, else 0.
 * @return available storage in GB
 */
	public static int getAvailStorageInGB() {
		// Prefers the live plan's limit, then the stored value, else 0.
		int res = 0;
		if (getInstance() != null ) {
			res = getInstance().getAcctLimitInGBs();
		} else if (BJSettingsDB.sharedPrefs() != null) {
			res = BJSettingsDB.sharedPrefs().getStrgAvail();
		}
		return res;
	}

	public static boolean isLimitedByStoredSize() {
		return BJConfig.getBoolean("bjkIsLimitedByStoredSize");
	}

/******************************************** non-static ***************************************************/

	private boolean ivIsPreReservedPlan = true;


	private long ivAcctXceedBytes;  //excess in bytes allowed on top of the account capacity
	private long ivAcctBytesLimit;  //max capacity of the account quota, in bytes

	private long ivAcctBytesUsed;  //usage excluding this session
	private long ivAcctBytesRemaining;

	private long ivCompIdBytesLimit;  //max capacity of the computer quota
	private long ivCompIdBytesUsed;  //usage for this compid excluding this session

	private long ivCompIdBytesRemaining;
	private int ivCompIdLimitType;
	private long ivCompIdTrnsfrBytesRemaining;
	private int ivTrnsfrLimitType;
	private int ivAcctXceedType;
	//If ivAcctXceedType is LIMITED then the absolute max which could be written is ivAcctBytesRemaining + ivAcctXceedBytes


	private int ivAcctLimitInGBs;

	private BUStats ivStats = new BUStats();

	private boolean ivDidHitUserLimit;
	private boolean ivDidHitAcctLimit;
	private boolean ivDidHitTrnsfrLimit;

	private long ivStrgBytesUsedThisSession;  //storage added during this gather
	private long ivTrnsfrBytesUsedThisSession;

	private boolean ivMisCnfgDuringGather;


	private int ivRevOption = 3;   
	private int ivRevOpt1Copies = 2; 
	private int ivRevOpt2Copies = 10; 
	private int ivRevOpt2Days = 30;
	private int ivDelOpt1Days = 15; 
	private int ivDelOpt2DaysAll = 30;
	private int ivDelOpt2DaysRevs = 15;
	private int ivFilteredDelDays = 0;
	private int ivItemRemoveDelDays = 0;
	private boolean ivResolveAliases;
	private boolean ivFollowSymLinks;
	private boolean ivDontRecompress;   


	private byte ivMaxRapprB4ForceDelete = 1;
	private byte ivDaysB4ForceDelete = 10;
	private byte ivBkupsB4ForceDelete = 20;

	private int ivDelOption = 2;
	private boolean ivUseRevDelSymLinkOptsFromBUItem;



	private Number testingLimit;
	
	private BJBEPricePlan() {
	}
/**
 * Set the limit values for the account and computer.
 * @param pAcctLimitInGBs account limit in GB
 */
	private void initForLimit(int pAcctLimitInGBs) {
		// Starts with no account excess, computer limit type 2 (USERLIMIT_STOP) and the computer
		// limit equal to the account limit.
		ivAcctXceedType = 0;  //none
		ivAcctXceedBytes = 0;

		// The long literal keeps the product 64-bit, e.g. 3 GB gives 3,221,225,472, above the int
		// maximum.
		ivAcctBytesLimit = pAcctLimitInGBs * 1073741824L;
		ivAcctBytesUsed = 0;

		ivCompIdBytesLimit = pAcctLimitInGBs * 1073741824L;
		ivCompIdBytesUsed = 0;

		ivCompIdLimitType = 2;  //stop

		ivIsPreReservedPlan = true;

		ivAcctLimitInGBs = pAcctLimitInGBs;

		// Must run after the limit fields are set so the remaining values match them.
		calcUsage();

		ivTrnsfrLimitType = 1; //no limit
		// Remaining transfer of 0 only matters under TRNSFRTYPE_LIMIT, where any positive size
		// would then be refused.
		ivCompIdTrnsfrBytesRemaining = 0;
	}

	private void initForConfig(BJConfig config) {
		// TM-aware settings take precedence over specialVersionID.
		if (config.isTMAware) {
			ivRevOpt2Copies = 0;
			ivRevOpt2Days = 15;
			ivDelOpt1Days = 15;
			ivDelOpt2DaysAll = 15;
			ivDelOpt2DaysRevs = 15;
		} else if (config.specialVersionID == 3) {
			ivRevOpt2Copies = 3;
			ivRevOpt2Days = 90;
			ivDelOpt1Days = 90;
			ivDelOpt2DaysAll = 90;
			ivDelOpt2DaysRevs = 30;
		} else {
			ivRevOpt2Copies = 10;
			ivDelOpt2DaysAll = 30;
			ivRevOpt2Days = 30;
			ivDelOpt2DaysRevs = 15;
			ivDelOpt1Days = 15;
		}
	}

	/**
	 * Changes only the limits; used and session counters are kept and remaining values are
	 * recomputed.
	 */
	public synchronized void resetAcctLimitInGBs(int pAcctLimitInGBs) {
		ivAcctBytesLimit = pAcctLimitInGBs * 1073741824L;
		ivCompIdBytesLimit = pAcctLimitInGBs * 1073741824L;
		ivAcctLimitInGBs = pAcctLimitInGBs;
		calcUsage();
	}
	
	public boolean exceededStrgOrTrnsfrHasTriggered() {
		return (ivDidHitAcctLimit || ivDidHitUserLimit || ivDidHitTrnsfrLimit);
	}

	/**
	 * Reset for another session
	 */
	public void reset() {
		// The transfer flag and transfer byte count are not cleared, so
		// exceededStrgOrTrnsfrHasTriggered can stay true into the next session.
		ivStats.resetAll();
		ivStrgBytesUsedThisSession = 0;
		ivDidHitAcctLimit = false;
		ivDidHitUserLimit = false;
		calcUsage();
	}

	private void calcUsage() {
		// Limit 10 GB, used 4 GB, session 1 GB gives 5 GB remaining. Goes negative once session
		// bytes pass the limit.
		ivAcctBytesRemaining = (ivAcctBytesLimit - ivAcctBytesUsed - ivStrgBytesUsedThisSession); 
		ivCompIdBytesRemaining = (ivCompIdBytesLimit - ivCompIdBytesUsed - ivStrgBytesUsedThisSession);
	}

	public BUStats stats() {
		return ivStats;
	}

	/**
	 * Check account and computer limits, then add to session count
	 * if allowed.
	 * @param pSize
	 * @return true if the size can be stored
	 */
	public boolean gatherCanStore(long pSize) { 
		BJLogger.addTrace("strg.limit.store", "size: " + pSize);
		if (isLimitedByStoredSize()) 
			return gatherCanStore_Stored(pSize);
		else 
			return gatherCanStore_Selected(pSize);		
	}

	/**
	 * stored mode has no auto limit behavior - everything must be stored.
	 * @param pSize
	 * @return always true
	 */
	private boolean gatherCanStore_Stored(long pSize) {
		boolean lvToReturn = true;
		// Counts the size but never refuses, so remaining values can go negative.
		ivStrgBytesUsedThisSession += pSize;
		return lvToReturn;
	}

	private boolean gatherCanStore_Selected(final long pSize) { 
		boolean lvToReturn = true;
		try {
			// Only pre-reserved plans are checked; otherwise every size is accepted and counted.
			if (ivIsPreReservedPlan) {
				if (pSize > ivAcctBytesRemaining) {
					if (ivAcctXceedType != ACCTXCEEDTYPE_NONE) {
						if (ivAcctXceedType == ACCTXCEEDTYPE_LIMITED) {
							// Remaining 1 GB plus excess 2 GB accepts sizes up to 3 GB.
							if (pSize > (ivAcctBytesRemaining + ivAcctXceedBytes)) {  //limit plus excess exceeded
								ivDidHitAcctLimit = true;
								lvToReturn = false;
							}
						} else if (ivAcctXceedType == ACCTXCEEDTYPE_NOLIMIT) {
						} else {
							// An unknown excess type is treated as a hard stop.
							lvToReturn = false;
							ivDidHitAcctLimit = true;
						}
						// Sizes accepted past the account limit must still pass the computer
						// limit.
						if (lvToReturn && exceedsCompIdLimits(pSize))
							lvToReturn = false;
					} else {  //not allowed to go over
						ivDidHitAcctLimit = true;
						lvToReturn = false;
					}
				} else {
					//Acct is within range but maybe exceeding computer limits.
					if (exceedsCompIdLimits(pSize))
						lvToReturn = false;
				}
			}

			if (lvToReturn) {
				// Only accepted sizes count towards session usage.
				ivStrgBytesUsedThisSession += pSize;
			}
		} finally {
			// Runs before calcUsage, so it tests the pre-add remaining. It sets ivDidHitUserLimit
			// even when the account check already refused or the type is WARN.
			exceedsCompIdLimits(pSize);
			calcUsage();
		}
		return lvToReturn;
	}

	/**
	 * flags computer limits.
	 * Depending on setting could continue or stop
	 * @param pSize
	 * @return true if the size exceeds the limit and the limit type stops
	 */
	private boolean exceedsCompIdLimits(final long pSize) { 
		// NONE never flags. WARN flags but allows. Any other type flags and refuses.
		if (ivCompIdLimitType == USERLIMIT_NONE)
			return false;

		if (pSize > ivCompIdBytesRemaining)  {
			ivDidHitUserLimit = true;
			if (ivCompIdLimitType == USERLIMIT_WARN)
				return false;
			else
				return true;
		}

		return false;
	}

	/**
	 * Compares against the account limit alone, without excess bytes.
	 */
	public boolean isOverReserved(long pTotalInDB) {
		if (ivIsPreReservedPlan) {
			if (pTotalInDB > ivAcctBytesLimit)
				return true;
		}
		return false;
	}

	public int getAcctLimitInGBs() { return ivAcctLimitInGBs; }


	public boolean gatherCanTransfer(final long pSize) {
		BJLogger.addTrace("strg.limit.transfer", "size: " + pSize);
		if (isLimitedByStoredSize()) 
			return gatherCanTransfer_Stored(pSize);
		else 
			return gatherCanTransfer_Selected(pSize);		
	}

	private boolean gatherCanTransfer_Stored(final long pSize) {
		boolean lvToReturn = true;
		ivTrnsfrBytesUsedThisSession += pSize;
		return lvToReturn;
	}

	private boolean gatherCanTransfer_Selected(final long pSize) {
		boolean lvToReturn = true;

		if (ivIsPreReservedPlan) {
			// Refused only when the type is LIMIT and the size exceeds what remains.
			if (pSize > ivCompIdTrnsfrBytesRemaining && ivTrnsfrLimitType == TRNSFRTYPE_LIMIT)  {
				ivDidHitTrnsfrLimit = true;
				lvToReturn = false;
			}
		}

		if (lvToReturn) {
			ivTrnsfrBytesUsedThisSession += pSize;
			// Under no-limit this goes negative as transfers add up.
			ivCompIdTrnsfrBytesRemaining -= pSize;
		}

		return lvToReturn;
	}


	public boolean uploadCanStore(long upSize) {
		BJLogger.addTrace("strg.limit.upload", "size: " + upSize);
		
		if (isLimitedByStoredSize()) 
			return uploadCanStore_Stored(upSize);
		else 
			return uploadCanStore_Selected(upSize);			
	}

	/**
	 * Selected mode places no limit on uploads.
	 * @param upSize
	 */
	private boolean uploadCanStore_Selected(long upSize) {
		return true;
	}

	private boolean uploadCanStore_Stored(long upSize) {
		long max = uploadLimit_Stored();
		// A non-positive limit or missing prefs means uploads are not limited.
		if (max <= 0)
			return true;

		BJdbPrefs prefs = BJSettingsDB.sharedPrefs();
		if (prefs == null)  {
			return true;
		}
		
		long actual = prefs.getActualBytesFinal();
		long sum = actual + upSize;
		BJLogger.addTrace("strg.limit.upload", 
				"size: " + upSize + 
				", sum: " + sum +
				", limit: " + max);

		// A sum exactly equal to the limit is allowed.
		return (sum <= max);		
	}

	private long uploadLimit_Stored() {
		// Read once and cached for the instance's lifetime. MB to bytes, e.g. 100 gives
		// 104,857,600. A non-positive value falls through to prefs.
		if (testingLimit == null) {
			final String key = "testStorageLimitMB";
			Number n = BJConfig.getUserOrConfigNumber(key, -1,  -1, 1025);
			testingLimit = new Long(n.longValue() * 1048576L);
			if (n.longValue() > 0)
				BJLogger.addLine(" - - - " + key + " is: " + n + " MB");
		}
		if (testingLimit.longValue() > 0)
			return testingLimit.longValue();
		BJdbPrefs prefs = BJSettingsDB.sharedPrefs();
		if (prefs == null)
			return -1;

		Number strgGB = prefs.auxGetNum("strgUserGB");
		if (strgGB == null)
			return -1;
		// GB to bytes, e.g. 2 gives 2,147,483,648.
		return strgGB.longValue() * 1073741824L;
	}

	//true if the user limit was hit and stops, or the account limit was hit, on a pre-reserved plan
	public boolean isAcctOrUserOverLimit() {
		// An account hit always counts, a user hit only under STOP, and neither counts unless the
		// plan is pre-reserved.
		return (((getDidHitUserLimit() && getCompIdLimitType() == USERLIMIT_STOP)
				|| getDidHitAcctLimit()) && getIsPreReservedPlan()); // acct is always stop
	}
	
	private boolean getIsPreReservedPlan() { return ivIsPreReservedPlan; }
	
	public boolean getDidHitUserLimit() { return ivDidHitUserLimit; }
	private int getCompIdLimitType() { return ivCompIdLimitType; }

	public boolean getDidHitAcctLimit() { return ivDidHitAcctLimit; }

		public int getDelOpt1Days() { return ivDelOpt1Days; }
		public int getDelOpt2DaysAll() {return ivDelOpt2DaysAll; }
		public int getDelOpt2DaysRevs() { return ivDelOpt2DaysRevs; }
		public int getDelOption() { return ivDelOption; }
		public boolean getDontRecompress() { return ivDontRecompress; }
		public boolean getFollowSymLinks() { return ivFollowSymLinks; }
		public boolean getResolveAliases() { return ivResolveAliases; }
		public int getRevOpt1Copies() {	return ivRevOpt1Copies; }
		public int getRevOpt2Copies() {	return ivRevOpt2Copies; }
		public int getRevOpt2Days() { return ivRevOpt2Days; }
		public int getRevOption() { return ivRevOption; }
		public boolean getUseRevDelSymLinkOptsFromBUItem() {
			return ivUseRevDelSymLinkOptsFromBUItem;
		}

		public int getFilteredDelDays() {
			return ivFilteredDelDays;
		}

		public int getItemRemoveDelDays() {
			return ivItemRemoveDelDays;
		}
		
		public byte getMaxRapprB4ForceDelete() {
			return ivMaxRapprB4ForceDelete;
		}

		public byte getDaysB4ForceDelete() {
			return ivDaysB4ForceDelete;
		}

		public byte getBkupsB4ForceDelete() {
			return ivBkupsB4ForceDelete;
		}


	/**
	 * @param pBool whether a misconfiguration occurred during the gather
	 */
	public void setMisCnfgDuringGather(boolean pBool) {
		ivMisCnfgDuringGather = pBool;
	}

	/**
	 * Based on the limit flags and the misconfiguration flag
	 * @return true if the server should be told
	 */
	public boolean getDoSendMisCnfgToSrvr() {
		// True if any limit flag was set or a misconfiguration was recorded.
		return exceededStrgOrTrnsfrHasTriggered() || ivMisCnfgDuringGather;
	}

}
