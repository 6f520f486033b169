/*
 * Command that adds a catalog record for each existing file named on the line. For each file it
 * builds fork info for the data fork (0) and for an rsrc entry (1), and when withDiffInfo is set
 * it fills each fork with fat bulk differences. persist then attaches each fork to a CatRev, adds
 * up the lengths and pages the bulk hashes into the database. After that the revision is stored
 * and the catalog row is inserted with the returned diff ID.
 */
package evtaria.cmds.cat;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.CatForkInfo;
import com.tornetia.dal.facade.CatRev;
import com.tornetia.dal.facade.CatalogTender;
import com.tornetia.dal.facade.CatsPaw;
import com.tornetia.dal.facade.DiffFacade;
import com.tornetia.dal.facade.HashPager;
import com.tornetia.diffengine.api.Differences;
import com.tornetia.diffengine.api.ForkInfo;
import com.tornetia.diffengine.diffs.BulkDiffs;
import com.tornetia.diffengine.diffs.BulkDiffsFat;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Random;

import evtaria.cmds.sql.SQLCmd;

public class CFile extends SQLCmd {

    /**
     * When false, forkInfo attaches no Differences to the fork infos.
     */
    private boolean withDiffInfo;
    
    public CFile() { this(true); }
    public CFile(boolean withDiffInfo) { this.withDiffInfo = withDiffInfo; }

    public String synopsis() {
        final String withInfo = (withDiffInfo ? ", DiffInfo, & ForkHashes" : "");
        return "pathname [...] - add Catalog" + withInfo + " records for files";
    }

    public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
        final CatalogTender catTender = Cats.catTender(context, db);
        final DiffFacade diffs = SQLCmd.diffFacade(context, db);
        // May be null if no generator has been stored under "random"; fillDiffs then writes only
        // slot 0.
        final Random rand = (Random) context.get("random");
        
        while (line.hasMoreTokens()) {
            final File target = new File(line.nextToken());
            // Directories and missing paths are reported and skipped, so one bad name does not
            // stop the others.
            if (! target.isFile()) {
                context.out.println(" Not a file: " + target);
                continue;
            }
            final ForkInfo dataInfo = forkInfo(rand, target, 0);
            final ForkInfo rsrcInfo = forkInfo(rand, target, 1);
            
            final CatsPaw paw = catTender.catsPaw(target);
            // Starts the revision at zero length; persist adds each present fork's length to
            // lengthAttr.
            CatRev rev = new CatRev(paw.catID(), 0L, null);
            rev.digestID = 1;
            rev.lengthAttr = 0L;
            persist(rev, diffs, db, 0, dataInfo);
            persist(rev, diffs, db, 1, rsrcInfo);
            // The revision is persisted only after both forks are attached, so it carries both
            // pager IDs; its diff ID then links the catalog insert.
            final int diffID = diffs.revPersist(rev);
            rev = catTender.catInsert(paw, rev.basisID, diffID);
            context.out.println(" Added: " + target + ", catID: " + rev + ", diffID: " + diffID);
        }
    }

    private void persist(CatRev rev, DiffFacade facade, DB db, int forkID, final ForkInfo info) throws SQLException, IOException {
        // Clears the fork slot first, so a fork that does not exist stays stored as null.
        rev.keepForkInfo(forkID, null);
        if (info == null) return;
        rev.keepForkInfo(forkID, new CatForkInfo(info));
        rev.lengthAttr += info.length();
        // The cast relies on the differences being a BulkDiffs, which forkInfo supplies as a
        // BulkDiffsFat.
        final BulkDiffs bulkDiffs = (BulkDiffs) info.getDifferences();
        final HashPager pager = facade.persistablePager(rev, forkID, bulkDiffs);
        // Without a pager there are no hashes to store for this fork.
        if (pager == null) return;
        pager.paging(0, 1);
        final byte[] bulkData = bulkDiffs.bulkArray();
        // The database is told the page count and the byte size before the pager is created, and
        // again before the page is stored.
        db.beforeHashCreated(pager.pageCount(), bulkData.length);
        pager.persist();
        db.beforeHashStored(bulkData.length);
        pager.addPage(0, bulkData);
        // Recording the pager ID on the fork info is what lets Cats load and dump these hashes
        // later.
        rev.catForkInfo(forkID).pagerID = pager.pagerID();
    }

    private ForkInfo forkInfo(Random rand, File file, int forkID) {
        final ForkInfo info = Cats.forkInfo(file, forkID);
        if (info != null  &&  withDiffInfo) {
            // Sized from the fork's block count.
            final Differences bulkDiffs = new BulkDiffsFat(info.blocks(), 16);
            Cats.fillDiffs(bulkDiffs, rand, forkID);
            info.setDifferences(bulkDiffs);
        }
        return info;
    }
}
