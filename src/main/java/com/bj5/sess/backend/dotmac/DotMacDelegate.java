package com.bj5.sess.backend.dotmac;

import HTTPClient.AuthorizationInfo;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ProtocolNotSuppException;

import com.bj5.core.BJLogger;
import com.bj5.sess.backend.BJBERemoteFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Delegate for one WebDAV connection to the user's home. At most one upload may be pending, and
 * notBusy guards most requests.
 */
public class DotMacDelegate {
  // class members
  static {
    // Runs once at class load, before any instance is built.
    Setup.setup();
  }
  
  // Instance Data
  private String user, pass, userHome;
  private LogAdapter logger;
  private MyXML xmler;
  
  // HTTP Connection data
  private HTTPConnection conn;    // the only remote connection we'll ever have
  private HTTPResponse uploading; // the only upload in progress we'll ever have
  
  // Getting lists and such who support depth recursion
  private static NVPair[][] depths = {
      {new NVPair("Depth", "0")},
      {new NVPair("Depth", "1")}
  };
  
  public DotMacDelegate(String u, String p)
  {
    user = u;
    pass = p;
    // All remote paths are built under this "/u/" prefix by idiskPath.
    userHome = '/' + u + '/';
    xmler = new MyXML();
  }
  
  public String toString()
  {
  	return "DotMac: " + user + ", connected: " + isConnected();
  }
  
  public void setLogger(LogAdapter  logger) { this.logger = logger; }
  // use if we're friendly
  protected void log(String str)
  {
    if (logger != null) logger.log(str);
  }
  protected void caught(Throwable caught)
  {
    if (logger != null) logger.caught(caught);
  }
  
  public boolean isConnected() { return conn != null; }
  public boolean connect(String idiskHost, boolean encrypted, int timeout, String userAgent)
      throws IOException
  {
    // Returns false and leaves an existing connection untouched, so callers must disconnect first.
    if (isConnected()) return false;
    conn = null;
    
    HTTPConnection http = null;
    String protocol = encrypted ? "https" : "http";
    try {
      http = new HTTPConnection (protocol, idiskHost, -1);
    } catch (ProtocolNotSuppException e) { throw new HttpException(e); }
    http.setAllowUserInteraction(false);
    http.setTimeout(timeout);
    if (userAgent != null && userAgent.length() > 0)
    {
      NVPair[] UserAgent = {new NVPair("User-Agent", userAgent)};
      http.setDefaultHeaders(UserAgent);
    }
    // Each connection gets its own context, so its digest credentials can be dropped on failure or
    // disconnect without touching another connection's.
    http.setContext(new Object());
    http.addDigestAuthorization(http.getHost(), user, pass);
    // The same credentials are also registered for me.com, so challenges from that host can be
    // answered too.
    http.addDigestAuthorization("me.com", user, pass);

    try {
      confirmDAV(http);
      // conn is set only after the DAV check passes. A failed check leaves the delegate
      // disconnected, and the finally drops the context.
      conn = http;
    } finally {
      if (!isConnected())
        removeAuthorizations(http);
    }
    return isConnected();
  }
  
  // HTTPClient 0.3-3 drops authorizations one at a time: the two digest entries connect() adds.
  private static void removeAuthorizations(HTTPConnection http)
  {
    AuthorizationInfo.removeAuthorization(http.getHost(), http.getPort(), "Digest", http.getHost(), http.getContext());
    AuthorizationInfo.removeAuthorization(http.getHost(), http.getPort(), "Digest", "me.com", http.getContext());
  }

  private void confirmDAV(HTTPConnection http) throws IOException
  {
    try {
      // The OPTIONS reply on the home path must carry a DAV header listing class 1.
      HTTPResponse response = http.Options(userHome);
      checkStatus(response);
      String davReply = headerString("DAV", response);
      if (davReply == null)
        throw new HttpException(405, "No DAV capabilities: " + response.getOriginalURI());
      // For example, "1, 2" and "1,2" both give {"1","2"}.
      Set davSet = csvSet(davReply);
      if (!davSet.contains("1"))
        throw new HttpException(405, "Not DAV level-1 compliant: " + response.getOriginalURI());
    } catch (ModuleException e) { throw new HttpException(e); }
  }
  
  // tokens may be separated by commas, spaces, or both
  private Set csvSet(String values)
  {
    // Null gives null, not an empty set. An empty string gives an empty set.
    if (values == null) return null;
    Set result = new TreeSet();
    StringTokenizer parser = new StringTokenizer(values, ", ");
    while (parser.hasMoreTokens())
      result.add(parser.nextToken());
    return result;
  }
  
  public void disconnect()
  {
    // Forgets a pending upload without reading its response.
    uploading = null;
    if (conn != null)
    {
      removeAuthorizations(conn);
      conn = null;
    }
  }
  
  public boolean isUploading() { return uploading != null; }

  private void notBusy() throws IOException
  {
    // Thrown as SocketException, so callers catching IOException handle these too.
    if (conn == null) throw new SocketException("## NOT CONNECTED");
    if (isUploading()) throw new SocketException("## UPLOAD IN PROGRESS");
  }
  // no one can be uploading or downloading when this is called
  public OutputStream startUpload(String remoteDir, String remoteFile, long fileLength)
      throws IOException
  {
    notBusy();
    // HttpOutputStream takes an int length, so 0 through Integer.MAX_VALUE bytes are accepted.
    if (fileLength < 0 || fileLength > Integer.MAX_VALUE)
      throw new IOException("Invalid upload length: " + fileLength);
    String putPath = idiskPath(remoteDir, remoteFile);
    try {
      NVPair[] putHeaders = null;
      HttpOutputStream stream = new HttpOutputStream((int)fileLength);
      HTTPResponse response = conn.Put(putPath, stream, putHeaders);
      // From here every notBusy call fails until closeUpload clears this.
      uploading = response;
      return stream;
    } catch (ModuleException e) { throw new HttpException(e); }
  }
  // close this stream so work can begin on upload,
  // then check the response status
  public void closeUpload(OutputStream stream)
      throws IOException
  {
    // With no upload pending, the stream is not even closed.
    if (isUploading())
    {
      try {
        stream.close();  // copy might do this
        checkStatus(uploading);
      } finally {
        // Cleared even when close or the status check throws, so a failed upload doesn't leave the
        // delegate busy.
        uploading = null;
      }
    }
  }
  public InputStream startDownload(String remoteDir, String remoteFile)
      throws IOException
  {
    notBusy();
    try
    {
      HTTPResponse response = conn.Get(idiskPath(remoteDir, remoteFile));
      // A non-2xx reply is drained and null returned, not thrown, so callers must check for null.
      if (statusOK(status(response)))
        return response.getInputStream();
      consume(response);
      return null;
    } catch (ModuleException e) { throw new HttpException(e); }
  }
  public void closeDownload(InputStream stream) throws IOException
  {
    stream.close();
  }
  
  public void abort()
  {
    // Requires a connection; with conn null this throws NullPointerException.
    conn.stop();
  }
  private String resourcePath(String remoteDir, String remoteFile)
  {
    // An empty file name means remoteDir names the resource itself. It is passed as the item so
    // the path gets no trailing slash.
    if (remoteFile.length() == 0)
    {
      remoteFile = remoteDir;
      remoteDir = "";
    }
    return idiskPath(remoteDir, remoteFile);
  }
  // returns -1 if remoteFile is a directory
  // throws IOException is remoteFile doesn't exist
  // throws IOException if can't look in remoteDir
  public long resourceSize(String remoteDir, String remoteFile)
      throws IOException
  {
    notBusy();
    // getHead returns null on any failure, which checkStatus reports as status 0.
    HTTPResponse response = getHead(resourcePath(remoteDir, remoteFile));
    checkStatus(response);
    // Any Content-Location header is taken to mark a directory.
    if (headerString("Content-Location", response) != null) return -1;
    String lengthHeader = null;
    try {
      lengthHeader =response.getHeader("Content-Length");
      // A missing or non-numeric length ends as the Bad Content-Length IOException.
      return Long.parseLong(lengthHeader);
    } catch (Exception e) { throw new IOException("Bad Content-Length header: " + lengthHeader); }
  }
  // returns -1 if the path leads to a directory
  // returns 0 if the path leads to a normal file
  // otherwise it returns the http status
  // if there was no http response it returns negative
  public int resourceStatus(String remoteDir, String remoteFile)
  {
    // No notBusy check. With no connection, getHead yields null and status gives -1.
    HTTPResponse response = getHead(resourcePath(remoteDir, remoteFile));
    int status = status(response);
    if (!statusOK(status)) return status;
    if (headerString("Content-Location", response) != null) return -1;
    return 0;
  }
  // returns -1 if the path leads to a directory
  // returns 0 if the path leads to a normal file
  // otherwise returns the WebDAV or HTTP status constant
  // that indicates the type of the resouce, OR a higher number
  // if a regular HTTP exception would have been thrown.
  // failures only return positive constants.
  public int resourceType(String remoteDir, String remoteFile)
  {
    try
    {
      String path = resourcePath(remoteDir, remoteFile);
      
      byte[] xmlRequest = xmler.xmlForTypeList();
      // Depth 0 with an empty behead, so the first item is the resource itself.
      Iterator items = pathItems(path, "", xmlRequest, 0, false);
      BJBERemoteFile item = (BJBERemoteFile) items.next();
      return (item.getIsFolder()) ? -1 : 0;
    } catch (HttpException e) { 
      // The floor of 10 keeps wrapped failures (status -1) above the -1/0 results and above 9.
      return Math.max(10, e.status);
    }
    catch (Exception e)
    {
      // Any other failure, such as an empty listing making next() throw, maps to 9.
      return 9;
    }
  }
  public long quotaAvailable()
    throws IOException
  {
    notBusy();
    Iterator items = quotaItems();
    if (items == null || !items.hasNext())
      throw new IOException("No quota info");
    BJBERemoteFile avail = (BJBERemoteFile) items.next();
    // Only the first returned property is checked, and its value comes back as the item's size.
    if (!"quota-available-bytes".equalsIgnoreCase(avail.getName()))
      throw new IOException("Can't get quota-available-bytes");
    return avail.getSize();
  }
  private Iterator quotaItems()
    throws IOException
  {
    String path = idiskPath("", "");
    byte[] xmlRequest = xmler.xmlForQuota();
    // The quota query is sent with no Depth header.
    NVPair[] depth = null;
    NodeDecoder decoder = xmler.quotaDecoder();
    MyBuilderExtra builder = new MyBuilderExtra("");
    buildListing(path, xmlRequest, depth, decoder, builder, false);
    return builder.items();
  }
  // remote pathnames are relative to userHome;
  // queries go to the server as userHome + path
  
  public boolean mkdirs(String pRemoteDir)
    throws IOException
  {
    notBusy();
    String remotePath = Path.canonicalStripped(pRemoteDir);
    return makePathDirs(remotePath);
  }
  // return true if it took at least one mkcol
  // remotePath is relative to userHome
  // remotePath is already stripped and canonicalized
  private boolean makePathDirs(String remotePath)
      throws IOException
  {
    // Recursion ends at the home root, which gets no MKCOL.
    if (remotePath.length() == 0 || remotePath.equals("/")) return false;
    // look at and interpret the response status
    HTTPResponse response = getHead(resourcePath("", remotePath));
    if (response == null) throw new HttpException(0, "No response: " + remotePath);
    int status = status(response);
    if (status < 0) throw new HttpException(status, "Unreadable status: " + remotePath);
    if (statusOK(status)) status = (headerString("Content-Location", response) != null) ? -1 : 0;
    // Only the -1 directory result ends the walk here.
    if (status < 0) return false;           // directory
    if (status == 0)                        // file
    {
      throw new HttpException(409, "Can't have a file in pathname: " + remotePath);
    }
    // 404 or 409 means this level is missing and needs creating.
    if (status != 404 &&
        status != 409)
    {
      throw new HttpException(status, "Invalid pathname: " + remotePath);
    }
    // create the missing parent paths
    makePathDirs(Path.parentPath(remotePath));
    // create this path
    mkcol(remotePath);
    return true;
  }
  private void mkcol(String remotePath)
      throws IOException
  {
    try {
      // An empty item keeps the trailing slash of a collection path.
      HTTPResponse response = conn.ExtensionMethod("MKCOL", idiskPath(remotePath, ""), (byte[])null, null);
      // The body is drained before the status check so the connection is free for the next
      // request.
      consume(response);
      checkStatus(response);
    } catch (ModuleException e) { throw new HttpException(e); }
  }
  
  public boolean deleteResource(String remoteDir, String remoteFile)
  {
    try {
      notBusy();
      
      HTTPResponse response = conn.Delete(idiskPath(remoteDir, remoteFile));
      consume(response);
      // Any failure, including not connected, is logged and gives false.
      if (statusOK(status(response))) return true;
    } catch (Exception e) { caught(e); }
    return false;
  }

  // just names'll do
  public String[] listNames(String pRemoteDir)
      throws IOException
  {
    notBusy();
    String path = idiskPath(pRemoteDir, "");
    byte[] xmlRequest = xmler.xmlForNameList();
    NodeDecoder decoder = xmler.simpleListingDecoder();
    MyBuilderOfStrings builder = new MyBuilderOfStrings(path);
    // Depth 1. An entry whose href equals path strips to an empty name and is skipped by the
    // builder.
    buildListing(path, xmlRequest, depths[1], decoder, builder, false);
    return builder.getStrings();
  }
  // iterator over what's in a given dir
  public Iterator listItems(String remoteDir, boolean pVerbose)
      throws IOException
  {
    String path = idiskPath(remoteDir, "");
    byte[] xmlRequest = xmler.xmlForExtendedList();
    // notBusy is checked inside pathItems.
    return pathItems(path, path, xmlRequest, 1, pVerbose);
  }

  private Iterator pathItems(String idiskPath, String behead, byte[] xmlRequest, int depth, boolean isVerbose)
      throws IOException
  {
    notBusy();
    // depth must be 0 or 1; anything else indexes outside depths.
    NVPair[] depthHeader = depths[depth];
    NodeDecoder decoder = xmler.complexListingDecoder();
    MyBuilderExtra listingBuilder = new MyBuilderExtra(behead);
    buildListing(idiskPath, xmlRequest, depthHeader, decoder, listingBuilder, isVerbose);
    
    BJLogger.addTrace("builder.href", "listing size: " + listingBuilder.size());
    return listingBuilder.items();
  }

  private void buildListing(String idiskPath, byte[] xmlRequestBody, NVPair[] headers,
      NodeDecoder decoder, MyBuilder listingBuilder, boolean verbose)
      throws IOException
  {
    // get listing
    HTTPResponse response = null;
    try {
      response = conn.ExtensionMethod("PROPFIND", idiskPath, xmlRequestBody, headers);
      // Only a failing reply is drained; a 2xx body is left unread for parsing below.
      if (!statusOK(status(response)))
      {
        consume(response);
        checkStatus(response);
      }
    } catch (ModuleException e) { throw new HttpException(e); }
    // parse it
    LogAdapter logging = verbose ? logger : null;
    try {
      xmler.buildFromXML(response.getInputStream(), decoder, listingBuilder, logging);
    } catch (ModuleException e) { throw new HttpException(e); }
  }
  // convert (dir, item) to userHome + path, ending with slash
  // unless an item name is given
  private String idiskPath(String dirPath, String itemName)
  {
    // Only a capacity hint, since escaping may grow the buffer.
    int len = 1 + userHome.length() + dirPath.length() + itemName.length();
    StringBuffer build = new StringBuffer(len);
    Path.escapePath(build, userHome);
    Path.escapePath(build, dirPath);
    // Guarantees a separator between dir and item even when dirPath is empty.
    if (!dirPath.endsWith("/")) build.append("/");
    Path.escapePath(build, itemName);
    // Only item paths lose trailing slashes; directory paths keep theirs.
    if (itemName.length() > 0) Path.stripTrailingSlashes(build);
    Path.canonicalize(build);
    return build.toString();
  }
  private void checkStatus(HTTPResponse response)
    throws IOException
  {
    // Status 0 marks a missing response.
    if (response == null) throw new HttpException(0, "Null HTTPResponse");
    try {
      int status = status(response);
      if (statusOK(status)) return;
  		String message = response.getReasonLine() + ": " + response.getOriginalURI().getPath(); 
      throw new HttpException(status, message);
    } catch (ModuleException e) { throw new HttpException(e); }
  }
  private boolean statusOK(int status)
  {
    // Only 2xx passes, so 3xx replies count as failures.
    return status >= 200  &&  status < 300;
  }
  // just use when consuming something better
  // don't use in place of checkStatus()
  // negative means no such response or no such reponse code
  private int status(HTTPResponse response)
  {
    // -1 means no response and -2 an unreadable code; neither passes statusOK.
    if (response == null) return -1;
    try {
      return response.getStatusCode();
    } catch (Exception e) { caught(e); return -2; }
  }
  
  // be sure to catch response throwing it
  // it'll also screen for response == null
  // returns null if there's no response or if
  // there's an exception
  private String headerString(String key, HTTPResponse response)
  {
    if (response != null) try
      {
        return response.getHeader(key);
      } catch (Exception e) { caught(e); }
    return null;
  }
  
  // returns null if nothing was sent or an exception occurred
  private HTTPResponse getHead(String idiskPath)
  {
    try {
      HTTPResponse response = conn.Head(idiskPath);
      return response;
    } catch (Exception e) { caught(e); }
    return null;
  }
  private void consume(HTTPResponse response)
  {
    if (response == null) return;
    try {
      InputStream in = response.getInputStream();
      // Reads to end of stream and closes it. Errors are logged, never thrown.
      byte[] buf = new byte[4096];
      int got;
      do
      {
        got = in.read(buf);
      } while (got >= 0);
      in.close();
    } catch (Exception e) { caught(e); }
  }
}
