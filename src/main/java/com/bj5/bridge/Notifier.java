package com.bj5.bridge;

/**
 * Public interface to the Notification senders.
 */
public interface Notifier {

	/** Get the puid installed in the Notifier. */
	public int puid();

	/** Did what needed to be done with this notice. */
	public void traceReceived(Object received);

	/**
	 * Create/find a Notice based on the observable, where the actual notice delivered
	 * includes the puid as a part of the object-part.
	 */
	public Notice noticeForObject(Object objFrom);

	/**
	 * Post any object with a given and attached puid.
	 */
	void postWithPuidAndExtras(String name, String objectOrKey, Object xValue, String xKey);

	/**
	 * Add an observer with the attached puid.
	 */
	public void addObserverWithPuid(Object o, String sel, String notice, String objOrKey);

	/**
	 * Remove an observer.
	 */
	public void removeObserver(Object o);

}
