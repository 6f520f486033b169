package ixmeza.posixy.xtest;

import ixmeza.posixy.Fs;

public class Stat
{

    public static void main( String[] args )
    {
        for ( int ii = 0; ii < args.length; ++ii )
        {
            String sav = args[ii];
            // A fresh nine-slot array per item keeps values from an earlier item from carrying
            // over.
            int[] statInfo = new int[9];
            int errNo = Fs.nstat( statInfo, sav, false );
            String owner = " u" + statInfo[2] + " g" + statInfo[3];
            // Slot 4 prints in decimal and slot 5 in hex.
            String perms = " ("+ statInfo[4] +")" +" f:0x"+ Integer.toHexString(statInfo[5]);
            String symlinkTarget;
            // Type 10 is a symbolic link
            if ( statInfo[0] == 10 )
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
