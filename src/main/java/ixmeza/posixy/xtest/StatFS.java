/*
 * Reports file-system statistics for each given path or, with no arguments, for every name
 * Mnt.names lists. Each path goes through Mnt.nstatfs, which fills a long array of numbers and a
 * byte buffer that Mnt.statNames splits into strings. The output shows the error number, total
 * size, the three names and the decoded flag names, then each numeric field raw.
 */
package ixmeza.posixy.xtest;

import ixmeza.posixy.Mnt;
import ixmeza.posixy.Util;

public class StatFS
{

    public static void main( String[] args )
    {
        if ( args.length == 0 )
        {
        	// By default, check all the known mounts
        	int mntCount = ixmeza.posixy.Mnt.count(Mnt.MNT_WAIT);
        	tell( " mounted: " + mntCount );
        	String[] mntList = ixmeza.posixy.Mnt.names(Mnt.MNT_WAIT);
        	if ( null == mntList )
        	{
        		tell( " Mnt.names() returned null." );
        		return;
        	} else
        	{
        		for ( int ii = 0; ii < mntList.length; ++ii )
        			tell( "   path: "+mntList[ii] );
        	}
        	
        	// Reusing the mount names as arguments lets the loop below treat both modes alike; if
        	// the list is empty the loop prints nothing.
        	args = mntList; // for subsequent portion
        }
        
        for ( int ii = 0; ii < args.length; ++ii )
        {
            String sav = args[ii];
            long[] statInfo = new long[ Mnt.MNT_LEN ];
            byte[] nameInfo = new byte[ Mnt.MNT_NAMES_LEN ];
            int errNo = ixmeza.posixy.Mnt.nstatfs( sav, statInfo, nameInfo );
            String[] names = ixmeza.posixy.Mnt.statNames( nameInfo );
            
            tell("----------");
            tell( " errno: " + errNo );
            tell( "  path: "+sav );
            // Block size times block count gives the total size; for example, 4096 * 1000000 gives
            // 4096000000 bytes, which fits because both fields are long.
            tell( "  size: "+ (statInfo[Mnt.MNT_BSIZE] * statInfo[Mnt.MNT_BLOCKS]) );
            tell( "  mnt_from: "+ names[2] );
            tell( "    mnt_on: "+ names[1] );
            tell( "    fstype: "+ names[0] );
            tell( "     flags: "+ Util.toSeparatedString(" ", Mnt.flagNames( statInfo[Mnt.MNT_FLAGS] ) ) );
            item( statInfo, Mnt.MNT_TYPE, "MNT_TYPE" );
            item( statInfo, Mnt.MNT_FLAGS, "MNT_FLAGS" );
            item( statInfo, Mnt.MNT_BSIZE, "MNT_BSIZE" );
            item( statInfo, Mnt.MNT_IOSIZE, "MNT_IOSIZE" );
            item( statInfo, Mnt.MNT_BLOCKS, "MNT_BLOCKS" );
            item( statInfo, Mnt.MNT_BFREE, "MNT_BFREE" );
            item( statInfo, Mnt.MNT_BAVAIL, "MNT_BAVAIL" );
            item( statInfo, Mnt.MNT_FILES, "MNT_FILES" );
            item( statInfo, Mnt.MNT_FFREE, "MNT_FFREE" );
            item( statInfo, Mnt.MNT_OWNER, "MNT_OWNER" );
            item( statInfo, Mnt.MNT_FSID0, "MNT_FSID0" );
            item( statInfo, Mnt.MNT_FSID1, "MNT_FSID1" );
        }
    }

    public static void tell( String text ) // local
    { System.out.println( text ); }

    public static void item( long[] list, int index, String name ) // local
    {
    	// Shows a value in hex and in decimal, so 255 gives "0xff (255)"; a negative value prints
    	// in hex as its 64-bit two's complement.
    	long grabbed = list[index];
    	String repr = "0x"+ Long.toHexString(grabbed) +" ("+ grabbed +")";
    	tell( "  "+name+": "+repr );
    }
}
