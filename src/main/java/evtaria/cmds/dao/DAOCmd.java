/*
 * Abstract base for the DAO shell commands. cmd fetches or builds a single HistorianDAO, cached
 * under "DAO" in the shell context, and hands it to each subclass's dalcmd, so all commands share
 * it. The DAO wraps the context's "DB" object, which must be set before the first command runs, or
 * every command fails with SQLException. summarize and the see overloads print summaries, fork
 * infos and differences for the listing commands.
 */
package evtaria.cmds.dao;

import dalbetec.Cmd;
import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.db.DB_DAO;
import com.tornetia.dal.facade.CatalogTender;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.SummaryTransfer;

import java.io.PrintWriter;
import java.sql.SQLException;

import evtaria.cmds.cat.Cats;

/** Parent Cmd for simple Text-UI's for the DAL DAO's.
 *  Makes a DB_DAO on demand and caches it in the context.
 *  Uses Cats for shared support methods.
 */
public abstract class DAOCmd extends Cmd {

  //----------
  // Input:
  //
  // DAO               (cached DAO)
  // DB
  // dao.testing.mode

  public static HistorianDAO getDAO( Dalbetec dalbetec )
    throws SQLException {

    HistorianDAO dao
      = (HistorianDAO)
      dalbetec.get("DAO");

    // Because the cached DAO is returned first, "DB" and "dao.testing.mode" are consulted only
    // when no DAO has been cached; changing them later has no effect until "DAO" is replaced.
    if ( dao!=null )
      return dao;

    DB db = (DB)
            dalbetec.get("DB");
    if ( db==null )
      throw new SQLException("No DB object");

    // Only the presence of this key matters; its value is never read.
    if ( dalbetec.has("dao.testing.mode") ) {
      //..build DAO for DB_DAO testing phases...

      dao = new DB_DAO( db, -1 );
    }

    else {
      dao = new DB_DAO( db );
    };

    dalbetec.set("DAO",dao);
      return dao;
  }

  protected CatalogTender catTender( Dalbetec dalbetec )
    throws SQLException {

    // A tender is built from the same DB on each call, so every command that calls this gets a
    // fresh one.
    DB db = (DB) dalbetec.get("DB");
    return Cats.catTender(dalbetec,db);
  }

  public void cmd( Dalbetec dalbetec, CmdLine cmdline )
    throws Exception {

      dalcmd( dalbetec, getDAO(dalbetec), cmdline );
  }
  //..all invocations require a DAO...

  public abstract void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception;

    protected void summarize( Dalbetec dalbetec, SummaryTransfer summary ) {

      PrintWriter out = dalbetec.out;
      see(out,summary);

      // Assumes forkDiffs has at least as many slots as forkInfos, since it is indexed with the
      // same dx.
      int top = summary.forkInfos.length;
      for ( int dx=0; dx<top; dx++ ) {

        ForkInfo info = summary.forkInfos[dx];
        if ( info!=null ) {

          // The differences are attached to the duplicate returned by dup(), and it is that
          // duplicate that gets printed.
          info = info.dup();
          info.setDifferences( summary.forkDiffs[dx] );
          see(out,dx,info);
        };

      };

    }
    
    public void see( PrintWriter out, SummaryTransfer summary ) {
      out.print( new StringBuffer()
                 .append("  ---id: ").append(summary.summaryID) 
                 .toString() );
      if ( summary.basisID!=null )
        out.print( new StringBuffer()
                   .append(", based on: ").append(summary.basisID) .toString() );
      out.println();
      out.print( new StringBuffer().append("  flags: ").append(summary.flagAttrs) .toString() );
      out.println( new StringBuffer().append("  len: ").append(summary.lengthAttr) .toString() );
    }

    public void see( PrintWriter out, int fx, ForkInfo finfo ) {
      if ( finfo!=null ) {
        out.println( new StringBuffer()
                     .append("     fork-").append(fx)
                     .append(": ").append(finfo) .toString() );
        Differences diffs = finfo.getDifferences();
        // Without an attached Differences object, only the fork's diff count is printed.
        if ( diffs==null ) {
          out.println( new StringBuffer()
                       .append("      diffs: ").append(finfo.diffCount()) .toString() );
        }
        else {
          out.println( new StringBuffer().append("      diffs: ").append(diffs) .toString() );
        }
      };
    }

    public void see( PrintWriter out, int fx, Differences diffs ) {
      if ( diffs!=null ) {
        // The fork index is printed twice, e.g. "diffs-1: 1: ...".
        out.println( new StringBuffer()
                     .append("    diffs-").append(fx).append(": ")
                     .append(fx).append(": ").append(diffs) .toString() );
      }
    }

}
