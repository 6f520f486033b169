/*
 * Observer callbacks receiving progress messages and status text with a percent.
 */
package com.bj5.sess.backend;

public interface BJNetThreadObserver {

	boolean prepareForProgress(boolean pIndtrmnt,
			String pMsg);

	boolean setStatus(String pText, double pPercent);

}
