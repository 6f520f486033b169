/*
 * Value object for a backup hit: a non-empty path with its settings item and folder flag, where
 * equality, hashing and ordering use only the path.
 */
package com.bj5.sess.bu;

import com.bj5.localsettings.BJdbBUItem;

import java.io.File;

public class BJBUHitPath implements Comparable {
	private String ivFullPath;
	private BJdbBUItem ivBJdbBUItem;
	private boolean ivIsFolder;
	
	private BJBUHitPath() {
	}
	
	public BJBUHitPath(String pFullPath, BJdbBUItem pBJdbBUItem, boolean pIsFolder) {
		
		if (pFullPath == null) throw new IllegalArgumentException("null String");
		if (pFullPath.equals("")) throw new IllegalArgumentException("empty String");
		if (pBJdbBUItem == null) throw new IllegalArgumentException("null BJdbBUItem");

		ivFullPath = pFullPath;
		ivBJdbBUItem = pBJdbBUItem;
		ivIsFolder = pIsFolder;
		
		// Folder paths are normalised to end in the separator, e.g. folder "/a/b" becomes "/a/b/",
		// so it is never equal to a file "/a/b" and sorts after it.
		if (ivIsFolder) {
			if (!ivFullPath.endsWith(File.separator)) {
				ivFullPath += File.separator;
			}
		}
	}
	
	public boolean equals(Object pObj) {
		if (pObj != null && pObj instanceof BJBUHitPath) {
			if (this.getFullPath().equals(((BJBUHitPath)pObj).getFullPath())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public int hashCode() {
		return getFullPath().hashCode();
	}
	
	public int compareTo(Object pObj) {
		// The argument is cast without a check, so comparing with any other type throws
		// ClassCastException.
		return this.getFullPath().compareTo(((BJBUHitPath)pObj).getFullPath());
	}
	
	public String getFullPath() {
		return ivFullPath;
	}
	
	public BJdbBUItem getBUItem() {
		return ivBJdbBUItem;
	}
	
	public boolean getIsFolder() {
		return ivIsFolder;
	}
}
