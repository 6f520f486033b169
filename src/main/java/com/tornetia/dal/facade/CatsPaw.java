/*
 * Immutable holder of a parent ID, a file name and a reserved catID; toString joins only parent
 * and name, so parent 0 and name a.txt print as 0/a.txt, with no catID.
 */
package com.tornetia.dal.facade;

public class CatsPaw {
    private final int parentID;
    private final String name;
    private final int catID;

    public CatsPaw(int parentID, String name, int catID) {
        this.parentID = parentID;
        this.name = name;
        this.catID = catID;
    }
    
    public String toString() {
        return new StringBuffer(String.valueOf(parentID)).append("/").append(name).toString();
    }

    public int parentID() {
        return parentID;
    }

    public String fileName() {
        return name;
    }

    public int catID() {
        return catID;
    }
}
