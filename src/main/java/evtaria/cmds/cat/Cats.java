/*
 * Holds catalog helpers shared by the cat commands and is itself the command that lists catalog
 * history. The helpers parse parentID/name tokens, keep one CatalogTender per interpreter under
 * the context key CAT, build fork info for a file's data and rsrc forks, and fill fat differences
 * with a marker slot and random slots. The listing walks each name's revisions through the diff
 * facade. It prints every revision and, when it can be filled, every fork's length, block layout
 * and paged hash bytes.
 */
package evtaria.cmds.cat;

import dalbetec.Cmd;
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
import com.tornetia.diffengine.api.HistorySequence;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Random;
import java.util.StringTokenizer;

import evtaria.cmds.sql.SQLCmd;

public class Cats extends SQLCmd {
    
    /**
     * "12/report.txt" yields parent 12 and name report.txt; anything after a second slash is
     * dropped, and a missing part or a non-numeric parent throws.
     */
    public static CatsPaw catsPaw(String param, int catID) {
        final StringTokenizer splitter = new StringTokenizer(param, "/");
        final int parentID = Integer.parseInt(splitter.nextToken());
        final String name = splitter.nextToken();
        return new CatsPaw(parentID, name, catID);
    }

    /**
     * Caches the tender in the context so all commands share one; once it is cached, the db passed
     * in later is not used.
     */
    public static CatalogTender catTender(Dalbetec context, DB db) throws SQLException {
        CatalogTender tender = (CatalogTender) context.get("CAT");
        if (tender == null) {
            tender = new CatalogTender(db);
            context.set("CAT", tender);
        }
        return tender;
    }

    /**
     * Fork 0 is always built from the file's length; fork 1 is built only for a non-empty entry
     * named rsrc under the file, and every other case gives null.
     */
    public static ForkInfo forkInfo(File file, int forkID) {
        if (forkID == 0) {
            return new ForkInfo(file.length());
        }
        if (forkID == 1) {
            final File rsrc = new File(file, "rsrc");
            if (rsrc.exists() && rsrc.length() > 0L) return new ForkInfo(rsrc.length());
        }
        return null;
    }

    public static void fillDiffs(final Differences diffs, Random rand, int forkID) {
        if (! diffs.isFat()) return;
        final byte[] filler = new byte[diffs.digestSize()];
        // Slot 0 is a marker: for fork 1 with a 16-byte digest it holds '1', then 16, then zeros;
        // a digest shorter than 2 bytes throws.
        filler[0] = (byte)('0' + forkID);
        filler[1] = (byte) filler.length;
        diffs.put(0, filler);
        // Without a random generator only the marker slot is written.
        if (rand == null) return;
        final int end = diffs.slots();
        for (int slot=1; slot<end; slot++) {
            // The marker buffer is overwritten here, which is why slot 0 is put before the loop.
            rand.nextBytes(filler);
            diffs.put(slot, filler);
        }
    }


    public String synopsis() {
        return "parentID/name [...] - list Catalog records with matching ID/name, oldest first";
    }

    public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
        final CatalogTender tender = catTender(context, db);
        final DiffFacade facade = SQLCmd.diffFacade(context, db);
        final PrintWriter out = context.out;
        
        while (line.hasMoreTokens()) {
            final CatsPaw paw = catsPaw(line.nextToken(), 0);
            out.println(" -- " + paw + " --");
            // catPast gives the history for the parent and name; catRevs turns it into a chain of
            // revisions that is walked with next().
            final HistorySequence sequence = tender.catPast(paw.parentID(), paw.fileName(), 0);
            CatRev rev = facade.catRevs(sequence, null);
            while (rev != null) {
                // Only a revision that revFill reports as filled has fork data to dump.
                final boolean filled = facade.revFill(rev);
                out.println("  " + rev);
                out.println("   * flags: " + rev.flagAttrs + "  lenAttr: " + rev.lengthAttr + "  digestID: " + rev.digestID);
                if (filled) diffDump(rev, facade, out);
                rev = rev.next();
            }
        }
    }



    private void diffDump(CatRev rev, DiffFacade facade, PrintWriter out) throws SQLException, IOException {
        // Visits every fork slot and prints null for forks that were not kept.
        final int end = rev.forks();
        for (int forkID=0; forkID < end; forkID++) {
            out.print("  ..forkID: " + forkID);
            final CatForkInfo info = rev.catForkInfo(forkID);
            if (info == null) {
                out.println(" - null");
                continue;
            }
            out.println(" - len: " + info.length() + ", blocks: " + info.blocks() + " at " + info.blockSize() + " bytes/block"
                        + " - pagerID: " + info.pagerID);
            // Only forks with a nonzero pagerID have their hashes loaded and dumped.
            if (info.pagerID != 0) {
                final HashPager pager = facade.hashLoad(info.pagerID);
                hashDump(pager, out);
            }
        }
    }

    private void hashDump(HashPager pager, PrintWriter out) throws SQLException {
        out.println("   pagerID: " + pager.pagerID() + ", page0: " + pager.page0() + ", pages: " + pager.pageCount() + " at " + pager.pageSlots() + " slots/page");
        out.println("     slots: " + pager.slots() + ", size: " + pager.size() + ", digest-size: " + pager.digestSize());
        final int end = pager.pageCount();
        // Pages are loaded one at a time, from 0 to pageCount - 1, and each is printed through
        // Cmd.visible.
        for (int i = 0; i < end; i++) {
            final byte[] bulk = pager.loadPage(i);
            out.print("       p." + i + ": "); out.println(Cmd.visible(bulk, 8));
        }
    }
}
