package com.bj5.sess.bu;

import com.bj5.localsettings.BJdbBUItem;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Classifies a path against the backup items as an exact hit, RSLT_PARENT (the path is the leading
 * part of a longer item path), or no match.
 */
public class BJBUXtraItemsDecisionator
{
	private static final boolean VERBOSE = false;
	public static final int RSLT_DIRECTHIT = 0;
	public static final int RSLT_PARENT = 1;
	public static final int RSLT_NOMATCH = 2;
	
	private Vector<BJdbBUItem> ivBUItems = null;
	
  private String [] ivFolderPaths;
  private String [] ivFilePaths;
	private boolean ivSmartFoldersPresent;
	
	/**
	 * create object holding the backup items that
	 * paths are checked against
	 * 
	 * @param prmBUItems  backup items to check against
	 */
	public BJBUXtraItemsDecisionator(Vector<BJdbBUItem> prmBUItems)
	{
		ivBUItems = prmBUItems;
		initialize();
	}
	
	private void initialize()
	{
		ivSmartFoldersPresent = false;
		
		// Both arrays are indexed by item position. Each slot is filled in at most one of them,
		// and the other stays null, which the lookups skip. Types other than 0 and 1 fill neither
		// and only set ivSmartFoldersPresent.
		ivFolderPaths = new String[ivBUItems.size()]; // to be filled
		ivFilePaths = new String[ivBUItems.size()]; // to be filled
		
		BJdbBUItem lvCurBUItemObj = null;
		Iterator lvItmIterator = ivBUItems.iterator();
		int i = -1;
		while (lvItmIterator.hasNext())
		{
		  i++;
		  lvCurBUItemObj = (BJdbBUItem) lvItmIterator.next();
		  if (lvCurBUItemObj.getType() == BJdbBUItem.TYP_FILE) // file
		  {
		  	// The trailing separator keeps "/a/b" from matching item "/a/bc": "/a/bc/" does not
		  	// contain "/a/b/".
		  	ivFilePaths[i] = lvCurBUItemObj.getFullPath()+File.separator; // ends with delim
		  }
		  else if (lvCurBUItemObj.getType() == BJdbBUItem.TYP_FOLDER) // folder
		  {
		  	ivFolderPaths[i] = lvCurBUItemObj.getFullPath()+File.separator; // ends with delim
		  }
		  else
		  {
		  	ivSmartFoldersPresent = true;
		  }
		}
	}
	
	/*
	 * PUBLIC METHODS
	 */
	/**
	 * all possible problems are detected here
	 * 
	 * @param pFullPath
	 * @param pIsFolder must be exact
	 * @return 0 = direct hit, level found exactly
	 *         1 = parent, decided by ancestor
	 *         2 = no orientation, or denied, based on this folder only
   */
	public int checkStatusOfPath(String pFullPath, boolean pIsFolder)
	{
		// Appends a separator to match the form stored in the arrays.
		String lvDelimitedPath = pFullPath + File.separator;
		int lvHitResult = -1;
		if (pIsFolder)
		{
			lvHitResult = directRefCheckFolder(lvDelimitedPath);
			if (lvHitResult == BJBUXtraItemsDecisionator.RSLT_NOMATCH)
			{
				// A folder that equals a file item exactly is reported as no match. A file item
				// below it still gives RSLT_PARENT.
				lvHitResult = directRefCheckFile(lvDelimitedPath);
				if (lvHitResult == BJBUXtraItemsDecisionator.RSLT_DIRECTHIT)
				{
					lvHitResult = BJBUXtraItemsDecisionator.RSLT_NOMATCH; // it's a file - return NO to skip it!  just because it represents itself as a file
				}
				// else must stay as is
			}
			// folder hit NO MATCH remains
		}
		else 
		{
			lvHitResult = directRefCheckFile(lvDelimitedPath);
			if (lvHitResult == BJBUXtraItemsDecisionator.RSLT_PARENT)
			{
			  // A file can never contain a file item, so this case throws instead of returning.
			  throw new IllegalStateException(
			     "The Finder Item " + pFullPath + " had a parent relationship to a BUItem of type FILE");
			}
			// direct hit remains; no match remains
		}
		
		// Without items of other types the result is final. Otherwise only RSLT_NOMATCH goes on to
		// smartFolderResult.
		if (!ivSmartFoldersPresent)
		{
		  return lvHitResult; // return result as is
		}
		
		// "Denied" result 
		if (lvHitResult != BJBUXtraItemsDecisionator.RSLT_NOMATCH)
		{
			return lvHitResult; // return result as is
		}
		
		return smartFolderResult(pFullPath, pIsFolder);
	}

	/**
	 * all possible problems are detected here
	 * 
	 * ORIGINAL, only checks level that's found
	 * 
	 * @param pFullPath
	 * @param pIsFolder must be exact
	 * @return 0 = direct hit, level found exactly
	 *         1 = parent, decided by ancestor
	 *         2 = no orientation, or denied, based on this folder only
   */
	public int checkStatusOfPathORIG(String pFullPath, boolean pIsFolder)
	{
		int lvHitResult = -1;
		if (!pIsFolder)
		{
			lvHitResult = directRefCheckFile(pFullPath);
		}
		
		// old code, does same level only
		lvHitResult = directRefCheckFolder(pFullPath);
		if (pIsFolder == true)
		{
			lvHitResult = directRefCheckFolder(pFullPath);
		}
		else
		{
			lvHitResult = BJBUXtraItemsDecisionator.RSLT_DIRECTHIT;
			lvHitResult = BJBUXtraItemsDecisionator.RSLT_PARENT;
			lvHitResult = BJBUXtraItemsDecisionator.RSLT_NOMATCH; 
		}
		
		if (!ivSmartFoldersPresent)
		{
		  return lvHitResult; // return result as is
		}
		
		// "Denied" result 
		if (lvHitResult != BJBUXtraItemsDecisionator.RSLT_NOMATCH)
		{
			return lvHitResult; // return result as is
		}
		
		return smartFolderResult(pFullPath, pIsFolder);
	}
	
	/*
	 * PRIVATE METHODS
	 */
  private int directRefCheckFile(String pFullPath)
	{
  	// Items are checked in order, and the first item that either equals or starts with the path
  	// decides the result.
  	for (String lvCurBUItemPath : ivFilePaths) {
  		if (lvCurBUItemPath == null) { continue; }

		  if (lvCurBUItemPath.equals(pFullPath))
		  {
				return BJBUXtraItemsDecisionator.RSLT_DIRECTHIT;
		  }
		  if (lvCurBUItemPath.startsWith(pFullPath))
		  {
		    return BJBUXtraItemsDecisionator.RSLT_PARENT;
		  }
  	}
	  return BJBUXtraItemsDecisionator.RSLT_NOMATCH;
	}
	
  private int directRefCheckFolder(String pFullPath)
	{
  	for (String lvCurBUItemPath : ivFolderPaths) {
  		if (lvCurBUItemPath == null) { continue; }

		  if (lvCurBUItemPath.equals(pFullPath))
		  {
				return BJBUXtraItemsDecisionator.RSLT_DIRECTHIT;
		  }
		  if (lvCurBUItemPath.startsWith(pFullPath))
		  {
		    return BJBUXtraItemsDecisionator.RSLT_PARENT;
		  }
  	}
	  return BJBUXtraItemsDecisionator.RSLT_NOMATCH;
	}
	
	public int smartFolderResult(String pFullPath, boolean pIsFolder)
	{
		return BJBUXtraItemsDecisionator.RSLT_NOMATCH; // placeholder
	}

}
