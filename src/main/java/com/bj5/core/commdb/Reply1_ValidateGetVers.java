/*
 * Fixed reply of OK, 4 and 4, with a timestamp in the last slot.
 */
package com.bj5.core.commdb;

class Reply1_ValidateGetVers extends Reply {
    protected Reply1_ValidateGetVers() {
        reply = new String[] { "OK", "4", "4", "0" };
    }
}
