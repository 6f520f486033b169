/*
 * Callbacks a worker thread uses to report progress bar setup, animation, percent, status text,
 * and finishing with an error flag and log.
 */
package com.bj5.sess.cnfg;

public interface BJCnfgActionThrdObserver {

	public void setActionThrdFinished(boolean prmHadErrs, 
		String prmErrLog);

	public void setupProgBar(boolean prmIndtrmnt, 
		double prmPercent);

	public void progBarAnimation(boolean prmAnimate);
	
	public void setCount(double prmPercent);
	
	public void setText(String prmText);
	
	}
