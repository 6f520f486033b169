/*
 * IOException raised when a progress observer asks for the running transfer to stop.
 */
package com.tornetia.syncing;

import java.io.IOException;

public class ObserverAbortException
	extends IOException
{



	public ObserverAbortException( String pText )
	{
		super( pText );
	}



	private static final long serialVersionUID = 1L;

}
