/*
 * Takes exactly two path arguments, passes them in order to Fs.symlink, and prints the returned
 * error number; any other argument count throws an Error.
 */
package ixmeza.posixy.xtest;

import ixmeza.posixy.Fs;

public class Symlink {

    public static void main( String[] args )
    {
        if ( args.length != 2 )
            throw new Error("Invalid args");
        
        int errNo = Fs.symlink( args[0], args[1] );
        
        tell( " errno: " + errNo );
    }

    public static void tell( String text ) // local
    { System.out.println( text ); }
}
