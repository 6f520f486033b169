/*
 * Encrypts or decrypts a stream with CAST5 in 64-bit CFB mode with block padding, using one cipher
 * held in static fields. setupInstance must be called first; it builds and keys the shared cipher
 * and records its direction, and every later instance uses that cipher. runIt refuses to run when
 * the instance's direction differs from the one last set up. Otherwise doProcessing feeds the
 * input through the cipher in 8192-byte chunks and writes what comes back, then writes the padded
 * final block. Afterwards runIt closes both streams and treats a zero byte count as failure.
 */
package com.tornetia.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class BJEnDecryptBounce
{
    /**
     * Shared by all instances, so each setupInstance call changes the cipher and key for every
     * instance.
     */
    private static BufferedBlockCipher cvCipher = null;
    /**
     * Starts false, so before any setup an encrypting run is refused, while a decrypting run
     * reaches doProcessing, where the null cipher throws and is caught as a general exception.
     */
    private static boolean cvSetupForEncrypting = false;
    public static boolean setupInstance(boolean pEncrypt, byte[] pKey)
    {
        // Init the cipher

        cvCipher = new PaddedBufferedBlockCipher( new CFBBlockCipher( new CAST5Engine(), 64 ) );
        cvCipher.init( pEncrypt, new KeyParameter( pKey ) );

        cvSetupForEncrypting = pEncrypt;
        // Always true here; a bad key throws out of init to the caller instead.
        return true;
    }

    private int sChunk = 8192;

    private InputStream ivInStrm = null;
    private OutputStream ivOutStrm = null;
    private boolean ivAmEncrypting = false;
    private long ivBytesWritten;

    BJEnDecryptBounce(boolean pEncrypt, InputStream pIn, OutputStream pOut)
    {
        ivInStrm = pIn;
        ivOutStrm = pOut;

        ivAmEncrypting = pEncrypt;
    }


    public boolean runIt()
    {
        if ( ivAmEncrypting )
        {
            if ( !cvSetupForEncrypting )
            {
                System.out.println( "BJEnDecryptBounce() attempt to ENcrypt but currently set up for DEcryption" );
                return false;
            }
        }
        else
        {
            if ( cvSetupForEncrypting )
            {
                System.out.println( "BJEnDecryptBounce() attempt to DEcrypt but currently set up for ENcryption" );
                return false;
            }
        }

        // initialize

        boolean lvResult = false;

        try
        {
            lvResult = doProcessing();
            try
            {
                // Streams are closed whether doProcessing succeeded or not; a failure while
                // closing turns a success into a failure and zeroes the count.
                ivInStrm.close();
                ivOutStrm.flush();
                ivOutStrm.close();
            }
            catch( Exception closing )
            {
                System.out.println( "Caught exception cleaning up BJEnDecryptBounce.run(): " + closing.getMessage() );
                ivBytesWritten = 0;
                lvResult = false;
            }
        }
        finally
        {
            ivInStrm = null;
            ivOutStrm = null;
            // An apparent success that produced no output bytes is still reported as a failure.
            if ( ivBytesWritten == 0 && lvResult == true )
            {
                System.out.println( "Error: Encryption reported zero bytes written even though no errors were detected." );
                lvResult = false;
            }
        }

        return lvResult;
    }

    private final boolean doProcessing()
    {
        try
        {
            // Allocate space for processing
            int inBlockSize = sChunk;
            // Sized for a full input chunk plus any bytes the cipher still holds, so processBytes
            // cannot overrun outblock.
            int outBlockSize = cvCipher.getOutputSize( inBlockSize );

            byte[] inblock = new byte[inBlockSize];
            byte[] outblock = new byte[outBlockSize];

            // process the file
            try
            {
                int inL, outL;
                ivBytesWritten = 0;

                while ( (inL=ivInStrm.read( inblock, 0, inBlockSize ) ) > 0 )
                {
                    outL = cvCipher.processBytes( inblock, 0, inL, outblock, 0 );

                    // The buffered cipher may hold bytes back, so a chunk can yield fewer output
                    // bytes than it read, or none.
                    if ( outL > 0 )
                    {
                        ivOutStrm.write( outblock, 0, outL );
                        ivBytesWritten += outL;
                    }
                }

                try
                {
                    // Write the final block; a wrong key makes doFinal() throw.
                    outL = cvCipher.doFinal( outblock, 0 );
                    // doFinal also resets the cipher, so the shared instance can process the next
                    // stream with the same key.
                    if ( outL > 0 )
                    {
                        ivOutStrm.write( outblock, 0, outL );
                        ivBytesWritten += outL;
                    }

                    return true;
                }
                catch( CryptoException ce )
                {
                    System.out.println( "An Incorrect Encryption Pass Phrase has caused a CryptoException in BJEnDecryptBounce final block: " + ce.getMessage() );
                    ivBytesWritten = 0;
                    return false;
                }
            }
            catch( IOException ioeread )
            {
                ioeread.printStackTrace();
                System.out.println( "IOException in BJEnDecryptBounce.doProcessing():  " + ioeread.getMessage() );
                ivBytesWritten = 0;
                return false;
            }
        }
        catch( Exception e )
        {
            // Also catches runtime exceptions from the cipher, so doProcessing returns false
            // instead of throwing.
            System.out.println( "Caught general exception in BJEnDecryptBounce.doProcessing(): " + e.getMessage() );
            ivBytesWritten = 0;
            return false;
        }
    }

    public long getBytesWritten()
    {
        return ivBytesWritten;
    }

}
