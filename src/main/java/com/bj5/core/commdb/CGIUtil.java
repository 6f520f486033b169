/*
 * Traces a CGI response array under a given key, one indexed line per element, and only when that
 * key is being traced.
 */
package com.bj5.core.commdb;

import com.bj5.core.BJLogger;

public final class CGIUtil {
    public static void logResponse(String traceKey, String[] response, String label) {
        if (BJLogger.willTrace(traceKey)) {
            // -1 marks a null response and also keeps the loop below from running.
            int len = -1;
            if (response != null) {
                len = response.length;
            }
            BJLogger.addTrace(traceKey, "response in " + label + ", len: " + len);
            for (int i = 0; i < len; i++) {
                BJLogger.addLine("  " + i + ": " + response[i]);
            }
        }
    }
}
