package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.util.Enumeration;

/**
 * Cmd to set/show props
 */

public class Set extends Cmd
{
 /**
  * The value stored for a bare "prop" token with no '='.
  */
 protected Object defaultValue;


 public String synopsis()
  { return new StringBuffer("[prop=value] [prop] ... - list props, or set prop to value or to ").append(defaultValue).toString();
  }

/**
 * Create an instance of Set with defaultValue Boolean.TRUE
 */
 public Set()
  { this( Boolean.TRUE );
  }

/**
 * Create an instance of Set with a given defaultValue
 */
 public Set( Object value )
  { this.defaultValue = value;
  }


 public void cmd( Dalbetec context, CmdLine line ) throws Exception
  {
    if (line.empty())
     { Enumeration keys = context.props();

       while (keys.hasMoreElements())
        { String prop = keys.nextElement().toString();
          context.out.println(new StringBuffer(" ").append(prop).append(" = ").append(context.get(prop)).toString());
        }
     }
    else
     {
       assign( context, line );
     }
  }


/**
 * For each prop=value token, assign the prop the value given by assignable().
 */
 protected void assign( Dalbetec context, CmdLine line ) throws Exception
  {
    while (line.hasMoreTokens())
     { String nvp[] = split( line.nextToken(), '=' );
       String prop  = nvp[0];
       // The value may be null, so a prop can be set to null.
       Object value = assignable( context, nvp );
       context.set( prop, value );
     }
  }


/**
 * @return the assignable given the nvp pair: the defaultValue for a bare prop,
 * null for an empty value, an expansion, a scaled number, or the value String.
 *
 * @param nvp the split prop, prop= or prop=value
 */
 protected Object assignable( Dalbetec context, String[] nvp )
  { // null is an assignable ..
    // Order of rules: bare "prop" gives defaultValue, "prop=" gives null, then expansion, then a
    // scaled number, otherwise the raw text.
    if (nvp.length < 2)
     { return defaultValue;
     }
    String n_value = nvp[1];
    if (n_value.length() == 0)
     { return null;
     }
    if (context.expandable( n_value ))
     { return context.expand( n_value, null );
     }
    try
     { return context.scaledNumber( n_value );
     }
    catch (NumberFormatException nfx)
     { return n_value;
     }
  }

}
