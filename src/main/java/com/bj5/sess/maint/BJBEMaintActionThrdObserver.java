/*
 * Callbacks through which the maintenance delete and rebuild threads report status text, progress
 * bar state and, at the end, their error flag and log.
 */
package com.bj5.sess.maint;

public interface BJBEMaintActionThrdObserver {
// =======================================
// general
// =======================================
public void setActionThrdFinished(
		boolean pHadErrors, String pErrLog
		);

/**
 * The delete thread passes true with 0 for an indeterminate bar, and false with 100 for a bar
 * whose count runs to 100.
 */
public void setupProgBar(boolean pIndeterminate, double pTotal);
public void progBarAnimation(boolean pStartAnimation);
public void setCount(double pItems);
public void setText(String pText);

}
