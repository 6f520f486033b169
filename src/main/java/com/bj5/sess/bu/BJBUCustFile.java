/*
 * Immutable holder that pairs a file with a catalog ID and a flag for whether it already exists in
 * the catalog database, all set once by the package-private constructor.
 */
package com.bj5.sess.bu;

import java.io.File;

public class BJBUCustFile {
	private File ivFile;
	private int ivCatUniqueID;
	private boolean ivExistsInCatDB;
	
	BJBUCustFile(File pFile, int pCatID, boolean pInCatDB) {
		ivFile = pFile;
		ivCatUniqueID = pCatID;
		ivExistsInCatDB = pInCatDB;
	}
	
	public File getFileObj() {
		return ivFile;
	}
	
	public int getCatUniqueID() {
		return ivCatUniqueID;
	}
	
	public boolean getExistsInCatDB() {
		return ivExistsInCatDB;
	}
}
