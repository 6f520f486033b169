/*
 * Adapts the Apache Commons Net FTPClient to the backend protocol interface. It keeps one
 * logged-in control connection through which listings, transfers and file commands are sent.
 * connect logs in and records the server's working directory. Most operations then run in a loop
 * of up to three tries: each try sends a NOOP first if the connection has been idle, and each
 * failure calls reconnect, which closes the connection, logs in again and restores the directory.
 * Transfers take two steps: a get…Stream or append method returns the data stream once the server
 * gives a 1xx reply, and the matching close…Stream method must then be called to read the final
 * 226 reply. The fields for the client, cached path, idle timer and last result are shared by all
 * of these methods.
 */
package com.bj5.sess.backend;

import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 *
 *  Implements BJProtocolInterface for FTP.
 *
 */
public class BJProtocolFTP implements BJProtocolInterface {

    /**
     * Socket timeout in milliseconds, set as the FTPClient's default timeout so that a blocked
     * control-connection read gives up after about 20 seconds; doNoOp also measures idleness
     * against it.
     */
    private final static int SO_TIMEOUT    = 20000;
    /**
     * Margin subtracted from SO_TIMEOUT in doNoOp: a NOOP is sent once more than 20000 - 2000 =
     * 18000 ms have passed since the last command.
     */
    private final static int TIMEOUT_BUFFER = 2000;

    /**
     * Connection settings copied once in the constructor and reused by every connect, including
     * the ones made through reconnect.
     */
    private String ivHost = null;
    /**
     * 21 is the standard FTP control port; the constructor always overwrites it with pPort.
     */
    private int    ivPort = 21;
    private String ivUser = null;
    private String ivPass = null;
    /**
     * When true, connect switches each new client to passive mode after login, so this side opens
     * the data connections.
     */
    private boolean ivPASV = false;

    /**
     * Time of the last command on the control connection, refreshed after nearly every command;
     * doNoOp compares it with the clock to decide whether a keep-alive is due.
     */
    private long ivLastFTPCmdMillis = 0;
    /**
     * Set true only when connect succeeds and false at the start of disconnect; connect refuses to
     * run while it is true, so reconnect has to call disconnect first.
     */
    private boolean ivShouldBeConnected = false;
    /**
     * Outcome of the last lookup-style call. Several methods reset it to CMD_OK on entry, a 550
     * reply sets CMD_FILENOTFOUND, and a failed reconnect sets CMD_LOST_CONNECT; callers read it
     * through getLastCmdResult.
     */
    private int ivLastCmdRslt = CMD_OK;


    private FTPClient ivFTPFiles = null; // access to remote ftp server via separate connection.
    /**
     * After changeDirs or doesDirectoryExist the value always ends in a slash; after connect it is
     * whatever PWD returned and is not normalised, so the next comparison may miss and cost one
     * extra CWD.
     */
    private String ivCurrentPath = null; // For increased efficiency, keep track of our current directory for file uploads/downloads.
    /**
     * Must be non-null whenever a connect attempt fails, because allSystemsWaitForReconnect calls
     * it without a check.
     */
    private BJBJCommLostObserver  ivCommLostObsrvr = null;  // Asked whether the user wants to stop while we wait to reconnect.

    /**
     * Only stores the settings; nothing touches the network until connect is called.
     */
    public BJProtocolFTP(String pHost, int pPort,String pUser,String pPass,boolean pPASV, BJBJCommLostObserver pCommLostObsrvr) {
        this.ivHost = pHost;
        this.ivPort = pPort;
        this.ivUser = pUser;
        this.ivPass = pPass;
        this.ivPASV = pPASV;
        this.ivCommLostObsrvr = pCommLostObsrvr;
    }

    //@Override
    public boolean connect() {
        // Both guards return false without changing any state, so a second connect only works
        // after disconnect has cleared the client and the connected flag; reconnect relies on that
        // order.
        if (this.ivFTPFiles != null) {
            BJLogger.addLine("Non-Null FTPClient in connect().");
            return false;  //sanity
        }

        if (this.ivShouldBeConnected) {
            BJLogger.addLine("connect() reported FTP was already connected.  Returning false.");
            return false;
        }

        // A new client is made per connect. The timeout is set before connecting so that it
        // applies to the control socket. Remote verification is turned off, so data connections
        // whose peer address differs from the control peer's are accepted.
        this.ivFTPFiles = new FTPClient();
        this.ivFTPFiles.setDefaultTimeout(SO_TIMEOUT);
        this.ivFTPFiles.setRemoteVerificationEnabled(false);

        // Each pass tries one full connect and login on the same client object. A failure in the
        // network steps waits through allSystemsWaitForReconnect (10 minutes unless the user
        // stops) and loops again. A rejected login returns false at once, without waiting.
        while (true) {
            boolean lvContinue = true;

            try {
                this.ivFTPFiles.connect(this.ivHost,this.ivPort);
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
                // The greeting after connect must be a 2xx reply; anything else counts as a
                // refusal and takes the same wait-and-retry path as an I/O error.
                int reply = this.ivFTPFiles.getReplyCode();
                if (!FTPReply.isPositiveCompletion(reply)) {
                    this.ivFTPFiles.disconnect();
                    BJLogger.addLine("FTP server refused connection.");
                    lvContinue = false;
                }
            } catch (IOException e) {
                // Disconnects only if the socket actually opened, which leaves the client reusable
                // on the next pass.
                if (this.ivFTPFiles.isConnected()) {
                    try {
                        this.ivFTPFiles.disconnect();
                    } catch (IOException f) {
                        BJLogger.addLine("IOError disconnecting after connect failed to host: " + f.getMessage());
                    }
                }
                BJLogger.addLine("IOError connecting to host: " + e.getMessage());
                lvContinue = false;
            }

            if (lvContinue == false) {
                // If the user stops during the wait, the client is dropped and ivShouldBeConnected
                // stays false, so a later connect can start over.
                if (!allSystemsWaitForReconnect(10,"Could not connect.")) {
                    this.ivFTPFiles = null;
                    return false;
                }
                continue;
            }

            // Log in
            try {
                // ivLastFTPCmdMillis was just refreshed, so this check normally sends nothing.
                doNoOp();
                // A false login result means the server rejected the credentials. The client is
                // logged out, closed and discarded, and false is returned straight away.
                if (!this.ivFTPFiles.login(this.ivUser,this.ivPass)) {
                    try {
                        this.ivFTPFiles.logout();
                        if (this.ivFTPFiles.isConnected()) {
                            this.ivFTPFiles.disconnect();
                        }
                    } catch (IOException f) {
                        BJLogger.addLine("IOError disconnecting after login failed: " + f.getMessage());
                    }
                    this.ivFTPFiles = null;
                    BJLogger.addLine("Login to remote server failed.");
                    return false;
                }

                this.ivLastFTPCmdMillis = System.currentTimeMillis();

                doNoOp();
                // The login directory becomes ivCurrentPath, which later calls compare against to
                // skip unneeded CWD commands; a null PWD result is handled like a lost connection.
                this.ivCurrentPath = this.ivFTPFiles.printWorkingDirectory();
                if (this.ivCurrentPath == null) {
                    BJLogger.addLine("Null serverBasePath received during connectForFiles().");
                    lvContinue = false;
                }

                this.ivLastFTPCmdMillis = System.currentTimeMillis();

                // Passive mode is a client-side setting, so it has to be applied again on every
                // new client.
                if (this.ivPASV) {
                    this.ivFTPFiles.enterLocalPassiveMode();
                }
                // Binary from the start, so that SIZE (refused in ASCII mode) works before any transfer.
                this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
            } catch (IOException e) {
                // An I/O failure during login, PWD or TYPE closes the socket and joins the
                // wait-and-retry path below.
                if (this.ivFTPFiles.isConnected()) {
                    try {
                        this.ivFTPFiles.disconnect();
                    } catch (IOException f) {
                        BJLogger.addLine("IOError disconnecting after login failed to host: " + f.getMessage());
                    }
                }
                BJLogger.addLine("IOError logging in to host: " + e.getMessage());
                lvContinue = false;
            }

            // The only place where ivShouldBeConnected becomes true.
            if (lvContinue) {
                this.ivShouldBeConnected = true;
                return true;
            } else {
                // Reached after a null PWD or a login-phase I/O error; in the second case the
                // socket is already closed, and the isConnected check skips a second disconnect.
                if (this.ivFTPFiles.isConnected()) {
                    try {
                        this.ivFTPFiles.disconnect();
                    } catch (IOException f) {
                        BJLogger.addLine("IOError disconnecting after PWD failed: " + f.getMessage());
                    }
                }
                if (!allSystemsWaitForReconnect(10,"Lost remote connection.")) {
                    this.ivFTPFiles = null;
                    return false;
                }
                continue;
            }
        }

    }

    /**
    *   Waits pMinutes minutes, asking the observer every 15 seconds whether the user wants to stop.
    *   Returns false if user wants to stop.
    */
    private synchronized boolean allSystemsWaitForReconnect(int pMinutes, String pText) {
        // Each minute is split into four 15-second waits on this object's monitor, with the
        // observer asked before each wait. For pMinutes = 10 that is up to 40 questions over about
        // 10 minutes. A notify or an interrupt ends a wait early, and interrupts are swallowed. A
        // pMinutes of zero or less returns true at once.
        String lvMsg = pText + "  Will re-try in " + pMinutes + " minute(s).";
        BJLogger.addLine(lvMsg);
        while (pMinutes > 0) {
            // The message is rebuilt each minute so that the count shown to the user falls 10, 9,
            // … 1.
            lvMsg = pText + "  Will re-try in " + pMinutes + " minute(s).";
            if (this.ivCommLostObsrvr.commLostDidUserStop(lvMsg)) { return false; }
            try { this.wait(15000); } catch (InterruptedException e) { ; }
            if (this.ivCommLostObsrvr.commLostDidUserStop(lvMsg)) { return false; }
            try { this.wait(15000); } catch (InterruptedException e) { ; }
            if (this.ivCommLostObsrvr.commLostDidUserStop(lvMsg)) { return false; }
            try { this.wait(15000); } catch (InterruptedException e) { ; }
            if (this.ivCommLostObsrvr.commLostDidUserStop(lvMsg)) { return false; }
            try { this.wait(15000); } catch (InterruptedException e) { ; }
            pMinutes--;
        }
        return true;
    }

    //@Override
    public boolean shouldBeConnected() {
        // Reports intent, not socket state: it stays true after the link drops, until disconnect
        // runs.
        return this.ivShouldBeConnected;
    }

    //@Override
    public void disconnect(boolean pGently) {
        // Cleared first so that a following connect is allowed even if closing fails.
        this.ivShouldBeConnected = false;
        if (this.ivFTPFiles != null) {
            try {
                if (this.ivFTPFiles.isConnected()) {
                    // A gentle disconnect sends QUIT, after a keep-alive NOOP if the connection
                    // has been idle. Otherwise the socket is simply closed, which is how reconnect
                    // discards a connection it suspects is broken.
                    if (pGently) {
                        doNoOp();
                        this.ivFTPFiles.logout();
                    }
                }
            } catch (Exception f) {
                BJLogger.addLine("Exception disconnecting from host: " + f.getMessage());
            } finally {
                 // The finally closes the socket whether or not logout worked. The field is then
                 // nulled so that connect's guard passes.
                 try {
                    this.ivFTPFiles.disconnect();
                 } catch (Exception f) {
                    BJLogger.addLine("Exception disconnecting from host2: " + f.getMessage());
                 }
            }
            this.ivFTPFiles = null;
        }
         
    }

    //@Override
    public int getLastCmdResult() {
        return ivLastCmdRslt;
    }

    //@Override
    public OutputStream beginUploadWithAttributes(String remoteDir, String remoteFile, long fileSizeInBytes, String[] storedAttributes) {
        // Attributes are not stored over FTP.
        return getUploadStream(remoteDir,remoteFile,fileSizeInBytes);
    }

    //@Override
    public OutputStream getUploadStream(String pRemoteDir,String pRemoteFile,long pFileSizeInBytes) {
        // Returns a stream for the caller to write the file body into; the caller must then pass
        // it to closeUploadStream to read the server's final reply. Returns null at once when
        // there is no connection.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in getUploadStream().");
            return null;
        }
        // Directory arguments are normalised to end in '/' so that they compare equal to
        // ivCurrentPath, which changeDirs stores the same way.
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        boolean lvContinue = true;
        boolean lvDidGetStream = false;
        int loopCount = 0;
        OutputStream output = null;
        // Up to three tries, with a reconnect after each failed one. If reconnect fails, loopCount
        // jumps to 999 to end the loop. Three transient failures therefore mean three reconnects
        // and a null result.
        while ((output == null) && (loopCount < 3)) {
            loopCount++;
            // CWD is sent only when the cached path differs, and STOR then uses the bare file name
            // relative to that directory. If changeDirs fails, lvContinue is false, no upload is
            // tried, and the pass goes straight to reconnect.
            if (!this.ivCurrentPath.equals(pRemoteDir)) {
                lvContinue = changeDirs(pRemoteDir);
            }
            if (lvContinue) {
                try {
                    doNoOp();

                    try {
                        this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
                    } catch (InterruptedIOException iioe) {
                        // On timeout, log and try once more.
                        BJLogger.addLine("Timeout (1) in getUploadStream().  Code: " + (System.currentTimeMillis() - this.ivLastFTPCmdMillis) + "  Reason: " + iioe.getMessage());
                        this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
                    }
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();

                    try {
                        // STOR opens the data connection and returns a stream, or null if the
                        // server refused; the timeout retry mirrors the one above.
                        output = this.ivFTPFiles.storeFileStream(pRemoteFile);
                        lvDidGetStream = true;
                    } catch (InterruptedIOException iioe) {
                        // On timeout, log and try once more.
                        BJLogger.addLine("Timeout (2) in getUploadStream().  Code: " + (System.currentTimeMillis() - this.ivLastFTPCmdMillis) + "  Reason: " + iioe.getMessage());
                        output = this.ivFTPFiles.storeFileStream(pRemoteFile);
                        lvDidGetStream = true;
                    }
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();

                    // A 1xx reply means the data connection is open. Any other code closes and
                    // discards the stream, so the loop reconnects and tries again.
                    if (!FTPReply.isPositivePreliminary(this.ivFTPFiles.getReplyCode())) {
                        BJLogger.addLine("Bad reply in getUploadStream().");
                        if (output != null) {
                            try { output.close(); } catch (IOException ioe) { }
                            output = null;
                        }
                    }
                } catch (FTPConnectionClosedException e) {
                    BJLogger.addLine("FTPConnectionClosedException in getUploadStream(): " + e.getMessage());
                    if (output != null) {
                        try { output.close(); } catch (IOException ioe) { }
                        output = null;
                    }
                } catch (IOException e) {
                    BJLogger.addLine("IOException in getUploadStream(): " + e.getMessage());
                    if (output != null) {
                        try { output.close(); } catch (IOException ioe) { }
                        output = null;
                    }
                }
            }
            if (output == null) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        // Returns null unless some try reached storeFileStream; the stream is also null whenever
        // the reply check discarded it.
        if (lvDidGetStream) {
            return output;
        } else {
            return null;
        }
    }

    //@Override
    public OutputStream getUploadStreamResume(String pRemoteDir,String pRemoteFile,StringBuffer pRestarOffset) {
        // Works like getUploadStream, but first asks SIZE for the remote file and sends REST at
        // that offset, so that STOR continues after the bytes already stored; the offset used is
        // reported back through pRestarOffset.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in getUploadStreamResume().");
            return null;
        }
        // The buffer's starting length is remembered so each try can cut back to it before
        // appending. A buffer holding "x=" becomes "x=1024" on the first try, and a retry that
        // finds 2048 leaves "x=2048", not "x=10242048".
        int lvBufStart = pRestarOffset.length();
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        boolean lvContinue = true;
        boolean lvDidGetStream = false;
        int loopCount = 0;
        OutputStream output = null;
        while ((output == null) && (loopCount < 3)) {
            loopCount++;
            if (!this.ivCurrentPath.equals(pRemoteDir)) {
                lvContinue = changeDirs(pRemoteDir);
            }
            if (lvContinue) {
                try {
                    doNoOp();

                    try {
                        this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
                    } catch (InterruptedIOException iioe) {
                        // On timeout, log and try once more.
                        BJLogger.addLine("Timeout (1) in getUploadStreamResume().  Code: " + (System.currentTimeMillis() - this.ivLastFTPCmdMillis) + "  Reason: " + iioe.getMessage());
                        this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
                    }
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();

                    long lvOffset = 0;

                    // getFileSize uses the absolute dir+file path and runs its own retry and
                    // reconnect loop. If that reconnect gives up, connect has set ivFTPFiles to
                    // null, and the next check catches it.
                    lvOffset = getFileSize(pRemoteDir,pRemoteFile);
                    if (this.ivFTPFiles == null) {
                        return null;
                    }
                    // A missing file (-1) or any failure becomes offset 0, so the upload starts
                    // from the beginning.
                    if (lvOffset < 0) {
                        lvOffset = 0;
                    }

                    // The restart offset goes out as REST just before the next transfer command,
                    // here the STOR below.
                    this.ivFTPFiles.setRestartOffset(lvOffset);
                    pRestarOffset.setLength(lvBufStart);
                    pRestarOffset.append(Long.toString(lvOffset));

                    try {
                        output = this.ivFTPFiles.storeFileStream(pRemoteFile);
                        lvDidGetStream = true;
                    } catch (InterruptedIOException iioe) {
                        // On timeout, log and try once more.
                        BJLogger.addLine("Timeout (2) in getUploadStreamResume().  Code: " + (System.currentTimeMillis() - this.ivLastFTPCmdMillis) + "  Reason: " + iioe.getMessage());
                        output = this.ivFTPFiles.storeFileStream(pRemoteFile);
                        lvDidGetStream = true;
                    }
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();

                    if (!FTPReply.isPositivePreliminary(this.ivFTPFiles.getReplyCode())) {
                        BJLogger.addLine("Bad reply in getUploadStreamResume().");
                        if (output != null) {
                            try { output.close(); } catch (IOException ioe) { }
                            output = null;
                        }
                    }
                } catch (FTPConnectionClosedException e) {
                    BJLogger.addLine("FTPConnectionClosedException in getUploadStreamResume(): " + e.getMessage());
                    if (output != null) {
                        try { output.close(); } catch (IOException ioe) { }
                        output = null;
                    }
                } catch (IOException e) {
                    BJLogger.addLine("IOException in getUploadStreamResume(): " + e.getMessage());
                    if (output != null) {
                        try { output.close(); } catch (IOException ioe) { }
                        output = null;
                    }
                }
            }
            if (output == null) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        if (lvDidGetStream) {
            return output;
        } else {
            return null;
        }
    }

    //@Override
    public OutputStream appendUploadStream(String pRemoteDir, String pRemoteFile) {
        // Opens an APPE stream that writes to the end of the remote file. It uses the same
        // three-try reconnect loop, but single commands get no timeout retry. The caller must
        // finish the stream with closeUploadStream.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in appendUploadStream().");
            return null;
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        boolean lvContinue = true;
        int loopCount = 0;
        OutputStream output = null;
        while ((output == null) && (loopCount < 3)) {
            loopCount++;
            if (!this.ivCurrentPath.equals(pRemoteDir)) {
                lvContinue = changeDirs(pRemoteDir);
            }
            if (lvContinue) {
                try {
                    doNoOp();
                    this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();
                    // APPE is given the full dir+file path even though the working directory was
                    // already changed above.
                    output = this.ivFTPFiles.appendFileStream(pRemoteDir + pRemoteFile);
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();
                    if (!FTPReply.isPositivePreliminary(this.ivFTPFiles.getReplyCode())) {
                        BJLogger.addLine("Bad reply in appendUploadStream().");
                        if (output != null) {
                            try { output.close(); } catch (IOException ioe) { }
                            output = null;
                        }
                    }
                } catch (FTPConnectionClosedException e) {
                    BJLogger.addLine("FTPConnectionClosedException in appendUploadStream(): " + e.getMessage());
                    if (output != null) {
                        try { output.close(); } catch (IOException ioe) { }
                        output = null;
                    }
                } catch (IOException e) {
                    BJLogger.addLine("IOException in appendUploadStream(): " + e.getMessage());
                    if (output != null) {
                        try { output.close(); } catch (IOException ioe) { }
                        output = null;
                    }
                }
            }
            if (output == null) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return output;
    }

    //@Override
    public boolean closeUploadStream(OutputStream pStream) {
        // Flushing and closing the stream ends the data connection; the server then sends its
        // completion reply on the control connection, which this method reads. A null stream
        // returns false without touching the connection.
        if (pStream != null) {
            try {
                // close runs in a finally so that a failed flush still releases the data socket.
                // Either failure is only logged, and the reply is still read.
                try {
                    pStream.flush();
                } finally {
                    pStream.close();
                }
            } catch (IOException ioe) {
                BJLogger.addLine("IOException closing Stream in closeUploadStream(): " + ioe.getMessage());
            }

            if (this.ivFTPFiles == null) {
                BJLogger.addLine("Null FTPClient in closeUploadStream().");
                return false;
            }
            try {

                int lvTransReply = 0;
                int lvCount = 0;
                // lets wait just in case
                long lvStartMillis = System.currentTimeMillis();
                // Each getReply blocks until a reply arrives or the socket timeout fires. Timeouts
                // are counted, with a 1 s pause, up to 10; after 120 s the transfer is taken as
                // complete. With 20 s timeouts, the timeouts at about 20, 41, 62, 83 and 104 s add
                // to the count, and the one at about 125 s is past 120 s, so the reply becomes
                // 226.
                while ((lvTransReply == 0) && (lvCount < 10)) {
                    try {
                        lvTransReply = this.ivFTPFiles.getReply();
                    } catch (InterruptedIOException e) {
                        // Keep waiting for up to two minutes.
                        if ((System.currentTimeMillis() - lvStartMillis) <= 120000) {
                            lvCount++;
                            // wait needs this object's monitor, hence the synchronized block; it
                            // serves only as a 1 s pause.
                            synchronized(this) {
                                try { this.wait(1000); } catch (InterruptedException ie) { ; }
                            }
                        } else {
                            // Give up waiting and treat the transfer as complete.
                            lvTransReply = 226;
                            break;
                        }
                    }
                }
                // Only 226 (transfer complete) yields true. Any other real reply returns false,
                // and so does 0 when ten timeouts pass with no reply.
                if (lvTransReply != 226) {
                    BJLogger.addLine("Unexpected Reply in closeUploadStream(): " + lvTransReply);
                    return false;
                } else {
                    return true;
                }
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in closeUploadStream(): " + e.getMessage());
                return false;
            } catch (IOException e) {
                BJLogger.addLine("IOException in closeUploadStream(): " + e.getMessage());
                return false;
            } finally {
                // Reading the reply counts as control traffic, so the idle timer restarts.
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
        }

        return false;
    }

    //@Override
    public InputStream getDownloadStream(String pRemoteDir, String pRemoteFile) {
        // Opens a RETR stream; the caller reads it and must then call closeDownloadStream.
        // ivLastCmdRslt is reset first so that a not-found result from an earlier call cannot end
        // this loop early.
        this.ivLastCmdRslt = CMD_OK;
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in getDownloadStream().");
            return null;
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        boolean lvContinue = true;
        int loopCount = 0;
        InputStream input = null;
        // The loop also ends as soon as a 550 marks the file as missing; that case is final and
        // never triggers a reconnect.
        while ((input == null) && (loopCount < 3) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
            loopCount++;
            if (!this.ivCurrentPath.equals(pRemoteDir)) {
                lvContinue = changeDirs(pRemoteDir);
            }
            if (lvContinue) {
                try {
                    doNoOp();

                    this.ivFTPFiles.setFileType(FTP.BINARY_FILE_TYPE);
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();
                    // RETR uses the bare file name relative to the working directory set just
                    // above.
                    input = this.ivFTPFiles.retrieveFileStream(pRemoteFile);
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();

                    // 550 means the file was not found; any other non-preliminary reply is an error.
                    int lvReply = this.ivFTPFiles.getReplyCode();
                    if (lvReply == 550) {
                        this.ivLastCmdRslt = CMD_FILENOTFOUND;
                        BJLogger.addLine("File not found: " + pRemoteDir + pRemoteFile);
                        if (input != null) {
                            try { input.close(); } catch (IOException ioe) { }
                            input = null;
                        }
                    } else {
                        if (!FTPReply.isPositivePreliminary(lvReply)) {
                            BJLogger.addLine("Bad reply in getDownloadStream(): " + lvReply);
                            if (input != null) {
                                try { input.close(); } catch (IOException ioe) { }
                                input = null;
                            }
                        }
                    }
                } catch (FTPConnectionClosedException e) {
                    BJLogger.addLine("FTPConnectionClosedException in getDownloadStream(): " + e.getMessage());
                    if (input != null) {
                        try { input.close(); } catch (IOException ioe) { }
                        input = null;
                    }
                } catch (IOException e) {
                    BJLogger.addLine("IOException in getDownloadStream(): " + e.getMessage());
                    if (input != null) {
                        try { input.close(); } catch (IOException ioe) { }
                        input = null;
                    }
                }
            }
            if ((input == null) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return input;
    }

    //@Override
    public boolean closeDownloadStream(InputStream pStream) {
        // Closes the data stream and reads the final reply the same way closeUploadStream does,
        // but without a flush. Returns true only for 226, and false for a null stream, a missing
        // client or any other reply.
        if (pStream != null) {
            try {
                pStream.close();
            } catch (IOException ioe) {
                BJLogger.addLine("IOException closing Stream in closeDownloadStream(): " + ioe.getMessage());
            }

            if (this.ivFTPFiles == null) {
                BJLogger.addLine("Null FTPClient in closeDownloadStream().");
                return false;
            }
            try {

                int lvTransReply = 0;
                int lvCount = 0;
                // lets wait just in case
                long lvStartMillis = System.currentTimeMillis();
                while ((lvTransReply == 0) && (lvCount < 10)) {
                    try {
                        lvTransReply = this.ivFTPFiles.getReply();
                    } catch (InterruptedIOException e) {
                        // Keep waiting for up to two minutes.
                        if ((System.currentTimeMillis() - lvStartMillis) <= 120000) {
                            lvCount++;
                            synchronized(this) {
                                try { this.wait(1000); } catch (InterruptedException ie) { ; }
                            }
                        } else {
                            // Give up waiting and treat the transfer as complete.
                            lvTransReply = 226;
                            break;
                        }
                    }
                }
                if (lvTransReply != 226) {
                    BJLogger.addLine("Unexpected Reply in closeDownloadStream(): " + lvTransReply);
                    return false;
                } else {
                    return true;
                }
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in closeDownloadStream(): " + e.getMessage());
                return false;
            } catch (IOException e) {
                BJLogger.addLine("IOException in closeDownloadStream(): " + e.getMessage());
                return false;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }

        }
        return false;
    }

    //@Override
    public void abortTransfer() {
        // Sends ABOR to cancel a running transfer. A timeout gets one more ABOR, a second timeout
        // is ignored silently, and other I/O errors are logged. Nothing is returned to the caller.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in abortTransfer().");
            return;
        }
        try {
            try {
                this.ivFTPFiles.abort();
            } catch (InterruptedIOException e) {
                //just try again
                try {
                    this.ivFTPFiles.abort();
                } catch (InterruptedIOException f) {
                    ;
                }
            }
        } catch (FTPConnectionClosedException e) {
            BJLogger.addLine("FTPConnectionClosedException in abortTransfer(): " + e.getMessage());
        } catch (IOException e) {
            BJLogger.addLine("IOException in abortTransfer(): " + e.getMessage());
        } finally {
            this.ivLastFTPCmdMillis = System.currentTimeMillis();
        }
    }

    //@Override
    public long getFileSize(String pRemoteDir, String pRemoteFile) {
        // Sends a raw SIZE command on the full dir+file path and returns the size in bytes.
        // Returns -1 when there is no client, when the file is missing (with ivLastCmdRslt set to
        // CMD_FILENOTFOUND), or when three tries fail.
        this.ivLastCmdRslt = CMD_OK;
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in getFileSize().");
            return -1;  //sanity
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        int loopCount = 0;
        long lvSize = -1;
        while ((lvSize == -1) && (loopCount < 3) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
            loopCount++;
            try {
                doNoOp();
                int lvReplyCode = this.ivFTPFiles.sendCommand("SIZE " + pRemoteDir + pRemoteFile);
                // A 550 ends the method at once, with no reconnect, and 213 is the size reply. Any
                // other code, such as a server rejecting SIZE, counts as a failure and causes a
                // reconnect before the next try.
                if (lvReplyCode == 550) {
                    this.ivLastCmdRslt = CMD_FILENOTFOUND;
                    BJLogger.addLine("File not found: " + pRemoteDir + pRemoteFile);
                    return -1;
                } else if (lvReplyCode != 213) {
                    lvSize = -1;
                } else {
                    // The number starts at index 4, after the three-digit code and its space, and
                    // runs to the next space or to the carriage return. For "213 4096\r\n" there
                    // is no later space, so the text from 4 up to the CR at 8 gives "4096".
                    String lvSizeOnly = "";
                    String lvReply = this.ivFTPFiles.getReplyString();
                    int lvPosOfCR = lvReply.indexOf("\r");
                    int lvPosOfSpace = lvReply.indexOf(" ",4);
                    if (lvPosOfSpace == -1) {
                        lvSizeOnly = lvReply.substring(4,lvPosOfCR);
                    } else {
                        lvSizeOnly = lvReply.substring(4,lvPosOfSpace);
                    }
                    // A size that is not numeric is logged and counted as a failure, so it also
                    // leads to a reconnect and retry.
                    try {
                        lvSize = Long.valueOf(lvSizeOnly);
                    } catch (NumberFormatException nfe) {
                        BJLogger.addLine("NumberFormatException in getFileSize() while converting " + lvSizeOnly + ".  Reason: " + nfe.getMessage());
                        lvSize = -1;
                    }
                }
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in getFileSize(): " + e.getMessage());
                lvSize = -1;
            } catch (IOException e) {
                BJLogger.addLine("IOException in getFileSize(): " + e.getMessage());
                lvSize = -1;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if ((lvSize == -1) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return lvSize;
    }

    //@Override
    public BJProtocolInfo getFileInfo(String pRemoteDir,String pRemoteFile) {
        // A negative size (missing file or failure) yields null; otherwise the info holds the size
        // taken from the SIZE reply.
        long size = getFileSize(pRemoteDir,pRemoteFile);
        if (size < 0) return null;
        return new BJProtocolInfo(size,false);
    }


    //@Override
    public String getFileCheckSum(String pRemoteDir, String pRemoteFile) {
        // Returns "n" when there is no client and "y" otherwise; the server is not contacted.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in getFileCheckSum().");
            return "n";
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        return "y";
   }

    //@Override
    public boolean doesFileExist(String pRemoteDir, String pRemoteFile) {
        // Tests existence with SIZE first: 213 means present and 550 means absent. If the server
        // answers SIZE with another code, a LIST of the path is sent instead. Every reply path
        // returns at once; only I/O errors lead to a reconnect and retry.
        this.ivLastCmdRslt = CMD_OK;
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in doesFileExist().");
            return false;
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        int loopCount = 0;
        long lvSize = -1;

        // lvSize stays -1 throughout, so the loop runs again only after an exception; after three
        // failed tries it falls through to false.
        while ((lvSize == -1) && (loopCount < 3) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
            loopCount++;
            try {
                doNoOp();
                int lvReplyCode = this.ivFTPFiles.sendCommand("SIZE " + pRemoteDir + pRemoteFile);
                if (lvReplyCode == 550) {
                    this.ivLastCmdRslt = CMD_FILENOTFOUND;
                    return false;
                } else if (lvReplyCode == 213) {
                    return true;
                } else {
                    // SIZE not supported: fall back to listing the file.
                    BJLogger.addLine("Server doesn't support SIZE cmd in doesFileExist(): " + lvReplyCode);
                    // The fallback accepts exactly one listed entry, so an empty listing and a
                    // listing with several entries both count as absent.
                    FTPFile[] lvList = this.ivFTPFiles.listFiles(pRemoteDir + pRemoteFile);
                    if (lvList == null) {
                        BJLogger.addLine("null list returned in doesFileExist()");
                        return false;
                    } else if (lvList.length == 1) {
                        return true;
                    } else {
                        BJLogger.addLine("expecting single list element but received " + lvList.length + " in doesFileExist()");
                        return false;
                    }
                }
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in doesFileExist(): " + e.getMessage());
                lvSize = -1;
            } catch (IOException e) {
                BJLogger.addLine("IOException in doesFileExist(): " + e.getMessage());
                lvSize = -1;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if ((lvSize == -1) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return false;
    }

    //@Override
    public boolean deleteFile(String pRemoteDir, String pRemoteFile) {
        // Deletes by full path with DELE. A false result from the server, for any reason, is
        // handled like a connection error: reconnect and try again, up to three times, before
        // false is returned.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in deleteFile().");
            return false;
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        int loopCount = 0;
        boolean lvResult = false;
        while ((!lvResult) && (loopCount < 3)) {
            loopCount++;
            try {
                doNoOp();
                lvResult = this.ivFTPFiles.deleteFile(pRemoteDir + pRemoteFile);
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in deleteFile(): " + e.getMessage());
                lvResult = false;
            } catch (IOException e) {
                BJLogger.addLine("IOException in deleteFile(): " + e.getMessage());
                lvResult = false;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if (!lvResult) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return lvResult;
    }

    //@Override
    public boolean renameFile(String pOldFile, String pNewFile) {
        // Renames with RNFR/RNTO through FTPClient.rename, passing both paths as given with no
        // slash handling. A 550 reply ends at once with CMD_FILENOTFOUND; any other refusal or I/O
        // error reconnects and retries, up to three tries.
        this.ivLastCmdRslt = CMD_OK;
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in renameFile().");
            return false;
        }

        int loopCount = 0;
        boolean lvResult = false;
        while ((!lvResult) && (loopCount < 3)) {
            loopCount++;
            try {
                doNoOp();
                lvResult = this.ivFTPFiles.rename(pOldFile,pNewFile);
                if (!lvResult) {
                    int lvReplyCode = this.ivFTPFiles.getReplyCode();
                    if (lvReplyCode == 550) {
                        this.ivLastCmdRslt = CMD_FILENOTFOUND;
                        return false;
                    }
                }
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in renameFile(): " + e.getMessage());
                lvResult = false;
            } catch (IOException e) {
                BJLogger.addLine("IOError changing directories in renameFile(): " + e.getMessage());
                lvResult = false;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if (!lvResult) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return lvResult;
    }

    //@Override
    public boolean moveFile(String pOldFile, String pNewFile) {
        // Moving is done with the same rename command, since renaming to a path in another
        // directory moves the entry; the method delegates to renameFile after the same null check.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in moveFile().");
            return false;
        }

        return (renameFile(pOldFile,pNewFile));
    }

    //@Override
    public boolean doesDirectoryExist(String pRemoteDir) {
        // Probes with CWD, so success also leaves the server in that directory and updates
        // ivCurrentPath to match, sparing the next transfer a CWD. A 550 means the directory is
        // absent and ends without a reconnect; other refusals and I/O errors reconnect and retry,
        // up to three times.
        this.ivLastCmdRslt = CMD_OK;
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("Null FTPClient in doesDirectoryExist().");
            return false;
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        boolean lvDoReconnect = true;
        int loopCount = 0;
        while ((lvDoReconnect) && (loopCount < 3) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
            loopCount++;
            try {
                doNoOp();
                if (!this.ivFTPFiles.changeWorkingDirectory(pRemoteDir)) {
                    int lvReplyCode = this.ivFTPFiles.getReplyCode();
                    if (lvReplyCode == 550) {
                        this.ivLastCmdRslt = CMD_FILENOTFOUND;
                        return false;
                    } else {
                        lvDoReconnect = true;
                    }
                } else {
                    lvDoReconnect = false;
                }
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in doesDirectoryExist(): " + e.getMessage());
                lvDoReconnect = true;
            } catch (IOException e) {
                BJLogger.addLine("IOError changing directories in doesDirectoryExist(): " + e.getMessage());
                lvDoReconnect = true;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if ((lvDoReconnect) && (this.ivLastCmdRslt != CMD_FILENOTFOUND)) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        // After the loop, lvDoReconnect is false only when CWD succeeded.
        if (lvDoReconnect) {
            return false;
        } else {
            this.ivCurrentPath = pRemoteDir;
            if (!this.ivCurrentPath.endsWith("/")) { this.ivCurrentPath += "/"; }
            return true;
        }
    }

    //@Override
    public boolean createDirectory(String pRemoteDir) {
        // Creates the directory with MKD; here the path is passed without a trailing slash being
        // added. Any false result or I/O error leads to a reconnect and retry, up to three tries.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in createDirectory().");
            return false;
        }

        int loopCount = 0;
        boolean lvResult = false;
        while ((!lvResult) && (loopCount < 3)) {
            loopCount++;
            try {
                doNoOp();
                lvResult = this.ivFTPFiles.makeDirectory(pRemoteDir);
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in createDirectory(): " + e.getMessage());
                lvResult = false;
            } catch (IOException e) {
                BJLogger.addLine("IOError making directory in createDirectory(): " + e.getMessage());
                lvResult = false;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if (!lvResult) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return lvResult;
    }

    //@Override
    public boolean deleteDirectory(String pRemoteDir) {
        // Removes the directory with RMD on the slash-terminated path. A refusal is retried after
        // a reconnect just like an I/O error, up to three tries.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in deleteDirectory().");
            return false;
        }
        if (!pRemoteDir.endsWith("/")) {
            pRemoteDir += "/";
        }

        int loopCount = 0;
        boolean lvResult = false;
        while ((!lvResult) && (loopCount < 3)) {
            loopCount++;
            try {
                doNoOp();
                lvResult = this.ivFTPFiles.removeDirectory(pRemoteDir);
            } catch (FTPConnectionClosedException e) {
                BJLogger.addLine("FTPConnectionClosedException in deleteDirectory(): " + e.getMessage());
                lvResult = false;
            } catch (IOException e) {
                BJLogger.addLine("IOException in deleteDirectory(): " + e.getMessage());
                lvResult = false;
            } finally {
                this.ivLastFTPCmdMillis = System.currentTimeMillis();
            }
            if (!lvResult) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        return lvResult;
    }

    //@Override
    public boolean renameDirectory(String pOldFile, String pNewFile) {
        // Directories are renamed with the same RNFR/RNTO pair as files, so this delegates to
        // renameFile.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in renameDirectory().");
            return false;
        }

        return (renameFile(pOldFile,pNewFile));
    }

    //@Override
    public boolean moveDirectory(String pOldFile, String pNewFile) {
        // Delegates to renameFile for the same reason as moveFile.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in moveDirectory().");
            return false;
        }

        return (renameFile(pOldFile,pNewFile));
    }

    //@Override
    public String[] listDirectoryContents(String pRemoteDir) {
        // Gets the names in the directory by changing into it and sending LIST with no path.
        // Returns null when there is no client or when no try succeeds.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in listDirectoryContents().");
            return null;
        }
        if (!pRemoteDir.endsWith("/")) { pRemoteDir += "/"; }

        boolean lvDoReconnect = true;
        boolean lvContinue = true;
        int loopCount = 0;
        FTPFile[] lvItems = null;
        while ((lvDoReconnect) && (loopCount < 3)) {
            loopCount++;
            // A failed CWD marks the pass as failed and goes straight to reconnect without
            // listing.
            if (!this.ivCurrentPath.equals(pRemoteDir)) {
                lvContinue = changeDirs(pRemoteDir);
            }
            if (lvContinue) {
                try {
                    doNoOp();
                    lvItems = this.ivFTPFiles.listFiles();
                    lvDoReconnect = false;
                } catch (FTPConnectionClosedException e) {
                    BJLogger.addLine("FTPConnectionClosedException in listDirectoryContents(): " + e.getMessage());
                    lvDoReconnect = true;
                } catch (IOException e) {
                    BJLogger.addLine("IOException in listDirectoryContents(): " + e.getMessage());
                    lvDoReconnect = true;
                } finally {
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();
                }
            } else {
                lvDoReconnect = true;
            }
            if (lvDoReconnect) {
                if (!reconnect()) { loopCount = 999; }
            }
        }
        if (lvItems == null) {
            return null;
        }

        //now we need to convert from FTPFile[] to String[]
        String[] lvArrayToReturn = new String[lvItems.length];
        // Entries that are null or have no name are logged and leave a null slot, so the array
        // keeps the listing's length and callers must allow null elements.
        for (int i = 0; i < lvItems.length; i++){
            if ((lvItems[i] != null) && (lvItems[i].getName() != null)) {
                lvArrayToReturn[i] = lvItems[i].getName();
            } else {
                BJLogger.addLine("listDirectoryContents() received a null item from servers");
            }
        }

        return lvArrayToReturn;
    }

    //@Override
    public Iterator<BJBERemoteFile> listDirectoryContentsFULL(String pRemoteDir,boolean pVerbose) {
        // Uses the same CWD-and-LIST loop as listDirectoryContents but keeps each entry's size and
        // type; pVerbose only adds numbered trace lines to the log.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in listDirectoryContents().");
            return null;
        }
        if (!pRemoteDir.endsWith("/")) { pRemoteDir += "/"; }

        boolean lvDoReconnect = true;
        boolean lvContinue = true;
        int loopCount = 0;
        FTPFile[] lvItems = null;
        while ((lvDoReconnect) && (loopCount < 3)) {
            loopCount++;
            if (!this.ivCurrentPath.equals(pRemoteDir)) {
                lvContinue = changeDirs(pRemoteDir);
if (pVerbose) BJLogger.addLine("lcdf 2");
            }
            if (lvContinue) {
                try {
                    doNoOp();
if (pVerbose) BJLogger.addLine("lcdf 2.2");
                    lvItems = this.ivFTPFiles.listFiles();
if (pVerbose) BJLogger.addLine("lcdf 2.3");
                    lvDoReconnect = false;
                } catch (FTPConnectionClosedException e) {
                    BJLogger.addLine("FTPConnectionClosedException in listDirectoryContents(): " + e.getMessage());
                    lvDoReconnect = true;
                } catch (IOException e) {
                    BJLogger.addLine("IOException in listDirectoryContents(): " + e.getMessage());
                    lvDoReconnect = true;
                } finally {
                    this.ivLastFTPCmdMillis = System.currentTimeMillis();
                }
            } else {
if (pVerbose) BJLogger.addLine("lcdf 3");
                lvDoReconnect = true;
            }
            if (lvDoReconnect) {
if (pVerbose) BJLogger.addLine("lcdf 4");
                if (!reconnect()) {
if (pVerbose) BJLogger.addLine("lcdf 5");
                    loopCount = 999;
                }
            }
        }
        if (lvItems == null) {
if (pVerbose) BJLogger.addLine("lcdf 6");
            return null;
        }

        Vector<BJBERemoteFile> lvItemsForDir = new Vector<BJBERemoteFile>();
        for (int i = 0; i < lvItems.length; i++){
            // The third argument is true for every entry that FTPFile does not classify as a
            // regular file, such as directories and symbolic links.
            lvItemsForDir.add(new BJBERemoteFile(lvItems[i].getName(),lvItems[i].getSize(),!lvItems[i].isFile()));
        }

        return lvItemsForDir.iterator();
    }

    //@Override
    public Iterator<BJBERemoteFile> listAllFilesInFileStorage(String pRemoteDir, boolean pVerbose) {
        // Not supported for FTP.
        return null;
    }

    // *** Private
    private void doNoOp() throws IOException {
        // Sends a NOOP only when more than 18000 ms have passed since the last command, so a quiet
        // connection is used before a read can hit the 20 s socket timeout. If the NOOP times out,
        // the pending reply is read. An I/O error from that read is the only failure passed to the
        // caller; other errors are logged and swallowed.
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in doNoOp().");
            return;
        }
        // Keep the control connection alive if it has been idle close to the timeout.
        if ((System.currentTimeMillis() - this.ivLastFTPCmdMillis) > (BJProtocolFTP.SO_TIMEOUT - BJProtocolFTP.TIMEOUT_BUFFER)) {
            try {
                this.ivFTPFiles.sendNoOp();
            } catch (InterruptedIOException iioe) {
                // On timeout, read the pending reply.
                this.ivFTPFiles.getReply();
            } catch (NullPointerException npe) {
                BJLogger.addLine("NOOP NullPointerException: " + npe.getMessage());
            } catch (Exception e) {
                BJLogger.addLine("NOOP Exception: " + e.getMessage());
            }
            // The timestamp is refreshed even when the NOOP failed, so no second NOOP is tried for
            // another 18 s.
            this.ivLastFTPCmdMillis = System.currentTimeMillis();
        }
    }

    /**
     * Sends CWD and, only on success, stores the directory in ivCurrentPath with a trailing slash
     * so that later equals checks against slash-terminated arguments match. On a refusal or I/O
     * error it logs, returns false and leaves ivCurrentPath unchanged.
     */
    private boolean changeDirs(String pDir) {
        if (this.ivFTPFiles == null) {
            BJLogger.addLine("null ivFTPFiles passed in changeDirs().");
            return false;
        }
        try {
            doNoOp();
            if (!this.ivFTPFiles.changeWorkingDirectory(pDir)) {
                BJLogger.addLine("Changing directories failed in changeDirs(): " + pDir);
                return false;
            }
        } catch (FTPConnectionClosedException e) {
            BJLogger.addLine("FTPConnectionClosedException in changeDirs(): " + e.getMessage());
            return false;
        } catch (IOException e) {
            BJLogger.addLine("IOError changing directories in changeDirs(): " + e.getMessage());
            return false;
        } finally {
            this.ivLastFTPCmdMillis = System.currentTimeMillis();
        }
        this.ivCurrentPath = pDir;
        if (!this.ivCurrentPath.endsWith("/")) { this.ivCurrentPath += "/"; }
        return true;
    }

    /**
     * Closes the current connection without QUIT and opens a new one through connect, which may
     * wait in 10-minute rounds until the user stops. disconnect must run first, because it clears
     * ivFTPFiles and ivShouldBeConnected, and either one being set makes connect refuse. On
     * failure ivLastCmdRslt becomes CMD_LOST_CONNECT, and callers end their retry loops.
     */
    private boolean reconnect() {
        disconnect(false);
        // The directory is saved before connect overwrites ivCurrentPath with the new login
        // directory. Afterwards a CWD back to it is tried, and a failure is ignored, because the
        // caller's next pass compares paths and changes directory again.
        String lvOrigPath = this.ivCurrentPath;
        if (!connect()) {
            this.ivLastCmdRslt = CMD_LOST_CONNECT;
            return false;
        }
        if (!this.ivCurrentPath.equals(lvOrigPath)) {
            if (!changeDirs(lvOrigPath)) { ; }  // Well, we tried.
        }
        return true;
    }


}
