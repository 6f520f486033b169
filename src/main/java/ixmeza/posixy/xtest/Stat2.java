/*
 * Calls Fs.nstat on each command-line path, prints its error number, then prints the device number
 * in hex and the inode number beside the path.
 */
package ixmeza.posixy.xtest;

import ixmeza.posixy.Fs;

public class Stat2
{

    public static void main( String[] args )
    {
        for ( int ii = 0; ii < args.length; ++ii )
        {
            String sav = args[ii];
            int[] statInfo = new int[Fs.NST_LEN];
            int errNo = Fs.nstat( statInfo, sav, false );
            // The device is shown in hex and the inode in decimal, so device 16777220 prints as
            // "dev:1000004".
            String devAndInode = "[dev:" + Integer.toHexString(statInfo[Fs.NST_DEV]) + " ino:" + statInfo[Fs.NST_INO] + "]";

            tell( " errno: " + errNo );
            tell( "  item: " + devAndInode + " " + sav );
        }
    }

    public static void tell( String text ) // local
    { System.out.println( text ); }
}
