/*
 * Shell command that walks file and directory arguments and, for each regular file, builds a new
 * history summary through the DAO, persists it and, unless told to stop early, inserts it into the
 * catalog and finishes it. dalcmd reads settings from the shell context, process handles one file,
 * and prepare fills the fork infos and, in stored-hashes mode, their differences. The hash
 * threshold travels from process to prepare inside summary.lengthAttr, which prepare then
 * overwrites with the total fork length. Directory arguments are scanned one level deep, and
 * subdirectories are skipped.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.facade.CatalogTender;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.api.HistorySequence;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;

import java.io.File;
import java.security.MessageDigest;
import java.util.Random;

import evtaria.cmds.cat.Cats;

/** Shell command to use DAO's to add Histories.
 *    (operates on a history of forks...)
 */
public class DAOAdd extends DAOCmd {

  //----------
  // My states are for the command modes...

  private int cmdMode;


  public DAOAdd()  {
    this(0);
  }

  public DAOAdd( int mode )  {
    this.cmdMode = mode;
  }

  /**
   * Indexed by cmdMode in synopsis, so cmdMode must be 0, 1 or 2; mode 0 appends nothing.
   */
  private static String[] modes = {
    "",
    ", with stored hashes",
    ", as differentials" };

  public String synopsis() {
    return ("pathname [...] - add revisions for files/dirs"+
            modes[cmdMode]);
  }


  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    CatalogTender db = catTender(dalbetec);

    Random rand = (Random) dalbetec.get("random");

    // With the default of 0, every present fork qualifies for stored hashes, since any length is
    // at least 0.
    Number hashThreshold = dalbetec.getNumber( "hash.threshold", new Long(0) );
    //..minimum fork length for stored hashes

    boolean verbose = ! dalbetec.has("add.silent");
    boolean unfinished = dalbetec.has("add.unfinished");
    //..persist only, don't insert into catalog or finish

    while ( cmdline.hasMoreTokens() ) {
      File current = new File( cmdline.nextToken() );
      if ( current.isFile() ) {
        process(dalbetec,dao,current,db,hashThreshold,rand,verbose,unfinished);
      } else if ( current.isDirectory() ) {
        String[] list = current.list();
        // list() can return null for an unreadable directory; the null check then skips it without
        // a message.
        for ( int dx=0; list!=null && dx<list.length; dx++ ) {
          File item = new File(current,list[dx]);
          if ( item.isFile() ) {
            process(dalbetec,dao,item,db,hashThreshold,rand,verbose,unfinished);
          };
        };
      } else {
        dalbetec.out.println( new StringBuffer()
                           .append(" Not a file or dir: ")
                           .append(current) .toString() );
      };
    };
  }

  //--------

  protected void process( Dalbetec dalbetec, HistorianDAO dao, File file,
                          CatalogTender db, Number threshold,
                          Random rand,
                          boolean verbose, boolean unfinished )
    throws Exception {

    if ( verbose )
      dalbetec.out.println( new StringBuffer()
                         .append(" File: ").append(file) .toString() );

    // The catID taken here is kept in the sequence and read back through currentCatID() when the
    // catalog row is inserted.
    HistorySequence sequence = db.filePast(file,db.nextCatID());
    //..(save new, unattached catID for update...)

    HistoryTransfer historyTemplate = dao.getHistory(sequence,true);
    //..read catalog, carry over digest algorithm

    if ( historyTemplate==null ) {
      // A null history skips only this file; the remaining arguments are still processed.
      dalbetec.out.println( new StringBuffer()
                         .append("  .. null history: ").append(file) .toString() );
      return;
    };

    //..build a new Summary Record for this history...

    SummaryTransfer summary = new SummaryTransfer();
    summary.historyID = historyTemplate.historyID;
    summary.summaryID = dao.newSummaryID(summary.historyID);

    int digestBytes = 0; //..only set when storing hashes

    // Only mode 1 sets digestBytes, and prepare collects differences only when digestBytes is
    // above 0.
    if ( cmdMode==1 ) {
      String digestName = dao.digestName(historyTemplate.digestCode);
      // The digest length comes from the JDK; for example, SHA-1 gives 20 bytes. An unknown
      // algorithm name makes getInstance throw, which aborts the whole command.
      digestBytes = MessageDigest.getInstance(digestName).getDigestLength();
      summary.lengthAttr = threshold.longValue();
      //..save threshold in lengthAttr, then copy back...
    };

    if ( verbose )
      dalbetec.out.println( new StringBuffer()
                         .append("  .. new ID: ").append(summary.summaryID) 
                         .toString() );

    // prepare must run before persist, because it replaces the threshold in lengthAttr with the
    // summed fork lengths and fills the forks.
    prepare(file,summary,digestBytes,dao,rand);
    //..gather fork infos and differences...

    dao.persist(summary);

    // Unfinished mode leaves the persisted summary with no catalog row and without finish().
    if ( unfinished ) {
      return;
    };

    // A summary with no basis is recorded in the catalog with basis 0.
    int basisID = 0;
    if ( summary.basisID!=null ) {
      basisID
        = summary.basisID.intValue();
    };

    int catID = summary.persistID.intValue();

    // Must follow persist, because persistID is assigned there; finish() then runs last.
    db.catInsert( sequence.currentCatID(),file.getName(),0,0L,basisID,catID );

    dao.finish(summary);

  }

  /**
   * Gather ForkInfo's for a file, collecting differences as requested.
   */
  protected void prepare( File file, SummaryTransfer summary,
                          int digestBytes,
                          HistorianDAO dao, Random rand )
    throws Exception {

    // lengthAttr is read once as the threshold and then reset to serve as the length accumulator.
    long threshold = summary.lengthAttr; /* threshold passed in via lengthAttr */
    summary.lengthAttr = 0;

    // The loop bound is taken from the array that is allocated here.
    summary.forks(2);
    //..note: constant value!

    int top = summary.forkInfos.length;
    for ( int fx=0; fx<top; fx++ ) {

      ForkInfo forkInfo = Cats.forkInfo( file, fx );
      summary.forkInfos[fx] = forkInfo;
      if ( forkInfo!=null ) {

        // For example, forks of 1000 and 200 bytes give lengthAttr 1200; with threshold 500, only
        // fork 0 gets differences.
        summary.lengthAttr += forkInfo.length();

        if ( (digestBytes>0) && (forkInfo.length() >= threshold) ) {
          Differences diffs
            = dao.persistableDifferences( forkInfo.blocks(), digestBytes );

          Cats.fillDiffs( diffs, rand, fx );
          summary.forkDiffs[fx] = diffs;
        };

      };
    };

  }

}
