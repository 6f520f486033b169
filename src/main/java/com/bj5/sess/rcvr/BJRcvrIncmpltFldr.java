/*
 * Pairs a destination Pathname with a FinderItem ID, so the gather step can stack folders whose
 * children still need to be queried and created.
 */
package com.bj5.sess.rcvr;

import ixmeza.io.Pathname;

/** BJRcvrIncmpltFldr holds a temporary path/filename along with the corresponding
 * FinderItem's UniqueID.
 * */
public class BJRcvrIncmpltFldr {

	private Pathname ivPathObj;
	private int ivFitUniqueID;
	
	
	public BJRcvrIncmpltFldr(Pathname pPathObj, int pFitID){
		this.ivPathObj = pPathObj;
		this.ivFitUniqueID = pFitID;
	}

	public Pathname getPathObj(){
		return this.ivPathObj;
	}

	public int getFitUniqueID(){
		return this.ivFitUniqueID;
	}

	/**
	 * For ID 42 this gives "Id: 42 " then the path.
	 */
	public String toString(){
		return "Id: " + this.ivFitUniqueID + " " + this.ivPathObj.getPath();
	}
}
