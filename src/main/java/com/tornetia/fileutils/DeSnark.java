/*
 * Decodes one file through a Snarkiver decoder stream into a new destination file and keeps a text
 * log. prepareForAction builds the Snarkiver and checks that the source exists and the destination
 * does not. performAction needs that Snarkiver. It copies the source bytes in 8192-byte chunks
 * into the stream Snarkiver returns for the destination, and reports success only if the copy, the
 * flush and both closes all finish.
 */
package com.tornetia.fileutils;

import com.apple.cocoa.foundation.NSSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import ralvovan.snarkive.Snarkiver;

public class DeSnark
{
    private static String CRLF = "\r\n";

    private Snarkiver ivSnark;

    private File ivSourceFile = null;   // source file
    private File ivDestFile = null;     // destination file

    private StringBuffer ivResults = null;

    public DeSnark()
    {
        NSSystem.log( "DeSnark constructor" );
        ivResults = new StringBuffer();
        logResultMsg( "DeSnark constructor" );
    }

    private void logResultMsg(String pMsg)
    {
        ivResults.append(pMsg + CRLF);
    }

    public String getResultsLog()
    {
        return ivResults.toString();
    }

    public boolean prepareForAction(File pSource, File pDest)
    {
        logResultMsg("DeSnark.prepareForAction() called");
        try
        {
            // Built before the file checks, so it is replaced even when preparation then fails.
            ivSnark = new Snarkiver( "Discard", "trial.snarkive.forker", "ixmeza.io.imp.mac.macosx.MacOSXForker" );
            ivSnark.setVerbose( false );
        }
        catch( Exception fatal )
        {
            logResultMsg("DeSnark.prepareForAction() Exception: " + fatal.getMessage());
            return false;
        }

        if ( pSource == null )
        {
            logResultMsg( "DeSnark.prepareForAction() (pSource == null)" );
            return false;
        }
        if ( !pSource.exists() )
        {
            logResultMsg( "DeSnark.prepareForAction() ( !pSource.exists() )" );
            return false;
        }
        if ( pDest == null )
        {
            logResultMsg( "DeSnark.prepareForAction() (pDest == null)" );
            return false;
        }
        if ( pDest.exists() )
        {
            logResultMsg( "DeSnark.prepareForAction() ( pDest.exists() )" );
            return false;
        }

        ivSourceFile = pSource;
        ivDestFile = pDest;

        return true;
    }

    public boolean performAction()
    {
        // Perform the unsnark
        boolean lvResult = false;

        FileInputStream lvInStrm = null;
        OutputStream lvOutStrm = null;

        try
        {
            lvInStrm = new FileInputStream( ivSourceFile );
            // This stream receives the raw source bytes; what reaches ivDestFile is whatever the
            // decoder makes of them.
            lvOutStrm = ivSnark.getDecoderStream( ivDestFile );

            final int sChunk = 8192;
            byte[] buffer = new byte[sChunk];
            int length;

            boolean lvAborted = false;
            try
            {
                while( (length = lvInStrm.read( buffer, 0, sChunk )) != -1 )
                {
                    lvOutStrm.write( buffer, 0, length );
                }
            }
            catch( IOException e )
            {
                // A copy error does not skip cleanup: the streams are still flushed and closed
                // below, and the flag keeps the result false.
                logResultMsg( "Error:  performAction() IOException: " + e.getMessage() );
                lvAborted = true;
            }

            lvOutStrm.flush();
            lvInStrm.close();
            // Setting each stream to null after its close keeps the finally block from closing it
            // a second time.
            lvInStrm = null;
            lvOutStrm.close();
            lvOutStrm = null;
            if ( !lvAborted )
            {
                lvResult = true;
            }
        }
        catch( Exception decodeexc )
        {
            // Catches failures to open either stream and errors from flush or close, all of which
            // leave the result false.
            logResultMsg( "Decode error: " + decodeexc.getMessage() );
            lvResult = false;
        }
        finally
        {
            // A stream is still non-null here only if something threw before its normal close, so
            // it is closed quietly.
            if ( lvInStrm != null )
            {
                try { lvInStrm.close(); } catch( IOException closeexc ) { }
            }
            if ( lvOutStrm != null )
            {
                try { lvOutStrm.close(); } catch( IOException closeexc ) { }
            }
            lvOutStrm = null;
            lvInStrm = null;
        }

        return lvResult;
    }
}
