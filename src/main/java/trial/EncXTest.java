/*
 * Composes three Snarkive piece sequences into one StreamComposer and hex-dumps the whole
 * composite after each step, with no decoding. Nothing shown clears the composer, so each dump
 * covers every piece appended so far. The third step nests a second StreamComposer holding a NAME
 * and a DATA piece, followed by a critical END piece. tellComposed reads exactly
 * getCompositeLength bytes and prints any failure instead of stopping.
 */
package trial;

import app.util.Dump;

import ixmeza.io.RandomRWArray;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.encode.PieceEncoder;
import ixmeza.snarkive.encode.StreamComposer;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.DataInputStream;

/**
 * Trial test of the Stream Composition capability.
 *
 */
public class EncXTest
{
    public static void main ( String[] args )
    {
		StreamComposer composite = new StreamComposer() ;

		// Each step appends to the same composer before its dump, so the dumps grow from one piece
		// to six.
		composeA( composite ) ;
		tellComposed( composite ) ;

		composeB( composite ) ;
		tellComposed( composite ) ;

		composeC( composite ) ;
		tellComposed( composite ) ;
    }

	private static void composeA ( StreamComposer composite )
	{
		PieceEncoder piece ;

        piece = new PieceEncoder( Pieces.OP_END ) ;
		piece.getHeader().setCritical( true ) ;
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
		piece.getHeader().setCritical( true ) ;
		composite.append( piece ) ;
	}

	private static void composeC ( StreamComposer composite )
	{
		StreamComposer secondary = new StreamComposer();
		PieceEncoder piece ;

		piece = new PieceEncoder( Pieces.OP_NAME ) ;
		piece.setPayload( new RandomRWArray( "YourName".getBytes() ) ) ;
		secondary.append( piece ) ;

		piece = new PieceEncoder( Pieces.OP_DATA ) ;
		piece.setPayload( new RandomRWArray( "EncXTest".getBytes() ) ) ;
		secondary.append( piece ) ;

		// The nested composer is appended as a single member, so its pieces appear inside the
		// outer stream at this point.
		composite.append( secondary ) ;

        piece = new PieceEncoder( Pieces.OP_END ) ;
		piece.getHeader().setCritical( true ) ;
		composite.append( piece ) ;
	}

	private static void tellComposed ( StreamComposing composite )
	{
		try
		{
			// Assumes the composite length fits in an int; readFully fails with EOFException if
			// the stream runs short.
			byte[] buf = new byte [ (int)composite.getCompositeLength() ] ;
			DataInputStream in = new DataInputStream( composite.getCompositeStream() ) ;
			in.readFully( buf ) ;
			in.close() ;

			Dump.hexBlock( "StreamComposing data:", buf ) ;
		}
		catch ( Throwable why )
		{
			explain( why ) ;
		}
	}

    private static void tell ( String toTell ) { System.out.println( toTell ) ; }
    private static void explain ( Throwable why ) { why.printStackTrace( System.out ) ; }
}
