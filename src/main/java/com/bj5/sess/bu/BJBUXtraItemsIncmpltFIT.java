/*
 * Holds the path, catalog FIT id and folder flag of an item, all set once by the constructor and
 * then read through getters.
 */
package com.bj5.sess.bu;

public class BJBUXtraItemsIncmpltFIT
{
	private String ivFullPath;
	private int ivFitUniqueID;
	private boolean ivIsFolder;
	
  public BJBUXtraItemsIncmpltFIT(String pFullPath, int pFitID, boolean pIsFolder)
	{
		ivFullPath = pFullPath;
		ivFitUniqueID = pFitID;
	  ivIsFolder = pIsFolder;
	}
	
	public String getFullPath() { return ivFullPath; }
	public int getFitUniqueID() { return ivFitUniqueID; }
	public boolean getIsFolder() { return ivIsFolder; }

}
