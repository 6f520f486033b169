/*
 * Reuses one PieceHeader through five cases, starting each new one from clear(), and for each
 * dumps the header's bytes and then runs check(). A failed check only prints the exception's
 * message, so every case runs. The last case repeats the fourth with only the critical flag
 * cleared, so those two dumps differ only in what that flag changes.
 */
package trial;

import app.util.Dump;

import ixmeza.snarkive.PieceHeader;
import ixmeza.snarkive.SnarkiveFormatException;

/**
 * Trial test of the PieceHeader stuff.
 *
 */
public class HeadTest
{
	public static void main ( String[] args )
	{
		PieceHeader header = new PieceHeader() ;
		tellAbout( header ) ;

		header.clear() ;
		header.setAux( 0x4747 ) ;	// "GG"
		header.setValid() ;
		tellAbout( header ) ;

		header.clear() ;
		header.setOp( 0x41424344 ) ; // "ABCD"
		header.setAux( 0x3132 ) ;	// "12"
		header.setValid() ;
		tellAbout( header ) ;

		header.clear() ;
		header.setOp( 0x466F6F6C ) ; // "Fool"
		header.setAux( 0x4D45 ) ;	// "ME"
		header.setFlags( 3 ) ;
		header.setCritical( true ) ;
		// Long.MAX_VALUE is the largest size that can be passed in.
		header.setSize( Long.MAX_VALUE ) ;
		header.setValid() ;
		tellAbout( header ) ;

		header.setCritical( false ) ;
		header.setValid() ;
		tellAbout( header ) ;
	}

	private static void tellAbout ( PieceHeader header )
	{
		Dump.hexBlock( "PieceHeader:", header.getBytes() ) ;
		try
		{
			// check() runs after the dump, so the bytes are shown even for a header it rejects.
			header.check() ;
		}
		catch ( SnarkiveFormatException why )
		{
			tell( "## " + why.getMessage() ) ;
		}
	}

	private static void tell ( String toTell ) { System.out.println( toTell ) ; }
    private static void explain ( Throwable why ) { why.printStackTrace( System.out ) ; }
}
