/*
 * Command that drops and recreates the catalog tables through the shared CatalogTender, creating
 * the tender on first use, then prints a confirmation.
 */
package evtaria.cmds.cat;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.db.DB;
import com.tornetia.dal.facade.CatalogTender;

import evtaria.cmds.sql.SQLCmd;

public class CRenew extends SQLCmd {
    public CRenew() {}

    public String synopsis() {
        return "- drop & renew CatalogTender tables";
    }

    public void sqlcmd(Dalbetec context, DB db, CmdLine line) throws Exception {
        final CatalogTender catTender = Cats.catTender(context, db);
        // Takes no arguments; any tokens on the line are ignored.
        catTender.renew();
        context.out.println(" ..renewed");
    }
}
