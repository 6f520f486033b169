/*
 * Declares the operations a storage backend offers: connecting, streaming uploads and downloads,
 * querying and changing files and directories, and listing. Calls report success through their
 * return value, and most also leave a CMD_ code. A caller reads that code with getLastCmdResult
 * right after a null or false result to tell a lost connection from a missing file. Each opened
 * upload or download stream has a matching close method.
 */
package com.bj5.sess.backend;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

public interface BJProtocolInterface {

	/**
	 * Result codes kept per call; zero is success. An implementation may leave CMD_OK even on a
	 * refusal, as BJProtocolDotMac2 does when a size or quota check fails.
	 */
	public static final int CMD_OK = 0;
	public static final int CMD_LOST_CONNECT = 1;
	public static final int CMD_FILENOTFOUND = 2;

	public boolean connect ();
	public boolean shouldBeConnected ();
	public void disconnect (boolean pGently);

	public int getLastCmdResult ();

	public OutputStream beginUploadWithAttributes (String pRemoteDir, String pRemoteFile, long pLength, String[] pAttrs);

	public OutputStream getUploadStream (String pRemoteDir, String pRemoteFile, long pLengthOrZero);
	public OutputStream getUploadStreamResume (String pRemoteDir, String pRemoteFile, StringBuffer pResumeAfterPos);

	public OutputStream appendUploadStream (String pRemoteDir, String pRemoteFile);
	public boolean closeUploadStream (OutputStream pUploadStream);

	public InputStream getDownloadStream (String pRemoteDir, String pRemoteFile);
	public boolean closeDownloadStream (InputStream pStream);

	public void abortTransfer ();   // both upload/download


	public long getFileSize (String pRemoteDir, String pRemoteFile);
	public String getFileCheckSum (String pRemoteDir, String pRemoteFile);
	public boolean doesFileExist (String pRemoteDir, String pRemoteFile);
	public boolean deleteFile (String pRemoteDir, String pRemoteFile);
	public boolean renameFile (String pOldFile, String pNewFile);
	public boolean moveFile (String pOldFile, String pNewFile);
	public BJProtocolInfo getFileInfo (String pRemoteDir, String pRemoteFile);

	public boolean doesDirectoryExist (String pRemoteDir);
	public boolean createDirectory (String pRemoteDir);
	public boolean deleteDirectory (String pRemoteDir);
	public boolean renameDirectory (String pOld, String pNew);
	public boolean moveDirectory (String pOld, String pNew);

	/**
	 * @return String[] of all files/folders in pRemoteDirectory.
	 */
	public String[] listDirectoryContents (String pRemoteDir);

	/**
	 * @return Iterator<BJBERemoteFile> of all contained objects
	 */
	public Iterator<BJBERemoteFile> listDirectoryContentsFULL (String pRemoteDir, boolean pVerbose);

	/**
	 * @return recursive directory crawler
	 */
	public Iterator<BJBERemoteFile> listAllFilesInFileStorage (String pRemoteDir, boolean pVerbose);
}
