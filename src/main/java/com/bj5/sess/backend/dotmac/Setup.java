package com.bj5.sess.backend.dotmac;

import HTTPClient.AuthorizationInfo;
import HTTPClient.CookieModule;
import HTTPClient.DefaultAuthHandler;
import HTTPClient.HTTPConnection;
import HTTPClient.Log;

import java.util.Hashtable;
import java.util.StringTokenizer;

/*
    - general HTTPClient setup: cookies, authorization, interaction, logging */

public class Setup {

    /*
        #setup[]

        - disables prompting and user interaction, then sets up logging */

    static void setup() {
        //
        // cookies & auth
        CookieModule.setCookiePolicyHandler(null);
        // Like the cookie call above, these are static settings, so they change HTTPClient for the
        // whole process, not just one connection.
        DefaultAuthHandler.setAuthorizationPrompter(null);

        DefaultAuthHandler myAuth = new DefaultAuthHandler();
        myAuth.setAuthorizationPrompter(null);

        AuthorizationInfo.setAuthHandler(myAuth);
        //
        // no user interaction
        HTTPConnection.setDefaultAllowUserInteraction(false);
        //
        // : setup logging - from the "rlog" system property
        setupLogging(System.getProperty("rlog", ""));
    }

    /*
        #logging configuration

        - codes separated by commas or blanks, case-insensitive
                -> CONN, RESP, DEMUX, AUTH, COOKI, MODS, SOCKS, URLC
                -> ALL: everything

        - unknown codes are ignored */
    public static void setupLogging(String codes) {
        Hashtable map = loggingMap();

        // Example: "conn, resp" yields CONN and RESP after upper-casing, enabling masks 1 and 2.
        // An empty string, the default when rlog is unset, enables nothing.
        StringTokenizer parser = new StringTokenizer(codes, ", ");

        while (parser.hasMoreTokens()) {
            // Codes only ever switch logging on. Nothing here turns a flag off.
            boolean enabled = true;
            String key = parser.nextToken().trim().toUpperCase();

            Number mask = (Number) map.get(key);

            if (mask != null) {
                Log.setLogging(mask.intValue(), enabled);
            }
        }
    }
    private static Hashtable loggingMap() {
        Hashtable map = new Hashtable();

        map.put("CONN", new Integer(1));
        map.put("RESP", new Integer(2));
        map.put("DEMUX", new Integer(4));
        map.put("AUTH", new Integer(8));
        map.put("COOKI", new Integer(16));
        map.put("MODS", new Integer(32));
        map.put("SOCKS", new Integer(64));
        map.put("URLC", new Integer(128));
        // -1 has every bit set, so ALL enables all flags at once.
        map.put("ALL", new Integer(-1));

        return map;
    }
}
