/*
 * Reads each file named on the command line through a FileForker, composes it into a Snarkive
 * composite stream with ForkerComposer, then pipes that stream into a PiecerOutputStream whose
 * context writes through a second forker under "xout". One forker, composer, decomposer and buffer
 * are shared by every file. For each file, main repoints the forker's pathname, and testComposing
 * resets the decomposer, streams the whole composite into it, and closes it. Errors in one file
 * are printed and the loop moves on, but a decoder class that fails to load in makeDict ends main
 * before any file is read.
 */
package trial;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;
import ixmeza.snarkive.PieceHeader;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.decode.PiecerContext;
import ixmeza.snarkive.decode.PiecerOutputStream;
import ixmeza.snarkive.encode.ForkerComposer;
import ixmeza.snarkive.encode.StreamComposing;
import ixmeza.util.MacPlatform;

import java.io.File;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Trial test of the Snarkive Decode capability.
 *
 */
public class ComposeTest
{
    public static void main ( String[] args )
    {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case; an
        // absent property gives false.
        boolean isVerbose = Boolean.getBoolean( "trial.snarkive.verbose" ) ;

		// The factory has to be set before the MakeOne calls below, which build their forkers from
		// it.
		FileForker.SetFactory( MacPlatform.selectFactoryName( "trial.snarkive.forker" ) ) ;

        // 2^20 = 1 MByte, 2^15 = 32 kB
        int len = Integer.getInteger( "trial.snarkive.hop", 32768 ).intValue() ;
        // This one buffer is reused for every file, and its length caps how many bytes each read
        // hands to the decomposer; the default is 32768 when the property is absent or not a
        // number.
        byte[] buffer = new byte[len] ;

		FileForker forker = FileForker.MakeOne() ;
		forker.usePathname( new Pathname() ) ;

		ForkerComposer composer = new ForkerComposer() ;

		FileForker deforker = FileForker.MakeOne() ;
		// Every input decodes against this same target, the child "?" of directory "xout"; unlike
		// forker, this pathname is never repointed.
		deforker.usePathname( new Pathname( new File("xout", "?" )) ) ;

		PiecerContext context = new PiecerContext( deforker, isVerbose ) ;
		PiecerOutputStream decomposer = new PiecerOutputStream( context, makeDict() ) ;

        // Dividing by 1048576 (2^20) reports whole megabytes, truncated toward zero.
        tell( "SIZE_TOO_BIG = " + (PieceHeader.SIZE_TOO_BIG / 1048576L) + " MB" ) ;
        tell( "Buffer: " + len ) ;
        tell( "" ) ;
		for ( int i = 0 ; i < args.length ; i++ ) {
            File item = new File( args[ i ] ) ;
			// Repointing the shared forker's pathname is what selects the file that compose reads,
			// so it must happen before testComposing.
			forker.getPathname().setFilePath( item ) ;
            tell( "## File: " + forker ) ;
			testComposing( buffer, forker, composer, decomposer ) ;
            tell( "" ) ;
		}
        tell( "Done" ) ;
	}

	private static void testComposing ( byte[] buffer, FileForker forker, ForkerComposer composer, PiecerOutputStream decomposer )
	{
		try
		{
			StreamComposing composite = composer.compose( forker ) ;
			tell( "## Composite length: " + composite.getCompositeLength() ) ;

			InputStream in = composite.getCompositeStream() ;
			try {

			// The decomposer is shared across files, so it is reset before each composite and
			// closed after it.
			decomposer.reset() ;
			// Only got bytes are written because the last read may fill just part of the buffer; a
			// 40000-byte composite with a 32768 buffer gives writes of 32768 and 7232, then read
			// returns -1.
			while ( true ) {
				int got = in.read( buffer ) ;
				if ( got < 0 ) break ;
				decomposer.write( buffer, 0, got ) ;
			}
			// Closing inside the try lets the finally still close the input stream when the
			// decomposer's close throws.
			decomposer.close() ;
			} finally {
			in.close() ;
			}
		}
		catch ( Throwable why )
		{
			// Catching Throwable means even errors raised while decoding are printed here, and
			// main goes on to the next file.
			explain( why ) ;
		}
	}

	/**
	 * These static fields cache each loaded class, so a repeated makeDict call would not load a
	 * class again.
	 */
	static Class doNameUniqueClass ;
	static Class doInfoClass ;
	static Class doAccessClass ;
	static Class doCommentClass ;
	static Class doCreateClass ;
	static Class doForkClass ;
	static Class doEndClass ;
	static Class doNothingClass ;
	/**
	 * Maps each piece op code to the decoder class that handles it, with OP_INVALID going to
	 * DoNothing; a class that cannot be found throws NoClassDefFoundError instead of falling back
	 * to another class.
	 */
	private static Dictionary makeDict ( )
	{
		Hashtable dict = new Hashtable() ;
		dict.put( Pieces.OP_NAME, ( doNameUniqueClass != null ) ? doNameUniqueClass : ( doNameUniqueClass = loadClass( "ixmeza.snarkive.decode.pieces.DoNameUnique" ) ) ) ;
        dict.put( Pieces.OP_INFO, ( doInfoClass != null ) ? doInfoClass : ( doInfoClass = loadClass( "ixmeza.snarkive.decode.pieces.DoInfo" ) ) ) ;
        dict.put( Pieces.OP_ACCESS, ( doAccessClass != null ) ? doAccessClass : ( doAccessClass = loadClass( "ixmeza.snarkive.decode.pieces.DoAccess" ) ) ) ;
        dict.put( Pieces.OP_NOTE, ( doCommentClass != null ) ? doCommentClass : ( doCommentClass = loadClass( "ixmeza.snarkive.decode.pieces.DoComment" ) ) ) ;
        dict.put( Pieces.OP_CREATE, ( doCreateClass != null ) ? doCreateClass : ( doCreateClass = loadClass( "ixmeza.snarkive.decode.pieces.DoCreate" ) ) ) ;
		dict.put( Pieces.OP_DATA, ( doForkClass != null ) ? doForkClass : ( doForkClass = loadClass( "ixmeza.snarkive.decode.pieces.DoFork" ) ) ) ;
        dict.put( Pieces.OP_END, ( doEndClass != null ) ? doEndClass : ( doEndClass = loadClass( "ixmeza.snarkive.decode.pieces.DoEnd" ) ) ) ;
        dict.put( Pieces.OP_INVALID, ( doNothingClass != null ) ? doNothingClass : ( doNothingClass = loadClass( "ixmeza.snarkive.decode.pieces.DoNothing" ) ) ) ;
		return dict ;
	}

    private static void tell ( String toTell ) { System.out.println( toTell ) ; }
    private static void explain ( Throwable why ) { why.printStackTrace( System.out ) ; }

	/**
	 * Load a class by name. Throw a NoClassDefFoundError if this fails.
	 */
	static Class loadClass ( String className )
	{
		try {
			return Class.forName( className ) ;
		} catch ( ClassNotFoundException EX ) {
			// Rethrowing as an error lets loadClass sit inside the expressions in makeDict without
			// a checked exception to handle.
			throw new NoClassDefFoundError( EX.getMessage() ) ;
		}
	}
}
