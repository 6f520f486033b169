/*
 * Implements the sync protocol over a local directory: each dir and file name is resolved under
 * the storage directory and served with plain java.io file streams. Uploads refuse to overwrite an
 * existing file, and failures to open or close a stream come back as null or false instead of
 * exceptions. Existence and size checks record a result code that getLastCmdResult hands back,
 * which SyncService reads to tell a missing item from a failed command. The transfer, delete,
 * create and list calls reset that code to 0 first. Operations outside a flat directory sync come
 * from the base class and throw.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJProtocolInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SyncProtocolForDir
    extends SyncProtocolStub
{


    public SyncProtocolForDir( File pStorageDir )
    {
        storageDir = pStorageDir;
    }



    public String toString()
    {
        return storageDir.getAbsolutePath();
    }



    private File asFile( String pPath )
    {
        return new File( storageDir, pPath );
    }



    private File asFile( String pDir, String pFile )
    {
        File result = asFile( pDir );
        // A null or empty file name resolves to the directory itself.
        if (pFile == null || pFile.length() == 0)
            return result;
        return new File( result, pFile );
    }



    private void ready()
    {
        lastResult = 0;
    }



    // 0 = success, 2 = doesn't exist
    private boolean cmdResult( boolean pResult )
    {
        lastResult = pResult ?  0 : 2;
        return pResult;
    }



    @Override
    public int getLastCmdResult()
    {
        return lastResult;
    }



    public OutputStream beginUploadWithAttributes(String pDirName,
            String pFileName, long pLength, String[] pAttribs )
    {
        return getUploadStream( pDirName, pFileName, pLength );
    }



    public OutputStream getUploadStream( String pDirName,
                                          String pFileName, long pLength )
    {
        ready(); 
        try
        {
            File file = asFile( pDirName, pFileName );
            // An existing file yields null rather than being overwritten, and so does any open
            // failure such as a missing parent directory.
            if (file.exists())
                return null;
            return new FileOutputStream( file );
        }
        catch (IOException e)
        {
            return null;
        }
    }



    public OutputStream getUploadStreamResume( String pDirName,
            String pFileName, StringBuffer pRestartOffset )
    {
        ready();
        throw new Error( "NOT IMPLEMENTED YET" ); 
    }



    public boolean closeUploadStream( OutputStream pStream )
    {
        ready();
        try
        {
            pStream.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }



    public InputStream getDownloadStream( String pDirName,
            String pFileName )
    {
        ready(); 
        try
        {
            return new FileInputStream( asFile( pDirName, pFileName ) );
        }
        catch (IOException e)
        {
            return null;
        }
    }



    public boolean closeDownloadStream( InputStream pStream )
    {
        ready(); 
        try
        {
            pStream.close();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }



    public void abortTransfer()
    {
        // Only the result code is reset; the open stream is left for its close call.
        ready(); 
    }



    @Override
    public BJProtocolInfo getFileInfo(String pDirName, String pLeafName)
    {
        long size = getFileSize( pDirName, pLeafName );
        // A negative size, meaning the path is missing or not a regular file, gives null.
        if (size < 0)
            return null;
        return new BJProtocolInfo( size, false );
    }



    public long getFileSize( String pDirName, String pFileName )
    {
        File file = asFile( pDirName, pFileName );
        // Records 0 or 2 for a later getLastCmdResult. A missing file gives -1.
        if (!cmdResult(file.isFile()))
            return -1;
        return file.length();
    }



    public boolean doesFileExist( String pDir, String pFile )
    {
        // An empty name records code 2, as for a missing file.
        if (pFile == null || pFile.length() == 0)
            return cmdResult(false);
        return cmdResult( asFile( pDir, pFile).isFile());
    }



    public boolean deleteFile( String pDirName, String pFileName )
    {
        ready();
        // File.delete gives false both when the file is missing and when deletion fails.
        return asFile( pDirName, pFileName ).delete();
    }



    /**
     * Return true or false, don't throw error or bluff directory existence.
     * @see com.bj5.sess.backend.BJProtocolInterface#doesDirectoryExist(java.lang.String)
     */
    public boolean doesDirectoryExist( String pDirname )
    {
        return cmdResult( asFile( pDirname ).isDirectory() );
    }


    /**
     * Create even multiple parent levels as such.
     * @see com.bj5.sess.backend.BJProtocolInterface#createDirectory(java.lang.String)
     */
    public boolean createDirectory( String pDirname )
    {
        ready();
        // mkdirs also gives false when the directory already exists.
        return asFile( pDirname ).mkdirs();
    }



    /**
     * Return null if doesn't exist, or locked (...).
     * @see com.bj5.sess.backend.BJProtocolInterface#listDirectoryContents(java.lang.String)
     */
    public String[] listDirectoryContents( String pDirname )
    {
        ready();
        // File.list gives null when the path is not a directory or can't be read, and the names
        // come in no guaranteed order.
        return asFile( pDirname ).list();
    }



    private File         storageDir;
    private int          lastResult;

}
