package com.bj5.bridge;

/**
 * Interface to our generic Alert service.
 * <p>
 * Attempts should be made to keep the return values uniform, so any implementation uses the
 * following return values:
 * <br>DefaultReturn, usually returned when only one button is visible.
 * <br>AlternateReturn, when the alternate button is clicked
 * <br>OtherReturn, when any other button is clicked, if there is a third button.
 * <br>ErrorReturn, when anything goes wrong.
 */
public interface Alerter {

	/**
	 * Callers compare against these fixed codes, so every implementation must return them.
	 * ErrorReturn is the only value below OtherReturn.
	 */
	public static final int DefaultReturn = 1;
	public static final int AlternateReturn = 0;
	public static final int OtherReturn = -1;
	public static final int ErrorReturn = -2;

	/** Gives an indication of whether a real alert will be displayed. */
	public boolean isInteractive();

	/**
	 * The three alert variants take the same button texts and return the same codes. Only the
	 * style of the alert differs.
	 */
	public int runAlert(String title, String message,
						String defaultText, String alternateButtonText,
						String otherText);

	public int runCriticalAlert(String title, String message,
								String defaultText, String alternateButtonText,
								String otherText);

	public int runInfoAlert(String title, String message,
							String defaultText, String alternateButtonText,
							String otherText);
}
