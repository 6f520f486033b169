/*
 * Base for the canned replies: each subclass fills the reply array when it is built. fakeReply
 * optionally logs the call, then stamps the current time into the last element and returns that
 * same array. Static helpers log parameter pairs and properties, and derive a stable fake database
 * user id from the stored storage path.
 */
package com.bj5.core.commdb;

import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.core.PathUtil;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;

class Reply {

    static String USR_ALLOC_GB = "1";
    static String USR_CRYPT_REALM = "9";
    static String USR_EMAIL = "nil@mailbox.example";

    /**
     * Used when a subclass sets no array of its own; the trailing 0 is the slot that
     * fabricateTimestamp replaces.
     */
    protected String reply[] = new String[] { "ERROR_EMPTY", "Unknown CGI name", "0" };

    /**
     * When true, fakeReply logs the CGI name, the parameters and the auth pairs before replying.
     */
    protected boolean paramLog;

    protected static void logParams(String prefix, String[][] params) {
        if (params == null) {
            BJLogger.addLine(prefix + " -- logParams() received null");
            return;
        }
        for (int i= 0; i < params.length; i++) {
            String name = params[i][0];
            String value = params[i][1];
            value = Conversions.visible(value);
            BJLogger.addLine(prefix + "[" + i + "] " + name + " = " + value);
        }
    }

    protected static void logProps(String prefix, Properties props) {
        Iterator iterator = props.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            String value = props.getProperty(key.toString());
            value = Conversions.visible(value);
            BJLogger.addLine(prefix + key + " = " + value);
        }
    }
    
    /**
     * Fakes a database user id, derived from the storage path in the shared prefs.
     */
    protected static int fakeDbUserID() {
        BJdbPrefs prefs = BJSettingsDB.sharedPrefs();
        if (prefs == null) {
            return 2;
        }
        String strgPath = prefs.auxGet("~strgPath", "");
        strgPath = PathUtil.canonicalUnslashed(strgPath);
        if (strgPath.length() == 0) {
            return 3;
        }
        // Masking to 24 bits keeps the hash non-negative, so the id lies in 100..899; a masked
        // hash of 901 gives 100 + 101 = 201. The values 2 and 3 mark missing prefs or an empty
        // path.
        int hash = 0x00FFFFFF & strgPath.hashCode();
        return 100 + (hash % 800);
    }

    protected Reply() {
        super();
    }

    protected Reply(boolean paramLog) {
        this();
        this.paramLog = paramLog;
    }

    protected String[] fakeReply(String pCGIName, String[][] params, String[][] authArray) {
        mayLogParams(pCGIName, params, authArray);
        return fabricateTimestamp(reply);
    }

    /**
     * Changes the array in place and returns it as is, so callers share the reply's own array; a
     * one-element array is left untouched, so a lone status is never overwritten.
     */
    protected String[] fabricateTimestamp(String[] reply) {
        if (reply.length > 1) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            reply[reply.length - 1] = timestamp;
        }
        return reply;
    }

    protected void mayLogParams(String pCGIName, String[][] params, String[][] authArray) {
        if (!paramLog) {
            return;
        }
        BJLogger.addLine("CGI name: " + pCGIName);
        BJLogger.addLine(" params: ");
        logParams("  ", params);
        BJLogger.addLine(" auth: ");
        logParams("  ", authArray);
    }

    /**
     * Each pair is preceded by delim, including the first; if encoding fails, that pair's text is
     * dropped after its delimiter has already been written.
     */
    protected StringBuffer appendParams(StringBuffer build, String params[][], String delim) {
        if (params == null) return build;
        if (params.length == 0) return build;
        for (int i = 0; i < params.length; i++) {
            build.append(delim);
            String name = params[i][0];
            String value = params[i][1];
            try {
                 build.append(URLEncoder.encode(name, "UTF-8"))
                         .append("=")
                         .append(URLEncoder.encode(value, "UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                // ignored
            }
        }
        return build;
    }

}
