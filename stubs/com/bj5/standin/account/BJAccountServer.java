// Stands in for the maker's account server: the *.qry CGIs over HTTPS that com.bj5.core.commdb.BJHttpPOSTer
// posts for BJUserDbGateway (setup, Preferences, enterprise setup), BJBackEndController (each session),
// BJTrialPortalGateway (trial) and BJXUpdater (version check). It signs in the account and computer of each
// request against its settings file, hands a computer the storage server its settings name, and keeps what
// the client changes for the rest of its run. The trial is always refused, and every account that signs in is
// answered unpaid (EXPIRED): only code among the tests marks one paid, before the start. Each request is logged on
// standard output. The key store comes from the JDK's own javax.net.ssl.keyStore properties:
//   java -Djavax.net.ssl.keyStore=standin.p12 -Djavax.net.ssl.keyStorePassword=PASS \
//        -cp "$CP" com.bj5.standin.account.BJAccountServer SETTINGS.properties
package com.bj5.standin.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;

public class BJAccountServer implements HttpHandler {

    /** The accounts answered as paid: none, but those that test code of this package adds before the start. */
    static final Set<String> cvPaidAccounts = new HashSet<>();

    /** Settings and all that the client changed since the start. */
    private final Properties ivSettings;
    private int ivLastSessionId = 1000;

    private BJAccountServer(Properties pSettings) {
        ivSettings = pSettings;
    }

    /** Starts the server on the settings' host and port (default 127.0.0.1:443) and returns. */
    public static void main(String[] pArgs) throws Exception {
        Properties lvSettings = new Properties();
        try (Reader lvIn = new FileReader(pArgs[0])) {
            lvSettings.load(lvIn);
        }
        InetSocketAddress lvAddress = new InetSocketAddress(lvSettings.getProperty("host", "127.0.0.1"),
                Integer.parseInt(lvSettings.getProperty("port", "443")));
        HttpsServer lvServer = HttpsServer.create(lvAddress, 0);
        lvServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        lvServer.createContext("/", new BJAccountServer(lvSettings));
        lvServer.start();
        System.out.println("Account server stand-in on https://" + lvAddress.getHostString() + ":" + lvAddress.getPort());
    }

    @Override
    public void handle(HttpExchange pExchange) throws IOException {
        String lvPath = pExchange.getRequestURI().getPath();
        String lvCGI = lvPath.substring(lvPath.lastIndexOf('/') + 1).replace(".qry", "");
        Map<String, String> lvParams = new HashMap<>();
        for (String lvPair : new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            int lvEq = lvPair.indexOf('=');
            if (lvEq > 0) {
                lvParams.put(URLDecoder.decode(lvPair.substring(0, lvEq), StandardCharsets.UTF_8),
                        URLDecoder.decode(lvPair.substring(lvEq + 1), StandardCharsets.UTF_8));
            }
        }
        String[] lvReply;
        synchronized (this) {
            lvReply = answer(lvCGI, lvParams);
        }
        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + lvPath
                + " Aid=" + decoded(lvParams, "Aid") + " Cid=" + decoded(lvParams, "Cid") + " -> " + lvReply[0]);
        // The client's tokenizer drops empty values, so none is sent; the server's time in ms ends each reply.
        StringBuilder lvBody = new StringBuilder("<BJXRESP/>");
        for (String lvValue : lvReply) {
            lvBody.append(URLEncoder.encode(lvValue.isEmpty() ? " " : lvValue, StandardCharsets.UTF_8)).append('&');
        }
        lvBody.append(System.currentTimeMillis()).append("</BJXRESP>");
        byte[] lvBytes = lvBody.toString().getBytes(StandardCharsets.US_ASCII);
        pExchange.getResponseHeaders().set("Content-Type", "text/html");
        pExchange.sendResponseHeaders(200, lvBytes.length);
        try (OutputStream lvOut = pExchange.getResponseBody()) {
            lvOut.write(lvBytes);
        }
    }

    private String[] answer(String pCGI, Map<String, String> pParams) {
        String lvAcct = decoded(pParams, "Aid");
        String lvComp = decoded(pParams, "Cid");
        String lvRealm = pParams.getOrDefault("RlmCryptRlmId", "");
        String lvError;
        switch (pCGI) {
        case "lwTrialCreate":
        case "lwTrialActivate":
            return new String[] {"ERROR"};
        case "v5-lwVrsnCheck50301":
            return versionCheck(pParams.getOrDefault("VcVrsnId", "0"));
        case "v5-lwValidateAcctGetRealms":
            if ((lvError = signIn(pCGI, pParams, false)) != null) return new String[] {lvError};
            List<String> lvRealms = new ArrayList<>();
            lvRealms.add("OK");
            for (String lvKey : ivSettings.stringPropertyNames()) {
                if (lvKey.startsWith("realm.") && lvKey.endsWith(".account") && lvAcct.equals(ivSettings.getProperty(lvKey))) {
                    String lvId = lvKey.substring(6, lvKey.length() - 8);
                    lvRealms.add(lvId);
                    lvRealms.add(realm(lvId, "name"));
                    lvRealms.add(realm(lvId, "hash").isEmpty() ? "0" : "1");
                    lvRealms.add(realm(lvId, "hint"));
                }
            }
            return lvRealms.toArray(new String[0]);
        case "v5-lwSetEncryptForRealm":
        case "v5-lwCompIdCreate":
            if ((lvError = signIn(pCGI, pParams, false)) != null) return new String[] {lvError};
            if (realm(lvRealm, "account").isEmpty()) return new String[] {"REALM_NOTFOUND"};
            if (!lvAcct.equals(realm(lvRealm, "account"))) return new String[] {"REALM_ID_MISMATCH"};
            String lvHash = decoded(pParams, "RlmCryptHash");
            boolean lvHashSet = !realm(lvRealm, "hash").isEmpty();
            if (pCGI.equals("v5-lwSetEncryptForRealm") && !"1".equals(pParams.get("RlmCryptVldt"))) {
                if (lvHashSet) return new String[] {"REALM_CRYPT_ALREADY_SET"};
                ivSettings.setProperty("realm." + lvRealm + ".hash", lvHash);
                ivSettings.setProperty("realm." + lvRealm + ".hint", decoded(pParams, "RlmCryptHint"));
                return new String[] {"OK"};
            }
            if (lvHashSet && !lvHash.equals(realm(lvRealm, "hash"))) return new String[] {"REALM_HASH_MISMATCH"};
            if (pCGI.equals("v5-lwSetEncryptForRealm")) return new String[] {"OK"};
            if (!computer(lvComp, "account").isEmpty()) return new String[] {"ERROR_NEWCOMPID_EXISTS"};
            String lvTemplate = realm(lvRealm, "template");
            if (lvTemplate.isEmpty()) return new String[] {"COMPID_NEW_DISALLOW"};
            // A new computer gets the storage and allocation of its realm's template computer and a new user number.
            int lvNumber = 0;
            for (String lvKey : ivSettings.stringPropertyNames()) {
                if (lvKey.startsWith("computer.") && lvKey.endsWith(".number")) {
                    lvNumber = Math.max(lvNumber, Integer.parseInt(ivSettings.getProperty(lvKey)));
                }
            }
            for (String lvKey : ivSettings.stringPropertyNames()) {
                if (lvKey.startsWith("computer." + lvTemplate + ".")) {
                    ivSettings.setProperty("computer." + lvComp + lvKey.substring(lvTemplate.length() + 9), ivSettings.getProperty(lvKey));
                }
            }
            ivSettings.setProperty("computer." + lvComp + ".number", String.valueOf(lvNumber + 1));
            ivSettings.setProperty("computer." + lvComp + ".password", decoded(pParams, "Cpw"));
            ivSettings.setProperty("computer." + lvComp + ".email", pParams.getOrDefault("CidNewEmail", ""));
            ivSettings.setProperty("computer." + lvComp + ".realm", lvRealm);
            ivSettings.remove("computer." + lvComp + ".reset");
            ivSettings.remove("computer." + lvComp + ".monthBytes");
            ivSettings.remove("computer." + lvComp + ".passphraseTest");
            return new String[] {"OK", computer(lvComp, "allocGB")};
        }
        if ((lvError = signIn(pCGI, pParams, true)) != null) {
            return new String[] {lvError};
        }
        String lvEmail = computer(lvComp, "email");
        String lvAllocGB = computer(lvComp, "allocGB");
        String lvReset = "1".equals(computer(lvComp, "reset")) ? "1" : "0";
        String lvNumber = computer(lvComp, "number");
        String[] lvStrg = storage(lvComp);
        switch (pCGI) {
        case "v5-lwCompIdValidateGetCrypto":
            String lvOwnRealm = computer(lvComp, "realm");
            return new String[] {"OK", lvEmail, lvAllocGB, lvReset, lvOwnRealm, realm(lvOwnRealm, "name"),
                    realm(lvOwnRealm, "hash").isEmpty() ? "0" : "1", realm(lvOwnRealm, "hint")};
        case "v5-lwCompIdValidate":
            if (!realm(lvRealm, "hash").isEmpty() && !realm(lvRealm, "hash").equals(decoded(pParams, "RlmCryptHash"))) {
                return new String[] {"REALM_HASH_MISMATCH"};
            }
            return new String[] {"OK", lvEmail, lvAllocGB, lvReset};
        case "v5-lwCompIdRfrshAllocGB":
            return new String[] {"OK", lvAllocGB};
        case "v5-lwChangeCompIdPswd":
            ivSettings.setProperty("computer." + lvComp + ".password", decoded(pParams, "CidNewPswd"));
            ivSettings.remove("computer." + lvComp + ".reset");
            return new String[] {"OK"};
        case "v5-lwSetPassphraseTestSuccess":
            ivSettings.remove("computer." + lvComp + ".passphraseTest");
            return new String[] {"OK"};
        case "v5-lwTempSetForcePassphraseTestFlag":
            ivSettings.setProperty("computer." + lvComp + ".passphraseTest", "true".equals(pParams.get("FlagBool")) ? "1" : "0");
            return new String[] {"OK"};
        case "v5-01validateGetVers":
        case "v5-07delStaging":
            return new String[] {"OK"};
        case "v5-02getSyncServ434":
        case "v5-02getSyncServST":
            return new String[] {"OK", lvStrg[0], lvStrg[1], lvStrg[2], lvStrg[3], lvStrg[4], lvNumber, lvStrg[5]};
        case "v5-03sessOpen":
            return new String[] {"OK", String.valueOf(++ivLastSessionId), computer(lvComp, "monthBytes").isEmpty()
                    ? "0" : computer(lvComp, "monthBytes"), "0", String.valueOf(System.currentTimeMillis())};
        case "v5-04getStrgPlan":
            return new String[] {"OK", lvNumber, "0", "0", "0", "0", "0", "0", lvAllocGB, "0", lvAllocGB, lvEmail};
        case "v5-05getFSRCNew":
            LocalDateTime lvNow = LocalDateTime.now();
            long lvMinutesLeft = Duration.between(lvNow, LocalDate.now().plusDays(1).atStartOfDay()).toMinutes();
            return new String[] {"OK", lvStrg[0], lvStrg[1], lvStrg[2], lvStrg[3], lvStrg[4],
                    lvNow.toLocalDate().toString().replace("-", ""), String.valueOf(Math.max(1, lvMinutesLeft)), lvStrg[5]};
        case "v5-06getFSRCMap434":
            // Verify all (code 0); the one file-storage server covers every session date.
            return new String[] {"OK", "0", "99991231", lvStrg[0], lvStrg[1], lvStrg[2], lvStrg[3], lvStrg[4], lvStrg[5], "0"};
        case "v5-08sessClose50013":
        case "v5-08sessCloseST":
        case "v5-09sessCloseAftAbort":
        case "v5-09sessCloseAftAbortST":
            if (pParams.containsKey("Btr")) {
                ivSettings.setProperty("computer." + lvComp + ".monthBytes", pParams.get("Btr"));
            }
            return new String[] {"OK", "1".equals(computer(lvComp, "passphraseTest")) ? "1" : "0"};
        case "v5-10ConfEmail":
            // No mail is sent: the report is logged.
            System.out.println("Report e-mail to " + pParams.get("EmlToAddr") + ", set '" + pParams.get("EmlSetName")
                    + "', errors " + pParams.get("EmlHasErrs") + ":\n" + pParams.get("EmlBody"));
            return new String[] {"OK"};
        default:
            return new String[] {"ERROR"};
        }
    }

    /**
     * The error code that the calling code handles for the request's credentials, or null when they sign in.
     * Without a computer the account password must match; with one, the computer password must (setup stores the
     * account password empty, and the support tool sends its one password as both). An account that signs in is
     * unpaid, the trial having ended (EXPIRED), unless it is one of cvPaidAccounts.
     */
    private String signIn(String pCGI, Map<String, String> pParams, boolean pWithComputer) {
        boolean lvGateway = pCGI.startsWith("v5-lw");
        String lvAcct = decoded(pParams, "Aid");
        String lvAcctPswd = ivSettings.getProperty("account." + lvAcct + ".password");
        if (lvAcct.isEmpty() || lvAcctPswd == null || (!pWithComputer && !lvAcctPswd.equals(decoded(pParams, "Apw")))) {
            return lvGateway || pCGI.startsWith("v5-01") ? "NOTFOUND" : "ERROR_NOTFOUND";
        }
        if (pWithComputer) {
            String lvComp = decoded(pParams, "Cid");
            if (!lvAcct.equals(computer(lvComp, "account")) || !decoded(pParams, "Cpw").equals(computer(lvComp, "password"))) {
                return lvGateway ? "COMPID_NOTFOUND" : "ERROR_COMPID_NOTFOUND";
            }
            // The support tool's CGIs (*ST) have no realm of the user to send.
            if (pParams.containsKey("RlmCryptRlmId") && !pCGI.endsWith("ST") && !pParams.get("RlmCryptRlmId").equals(computer(lvComp, "realm"))) {
                return "REALM_ID_MISMATCH";
            }
        }
        return cvPaidAccounts.contains(lvAcct) ? null : "EXPIRED";
    }

    /**
     * The storage fields in the order BJBackEndController reads them (protocol, host, port, user, password,
     * bucket), each kind's values in the places its protocol takes them from.
     */
    private String[] storage(String pComp) {
        String lvKind = computer(pComp, "storage");
        if (lvKind.equals("S3")) {
            return new String[] {lvKind, computer(pComp, "secret"), "0", computer(pComp, "prefix"), "", computer(pComp, "bucket")};
        }
        if (lvKind.equals("IDISK")) {
            return new String[] {lvKind, computer(pComp, "secret"), "0", computer(pComp, "path"), computer(pComp, "user"), ""};
        }
        return new String[] {lvKind, computer(pComp, "host"), computer(pComp, "port"), computer(pComp, "user"),
                computer(pComp, "secret"), ""};
    }

    /** 17 fields: lowest and highest version (id, description, file), then the primary and secondary download place. */
    private String[] versionCheck(String pRunningId) {
        String lvMax = ivSettings.getProperty("version.max", pRunningId);
        String lvMin = ivSettings.getProperty("version.min", "0");
        String[] lvPlace = {ivSettings.getProperty("download.protocol", "https"), ivSettings.getProperty("download.port", "443"),
                ivSettings.getProperty("download.host", "localhost"), ivSettings.getProperty("download.path", "/updates/")};
        return new String[] {"OK", lvMin, ivSettings.getProperty("version.min.desc", lvMin), ivSettings.getProperty("version.min.file", lvMin),
                lvMax, ivSettings.getProperty("version.max.desc", lvMax), ivSettings.getProperty("version.max.file", lvMax),
                lvPlace[0], lvPlace[1], lvPlace[2], lvPlace[3], "0", lvPlace[0], lvPlace[1], lvPlace[2], lvPlace[3], "0"};
    }

    private String computer(String pComp, String pKey) {
        return ivSettings.getProperty("computer." + pComp + "." + pKey, "");
    }

    private String realm(String pRealm, String pKey) {
        return ivSettings.getProperty("realm." + pRealm + "." + pKey, "");
    }

    /** A Base64 parameter as text; the client's Base64 breaks lines, so whitespace is dropped. */
    private static String decoded(Map<String, String> pParams, String pKey) {
        return new String(Base64.getMimeDecoder().decode(pParams.getOrDefault(pKey, "")));
    }
}
