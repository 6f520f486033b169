/*
 * Canned version-check reply of seventeen values: a status and 0, fixed version and name strings
 * around the current build code, then two identical server blocks of protocol, port, address, name
 * and 0.
 */
package com.bj5.core.commdb;

import com.bj5.core.BJConstants;

class Reply0_VrsnCheck extends Reply {

    protected Reply0_VrsnCheck() {
        // The final 0 of the second server block is replaced by a timestamp on every reply.
        reply = new String[] {  "OK",       // status
                                "0",
                                "99.8.7",   // long version string
                                "Noname",
                                "" + BJConstants.bjkVersCode(), // build/version number
                                "99.8.7",   // long version string
                                "Noname",
                                "http://",  // protocol
                                "8080",     // port
                                "127.0.0.2",// server
                                "Noname",
                                "0",
                                "http://",  // protocol
                                "8080",     // port
                                "127.0.0.2",// server
                                "Noname",
                                "0",
        }; // 17
    }
}
