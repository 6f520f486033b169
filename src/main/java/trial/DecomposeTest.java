/*
 * Builds three hand-made Snarkive composites and decodes each through a PiecerOutputStream that is
 * fed hop bytes per write, so pieces arrive split at arbitrary points. A single StreamComposer is
 * reused and nothing shown clears it, so each compose step appends after the pieces already there
 * and each recompose decodes everything added so far. The decode dictionary holds only an
 * OP_INVALID entry, so how the other op codes are handled rests with PiecerOutputStream. The
 * decoder's context forker points at the path given as the first argument.
 */
package trial;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;
import ixmeza.io.RandomRWArray;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.decode.PiecerContext;
import ixmeza.snarkive.decode.PiecerOutputStream;
import ixmeza.snarkive.encode.PieceEncoder;
import ixmeza.snarkive.encode.StreamComposer;
import ixmeza.snarkive.encode.StreamComposing;
import ixmeza.util.MacPlatform;

import java.io.DataInputStream;
import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Trial test of the Snarkive Decode capability.
 *
 */
public class DecomposeTest
{
    public static void main ( String[] args )
    {
        // Number of bytes handed to the decomposer per write
        int hop = Integer.getInteger( "trial.snarkive.hop", 3 ).intValue() ;
		// Zero or a negative hop would stop the loop in recompose from advancing, so either is
		// raised to 1; for example -5 becomes one byte per write.
		if ( hop <= 0 ) hop = 1 ;

        boolean isVerbose = Boolean.getBoolean( "trial.snarkive.verbose" ) ;

		String path = "." ;
		// The first argument, or "." when there is none, is the path the decode context's forker
		// works on.
		if ( args.length > 0 ) path = args[ 0 ] ;

		FileForker.SetFactory( MacPlatform.selectFactoryName( "trial.snarkive.forker" ) ) ;

		FileForker forker = FileForker.MakeOne() ;
		forker.usePathname( new Pathname() ) ;
		forker.getPathname().setFilePath( new File( path ) ) ;

		// This composer accumulates the pieces of all three rounds.
		StreamComposer composite = new StreamComposer() ;

		PiecerContext context = new PiecerContext( forker, isVerbose ) ;
		PiecerOutputStream decomposer = new PiecerOutputStream( context, makeDict() ) ;

        tell( "## Hop: " + hop ) ;

		composeA( composite ) ;
		recompose( composite, decomposer, hop ) ;

		composeB( composite ) ;
		recompose( composite, decomposer, hop ) ;

		composeC( composite ) ;
		recompose( composite, decomposer, hop ) ;

		tell( "Done" ) ;
    }

	static Class doChecksumClass ;
	private static Dictionary makeDict ( )
	{
		Hashtable dict = new Hashtable() ;
        // OP_INVALID is the only op code mapped, here to DoChecksum, which is loaded once and
        // cached in the static field.
        dict.put( Pieces.OP_INVALID, ( doChecksumClass != null ) ? doChecksumClass : ( doChecksumClass = loadClass( "ixmeza.snarkive.decode.pieces.DoChecksum" ) ) ) ;
		return dict ;
	}

	private static void composeA ( StreamComposer composite )
	{
		PieceEncoder piece ;

        piece = new PieceEncoder( Pieces.OP_END ) ;
		// A critical END piece carrying a one-byte payload.
		piece.getHeader().setCritical( true ) ;
		piece.setPayload( new RandomRWArray( "X".getBytes() ) ) ;
		composite.append( piece ) ;
	}

	private static void composeB ( StreamComposer composite )
	{
		PieceEncoder piece ;

		piece = new PieceEncoder( Pieces.OP_NAME ) ;
		piece.setPayload( new RandomRWArray( "YourName".getBytes() ) ) ;
		composite.append( piece ) ;

		piece = new PieceEncoder( Pieces.OP_DATA ) ;
		piece.setPayload( new RandomRWArray( "EncXTest".getBytes() ) ) ;
		composite.append( piece ) ;

        piece = new PieceEncoder( Pieces.OP_END ) ;
		// The END piece that closes this round is marked critical and carries no payload.
		piece.getHeader().setCritical( true ) ;
		composite.append( piece ) ;
	}

	private static void composeC ( StreamComposer composite )
	{
		StreamComposer secondary = new StreamComposer() ;
		PieceEncoder piece ;

		piece = new PieceEncoder( Pieces.OP_NAME ) ;
		piece.setPayload( new RandomRWArray( "YourName".getBytes() ) ) ;
		secondary.append( piece ) ;

		piece = new PieceEncoder( Pieces.OP_DATA ) ;
		// This DATA piece inside the nested composer is critical and carries aux value 1.
		piece.getHeader().setCritical( true ) ;
		piece.getHeader().setAux( 1 ) ;
		piece.setPayload( new RandomRWArray( "EncXTest".getBytes() ) ) ;
		secondary.append( piece ) ;

		// The secondary composer is appended as one unit, so its two pieces are nested inside the
		// outer composite ahead of the CREATE and END pieces.
		composite.append( secondary ) ;

        piece = new PieceEncoder( Pieces.OP_CREATE ) ;
        piece.getHeader().setCritical( true ) ;
        composite.append( piece ) ;

        piece = new PieceEncoder( Pieces.OP_END ) ;
		piece.getHeader().setCritical( true ) ;
		composite.append( piece ) ;
	}

	private static void recompose ( StreamComposing composite, PiecerOutputStream decomposer, int hop )
	{
		try
		{
			// Assumes the composite length fits in an int, because the whole stream is read into
			// one array.
			int len = (int)composite.getCompositeLength() ;
			tell( "## Composite length: " + len ) ;

			byte[] buf = new byte [ len ] ;

			DataInputStream in = new DataInputStream( composite.getCompositeStream() ) ;
			// readFully throws EOFException if the stream ends before buf is full.
			in.readFully( buf ) ;
			in.close() ;

			decomposer.reset() ;
			for ( int i = 0 ; i < buf.length ; i += hop )
			{
				// The last write is cut to the bytes that remain; with a length of 20 and a hop of
				// 3, writes start at 0, 3, ... 18, and the one at 18 sends 2 bytes. hop is a
				// parameter, so this change does not reach main's value.
				if ( i + hop >= buf.length ) hop = buf.length - i ;
				decomposer.write( buf, i, hop ) ;
			}
			// close comes after the final partial write, so the decoder sees the complete stream
			// before it is closed.
			decomposer.close() ;

			tell( "" ) ;
		}
		catch ( Throwable why )
		{
			explain( why ) ;
		}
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
			throw new NoClassDefFoundError( EX.getMessage() ) ;
		}
	}
}
