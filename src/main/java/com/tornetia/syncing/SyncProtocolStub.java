/*
 * Base for protocol implementations used only for file syncing, where connection handling,
 * appends, checksums, renames, moves, directory deletion and full listings have no meaning. Each
 * of these throws Error and is final, so subclasses can't bring them back, and callers get an
 * unchecked Error rather than a false result or an IOException. Catch blocks for IOException, such
 * as those in SyncService, therefore don't clean up after these. SyncService.iterator reaches the
 * two listing methods, so with such a server it ends in Error.
 */
package com.tornetia.syncing;

import com.bj5.sess.backend.BJBERemoteFile;
import com.bj5.sess.backend.BJProtocolInterface;

import java.io.OutputStream;
import java.util.Iterator;

/**
For SYNCING files only, directly to file system, no recursive dirs.
 */
public abstract class SyncProtocolStub
    implements BJProtocolInterface
{

    protected SyncProtocolStub()
    {}



    public final boolean connect()
    {
    	// Error rather than an exception, so no checked-exception handler intercepts the misuse.
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final boolean shouldBeConnected()
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final void disconnect( boolean pGently )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final OutputStream appendUploadStream( String pDirName,
                                                   String pFileName )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final String getFileCheckSum( String pDirName, String pFile )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final boolean renameFile( String pOld, String pNew )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final boolean moveFile( String pOld, String pNew )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final boolean deleteDirectory( String pDirname )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final boolean renameDirectory( String pDir, String pNewLeaf )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final boolean moveDirectory( String pOld, String pNew )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final Iterator<BJBERemoteFile> listDirectoryContentsFULL
                                         ( String pDirName, boolean pVerbose )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }



    public final Iterator<BJBERemoteFile> listAllFilesInFileStorage
                                       ( String pFilePath, boolean pLast )
    {
    	throw new Error( "Illegal for SyncProtocol*" );
    }

}
