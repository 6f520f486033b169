/*
 * IOException for failed sync operations that keeps the directory and item names apart from the
 * message.
 */
package com.tornetia.syncing;

import java.io.IOException;

public class ServiceIOException
	extends IOException
{



	public ServiceIOException( String pPartialMsg, String pDirName, String pItemName )
	{
		// For example "Can't open remote item: ", "docs", "a.txt" gives "Can't open remote item:
		// docs/a.txt".
		super( pPartialMsg + pDirName + "/" + pItemName );
		dirName = pDirName;
		itemName = pItemName;
	}



	public ServiceIOException( String pText )
	{
		super( pText );
		dirName = "";
		itemName = "";
	}



	public ServiceIOException( Throwable pCause )
	{
		this( pCause.getMessage() );
		initCause( pCause );
	}



	private static final long serialVersionUID = 1L;

	public final   String      dirName, itemName;
}
