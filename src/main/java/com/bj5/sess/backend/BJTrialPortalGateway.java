/*
 * Creates and activates trial accounts by posting form fields to a remote trial CGI on port 443,
 * through a web proxy when the shared preferences enable one. Each public call first lets the
 * progress observer cancel. It then blocks in helloPingRemote until a socket connects or the user
 * stops, posts the request, and reads a string-array reply whose first entry is the status. Create
 * stores the server's email and activation code, activate stores the account and company IDs, and
 * the getters read these back afterwards. The observer doubles as the stop signal: a true return
 * from prepareForProgress ends the current call and sets ivUserStopped.
 */
package com.bj5.sess.backend;

import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJConstants;
import com.bj5.core.BJExplainableException;
import com.bj5.core.BJLogger;
import com.bj5.core.commdb.BJHttpPOSTer;
import com.bj5.core.commdb.Base64;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbPrefs;

import java.net.ProtocolException;

/**
 * Talks to the trial portal CGI to create and activate trial accounts.
 */
public class BJTrialPortalGateway implements BJBJCommLostObserver
{
    private static final boolean DEVMODE = false;

    /**
     * Built once in the constructor; every network call in this class goes through it.
     */
    private BJHttpPOSTer ivHttper = null;
    private boolean          ivPossibleConnErrors = false;
    /**
     * Set whenever the observer reports a stop: in the connect loop, the reconnect wait, the two
     * public calls and commLostDidUserStop.
     */
    private boolean          ivUserStopped = false;
    private BJNetThreadObserver ivNetObsrvr = null;
    private BJdbPrefs           ivPrefsRec = null;
    private String			 ivDBHostOrIP = null;
    
    /*
     * The following are filled in from the server response of a
     * successful create/activate call.
     */
    private String ivTrialEmailFromServer = "";
    private String ivTrialActvtnCodeFromServer = "";
    /**
     * Set only by trialActivateAccount from reply entries 1 and 2, so it stays empty until an
     * activation succeeds.
     */
    private String ivTrialAccountId = "";
    private String ivTrialCompId = "";

    /**
     * Reads host, account credentials and proxy settings once, so preference changes made later do
     * not affect this instance.
     */
    public BJTrialPortalGateway(BJNetThreadObserver pObsrvr)
    {
        super();

        if (pObsrvr == null)
        {
            throw new IllegalArgumentException("BJNetThreadObserver can not be null");
        }

        ivNetObsrvr = pObsrvr;

        ivPrefsRec = BJSettingsDB.sharedPrefs();
        ivDBHostOrIP = ivPrefsRec.getAccHost();
        // If cgiTrialPath is not configured, "MISSING" is used as the path, and it is logged
        // below.
        final String CGI_BASEPATH = BJConfig.getString("cgiTrialPath", "MISSING");
        final boolean lvDoProxy = (ivPrefsRec.getUseWebProxy());
        // Proxy method 1 selects an authenticated proxy; any other method sends the proxy host and
        // port without a user and password.
        final boolean lvDoProxyAuth = (ivPrefsRec.getWebProxyMethod() == 1);
        final String lvProxyHost = ivPrefsRec.getWebProxyAddress();
        final int    lvProxyPort = ivPrefsRec.getWebProxyPort();
        if (lvDoProxy)
        {
            if (lvDoProxyAuth)
            {
                ivHttper = new BJHttpPOSTer(ivDBHostOrIP, 443, CGI_BASEPATH, ivPrefsRec.getAccAcctID(), ivPrefsRec.getAccPswd(), ivPrefsRec.getAccCompID(), ivPrefsRec.getAccCompIDPswd(), lvProxyHost, lvProxyPort, ivPrefsRec.getWebProxyUser(), ivPrefsRec.getWebProxyPswd());
            }
            else
            {
                ivHttper = new BJHttpPOSTer(ivDBHostOrIP, 443, CGI_BASEPATH, ivPrefsRec.getAccAcctID(), ivPrefsRec.getAccPswd(), ivPrefsRec.getAccCompID(), ivPrefsRec.getAccCompIDPswd(), lvProxyHost, lvProxyPort, null, null);
            }
        }
        else
        {
            // No proxy, so the proxy host, user and password are passed as null.
            ivHttper = new BJHttpPOSTer(ivDBHostOrIP, 443, CGI_BASEPATH, ivPrefsRec.getAccAcctID(), ivPrefsRec.getAccPswd(), ivPrefsRec.getAccCompID(), ivPrefsRec.getAccCompIDPswd(), null, lvProxyPort, null, null);
        }

        BJLogger.addTrace("CGI", "ivDBHostOrIP: " + ivDBHostOrIP);
        BJLogger.addTrace("CGI", "cgiBasePath: " + CGI_BASEPATH);
    }

    /**
     * @return false if any problem (interruptions, error...whatever).<br/>
     *           True if successful connection.
     */
    private synchronized boolean helloPingRemote(final String pHost)
    {
        // Returns true on the first socket connect. It returns false only when the poster is
        // missing or the observer asks to stop, because otherwise the reconnect wait keeps the
        // outer loop going.
        if (ivHttper == null)
        {
            BJLogger.addLine("Null HTTPer encountered in helloPingRemote().");
            ivPossibleConnErrors = true;
            return false;
        }

        do
        {
            String lvMsg = null;
            // Each round makes up to 10 attempts. If every connect uses its full 15000 ms and is
            // followed by the 5000 ms pause, a failed round takes about 200 s before the
            // one-minute reconnect wait starts.
            for (int lvTries = 1; lvTries <= 10; lvTries++)
            {
                if (lvTries > 1)
                {
                    lvMsg = "Connecting (attempt " + lvTries + ")";
                }
                else
                {
                    lvMsg = "Connecting";
                }
                // The observer is polled before and after each connect, so a stop request is seen
                // within one attempt.
                if (ivNetObsrvr.prepareForProgress(true, lvMsg))
                {
                    ivUserStopped = true;
                    return false;
                }
                if (ivHttper.justSocketConnect(15000))  // 15 seconds
                {
                    return true;
                }
                if (ivNetObsrvr.prepareForProgress(true, lvMsg))
                {
                    ivUserStopped = true;
                    return false;
                }
                try
                {
                    // wait needs this object's monitor, which the synchronized modifier provides;
                    // an interrupt only ends the pause early.
                    wait(5000);   // 5 seconds
                }
                catch (InterruptedException ignore) { }
            }
        } while (allSystemsWaitForReconnect(1, "Could not establish connection."));

        // Reached only when the reconnect wait has reported a stop.
        ivUserStopped = true;
        return false;
    } /* helloPingRemote() */

    public void trialCreateAccount(final String pEmailOrig, final String pEmailVrfy, final String pPromoCode, final boolean allowDuplicateEmail)
      throws Exception
    {
        // Cleared to null so that a failed or stopped call leaves the getters returning null
        // instead of an earlier result.
        ivTrialEmailFromServer = null;
        ivTrialActvtnCodeFromServer = null;

        if (ivHttper == null)
        {
            BJLogger.addLine("Null HTTPer encountered in createCompId().");
            throw new Exception("NULL_HTTPER");
        }

        if (ivNetObsrvr.prepareForProgress(true, "Creating " + BJConfig.words().username() + ""))
        {
            ivUserStopped = true;
            throw new Exception("USER_STOP");
        }

        // Blocks until connected or stopped; a stop also lands here as PING_FAIL.
        if (!helloPingRemote(ivDBHostOrIP))
        {
            BJLogger.addLine("Could not establish a connection to remote sync servers.");
            throw new Exception("PING_FAIL");
        }

        final String lvVersOS = BJConstants.bjkVersOS();
        final String lvVersNumber = BJConstants.bjkVersNumber();
        final String lvVersString = BJConstants.bjkVersString();
        // Keys are the CGI's form field names; the support tool sends empty version values.
        final String[][] lvParamArray = {{"EmailOrig", pEmailOrig},
            {"EmailVrfy", pEmailVrfy},
            {"EmailAllowDuplct", (allowDuplicateEmail ? "1" : "0")},
            {"PromoCode", pPromoCode},
            {"VrsOS", (isSupportTool() ? "" : lvVersOS)},
            {"VrsNum", (isSupportTool() ? "" : lvVersNumber)},
            {"VrsTxt", (isSupportTool() ? "" : lvVersString)}};
        // Entry 0 of the reply is the status; on OK, entries 1 and 2 carry the email and the
        // activation code.
        final String[] lvRespArray = ivHttper.doPost("lwTrialCreate.qry", lvParamArray);
        if (lvRespArray == null)
        {
            BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in createCompId()");
            throw new Exception("NULL_RESPONSE");
        }

        if (lvRespArray[0].equals("OK"))
        {
            // A reply shorter than 3 entries is only logged, and any field that was not reached
            // stays null.
            try
            {
                ivTrialEmailFromServer = lvRespArray[1];
                ivTrialActvtnCodeFromServer = lvRespArray[2];
            }
            catch (Exception ex)
            {
                BJLogger.addLine("Trial Account creation error: " + ex.getMessage());
            }
        }
        else if (lvRespArray[0].equals("TRIAL_EMAIL_INUSE"))
        {
            // An in-use email is thrown as BJExplainableException, which keeps it apart from other
            // statuses; those become a ProtocolException carrying the status text.
            throw new BJExplainableException(lvRespArray[0]);
        }
        else
        {
            throw new ProtocolException(lvRespArray[0]);
        }
    }

    private boolean isSupportTool()
    {
      return CoreBridge.getIsSupportTool();
    }

    /**
     * Follows the same connect-then-post sequence as trialCreateAccount and uses the activation
     * code from it; success sets the account and company IDs.
     */
    public void trialActivateAccount(final String pEmail, final String pActivationCode, final String pPswdOrig, final String pPswdVrfy, final String pCountryCode)
      throws Exception
    {
        if (ivHttper == null)
        {
            BJLogger.addLine("Null HTTPer encountered in trialActivateAccount().");
            throw new Exception("NULL_HTTPER");
        }

        if (ivNetObsrvr.prepareForProgress(true, "Activating " + BJConfig.words().username()))
        {
            ivUserStopped = true;
            throw new Exception("USER_STOP");
        }

        if (!helloPingRemote(ivDBHostOrIP))
        {
            BJLogger.addLine("Could not establish a connection to remote sync servers.");
            throw new Exception("PING_FAIL");
        }

        final String lvVersOS = BJConstants.bjkVersOS();
        final String lvVersNumber = BJConstants.bjkVersNumber();
        final String lvVersString = BJConstants.bjkVersString();
        // Passwords are sent Base64-encoded from their bytes in the platform default charset; the
        // other fields are sent as given.
        final String[][] lvParamArray = {{"EmailCnfrm", pEmail},
            {"ActvnCode", pActivationCode},
            {"PswdOrig", new String(Base64.encodeBytes(pPswdOrig.getBytes()))},
            {"PswdVrfy", new String(Base64.encodeBytes(pPswdVrfy.getBytes()))},
            {"CntryCode", pCountryCode},
            {"VrsOS", (isSupportTool() ? "" : lvVersOS)},
            {"VrsNum", (isSupportTool() ? "" : lvVersNumber)},
            {"VrsTxt", (isSupportTool() ? "" : lvVersString)}};
        final String[] lvRespArray = ivHttper.doPost("lwTrialActivate.qry", lvParamArray);
        if (lvRespArray == null)
        {
            BJLogger.addLine("NULL Array returned from BJHttpPOSTer.doPost() in createCompId()");
            throw new Exception("NULL_RESPONSE");
        }

        if (lvRespArray[0].equals("OK"))
        {
            // A short reply is only logged, and the IDs keep their earlier values, which are empty
            // strings if no activation has succeeded.
            try
            {
                ivTrialAccountId = lvRespArray[1];
                ivTrialCompId = lvRespArray[2];
            }
            catch (Exception ex)
            {
                BJLogger.addLine("Trial Account activation error: " + ex.getMessage());
            }
        }
        else
        {
            // Every non-OK status, with no special case here, becomes a ProtocolException.
            throw new ProtocolException(lvRespArray[0]);
        }
    }

    /**
     * Waits pMinutes minutes as four 15000 ms waits per minute and polls the observer before each
     * wait. Returns true when the full time has passed and false on a stop; with pMinutes 1 that
     * means 60 s and four polls.
     */
    private synchronized boolean allSystemsWaitForReconnect(final int pMinutes, final String pText)
    {
        int lvWaitMinutes = pMinutes;
        // Logged once here; the same text is shown to the observer at every poll.
        String lvMsg = (pText + "  Will re-try in " + lvWaitMinutes + " minute(s).");
        BJLogger.addLine(lvMsg);

        while (lvWaitMinutes > 0)
        {
            lvMsg = (pText + "  Will re-try in " + lvWaitMinutes + " minute(s).");
            if (ivNetObsrvr.prepareForProgress(true, lvMsg))
            {
                ivUserStopped = true;
                ivPossibleConnErrors = true;
                return false;
            }
            try
            {
                wait(15000);
            }
            catch (InterruptedException ignore) { }
            if (ivNetObsrvr.prepareForProgress(true, lvMsg))
            {
                ivUserStopped = true;
                ivPossibleConnErrors = true;
                return false;
            }
            try
            {
                wait(15000);
            }
            catch (InterruptedException ignore) { }
            if (ivNetObsrvr.prepareForProgress(true, lvMsg))
            {
                ivUserStopped = true;
                ivPossibleConnErrors = true;
                return false;
            }
            try
            {
                wait(15000);
            }
            catch (InterruptedException ignore) { }
            if (ivNetObsrvr.prepareForProgress(true, lvMsg))
            {
                ivUserStopped = true;
                ivPossibleConnErrors = true;
                return false;
            }
            try
            {
                wait(15000);
            }
            catch (InterruptedException ignore) { }

            lvWaitMinutes--;
        }

        return true;
    } /* allSystemsWaitForReconnect() */

    /**
     * Lost-communication callback: shows pMsg through the observer and returns whether the user
     * chose to stop.
     */
    public boolean commLostDidUserStop(final String pMsg)
    {
        if (ivNetObsrvr.prepareForProgress(true, pMsg))
        {
            ivUserStopped = true;
            return true;
        }

        return false;
    }

    public String getTrialAccountId()
    {
        return ivTrialAccountId;
    }

    /**
     * Null after a create call that failed or was stopped, because trialCreateAccount clears it
     * first.
     */
    public String getTrialActvtnCodeFromServer()
    {
        return ivTrialActvtnCodeFromServer;
    }

    public String getTrialCompId()
    {
        return ivTrialCompId;
    }

    public String getTrialEmailFromServer()
    {
        return ivTrialEmailFromServer;
    }
}
