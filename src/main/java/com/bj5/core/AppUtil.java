package com.bj5.core;

import com.bj5.bridge.AutoUpdater;
import com.bj5.sess.backend.BJNetThreadObserver;

/**
 * Class is utility for common Java application-level tasks.
 */
public class AppUtil {
    // If true, means the software crashed the last time it ran
    private static boolean crashedLastSession = false;
    
    /**
     * Stays false until setCrashedLastSession is called. The value lives only in this process.
     */
    public static boolean getCrashedLastSession() {
        return crashedLastSession;
    }

    public static void setCrashedLastSession(boolean state) {
        crashedLastSession = state;
    }


    /**
     * Makes an instance of Exception constructed from two Strings and logs the
     * error message string.
     * The title becomes the exception's message, and the message string
     * becomes the message of its cause.
     * <p>
     * The exception is returned rather than thrown, so the caller decides
     * where to throw it.
     */
    public static Exception alertableWithLogging(String titleString, String messageString)
    {
        // Only the message string is logged; the title goes only into the returned exception.
        BJLogger.addLine(messageString);
        return alertable(titleString, messageString);
    }

    /**
     * Makes an instance of Exception constructed from two Strings.
     * The title becomes the exception's message, and the message string
     * becomes the message of its cause.
     * <p>
     * The exception is returned rather than thrown, so the caller decides
     * where to throw it.
     */
    public static Exception alertable(String titleString, String messageString)
    {
        return new Exception(titleString, new Exception(messageString));
    }

    /**
     * Performs a Check to determine whether this version is OK to continue in the current session. <br>
     * Any exception thrown by the check is NOT caught by this method. <br>
     *
     * @param updater Reference to the updater instance
     * @param observer Reference to the thread observer (usually the thread itself)
     * @param checkType type of check passed to the updater
     * @return FALSE if the check reports update type 2, TRUE otherwise
     */
    public static boolean isThisAppVersionOK(AutoUpdater updater, BJNetThreadObserver observer, int checkType) throws Exception {
        // The observer receives progress callbacks while the check runs.
        int updateType = updater.performCheck(observer, checkType);
        // Any value other than 2, including negative ones, counts as OK.
        return (updateType != 2);
    }

    // Prevent direct instantiation
    private AppUtil()
    {
        // Does nothing
    }
}
