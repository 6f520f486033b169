/*
 * Command that handles each parentID/name token: it takes the next catalog ID from the shared
 * CatalogTender, builds a CatsPaw with Cats.catsPaw, inserts the catalog record with zero for both
 * trailing insert arguments, and prints the catID.
 */
package evtaria.cmds.cat;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.CatRev;
import com.tornetia.dal.facade.CatalogTender;
import com.tornetia.dal.facade.CatsPaw;

import evtaria.cmds.sql.SQLCmd;

public class CAdd extends SQLCmd {

    public CAdd() {}

    public String synopsis() {
        return "parentID/name [...] - add Catalog records without a DiffInfo";
    }

    public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
        final CatalogTender catTender = Cats.catTender(context, db);
        while (line.hasMoreTokens()) {
            final int catID = catTender.nextCatID();
            final CatsPaw paw = Cats.catsPaw(line.nextToken(), catID);
            final CatRev rev = catTender.catInsert(paw, 0, 0);
            // Prints rev.catID from the insert result rather than the ID requested above.
            context.out.println("  " + paw + " = catID " + rev.catID);
        }
    }
}
