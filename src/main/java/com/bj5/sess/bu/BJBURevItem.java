/*
 * Immutable record pairing a Pathname with an integer ID and a flag, all set once in the
 * constructor and read back through getters.
 */
package com.bj5.sess.bu;

import ixmeza.io.Pathname;

public class BJBURevItem
{
	private int ivFitUniqueID;
	private Pathname ivPath;
	private boolean ivExistsInFitDB;

	public BJBURevItem(Pathname pFile, int pFitID, boolean pInFitDB)
	{
		super();
		ivPath = pFile;
		ivFitUniqueID = pFitID;
		ivExistsInFitDB = pInFitDB;
	}

	public Pathname getPathObj()
	{
		return ivPath;
	}

	public int getFitUniqueID()
	{
		return ivFitUniqueID;
	}

	public boolean getExistsInFitDB()
	{
		return ivExistsInFitDB;
	}

}
