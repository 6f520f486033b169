/*
 * Encodes four pieces with one PieceEncoder, calling clear() before each case after the first, and
 * hex-dumps the encoded bytes of each. The cases add settings in turn: first the defaults, then
 * aux, then op with aux and a payload, then a critical piece.
 */
package trial;

import app.util.Dump;

import ixmeza.io.RandomRWArray;
import ixmeza.snarkive.encode.PieceEncoder;

import java.io.DataInputStream;

/**
 * Trial test of the PieceEncoder stuff.
 *
 */
public class EncTest
{
	public static void main ( String[] args )
	{
        // The first dump shows the encoding of an encoder that has had nothing set.
        PieceEncoder encoder = new PieceEncoder() ;
        tellEncoded( encoder ) ;

		encoder.clear() ;
		encoder.getHeader().setAux( 0x4747 ) ;  // "GG"
		tellEncoded( encoder ) ;

		encoder.clear() ;
        encoder.getHeader().setOp( 0x41424344 ) ; // "ABCD"
		encoder.getHeader().setAux( 0x3132 ) ;  // "12"
		encoder.setPayload( new RandomRWArray( "EncTest".getBytes() ) ) ;
		tellEncoded( encoder ) ;

		encoder.clear() ;
        encoder.getHeader().setOp( 0x466F6F6C ) ; // "Fool"
		encoder.getHeader().setAux( 0x4D45 ) ;  // "ME"
		encoder.getHeader().setCritical( true ) ;
		encoder.setPayload( new RandomRWArray( "EncTest".getBytes() ) ) ;
		tellEncoded( encoder ) ;
	}

	private static void tellEncoded ( PieceEncoder encoder )
	{
		try
		{
			// The buffer is sized from getCompositeLength, and readFully throws EOFException if
			// the stream supplies fewer bytes than that.
			byte[] buf = new byte [ (int)encoder.getCompositeLength() ] ;
			DataInputStream in = new DataInputStream( encoder.getCompositeStream() ) ;
			in.readFully( buf ) ;
			in.close() ;

			Dump.hexBlock( "PieceEncoder data:", buf ) ;
		}
		catch ( Throwable why )
		{
			explain( why ) ;
		}
	}

	private static void tell ( String toTell ) { System.out.println( toTell ) ; }
	private static void explain ( Throwable why ) { why.printStackTrace( System.out ) ; }
}
