package dalbetec.cmds;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Show and set System properties.
 */

public class SysProp extends Cmd
{
 protected String defaultValue;

 public String synopsis()
  { return new StringBuffer("[prop=value] [prop] ... - list System props, or set prop to value or to ").append(defaultValue).toString();
  }

/**
 * Create a SysProp Cmd with defaultValue "true".
 */
 public SysProp()
  { this( "true" );
  }

/**
 * Create a SysProp Cmd with a given defaultValue.
 */
 public SysProp( String defaultValue )
  { this.defaultValue = defaultValue;
  }


/**
 * List all System props, or assign the given ones.
 */
 public void cmd( Dalbetec context, CmdLine line ) throws Exception
  {
    if (line.empty())
     { tellPropsWith( System.getProperties(), "", context.out );
       return;
     }
    assign( context, line );
  }


/**
 * tell the names and values of props that have tellWith, sorted by name;
 */
 public static void tellPropsWith( Properties props, String tellWith, PrintWriter out )
  { TreeMap assigneds = new TreeMap();
    // propertyNames() includes defaults. The TreeMap sorts the names for output.
    Enumeration propNames = props.propertyNames();
    while (propNames.hasMoreElements())
     { String propName = propNames.nextElement().toString();
       // The filter matches anywhere in the name, not only as a prefix.
       if (propName.indexOf( tellWith ) >= 0)
        { assigneds.put( propName, props.getProperty( propName, "<unknown>" ) );
        }
     }
    for (Iterator i = assigneds.keySet().iterator(); i.hasNext(); )
     { Object name = i.next();
       out.println(new StringBuffer(" ").append(name).append(" = ").append(Cmd.visible(assigneds.get(name).toString())).toString());
     }
  }


/**
 * For each prop=value token, set the System prop, or remove it when assignable() gives null.
 */
 protected void assign( Dalbetec context, CmdLine line ) throws Exception
  {
    while (line.hasMoreTokens())
     { String[] nvp   = split( line.nextToken(), '=' );
       String   prop  = nvp[0];
       String   value = assignable( nvp );
       // "prop=" removes the System property, while a bare "prop" sets it to defaultValue.
       if (value == null)
        { System.getProperties().remove( prop );
        }
       else
        { System.setProperty( prop, value );
        }
     }
  }


/**
 * Opt to return null to remove the prop from the System properties
 *
 * @param nvp the split prop, prop= or prop=value
 */
 protected String assignable( String[] nvp )
  { if (nvp.length < 2)  return defaultValue;
    String n_value = nvp[1];
    // An empty value gives null, which assign() treats as removal.
    if (n_value.length() == 0)  return null;
    return n_value;
  }
}
