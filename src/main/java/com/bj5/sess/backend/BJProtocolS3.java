/*
 * Maps the app's local storage paths onto keys under a per-user prefix in one S3 bucket, and
 * uploads, downloads, sizes, deletes, checks and lists objects through an AWSAuthConnection.
 * connect() must run first: most operations test the shared connection field and return a failure
 * value while it is null. Outcomes are left in ivLastCmdRslt, which callers read through
 * getLastCmdResult(). A zero-length object may stand for a segmented file, so size, info, download
 * and delete then consult readMetadata and hand off to Metadata when it finds some. Streaming
 * transfers retry up to three times with a reconnect between tries, while listing and metadata
 * stores use their own retry loops that throw S3Exception once attempts run out.
 */
package com.bj5.sess.backend;

import com.amazon.s3.AWSAuthConnection;
import com.amazon.s3.GetResponse;
import com.amazon.s3.ListBucketResponse;
import com.amazon.s3.ListEntry;
import com.amazon.s3.Response;
import com.amazon.s3.S3Object;
import com.bj5.core.BJConstants;
import com.bj5.core.BJLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * State is per instance: one connection and one last-result code. replica() builds a fresh,
 * unconnected instance with the same credentials, bucket and user path.
 */
public class BJProtocolS3 implements BJProtocolInterface
{
//  --------------------------------  Instance Vars  --------------------------------

    private static final boolean ONLY_SIMPLE = false;
    
    /**
     * Local storage-root prefix that convertPathForS3 swaps for ivUserPath.
     */
    private final String REPLACE_IN_PATH = BJConstants.bjkStorageRoot();

    private final String			ivS3_AccessKeyId;
    private final String			ivS3_SecretAccessKey;
    private final String			ivS3_BucketName;
    /**
     * Always ends with "/", because the constructor appends one. For example, "u" is stored as
     * "u/". This lets it serve directly as a key prefix.
     */
    private final String			ivUserPath;
    private final UploadSelector   ivUploadSelector;
    
    /**
     * Null until connect() runs. reconnect() nulls it so that connect() builds a new one, and
     * notConnected() tests only this field.
     */
    private AWSAuthConnection		ivS3_Conn;
    
    /**
     * Set by connect() even when a connection already existed, and cleared only by disconnect().
     * It does not track whether ivS3_Conn is null.
     */
    private boolean					ivShouldBeConnected;
    /**
     * Holds a CMD_* constant, or 10000 plus the HTTP status for other failed HEAD requests (see
     * simpleResponseIsBad). Some methods reset it to CMD_OK on entry; others leave the previous
     * value in place.
     */
    private int						ivLastCmdRslt;

    
    /**
     * Defaults used by the four-argument listWithRetries overload: five attempts, with a 200 ms
     * pause after each 500 response. listBucket() passes its own smaller values instead.
     */
    private final static int listBucketMaxAttempts = 5;
    private final static int listBucketMillisBetweenAttempts = 200;
    
// --------------------------------  Constructor  --------------------------------

	public BJProtocolS3(String pS3_AccessKeyId, String pS3_SecretAccessKey, String pS3_BucketName, String pUserPath)
	{
		ivS3_AccessKeyId = pS3_AccessKeyId;
		ivS3_SecretAccessKey = pS3_SecretAccessKey;
		ivS3_BucketName = pS3_BucketName;

		// Normalizes the prefix so that convertPathForS3 splices a directory-ending string in
		// place of the storage root.
		if ( ! pUserPath.endsWith("/"))
		{
		    pUserPath += "/";
		}
		
		ivUserPath  = pUserPath;
		
		ivUploadSelector = new UploadSelector();
	}
	
// -------------------------------- Control Methods --------------------------------
	
	public BJProtocolInterface replica()
	{
	    // ivUserPath already ends with "/", so the copy's constructor leaves it unchanged.
	    return new BJProtocolS3(ivS3_AccessKeyId, ivS3_SecretAccessKey, ivS3_BucketName, ivUserPath);
	}
	
	
	public boolean connect()
	{
		// When a connection already exists, it is kept and the flag is set, but false is returned.
		// reconnect() nulls the field first so that it reaches the branch that builds a new
		// connection.
		if (ivS3_Conn != null)
		{
			BJLogger.addLine("Non-Null ivS3_Conn in connect().");
			ivShouldBeConnected = true;
			return false;
		}
		
		ivS3_Conn = new AWSAuthConnection(ivS3_AccessKeyId, ivS3_SecretAccessKey, true);
		
		ivShouldBeConnected = true;
		
		return true;
	}


	public boolean shouldBeConnected()
	{
		return ivShouldBeConnected;
	}
	
	
// --------------------------------  File  Ops  --------------------------------

	public int getLastCmdResult()
	{
		return ivLastCmdRslt;
	}

	
	public OutputStream getUploadStream(String remoteDir, String remoteFile, long fileLength)  
	{
	    // The same as an attributed upload, with no stored attributes.
	    return beginUploadWithAttributes(remoteDir, remoteFile, fileLength, null);
	}
	
	
	public OutputStream beginUploadWithAttributes(String remoteDir, String remoteFile, long fileLength, String[] storedAttributes)
	{
		if (notConnected("getUploadStream"))
		{
			return null;
		}
		
		// This is null when the path lies in neither namespace, and it is passed on as is.
		String s3Dir = s3Dir(remoteDir);
		
		// Debug logging
		if (storedAttributes != null && storedAttributes.length > 0)
		{
		    BJLogger.addTrace("S3.attr", "for "+remoteFile);
		    for (int i = 0; i < storedAttributes.length; i++)
		    {
		        BJLogger.addTrace("S3.attr", "["+i+"] "+storedAttributes[i]);
		    }
		}
		
		// The parsed map drives both the selector's choice of upload path and the metadata headers
		// of a simple upload.
		Map<String, String> attrMap = BJAttrs.parseAttrs(storedAttributes);

		try
		{
	    	// Faked paths never touch S3; FakeStorage supplies the stream.
	    	if (xFaking(s3Dir, remoteFile))
	    	{
	    	    return FakeStorage.fakeUpload(s3Dir, remoteFile, fileLength);
	    	}
	    	
	    	// A non-null result means the selector wants a metadata-driven upload, which Metadata
	    	// then runs with this backend as its transport.
	    	Metadata md = ivUploadSelector.getMetadataForUpload(ivS3_BucketName, s3Dir, remoteFile, fileLength, attrMap);
	    	
	    	if (md != null)
	    	{
	    		return md.metaUploadStream(this);
	    	}
	    	
	    	// Otherwise the file goes up as a single streamed PUT.
	    	return simpleUploadStream(s3Dir, remoteFile, fileLength, attrMap);
	    	
		}
		catch (Exception e)
		{
			// Any failure from the selector, the faking or the stream setup is logged and reported
			// as null rather than thrown.
			BJLogger.addException(e, "Can't start upload");
			return null;
		}
	}
	
	
	// Resume is not supported; always returns null.
	public OutputStream getUploadStreamResume(String pRemoteDir, String pRemoteFile, StringBuffer pRestarOffset)
	{		
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("Null ivS3_Conn in getUploadStreamResume().");
			return null;
		}
		
		String s3Dir = s3Dir(pRemoteDir);
		
		return null;
	}
	
	
	// No os-native append() on amazon.
	public OutputStream appendUploadStream(String pRemoteDir, String pRemoteFile)
	{
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("Null ivS3_Conn in appendUploadStream().");
			return null;
		}
		
		String s3Dir = s3Dir(pRemoteDir);
		
		return null;
	}

	
	public boolean closeUploadStream(OutputStream pStream)
	{
		if (pStream == null)
		{
			return false;
		}
		
		try
		{
			// The finally block makes close() run even when flush() throws. That IOException still
			// reaches the outer catch and yields false. If close() also throws, its exception
			// replaces the one from flush().
			try
			{
				pStream.flush();
			}
			finally
			{
				pStream.close();
			}
			return true;
		}
		catch (IOException ioe)
		{
		    BJLogger.addException(ioe, "IOException closing stream in closeUploadStream() for "+pStream);
			return false;
		}
	}

	
	
	public InputStream getDownloadStream(String remoteDir, String remoteFile)
	{
		// Reset so that a result left by an earlier command is not reported for this one.
		ivLastCmdRslt = CMD_OK;
		
		if (notConnected("getDownloadStream"))
		{
			return null;
		}
		
		String s3Dir = s3Dir(remoteDir);
		
		// A HEAD request sorts the file into one of three cases. A negative size means missing or
		// failed, with ivLastCmdRslt already set. A positive size is a plain object to stream
		// directly. Zero may be the placeholder of a segmented file.
		long fileSize = simpleFileSize(s3Dir, remoteFile);
		if (fileSize < 0L)
		{
			return null;
		}
		
		if (fileSize > 0L)
		{
			return simpleDownloadStream(s3Dir, remoteFile);
		}
		
		// With no metadata, specialDownloadStream falls back to downloading the empty object
		// itself.
		return specialDownloadStream(s3Dir, remoteFile);
	}
	
	
	public boolean closeDownloadStream(InputStream pStream)
	{
		if (pStream == null)
		{
			return false;
		}
		
		try
		{
			pStream.close();
			return true;
		}
		catch (IOException ioe)
		{
			BJLogger.addException(ioe, "IOException closing stream in closeDownloadStream() for "+pStream);
			return false;
		}
	}
	

	public void abortTransfer()
	{
		
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("Null ivS3_Conn in abortTransfer().");
			return;
		}
	}

			
	public long getFileSize(String remoteDir, String remoteFile)
	{
		ivLastCmdRslt = CMD_OK;
		
		if (notConnected("getFileSize"))
		{
			return -1L;
		}
		
		String s3Dir = s3Dir(remoteDir);
		
		// A fake size is used only when it is non-negative. A negative fake size falls through to
		// a real HEAD request.
		if (xFaking(s3Dir, remoteFile))
		{
			long size = FakeStorage.fakeSize(s3Dir, remoteFile);
			if (size >= 0L)
			{
				return size;
			}
		}
			
		
		long fileSize = simpleFileSize(s3Dir, remoteFile);
		if (fileSize < 0L)
		{
			return fileSize;
		}
		
		// A zero size triggers a metadata lookup. specialFileSize returns the size recorded in the
		// metadata, or 0 when there is no metadata.
		if (fileSize == 0L)
		{
			return specialFileSize(s3Dir, remoteFile, fileSize);
		}
		
		return fileSize;
	}

	
	/**
	 * Unlike getFileSize, this method does not reset ivLastCmdRslt on entry.
	 */
	public BJProtocolInfo getFileInfo(String remoteDir, String remoteFile)
	{
		if (notConnected("getFileInfo"))
		{
			return null;
		}		
		
		String s3Dir = s3Dir(remoteDir);
		
		long fileSize = 0L;
		
		// Faked files are always reported as unsegmented.
		if (xFaking(s3Dir, remoteFile))
		{
			fileSize = FakeStorage.fakeSize(s3Dir, remoteFile);
			if (fileSize >= 0L)
			{
				return new BJProtocolInfo(fileSize, false);
			}
		}
		
		fileSize = simpleFileSize(s3Dir, remoteFile);
		if (fileSize < 0L)
		{
			return null;
		}
		
		// specialFileInfo handles the zero and positive size cases itself.
		return specialFileInfo(s3Dir, remoteFile, fileSize);
	}
	

	// No checksum support; only reports whether a connection exists.
	public String getFileCheckSum(String pRemoteDir, String pRemoteFile)
	{
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("null ivS3_Conn in getFileCheckSum().");
			return "n";
		}
		
		return "y";
	}
	
	
	public boolean doesFileExist(String pRemoteDir, String remoteFile)
	{
		ivLastCmdRslt = CMD_OK;
		
		if (notConnected("doesFileExist"))
		{
			return false;
		}
		
		String s3Dir = s3Dir(pRemoteDir);
		// The object key is the converted directory joined with the file name by S3Common.keyPath.
		String keyPath = keyPath(s3Dir, remoteFile);
		
		try
		{
			// Only a 200 counts as existing. Other statuses set ivLastCmdRslt through
			// simpleResponseIsBad; for example, a 404 sets CMD_FILENOTFOUND.
			Response resp = simpleFileHead(keyPath);
			if ( ! simpleResponseIsBad(resp, keyPath))
			{
				return true;
			}
		}
		catch (IOException ioe)
		{
			// An IOException is logged and reported as false, and the result code stays CMD_OK.
			BJLogger.addException(ioe, "Caught in doesFileExist()");
		}

		return false;
	}

	
	
	public void disconnect(boolean pGently)
	{
		BJLogger.addTrace("S3", "disconnect(gently:"+pGently+"), ivS3_Conn: "+ivS3_Conn);

		// Only the flag is cleared; ivS3_Conn keeps its value, so notConnected() still passes
		// afterwards. reconnect() nulls the field itself.
		ivShouldBeConnected = false;
	}
	
	

// --------------------------------  Methods - Files  --------------------------------

	public boolean deleteFile(String pRemoteDir, String remoteFile)
	{
		if (notConnected("deleteFile"))
		{
			return false;
		}
		
		String s3Dir = s3Dir(pRemoteDir);
		
		// The fake delete is used only when FakeStorage reports a non-negative size for the file;
		// otherwise the real object is handled.
		if (xFaking(s3Dir, remoteFile))
		{
			long fileSize = FakeStorage.fakeSize(s3Dir, remoteFile);
			if (fileSize >= 0L)
			{
				return FakeStorage.fakeDelete(s3Dir, remoteFile);
			}
		}
			
		
		long fileSize = simpleFileSize(s3Dir, remoteFile);
		if (fileSize < 0L)
		{
			return false;
		}
		
		// A positive size is a plain object and is deleted directly. A zero size may be a
		// segmented placeholder, so specialDeleteFile looks for metadata first.
		if (fileSize > 0L)
		{
			return simpleDeleteFile(s3Dir, remoteFile);
		}
		
		return specialDeleteFile(s3Dir, remoteFile);
		
	}
	
	
	public boolean renameFile(String pOldFile, String pNewFile)
	{
		ivLastCmdRslt = CMD_OK;
		
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("null ivS3_Conn passed in renameFile().");
			return false;
		}
		
		BJLogger.addLine("s3 didn't really renameFile() from: "+pOldFile + " TO: "+pNewFile);

		return true;
	}

	public boolean moveFile(String pOldFile, String pNewFile)
	{
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("null ivS3_Conn passed in moveFile().");
			return false;
		}
		
		return renameFile(pOldFile, pNewFile);
	}

	
// ---------------------------------- Methods - Directories ----------------------------------
	
	public boolean doesDirectoryExist(String pRemoteDir)
	{
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("Null ivS3_Conn in doesDirectoryExist(). for: "+pRemoteDir);
			return false;
		}
		
		// The trailing slash stops the prefix from matching sibling folders. For example, "docs"
		// would also match "docs2/x", but "docs/" does not.
		if ( ! pRemoteDir.endsWith("/"))
		{
			pRemoteDir = pRemoteDir + "/";
		}
		
		pRemoteDir = convertPathForS3(pRemoteDir);
		
		// Pessimistic default; it becomes CMD_OK only after the listing finds something.
		ivLastCmdRslt = CMD_FILENOTFOUND;

		char lvDelim = '/';
		StringBuffer lvFullFolderPath = new StringBuffer(pRemoteDir);

		// Keys carry no leading slash, so one is stripped. For example, "/u/docs/" becomes
		// "u/docs/".
		if ( lvFullFolderPath.charAt(0) == lvDelim )
			lvFullFolderPath.deleteCharAt(0); // Begin after the delim

		// The key represents the full path to the file, including the prefix.
		String lvKey = lvFullFolderPath.toString();
		
		String lvDelimiter = String.valueOf(lvDelim);
		
		ListBucketResponse lvListBucketResp = null;
		
		try 
		{
			// With "/" as delimiter, deeper keys are rolled up into common prefixes, so the first
			// page alone shows whether anything lies under the folder.
			lvListBucketResp = ivS3_Conn.listBucket(ivS3_BucketName, // Bucket
									   				lvKey,	 // Prefix ( value == parent + childFolderName)
									   				null,	 // (Cursor)marker
										   			null,	 // Max keys
										   			lvDelimiter,	 // Delimiter (a folder)
										   			null);

			if (lvListBucketResp == null)
			{
				BJLogger.addLine("doesDirectoryExist() no results for: "+pRemoteDir);
				return false;
			}
			
			if (lvListBucketResp.connection.getResponseCode() != 200)
			{
				BJLogger.addLine("doesDirectoryExist() Unexpected response code: "+lvListBucketResp.connection.getResponseCode()+ " for: "+pRemoteDir);
				return false;
			}
			
			// The folder counts as existing if it has at least one direct object or sub-prefix. A
			// prefix with no keys at all looks the same as a missing folder.
			if (lvListBucketResp.entries.size() <= 0 && lvListBucketResp.commonPrefixEntries.size() <= 0)
			{
				return false;
			}
		} 
		catch (MalformedURLException e) 
		{
			BJLogger.addLine("MalformedURLException in doesDirectoryExist(): "+e.getMessage()+ " for: "+pRemoteDir);
			return false;
		} 
		catch (IOException e) 
		{
			BJLogger.addLine("IOException in doesDirectoryExist(): "+e.getMessage()+ " for: "+pRemoteDir);
			return false;
		}
				
		//if this folder exists we should be good to return that it does	
		ivLastCmdRslt = CMD_OK;
		return true;
	}

	public boolean createDirectory(String pRemoteDir)
	{
		// S3 has no real directories; folders exist only as key prefixes, so there is nothing to
		// create.
		return true;
	}
	
	
	public boolean deleteDirectory(String pRemoteDir)
	{
		if (notConnected("deleteDirectory"))
		{
			return false;
		}		
		
		String s3Dir = s3Dir(pRemoteDir);
		
		BJLogger.addLine("s3 didn't really deleteDirectory() from: "+s3Dir);

		return true;	
	}
	
	
	public boolean renameDirectory(String pOldFile, String pNewFile)
	{
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("null ivS3_Conn passed in renameDirectory().");
			return false;
		}
		
		return renameFile(pOldFile, pNewFile);
	}

	
	public boolean moveDirectory(String pOldFile, String pNewFile)
	{
		if (ivS3_Conn == null)
		{
			BJLogger.addLine("null ivS3_Conn passed in moveDirectory().");
			return false;
		}
		
		return renameFile(pOldFile, pNewFile);
	}

	
	public String[] listDirectoryContents(String remoteDir)
	{
		// Passes true for rollupPrefixes, where listAllFilesInFileStorage passes false.
		Iterator<BJBERemoteFile> lister =
		    listIteratorForRemote("listDirectoryContents", remoteDir, true);
		
		if (lister == null)
		{
			return null;
		}
		
		List<String> itemList = new ArrayList<String>();
		BJBERemoteFile item = null;
		
		while (lister.hasNext())
		{
			item = lister.next();
			// Null items are logged and skipped, so the array can be shorter than the listing.
			if (item != null)
			{
				itemList.add(item.getName());
			}
			else
			{
				BJLogger.addLine("listDirectoryContents() has null item");
			}
		}
		
		// The method returns null only when not connected, since that is the only case in which
		// listIteratorForRemote gives null. An empty listing yields an empty array.
		return itemList.toArray(new String[]{});
	}
	
	

// ----------------------------------  List/Iterator  ---------------------------------	

	public Iterator<BJBERemoteFile> listDirectoryContentsFULL(String remoteDir, boolean verbose)
	{
	    return listIteratorForRemote("listDirectoryContentsFULL",
					 remoteDir, true);
	}

	public Iterator<BJBERemoteFile> listAllFilesInFileStorage(String remoteDir, boolean verbose)
	{
	    return listIteratorForRemote("listAllFilesInFileStorage",
					 remoteDir, false);
	}
	 
	/**
	 * Return null if there are no more values (no more pages), otherwise
	 * an iterator on a list of the BJBEFile objets found for the next
	 * marker.
	 * If the Iterator is not null, the next marker set on superIterator will be
	 * non-null if there is still another page to fetch.
	 */
	Iterator<BJBERemoteFile> nextAllFilesSubIterator(SuperIteratorS3 superIterator, String listDir, String nextMarker, Integer maxKeys)
	{
		// A null directory, which s3Dir gives for an unmapped path, ends paging at once.
		if (listDir == null)
		{
		    return null;
		}
		
		// With a null delimiter, every key under the prefix comes back flat, one page at a time,
		// starting after nextMarker.
		ListBucketResponse lvListBucketResp =
		    listBucket(listDir, nextMarker, maxKeys, null, superIterator.isVerbose);
		if (lvListBucketResp == null)
		{
			return null;
		}
		
		
		Vector<BJBERemoteFile> lvItemsForDir = new Vector<BJBERemoteFile>();
		ListEntry entry = null;
		Iterator<ListEntry> iter = lvListBucketResp.entries.iterator();
		while (iter.hasNext())
		{
			entry = iter.next();
			BJBERemoteFile curRemoteFile = S3Common.makeRemoteFile(entry, "");
			if (curRemoteFile != null)
			{
			    lvItemsForDir.add(curRemoteFile);
			}
			else
			{
				BJLogger.addLine("nextSubIterator() received a null item from servers");
			}
		}
	
		// S3 starts the next page after the marker key, so the last key of a truncated page
		// becomes the next marker. A truncated page with no entries leaves entry null, which ends
		// the paging.
		if (lvListBucketResp.isTruncated && entry != null)
		{
		    superIterator.setNextMarker(entry.key);
	    }
		else
		{
		    superIterator.setNextMarker(null);
	    }
		// This can be an empty iterator while the next marker is still non-null.
		return lvItemsForDir.iterator();
	}
	
	
// --------------------------------  Private Methods  --------------------------------

	/** Placeholder no-op called before listing. */
	private void doNoOp() throws IOException
	{
	}
	
	
	
	/**
	 * Clears the flag, then drops the connection so that connect() takes its fresh-connection
	 * branch. CMD_LOST_CONNECT is recorded only when connect() reports failure.
	 */
	private boolean reconnect()
	{
		disconnect(false);
		ivS3_Conn = null;
		
		if ( ! connect())
		{
			ivLastCmdRslt = CMD_LOST_CONNECT;
			return false;
		}
		
		return true;
	}
	
	
	/*
	 *  Paths supplied to the Backend refer to the local file storage namespace,
	 *  in this case we need it to correspond to the user path in the bucket.
	 *  Returns null if the path is in neither namespace.
	 */
	private String convertPathForS3(String pRemoteDir)
	{
	    // A storage-root path is rewritten under the user prefix. For example, REPLACE_IN_PATH +
	    // "a/b/" becomes ivUserPath + "a/b/".
	    if (pRemoteDir.startsWith(REPLACE_IN_PATH))
		{
			try {
				StringBuffer buf = new StringBuffer(pRemoteDir);
				buf.replace(0, REPLACE_IN_PATH.length(), ivUserPath);
				return buf.toString();
			}
			catch (StringIndexOutOfBoundsException se) 
			{
				return null;
			}
		}
		else if (pRemoteDir.startsWith(ivUserPath))
		{
			// Paths already in the bucket namespace pass through unchanged, so converting twice
			// gives the same result.
			return pRemoteDir;
		}
		else
		{
			// A path under neither prefix yields null, and callers such as s3Dir pass that on.
			return null;
		}
	}
	
	
	private Map<String, List<String>> contentHeaders()
	{
		// Built anew on each call, so every request gets its own map with a binary content type
		// and the application's User-Agent.
		Map<String, List<String>> mapHeaders = new TreeMap<String, List<String>>();
		mapHeaders.put("Content-Type", Arrays.asList(new String[] { "application/octet-stream" }));
		mapHeaders.put("User-Agent", Arrays.asList(new String[] { 
		        (BJConstants.appName()+"/5") }));
		return mapHeaders;
	}
	

	/**
	 * We presume there are no invalid keys.
	 */
	private Map<String, List<String>> metadataHeaders(Map<String, String> attrs)
	{
		// Returns null rather than an empty map when there are no attributes; callers hand the
		// result straight to the library.
		if (attrs == null || attrs.isEmpty())
		    return null;
		
		Map<String, List<String>> mapHeaders = new TreeMap<String, List<String>>();
		Iterator<String> iter = attrs.keySet().iterator();
		String key;
		String value;
		while (iter.hasNext())
		{
		    key = iter.next();
		    value = attrs.get(key);

		    // Entries with an empty key or an empty value are dropped rather than sent as headers.
		    if (key.length() == 0 || value.length() == 0)
		    {
			continue;
		    }
		    
		    mapHeaders.put(key, Arrays.asList(new String[] { value }));
		}
		return mapHeaders;
	}
	
	/**
	 * A message is sent to the standard log if not connected.
	 * @param funcName -- caller context for diagnostics
	 * @return -- true if not connected, otherwise false
	 */
	private boolean notConnected(String funcName)
	{
	    // Only the field is tested; ivShouldBeConnected is not consulted.
	    if (ivS3_Conn != null)
	    {
		return false;
	    }

	    BJLogger.addLine("ivS3_Conn is null in "+funcName+"().");
	    return true;
	}

	/**
	 * Converts a remote directory into its S3 form, or null.
	 */
	private String s3Dir(String remoteDir)
	{
	    if (remoteDir == null)
	    {
		return null;
	    }

	    // The directory goes through S3Common.delimited before the namespace mapping.
	    return convertPathForS3(S3Common.delimited(remoteDir));
	}

	/**
	 * Utility gives access to self method for subclasses
	 */
	protected String keyPath(String s3Dir, String remoteFile)
	{
	    return S3Common.keyPath(s3Dir, remoteFile);
	}
	

	/**
	 * This should be used to check the status of an amazon call if the caller
	 * results NOT in retry logic.
	 */
	private boolean isBadResponse(Response aResp) throws IOException
	{
	    if (aResp == null)
	    {
		return true;
	    }

	    // Any status other than 200 is bad here, including other 2xx codes. Unlike
	    // simpleResponseIsBad, this method leaves ivLastCmdRslt untouched.
	    if ( aResp.connection.getResponseCode() != 200 )
	    {
		return true;
	    }

	    return false;
	}
	
	private Response simpleFileHead(String keyPath) throws IOException
	{
		BJLogger.addTrace("S3IO", " head: "+keyPath);
	    // A HEAD request returns only headers, so the size comes from Content-Length without the
	    // object's data being transferred.
	    Response resp = ivS3_Conn.head(ivS3_BucketName, keyPath, null);
		return resp;
	}

	
	private boolean simpleResponseIsBad(Response resp, String keyPath) throws IOException
	{
		if (resp == null)
		{
			// A missing response is treated as a lost connection.
			ivLastCmdRslt = CMD_LOST_CONNECT;
			return true;
		}
		
		int rspCode = resp.connection.getResponseCode();
		if (rspCode == 200)
		{
			return false;
		}
		
		if (rspCode == 404)
		{
			ivLastCmdRslt = CMD_FILENOTFOUND;
			return true;
		}
		
	    // Not something that can be "retried", so give some indication.
	    if(rspCode == 403)
	    {
	        BJLogger.addLine("Access Forbidden -- check certificates and credentials.");	
	    }
	    
	    // HttpURLConnection reports -1 when no status can be read, so the sign is flipped. Other
	    // statuses are encoded as 10000 + code: for example, 403 becomes 10403, 500 becomes 10500
	    // and -1 becomes 10001.
	    if (rspCode < 0)
	    {
	    	rspCode = -rspCode;
	    }
	    
	    ivLastCmdRslt = 10000 + rspCode;

		return true;	
	}
	
	
	protected long simpleFileSize(String s3Dir, String remoteFile)
	{
		String keyPath = keyPath(s3Dir, remoteFile);
		
		// Initialized so that the NumberFormatException log can show the text that failed to
		// parse.
		String lenStr = "";
		try
		{
			Response resp = simpleFileHead(keyPath);
			if (simpleResponseIsBad(resp, keyPath))
			{
				return -1L;
			}
			
			lenStr = resp.connection.getHeaderField("Content-Length");
			if (lenStr == null)
			{
				BJLogger.addLine("No size returned for file: " + keyPath);
				return -1L;
			}
			else
			{
				return Long.valueOf(lenStr).longValue();
			}
		}
		catch (NumberFormatException nfe)
		{
			BJLogger.addException(nfe, "Bad Content-Length number: '"+lenStr+"'");
		}
		catch (IOException ioe)
		{
			BJLogger.addException(ioe, "Caught IOException");
		}
		
		// Parse and I/O errors both return -1 without updating ivLastCmdRslt.
		return -1L;
	}
	
	
	protected boolean simpleDeleteFile(String s3Dir, String remoteFile)
	{
		if (notConnected("simpleDeleteFile"))
		{
			return false;
		}		
		
		String keyPath = keyPath(s3Dir, remoteFile);
		
		// A test switch that skips the real delete but still reports success.
		if (BJConstants.getTestBoolean("test.s3.deleteFile.disabled"))
		{
			BJLogger.addLine(" >> deleteFile() disabled: "+keyPath);
			return true;
		}
		
		try
		{
			Response resp = ivS3_Conn.delete(ivS3_BucketName, keyPath, null);
			
			// Only 204 No Content counts as success; any other code is logged and gives false.
			if (resp.connection.getResponseCode() == 204)
			{
				return true;
			}
			else
			{
				BJLogger.addLine("Unexpected response in simpleDeleteFile(): " +
						resp.connection.getResponseCode() +" / "+ resp.connection.getResponseMessage() +
						"\n   path: " + keyPath);
			}
		}
		catch (IOException ioe)
		{
			BJLogger.addException(ioe, "Caught in simpleDeleteFile()");
		}
		
		return false;
	}
	

	protected InputStream simpleDownloadStream(String s3Dir, String remoteFile)
	{
		String keyPath = keyPath(s3Dir, remoteFile);
	    boolean lvContinue = true;
	    int         loopCount  = 0;
	    InputStream dataStream = null;
	    HttpURLConnection httpConn = null;
		
		// The loop stops when a stream is obtained, after three tries, or once a 404 has marked
		// the key missing.
		while (( dataStream == null) && (loopCount < 3) && (ivLastCmdRslt != CMD_FILENOTFOUND))
		{
			++loopCount;
			
			if (lvContinue)
			{
				try
				{
					// Nothing is sent until connect(). getInputStream() throws for error statuses,
					// which sends control to the catch block below.
					httpConn = ivS3_Conn.retrieveFileConnection(ivS3_BucketName, keyPath, null,
																contentHeaders());
					
					if (httpConn != null)
					{
						httpConn.connect();
						dataStream = httpConn.getInputStream();
					}
				}
				catch (Exception e)
				{
					// Attempt to discern if the key was not found, which is not something
					// we should retry against.
					try 
						{
							// The status is still readable on the failed connection, so it is used
							// to classify the error. A 404 stops with CMD_FILENOTFOUND and a 403
							// stops with CMD_LOST_CONNECT. Any other failure goes on to a retry.
							if (httpConn != null)
							{
								if (httpConn.getResponseCode() == 404)
								{
									ivLastCmdRslt = CMD_FILENOTFOUND;
									return null;
								}
								else if (httpConn.getResponseCode() == 403)
								{
									BJLogger.addLine("Access to resource is Forbidden -- check certificates and credentials.  Id: " +e.getMessage());
									ivLastCmdRslt = CMD_LOST_CONNECT;
									return null;
								}
							}
						} 
					catch (IOException e1) 
						{
							BJLogger.addLine("IOException getting exception response in getDownloadStream(): "+e1.getMessage());
						}
					
					BJLogger.addLine("Exception in getDownloadStream(): "+e.getMessage());
					
					if (dataStream != null)
					{
					    try
					    {
						dataStream.close();
					    }
					    catch (IOException ioe)
					    {
					    }
					    finally
					    {
						dataStream = null;
					    }
					}
				}
			}
			
			// After each failed try the backend reconnects. If reconnect reports failure, the loop
			// counter is pushed past its limit to end the loop.
			if ((dataStream == null) && ( ! reconnect()))
			{
				loopCount = 999;
			}
		}

		if (httpConn == null || dataStream == null)
		{
			return null;
		}

		// The connection, its stream and the key are wrapped together for the caller.
		return new S3XInputStream(httpConn, dataStream, keyPath);
	}
	
	
	protected S3XOutputStream simpleUploadStream(String s3Dir, String remoteFile, long fileLength, Map<String, String> attrs)
	{
		if (notConnected("simpleUploadStream"))
		{
			return null;
		}		

		String keyPath = keyPath(s3Dir, remoteFile);
		
		// Fixed-length streaming takes an int, so lengths above Integer.MAX_VALUE cannot be sent
		// this way. For example, 3,000,000,000 bytes is rejected here and null is returned.
		if (fileLength < 0L  ||  fileLength > Integer.MAX_VALUE)
		{
		    BJLogger.addLine("simpleUploadStream() bad length: "+fileLength+"bytes, remote path: "+keyPath);
			return null;
		}				

	    // Headers are built once, before the loop, and reused by every attempt.
	    Map<String, List<String>> contentHeaders = contentHeaders(); 
	    Map<String, List<String>> metaHeaders = metadataHeaders(attrs);
	    
	    boolean lvContinue = true;
	    int     loopCount  = 0;
	    OutputStream dataStream = null;
	    HttpURLConnection httpConn  = null;

		while ( (dataStream == null) && (loopCount < 3) )
		{
			++loopCount;

			if (lvContinue)
			{
				try
				{
					httpConn = ivS3_Conn.bjStoreUploadConnection(ivS3_BucketName, keyPath, metaHeaders, contentHeaders);
					
					if (httpConn != null)
					{
						// Content-Length is declared up front and the body is streamed without
						// being buffered in memory. The caller must then write exactly fileLength
						// bytes.
						httpConn.setFixedLengthStreamingMode((int) fileLength);
						httpConn.connect();
						dataStream = httpConn.getOutputStream();
					}
				}
				catch (Exception e)
				{
					BJLogger.addException(e, "Exception in simpleUploadStream()");
						
					// Cleared so that the check after the loop cannot return a stream tied to a
					// failed connection.
					httpConn = null;
					
					if (dataStream != null)
					{
					    try
					    {
						dataStream.close();
					    }
					    catch (IOException ioe)
					    {
					    }
					    finally
					    {
						dataStream = null;
					    }
					}
				}
			}

			if ( (dataStream == null) && (!reconnect()) )
			{
				loopCount = 999;
			}
		}
		
		if (httpConn == null || dataStream == null)
		{
			return null;
		}

		return new S3XOutputStream(httpConn, dataStream, (int) fileLength, keyPath);
	}
	
	
// --------------------------------  Private Methods - Segmented Stuff  --------------------------------

    private Iterator<BJBERemoteFile> listIteratorForRemote(String funcName, String remoteDir, boolean rollupPrefixes)
    {
	BJLogger.addTrace("S3", funcName+"(): "+ remoteDir);
		
	if (notConnected(funcName))
	{
	    return null;
	}

	String s3Dir = s3Dir(remoteDir);
	
	BJLogger.addTrace("s3.list",  ". . .retries: "+listBucketMaxAttempts);
	BJLogger.addTrace("s3.list",  ". . . .delay: "+listBucketMillisBetweenAttempts);
	
	// The lister gets this backend and is advanced once before being wrapped in SegLister.
	S3ListIterator lister = new S3ListIterator(rollupPrefixes, s3Dir, this);
	lister.advance();
	
	return new SegLister(lister);
    }


	
	/**
	 * When a file has a size of zero, this method is called -- it will check for
	 * a metadata file and delete the segmented file if it is found, otherwise
	 * the plain file is deleted.
	 */
	private boolean specialDeleteFile(String s3Dir, String remoteFile)
	{
		try
		{
			// readMetadata swallows its own errors and returns null, so an unreadable metadata
			// entry leads to deleting the plain object.
			Metadata meta = readMetadata(s3Dir, remoteFile);
			if (meta == null)
			{
				return simpleDeleteFile(s3Dir, remoteFile);
			}
			
			// Deletion of a file described by metadata is handed to Metadata, with this backend as
			// transport.
			return meta.metaDeleteFile(this);			
		}
		catch (Exception e)
		{
			BJLogger.addException(e, "Caught Exception");
		}
		
		return false;
	}
	
	
	private InputStream specialDownloadStream(String s3Dir, String remoteFile)
	{
		try
		{
			Metadata meta = readMetadata(s3Dir, remoteFile);
			if (meta == null)
			{
				// With no metadata, the empty object is downloaded as it is.
				return simpleDownloadStream(s3Dir, remoteFile);
			}
			
			return meta.metaDownloadStream(this);
		}
		catch (IOException ioe)
		{
			// readMetadata catches everything itself, so an IOException here comes from
			// metaDownloadStream. It is reported as file-not-found.
			ivLastCmdRslt = CMD_FILENOTFOUND;
			BJLogger.addException(ioe, "Caught IOException");
			return null;		
		}
	}
	
	
	private BJProtocolInfo specialFileInfo(String s3Dir, String remoteFile, long simpleLength)
	{
		// These checks let the method accept any size, not only the zero that triggers the
		// metadata lookup.
		if (simpleLength < 0L)
		{
			return null;
		}
		
		if (simpleLength > 0L)
		{
			return new BJProtocolInfo(simpleLength, false);
		}
		
		try
		{
			Metadata meta = readMetadata(s3Dir, remoteFile);
			if (meta == null)
			{
				return new BJProtocolInfo(simpleLength, false);
			}
			
			long sz = meta.metaFileSize(this);
			// A file counts as segmented when its metadata reports at least one segment.
			boolean segd = meta.metaFileSegs(this) > 0; 
			return new BJProtocolInfo(sz, segd);
		}
		catch (IOException ioe)
		{
			BJLogger.addException(ioe, "Caught IOException");
			return null;		
		}		
	}
	
	
	private long specialFileSize(String s3Dir, String remoteFile, long proxySize)
	{
		try
		{
			Metadata meta = readMetadata(s3Dir, remoteFile);
			if (meta == null)
			{
				return proxySize;
			}
			
			long sz = meta.metaFileSize(this);
			// A negative size from the metadata is reported as file-not-found.
			if (sz < 0L)
			{
				ivLastCmdRslt = CMD_FILENOTFOUND;
			}
			return sz;
		}
		catch (IOException ioe)
		{
			BJLogger.addException(ioe, "Caught IOException");
			return -1L;		
		}
	}
	
	
	/**
	 * Returns the Metadata object which corresponds to the remote file name, if it exists
	 * @param s3Dir - The 'path' in the external object
	 * @param remoteFile - The name of the file
	 * @return The object read or null if there is none
	 */
	private Metadata readMetadata(String s3Dir, String remoteFile)
	{
		try
		{
			String mapStr = Metadata.loadMetadataText(this, s3Dir, remoteFile);
			// Null or empty metadata text means there is no metadata for this file.
			if (mapStr == null  ||  mapStr.length() == 0)
			{
				return null;				
			}
			else
			{
				return Metadata.makeMetadataFromText(mapStr, s3Dir, remoteFile);
			}
		}
		catch (Exception e)
		{
			// Any exception, including a parse failure, is reported as null, the same as when no
			// metadata exists.
			return null;
		}
	}
	
	
	protected byte[] readResource(String keyPath) throws IOException
	{
		if (notConnected("readResource"))
		{
			throw new S3Exception("No connection for: "+keyPath);
		}
		
		// The whole object body is loaded into memory as resp.object.data.
		GetResponse resp = ivS3_Conn.get(ivS3_BucketName, keyPath, null);
		// A non-200 response gives null instead of an exception; only a missing connection throws.
		if ( isBadResponse(resp) ) 
		{
			return null;
		}
		
		if (resp.object != null)
			return resp.object.data;
		else
			return null;
	}

	
	protected void storeWithRetries(int maxAttempts, byte[] mdBytes, String s3Dir, String remoteFile, Map<String, String> attrs) throws IOException 
	{
		String keyPath = keyPath(s3Dir, remoteFile);
	
		if (notConnected("storeWithRetries"))
		{
			throw new S3Exception("No connection for: "+keyPath);
		}
		
		// The object is built once and re-sent on every attempt.
		S3Object theObject = new S3Object(mdBytes , metadataHeaders(attrs));
		Response resp; 
		Exception out = null;
		int count = 0;
		
		do 
		{
			count++;
			out = null;
			try 
			{
				resp = ivS3_Conn.put(ivS3_BucketName, keyPath, theObject, contentHeaders());
				int rspCode = resp.connection.getResponseCode();
				// S3Common.isUploadOK decides which statuses count as a stored object.
				if (S3Common.isUploadOK(rspCode)) 
				{
					if (count > 1) 
					{
						BJLogger.addTrace("SEG", "storeWithRetries() OK after "+count+" tries.");
					}
					return;
				} 
				else 
				{
					// S3Exception is an IOException, so a bad status is caught just below and
					// retried like an I/O error. For example, with maxAttempts 3 and three
					// rejected PUTs, all three tries run before the final exception is thrown.
					throw new S3Exception("status: "+rspCode+
						" ("+resp.connection.getResponseMessage()+") on: "+keyPath);
				}
			} 
			catch (IOException e) 
			{
				out = e;
				BJLogger.addException(e, "storeWithRetries attempt " + count);
			}
			catch (Exception e)
			{
				// Exceptions that are not I/O errors stop the loop immediately.
				out = e;
				break;
			}
		}
		while ( count < maxAttempts );
		
		// Fall thru to here when attempts run out or on an unexpected exception.
		String msg = "storeWithRetries stopping at attempt " + count + " on: " + keyPath;
		IOException ex = new S3Exception(msg);
		// The last failure is attached as the cause of the thrown exception.
		ex.initCause(out);
		throw ex;
	}
	
	private boolean xFaking(String s3Dir, String remoteFile)
	{
		return FakeStorage.shouldBeFaked(s3Dir, remoteFile);
	}
	
	   
    private ListBucketResponse listBucket(String listDir, String nextMarker,
					  Integer maxKeys, String delim, boolean pVerbose)
    {
	try
	{
	    // Uses three attempts with a 1 ms pause, and turns the final failure into a logged null.
	    return listWithRetries(3, 1, listDir, nextMarker, maxKeys, delim);
	}
	catch (Exception e)
	{
	    BJLogger.addException(e, "Server error in listBucket for remote dir: "+listDir+", at marker: "+nextMarker);
	    return null;
	}
    }
	
	/**
	 * Lists the bucket under listDir, reconnecting and retrying on errors.
	 * 
	 * @param listDir   - An explicit directory reference
	 */
    private ListBucketResponse listBucket_1(String listDir, String nextMarker,
					  Integer maxKeys, String delim, boolean pVerbose)
	{
		BJLogger.addTrace("S3", "..........listDir: " + listDir);
		BJLogger.addTrace("S3", "........ivS3_Conn: " + ivS3_Conn);
		BJLogger.addTrace("S3", "..ivS3_BucketName: " + ivS3_BucketName);
		
		if (notConnected("listBucket_1"))
		{
			return null;
		}
		
		boolean lvDoReconnect = true;
		boolean lvContinue = true;
		int     loopCount  = 0;
		ListBucketResponse lvListBucketResp = null;
		
		// Retries up to three times, reconnecting after an exception or a 500 response. Setting
		// the counter to 999 ends the loop when reconnect fails.
		while ( lvDoReconnect && (loopCount < 3))
		{
			++loopCount;
			
			if (lvContinue)
			{
				try
				{
					doNoOp();
					
					if (pVerbose)
					{
					    BJLogger.addLine("lcdf 2.2");
				    }
					
					lvListBucketResp = ivS3_Conn.listBucket(ivS3_BucketName, listDir, nextMarker, maxKeys, delim, null);

					if (pVerbose)
					{
					    BJLogger.addLine("lcdf 2.3");
				    }
					
					lvDoReconnect = false;
					if (lvListBucketResp.connection.getResponseCode() == 500)
					{
						lvDoReconnect = true;
					}
				}
				catch (Exception e)
				{
					BJLogger.addException(e, "Caught in listBucket()");
					lvDoReconnect = true;
				}
			}
			else
			{
				if (pVerbose) {
				BJLogger.addLine("lcdf 3");
				}
				lvDoReconnect = true;
			}

			if (lvDoReconnect)
			{
				if (pVerbose) {
				BJLogger.addLine("lcdf 4");
				}
				if ( ! reconnect())
				{
					if (pVerbose) {
					BJLogger.addLine("lcdf 5");
					}
					loopCount = 999;
				}
			}
		}
		
		if ( lvListBucketResp == null )
		{
		    if (pVerbose) {
		BJLogger.addLine("lcdf 6");
		}
			return null;
		}
		
		try
		{
		    // Only a 200 response is handed back; any other code is logged and gives null.
		    if (lvListBucketResp.connection.getResponseCode() == 200)
		    {
		        return lvListBucketResp;
		        
		    }
		    
		    BJLogger.addLine("listBucket() Unexpected response code: "+lvListBucketResp.connection.getResponseCode());
		    return null;
		}
		catch (IOException e)
		{
		   BJLogger.addLine("listBucket() IOException getting response: "+e);
		   return null;
		}
	}
	
	protected ListBucketResponse listWithRetries(
				String listDir, String nextMarker, Integer maxKeys, String delim)
		throws IOException
	{
	    // Uses the class defaults: five attempts, with 200 ms between server-error retries.
	    return listWithRetries(listBucketMaxAttempts,
				   listBucketMillisBetweenAttempts,
				   listDir, nextMarker, maxKeys, delim);
	}
	
	/**
	 * This method is used for customizable retry attempts and is available for unit testing.
	 * @param maxAttempts -- number of attempts to try
	 * @param msBetweenAttempts -- wait time between attemps
	 * @param listDir, etc. -- parameters for listBucket call
	 * @return ListBucketResponse value of the list attempt
	 * @throws IOException
	 * @see listWithRetries() -- which uses system defaults for retries & wait time
	 */
	private ListBucketResponse listWithRetries(int maxAttempts, int msBetweenAttempts,
						   String listDir, String nextMarker,
						   Integer maxKeys, String delim) throws IOException
	{
		BJLogger.addTrace("s3.list", "..........listDir: " + listDir);
		BJLogger.addTrace("s3.list", "  . . .nextMarker: " + nextMarker);
		BJLogger.addTrace("s3.list", "  . . . . maxKeys: " + maxKeys);
		BJLogger.addTrace("S3", "  .....ivS3_BucketName: " + ivS3_BucketName);
		BJLogger.addTrace("S3", "  . . . . . .ivS3_Conn: " + ivS3_Conn);
		
		if (notConnected("listWithRetries"))
		{
			throw new S3Exception("No connection for: "+listDir);
		}		
		
		Exception out = null;
		ListBucketResponse resp;
		int count = 0;
		
		do 
		{
			count++;
			out = null;
			try 
			{
				resp = ivS3_Conn.listBucket(ivS3_BucketName, listDir, nextMarker, maxKeys, delim, null);
				// A 200 returns at once. Any other status except 500 throws S3Exception, which the
				// IOException catch below also takes, so such errors are retried without a pause.
				int rspCode = resp.connection.getResponseCode();
				
				if (rspCode == 200) 
				{
					if (count > 1) 
					{
						BJLogger.addTrace("s3.list", "listWithRetries() OK after "+count+" tries.");
					}
					return resp;
				} 
				else if (rspCode != 500) 
				{
					throw new S3Exception("status: "+rspCode+
						" ("+resp.connection.getResponseMessage()+") listing: " + listDir);
				}
				
				// Server error -- wait before the next attempt
				Thread.sleep(msBetweenAttempts);
			}
			catch (IOException e) 
			{
				out = e;
			}
			catch ( InterruptedException iE )
			{
				// The interrupt flag is restored before the loop stops, so callers can still see
				// the interruption.
				Thread.currentThread().interrupt();
				out = iE;
				break;
			}
			catch (Exception e)
			{
				out = e;
				break;
			}
			
			// Each unsuccessful attempt is logged, with the exception when there is one.
			String msg = "listWithRetries attempt " + count + " of " + maxAttempts;
			if (out != null) {
				BJLogger.addException(out, msg);
			} else {
				BJLogger.addLine( msg + ": retrying.");
			}
		}
		while ( count < maxAttempts );
			
		// Fall thru to here when attempts run out or on an unexpected exception.
		String msg2 = "listWithRetries stopped at attempt " + count + " listing: " + listDir;
		IOException ex = new S3Exception(msg2);
		ex.initCause(out);
		throw ex;		
	}
	
}
