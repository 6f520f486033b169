package com.bj5.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

/**
You can use this class to download a file:<br>
<pre>
	Downloader d = new Downloader(someURL);
	d.download(null);
	byte[] fileBytes = d.getBytes();
</pre>
*/
public class Downloader {

  //{{ Fields:
  private URL httpURL;
  private Map<String, String> headers;
  private ByteArrayOutputStream collected;
  //}}


  /**
  @param httpURL  URL to download.
  */
  public Downloader(URL httpURL) {
    this(httpURL, null);
    }
  
  public Downloader(URL httpURL, Map<String, String> headers) {
    this.httpURL = httpURL;
    this.headers = headers;  
    }
  
  /** Create the stream the downloaded bytes are written to.
  By default they are collected in memory for access thru getBytes().
  */
  protected OutputStream targetOutputStream() throws IOException { 
    // Each download replaces the buffer, so getBytes() reflects only the latest attempt and is
    // null before any body is read.
    collected = new ByteArrayOutputStream();
    return collected;
    }

  public byte[] getBytes() {
    if(collected == null) return null;
    return collected.toByteArray();
    }


  /** Called just before the downloaded data is read; subclasses may report status here.*/
  protected void statusBegin(String filename) { }
  
  
  /**
   * With attemptCount of zero or less no request is made and the exhaustion IOException is thrown.
   */
  public int downloadWithRetry(String attachedFilenames, int attemptCount) throws IOException {
  // Attempt download again and again until it works or you exhaust download attemptCount.
  // Returns response code, or errors when attemptCount exhausted.
    for(int i=0; i<attemptCount; i++) {
      int code = download(attachedFilenames);
      if(code == HttpURLConnection.HTTP_OK) return code;
      if(shouldRetry(code)) { // try again
        // Fixed 250 ms pause between attempts; an interrupt ends retrying as an
        // InterruptedIOException that keeps the original as cause.
        try { Thread.sleep(250); } catch(InterruptedException e) { 
          IOException failure = new InterruptedIOException("Interrupted awaiting retry"); // translate to IO
          failure.initCause(e); throw failure; // exiting loop early
          } 
        }
      else return code;
      } // loop again for retry
    // Exhausted attemptCount:
    throw new IOException("Exhausted " + attemptCount + " attempts to download " + httpURL);
    }
  
  
  protected boolean shouldRetry(int code) {
    if(code < 500) return false;
    if(code > 505) return false;
    // Within 500..505 this retries 500, 502 and 504 and returns 501, 503 and 505 at once.
    return ((code & 0x1) == 0); // only even 5xx codes are retried.
    }
  
  
  /** Perform the download operation. Returns the server's response code. */
  public int download(String attachedFilenames) throws IOException  {
    HttpURLConnection httpConn = null;
    httpConn = (HttpURLConnection)httpURL.openConnection();
    // Connect timeout is 20 s and read timeout 120 s, both in milliseconds.
    httpConn.setConnectTimeout(20000); // 20 sec * 1000 msec
    httpConn.setReadTimeout(120000); // 120 sec * 1000 msec
    httpConn.setRequestMethod("GET");
    applyExtraHeaders(httpConn);

    httpConn.connect();

    int code = httpConn.getResponseCode();
    String respMessage = httpConn.getResponseMessage();
    BJLogger.addTrace("download", "server response: " + code + " " + respMessage);

    // Called after the status line is read, whatever the code, and before any body bytes are
    // written.
    statusBegin(attachedFilenames); // announce the download before its data is read.

    OutputStream sockOut = targetOutputStream();
    try {
      InputStream sockIn = (code >= HttpURLConnection.HTTP_INTERNAL_ERROR)
          ? httpConn.getErrorStream() : httpConn.getInputStream();
      if(sockIn == null) return code; // no body sent with the error status
      try {
        final int BUFSIZE = 8192;
        byte buffer[] = new byte[BUFSIZE];
        int len;
        while ((len = sockIn.read(buffer)) >= 0) sockOut.write(buffer, 0, len);
        } /* end try finally to close sockIn */
      finally { sockIn.close(); }
    } /* end try finally to close sockOut */
    finally { sockOut.close(); }

    return code;
    }
  


  private void applyExtraHeaders(HttpURLConnection conn) throws IOException {
    if(headers == null) return;
    try {
      for(Iterator<String> it = headers.keySet().iterator(); it.hasNext();) {
        String key = it.next();
        String value = headers.get(key);
        // Concatenation turns a null key or value into the text "null"; addRequestProperty adds
        // rather than replaces.
        conn.addRequestProperty("" + key, "" + value);
        }
    } catch (Exception e) { 
      // Runs before connect(); any runtime failure here surfaces as an IOException with the
      // original as cause.
      IOException failure = new IOException("Failed in applyExtraHeaders"); // translate to IO
      failure.initCause(e); throw failure;
      } 
    }

}
