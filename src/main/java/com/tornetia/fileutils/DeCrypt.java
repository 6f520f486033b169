/*
 * Decrypts one file into a new file, deriving the cipher key from a pass phrase, and keeps a text
 * log. prepareForAction hashes the pass phrase with MD5 and keys the shared static cipher in
 * BJEnDecryptBounce for decryption. It then checks that the source exists and the destination does
 * not. performAction, called after that, opens both files and runs a decrypting BJEnDecryptBounce
 * over them. Because the cipher is static, keying it here affects every other user of
 * BJEnDecryptBounce.
 */
package com.tornetia.fileutils;

import com.apple.cocoa.foundation.NSSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

public class DeCrypt
{
    private static String CRLF = "\r\n";

    private File ivSourceFile = null;   // encrypted source file
    private File ivDestFile = null;   // decrypted destination file

    private StringBuffer ivResults = null;

    public DeCrypt()
    {
        NSSystem.log( "DeCrypt constructor" );
        ivResults = new StringBuffer();
        logResultMsg( "DeCrypt constructor" );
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
        logResultMsg("DeCrypt.prepareForAction() called");
        try
        {
            // The decryption key is the MD5 digest of the pass phrase.
            String lvRawPassphrase = pPassPhrase;
            // The hex round trip gives back the same 16 digest bytes, so the cipher gets a 128-bit
            // key.
            String lvUserKey = md5EncodeStringAsString( lvRawPassphrase );
            byte[] lvUserKeyByteArray = Hex.decode( lvUserKey );

            // The key is set before the file checks below, so the shared cipher is rekeyed even
            // when preparation then fails.
            if ( !BJEnDecryptBounce.setupInstance( false, lvUserKeyByteArray ) )
            {
                logResultMsg("prepareForFilePrep couldn't set up decryption (2).");
                return false;
            }
        }
        catch( Exception fatal )
        {
            // A null pass phrase also ends here, since hashing it throws NullPointerException.
            logResultMsg("DeCrypt.prepareForAction() Exception: " + fatal.getMessage());
            return false;
        }

        if ( pSource == null )
        {
            logResultMsg( "DeCrypt.prepareForAction() (pSource == null)" );
            return false;
        }
        if ( !pSource.exists() )
        {
            logResultMsg( "DeCrypt.prepareForAction() ( !pSource.exists() )" );
            return false;
        }
        if ( pDest == null )
        {
            logResultMsg( "DeCrypt.prepareForAction() (pDest == null)" );
            return false;
        }
        if ( pDest.exists() )
        {
            logResultMsg( "DeCrypt.prepareForAction() ( pDest.exists() )" );
            return false;
        }

        ivSourceFile = pSource;
        ivDestFile = pDest;

        return true;
    }

    public boolean performAction()
    {
        // Perform the decryption
        boolean lvResult = false;

        try
        {
            // Without a successful prepareForAction the file fields are null, the stream
            // constructor throws, and the catch below logs it.
            FileInputStream lvEncInStrm = new FileInputStream( ivSourceFile );
            FileOutputStream lvOutCmpr = new FileOutputStream( ivDestFile );
            // File decryption.
            BJEnDecryptBounce lvDecryptor = new BJEnDecryptBounce( false, lvEncInStrm, lvOutCmpr );
            // A wrong pass phrase shows up here as false, after doFinal rejects the padding.
            lvResult = lvDecryptor.runIt();

            if ( lvResult )
            {
                return true;
            }
            logResultMsg(
                 "Decryption Error."
                 );
        }
        catch( Exception cryptexc)
        {
            logResultMsg(
                 "Decryption Exception: " +
                 cryptexc.getMessage()
                 );
        }
        return false;
    }

    /**
     *
     * Utilities to hash a string with MD5 and return the digest either as a byte
     * array, or as its hexadecimal string representation.
     *
     */

    public static byte[] md5EncodeStringAsByteArray(String pString)
    {
        Digest digest = new MD5Digest();
        byte[] resBuf = new byte[digest.getDigestSize()];
        // getBytes uses the platform default charset, so a pass phrase with non-ASCII characters
        // can hash differently on another system.
        byte[] bytes = pString.getBytes();
        digest.update(bytes, 0, bytes.length);
        digest.doFinal(resBuf, 0);
        return resBuf;
    }

    public static String md5EncodeStringAsString(String pString)
    {
        // Hex.encode gives 32 lowercase hex characters for the 16-byte digest.
        return new String( Hex.encode(md5EncodeStringAsByteArray(pString)) );
    }

}
