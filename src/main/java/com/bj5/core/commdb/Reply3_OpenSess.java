/*
 * Canned session-open reply whose session id is always 51.
 */
package com.bj5.core.commdb;

import java.util.Properties;

class Reply3_OpenSess extends Reply {

    private int sessID = 51;

    protected Reply3_OpenSess(Properties props) {
        reply = new String[] { "OK", "" + sessID, "1", "0", "0" };
    }
}
