package ralvovan.snarkive;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;
import ixmeza.snarkive.Pieces;
import ixmeza.snarkive.decode.PiecerContext;
import ixmeza.snarkive.decode.PiecerOutputStream;
import ixmeza.snarkive.encode.ForkerComposer;
import ixmeza.snarkive.encode.StreamComposing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Wrapper class that implements "Snarkive" composition and decomposition with a convenient
 * interface.
 *
 */
public class Snarkiver
{
	private boolean isVerbose ;		// True if verbose
	private Dictionary myDict ;	// Dictionary for decomposition
	private FileForker myForker ;	// Our FileForker for compose and decompose
	private ForkerComposer myComposer ;

	/**
	 * Make a new Snarkiver.
	 */
	public Snarkiver ( String nameDisposition, String forkerFactoryPropName, String defaultForkerFactory )
	{
		// Runs before makeForker below, so a FileForker factory is in place when the first
		// FileForker is made.
		checkFactory( forkerFactoryPropName, defaultForkerFactory ) ;
		isVerbose = false ;
		myDict = makeDict( nameDisposition ) ;
		// A null target leaves the pathname unset. getEncoder points this shared forker at a file
		// on each call.
		myForker = makeForker( null ) ;
		myComposer = new ForkerComposer() ;
	}

	/**
	 * Set the verbose flag; default is false. The flag is handed to the context
	 * of each subsequent Snarkive decode.
	 */
	public void setVerbose ( boolean isVerbose ) { this.isVerbose = isVerbose ; }

	/**
	 * Ask if the verbose flag is set.
	 */
	public boolean isVerbose ( ) { return isVerbose ; }

	/**
	 * Get an Encoder via which to get a Snarkive encoding of the given File.
	 */
	synchronized public Encoder getEncoder ( File encodeableFile ) throws IOException
	{
		// myForker and myComposer are shared by every caller. The method is synchronized so that
		// setting the path and composing happen as one step.
		myForker.getPathname().setFilePath( encodeableFile ) ;
		return new Encoder( myComposer.compose( myForker ) ) ;
	}

	/**
	 * Get an OutputStream via which to pipe a Snarkive-encoded encoding of the
	 * reconstructed File.
	 */
	public OutputStream getDecoderStream ( File targetFile )
	{
		// Each decoder stream gets its own FileForker aimed at targetFile, so this method needs no
		// lock. The verbose flag is read now, so a later setVerbose does not change a stream
		// already made.
		PiecerContext context = new PiecerContext( makeForker( targetFile ), isVerbose ) ;
		PiecerOutputStream decomposer = new PiecerOutputStream( context, myDict ) ;
		return decomposer ;
	}

	/**
	 * Encapsulates the composition of one Snarkive.
	 */
	static public class Encoder
	{
		private StreamComposing enwrapped ;

		protected Encoder ( StreamComposing composite )
		{
			enwrapped = composite ;
		}

		/**
		 * Get the total length of the Snarkive composite stream.
		 */
		public long getEncodedLength ( ) { return enwrapped.getCompositeLength(); }

		/**
		 * Get an InputStream via which to read the Snarkive-composition of the
		 * original file.
		 */
		public InputStream getEncodedStream () throws IOException
		{
			return enwrapped.getCompositeStream();
		}
	}

	/**
	 * If the FileForker factory has not been set already, then set it using
	 * default value determined by system property <i>propName</i>, or the given
	 * <i>defaultFactory</i>.
	 *
	 */
	protected void checkFactory ( String propName, String defaultFactory )
	{
        // An existing factory is always kept. A null or empty propName skips the property lookup,
        // and defaultFactory is then passed on as given.
        if (FileForker.GetFactory() == null) {
			if ( propName != null && propName.length() > 0 )
			{
				defaultFactory = System.getProperty( propName, defaultFactory ) ;
			}
			FileForker.SetFactory( defaultFactory ) ;
		}
	}

	/**
	 * Make a FileForker.
	 */
	public FileForker makeForker ( File target )
	{
		FileForker forker = FileForker.MakeOne() ;
		forker.usePathname( new Pathname() ) ;

		if ( target != null )
		{
			forker.getPathname().setFilePath( target ) ;
		}

		return forker ;
	}

	/**
	 * Create the decomp Dictionary.
	 */
	protected Dictionary makeDict ( String nameDisposition )
	{
		Hashtable dict = new Hashtable() ;
		// nameDisposition is appended to "DoName" to pick a variant. classFor substitutes the base
		// Piecer when no such class exists.
		dict.put( Pieces.OP_NAME, classFor( "DoName" + nameDisposition ) ) ;
		dict.put( Pieces.OP_NEW, classFor( "DoNew" ) ) ;
		dict.put( Pieces.OP_INFO, classFor( "DoInfo" ) ) ;
		dict.put( Pieces.OP_ACCESS, classFor( "DoAccess" ) ) ;
		dict.put( Pieces.OP_NOTE, classFor( "DoComment" ) ) ;
		dict.put( Pieces.OP_CREATE, classFor( "DoCreate" ) ) ;
		dict.put( Pieces.OP_DATA, classFor( "DoFork" ) ) ;
		dict.put( Pieces.OP_END, classFor( "DoEnd" ) ) ;
		return dict ;
	}

	/**
	 * Get the class for the given piecer name. If not found, then substitute the base
	 * Piecer class, which is cached once loaded.
	 */
	static Class piecerClass ;
	/**
	 * A missing piecer never fails here. The base Piecer class takes its place and is cached on
	 * the first miss.
	 */
	protected Class classFor ( String name )
	{
		Class theClass = null ;

		try
		{
			theClass = Class.forName( "ixmeza.snarkive.decode.pieces." + name ) ;
		}
		catch ( ClassNotFoundException EX )
		{
			// Not found, so substitute the base piecer
			theClass = ( piecerClass != null ) ? piecerClass : ( piecerClass = loadClass( "ixmeza.snarkive.decode.Piecer" ) ) ;
		}

		return theClass ;
	}

	/**
	 * Load a class by name. Throw a NoClassDefFoundError if this fails.
	 */
	static Class loadClass ( String className )
	{
		try
		{
			return Class.forName( className ) ;
		}
		catch ( ClassNotFoundException EX )
		{
			// Turns the checked exception into an Error, so callers need no throws clause.
			throw new NoClassDefFoundError( EX.getMessage() ) ;
		}
	}
}
