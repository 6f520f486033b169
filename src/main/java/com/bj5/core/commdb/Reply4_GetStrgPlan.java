/*
 * Canned storage-plan reply; only the allocation can vary, taken from reply.allocGB or else from
 * USR_ALLOC_GB.
 */
package com.bj5.core.commdb;

import java.util.Properties;

class Reply4_GetStrgPlan extends Reply {

    protected Reply4_GetStrgPlan(Properties props) {
        String allocGB = props.getProperty("reply.allocGB", USR_ALLOC_GB);
        reply = new String[] { "OK", "1", "1", "12345", "16", "0", "0", "0",
                               "15", "0", allocGB, USR_EMAIL, "0" };
    }
}
