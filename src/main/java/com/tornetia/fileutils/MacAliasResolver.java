package com.tornetia.fileutils;

import ixmeza.io.FileForker;
import ixmeza.io.FileHelper;
import ixmeza.io.NamingStrategyUnique;
import ixmeza.io.Pathname;
import ixmeza.io.RandomRW;
import ixmeza.io.RandomRWArray;
import ixmeza.io.RandomRWInputStream;
import ixmeza.macbinary.MacBinaryEncoder;
import ixmeza.macbinary.MacBinaryPiecer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resolves Mac OS aliases into absolute pathnames, and creates the inverse,
 * given an absolute pathname.
 */
public class MacAliasResolver
{
// Fields ------------------------------------------------------------------------------------------------------------------

private static final File JAVA_TMP = new File ( System.getProperty( "java.io.tmpdir" ) );
private static int n_;
private final String myPrefix;

private File myTemps; // temp-file dir
private byte[] myBuf;
private FileHelper myHelper;
private MacBinaryEncoder myEncoder;

// Methods -----------------------------------------------------------------------------------------------------------------

private static synchronized String prefix()
{
  return ( ".rsn" + ++n_ );
}

/**
 * Creates a resolver with the particular forker strategy.
 */
public MacAliasResolver(  FileForker forker  )
{
//-- Set up the helper
myHelper = new FileHelper(  forker  );
try  {
  myHelper.setPath(  JAVA_TMP  );
  alias();  // test the support
}
catch (  IOException cause  )  {
  IllegalArgumentException illegal = new IllegalArgumentException(  cause.getMessage()  );
  illegal.initCause(  cause  );
  throw illegal;
}

myPrefix = prefix();
myTemps = JAVA_TMP;
myBuf = new byte[ 8192 ];
myHelper.useStrategy(  new NamingStrategyUnique()  );
myEncoder = new MacBinaryEncoder();
myEncoder.setFormat(  3  );
} // MacAliasResolver

/**
 * Designates the directory to use to create temporary-files. It must exist
 * at the time of this call, and must be a directory.
 * @throws IllegalArgumentException if the file is not a directory.
 */
public synchronized void setTempDir(  File tempDir  )
{
//-- Verify directory
if (  !(  tempDir.isDirectory()  )  )  throw new IllegalArgumentException(  "Not a directory: " + tempDir  );
//-- Set dir
myTemps = tempDir;
} // setTempDir

/**
 * Like {@link #createBlob(String)} but catches {@code IOException} and returns null.
 */
public byte[] easyCreateBlob(String pathname)
{
try  {
  return (  createBlob(  pathname  )  );
}
catch (  IOException ignored  )  {
  return (  null  );
}
} // easyCreateBlob

/**
 * Like {@link #resolveBlob(byte[])} but catches {@code IOException} and returns null.
 */
public String easyResolveBlob(  byte[] blob  )
{
try  {
  return (  resolveBlob(  blob  )  );
}
catch (  IOException ignored  )  {
  return (  null  );
}
} // easyResolveBlob

/**
 * Creates a blob that resolves the pathname given. The pathname must be absolute.
 * The actual file existence check and canonicalization are done by the operating
 * system in the {@code FileForker} code.
 * @throws IOException if the creation failed for any reason.
 */
public synchronized byte[] createBlob(  String pathname  )
throws IOException
{
//-- Set the path
File target = new File (  pathname  );
if (  !(  target.isAbsolute()  )  )  throw new IOException(  "Must be absolute pathname: " + pathname  );
myHelper.setPath(  target  );

FileForker.Alias alias = alias();  // we know this is supported
composeUnique();  // also know this can succeed

try  {
  //-- Create the alias-file
  boolean wanted = false;
  boolean created = myHelper.getForker().createAliasFile(  alias, wanted  );
  if (  created  )  throw new IOException(  "Can't create alias-file: " + myHelper.getForker()  );

  //-- Encode the alias-file's forks
  myEncoder.setForkerPieces(  myHelper.getForker()  );

  //-- Write encoded form into byte[]
  ByteArrayOutputStream out = new ByteArrayOutputStream(  (  int  )(  myEncoder.getEncodedLength()  )  );
  FileHelper.writeAllThenClose(  myEncoder.getEncodedStream(), out, myBuf  );
  return (  out.toByteArray()  );
  }
finally  {
  myHelper.getForker().delete();  // don't want the alias-file, use the MacBinary instead
  }
} // createBlob

/**
 * Resolves a MacBinary III "blob" into an absolute pathname. If the
 * blob is null or empty, or resolves to the temporary alias-file itself, null
 * is returned. An {@code IOException} is raised if the data isn't in
 * MacBinary III form. The real canonicalization and resolution are
 * done by the operating system in the {@code FileForker} code.
 */
public synchronized String resolveBlob(  byte[] blob  )
throws IOException
{
//-- Verify the blob
if (  blob == null || blob.length == 0  )  return ( null );  // bail out, not much else to do

//-- Decode the blob to get a real Forker to work with
boolean strictness = false;
RandomRWArray data = new RandomRWArray(  blob  );
MacBinaryPiecer decoder = new MacBinaryPiecer(  data, strictness  );

//-- Get the format, and make sure it's correct
int format = decoder.getHeader().checkFormat(  strictness  );
if (  format != 3  )  throw new IOException(  "Invalid: blob format is: " + format + ", should be: 3"  );

composeUnique();  // get a temp-file just for being the alias-file

try  {
  //-- Write the data forks and set the file-info
  refork(  decoder, false  );
  refork(  decoder, true  );
  myHelper.getForker().setFileInfo(  decoder.getFileInfo()  );

  //-- Resolve the alias-file chain
  Pathname resolved = myHelper.getForker().makeResolved();

  //-- If it resolved to itself, return null
  if (  resolved.equals(  myHelper.getPathname()  )  )  return ( null );

  //-- Return the absolute pathname
  return (  resolved.getPath()  );
  }
finally  {
  myHelper.getForker().delete();
  }
} // resolveBlob

// Helpers -----------------------------------------------------------------------------------------------------------------

/**
 * Create an alias object, and verify capability.
 * @throws IOException if the alias operation isn't supported.
 */
private FileForker.Alias alias()
throws IOException
{
FileForker.Alias alias = myHelper.getForker().makeAlias();
if (  alias == null || !( alias.isCapable(  1  )  )  )
  throw new IOException(  "FileForker doesn't support alias-files: " + myHelper.getForker().getClass()  );
return (  alias  );
} // alias

private void composeUnique()
throws IOException
{
//-- Compose a file that doesn't yet exist
myHelper.setPath(  myTemps  );
myHelper.compose(  false, myPrefix, ".tmp", 25  );
} // composeUnique

private void refork(  MacBinaryPiecer decoder, boolean resFork  )
throws IOException
{
RandomRW reading = decoder.getForkPiece(  resFork  );
reading.seek(  0  );
InputStream in = new RandomRWInputStream(  reading  );
OutputStream out = myHelper.getForker().makeForkOutputStream(  resFork, false  );
FileHelper.writeAllThenClose(  in, out, myBuf  );
} // refork

} // MacAliasResolver
