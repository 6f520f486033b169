/*
 * Carries one queued file as read by BJRcvrTempDB.findNextItem(): its ids, name, sizes, symlink
 * flag, server and full paths, plus a basis record for diff files that is attached after
 * construction. The constructor stores every argument except the attempt number, and the encrypted
 * file and basis reference are the only fields with setters.
 */
package com.bj5.sess.rcvr;

import ixmeza.io.FileAccess;
import ixmeza.io.FileInfo;

import java.io.File;

public class BJRcvrToRcvrRec
{
	/**
	 * Row key from File_UniqueID; BJRcvrTempDB.updateAttempt() is called with this value to mark
	 * the row.
	 */
	private int ivUniqueID;
	private String fileName, fullPath;
	private long bytesOrig, bytesFinal;
	private int catID;
	private FileAccess ivFileAccess;
	private FileInfo ivFileInfo;
	private File ivEncryptedFile;
	private String ivServerPath;
	private boolean ivIsSymLink;
	private BJRcvrToRcvrRec ivDiffBasisRef;					// set only if the item is a diff file


	public BJRcvrToRcvrRec(int pUnqID,int pCatID,String pFileName,String pServerPath,
							long pBytesOrig, long pBytesFinal,
							boolean pIsSymLink,String pFullPath,short pAttempt)
	{
		super();
		ivUniqueID=pUnqID;
		catID=pCatID;
		fileName=pFileName;
		ivServerPath=pServerPath;

		bytesOrig=pBytesOrig;
		bytesFinal=pBytesFinal;
		ivIsSymLink=pIsSymLink;
		fullPath=pFullPath;
	}

	public int uniqueID() 		{ return ivUniqueID; }
	public String fileName() 	{ return fileName; }
	public String fullPath() 	{ return fullPath; }
	public long bytesOrig()		{ return bytesOrig; }
	public long bytesFinal() 	{ return bytesFinal; }

	public int catID() 			{ return catID; }

	public FileAccess ivFileAccess()  		{ return ivFileAccess; }
	public FileInfo ivFileInfo()  { return ivFileInfo; }

	public File ivEncryptedFile()  { return ivEncryptedFile; }
	/**
	 * Stays null until set here.
	 */
	public void setIvEncryptedFile(File prmFile)  { ivEncryptedFile = prmFile; }

	public String ivServerPath()  { return ivServerPath; }

	public boolean isSymLink()  { return ivIsSymLink; }

	public BJRcvrToRcvrRec getDiffBasisRef()  { return ivDiffBasisRef; }

	public void setDiffBasisRef(BJRcvrToRcvrRec pFld)  { ivDiffBasisRef=pFld; }

}
