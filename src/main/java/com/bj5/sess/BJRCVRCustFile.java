/*
 * Holds a Pathname together with the ivCatUniqueID number and the ivExistsInCatDB flag. All three
 * are set once in the constructor and exposed only through getters.
 */
package com.bj5.sess;

import ixmeza.io.Pathname;

public class BJRCVRCustFile {

   private Pathname ivPath;
   private int ivCatUniqueID;
   private boolean ivExistsInCatDB;

   public BJRCVRCustFile(Pathname pFile, int pCatID, boolean pInCatDB) {
       ivPath = pFile;
       ivCatUniqueID = pCatID;
       ivExistsInCatDB = pInCatDB;
   } // end constructor

   public Pathname getPathObj() { return ivPath; }
   public int getCatUniqueID() { return ivCatUniqueID; }
   public boolean getExistsInCatDB() { return ivExistsInCatDB; }

} // end class
