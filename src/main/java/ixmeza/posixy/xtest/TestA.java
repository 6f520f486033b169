/*
 * Prints the process, group and user ids from Proc, Gid and Uid, then exercises RLim. It calls
 * getrlimit with arrays of several lengths including null, lists every resource numbered from 0
 * upward, and does a setrlimit round on two resources. Results and error numbers go to standard
 * output only, and nothing is checked.
 */
package ixmeza.posixy.xtest;

import ixmeza.posixy.Gid;
import ixmeza.posixy.Proc;
import ixmeza.posixy.RLim;
import ixmeza.posixy.Uid;

public class TestA {

    public static void main( String[] args )
    {
        tell( " pid: " + Proc.getpid() );
        tell( " ppid: " + Proc.getppid() );
        tell( " pgid(0): " + Proc.getpgid(0) );
        tell( " pgid(me+1): " + Proc.getpgid( Proc.getpid()+1 ) );
        tell( " pgid(1): " + Proc.getpgid(1) );
        tell( "" );
        tell( " gid: " + Gid.getgid() );
        tell( " egid: " + Gid.getegid() );
        tell( " uid: " + Uid.getuid() );
        tell( " euid: " + Uid.geteuid() );
        tell( " issetugid: " + Uid.issetugid() );
        tell( "" );
        testRLimit( -1 );
        testRLimit( 0 );
        testRLimit( 1 );
        testRLimit( 2 );
        testRLimit( 3 );

        tell( "" );
        tellAllRLimits();

        tell( "" );
        testSetRLim( RLim.NPROC );
        testSetRLim( RLim.NOFILE );
    }

    /**
     * lenRes -1 passes null and 0 to 3 pass arrays of that length, showing how getrlimit handles a
     * missing or short buffer; the printed array is its identity string, not its contents.
     */
    private static void testRLimit( int lenRes )
    {
        final long[] ioResLims =
            (lenRes >= 0)
            ? new long[lenRes]
            : null ;

        int errNo = RLim.getrlimit( RLim.NPROC, ioResLims );
        tell( " getrlimit["+ lenRes +"]: "+ errNo + " "+ ioResLims );

        // Verify values
        tell_rlimit( ioResLims );
    }

    private static void tell_rlimit( long[] ioResLims ) // local
    {
        // A null array prints nothing at all, while an empty array still prints a blank line.
        if ( null != ioResLims )
        {
            if ( ioResLims.length > 0 )
                for ( int ii = 0; ii < ioResLims.length; ++ii )
                {
                    System.out.print( " "+ ioResLims[ii] );
                }
            System.out.println();
        }//if
    }

    private static void tellAllRLimits()
    {
        final long[] ioResLims = new long[RLim.LEN];
        // Stops at the first resource number whose getrlimit returns nonzero, so it lists only
        // resources numbered contiguously from 0.
        for ( int rr = 0; 0 == RLim.getrlimit( rr, ioResLims ); ++rr )
        {
            System.out.print( " limit "+ RLim.resourceName(rr) + ": " );
            // Verify values
            tell_rlimit( ioResLims );
        }//for
    }

    private static void testSetRLim( int resource )
    {
        final long[] ioResLims = new long[RLim.LEN];

        // Set the current limit midway between current and max, or halve it when both are equal
        int errNo = RLim.getrlimit( resource, ioResLims );
        tell( " getrlimit("+ RLim.resourceName(resource) + "): "+ errNo );
        tell_rlimit( ioResLims );
        if ( 0 == errNo )
        {
            // For a current limit of 256 and a max of 1024, mid is 256 + 384 = 640; when both are
            // 1024, mid becomes 512.
            long mid = ioResLims[0] + (ioResLims[1] - ioResLims[0]) / 2L;
            if ( ioResLims[0] == ioResLims[1] )
                mid = ioResLims[0] / 2L;
            ioResLims[0] = mid;
            errNo = RLim.setrlimit( resource, ioResLims );
            tell( " setrlimit("+ RLim.resourceName(resource) + "): "+ errNo );
            tell_rlimit( ioResLims );
        }// if
        tell( "" );
    }

    public static void tell( String text ) // local
    { System.out.println( text ); }
}
