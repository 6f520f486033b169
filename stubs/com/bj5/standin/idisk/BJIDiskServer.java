// Stands in for the .Mac iDisk WebDAV server that com.bj5.sess.backend.BJProtocolDotMac2 stores files on
// through com.bj5.sess.backend.dotmac.DotMacDelegate (HTTPClient, Digest auth). It serves the files under one
// folder as the home "/USER/" of one user, with Digest auth (MD5, qop auth) for the realms the client
// registers, and only the requests the client sends: OPTIONS, HEAD, PROPFIND (depth 0 and 1), GET, PUT,
// DELETE and MKCOL. HTTPClient sends no fresh digest response with a streamed PUT body, so a PUT is also
// taken in a digest session (nonce and cnonce) of its client that already passed. Each request is logged on
// standard output. The client reaches it as its HTTP proxy (http.proxyHost, http.proxyPort):
//   java -cp "$CP" com.bj5.standin.idisk.BJIDiskServer FOLDER USER PASSWORD [HOST [PORT]]
package com.bj5.standin.idisk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BJIDiskServer implements HttpHandler {

    private static final List<String> REALMS = Arrays.asList("idisk.mac.com", "me.com");
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private final File ivRoot;
    private final String ivUser;
    private final String ivPassword;
    private final Set<String> ivNonces = ConcurrentHashMap.newKeySet();
    /** The nonce and cnonce of each client's digest session that passed, and its user. */
    private final Map<String, String> ivSignedIn = new ConcurrentHashMap<String, String>();
    private final SecureRandom ivRandom = new SecureRandom();

    private BJIDiskServer(File pRoot, String pUser, String pPassword) {
        ivRoot = pRoot;
        ivUser = pUser;
        ivPassword = pPassword;
    }

    /** Starts the server on HOST:PORT (default 127.0.0.1:8008) and returns. */
    public static void main(String[] pArgs) throws IOException {
        File lvRoot = new File(pArgs[0]);
        lvRoot.mkdirs();
        InetSocketAddress lvAddress = new InetSocketAddress(pArgs.length > 3 ? pArgs[3] : "127.0.0.1",
                pArgs.length > 4 ? Integer.parseInt(pArgs[4]) : 8008);
        HttpServer lvServer = HttpServer.create(lvAddress, 0);
        lvServer.createContext("/", new BJIDiskServer(lvRoot, pArgs[1], pArgs[2]));
        lvServer.setExecutor(Executors.newCachedThreadPool());
        lvServer.start();
        System.out.println("iDisk WebDAV stand-in on http://" + lvAddress.getHostString() + ":" + lvAddress.getPort()
                + " for /" + pArgs[1] + "/ in " + lvRoot.getAbsolutePath());
    }

    public void handle(HttpExchange pExchange) throws IOException {
        int lvStatus;
        try {
            lvStatus = signedIn(pExchange) ? serve(pExchange) : challenge(pExchange);
        } catch (IOException e) {
            lvStatus = reply(pExchange, 500, null);
        }
        System.out.println(pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getRawPath() + " -> " + lvStatus);
        pExchange.close();
    }

    /** Whether the request's Digest authorization is right, or is a PUT in a digest session that was. */
    private boolean signedIn(HttpExchange pExchange) {
        String lvHeader = pExchange.getRequestHeaders().getFirst("Authorization");
        if (lvHeader == null || !lvHeader.startsWith("Digest "))
            return false;
        Map<String, String> lvParams = new HashMap<String, String>();
        Matcher lvMatcher = PARAM.matcher(lvHeader.substring(7));
        while (lvMatcher.find())
            lvParams.put(lvMatcher.group(1), lvMatcher.group(2) != null ? lvMatcher.group(2) : lvMatcher.group(3));
        String lvMethod = pExchange.getRequestMethod();
        String lvSession = lvParams.get("nonce") + ":" + lvParams.get("cnonce");
        if (!ivUser.equals(lvParams.get("username")) || !REALMS.contains(lvParams.get("realm"))
                || !ivNonces.contains(lvParams.get("nonce")))
            return false;
        String lvUri = lvParams.getOrDefault("uri", "");
        String lvHA1 = md5(ivUser + ":" + lvParams.get("realm") + ":" + ivPassword);
        String lvHA2 = md5(lvMethod + ":" + lvUri);
        String lvExpected = md5(lvHA1 + ":" + lvParams.get("nonce") + ":" + lvParams.get("nc") + ":"
                + lvParams.get("cnonce") + ":" + lvParams.get("qop") + ":" + lvHA2);
        if (lvExpected.equals(lvParams.get("response")) && decoded(lvUri).equals(decoded(pExchange.getRequestURI().getRawPath()))) {
            ivSignedIn.put(lvSession, ivUser);
            return true;
        }
        return "PUT".equals(lvMethod) && ivUser.equals(ivSignedIn.get(lvSession));
    }

    private int challenge(HttpExchange pExchange) throws IOException {
        byte[] lvBytes = new byte[16];
        ivRandom.nextBytes(lvBytes);
        String lvNonce = hex(lvBytes);
        ivNonces.add(lvNonce);
        pExchange.getResponseHeaders().set("WWW-Authenticate",
                "Digest realm=\"" + REALMS.get(0) + "\", nonce=\"" + lvNonce + "\", algorithm=MD5, qop=\"auth\"");
        drain(pExchange);
        return reply(pExchange, 401, null);
    }

    private int serve(HttpExchange pExchange) throws IOException {
        String lvPath = pExchange.getRequestURI().getRawPath();
        String lvHome = "/" + ivUser + "/";
        if (!(lvPath + "/").startsWith(lvHome)) {
            drain(pExchange);
            return reply(pExchange, 403, null);
        }
        File lvFile = new File(ivRoot, decoded(lvPath.substring(Math.min(lvPath.length(), lvHome.length()))));
        switch (pExchange.getRequestMethod()) {
        case "OPTIONS":
            pExchange.getResponseHeaders().set("DAV", "1");
            pExchange.getResponseHeaders().set("Allow", "OPTIONS, HEAD, GET, PUT, DELETE, MKCOL, PROPFIND");
            return reply(pExchange, 200, null);
        case "HEAD":
            if (!lvFile.exists())
                return reply(pExchange, 404, null);
            if (lvFile.isDirectory())
                pExchange.getResponseHeaders().set("Content-Location", lvPath.endsWith("/") ? lvPath : lvPath + "/");
            else
                pExchange.getResponseHeaders().set("Content-Length", "" + lvFile.length());
            pExchange.sendResponseHeaders(200, -1);
            return 200;
        case "GET":
            if (!lvFile.isFile())
                return reply(pExchange, 404, null);
            pExchange.sendResponseHeaders(200, lvFile.length());
            try (OutputStream lvOut = pExchange.getResponseBody()) {
                Files.copy(lvFile.toPath(), lvOut);
            }
            return 200;
        case "PUT":
            if (!lvFile.getParentFile().isDirectory() || lvFile.isDirectory()) {
                drain(pExchange);
                return reply(pExchange, 409, null);
            }
            boolean lvExisted = lvFile.exists();
            try (InputStream lvIn = pExchange.getRequestBody()) {
                Files.copy(lvIn, lvFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return reply(pExchange, lvExisted ? 204 : 201, null);
        case "DELETE":
            if (!lvFile.exists())
                return reply(pExchange, 404, null);
            delete(lvFile);
            return reply(pExchange, 204, null);
        case "MKCOL":
            if (lvFile.exists())
                return reply(pExchange, 405, null);
            return reply(pExchange, lvFile.mkdir() ? 201 : 409, null);
        case "PROPFIND":
            return propfind(pExchange, lvPath, lvFile);
        default:
            drain(pExchange);
            return reply(pExchange, 405, null);
        }
    }

    /** A multistatus of the resource (and, at depth 1, its children) with the properties the body asks for. */
    private int propfind(HttpExchange pExchange, String pPath, File pFile) throws IOException {
        String lvAsked;
        try (InputStream lvIn = pExchange.getRequestBody()) {
            lvAsked = new String(lvIn.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!pFile.exists())
            return reply(pExchange, 404, null);
        StringBuilder lvXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        String lvHref = pFile.isDirectory() && !pPath.endsWith("/") ? pPath + "/" : pPath;
        response(lvXml, lvHref, pFile, lvAsked);
        File[] lvChildren = pFile.listFiles();
        // Any Depth but 1 is served as depth 0 here, including a missing header or infinity, while
        // WebDAV servers take a missing Depth as infinity.
        if ("1".equals(pExchange.getRequestHeaders().getFirst("Depth")) && lvChildren != null)
            for (File lvChild : lvChildren)
                response(lvXml, lvHref + URLEncoder.encode(lvChild.getName(), StandardCharsets.UTF_8).replace("+", "%20")
                        + (lvChild.isDirectory() ? "/" : ""), lvChild, lvAsked);
        lvXml.append("</D:multistatus>\n");
        pExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        return reply(pExchange, 207, lvXml.toString());
    }

    private void response(StringBuilder pXml, String pHref, File pFile, String pAsked) {
        pXml.append("<D:response><D:href>").append(pHref).append("</D:href><D:propstat><D:prop>");
        // WebDAV takes an empty body as allprop, but here each property is written only when its
        // name occurs in the body, so an empty or allprop body yields none of them.
        if (pAsked.contains("resourcetype"))
            pXml.append(pFile.isDirectory() ? "<D:resourcetype><D:collection/></D:resourcetype>" : "<D:resourcetype/>");
        if (pAsked.contains("getcontentlength") && pFile.isFile())
            pXml.append("<D:getcontentlength>").append(pFile.length()).append("</D:getcontentlength>");
        if (pAsked.contains("quota-available-bytes"))
            pXml.append("<D:quota-available-bytes>").append(ivRoot.getUsableSpace()).append("</D:quota-available-bytes>");
        // Properties asked for that are not known here are left out, where WebDAV servers report
        // them in a second propstat with 404; all that is listed gets 200.
        pXml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    private static int reply(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
        byte[] lvBytes = pBody == null ? new byte[0] : pBody.getBytes(StandardCharsets.UTF_8);
        pExchange.sendResponseHeaders(pStatus, lvBytes.length == 0 ? -1 : lvBytes.length);
        if (lvBytes.length > 0)
            try (OutputStream lvOut = pExchange.getResponseBody()) {
                lvOut.write(lvBytes);
            }
        return pStatus;
    }

    private static void drain(HttpExchange pExchange) throws IOException {
        try (InputStream lvIn = pExchange.getRequestBody()) {
            lvIn.transferTo(OutputStream.nullOutputStream());
        }
    }

    private static void delete(File pFile) {
        File[] lvChildren = pFile.listFiles();
        if (lvChildren != null)
            for (File lvChild : lvChildren)
                delete(lvChild);
        pFile.delete();
    }

    private static String decoded(String pPath) {
        return URLDecoder.decode(pPath.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String md5(String pText) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(pText.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] pBytes) {
        StringBuilder lvHex = new StringBuilder();
        for (byte lvByte : pBytes)
            lvHex.append(String.format("%02x", lvByte));
        return lvHex.toString();
    }
}
