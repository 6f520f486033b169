/*
 * Decompresses one GZIP file into a new file and keeps a text log of what happened.
 * prepareForAction checks that the source exists and the destination does not, then stores both.
 * performAction, called after that succeeds, opens the two files and hands them to
 * BJDeCompression, which closes them. Each step appends CRLF-ended lines to a buffer that
 * getResultsLog returns.
 */
package com.tornetia.fileutils;

import com.apple.cocoa.foundation.NSSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DeCompress
{
    private static String CRLF = "\r\n";

    private File ivSourceFile = null;   // compressed source file
    private File ivDestFile = null;     // decompressed destination file

    private StringBuffer ivResults = null;

    public DeCompress()
    {
        NSSystem.log( "DeCompress constructor" );
        ivResults = new StringBuffer();
        logResultMsg( "DeCompress constructor" );
    }

    private void logResultMsg(String pMsg)
    {
        ivResults.append(pMsg + CRLF);
    }

    public String getResultsLog()
    {
        return ivResults.toString();
    }

    public boolean prepareForAction(File pSource, File pDest, String pPassPhrase)
    {
        logResultMsg("DeCompress.prepareForAction() called");
        if ( pSource == null )
        {
            logResultMsg( "DeCompress.prepareForAction() (pSource == null)" );
            return false;
        }
        if ( !pSource.exists() )
        {
            logResultMsg( "DeCompress.prepareForAction() ( !pSource.exists() )" );
            return false;
        }
        if ( pDest == null )
        {
            logResultMsg( "DeCompress.prepareForAction() (pDest == null)" );
            return false;
        }
        // An existing destination makes preparation fail rather than being overwritten.
        if ( pDest.exists() )
        {
            logResultMsg( "DeCompress.prepareForAction() ( pDest.exists() )" );
            return false;
        }

        ivSourceFile = pSource;
        ivDestFile = pDest;

        return true;
    }

    public boolean performAction()
    {
        // Perform the decompression
        boolean lvResult = false;

        try
        {
            FileInputStream lvCmpInStrm = new FileInputStream( ivSourceFile );
            FileOutputStream lvOutStrm = null;
            try
            {
                lvOutStrm = new FileOutputStream( ivDestFile );
            }
            catch( Exception openexc )
            {
                // The output failed to open, so the input already opened is closed here before the
                // exception goes on to the outer catch, which logs it.
                lvCmpInStrm.close();
                throw openexc;
            }

            // File decompression.
            BJDeCompression lvDecompressor = new BJDeCompression( false, lvCmpInStrm, lvOutStrm );
            // runIt prints its detail to standard output; only a generic error line reaches the
            // results log.
            lvResult = lvDecompressor.runIt();

            if ( lvResult )
            {
                return true;
            }
            logResultMsg(
                 "DeCompress Error."
                 );
            return false;
        }
        catch( Exception cryptexc)
        {
            logResultMsg(
                 "DeCompress Exception: " +
                 cryptexc.getMessage()
                 );
        }

        return false;
    }

}
