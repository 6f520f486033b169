/*
 * Round-trips each file named on the command line through the Snarkiver facade: the file's
 * composite encoding is read in buffer-sized chunks and written to a decoder stream targeting
 * xout/Out-i. When the "allout" property names a file, the same encoded bytes are also copied
 * there. Setup failures end the run at once, while a failure on one input is printed and the loop
 * goes on to the next. One Snarkiver and one buffer are shared by all inputs.
 */
package trial;

import ixmeza.io.FileForker;
import ixmeza.util.MacPlatform;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralvovan.snarkive.Snarkiver;

/**
 * Trial test of the Snarkiver facade class.
 *
 */
public class SnarkiverTest
{
	static public void main ( String[] args )
	{
		String nameDisposition = System.getProperty( "trial.snarkive.names", "" ) ;
		OutputStream allout = null ;
		Snarkiver boojum ;
		try
		{
			String name = System.getProperty( "trial.snarkive.forker", "" ) ;
			// An empty or absent property falls back to the platform's factory binding.
			if ( name.length() == 0 ) name = MacPlatform.selectFactoryBinding() ;
			FileForker.SetFactory( name ) ;
			tell( "## FileForker factory: " + FileForker.GetFactory() ) ;

			// A null property name means checkFactory skips the property lookup, and because the
			// factory was already set above, it leaves the factory unchanged.
			boojum = new Snarkiver( nameDisposition, null, null ) ;
			boojum.setVerbose( Boolean.getBoolean( "trial.snarkive.verbose" ) ) ;

			name = System.getProperty( "allout" ) ;
			if ( name != null )
			{
				allout = new BufferedOutputStream( new FileOutputStream( name ), 32768 ) ;
				tell( "## Writing all encoded data to: " + name ) ;
			}
		}
		catch ( Exception fatal )
		{
			explain( fatal ) ;
			return ;
		}

        int buflen = Integer.getInteger( "trial.snarkive.hop", 32768 ).intValue() ;
        byte[] buffer = new byte[buflen] ;

        tell( "## Buffer: " + buflen ) ;
		for ( int i = 0 ; i < args.length ; i++ )
		{
			File input = new File( args[ i ] ) ;
			// The index in the output name keeps each input's decoded result separate, even when
			// two arguments name files with the same leaf.
			File output = new File( "xout", "Out-" + i ) ;

			tell( "## File: " + input.getAbsolutePath() ) ;

			try
			{
				testSnarkiver( buffer, input, output, boojum, allout ) ;
				if ( allout != null )
				{
					// Flushing after each file lets the bytes of completed inputs reach disk even
					// if a later input fails.
					allout.flush() ;
				}
			}
			catch ( Throwable why )
			{
				explain( why ) ;
			}

            tell( "" ) ;
		}

		try
		{
			if ( allout != null )
			{
				allout.close() ;
			}
		}
		catch ( Exception fatal )
		{
			explain( fatal ) ;
			return ;
		}

		tell( "Done" ) ;
	}

	private static void testSnarkiver ( byte[] buffer, File input, File output, Snarkiver boojum, OutputStream allout ) throws IOException
	{
		// getEncoder repoints the Snarkiver's shared forker to input, and it is synchronized.
		Snarkiver.Encoder encoder = boojum.getEncoder( input ) ;

		long overall = encoder.getEncodedLength() ;
		InputStream in = encoder.getEncodedStream() ;
		tell( "## Composite length: " + overall ) ;
		try
        {
			// Each call builds a fresh forker aimed at output, so decoding does not touch the
			// forker used for encoding.
			OutputStream out = boojum.getDecoderStream( output ) ;
			try
			{
				while (true)
				{
					int got = in.read( buffer ) ;
					if ( got < 0 ) break ;
					out.write( buffer, 0, got ) ;

					if ( allout != null )
					{
						// allout receives exactly the bytes the decoder gets, so it ends up
						// holding every input's composite in argument order, including the partial
						// bytes of one that failed partway.
						allout.write( buffer, 0, got ) ;
					}
				}
			}
			finally
			{
				// The nested finally closes out before in, and in is still closed when
				// getDecoderStream or out.close throws.
				out.close()  ;
			}
        } finally {
            in.close() ;
        }
    }

	private static void tell ( String toTell ) { System.out.println( toTell ) ; }
	private static void explain ( Throwable why ) { why.printStackTrace( System.out ) ; }
}
