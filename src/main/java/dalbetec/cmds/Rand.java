/*
 * Registers a java.util.Random in the context under "random". With no argument it is a plain
 * Random; an argument starting with "?" gives the default SecureRandom; otherwise the named
 * SecureRandom algorithm is used, falling back to the default with a printed note when that name
 * is unknown.
 */
package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * 'random [algorithm]'
 */

public class Rand extends Cmd
{

 public String synopsis()
  { return "[secureAlgName] - add a Random generator named \"random\", of optional algorithm";
  }

 public void cmd( Dalbetec context, CmdLine line ) throws Exception
  {
    Random random;

    if (line.empty())
     { random = new Random();

     }
    else
     { String algName = line.nextToken();
       // A leading "?" skips the algorithm lookup and takes the platform's default SecureRandom.
       if (algName.startsWith("?"))
        { random = new SecureRandom();
        }
       else
        { try
           { random = SecureRandom.getInstance( algName );
           }
          catch (NoSuchAlgorithmException nsaex)
           { context.out.println(new StringBuffer(" .. ").append(nsaex.getMessage()).toString());
             context.out.println(" .. Using default SecureRandom.");
             random = new SecureRandom();
           }
        }
     }
    // get seeded with this:
    random.nextBytes( new byte[32] );
    context.set( "random", random );
  }
}
