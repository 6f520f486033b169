package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

/**
 * 'since [props]' <i>from props</i>
 * <p>
 * replace numeric props with the time elapsed since their value, or "mark" when none are given.
 * <p>
 * elapsed time is given in milliseconds
 */

public class Since extends Cmd
{

 public String synopsis()
  { return "[prop] ... - set props or \"mark\" to elapsed time (ms since value)";
  }

 public void cmd( Dalbetec context, CmdLine line ) throws Exception
  {
    // Read once, so every named prop is measured against the same instant.
    long   now = System.currentTimeMillis();

    if (line.empty())
     { line = new CmdLine("mark");
     }

    while (line.hasMoreTokens())
     { String propName = line.nextToken();
       Number value    = context.getNumber( propName, null );

       // Props with no numeric value are left unchanged. With mark=1000 and now=1500, mark becomes
       // 500.
       if (value != null)
        { value = new Long(now - value.longValue());
          context.set( propName, value );
        }
     }
  }
}
