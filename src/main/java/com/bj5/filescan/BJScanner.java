package com.bj5.filescan;

import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.bj5.util.BJFilterFuncs;

import ixmeza.io.FileForker;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.Callable;

/**
 * BJScanner is the class that scans individual items.
 * 
 * Please note that even though this is a concurrent class' itemUniqueId ties it
 * to the member of the same type in a BUItem upon completion.
 * 
 */
public class BJScanner implements Callable <BJScanStats> {

    /**
     * When false, all the DEVMODE diagnostics below are skipped; the plain println and BJLogger
     * messages still appear.
     */
    private static boolean          	DEVMODE = false;
    
    private File						scanFile;			// the item being scanned
    private BJScanStats					scanStats;			// holds stats for this item 
    
    private BJdbBackupSet				ivBackupSet;
    private BJdbBUItem					ivBUItem;			// for purposes of this exercise, BUItem is just a container
    private BJdbFilter[]				ivFilterArray;

    private BJFilterFuncs				ivFltrFunc;

    
    
    /**
     * BJScanner()
     * 
     * @param pUniqueId
     * @param pFullPathToScan
     */
	public BJScanner(int pUniqueId, String pFullPathToScan) {
        // Make sure our incoming String is usable and store it in a member variable.
    	try {
    		File lvTempFile = new File( pFullPathToScan );
			// Canonicalizing resolves ".." and symlinks in the root path. On IOException the path
			// is kept exactly as given.
			pFullPathToScan = lvTempFile.getCanonicalPath();
    		
    	} catch (IOException e) {
    		// keep the path as given
    	}
        // A null path makes the File constructor above throw, so scanFile is always set once
        // construction succeeds.
        scanFile = new File( pFullPathToScan );
    	
    	// Make the ScanStats object for this thread
    	scanStats = new BJScanStats(pUniqueId);
	
        // Make an instance of BJFilterFuncs for use throughout
        ivFltrFunc = new BJFilterFuncs();        
	}


	/**
	 * call
	 * 
	 * @see java.util.concurrent.Callable#call()
	 */
	public BJScanStats  call() {


    	// call() always returns scanStats, even after an interrupt or exception, so callers may
    	// receive partial or zero counts.
    	try {
        	if (DEVMODE)  System.out.println( "BJScanner.run() START: " + Thread.currentThread().getName() );  
        	if (DEVMODE)  System.out.println( "BJScanner.run() START: " + scanFile );  

    		// Grab BUSet and BUItem from BJSettingsDB	
            if ( grabBUSetAndBUItemFromPrefs() ) {

                // Calls either scanAFolder() or fileOnlyStats()
                scannerMasterControl();
            }

            
    	} catch (InterruptedException ie) {
        	if (DEVMODE)  System.out.println( "InterruptedException in BJScanner.run(): " + Thread.currentThread().getName() + " Why: " + ie );  
    	} catch (Exception e) {
        	if (DEVMODE)  System.out.println( "Caught unhandled exception in BJScanner.run(): " + e );  
			if (DEVMODE)  e.printStackTrace( System.out );

    	} finally {
        	if (DEVMODE)  System.out.println( "BJScanner.run() FINISH: " + Thread.currentThread().getName() );  
        	if (DEVMODE)  System.out.println( "BJScanner.run() FINISH: " + scanFile 
					+ "\r Files: " + scanStats.getNumFiles()
					+ "\r Folder: " + scanStats.getNumFolders()
					+ "\r Bytes: " + scanStats.getBytes() );  
    	}
    	
        return scanStats;
        
	}


    /**
     * grabBUSetAndBUItemFromPrefs()
     * 
     * This method goes out to BJSettingsDB, gets the BUSet and looks up the
     * BUItem with this scan's unique id, making a new BUItem for scanFile if
     * none matches.
     * 
     * This method returns "true" if everything went OK and "false" otherwise.
     * 
     */
    private boolean grabBUSetAndBUItemFromPrefs() {
    
        // Get the backup set from BJSettingsDB
        ivBackupSet = BJSettingsDB.sharedInstance().selectSingleBUSet( 0 );
        // Without backup set 0 the scan does not run, and call() returns stats with zero counts.
        if (ivBackupSet==null)  {
        	if (DEVMODE)  System.out.println( "BJScanner.grabBUSetAndBUItemFromPrefs() ended up with a null backup set" );  
        	return false;
        }

        Iterator<BJdbBUItem> lvIterator = ivBackupSet.getBUItems().iterator();

        while ( lvIterator.hasNext() ) {

            ivBUItem = lvIterator.next();
            // Null entries in the set's item list are skipped.
            if (ivBUItem==null)  continue;

            if (ivBUItem.getUniqueId() == scanStats.getItmUniqueId() )  break;  // found the right one so we can proceed!
            
            // Cleared on a mismatch so that after the loop ivBUItem is non-null only when an id
            // matched.
            ivBUItem = null;
        }
        
        // No stored item matched, so a fresh one is made for this path. The id is narrowed to
        // short: values outside -32768..32767 keep only their low 16 bits.
        if ( ivBUItem==null )  
            ivBUItem = new BJdbBUItem( (short) scanStats.getItmUniqueId(), scanFile );
        
        return true;
    }
    
    
    /**
     * scannerMasterControl()
     * 
     * @throws InterruptedException
     */
    private void scannerMasterControl() throws InterruptedException  {

        if (scanFile==null)  return;
        
        // MAKE SURE CHOSEN ITEM(S) STILL EXIST
        if ( !scanFile.exists() ) {
            System.out.println( scanFile.getAbsolutePath() + " could not be scanned.  It either doesn't exist or is not a folder." );
            return;
        }
        
        if ( scanFile.isDirectory() ) {
                    scanAFolder( scanFile, ivBUItem );

        } else {
            fileOnlyStats ( scanFile );
        }       
    }
    
    
    /**
     * fileOnlyStats()
     * 
     * @param pFileObjToScan
     * @throws InterruptedException
     */
    private void fileOnlyStats (File pFileObjToScan) throws InterruptedException  {

        if (pFileObjToScan==null) {
            System.out.println( "pFileObjToScan was null.  fileOnlyStats() exiting." );
            return;
        }
        if ( !pFileObjToScan.exists() ) {
            System.out.println( "fileOnlyStats() was passed a Finder Item of " + pFileObjToScan.getAbsolutePath() + " but it no longer exists on the drive.  Exiting." );
            return;
        }
        if ( pFileObjToScan.isDirectory() ) {
            System.out.println( "fileOnlyStats() was passed a Finder Item of " + pFileObjToScan.getAbsolutePath() + " but it is not a file.  Exiting." );
            return;
        }
        
        // Data fork plus resource fork
		foundAFile( pFileObjToScan.length() + BJFilterFuncs.calcSizeOfRsrcFork(pFileObjToScan) );  
    }


    /**
     * scanAFolder()
     * 
     * @param pFileObjToScan
     * @throws InterruptedException
     */
    private void scanAFolder (File pFileObjToScan, BJdbBUItem pCurBUItemObj) throws InterruptedException  {
        
        if (pFileObjToScan==null) {
            System.out.println( "pFileObjToScan was null.  scanAFolder() exiting." );
            return;
        }
        if ( !pFileObjToScan.exists() ) {
            System.out.println( "scanAFolder() was passed a Finder Item of " + pFileObjToScan.getAbsolutePath() + " but it no longer exists on the drive.  Exiting." );
            return;
        }

        try {
            // The filter array merges global, backup-set and item filters once per root. If
            // building it fails, nothing is counted at all.
            ivFilterArray = ivFltrFunc.doMakeFilterArrayForItem( BJSettingsDB.sharedInstance().getFilters(), ivBackupSet.getFilters(), pCurBUItemObj.getFilters() );

        } catch (Exception e) {
            BJLogger.addLine( "scanAFolder() could not establish Filter Array for " + pFileObjToScan.getAbsolutePath() + "  Exception: " + e );
            if (DEVMODE)  {
                e.printStackTrace();
            }
            return;
        }

        // Check that it is still a folder and exists on the drive
        boolean   lvIsDirectory = pFileObjToScan.isDirectory();
        if (!lvIsDirectory) {
            System.out.println( "scanAFolder() was passed a Finder Item of " + pFileObjToScan.getAbsolutePath() + " but it is not a directory.  Exiting." );
            return;
        }
        // Calculate size of chosen folder
        Vector<File>	lvIncompleteFolders = new Vector<File>();
					
		if (!lvIncompleteFolders.add( pFileObjToScan ) ) {
			System.out.println( "Couldn't add chosen folder to lvIncompleteFolders vector." );
			return;
		}
		
		long lvMillis = 0;
        if (DEVMODE) { 
			lvMillis = (new Date()).getTime(); 
			System.out.println( pFileObjToScan.getName() + "  StartMillis: " + lvMillis );
        }
				
		// The Vector is used as a LIFO stack, so the walk is depth-first. The root is counted as a
		// folder too: a root with two subfolders gives 3 folders.
		while ( !lvIncompleteFolders.isEmpty() ) {

		    // Thread.interrupted() clears the flag. The exception travels up to call(), which
		    // still returns the counts gathered so far.
		    if ( Thread.interrupted() )
		        throw new InterruptedException( "BJScanner.scanAFolder() detected interrupt(1): " + Thread.currentThread().getName() );
			
		    // Pop an item off the folder array and determine whether it is a
		    // file or folder. Folders go back on the array, files don't.
	    	int	lvLastItem = lvIncompleteFolders.size() - 1;
			File lvCurFileObj = lvIncompleteFolders.get(lvLastItem);
			lvIncompleteFolders.remove(lvLastItem);
				
			// Get all the Files from the folder that was "popped" from the array.
			File lvCurrentFolder = lvCurFileObj;
			if ( lvCurrentFolder==null ) {
					System.out.println( "lvIncompleteFolders returned a null directory in scanAFolder()." );
					continue;
			} else if ( !lvCurrentFolder.exists() ) {
					System.out.println( "Folder no longer exists so contents could not be examined:  "
											+ lvCurrentFolder.getAbsolutePath() );
					continue;
			} else if ( !lvCurrentFolder.isDirectory() ) {
					System.out.println( "lvIncompleteFolders returned a non-directory in scanAFolder():  "
											+ lvCurrentFolder.getAbsolutePath() );
					continue;
			} else 
				scanStats.addNumFolders(1);
					
    		// ivFltrFunc also serves as the FilenameFilter. A null result means the folder could
    		// not be read; it has already been counted as a folder, but none of its contents are.
    		String[] lvChildren = lvCurrentFolder.list( ivFltrFunc );
    		if ( lvChildren==null ) {
			    String lvErrorMsg = "Could not get directory contents ('Read' permission required):  " + lvCurrentFolder.getAbsolutePath();
				System.out.println( lvErrorMsg );
				continue;
			}

    	
			// Iterate down the list of found files and add up their sizes.
		    for (int x=0; x<lvChildren.length; x++) {

		        // Checked per child too, so a huge folder can be abandoned part way through its
		        // listing.
		        if ( Thread.interrupted() )
		            throw new InterruptedException( "BJScanner.scanAFolder() detected interrupt(2): " + Thread.currentThread().getName() );
		        
			    File					lvAnItem = new File( lvCurrentFolder, lvChildren[x] );
				if ( lvAnItem == null ) {
					System.out.println( "A null child was encountered in scanAFolder()." );

				} else if ( !lvAnItem.exists() ) {
					// exists() follows links, so a dangling symlink lands here. Entries that
					// isSymlink reports as links are skipped without a message, and nothing here
					// is counted.
					try {
						if ( !BJFileUtil.isSymlink(lvAnItem) )
							System.out.println( "A folder item existed but can no longer be found:  " 
							                    + lvAnItem.getAbsolutePath() );
					} catch (IOException e) {
					    System.out.println( "Canonical IOException: " + e.getMessage() );
					}

				} else {
					
					// SymLinks are counted as a file the size of their target path and not followed.
					try {
						if ( BJFileUtil.isSymlink(lvAnItem) ) {
							// A symlink is never followed or filtered. It counts as one file whose
							// byte size is the character length of its resolved canonical path. A
							// link resolving to /Users/a/b.txt adds 1 file and 14 bytes.
							foundAFile( lvAnItem.getCanonicalPath().length() );  // sym-link-path-length
							continue;	
						}
			
					} catch (IOException e) {
						// If the link test fails, the item is skipped and neither counted nor
						// filtered.
						System.out.println( "IOException testing for SymLink: " + e.getMessage() + " Path: " + lvAnItem.getAbsolutePath() );
						continue;	
					}
				
				
					// A rejected folder is never pushed, so its whole subtree is left out of the
					// counts.
					if ( lvAnItem.isDirectory() ) {
						// Let's see if this folder gets filtered-out (ignored)
						if ( !filterItemOut(lvAnItem, lvCurrentFolder, lvAnItem.getName() ) ) {
							if ( !lvIncompleteFolders.add(lvAnItem) ) {
								System.out.println( "Couldn't add chosen folder to lvIncompleteFolders vector." );
								// This return ends the whole scan, not just this folder.
								return;
							}
						}
					
					} else {
						// Let's see if this file gets filtered-out (ignored)
						if ( !filterItemOut(lvAnItem, lvCurrentFolder, lvAnItem.getName() ) ) {
								// A file is counted only when no filter rejects it; its size
								// includes the resource fork.
								foundAFile( lvAnItem.length() + BJFilterFuncs.calcSizeOfRsrcFork(lvAnItem) );  // file-size	
						}
						
					}
				}				
			}
		}
				
				
		if (DEVMODE)  { 
				long	lvEndMillis = (new Date()).getTime(); 
        		System.out.println( pFileObjToScan.getName() + "  EndMillis: " + lvEndMillis );
        		// Integer division truncates, so 2999 ms reports 0 seconds.
        		System.out.println( pFileObjToScan.getName() + "  ElapsedSecs: " + ((lvEndMillis - lvMillis) / 1000) );
        }
        
    }
    
    
    /**
     * foundAFile()
     * 
     * @param pBytes
     */
    private void foundAFile(long pBytes) {
    
        // Each call adds exactly one file, whatever the byte count.
        scanStats.addNumFiles(1);
        scanStats.addBytes(pBytes);
        
    }
    
    
    
	/**
	 * filterItemOut()
	 * 
	 * @param pFinderItem
	 * @param dir
	 * @param name
	 * @return
	 */
	private boolean filterItemOut (File pFinderItem, File dir, String name) {

	    // if no filters were created, nothing should be filtered out
	    if ( ivFilterArray == null )
	        return false; 
	            
		if (pFinderItem == null)  {
			BJLogger.addLine( "BJScanner.filterItemOut() was passed a null item." );
			// A null item is treated as rejected.
			return true;  // because a null doesn't pass! but that should never happen!        
		}

		// The forker is built lazily, at most once per item, and shared by every forker-based
		// filter in this pass.
		FileForker	lvMBTKForker = null;
	    
	    // Take the Finder Item and run it through the Filters
		for (int i=0; i<ivFilterArray.length; i++) {

		    BJdbFilter  lvCurFilter = ivFilterArray[i];
		    
		    // A null filter is logged and skipped; the remaining filters still run.
		    if (lvCurFilter == null) {
                if (DEVMODE)  {
                    System.out.println(  "BJScanner.filterItemOut() had a ivFilterArray with a null Filter." );
                }
                BJLogger.addLine( "BJScanner.filterItemOut() had a ivFilterArray with a null Filter." );
		        
		    } else if ( lvCurFilter.selfContained() ) {
		        // Some types of filters don't have a Filter-Object & Data-Object.
		        // They will always have a Filter-Object, and may have a Data-Object.
		        // They must implement a selfRejectsPathname() method.

		        if ( lvCurFilter.selfRejectsPathname( pFinderItem.getAbsolutePath() ) )
		            return true;  // because lvCurFilter says so!  Item is REJECTED!
		        
		    } else {

		        // Types 0, 2, 3 and 5 reject only files. Types 1, 11 and 12 reject only folders.
		        // Types 7, 8, 9 and 10 apply to both. Type 4 and any unlisted type, such as 6,
		        // never reject. The first rejecting filter ends the loop.
		        switch ( lvCurFilter.getType() ) {
				case BJFilterFuncs.TYPE_FILENAME: 			if ( (!pFinderItem.isDirectory())	&&  (ivFltrFunc.filterThisFinderNameNO_MBTK(pFinderItem, lvCurFilter)))  
		                                                								    return true;
		                                            break;
				case BJFilterFuncs.TYPE_FOLDERNAME:	if ((pFinderItem.isDirectory())			&&	(ivFltrFunc.filterThisFinderNameNO_MBTK(pFinderItem, lvCurFilter)))
		                                                								    return true;
			                                            break;
				case BJFilterFuncs.TYPE_DATEMOD:	if ((!pFinderItem.isDirectory())        &&  (ivFltrFunc.filterThisModDateNO_MBTK(pFinderItem, lvCurFilter)))  
		                                                									return true;
						                                    break;
				case BJFilterFuncs.TYPE_DATECREATE:	if (!pFinderItem.isDirectory()) {
				                                                if (lvMBTKForker == null)  lvMBTKForker = doMakeForkerFromFile( pFinderItem );
				                                                if (ivFltrFunc.filterThisDate(lvMBTKForker, lvCurFilter))  return true;
						                                    }
						                                    break;
				case BJFilterFuncs.TYPE_LABEL: 		// does not filter out anything
						                                    break;
				case BJFilterFuncs.TYPE_SIZE:    	if ((!pFinderItem.isDirectory())        &&  (ivFltrFunc.filterThisSizeNO_MBTK(pFinderItem, lvCurFilter)))  
		                                                								    return true;
						                                    break;
				case BJFilterFuncs.TYPE_VISIBILITY:  		if (lvMBTKForker == null)  lvMBTKForker = doMakeForkerFromFile( pFinderItem );
				                                            if (ivFltrFunc.filterThisVisibility(lvMBTKForker, lvCurFilter))  return true;
						                                    break;
                case BJFilterFuncs.TYPE_TYPECODE:   if (lvMBTKForker == null)  lvMBTKForker = doMakeForkerFromFile( pFinderItem );
                                                            if (ivFltrFunc.filterThisTypeCode(lvMBTKForker, lvCurFilter))  return true;
                                                            break;
                case BJFilterFuncs.TYPE_CREATECODE: if (lvMBTKForker == null)  lvMBTKForker = doMakeForkerFromFile( pFinderItem );
                                                            if (ivFltrFunc.filterThisCreatorCode(lvMBTKForker, lvCurFilter))  return true;
                                                            break;
                case BJFilterFuncs.TYPE_FULLPATH:  if (ivFltrFunc.filterThisFinderNameNO_MBTK(pFinderItem, lvCurFilter))  return true;
                                                             
                                                            break; 
                case BJFilterFuncs.TYPE_FOLDERDATEMOD:  if ((pFinderItem.isDirectory())			&&  (ivFltrFunc.filterThisModDateNO_MBTK(pFinderItem, lvCurFilter)))  
		                                                									return true;
							                                break;
				case BJFilterFuncs.TYPE_FOLDERDATECREATE:  if (pFinderItem.isDirectory()) {
				                                                if (lvMBTKForker == null)  lvMBTKForker = doMakeForkerFromFile( pFinderItem );
				                                                if (ivFltrFunc.filterThisDate(lvMBTKForker, lvCurFilter))    return true;
							                                }
							                                break;
		    	        default:   if (DEVMODE)  {
		    	                    System.out.println(  "BJScanner.filterItemOut() was passed a Filter type that is not currently being handled: " + lvCurFilter.getType() );
		    	                }
		    	                BJLogger.addLine( "BJScanner.filterItemOut() was passed a Filter type that is not currently being handled: " + lvCurFilter.getType() );
		    	                break;
				}  // end of switch()

		    }  // end of if-else
		    
		}  // end of for()
        
	
		// Nothing produced a death sentence, so by golly this Item is going to
		// live!
		return false;
	}

	
	private FileForker doMakeForkerFromFile (File pFile) {
	    return BJFileUtil.makeForkerFromAbsolutePath( pFile );
	}
	
}
