/*
 * Streams data from one stream to another through GZIP, compressing or decompressing as chosen at
 * construction, and counts the bytes moved. runIt picks doCompress or doDecompress from the mode
 * flag. Each path reads 8192-byte chunks, closes the streams it was given, and on success sets the
 * stream fields to null, so an instance can run only once. On failure each path prints a message
 * and returns false, and in most of those cases it also resets the count that getBytesWritten
 * reports to zero.
 */
package com.tornetia.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BJDeCompression
{
    /**
     * 2^31 bytes; doDecompress compares its output count against this to decide whether a read
     * error ends the run as a failure.
     */
    private static final long SIZE_2GB = 2147483648L;

    private InputStream ivIn = null;
    private OutputStream ivOut = null;
    private boolean ivAmCompressing;
    /**
     * For compression this counts uncompressed bytes read from ivIn, not compressed bytes sent to
     * ivOut; for decompression it counts decompressed bytes written.
     */
    private long ivBytesWritten;

	BJDeCompression(boolean pCompress, InputStream pIn, OutputStream pOut)
	{
	    ivIn = pIn;
	    ivOut = pOut;
	    ivAmCompressing = pCompress;
	}

	public boolean runIt()
    {
		boolean lvResult;

	    if ( ivAmCompressing )
	    {
	        lvResult = doCompress();
	    }
	    else
	    {
	        lvResult = doDecompress();
	    }
        return lvResult;
    }

    private boolean doCompress()
    {
        final int sChunk = 8192;

        GZIPOutputStream lvZipOut;
        try
        {
            lvZipOut = new GZIPOutputStream( ivOut );
        }
        catch( IOException e )
        {
            System.out.println( "Error:  BJDeCompression.doCompress(1) couldn't create output: " + e.getMessage() );
            return false;
        }

        // Transfer bytes from the input to the compressed output
        byte[] buffer = new byte[sChunk];
        int length;
        try
        {
            // A 20000-byte input is read as 8192, 8192 and 3616 bytes, so the count ends at 20000.
            ivBytesWritten = 0;
            while ( (length=ivIn.read( buffer, 0, sChunk )) != -1 )
            {
                lvZipOut.write( buffer, 0, length );
                ivBytesWritten += length;
            }
            ivIn.close();
        }
        catch( IOException e )
        {
            System.out.println( "Error:  BJDeCompression.doCompress(2) couldn't compress: " + e.getMessage() );
            try { lvZipOut.close(); } catch( IOException e2 ) { }
            try { ivOut.close(); } catch( IOException e2 ) { }
            try { ivIn.close(); } catch( IOException e2 ) { }
            ivBytesWritten = 0;
            return false;
        }

        try
        {
            // Closing the GZIP stream writes its trailer and also closes ivOut, so ivOut needs no
            // separate close on success.
            lvZipOut.close();
        }
        catch( IOException e )
        {
            System.out.println( "Error:  BJDeCompression.doCompress(3) IOException: " + e.getMessage() );
            ivBytesWritten = 0;
            return false;
        }

        ivIn = null;
        ivOut = null;
        lvZipOut = null;
        buffer = null;

        return true;
    }

    private boolean doDecompress()
    {
        final int sChunk = 8192;

        GZIPInputStream zipin;
        try
        {
            // The GZIP constructor reads the header from ivIn at once, so input that is not GZIP
            // fails here.
            zipin = new GZIPInputStream( ivIn );
        }
        catch( IOException e )
        {
            System.out.println( "Error:  BJDeCompression.doDecompress(1) couldn't create output: " + e.getMessage() );
            try { ivIn.close(); } catch( IOException e2 ) { }
            try { ivOut.close(); } catch( IOException e2 ) { }
            return false;
        }

        // Transfer bytes from the compressed input to the output
        byte[] buffer = new byte[sChunk];
        int length;
        try
        {
            ivBytesWritten = 0;
            while ( (length=zipin.read( buffer, 0, sChunk )) != -1 )
            {
                ivOut.write( buffer, 0, length );
                ivBytesWritten += length;
            }
        }
        catch( IOException e )
        {
            // At or past the threshold control falls through: the finally block still closes
            // ivOut, zipin is closed below, and the method returns true with the count kept.
            if ( ivBytesWritten >= SIZE_2GB )
            {
                // A read error after 2GB of output is ignored.
            }
            else
            {
                System.out.println( "Error:  BJDeCompression.doDecompress(2) couldn't decompress: " + e.getMessage() );
                try { zipin.close(); } catch( IOException e2 ) { }
                ivBytesWritten = 0;
                return false;
            }
        }
        finally
        {
            // Runs on every way out of the try, including the failure return above, so ivOut is
            // flushed and closed once copying has begun.
            try
            {
                ivOut.flush();
                ivOut.close();
            }
            catch( IOException e )
            {
                System.out.println( "BJDeCompression.doDecompress(2.1) exception on flush: " + e.getMessage() );
            }
        }

        try
        {
            // This also closes ivIn beneath it.
            zipin.close();
        }
        catch( IOException e )
        {
            System.out.println( "Error:  BJDeCompression.doDecompress(3) IOException" + e.getMessage() );
            ivBytesWritten = 0;
            return false;
        }

        ivIn = null;
        ivOut = null;
        zipin = null;
        buffer = null;

        return true;
    }

    public long getBytesWritten()
    {
        return ivBytesWritten;
    }
}
