/*
 * Records a new summary for each file argument. For each file, gather looks up or creates its
 * history and measures each fork. It digests large forks block by block, using the algorithm named
 * by the history's digest code, and assigns the history ID and a new summary ID before persist and
 * then finish. HASH_LIMIT is shared static state that main sets once and fill reads.
 */
package milara.localdal;

import com.tornetia.dal.local.LocalDAO;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.dao.HistorianDAO;
import com.tornetia.diffengine.dao.HistoryTransfer;
import com.tornetia.diffengine.dao.SummaryTransfer;
import com.tornetia.diffengine.diffs.BulkDiffsFat;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Gather {


  /**
  * 1MB hash limit.
  **/
  public static long HASH_LIMIT = 1 << 20;
  
  /**
  * Process the given File args, gathering summaries and storing them in the
  * LocalDAO.
  **/
  public static void main(String[] args)
  {
    HASH_LIMIT = Long.getLong("hashlimit", 1L << 20);
    
    try {
      LocalDAO dao = new LocalDAO();
      final boolean create = true;
      // gather catches its own failures, so a bad file is printed and the loop moves on to the
      // next argument.
      for (int i1 = 0; i1 < args.length; ++i1)
        gather(dao, create, new File(args[i1]));

    }
    catch (Throwable t0) { t0.printStackTrace(); }
  }
  
  /**
  * Gather a SummaryTransfer, and make the necessary HistoryTransfer for it.
  **/
  public static void gather(HistorianDAO dao, boolean create, File file)
  {
    if (!file.isFile()) return;

    try {
      HistoryTransfer history = dao.getHistory(Show.fileSelector(file), create);
      Show.see(history);
      // The history is printed even when it is null, and with no history nothing is gathered.
      if (history == null) return;
      
      SummaryTransfer summary = gatherFromFile(file, dao.digestName(history.digestCode));
      summary.historyID = history.historyID;
      summary.summaryID = dao.newSummaryID(history.historyID);
      
      Show.see(summary);
      
      dao.persist(summary);
      dao.finish(summary);

    }
    catch (Throwable t0) { t0.printStackTrace(); }
  }

  
  /**
  * Gather a SummaryTransfer from the given File.
  **/
  public static SummaryTransfer gatherFromFile(File file, String digestName)
  {
    SummaryTransfer summary = new SummaryTransfer();

    File[] forks = forks(file);
    // fill takes its loop count from summary.forkInfos.length and indexes forks with it, so this
    // sizing has to match the fork array.
    summary.forks(forks.length);
    
    summary.lengthAttr = fill(summary, forks, digestName);
    
    return summary;
  }

  /**
  * Find the forks of the given file.
  **/  
  public static File[] forks(File file)
  {
    File rsrc = new File(file, "rsrc");
    // A second fork is included only when the rsrc path exists and is non-empty; otherwise a
    // one-element array is returned.
    if (rsrc.exists() && rsrc.length() > 0L) return new File[]{ file, rsrc };

    return new File[]{ file };
  }
  
  /**
  * Fill in the fork infos and diffs of the summary, returning the total length.
  **/
  public static long fill(SummaryTransfer summary, File[] forks, String digestName)
  {
    long len = 0L;
    ForkInfo fdp;
    
    File file;
    int forkCount = summary.forkInfos.length;
    for (int i1 = 0; i1 < forkCount; ++i1) {
      file = forks[ i1 ];
      fdp = new ForkInfo(file.length());
      // The total adds up every fork, e.g. a 3000-byte file with a 500-byte rsrc fork gives 3500.
      len += fdp.length();
      
      if (fdp.length() > HASH_LIMIT) {
        digest(fdp, file, digestName);
      }

      summary.forkInfos[ i1 ] = fdp.dup();
      summary.forkDiffs[ i1 ] = fdp.getDifferences();
    }
    
    return len;
  }
  
  /**
  * Read the file into the message digest, and save the resulting hash.
  **/
  public static void digest(ForkInfo fdp, File file, String digestName)
  {
    MessageDigest digest;
    try {
      // An unknown algorithm name leaves the fork without digests instead of failing the gather.
      digest = MessageDigest.getInstance(digestName);
    }
    catch (NoSuchAlgorithmException x) { return; }

    InputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(file), 64*1024);
      
      Differences diffs = new BulkDiffsFat(fdp.blocks(), digest.getDigestLength());
      
      byte[] buff = new byte[ fdp.blockSize() ];
      
      final int blockCount = fdp.blocks();
      for (int i1 = 0; i1 < blockCount; ++i1) {
        int len = in.read(buff);
        // A file shorter than the block count times the block size ends up here; the IOException
        // catch then leaves the fork's differences unset.
        if (len < 0) throw new EOFException("Unexpected EOF: " + file);

        digest.update(buff, 0, len);

        // digest() resets the MessageDigest, so each entry is the hash of this read's bytes alone,
        // not a running hash.
        diffs.put(i1, digest.digest());
      }
      
      fdp.setDifferences(diffs);
      
    }
    catch (IOException iox) {}
    finally {
      try { if (in != null) in.close(); } catch (IOException iox) {}
    }
  }
  
}
