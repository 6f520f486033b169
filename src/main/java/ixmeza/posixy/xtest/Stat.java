/*
 * Calls Fs.nstat on each command-line path and prints its error number. It then prints a line with
 * the mode string, user and group ids, link count, hex flags and path, plus the Fs.readlink target
 * for symbolic links.
 */
package ixmeza.posixy.xtest;

import ixmeza.posixy.Fs;

public class Stat
{

    public static void main( String[] args )
    {
        for ( int ii = 0; ii < args.length; ++ii )
        {
            String sav = args[ii];
            int[] statInfo = new int[Fs.NST_LEN];
            int errNo = Fs.nstat( statInfo, sav, false );
            String owner = " u" + statInfo[Fs.NST_UID] + " g" + statInfo[Fs.NST_GID];
            // Despite its name, this holds the link count and the flags; for example, 3 links and
            // flags 32 give " (3) f:0x20".
            String perms = " ("+ statInfo[Fs.NST_NLINK] +")" +" f:0x"+ Integer.toHexString(statInfo[Fs.NST_FLAGS]);
            String symlinkTarget;
            // Type 10 is a symbolic link
            if ( statInfo[Fs.NST_MODE_IFMT] == Fs.S_IFLNK )
            	symlinkTarget = " -> " + Fs.readlink(sav);
            else
            	symlinkTarget = "" ;
            
            tell( " errno: " + errNo );
            tell( "  item: "+ Fs.modeStr(statInfo) + owner + perms +
            		" "+sav + symlinkTarget );
        }
    }

    public static void tell( String text ) // local
    { System.out.println( text ); }
}
