package com.bj5.core.commdb;

import com.bj5.core.BJConfig;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJdbPrefs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 *
 * A class to deploy posts to DB remote server for running DB CGI actions.
 *
 */

public class BJHttpPOSTer {

    //
    // Public API -----------------------------------------------------------------------------------------------------
    //

    /**
     * Whether we are running in a standalone fashion, without access to the remote server.
     * @return
     */
    public static boolean isAlone() {
        // Decided by a static flag on XLonePOSTer, not by the user's preferences.
        return XLonePOSTer.ENABLED;
    }

    /**
     * Creation of appropriate instance of BJHttpPOSTer based on XLonePOSTer.ENABLED
     * and the user's preferences.
     *
     * @param pHost
     * @param pPort
     * @param pBasePath
     * @param ivPrefsRec
     * @return
     */
    public static BJHttpPOSTer newInstance(String pHost, int pPort, String pBasePath, BJdbPrefs ivPrefsRec) {
        // Standalone mode ignores host, port and path and answers from the preferences alone.
        if (isAlone()) {
            return new XLonePOSTer(ivPrefsRec);
        }
        // this is the the real post, with user info and optional proxy ...
        if (ivPrefsRec.getUseWebProxy()) {
            String lvProxyHost = ivPrefsRec.getWebProxyAddress();
            int lvProxyPort = ivPrefsRec.getWebProxyPort();
            // Only proxy method 1 passes proxy credentials; any other method uses the proxy
            // without them.
            boolean lvDoProxyAuth = (ivPrefsRec.getWebProxyMethod() == 1);
            if (lvDoProxyAuth) {
                return new BJHttpPOSTer(pHost, pPort, pBasePath,
                        ivPrefsRec.getAccAcctID(),
                        ivPrefsRec.getAccPswd(),
                        ivPrefsRec.getAccCompID(),
                        ivPrefsRec.getAccCompIDPswd(),
                        lvProxyHost, lvProxyPort,
                        ivPrefsRec.getWebProxyUser(),
                        ivPrefsRec.getWebProxyPswd()
                );
            }
            else {
                return new BJHttpPOSTer(pHost, pPort, pBasePath,
                        ivPrefsRec.getAccAcctID(),
                        ivPrefsRec.getAccPswd(),
                        ivPrefsRec.getAccCompID(),
                        ivPrefsRec.getAccCompIDPswd(),
                        lvProxyHost, lvProxyPort, null, null);
            }
        }
        else {
            // A null proxy host is what turns proxying off in the constructor; the port 0 is then
            // ignored.
            return new BJHttpPOSTer(pHost, pPort, pBasePath,
                    ivPrefsRec.getAccAcctID(),
                    ivPrefsRec.getAccPswd(),
                    ivPrefsRec.getAccCompID(),
                    ivPrefsRec.getAccCompIDPswd(),
                    null, 0, null, null);
        }
    }

    /**
     * return the named property from the local configuration, or the fallback if it is not set.
     *
     * @param key
     * @param fallback
     * @return
     */
    public String getProp(String key, String fallback) {
        return BJConfig.config().configStringForKey(key, fallback);
    }

    /**
     * Replaces all four credential pairs; null values are sent as empty strings.
     */
    public void setAuthorization(   String pAcctId, String pAcctPswd,
                                    String pCompId, String pCompPswd) {
        configAuthArray(pAcctId, pAcctPswd, pCompId, pCompPswd);
    }

    /**
     * Returns the decoded reply values. A failed transport or a reply without the closing tag is
     * not thrown; it comes back as an array whose first value is an error marker.
     */
    public String[] doPost(String pCGIName, String[][] pParameters) {
        String lvParams = prepParameterString(pParameters);
        BJLogger.addTrace("cgi.raw", "POST to: " + pCGIName);
        // the credential values are masked in the trace
        BJLogger.addTrace("cgi.raw.param", "" + lvParams.replaceAll("(Apw|Cpw)=[^&]*", "$1=***"));
        String lvRawServerResponse = sendToServer(lvParams, pCGIName, lvParams.length());
        BJLogger.addTrace("cgi.raw.reply", "" + lvRawServerResponse);
        String[] replyValues = parseResponseToArray(lvRawServerResponse);
        if (BJLogger.willTrace("cgi.replies")) {
            BJLogger.addTrace("cgi.replies", "to: " + pCGIName);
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

    /**
     * Reachability check only: the socket is closed as soon as it opens, and nothing is sent.
     */
    public boolean justSocketConnect(int pMillisSecs) {
        Socket	httpSocket	= null;
        try {
            httpSocket = BJTimedSocket.getSocket(	ivHost, ivPort, pMillisSecs	);
        } catch (InterruptedIOException iioe) {
            BJLogger.addLine("Initialize TCP(1): " + iioe.getMessage());
            return	false;
        } catch (MalformedURLException mue) {
            BJLogger.addLine("Initialize TCP(2): " + mue.getMessage());
            return	false;
        } catch (SocketException se) {
            BJLogger.addLine("Initialize TCP(3): " + se.getMessage());
            return	false;
        } catch (UnknownHostException e) {
            // This catch must stay ahead of the IOException catch, because UnknownHostException is
            // a subclass of it.
            BJLogger.addLine("DNS could not resolve Host: " + e.getMessage());
            return	false;
        } catch (IOException e) {
            BJLogger.addLine("Initialize TCP(4): " + e.getMessage());
            return	false;
        } finally {
            if (httpSocket != null)
                try {
                    httpSocket.close();
                } catch (IOException e) {
                    // just being nice
                }
        }
        return	true;
    }

    //
    // Internals ------------------------------------------------------------------------------------------------------
    //

    /** Time in msecs to be allowed to connect to remote host */
    private static final int	CONN_TIMEOUT = 40000;

    /** Time in msecs to wait for input from remote host */
    private static final int	CMD_TIMEOUT	= 120000;

    /* --- INSTANCE VARIABLES --- */

    /** The remote host to connect to */
    private String	ivHost;

    /** The ip port to connect to remotely */
    private int ivPort;

    /** The base path to access the remote script */
    private String ivCGIBasePath;

    /**
     * Protected so subclasses can hand the encoded credentials to their replies.
     */
    protected String[][] ivAuthArray;

    /** The ip address of a valid web proxy, not to be used unless ivUseProxy is true */
    private String ivProxyHost	= "";

    /** The ip port of a valid web proxy, not tobe used unless ivUseProxy is true */
    private int ivProxyPort = 80;

    /** The web proxy user name, or null when the proxy takes no credentials */
    private String ivProxyUser;

    /** The web proxy password, used only with ivProxyUser */
    private String ivProxyPswd;

    /** This determines whether a web proxy is used */
    private boolean ivUseProxy;
    
    /** this determines whether a https connection is used as opposed to http */
    private boolean ivUseSecure;

    protected BJHttpPOSTer() {
        super();
    }

    /**
     * A constructor.
     * @param pHost
     * @param pPort
     * @param pBasePath
     * @param pUser
     * @param pPass
     * @param pCompId
     * @param pCompPass
     * @param pProxyHost
     * @param pProxyPort
     * @param pProxyUser
     * @param pProxyPswd
     */
    public BJHttpPOSTer(String pHost,
						int pPort,
						String pBasePath,
						String pUser,
						String pPass,
                        String pCompId,
                        String pCompPass,
                        String pProxyHost,
                        int pProxyPort,
                        String pProxyUser,
                        String pProxyPswd) {
        this();
        ivHost = pHost;
        ivPort = pPort;
        ivCGIBasePath = pBasePath;
        configAuthArray(pUser, pPass, pCompId, pCompPass);

        // Only port 443 selects https; every other port, 8443 included, is sent as plain http.
        if (ivPort == 443) ivUseSecure = true;
        
        // A null proxy host turns proxying off; any other value, even empty, turns it on.
        if (pProxyHost == null) {
            ivUseProxy = false;
            ivProxyHost = "";
        }
        else {
            ivUseProxy	= true;
            ivProxyHost	= pProxyHost;
            ivProxyPort	= pProxyPort;
            ivProxyUser	= pProxyUser;
            ivProxyPswd	= pProxyPswd;
        }
    }

    /**
     * Values are Base64 encoded from the platform default charset bytes, and are URL-encoded later
     * in prepParameterString.
     */
    private void configAuthArray(String pAcctId, String pAcctPswd, String pCompId, String pCompPswd) {
        if (pAcctId == null) pAcctId = "";
        if (pAcctPswd == null) pAcctPswd = "";
        if (pCompId == null) pCompId = "";
        if (pCompPswd == null) pCompPswd = "";
        String[][] lvArray = {  {"Aid", Base64.encodeBytes(pAcctId.getBytes())},
                                {"Apw", Base64.encodeBytes(pAcctPswd.getBytes())},
                                {"Cid", Base64.encodeBytes(pCompId.getBytes())},
                                {"Cpw", Base64.encodeBytes(pCompPswd.getBytes())} };
        ivAuthArray = lvArray;
    }

    /**
     * Encode the parameters, followed by the authorization values, as a POST body.
     * @param pFieldsValues Must be in an order recognized by the CGI being called
     * @return prepared parameter string
     */
    protected String prepParameterString(String[][] pFieldsValues) {
        // Layout is caller pairs, then Aid, Apw, Cid, Cpw, and the body always ends with "&". With
        // one pair a=1 the result is "a=1&Aid=..&Apw=..&Cid=..&Cpw=..&".
        StringBuffer    lvParameters= new StringBuffer();
        boolean         lvFirstParameter    = true;
        String lvField = "";
        String lvValue = "";

        for (int i = 0; i < pFieldsValues.length; i++) {
            lvField = pFieldsValues[i][0];
            lvValue	= pFieldsValues[i][1];
            if (!lvFirstParameter) {
                lvParameters.append("&");
            } else {
                lvFirstParameter = false;
            }
            try {
                 // URL-encoding turns the Base64 characters '+', '/' and '=' into %2B, %2F and
                 // %3D.
                 lvParameters.append(URLEncoder.encode(lvField, "UTF-8")).append("=").append(URLEncoder.encode(lvValue, "UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                BJLogger.addLine("BJHttpPOSTer.prepParameterString UnsupportedEncodingException: " + uee);
            }
        }

        // Then the authorization values:
        if (!lvFirstParameter) {
            lvParameters.append("&");
        } else {
            lvFirstParameter = false;
        }
        for (int i = 0; i < ivAuthArray.length; i++) {
            lvField = ivAuthArray[i][0];
            lvValue = ivAuthArray[i][1];
            if (!lvFirstParameter) {
                lvParameters.append("&");
            } else {
                lvFirstParameter = false;
            }
            try {
                 lvParameters.append(URLEncoder.encode(lvField, "UTF-8")).append("=").append(URLEncoder.encode(lvValue, "UTF-8"));
            } catch(UnsupportedEncodingException uee) {
                BJLogger.addLine("BJHttpPOSTer.prepParameterString UnsupportedEncodingException: " + uee);
            }
        }
        // The trailing "&" is added even after the last credential.
        if (!lvFirstParameter) {
            lvParameters.append("&");
        } else {
            lvFirstParameter = false;
        }
        return lvParameters.toString();
    }

    /**
     * Create an http connection to the Database Server, send the params to the CGI
     * and return the raw result.  The CGI path is the base path followed by the cgi name.
     *
     * @param	pDataToSend	A string of name-value pairs to send to DB server
     * @param	pCGIName	The cgi name, i.e. v5-03sessOpen.qry
     * @param	pParamLength
     * @return	The raw server output, or an exception message if the request failed
     */
    private String sendToServer(String pDataToSend,	String pCGIName, int pParamLength) {
        String lvRespString = "";

        try {
            String lvProtocol = "https";
            int lvPort = ivPort;
            String lvHost = ivHost;
            if (!ivUseSecure) lvProtocol = "http";
            Proxy lvProxy = null;
            if (ivUseProxy) {
                lvProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ivProxyHost, ivProxyPort));
            }
            // With a proxy the URL still names the remote host and port, and the connection is
            // routed through the proxy; the path is base path plus CGI name.
            URL lvUrl = new URL(lvProtocol, lvHost, lvPort, ivCGIBasePath + pCGIName);
            HttpURLConnection lvConn = (HttpURLConnection) (lvProxy == null ? lvUrl.openConnection() : lvUrl.openConnection(lvProxy));
            lvConn.setConnectTimeout(CONN_TIMEOUT);
            lvConn.setReadTimeout(CMD_TIMEOUT);
            lvConn.setRequestMethod("POST");
            
            // tells the connection we want to send output, and that we'd like to see the reply
            lvConn.setDoInput(true);
            lvConn.setDoOutput(true);
            
            // try implementing a group of usefule headers
            lvConn.setRequestProperty("Accept", "text/html");
            lvConn.setRequestProperty("Accept-Language", "en");
            lvConn.setRequestProperty("User-Agent", BJConfig.appName() + "/5");
            if (ivUseProxy && ivProxyUser != null) {
                // The proxy credentials answer only the proxy's challenge, also on the CONNECT of
                // https; they are never sent to the remote host.
                final PasswordAuthentication lvProxyAuth = new PasswordAuthentication(ivProxyUser,
                        (ivProxyPswd == null ? "" : ivProxyPswd).toCharArray());
                lvConn.setAuthenticator(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return (getRequestorType() == RequestorType.PROXY) ? lvProxyAuth : null;
                    }
                });
            }
            
            // try connecting the socket, and implements a retry loop
            
            int lvRetryCounter = 3;
            boolean lvConnectSuccess = false;
            while ((!lvConnectSuccess) && (lvRetryCounter > 0))
            {
                lvRetryCounter--;
                try {
                    lvConn.connect();
                    lvConnectSuccess = true;
                } catch (SocketTimeoutException ste) {
                    lvConnectSuccess = false;
                    if (lvRetryCounter > 0) {
                       // eat and retry
                    } else {
                        throw ste;
                    }
                }
            }
            
            OutputStreamWriter ostream = null;
            try {
              // Written in the platform default charset. The body is already URL-encoded, so it is
              // plain ASCII.
              ostream = new OutputStreamWriter(lvConn.getOutputStream());
              ostream.write(pDataToSend);
            } finally {
                if(ostream != null) {
                    ostream.flush();
                    ostream.close();
                }
            }
            BufferedInputStream bufIn = null;
            StringBuffer lvRespBuffer= new StringBuffer();
            try {
                bufIn = new BufferedInputStream(lvConn.getInputStream());
                int data;
                // Each byte becomes one char; %-escaped values are decoded later in
                // parseResponseToArray.
                while ((data = bufIn.read()) != -1) {
                    lvRespBuffer.append((char)data);
                }
            } finally {
                if (bufIn != null) bufIn.close();
                lvConn.disconnect();
            }
            lvRespString = lvRespBuffer.toString();
        } catch(Exception e) {
            // The message becomes the "response"; it lacks the closing tag, so the parser reports
            // it as badly formatted.
            lvRespString= "Exception in http.sendToServer(): " + e.getMessage();
            BJLogger.addLine(lvRespString);
        }

        // have response, returned in <BJXRESP/> and </BJXRESP> block
        return	lvRespString;
    }

    /**
     * Parser to break the response block into an array of decoded values.
     *
     * @param	pRawResponse
     * @return	the values, or an error marker followed by the raw response if it could not be parsed
     */
    private String[] parseResponseToArray(String pRawResponse) {
        String lvStringToParse = "DBRESP_EMPTY_ERROR";
        // mark the beginning and the ending of the DBServer response block
        int lvStartPos = pRawResponse.indexOf("<BJXRESP/>");
        int lvEndPos = pRawResponse.lastIndexOf("</BJXRESP>");

        if (lvStartPos >= 0 && lvEndPos >= 0) {
            try {
                // the data string
                lvStringToParse = pRawResponse.substring(lvStartPos + 10, lvEndPos);
            } catch(StringIndexOutOfBoundsException e) {
                lvStringToParse = "DBRESP_PARSE_ERROR&" + pRawResponse;
                BJLogger.addLine("Could not parse response from DBserver: " + e.getMessage() + ".  Raw Response: " + pRawResponse);
            }
        } else {
            // The marker is the first value and the raw response follows, split on "&".
            lvStringToParse = "DBRESP_BADFORMAT_ERROR&" + pRawResponse;
        }

        // now parse with pasring it with a String tokenizer
        StringTokenizer st = new StringTokenizer(lvStringToParse, "&");
        String[] replyValues = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            try {
                // If the decoding fails, this slot stays null and the next token goes into the
                // next slot.
                replyValues[i] = URLDecoder.decode(st.nextToken(), "UTF-8");
            } catch(UnsupportedEncodingException uee) {
                BJLogger.addLine("BJHttpPOSTer.parseResponseToArray: " + uee);
            } catch(IllegalArgumentException iae) {
                BJLogger.addLine("BJHttpPOSTer.parseResponseToArray: " + iae);
            }
            i++;
        }
        return replyValues;
    }
}
