/*
 * Command that deletes the catalog records for each catID token through the shared CatalogTender
 * and prints the count the tender returns; linked DiffInfo data is left in place.
 */
package evtaria.cmds.cat;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.CatalogTender;

import evtaria.cmds.sql.SQLCmd;

public class CDel extends SQLCmd {

    public CDel() {}

    public String synopsis() {
        return "catID [...] - delete Catalog records by catID, NOT deleting linked DiffInfo's";
    }

    public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
        // With no arguments it prints usage and deletes nothing.
        if (line.empty()) {
            context.out.println(" usage: " + line.text() + " " + synopsis());
            return;
        }
        final CatalogTender tender = Cats.catTender(context, db);
        while (line.hasMoreTokens()) {
            // intValue keeps only the low 32 bits, so each ID must fit in an int.
            final Long catID = context.simpleNumber(line.nextToken());
            final int catDeleted = tender.catDel(catID.intValue());
            context.out.println(" result: " + catDeleted + " for catID " + catID);
        }
    }
}
