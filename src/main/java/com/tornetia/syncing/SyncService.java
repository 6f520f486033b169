/*
 * Runs file transfers and housekeeping against a BJProtocolInterface, with every directory name
 * taken relative to a home path. Downloads go through DownloadStream into a local file, and
 * uploads read a local file in chunks of bufSize bytes. Both compare byte counts afterwards and
 * remove the partial copy on any IOException. Progress flows from a caller's StepObserving through
 * subObserver, so each file fills its own slice of the caller's range, and an observer can stop a
 * transfer by asking for an abort.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJBERemoteFile;
import com.bj5.sess.backend.BJNetThreadObserver;
import com.bj5.sess.backend.BJProtocolInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Iterator;

public class SyncService
{

	public static final String SEP = "/";



	public SyncService( BJProtocolInterface pServer, String pDir )
	{
		server = pServer;
		// An empty dir stays empty so names resolve from the server root; "base" becomes "base/",
		// and dirPath("docs") then gives "base/docs".
		if (pDir.length() > 0 && ! pDir.endsWith( SEP) )
			pDir  += SEP;
		homePath = pDir;
	}



	public String toString()
	{
		return "[Sync-service on: " + server + ", at: " + homePath + "]" ;
	}



	public String homePath()
	{
		return homePath;
	}



	public void setChunkSize( int pSize )
	{
		// Sizes below 1024 fall back to 4096, so 512 gives 4096 while 2048 is kept; the size
		// applies to buffers allocated after this call.
		if (pSize < 1024)
			pSize = 4096;
		bufSize = pSize;
	}



	private String dirPath( String pDirName )
	{
		return homePath + pDirName;
	}



	private ServiceIOException failed( String pText, String pDirName, String pFileName )
	{
		return new ServiceIOException( pText, pDirName, pFileName );
	}



	// Command result 2 means the item doesn't exist
	private boolean confirm( boolean pDoesExist, String pDirName, String pFileName )
		throws ServiceIOException
	{
		if (pDoesExist)
			return true;
		// A false answer alone is ambiguous; only code 2 means absent, and any other code becomes
		// an exception that quotes it.
		if (server.getLastCmdResult() == 2)
			return false;
		throw new ServiceIOException( "Server cmd result: " + server.getLastCmdResult()
					                  + ", expected: " + 2 + " for: ",
					                  pDirName, pFileName );
	}



	public boolean fileExists( String pDirName, String pFileName )
		throws ServiceIOException
	{
		if (pFileName == null || pFileName.length() == 0)
			return false;
		return confirm( server.doesFileExist( dirPath( pDirName),
					                          pFileName ), pDirName, pFileName );
	}



	public String[] list( String pDirName )
	{
		return server.listDirectoryContents( dirPath( pDirName ) );
	}



	public Iterator<BJBERemoteFile> iterator( String pDirName, boolean pDeep )
	{
		if (pDeep)
			return server.listAllFilesInFileStorage
							( dirPath( pDirName ), false );
		else
			return server.listDirectoryContentsFULL
							( dirPath( pDirName ), false );
	}



	public DownloadStream getDownloadStream
						( String pDirName, String pFileName,
							String pStatusTxt,
							BJNetThreadObserver pObserver )
			throws ServiceIOException, ObserverAbortException
	{
		String dir = dirPath( pDirName );
		// The size is read first because it becomes the stream's length, the total the observer
		// measures progress against.
		long bytes = server.getFileSize( dir, pFileName );
		if (bytes < 0)
			throw failed( "Can't open remote item: ", pDirName, pFileName );
		InputStream stream = server.getDownloadStream( dir, pFileName );
		if (stream == null)
			throw failed( "Can't open remote item: ", pDirName, pFileName );
		// With an observer, building the stream can already throw ObserverAbortException, since
		// the wrapper reports its start at once.
		return new DownloadStream( stream, bytes, server,
							        pStatusTxt, pObserver );
	}



	public void retrieve( File pTo, String pDirName, String pFileName,
						   StepObserving pObserver, String pStatusTxt )
		throws IOException
	{
		byte[]         buf = new byte[ bufSize ];
		DownloadStream stream = null;
		try
		{
			stream = getDownloadStream( pDirName, pFileName, pStatusTxt,
										 pObserver.subObserver() );
			long expected = basicDownload( stream, pTo, buf );
			if (expected != pTo.length())
				throw new ServiceIOException( "Different download sizes, "
											  + "expected: " + expected
											  + ", actual: " + pTo.length(),
											  pDirName, pFileName );
		}
		catch (IOException e)
		{
			// Any failure, including a size mismatch or an observer abort, removes the partial
			// local file before rethrowing.
			pTo.delete();
			throw e;
		}
		finally
		{
			if (stream != null)
				stream.close();
		}
	}



	private long basicDownload( DownloadStream pStream, File pTo, byte[] pBuf )
		throws IOException
	{
		long length = 0;
		OutputStream out = new FileOutputStream( pTo );
		try
		{
			while (true)
			{
				int count = pStream.read( pBuf );
				if (count < 0)
					return length;
				out.write( pBuf, 0, count );
				length += count;
			}
		}
		catch (IOException pError)
		{
			// Tells the protocol to stop the transfer before the error propagates; the local
			// output is still closed by finally.
			pStream.abort();
			throw pError;
		}
		finally
		{
			out.close();
		}
	}



	public void deleteFile( String pDirName, String pFileName )
		throws ServiceIOException
	{
		if (server.deleteFile( dirPath( pDirName ), pFileName ))
			return;
		// A failed delete is accepted when the file is gone, so deleting a missing file succeeds.
		if (fileExists( pDirName, pFileName ))
			throw new ServiceIOException( "Deleted file still exists: ",
										   pDirName, pFileName );
	}



	public void createMarkerForSure( String pDirName, String pFileName )
		throws IOException
	{
		// Checks before and after creating, so both an existing marker and one the server didn't
		// keep raise ServiceIOException.
		if (fileExists( pDirName, pFileName ))
			throw new ServiceIOException( "File already exists: ",
										   pDirName, pFileName );
		createMarker( pDirName, pFileName );
		if (! fileExists( pDirName, pFileName ))
			throw new ServiceIOException( "Created file doesn't exist: ",
										   pDirName, pFileName );
	}



	private void createMarker( String pDirName, String pFileName )
		throws IOException
	{
		String dir = dirPath( pDirName );
		// Declares a length of 1 for the single 'M' byte written below.
		OutputStream out = server.getUploadStream( dir, pFileName, 1 );
		if (out == null)
			throw failed( "Can't create remote file: ", pDirName, pFileName );
		boolean closedOK = false;
		try
		{
			out.write( 'M' );
			closedOK = server.closeUploadStream( out );
		}
		catch (IOException pError)
		{
			server.abortTransfer();
			server.closeUploadStream( out );
			throw pError;
		}
		finally
		{
			// When the close didn't succeed, including after a write error, the partial marker is
			// deleted.
			if (! closedOK)
				closedOK = server.deleteFile( dirPath( pDirName ), pFileName );
		}
	}



	public void createDir( String pDirName )
		throws ServiceIOException
	{
		if (! server.createDirectory( dirPath( pDirName ) ))
			throw failed( "Can't create remote dir: ", pDirName, "" );
	}



	public void clearDir( String pDirName, StepObserving pObserver )
		throws ServiceIOException
	{
		String[] list = list( pDirName );
		// A directory that can't be listed is left alone; the delete result for each entry is
		// ignored.
		if (list == null)
			return;
		String dirPath = dirPath( pDirName );
		for (int i = 0;  i < list.length;  i++)
			server.deleteFile( dirPath, list[ i ] );
	}



	public void insertErrors( int pCount )
	{
		insertedErrors = pCount;
	}



	public void send( File pFile, String pDirName, String pFileName,
					   StepObserving pObserver, String pStatusTxt )
		throws IOException
	{
		try
		{
			long expected = pFile.length();
			uploadFile( pFile, pDirName, pFileName, pObserver, pStatusTxt );
			// The server's size is compared with the local length, so a shortened upload, such as
			// one from insertErrors, fails.
			long actual = server.getFileSize( dirPath( pDirName ), pFileName );
			if (expected != actual)
				throw new ServiceIOException( "Different upload sizes, "
										   + "expected: " + expected
										   + ", actual: " + actual + " ",
										   pDirName, pFileName );
		}
		catch (IOException e)
		{
			// Any failure, including an observer abort, removes the remote copy before rethrowing.
			server.deleteFile( dirPath( pDirName ), pFileName );
			throw e;
		}
	}



	private long uploadFile( File pFile, String pDirName, String pFileName,
							  StepObserving pObserver, String pStatusTxt  )
		throws IOException
	{
		byte[]           buf = new byte[ bufSize ];
		// Wraps the sub-observer so a true return from it becomes ObserverAbortException inside
		// upload.
		StatusObserving statusObs
						    = new StatusObserving( pObserver.subObserver() );
		long result = 0;
		RandomAccessFile in = new RandomAccessFile( pFile, "r" );
		try
		{
			if (isResumable)
				result = resumableUpload( in, pDirName,
										   pFileName,
										   buf, statusObs, pStatusTxt );
			else
				result = simpleUpload( in, pDirName,
											 pFileName, buf, statusObs, pStatusTxt );
		}
		finally
		{
			in.close();
		}
		return result;
	}



	private long resumableUpload( RandomAccessFile pFrom, String pDirName,
			                       String pFileName,
						           byte[] pBuf, StatusObserving pObserver,
						           String pStatusTxt )
			throws IOException
	{
		throw new ServiceIOException( "UNIMPLEMENTED STUB" );
	}



	private long simpleUpload( RandomAccessFile pFrom, String pDirName,
						           String pFileName,
						           byte[] pBuf, StatusObserving pObserver,
						           String pStatusTxt )
			throws IOException
	{
		pFrom.seek( 0 );
		// Test hook: skip leading bytes to produce a size mismatch
		if (insertedErrors > 0)
		{
			// With insertErrors(2), the first upload starts at byte 5 and the second at byte 4;
			// after that the file is sent whole.
			pFrom.seek( 3 + insertedErrors );
			insertedErrors--;
		}

		// The declared length is what remains from the file pointer, so it matches the bytes
		// actually sent.
		long length = pFrom.length() - pFrom.getFilePointer();
		OutputStream out = server.getUploadStream( dirPath( pDirName ),
										 	        pFileName,
										 	        length );
		if (out == null)
			throw failed( "Can't get upload stream: ", pDirName, pFileName );
		return upload( pFrom, pFileName, out, new byte[ bufSize ],
				        pObserver, pStatusTxt );
	}



	private long upload( RandomAccessFile pFrom,
							String pFileName, OutputStream pTo,
							byte[] pBuf, StatusObserving pObserver,
							String pStatusTxt )
	    throws IOException
	{
		double fileLength = pFrom.length();
		try
		{
			long length = 0;
			while (true)
			{
				// Reports before each read from the file pointer; a 10000-byte file with 4096-byte
				// chunks reports 0, 0.4096, 0.8192 and 1.0, then reads end of file.
				if (pObserver != null)
					pObserver.status( fileLength > 0 ? pFrom.getFilePointer()  / fileLength : 0,
									   pStatusTxt );
				int count = pFrom.read( pBuf );
				if (count < 0)
				{
					if (server.closeUploadStream( pTo ))
						 return length;
					throw new ServiceIOException( "Can't close upload of: " + pFileName );
				}
				pTo.write( pBuf, 0, count );
				pTo.flush();
				length += count;
			}
		}
		catch (IOException pError)
		{
			// Stops the transfer and closes the stream before rethrowing, which also covers an
			// observer abort.
			server.abortTransfer();
			server.closeUploadStream( pTo );
			throw pError;
		}
	}



	public boolean                  DEBUG_SEND;
	private BJProtocolInterface     server;
	private final boolean           isResumable = false;
	private String                  homePath;
	private int                     bufSize = 4096;
	private int                     insertedErrors;
}
