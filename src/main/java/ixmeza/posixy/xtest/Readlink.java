/*
 * Prints, for each command-line path in order, the string Fs.readlink returns for it as "path ->
 * result"; no arguments print nothing.
 */
package ixmeza.posixy.xtest;

import ixmeza.posixy.Fs;

public class Readlink
{

    public static void main( String[] args )
    {
        for ( int ii = 0; ii < args.length; ++ii )
        {
            String sav = args[ii];
            String symlinkTarget = Fs.readlink(sav);
            tell( "  item: "+sav +" -> "+ symlinkTarget );
        }
    }

    public static void tell( String text ) // local
    { System.out.println( text ); }
}
