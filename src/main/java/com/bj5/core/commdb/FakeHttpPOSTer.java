/*
 * Stands in for the remote CGI server: doPost looks up the CGI name in a map of canned Reply
 * objects and returns their values without any network traffic. The constructor works in a fixed
 * order: credentials first, then properties built from an optional per-protocol file and the
 * prefs, and only then the replies, some of which read those properties when they are built.
 * getProp answers from the same properties. justSocketConnect always reports success, so callers
 * that probe connectivity go on as if the server were reachable.
 */
package com.bj5.core.commdb;

import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

class FakeHttpPOSTer extends BJHttpPOSTer {

    static boolean ENABLED = false;

    /**
     * Shared by the replies and getProp; it holds protocol, the reply.* and prefs.* keys, and
     * whatever the per-protocol file defines.
     */
    private Properties fakeProps;
    private Map<String,Reply> fakeMap;

    FakeHttpPOSTer(BJdbPrefs prefs) {
        super();

        //
        // init auth -- based on the db/prefs, as it would be in the standalone access
        //
        setAuthorization("NoAcctId", "NoAcctPass", "NoCompId", "NoCompPass");
        // The placeholder credentials stay only when prefs are null; otherwise the prefs values
        // replace them, and any null becomes an empty string before it is encoded.
        if (prefs != null) {
            setAuthorization(prefs.getAccAcctID(), prefs.getAccPswd(), prefs.getAccCompID(), prefs.getAccCompIDPswd());
        }

        //
        // init main props, typically our real info, useful for look at our behavior
        //
        fakeProps = new Properties();
        // Derived from the account id, trimmed and upper-cased; an id of " s3 " gives S3, which
        // initProps lower-cases again to pick My-s3-info.txt.
        String protocolName = protocolName(prefs);
        initProps(fakeProps, protocolName);
        initPropsFromPrefs(fakeProps, prefs);
        // Set after loading, so a protocol key in the file is overwritten by the account-derived
        // name.
        fakeProps.setProperty("protocol", protocolName);

        // init map
        fakeMap = new HashMap<String, Reply>();
        // The replies must be built after fakeProps is filled, because constructors such as
        // Reply2_GetSyncServ copy property values at that moment and never see later changes.
        fakeMap.put("v5-lwVrsnCheck50301.qry", new Reply0_VrsnCheck());
        fakeMap.put("v5-01validateGetVers.qry", new Reply1_ValidateGetVers());
        fakeMap.put("v5-02getSyncServ434.qry", new Reply2_GetSyncServ(fakeProps));
        fakeMap.put("v5-03sessOpen.qry", new Reply3_OpenSess(fakeProps));
        fakeMap.put("v5-04getStrgPlan.qry", new Reply4_GetStrgPlan(fakeProps));
        fakeMap.put("v5-05getFSRCNew.qry", new Reply5_GetFSRCNew(fakeProps));
        fakeMap.put("v5-06getFSRCMap434.qry", new Reply6_GetFSRCMap(fakeProps));
        fakeMap.put("v5-07delStaging.qry", new Reply0_OK());
        fakeMap.put("v5-08sessClose50013.qry", new Reply8_SessClose(fakeProps));
        fakeMap.put("v5-09sessCloseAftAbort.qry", new Reply8_SessClose(fakeProps));
        fakeMap.put("v5-10ConfEmail.qry", new Reply0_OK());
        fakeMap.put("v5-lwCompIdValidateGetCrypto.qry", new ReplySetup_CompIdValidateGetCrypto(fakeProps));
        fakeMap.put("v5-lwSetPassphraseTestSuccess.qry", new Reply0_OK());
        fakeMap.put("v5-lwChangeCompIdPswd.qry", new Reply0_OK());
    }

    private String protocolName(BJdbPrefs prefs) {
        return (prefs == null) ? "" : prefs.getAccAcctID().trim().toUpperCase();
    }

    /*
    * Loads the per-protocol properties file, if any, and maps its <protocol>-prefixed
    * values to the reply.* names used by the fake replies.
    */
    private void initProps(Properties props, String protocolName) {
        // An empty name, as when prefs are null, loads nothing and sets none of the reply.* keys,
        // so the replies fall back to their own defaults.
        if ( (protocolName == null) || (protocolName.length() == 0) ) {
            BJLogger.addTrace("cgi.fake", "initProps: ... NOTHING LOADED");
            return;
        }

        String protocolLowerCase = protocolName.toLowerCase();

        //
        // try to load some twiddable properties
        // 
        // (1) properties of the form:
        //
        // <protocol>\.pathname=.*
        // <protocol>\.secret=.*
        // <protocol>\.username=.*
        //
        // (2) also s3.key.access only if value found (not overwritten by missing)
        //
        // Copy the values in for simplicity:
        //
        // reply.username=<value of <protocol>.username>
        // reply.pathname.sync=<value of <protocol>.pathname>
        // reply.pathname.fsrc=<value of <protocol>.pathname>
        // reply.secret=<value of <protocol>.secret>
        // bjkK1=<value of s3.key.access>
        // bjkK2=""
        //
        // The values are read from ~/Library/BJFake/My-<protocol>-info.txt.
        //
        try {
            String path = "Library/BJFake/My-" + protocolLowerCase + "-info.txt";
            File file = new File(System.getProperty("user.home"), path);
            BJLogger.addTrace("cgi.fake", "initProps: " + file);
            // A missing file also returns here, before the mapping below, so the missing-secret
            // and missing-username defaults apply only when the file exists but lacks those keys.
            if (!file.isFile()) {
                return;
            }
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
                BJLogger.addLine("Loaded faked info from: " + file);
            } finally {
                in.close();
            }
        } catch (Exception ignored) { }

        String pathname = props.getProperty(protocolLowerCase + ".pathname", "");
        props.setProperty("reply.pathname.fsrc", pathname);
        props.setProperty("reply.pathname.sync", pathname);
        String secret = props.getProperty(protocolLowerCase + ".secret", "missing-secret");
        props.setProperty("reply.secret", secret);
        String username = props.getProperty(protocolLowerCase + ".username", "missing-username");
        props.setProperty("reply.username", username);
        String k1 = props.getProperty("s3.key.access");
        if (k1 != null) {
            props.setProperty("bjkK1", k1);
        }
        // bjkK2 is always reset to empty, while bjkK1 is set only when the file supplies
        // s3.key.access.
        props.setProperty("bjkK2", "");
        return;
    }

    private void initPropsFromPrefs(Properties props, BJdbPrefs prefs) {
        if (prefs != null) {
            props.setProperty("prefs.acct.pass", prefs.getAccPswd());
            props.setProperty("prefs.user.name", prefs.getAccCompID());
            props.setProperty("prefs.user.pass", prefs.getAccCompIDPswd());
        }
    }

    // overriding

    @Override
    public String getProp(String key, String fallback) {
        // Reads the fake properties instead of the local configuration, so values such as
        // reply.secret are visible through the same call.
        return fakeProps.getProperty(key, fallback);
    }

    @Override
    public String[] doPost(String pCGIName, String[][] pParameters) {

        BJLogger.addTrace("cgi.fake", "POST to: " + pCGIName);

        // The lookup uses the exact CGI name. For the replies whose code appears here, the array
        // returned is the reply's own field, so a later post to the same name overwrites its
        // timestamp.
        Reply reply = fakeMap.get(pCGIName);
        if (reply != null) {
            String[] replyValues = reply.fakeReply(pCGIName, pParameters, ivAuthArray);
            if (BJLogger.willTrace("cgi.fake.replies")) {
                BJLogger.addTrace("cgi.fake.replies", "to: " + pCGIName);
                if (replyValues == null) {
                    BJLogger.addLine("  replyValues is " + replyValues);
                }
                else {
                    for (int i = 0; i < replyValues.length; i++) {
                        BJLogger.addLine("  [" + i + "] = " + replyValues[i]);
                    }
                }
            }
            return replyValues;
        }

        // An unknown name is logged with the prepared parameter string and then thrown, whereas
        // the real poster reports failures as markers inside the returned array.
        IllegalArgumentException cause = new IllegalArgumentException("No such fake CGI: " + pCGIName);
        String msg = "Unknown fake CGI: " + pCGIName + "\n  params: " + prepParameterString(pParameters);
        BJLogger.addFullException(cause, msg);
        throw cause;
    }

    @Override
    public boolean justSocketConnect(int pMillisSecs) {
        return true;
    }
}
