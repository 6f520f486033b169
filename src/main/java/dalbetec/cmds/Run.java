package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 'run [\\[_]] [-$] cmd ...'
 * <p>
 * run a process
 * <p>
 * a '\\_' arg sets the escaped BLank to '_'; defaults to ' '; replace with ' '.
 * A '-$' arg stops expansion.
 */

public class Run extends Cmd
{

 public String synopsis()
  { return "[\\_] [-$] cmdname ... - run a process: \\_ escapes blanks, -$ suppresses expansion";
  }

 public void cmd( Dalbetec context, CmdLine line ) throws Exception
  {
    Vector  cmdvec   = new Vector();
    char    BL       = ' ';
    char    blescape = BL;
    boolean expand   = true;

    while (line.hasMoreTokens())
     { String token = line.nextToken();

       // A token starting with a backslash sets the blank escape. A bare "\\" resets it to a
       // space, which makes the later replace change nothing.
       if (token.startsWith("\\"))
        { blescape = token.length() > 1  ?  token.charAt( 1 )  :  BL;
          // replace w/(unescaped)BLank ' ' later
        }
       else
       if (token.equals("-$"))
        { expand = false;
        }
       else
        { if (expand) token = context.expand( token );
          // The replace runs after expansion, so escape characters that expansion produces also
          // become blanks; with "\\_", "a_b" becomes the single argument "a b".
          token = token.replace( blescape, BL );
          cmdvec.addElement( token );
        }
     }
    if (cmdvec.size() > 0)
     { String[] cmdarray = new String[ cmdvec.size() ];

       cmdvec.toArray( cmdarray );
       int status = exec( context, cmdarray );
       // "status" is set before any failure is thrown, so it can still be read after a failed run.
       context.set( "status", new Integer(status) );
       // A nonzero status throws only when a "run.error" prop exists.
       if (context.has("run.error")  &&  status != 0)
        { throw new Exception(new StringBuffer("Failed: ").append(cmdarray[0]).toString());
        }
     }
  }


/**
 * Execute the command and its arguments
 * <p>
 * Throws any relevant exceptions raised by the command, or returns its exit status.
 */
 private int exec( Dalbetec context, String[] cmdarray ) throws IOException, InterruptedException
  { int status = -1;
    Process process = Runtime.getRuntime().exec( cmdarray );

    try
     { process.getOutputStream().close();  // ensure EOF

       // Stderr is collected while stdout is copied, and written after it, so the two streams
       // appear one after the other rather than interleaved.
       final Reader errReader = utf8Reader(process.getErrorStream());
       final StringWriter errBuf = new StringWriter();
       final IOException[] errFail = new IOException[1];
       Thread errThread = new Thread()
        { public void run()
           { try { PrintWriter errOut = new PrintWriter( errBuf ); readAll( errReader, errOut ); errOut.flush(); }
             catch (IOException e) { errFail[0] = e; }
           }
        };
       errThread.start();
       readAll( utf8Reader(process.getInputStream()), context.out );
       errThread.join();
       if (errFail[0] != null) throw errFail[0];
       context.out.write( errBuf.toString() );
       status = process.waitFor();
     }
    finally
     {  process.destroy();    // CAVEAT: a timer should destroy, if reading/waiting takes too long
     }
    return status;
  }

/**
 * Read all [UTF 8] from the reader and write it to the writer
 */
 private void readAll( Reader reader, PrintWriter out ) throws IOException
  { char[] cbuf = new char[512];
    for (;;)
     { int got = reader.read( cbuf );
       // read() gives -1 only at end of stream.
       if (got < 0) break;
       out.write( cbuf, 0, got );
     }
  }


 private Reader utf8Reader( InputStream in ) throws UnsupportedEncodingException
  {
    return new InputStreamReader( in, "UTF8" );
  }
}
