/*
 * Holds one catalog row id for a folder whose children are still to be visited; toString gives
 * "Id: " plus that id.
 */
package com.bj5.sess.cnfg;

public class BJCnfgIncmpltFldr {

	private int ivFitUniqueID;

	/** Creates a new instance of BJCnfgIncmpltFldr */
	public BJCnfgIncmpltFldr(int prmFitID) {
		ivFitUniqueID = prmFitID;
		}
	
	public int getFitUniqueID() {
		return ivFitUniqueID;
		}
	
	@Override
	public String toString() {
		return "Id: " +ivFitUniqueID;
		}
	}
