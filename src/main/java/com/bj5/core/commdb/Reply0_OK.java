/*
 * Canned success reply whose trailing 0 becomes a timestamp; the one-string form puts an extra
 * value right after OK.
 */
package com.bj5.core.commdb;

class Reply0_OK extends Reply {

    protected Reply0_OK() {
        this(false);
    }

    protected Reply0_OK(boolean paramLog) {
        reply = new String[] { "OK", "0" };
        this.paramLog = paramLog;
    }

    protected Reply0_OK(String replyAt1) {
        reply = new String[] { "OK", replyAt1, "0" };
    }

}
