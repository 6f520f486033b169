package com.bj5.bridge;

import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJUserVrsnCheckInfo;

/**
 * Interface to an Auto Update provider.
 */
public interface AutoUpdater {

	/** Interface Code for App check. */
	public static final int CHK_TYPE_APP = 0;
	/** Interface Code for Account check. */
	public static final int CHK_TYPE_ACCT = 1;
	/** Interface Code for User check. */
	public static final int CHK_TYPE_USER = 2;

	/** Interface Code for a User check when installing a lone setup. */
	public static final int CHK_TYPE_ADD_LONE_SETUP = 10;


	/** No update. */
	public static final int UPDT_TYPE_NONE = 0;
	/** Optional update. */
	public static final int UPDT_TYPE_OPTIONAL = 1;
	/** Forced update. */
	public static final int UPDT_TYPE_FORCED = 2;


	/**
	 * A short title for an alert/alerter.
	 * This may do some language translation.
	 */
	public String getAlertableTitle();

	/**
	 * A full message for an alert/alerter.
	 * This may do some language translation.
	 */
	public String getAlertableMessageForButton(String resultString);


	/**
	 * Perform a check of the server with regard to updates for
	 * the specified check-type, with the given configuration observation.
	 * @param config the configuration to be observed by this check
	 * @param checkType one of the CHK_TYPE_* values.
	 * @return a UPDT_TYPE_* value indicating update determination,
	 * or UPDT_TYPE_NONE for errors or unusual outcomes.
     */
	public int performCheck(BJNetThreadObserver config, int checkType)
			throws Exception;

	/**
	 * Tells whether the user needs to do additional authentication.
	 * @return true if auth needed, false otherwise
	 * @throws Exception if the determination fails
     */
	public boolean isAuthenticationNeeded() throws Exception;

	/**
	 * Returns the information from the last server check.
	 * This method is only useful after a check has been performed.
	 * @return a check-info instance
     */
	public BJUserVrsnCheckInfo getLastCheckInfo();

	/**
	 * This method basically does a server download, but if
	 * the auto-updater supports multiple phased downloads,
	 * then this phase will be the one for downloading.
	 */
	public void performDownload(BJNetThreadObserver config)
			throws Exception;

	/**
	 * This method helps set-up for platform-specific
	 * processing before the updater actually happens.
	 * @param runThis what to run to do the actual update
     */
	public void performUpdate(Runnable runThis) throws Exception;
}
