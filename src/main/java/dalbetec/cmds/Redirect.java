/*
 * Runs the rest of the command line as another command, with its output appended to a file. cmd()
 * prints usage for an empty line, rejects an empty expanded pathname, and passes the remaining
 * tokens to redirected(). redirected() swaps context.out for a writer on the file, runs the
 * command, then restores the old output.
 */
package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * 'redirect path cmd ...'
 */

public class Redirect extends Cmd
{

 public String synopsis()
  { return "pathname cmd ... - execute 'cmd ...' with redirected output";
  }

 public void cmd( Dalbetec context, CmdLine line ) throws Exception
  {
    if (line.empty())
     { context.out.println(new StringBuffer(" usage: ").append(line.text()).append(" ").append(synopsis()).toString());
       return;
     }
    String pathname = context.expand( line.nextToken(), "" ).toString();
    if (pathname == null  ||  pathname.length() == 0)
     { context.out.println( " invalid pathname expression" );
       return;
     }
    CmdLine subLine = new CmdLine( remaining( line ) );

    redirected( context, subLine, pathname );
  }


/**
 * Run a sub-command with its output appended to the given file
 * <p>
 * Throws any pertinent exceptions raised by the sub-command
 */
 private void redirected( Dalbetec context, CmdLine line, String pathname ) throws Exception
  {
    File          file    = context.asFile( pathname );
    // Passing true appends, so repeated redirects to one path add to the file.
    OutputStream  fileOut = new FileOutputStream( file, true );
    PrintWriter   wasOut  = context.out;

    context.out   = new PrintWriter( fileOut, true );
    try
     { Cmd cmd = context.cmdSafe( line.nextToken() );

       cmd.perform( context, line );
     }
    finally
     { context.out.flush();
       // This runs in finally, so a failing sub-command still restores the previous output.
       context.out = wasOut;
       fileOut.close();
     }
  }
}
