package com.tornetia.dal.facade;

import com.tornetia.dal.db.DB;
import com.tornetia.diffengine.api.HistorySequence;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A Facade to the database for the shape of the Catalog table.
    This Tender prepares access to the table and offers interfaces
    to query it in terms of catalog revisions.

    @see Facade
    @see DB
 */
  
public class CatalogTender extends Facade {
    private PreparedStatement
        catInsert,
        catDel,
        catPast
    ;

    private int nextCatID;
    private int idCycle;

    public CatalogTender(DB db) {
        super(db);
        idCycle = db.cycle() - 1;
    }
    
    public DB getDB() {
        return db;
    }

    /** To make the catID generation faster, we cache it, but reload it
        from the table whenever the database has cycled.
     */
    
    public synchronized int nextCatID() throws SQLException {
        // Reloads when nothing is cached (first use or after renew) or when the database has
        // cycled. If the table's maximum is 41, this returns 42 and caches 43.
        if (nextCatID == 0 || db.cycledSince(idCycle)) {
            nextCatID = 1 + maxCatID();
            idCycle = db.cycle();
        }
        
        // The ID is reserved by handing it out, not by inserting a row.
        return nextCatID++;
    }
    
    public int maxCatID() throws SQLException {
        int lastID = 0;
        Statement stmt = db.statement();
        try {
            ResultSet result = stmt.executeQuery(
                "SELECT MAX(CAT_UniqueID) FROM Catalog"
            );
            
            // MAX always yields exactly one row, and getInt maps a SQL NULL to 0.
            result.next(); // Should only ever return one row
            lastID = result.getInt(1);
        
        } finally {
            stmt.close();
        }
        
        return lastID;
    }
    
    public synchronized void renew() throws SQLException {
        // The drop must come first so that the table, its indexes and the root row are rebuilt
        // from scratch.
        db.execute(
            "DROP TABLE Catalog IF EXISTS"
        );
        
        db.execute(
            "CREATE CACHED TABLE Catalog "
                + " ( "
                + "CAT_UniqueID INTEGER PRIMARY KEY, "
                + "CAT_ParentID INTEGER, "
                + "CAT_Name VARCHAR(255), "
                + "CAT_BackedUpSeconds BIGINT, "
                + "CAT_Diff_BasisID INTEGER "
                + ")"
        );
        
        db.execute(
            "CREATE INDEX idxCATParentID on Catalog(CAT_ParentID)"
        );
        
        db.execute(
            "CREATE INDEX idxCATName on Catalog(CAT_Name)"
        );
        
        // The root row has ID 0, parent 0 and name '.', so the next ID after renew is 1.
        db.execute(
            "INSERT INTO Catalog "
                + "(CAT_UniqueID, CAT_ParentID, CAT_Name, CAT_BackedUpSeconds ) "
                + "VALUES ( 0, 0, '.', 0 )"
        );
    
        // Clearing the cache makes the next nextCatID() read the new table.
        nextCatID = 0;
    }
    
    protected void reprepare() throws SQLException {
        // The parameter order is ID, name, parent, time, basis, which differs from the column
        // order; the setters in catInsert follow this order.
        catInsert = db.prepared(
            "INSERT INTO Catalog (CAT_UniqueID, CAT_Name, CAT_ParentID, CAT_BackedUpSeconds, CAT_Diff_BasisID ) VALUES ( ?,?,?,?,? )"
        );
        
        catDel = db.prepared(
            "DELETE FROM Catalog WHERE CAT_UniqueID=?"
        );
        
        // Columns 1, 2 and 3 are ID, time and basis, newest first; CatSeq reads them by these
        // positions.
        catPast = db.prepared(
            "SELECT CAT_UniqueID, CAT_BackedUpSeconds, CAT_Diff_BasisID FROM Catalog WHERE CAT_Name=? and CAT_ParentID=? ORDER BY CAT_BackedUpSeconds DESC"
        );
    }

    /** Creates and inserts a newly revised row into Catalog by copying 
        attributes from a <a href="CatsPaw.html">CatsPaw.</a> 
     */
    
    public CatRev catInsert(CatsPaw info, int basisID, int diffID) 
            throws SQLException {
         // A when of 0 stamps the row with the current time.
         return catInsert(
            info.catID(), 
            info.fileName(),
            info.parentID(),
            0,
            basisID,
            diffID
         );
    }
    
    /** Adds a new row to the Catalog table for a Path name.
        A when value of 0 implies insertion time; a specific 
        (positive) timestamp reflects a limited form of date-back.
        
        @return the revision of the inserted row.
     */
    
    public synchronized CatRev catInsert(int catID, String name, int parentID, long when, int basisID, int diffID) throws SQLException {
        // ID 0 is the root row. diffID is only checked: it must be 0 or equal catID, and it is
        // never stored.
        if (catID == 0) {
            throw new SQLException(new StringBuffer("Invalid catID: ").append(catID).toString());
        } else if (diffID != 0 && catID != diffID) {
            throw new SQLException(new StringBuffer("Invalid diffID: ").append(diffID).append(" must equal catID: ").append(catID).toString());
        } 
        
        if (when == 0) {
            // Milliseconds since the epoch, as returned by System.currentTimeMillis.
            when = System.currentTimeMillis();
        }

        prepare();
        catInsert.setInt(1, catID);
        catInsert.setString(2, name);
        catInsert.setInt(3, parentID);
        catInsert.setLong(4, when);
        catInsert.setInt(5, basisID);

        int result = catInsert.executeUpdate();
        if (result != 1) {
            throw new SQLException(new StringBuffer("Unexpected INSERT result: catID: ").append(catID).append(", result: ").append(result).toString());
        }
        
        // The returned revision is completed and PARTIAL, so clear() no longer resets it and
        // isPersistable() is false.
        CatRev rev = new CatRev(catID, when, null);
        rev.basisID = basisID;
        rev.completed = true;
        rev.partial();
        
        return rev;
    }
    
    public synchronized int catDel(int catID) throws SQLException {
        // The root row with ID 0 is never deleted; the result is the number of rows removed.
        if (catID == 0) {
            return 0;
        } 
        
        prepare();
        catDel.setInt(1, catID);
        
        int result = catDel.executeUpdate();

        return result;
    }


    /** Fleshes out CatsPaw information for a file and reserves a
        catID for it.

        @see CatsPaw
     */

    public CatsPaw catsPaw(File file) throws SQLException {
        // Each call consumes a catID, and the file is placed under parent 0.
        int catID = nextCatID();
        return new CatsPaw(
            0,
            file.getName(),
            catID
        );
    }
    
    public HistorySequence filePast(File file, int catID) throws SQLException {
        return catPast(
            0, 
            file.getName(), 
            catID
        );
    }
    
    /** Creates and initializes a cursor over the past revisions of a
        name under a parent, newest first.
        @see #filePast
        @see HistorySequence
     */

    public synchronized HistorySequence catPast(
        int parentID, String fileName, int catID
        ) throws SQLException {
        prepare();
        catPast.setString(1, fileName);
        catPast.setInt(2, parentID);
        // CatSeq takes over the ResultSet and closes it in close(). Running catPast again on this
        // shared statement closes any earlier set still open.
        ResultSet results = catPast.executeQuery();
        return new CatSeq(
            catID, 
            results, 
            parentID, 
            fileName
        );
    }
    
    /** A local implementation of HistorySequence over the ResultSet of
        a catPast query.
     */
        
    private static class CatSeq implements HistorySequence {
        private final int catID;
        private ResultSet results;
        private String label;

        CatSeq(int catID, ResultSet results, int parentID, String fileName) {
            this.catID = catID;
            this.results = results;
            // Built as parent/name, for example "0/notes.txt".
            this.label = new StringBuffer()
                .append(parentID)
                .append("/")
                .append(fileName)
            .toString();
        }
        
        public String toString() {
            return label;
        }
        
        public int currentCatID() { 
            // This is the ID given at creation, not a value from the rows.
            return catID;
        }

        public boolean next() throws SQLException {
            // The past* getters are valid only after this has returned true.
            return results.next();
        }
        
        public int pastCatID() throws SQLException {
            return results.getInt(1);
        }
        
        public int pastBasisID() throws SQLException {
            return results.getInt(3);
        }
        
        public long pastBUSecs() throws SQLException {
            return results.getLong(2);
        }
        
        public void close() throws SQLException {
            results.close();
        }
    }
}
