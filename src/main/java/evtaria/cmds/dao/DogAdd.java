/*
 * Inserts raw catalog entries: for each argument that is a regular file, it builds a CatsPaw from
 * the catalog tender and inserts it directly. Directories and missing paths are reported and
 * skipped.
 */
package evtaria.cmds.dao;

import dalbetec.CmdLine;
import dalbetec.Dalbetec;

import com.tornetia.dal.facade.CatalogTender;
import com.tornetia.dal.facade.CatsPaw;
import com.tornetia.diffengine.dao.HistorianDAO;

import java.io.File;

/** Add raw Catalog entries for files
 *    = developer shortcut.
 */
public class DogAdd extends DAOCmd {

  public String synopsis() {
    return "pathname [...] - add raw Catalog entries for files";
  }

  public void dalcmd( Dalbetec dalbetec, HistorianDAO dao, CmdLine cmdline )
    throws Exception {

    CatalogTender db = catTender(dalbetec);

    while ( cmdline.hasMoreTokens() ) {
      File current = new File( cmdline.nextToken() );
      if ( ! current.isFile() ) {
        dalbetec.out.println( new StringBuffer()
                           .append(" Not a file: ").append(current) .toString() );
      }
      else {
        dalbetec.out.println( new StringBuffer()
                           .append(" File: ").append(current) .toString() );
        CatsPaw paw = db.catsPaw(current);
        // Only a catalog row is written here; unlike DAOAdd, no history summary is built or
        // persisted.
        db.catInsert(paw,0,0);
      };
    };

  }

}
