/*
 * Acts as data source and delegate for the table that lists the items of the selected backup set.
 * It holds an editable copy of the set's items, fills the table's columns, and lets the user add
 * items through an open panel or by drag-and-drop, remove or uncheck them, or repoint a missing
 * item to a new location. mainSetsTableDidChange loads a set through setArray, and every addition
 * or repoint is canonicalized, has its aliases resolved and is checked for ancestor/descendant
 * conflicts before the vector changes. Size values arrive later: drawing a row with no stats posts
 * StartStatsForItem, and handleNtfyStatsForItemIsDone stores the byte count and broadcasts a new
 * selected-storage total. In Time Machine mode, drag-and-drop, double-click and the Add panel are
 * off, and the list is refreshed from Time Machine whenever the table's window becomes main.
 */
package com.veldero.ib.bu;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSMutableDictionary;
import com.apple.cocoa.foundation.NSMutableRect;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.apple.cocoa.foundation.NSSystem;
import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJConfig;
import com.bj5.core.BJDNC;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.core.Conversions;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.veldero.util.BJContinuumBuSetFuncs;
import com.tornetia.fileutils.MacAliasResolver;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

public class BJTblCntrlItems extends NSObject
	{
	private static final long serialVersionUID = 1L;

	private static final boolean DEVMODE = false;

	/**
	 * Working list behind the table, one element per row in display order; null while no backup
	 * set is selected, and every table callback treats null as an empty list.
	 */
	private Vector<BJdbBUItem> ivVector;	
	/**
	 * Completion selectors for the Add and Repoint sheets; they are built in awakeFromNib, so the
	 * sheets can only be shown after the nib has loaded.
	 */
	private NSSelector ivItemAddSlctr, ivItemRepointSlctr;
	/**
	 * One open panel shared by Add and Repoint; each of them sets every option it relies on before
	 * showing the sheet, so settings left by the other do not carry over.
	 */
	private NSOpenPanel ivPanel = NSOpenPanel.openPanel();
	NSWorkspace ivWrkSpc = NSWorkspace.sharedWorkspace();
	/**
	 * Scratch objects reused while producing the Icon column; they hold only the most recently
	 * drawn cell.
	 */
	File ivFileObj;	
	NSImage ivImg;
	/**
	 * Every file icon handed to the table is scaled to this 16x16 size before it is returned.
	 */
	NSSize ivNewImgSz = new NSSize(16.0f, 16.0f);
	
	private NSButton ibBtnItemAdd, ibBtnItemRemove, ibBtnItemOptions;
	private NSTableView ibTableViewItems;
	private BJTblCntrlSets ibBkupSetsMaster;
	private BJTblCntrlFilters ibDataSourceItemFltrs;
	private NSTextField ibTxtListCount;
	
	/**
	 * Read once at construction; when true, canMakeConfigChanges allows every change without
	 * asking the sets controller.
	 */
	private final boolean configChangeUnlimited;
	
	/**
	 * Sets up the forker factory before any FileForker.MakeOne call made by this class, and fixes
	 * the unlimited-changes flag for the lifetime of the object.
	 */
	private BJTblCntrlItems() { 
		// initialize with unlimited flag from config
		BJFileUtil.safeSetupForkerFactory();
		configChangeUnlimited = BJConfig.getBoolean("bulists.change.unlimited");
	}
	
	/**
	 * Used to keep alias resolution from following an SMB share root; the decision itself is made
	 * by the core workspace.
	 */
	private boolean isSMBRoot(FileForker forker, File file) {
		return CoreBridge.coreWorkspace().isSMBRoot(forker, file);
	}

	/**
	 * Outlets are connected only at this point, so drag types, the double-click action and the
	 * sheet selectors are set up here rather than in the constructor. Add stays disabled until
	 * mainSetsTableDidChange receives a non-null set, and Options stays hidden until a missing
	 * item is selected.
	 */
	public void awakeFromNib()
		{
		// Drag-and-drop and double-click are registered only outside Time Machine mode, where the
		// user edits the list by hand.
		if(!BJConfig.isTMAware())
			{
			NSMutableArray dragTypesArray = new NSMutableArray();
			dragTypesArray.addObject("NSFilenamesPboardType");
			ibTableViewItems.registerForDraggedTypes(dragTypesArray);
	
			Class[] lvClasses = { com.apple.cocoa.application.NSTableView.class };
			NSSelector lvSelector = new NSSelector("tableDblClickItem", lvClasses);
			ibTableViewItems.setDoubleAction(lvSelector);
			}
		
		// The argument types must match the itemAddPanelDidEnd and itemRepointPanelDidEnd
		// signatures, or the sheet cannot call back into this object.
		Class[] lvClasses2 = { com.apple.cocoa.application.NSOpenPanel.class, int.class, Object.class };
		ivItemAddSlctr = new NSSelector("itemAddPanelDidEnd", lvClasses2);
		ivItemRepointSlctr = new NSSelector("itemRepointPanelDidEnd", lvClasses2);		
		
		ibBtnItemAdd.setEnabled(false);
		ibBtnItemOptions.setHidden(true);
		ibBtnItemOptions.setEnabled(false);
		
		setListCount(0);
		
		addNotifyObservers();
		}
	
	/**
	 * Replaces the working list with new BJdbBUItem objects filled field by field from the given
	 * ones, so later edits in this table change these objects and not the objects of the vector
	 * that was passed in. A null argument clears the list and shows "0 items"; the count label is
	 * set before the copy loop runs.
	 */
	private void setArray(Vector<BJdbBUItem> pVector)
		{
		if(pVector == null)
			{
			ivVector = null;
			setListCount(0);
			}
		else
			{
			setListCount(pVector.size());
			ivVector = new Vector<BJdbBUItem>(pVector.size());
			
			BJdbBUItem lvNewItem = null;
	
			for(BJdbBUItem lvOrigBUItem : pVector)				
				{
				lvNewItem = new BJdbBUItem();
				
				lvNewItem.setUniqueId(				lvOrigBUItem.getUniqueId());
				lvNewItem.setType(					lvOrigBUItem.getType());
				lvNewItem.setFullPath(				lvOrigBUItem.getFullPath());
				lvNewItem.setItemName(				lvOrigBUItem.getItemName());
				lvNewItem.setVolume(				lvOrigBUItem.getVolume());
				lvNewItem.setComputerName(			lvOrigBUItem.getComputerName());
				
				lvNewItem.setUsername(				lvOrigBUItem.getUsername());
				lvNewItem.setPassword(				lvOrigBUItem.getPassword());
				lvNewItem.setZone(					lvOrigBUItem.getZone());
				lvNewItem.setRemoteVol(				lvOrigBUItem.getRemoteVol());
				lvNewItem.setRevOption(				lvOrigBUItem.getRevOption());
				
				lvNewItem.setRevOpt1Copies(			lvOrigBUItem.getRevOpt1Copies());
				lvNewItem.setRevOpt2Copies(			lvOrigBUItem.getRevOpt2Copies());
				lvNewItem.setRevOpt2Days(			lvOrigBUItem.getRevOpt2Days());
				lvNewItem.setDelOption(				lvOrigBUItem.getDelOption());
				lvNewItem.setDelOpt1Days(			lvOrigBUItem.getDelOpt1Days());
				
				lvNewItem.setDelOpt2DaysAll(		lvOrigBUItem.getDelOpt2DaysAll());
				lvNewItem.setDelOpt2DaysRevs(		lvOrigBUItem.getDelOpt2DaysRevs());
				lvNewItem.setResolveAliases(		lvOrigBUItem.getResolveAliases());
				lvNewItem.setFollowSymLinks(		lvOrigBUItem.getFollowSymLinks());
				lvNewItem.setDontRecompress(		lvOrigBUItem.getDontRecompress());
				
				lvNewItem.setAScrpBefore(			lvOrigBUItem.getAScrpBefore());
				lvNewItem.setAScrpAfter(			lvOrigBUItem.getAScrpAfter());
				lvNewItem.setFilters(				lvOrigBUItem.getFilters());
				lvNewItem.setScanTtlBytes(			lvOrigBUItem.getScanTtlBytes());
				lvNewItem.setScanTtlFiles(			lvOrigBUItem.getScanTtlFiles());
				
				lvNewItem.setScanTtlFolders(		lvOrigBUItem.getScanTtlFolders());
				lvNewItem.setScanFltBytes(			lvOrigBUItem.getScanFltBytes());
				lvNewItem.setScanFltFiles(			lvOrigBUItem.getScanFltFiles());
				lvNewItem.setScanFltFolders(		lvOrigBUItem.getScanFltFolders());
				lvNewItem.setScanPrmssnErrs(		lvOrigBUItem.getScanPrmssnErrs());
				
				lvNewItem.setScanStatus(			lvOrigBUItem.getScanStatus());
				lvNewItem.setSelectorType(			lvOrigBUItem.getSelectorType());
				lvNewItem.setIncludeInManualBackups(lvOrigBUItem.getIncludeInManualBackups());
				lvNewItem.setUseCstmFltrs(			lvOrigBUItem.getUseCstmFltrs());
				lvNewItem.setUseGlblFltrs(			lvOrigBUItem.getUseGlblFltrs());
				
				lvNewItem.setUseSetFltrs(			lvOrigBUItem.getUseSetFltrs());				
				lvNewItem.setRootFitUniqueId(		lvOrigBUItem.getRootFitUniqueId());
				lvNewItem.setIsDeletedFromSet(		lvOrigBUItem.getIsDeletedFromSet());

				lvNewItem.setTSAdded(				lvOrigBUItem.getTSAdded());
				lvNewItem.setTSModified(			lvOrigBUItem.getTSModified());
				lvNewItem.setTSDeletedFromSet(		lvOrigBUItem.getTSDeletedFromSet());
				
				lvNewItem.setAliasRefBlob(			lvOrigBUItem.getAliasRefBlob());
				lvNewItem.setPendActnType(			lvOrigBUItem.getPendActnType());
				lvNewItem.setPendOrigAliasRefBlob(	lvOrigBUItem.getPendOrigAliasRefBlob());
				lvNewItem.setPendOrigFullPath(		lvOrigBUItem.getPendOrigFullPath());
				
				lvNewItem.setRltvPathType(			lvOrigBUItem.getRltvPathType());
				lvNewItem.setRltvPathPath(			lvOrigBUItem.getRltvPathPath());
				lvNewItem.setScanPrmssnErrArray(	lvOrigBUItem.getScanPrmssnErrArray());
				
				// Order is kept, so row n of the table is element n of the source vector.
				ivVector.add(lvNewItem);
				}
			}
		}

	/** This should only be used to read all the items in preparation
	 * for saving them, etc.	 */
	public Vector<BJdbBUItem> getArray() { return ivVector; }

	/**
	 * Takes the next item id from the settings database, attaches an alias blob for the file,
	 * appends the item as the last row and posts BJListBoxChanged. An IOException from alias
	 * creation propagates before the vector is changed; processNewItemsArray catches it and
	 * IllegalArgumentException and logs them per item.
	 */
	private void addItem(File pNewItem) throws IOException
		{
		short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
		BJdbBUItem lvBUItem = new BJdbBUItem(lvNextItemUnique, pNewItem);
		
		/* add the alias record for it, as well */
		lvBUItem.setAliasRefBlob(generateAliasForFile(pNewItem));
		
		ivVector.add(lvBUItem);
		
		setListCount(ivVector.size());
		
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
		}
	
	/**
	 * Builds an alias record for the file's absolute path, which is stored with the item so the
	 * item can be located again later; used by both add and repoint.
	 */
	public byte[] generateAliasForFile(File pFile) throws IOException
		{
		MacAliasResolver lvRslvr = new MacAliasResolver(FileForker.MakeOne());
		byte[] lvAliasBlob = lvRslvr.createBlob(pFile.getAbsolutePath());
		return lvAliasBlob;
		}
	
	/**
	 * Row numbers index the working vector directly; a row outside the vector makes elementAt
	 * throw rather than return null.
	 */
	private BJdbBUItem getItem(int pRow) { return ivVector.elementAt(pRow); }
	
	private void updateItem(BJdbBUItem pItem, int pRow) { ivVector.setElementAt(pItem, pRow); }

	/**
	 * Removes the row, refreshes the count label and notifies listeners; it always returns true,
	 * and the caller reloads the table and marks the window dirty.
	 */
	private boolean removeItem(int pRow)
		{
		ivVector.removeElementAt(pRow);
		
		setListCount(ivVector.size());
		
		NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
		
		return true;
		}
	
	public void deselectAllRows() { ibTableViewItems.deselectAll(null); }
	
	/**
	 * Called when the selected backup set changes; a null set clears the list and disables Add.
	 * The table is reloaded and the storage total re-sent in both cases, so storage views show 0
	 * bytes when no set is selected.
	 */
	public void mainSetsTableDidChange(BJdbBackupSet pBUSet)
		{		
		if(pBUSet == null)
			{
			setArray(null);
			ibBtnItemAdd.setEnabled(false);
			}
		else
			{
			setArray(pBUSet.getBUItems());
			ibBtnItemAdd.setEnabled(true);
			}
		ibTableViewItems.reloadData();
		
		/* update any storage views */
		totalBytesAndSendStrgNotification();
		}
	
	/* shared by the Add panel and drag-and-drop onto the list box, so that
	 * both go through the same processing. */
	private void processNewItemsArray(NSArray pFilesArray)
		{
		// A null array returns before any reload, alert or notification happens.
		if(pFilesArray == null)
			return;
		
		// Every candidate is handled on its own: any failure marks lvSomeItemsNotAdded and moves
		// on to the next path, so one bad path does not stop the others, and a single alert is
		// shown after the loop.
		boolean lvDidAddItem = false, lvSomeItemsNotAdded = false;
		
		File lvChosenItem;
		FileForker lvMBTKForker;
		Pathname lvMBTKPathObj;
		File lvCanonItem;
		
		for (Enumeration<?> enumerator = pFilesArray.objectEnumerator(); enumerator.hasMoreElements(); )
			{
			Object anObject = enumerator.nextElement();
			
			try 
				{
				// Paths from the panel and the pasteboard arrive as Strings; a non-String element
				// fails the cast and is caught by the outer handler as a skipped item.
				lvChosenItem = new File((String) anObject);
				
				/* get the canonical filepath, to remove symlinks, i.e. '/cores'		 */
				try
					{
					lvCanonItem = lvChosenItem.getCanonicalFile();
					}
				catch (Exception e)
					{
					BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
					lvSomeItemsNotAdded = true;
					continue;
					}
				
				/* dereference any aliases (recursively) */
				try
					{
					lvMBTKForker = FileForker.MakeOne();
					lvMBTKPathObj = new Pathname();
					lvMBTKPathObj.setPath(lvCanonItem.getAbsolutePath());
					lvMBTKForker.usePathname(lvMBTKPathObj);
					
					// Counts resolution steps; the loop breaks once the count passes 10, so at
					// most 11 resolutions are tried. Alias resolution is skipped altogether when
					// the path is an SMB root.
					int lvLoopCounter = 0;

					if (lvMBTKForker.isAlias() && (!isSMBRoot(lvMBTKForker, lvCanonItem)))
						{
						Pathname lvRslvdPath;
						while (lvMBTKForker.isAlias())
							{
							lvRslvdPath = lvMBTKForker.makeResolved();
							if(lvRslvdPath == null) 
								{ BJLogger.addLine("lvRslvdPath was null for: " + lvMBTKForker.getLeafName()); break; }  /* defend against loop */
							lvMBTKForker.usePathname(lvRslvdPath);
							
							lvLoopCounter++;
							if(lvLoopCounter > 10) break;  /* an okay defense against alias-loops */
							}
						
						// If the chain still ends on an alias (a null resolution or the step limit
						// was hit), the item is skipped instead of adding the alias file itself.
						if (lvMBTKForker == null || lvMBTKForker.isAlias())
							{
							lvSomeItemsNotAdded = true;
							continue;
							}
		
						// From here on the resolved target stands in for the chosen path, both for
						// the conflict check and for the stored item.
						lvCanonItem = new File(lvMBTKForker.getPathname().getPath());
						}
					}
				catch (Exception e)
					{
					BJLogger.addLine("Could not obtain reference to selected item(2).  Reason:  " + e.getMessage());
					lvSomeItemsNotAdded = true;
					continue;
					}
				
				/* check if this item, or any of its ancestors or descendants, already exist in the set. */
				if(conflictsWithExistingItem(lvCanonItem))
					{
					lvSomeItemsNotAdded = true;
					continue;
					}
				
				try
					{
					// addItem posts BJListBoxChanged once for each item added, while the reload
					// and storage total below run once for the whole batch.
					addItem(lvCanonItem);
					lvDidAddItem = true;
					} 
				catch (IllegalArgumentException iae)
					{
					BJLogger.addLine("Could not add " + lvCanonItem.getAbsolutePath() + " to backup set.  Reason:  " + iae.getMessage());
					lvSomeItemsNotAdded = true;
					continue;
					}
				catch (IOException ioe)
					{
					BJLogger.addLine("Could not add " + lvCanonItem.getAbsolutePath() + " to backup set.  Reason(IO):  " + ioe.getMessage());
					lvSomeItemsNotAdded = true;
					continue;
					}
				} 
			catch (Exception e)
				{
				BJLogger.addLine("Caught exception processing Item to add.  Reason:  " + e.getMessage());
				lvSomeItemsNotAdded = true;
				continue;
				}
			}
			
		// The window is marked dirty only when at least one item actually went in; the table
		// reload and storage total run even when every item was rejected.
		if(lvDidAddItem)
			ibBkupSetsMaster.setDirtyWindow(true);
		ibTableViewItems.reloadData();
		
		/* update any storage views */
		totalBytesAndSendStrgNotification();
		
		if(lvSomeItemsNotAdded)
			{
			NSAlertPanel.runCriticalAlert("Problem encountered.", "Some items could not be added to this Backup Set.  Please see Log for details.", null, null, null);
			}
		}
	
	/**
	 * Appends a separator to directory paths so the prefix tests match whole path components only:
	 * the folder "/a/Doc" becomes "/a/Doc/", which is not a prefix of "/a/Docs/x", whereas a bare
	 * "/a/Doc" would be.
	 */
	private String conflictCheckingPath(String pathname, boolean isDir) {
		if (isDir && !pathname.endsWith(File.separator)) {
			pathname += File.separator;
		}
		return pathname;
	}
	
	/**
	 * Rejects a candidate whose normalized path is a prefix of an existing item's path (ancestor)
	 * or has an existing item's path as a prefix (descendant). Because equal paths match both
	 * tests, adding the same path again is rejected as an ancestor. Each rejection writes its
	 * reason to the log.
	 */
	private boolean conflictsWithExistingItem(File candidateFile) {
		// With no set loaded, nothing is rejected, and the root check below is not reached either.
		if(ivVector == null) return false;  /* no existing paths */

					
		String lvPathCandidate = conflictCheckingPath(candidateFile.getAbsolutePath(), candidateFile.isDirectory());
		String lvPathExisting;
			
		/* check if a backup of the filesystem 'root' was attempted.  This
		 * is not permitted. */
		if (BJConfig.getBoolean("opt.reject.root")) {
			if (lvPathCandidate.equals("/")) {
				BJLogger.addLine("Could not add " + lvPathCandidate + " to backup set. " + 
					"It's the file-system root.");
				return true;			
			}
		}

		BJdbBUItem lvCurItem;

		Iterator<BJdbBUItem> lvIterator = ivVector.iterator();
		while (lvIterator.hasNext()) {
			lvCurItem = lvIterator.next();
			
			if (lvCurItem == null) {
				continue;
			}
				
			// Example: existing folder "/Users/a/Docs" is checked as "/Users/a/Docs/"; candidate
			// "/Users/a/Docs/f.txt" starts with it, so it is refused as a descendant.
			lvPathExisting = conflictCheckingPath(lvCurItem.getFullPath(), lvCurItem.getIsFolder());

			if (lvPathExisting.startsWith(lvPathCandidate)) {
				BJLogger.addLine("Could not add " + lvPathCandidate + " to backup set. " + 
					"It's an ancestor of this existing item: " + lvPathExisting);
				return true;			 
			}

			if (lvPathCandidate.startsWith(lvPathExisting)) {
				BJLogger.addLine("Could not add " + lvPathCandidate + " to backup set. " + 
					"It's a descendant of this existing item: " + lvPathExisting);
				return true;			 
			}
		}
			
		return false;
		}

	/**
	 * Opens the Add sheet over the main window; the chosen paths reach processNewItemsArray
	 * through itemAddPanelDidEnd. Does nothing in Time Machine mode.
	 */
	protected void pshItemAdd(NSButton sender)
		{
		if(BJConfig.isTMAware()) 
			return;
			
		ivPanel.setCanChooseDirectories(true);
		ivPanel.setCanChooseFiles(true);
		ivPanel.setAllowsMultipleSelection(true);
		ivPanel.setResolvesAliases(true);
		ivPanel.setPrompt("Add");

		/* package or directory ? */
		int lvMouseFlags = sender.cell().mouseDownFlags();
		if ((lvMouseFlags & NSEvent.AlternateKeyMask) != 0)
			ivPanel.setTreatsFilePackagesAsDirectories(true);
		else
			ivPanel.setTreatsFilePackagesAsDirectories(false);

		ivPanel.beginSheetForDirectory(null, null, null, ibBkupSetsMaster.getMainWindow(), this, ivItemAddSlctr, null);
		}
	/**
	 * Only an OK return is processed; any exception is logged here so it never reaches the sheet
	 * machinery.
	 */
	protected void itemAddPanelDidEnd(NSOpenPanel pSheet, int pReturnCode, Object pContextInfo)
		{
		try
			{
			if (pReturnCode != NSPanel.OKButton)
				return;
			
			processNewItemsArray(pSheet.filenames());
			} 
		catch (Exception e) 
			{
			BJLogger.addLine("An exception occurred while processing items to Add: " + e.getMessage());
			}
		}
	
	/**
	 * The Options button starts a stats scan for the selected item, or aborts one when Option is
	 * held; the item's id and path travel in the notification's userInfo.
	 */
	protected void pshItemOptions(NSButton sender)
		{
		int lvRow = ibTableViewItems.selectedRow();
		if (lvRow < 0)
			return;

		BJdbBUItem lvBUItem = getItem(lvRow);
		if (lvBUItem == null)
			return;
		
		/* post a notification to start (or, with option key, abort) a scan */
		NSMutableDictionary userInfo = new NSMutableDictionary();
		userInfo.setObjectForKey(lvBUItem.getUniqueId(), "bitmUniqueId");
		userInfo.setObjectForKey(lvBUItem.getFullPath(), "bitmFullPath");

		int lvMouseFlags = sender.cell().mouseDownFlags();
		if ((lvMouseFlags & NSEvent.AlternateKeyMask) != 0)
			NSNotificationCenter.defaultCenter().postNotification(new NSNotification("AbortStatsForItem", this, userInfo));
		else
			NSNotificationCenter.defaultCenter().postNotification(new NSNotification("StartStatsForItem", this, userInfo));
		}
	
	/**
	 * The action type is handed unchanged to the sets controller: remove and uncheck pass 0,
	 * repoint passes 1.
	 */
	private boolean canMakeConfigChanges(NSControl pSender, int pActionType) {
		if (configChangeUnlimited)
			return true;
			
		return ibBkupSetsMaster.canMakeConfigChanges(pSender, pActionType);
	}
	
	/**
	 * Removes only the single selected row; with nothing selected, nothing happens, and the
	 * permission check still runs first.
	 */
	protected void pshItemRemove(NSButton sender)
		{
		if(!canMakeConfigChanges(sender, 0))
			return;
		
		if (ibTableViewItems.selectedRow() >= 0)
			if (removeItem(ibTableViewItems.selectedRow()))
				{
				ibTableViewItems.reloadData();
				ibBkupSetsMaster.setDirtyWindow(true);
				
				/* update any storage views */
				totalBytesAndSendStrgNotification();
				}
		}
	
	/**
	 * Adds up BJContinuumBuSetFuncs.selectedStorageForItem for every item and broadcasts the sum
	 * as totalBytesSelected in an slctdStrgChange event; a null list broadcasts 0.
	 */
	private void totalBytesAndSendStrgNotification()
		{
		long lvTotalBytesOfAllItems = 0;
		BJdbBUItem lvBUItem;
		
		if(ivVector != null)
			{
			Iterator<BJdbBUItem> lvIterator = ivVector.iterator();
			while(lvIterator.hasNext())
				{
				lvBUItem = lvIterator.next();
				
				lvTotalBytesOfAllItems += BJContinuumBuSetFuncs.selectedStorageForItem(lvBUItem);
				}
			}
		
		BJDNC.postWithPidAndExtras("slctdStrgChange", "StrgEvent", new Long(lvTotalBytesOfAllItems), "totalBytesSelected");
		}
	
	/**
	 * Repointing is offered only for an item whose stored path no longer exists; an existing path,
	 * a missing selection or an item type other than file or folder just beeps.
	 */
	protected void pshItemRepoint(NSButton sender)
		{
		if(!canMakeConfigChanges(sender, 1))
			return;
		
		int lvRow = ibTableViewItems.selectedRow();
		if (lvRow < 0)
			{
			NSApplication.beep();
			return;
			}
		
		BJdbBUItem lvBUItem = getItem(lvRow);
		if(lvBUItem == null)
			{
			NSApplication.beep();
			return;
			}
		
		File lvFileObj = new File(lvBUItem.getFullPath());
		if (lvFileObj.exists())
			{
			NSApplication.beep();
			return;
			}

		// The panel lets the user pick only the same kind of object the item was: files for a file
		// item, folders for a folder item.
		if (lvBUItem.getType() == BJdbBUItem.TYP_FILE)
			{
			ivPanel.setCanChooseDirectories(false);
			ivPanel.setCanChooseFiles(true);
			}
		else if (lvBUItem.getType() == BJdbBUItem.TYP_FOLDER)
			{
			ivPanel.setCanChooseDirectories(true);
			ivPanel.setCanChooseFiles(false);
			}
		else
			{
			NSApplication.beep();
			return;
			}
		
		ivPanel.setAllowsMultipleSelection(false);
		ivPanel.setResolvesAliases(true);
		ivPanel.setPrompt("Select");
		
		/* package or directory ? */
		int lvMouseFlags = sender.cell().mouseDownFlags();
		if ((lvMouseFlags & NSEvent.AlternateKeyMask) != 0)
			ivPanel.setTreatsFilePackagesAsDirectories(true);
		else
			ivPanel.setTreatsFilePackagesAsDirectories(false);
		
		/* pass the table row along to the sheet's completion handler */
		NSMutableDictionary lvUserInfoDict = new NSMutableDictionary();
		// The sheet is asynchronous, so the row is carried in the context dictionary and read back
		// in itemRepointPanelDidEnd instead of reading the selection again.
		lvUserInfoDict.setObjectForKey(new Integer(lvRow), "TableRow");

		ivPanel.beginSheetForDirectory(null, null, null, ibBkupSetsMaster.getMainWindow(), this, ivItemRepointSlctr, lvUserInfoDict);
		}
	/**
	 * Applies the repoint to the row saved in the context: the chosen path is canonicalized, its
	 * aliases resolved and its conflicts checked in the same way as an addition, and each failure
	 * beeps and leaves the item untouched. Only the first entry of the panel's result is used.
	 */
	protected void itemRepointPanelDidEnd(NSOpenPanel pSheet, int pReturnCode, Object pContextInfo)
		{
		try
			{
			if (pReturnCode != NSPanel.OKButton)
				return;
			
			int lvRow = Conversions.extractIntFromDictObj(((NSDictionary) pContextInfo).valueForKey("TableRow"));
			if(lvRow < 0)
				{
				NSApplication.beep();
				return;
				}
			
			BJdbBUItem lvBUItem = getItem(lvRow);
			if(lvBUItem == null)
				{
				NSApplication.beep();
				return;
				}
			
			try
				{
				// The item's own current path is still in the list during this check, so a new
				// location inside or above it is refused as well.
				File lvChosenItem = new File((String) pSheet.filenames().objectAtIndex(0));
				
				/* get the canonical filepath, to remove symlinks, i.e. '/cores'		 */
				File lvCanonItem;
				try
					{
					lvCanonItem = lvChosenItem.getCanonicalFile();
					}
				catch (Exception e)
					{
					BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
					NSApplication.beep();
					return;
					}
				
				/* dereference any aliases (recursively) */
				try
					{
					FileForker lvMBTKForker = FileForker.MakeOne();
					Pathname lvMBTKPathObj = new Pathname();
					lvMBTKPathObj.setPath(lvCanonItem.getAbsolutePath());
					lvMBTKForker.usePathname(lvMBTKPathObj);
					
					int lvLoopCounter = 0;

					if (lvMBTKForker.isAlias() && (!isSMBRoot(lvMBTKForker, lvCanonItem)))
						{
						Pathname lvRslvdPath;
						while (lvMBTKForker.isAlias())
							{
							lvRslvdPath = lvMBTKForker.makeResolved();
							if(lvRslvdPath == null) 
								{ BJLogger.addLine("lvRslvdPath was null for: " + lvMBTKForker.getLeafName());  break; }  /* defend against loop */
							lvMBTKForker.usePathname(lvRslvdPath);
							
							lvLoopCounter++;
							if(lvLoopCounter > 10) break;  /* an okay defense against alias-loops */
							}
						
						if (lvMBTKForker == null || lvMBTKForker.isAlias())
							{
							NSApplication.beep();
							return;
							}
		
						lvCanonItem = new File(lvMBTKForker.getPathname().getPath());
						}
					}
				catch (Exception e)
					{
					BJLogger.addLine("Could not obtain reference to selected item(2).  Reason:  " + e.getMessage());
					NSApplication.beep();
					return;
					}
				
				/* check if this item, or any of its ancestors or descendants, already exist in the set. */
				if(conflictsWithExistingItem(lvCanonItem))
					{
					NSApplication.beep();
					return;
					}
				
				/* if the item has no pending action yet, record one and save the
				 * original path and alias.  otherwise leave the original info
				 * intact. */
				if(lvBUItem.getPendActnType() == BJdbBUItem.PNDACTN_NONE)
					{
					lvBUItem.setPendActnType(BJdbBUItem.PNDACTN_REPOINT);
					lvBUItem.setPendOrigFullPath(lvBUItem.getFullPath());
					lvBUItem.setPendOrigAliasRefBlob(lvBUItem.getAliasRefBlob());
					}
				
				/* actually do the change... */
				lvBUItem.setFullPath(lvCanonItem.getCanonicalPath());
				lvBUItem.setAliasRefBlob(generateAliasForFile(lvCanonItem));
				// Setting the scan status back to 0 makes the next Size cell drawn for this row
				// start a fresh stats scan for the new location.
				lvBUItem.setScanStatus(0);
				updateItem(lvBUItem, lvRow);
				} 
			catch (Exception e)
				{
				BJLogger.addLine("Caught exception processing Item.  Reason:  " + e.getMessage());
				NSApplication.beep();
				return;
				}
			
			ibTableViewItems.reloadData();
			ibBkupSetsMaster.setDirtyWindow(true);

			/* update any storage views */
			totalBytesAndSendStrgNotification();
			} 
		catch (Exception e) 
			{
			BJLogger.addLine("An exception occurred while processing item to Repoint: " + e.getMessage());
			}
		}

	/**
	 * Example: 0 gives "0 items", 1 gives "1 item", 3 gives "3 items".
	 */
	private void setListCount(int pCount)
		{
		String lvText = "";
	
		if(pCount == 1)
			lvText = "1 item";
		else
			lvText = "" + pCount + " items";
	
		ibTxtListCount.setStringValue(lvText);
		}

	protected void tableClickItem(NSTableView sender) { }  /* included to provide a click-handler  */
	/**
	 * Registered as the double-click action in awakeFromNib; it returns at once when no row is
	 * selected.
	 */
	protected void tableDblClickItem(NSTableView sender)
		{ 
		if (ibTableViewItems.selectedRow() < 0)
			return;
		}

	protected boolean selectionShouldChangeInTableView(NSTableView pTableView)
		{
		// always permit selection changes
		int lvRow = ibTableViewItems.selectedRow();
		if (lvRow < 0)
			return true;

		return true;
		}
	
	/**
	 * Remove is enabled for any selection. Options is revealed only when the selected item's path
	 * is missing on disk, and in Time Machine mode it is enabled but stays hidden. The filters
	 * data source then receives the selected item, or null when nothing is selected.
	 */
	protected void tableViewSelectionDidChange (NSNotification aNotification)
		{				
		int lvRow = ibTableViewItems.selectedRow();
		BJdbBUItem lvBUItem = null;
		
		if (lvRow < 0)
			{
			ibBtnItemRemove.setEnabled(false);
			ibBtnItemOptions.setEnabled(false);
			ibBtnItemOptions.setHidden(true);
			ibBtnItemOptions.setEnabled(false);
			}
		else
			{
			ibBtnItemRemove.setEnabled(true);
			
			/* show the options button only if the selected item no longer exists on disk. */
			ibBtnItemOptions.setHidden(true);
			ibBtnItemOptions.setEnabled(false);
			lvBUItem = getItem(lvRow);
			if (lvBUItem != null) {
				String lvFullPath = lvBUItem.getFullPath();
				File lvFileObj = new File(lvFullPath);
				if (!lvFileObj.exists()) {
					if(!BJConfig.isTMAware()) /* no storage components in TM 'list' */
						ibBtnItemOptions.setHidden(false);
					ibBtnItemOptions.setEnabled(true);
				}
			}
		}

		// update the associated filters' data source directly...		 		
		if(ibDataSourceItemFltrs != null)
			ibDataSourceItemFltrs.setCurrentBUItem(lvBUItem);
		
		}

	/**
	 * The Size tooltip shows the exact net byte count (total minus filtered) once the scan has
	 * finished, with grouping from the default locale; other columns show the full path, or the
	 * relative path when the item has one.
	 */
	protected String tableViewToolTipForCell(NSTableView aTableView, NSCell aCell, NSMutableRect rect, NSTableColumn pTableColumn, int row, NSPoint mouseLocation)
		{
		if(row < 0) return null;
		
		BJdbBUItem lvBUItem = getItem(row);
		
		if(lvBUItem == null) return null;
		
		String lvColID = (String) pTableColumn.identifier();
		
		if(ivVector == null)
			return "<Vector error>";
		
		if(lvColID.equals("Size"))
			{
			// Scan status is 0 before any scan, 1 once a scan was requested from the table, and 2
			// after handleNtfyStatsForItemIsDone stored the result.
			if(lvBUItem.getScanStatus() == 2)
				{
				NumberFormat lvByteFormatter = NumberFormat.getNumberInstance();
	
				return lvByteFormatter.format(lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes()) + " bytes";
				}
			else
				return "Calculating bytes";
			}
		else if(lvColID.equals("Checked"))
			{
			return "Check all items you would like to include in your backups.";
			}
		
		String lvPathToShow = null;
		if(lvBUItem.getRltvPathType() == BJdbBUItem.RLTVPATH_NONE)
			lvPathToShow = lvBUItem.getFullPath();
		else
			lvPathToShow = lvBUItem.getRltvPathPath();
		
		return lvPathToShow;
		}
	
	protected int numberOfRowsInTableView(NSTableView pTableView)
		{
		if (ivVector != null)
			return ivVector.size();
		else
			return 0;
		}
	
	/**
	 * Supplies each cell from the row's item, keyed by the column identifier; any RuntimeException
	 * is swallowed and the cell shows "<error>". Unknown column identifiers show "<empty>".
	 */
	protected Object tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow)
		{
		try
			{
			String lvColID = (String) pTableColumn.identifier();
			
			if(ivVector == null)
				return "<Vector error>";
			
			BJdbBUItem lvBUItem = null;
			if(pRow < 0 || pRow >= ivVector.size())
				return "<row error>";
			else
				lvBUItem = ivVector.elementAt(pRow);
			
			if(lvBUItem == null)
				return "<null Item error>";
			
			String lvFullPath = lvBUItem.getFullPath();
			// The Name and Location columns split the path at its last separator: "/Users/a/Docs"
			// gives the Name "Docs" and the Location "/Users/a/". A path without a separator shows
			// as blank in both.
			int lvIndex = lvFullPath.lastIndexOf(File.separator);
			
			if(lvColID.equals("Name"))
				{
				if(lvIndex < 0)
					return "";
				return lvFullPath.substring(lvIndex + 1, lvFullPath.length());
				}
			else if(lvColID.equals("Size"))
				{
				// Time Machine should not display stats for deleted items, just blank row
				if (BJConfig.isTMAware()) {
					if (lvBUItem.getIsDeletedFromSet()) {
						return " ";
					}	
				}
				
				BJLogger.addTrace("table.view", "row: " + pRow + ", status: " + lvBUItem.getScanStatus());
				
				if(lvBUItem.getScanStatus() == 2)
					{
			        // Example: a finished item with 3145728 total and 1048576 filtered bytes shows
			        // as "2 MB".
			        return formatBytesAsStringGivenLong(lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes());
			        }
				else if(lvBUItem.getScanStatus() == 1)
					{
					// A scan still in progress shows the partial net total, or a blank cell while
					// it is zero or negative.
					long lvBytes = lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes();
					if(lvBytes <= 0L)
						return null;
			        return formatBytesAsStringGivenLong(lvBytes);
					}
				else if(lvBUItem.getScanStatus() == 0)
					{
					// The status is set to 1 before the scan notification is posted, so later
					// redraws of the same row do not start a second scan.
					lvBUItem.setScanStatus(1);
					kickoffStatsForTableRow(pRow);  /* start a stats scan for this row */
					long lvBytes = lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes();
					if(lvBytes <= 0L)
						return null;
			        return formatBytesAsStringGivenLong(lvBytes);
					}
				else
					return "<error>";
				}
			else if(lvColID.equals("Location"))
				{
				if(lvIndex < 0)
					return "";
				return lvFullPath.substring(0, (lvIndex + 1));
				}
			else if(lvColID.equals("Icon"))
				{
				if(lvIndex < 0)
					return null;
				    
				try
					{
					ivFileObj = new File(lvFullPath);
					if (ivFileObj.exists() == false)
						{
						// Missing items get the bundled MissingItem image instead of a workspace
						// icon, and it is returned without resizing.
						ivImg = NSImage.imageNamed("MissingItem.tiff");
						if(ivImg == null)
							{
							BJLogger.addLine("Error image is null!");
							return null;
							}
						return ivImg;
						}
					
					ivImg = ivWrkSpc.iconForFile(lvFullPath);
					   
					if(ivImg == null)
						{
						BJLogger.addLine("File exists but no icon found: " + lvFullPath);
						ivImg = NSImage.imageNamed("MissingItem.tif");
						
						if(ivImg == null)
							return null;
						
						return ivImg;
						}
					
					ivImg.setSize(ivNewImgSz);
					
					return ivImg;
					} 
				catch (Exception e) 
					{
					BJLogger.addLine("Exception in tableViewObjectValueForLocationfor 'Icon': " + e.getMessage());
					}
				return null;
				}
			else if(lvColID.equals("Checked"))
				{
				// The checkbox reads 1 for every item not marked deleted from the set and 0
				// otherwise.
				if(lvBUItem.getIsDeletedFromSet() == false)
					return new Integer(1);
				else
					return new Integer(0);
				}
			
			return "<empty>";
			}
		catch (RuntimeException e)
			{
			}
		
		return "<error>";
		}

	/**
	 * Only the Checked column is editable. Checking an item is always allowed; unchecking needs
	 * permission and simply returns when it is refused. The new state is saved at once through the
	 * sets controller.
	 */
	protected void tableViewSetObjectValueForLocation(NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex)
		{
		String lvColID = (String) aTableColumn.identifier();
		
		if(lvColID.equals("Checked"))
			{
			int lvChkValue = ((Integer) anObject).intValue();
			
			/* only unchecking an item is regarded as a config change */
			if(lvChkValue != 1)
				{
				if(!canMakeConfigChanges(aTableView, 0))
					return;
				}
			
			BJdbBUItem lvBUItem = getItem(rowIndex);
			if(lvChkValue == 1)
				lvBUItem.setIsDeletedFromSet(false);
			else
				lvBUItem.setIsDeletedFromSet(true);
			
			/* push the changes */
			ibBkupSetsMaster.pshSave(null);
			}
		}

	/**
	 * Pasteboard file names go through the same path as the Add panel; the drop reports success
	 * even when processNewItemsArray rejects every file.
	 */
	protected boolean tableViewAcceptDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation)
		{
		NSPasteboard pboard = pInfo.draggingPasteboard();
		NSMutableArray pArray = new NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		String type = pboard.availableTypeFromArray(pArray);
		if (type.equalsIgnoreCase("NSFilenamesPboardType"))
			{
			NSArray lvFilesArray = (NSArray) pboard.propertyListForType("NSFilenamesPboardType");		
			
			processNewItemsArray(lvFilesArray);
			}
		
		return true;
		}

	/**
	 * Drops are refused while no set is loaded, and every accepted drop is retargeted to the whole
	 * table (row -1, DropOn) because the drop position has no meaning for the list.
	 */
	protected int tableViewValidateDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation)
		{
		if (ivVector == null)
			return NSDraggingInfo.DragOperationNone;
		
		NSPasteboard pboard = pInfo.draggingPasteboard();
		NSMutableArray pArray = new NSMutableArray();
		pArray.addObject("NSFilenamesPboardType");
		String type = pboard.availableTypeFromArray(pArray);

		if (type.equalsIgnoreCase("NSFilenamesPboardType"))
			{
			pTableView.setDropRowAndDropOperation(-1, NSTableView.DropOn);
			return NSDraggingInfo.DragOperationCopy;
			}

		return NSDraggingInfo.DragOperationNone;
		}
	
	/**
	 * Observer cleanup runs when this object is garbage-collected, before the superclass
	 * finalizer.
	 */
	protected void finalize() throws Throwable
		{
		removeNotifyObserver();
		
		super.finalize();
		}
	
	/**
	 * Registers the four handlers with the default notification center; each selector must match a
	 * method below that takes one NSNotification.
	 */
	private void addNotifyObservers()
		{
		NSSelector lvHndlrSelector = null;
		
		lvHndlrSelector = new NSSelector("handleNtfyStatsForItemIsDone", new Class[] { NSNotification.class });
		NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "StatsForItemIsDone", null);

		lvHndlrSelector = new NSSelector("handleNtfyAbortAllIsDone", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "AbortAllIsDone", null);
        
		lvHndlrSelector = new NSSelector("handleNibWithViewAwake", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "OPNibWithViewAwake1", null);
                
		lvHndlrSelector = new NSSelector("handleWindowEvent", new Class[] { NSNotification.class } );
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "NSWindowDidBecomeMainNotification", null);
}
	
	private void removeNotifyObserver()
		{
		BJDNC.removeObserver(this);
		}
	
	/* NSWindow notificatons for checking on Time Machine state */
	protected void handleWindowEvent(NSNotification pNotification)
		{
		String lvNtfyName = pNotification.name();
		
		BJLogger.addTrace("table.event", lvNtfyName + ", thread: " + Thread.currentThread().getName());
		
		if (!"NSWindowDidBecomeMainNotification".equals(lvNtfyName)) {
			NSSystem.log("BJTblCntrlItems.handleWindowEvent() received non NSWindowDidBecomeMainNotification notification: " + lvNtfyName);
			return;
		}
		
		// only care about this if TimeMachineAware
		if(!BJConfig.isTMAware()) return;
		
		// obtain window object
		NSWindow lvWinObj = null;
		Object obj = pNotification.object();
		if (obj instanceof NSWindow) {
			lvWinObj = (NSWindow)obj;			
		}
		
		// only handle the window that contains this table
		if (lvWinObj == null || !lvWinObj.equals(ibTableViewItems.window())) {
			return;
		}
		
		// don't update item list if backup is imminent
		long nextBackupMillis = Long.MAX_VALUE;		
		BJdbBackupSet currentBuSet = ibBkupSetsMaster.getCurrentSet();
		if (currentBuSet == null) {			
			NSSystem.log("----------- currentBuSet is null");
			return;
		}
		
		long millis = currentBuSet.getNextExecTSInMillis();
		if (millis > 0) {
			nextBackupMillis = millis;
		}
		
		Date now = new Date();
		BJLogger.addTrace("table.event", "now: " + now + ", next: " + new Date(nextBackupMillis));
		
		if (now.getTime() > nextBackupMillis) {
			BJLogger.addTrace("table.event", "IMMINENT BACKUP: not calling updateTimeMachineBuItems()");
			return;
		}

		// update list		
		try {
			BJLogger.addTrace("table.event", "--- calling updateTimeMachineBuItems()");
			// The refreshed list is built from the current working vector, copied in through
			// setArray, announced with BJListBoxChanged and saved at once; any failure is logged
			// with its full exception and leaves the list as it was.
			Vector<BJdbBUItem> lvTMItems = BJContinuumBuSetFuncs.updateTimeMachineBuItems(false, getArray());
			setArray(lvTMItems);
			setListCount(ivVector.size());
			NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
			ibBkupSetsMaster.pshSave(null);		
		}
		catch (Exception e) {
			BJLogger.addFullException(e, "Error updating backup-items from Time Machine");
		}
		
		return;
	}
	
	/**
	 * True as soon as one non-null item is not marked deleted from the set; a null or empty list
	 * gives false.
	 */
	public boolean someItemsEnabled()
		{
		Vector<BJdbBUItem> lvItemVect = getArray();
	
		if(lvItemVect == null)
			return false;
		
		BJdbBUItem lvCurItem;
		
		Iterator lvIter = lvItemVect.iterator();
		while(lvIter.hasNext())
			{
			lvCurItem = (BJdbBUItem) lvIter.next();
			
			if(lvCurItem != null)
				if(lvCurItem.getIsDeletedFromSet() == false)
					return true;
			}
		
		return false;
		}

	/* handles the completion of a stats scan for a single item */
	protected void handleNtfyStatsForItemIsDone(com.apple.cocoa.foundation.NSNotification aNotification)
		{
		String lvNtfyName = aNotification.name();
		NSDictionary lvNtfyUsrInfoDict = aNotification.userInfo();
		    
		if (!lvNtfyName.equals("StatsForItemIsDone"))
			{
			System.out.println("BJTblCntrlItems.handleNtfyStatsForItemIsDone() received non StatsForItemIsDone notification: " + lvNtfyName);
			return;
			}
		
		if (lvNtfyUsrInfoDict == null)
			{
			System.out.println("BJTblCntrlItems.handleNtfyStatsForItemIsDone() received null userInfo dict: " + lvNtfyName);
			return;
			}
		
		if (lvNtfyUsrInfoDict.count() <= 0)
			{
			System.out.println("BJTblCntrlItems.handleNtfyStatsForItemIsDone() received EMPTY userInfo dict: " + lvNtfyName);
			return;
			}
		
		short lvItemUnqId = Conversions.extractShortFromDictObj(lvNtfyUsrInfoDict.valueForKey("bitmUniqueId"));
		
		long lvTotalBytesOfAllItems = 0;
		BJdbBUItem lvBUItemToUpdate = null;
				
		if (ivVector == null) {
			return;
		}
		
		Iterator<BJdbBUItem> it = ivVector.iterator();
		while (it.hasNext()) {
			BJdbBUItem item = it.next();
			if (item == null) {
				continue;
			}
			
			BJLogger.addTrace("strg.stats", "" + item.getFullPath() + ", bytes: " + item.getScanTtlBytes() + ", isDel: " + item.getIsDeletedFromSet());
			
			if (item.getUniqueId() == lvItemUnqId) {
				lvBUItemToUpdate = item;
			} else {				
				lvTotalBytesOfAllItems += BJContinuumBuSetFuncs.selectedStorageForItem(item);
			}
			
		}
		BJLogger.addTrace("strg.stats", "total: " + lvTotalBytesOfAllItems);

		if (lvBUItemToUpdate == null) {
			return;
		}

		lvBUItemToUpdate.setScanTtlBytes(Conversions.extractLongFromDictObj(lvNtfyUsrInfoDict.valueForKey("bitmScanNumBytes")));		
		lvBUItemToUpdate.setScanStatus(2);
		lvTotalBytesOfAllItems += BJContinuumBuSetFuncs.selectedStorageForItem(lvBUItemToUpdate);
		BJDNC.postWithPidAndExtras("slctdStrgChange", "StrgEvent", new Long(lvTotalBytesOfAllItems), "totalBytesSelected");
		
		return;
		}

	protected void handleNtfyAbortAllIsDone(com.apple.cocoa.foundation.NSNotification aNotification)
		{
		// do nothing
		}
	
	/* need make sure first responder is never NULL */
	protected void handleNibWithViewAwake(com.apple.cocoa.foundation.NSNotification aNotification)
		{
		String lvNtfyName = aNotification.name();
		NSDictionary lvNtfyUsrInfoDict = aNotification.userInfo();
		
		if (!lvNtfyName.equals("OPNibWithViewAwake1"))
			{
			System.out.println("BJTblCntrlItems.handleNibWithViewAwake() received non OPNibWithViewAwake notification: " + lvNtfyName);
			return;
			}
		
		if (lvNtfyUsrInfoDict == null)
			{
			System.out.println("BJTblCntrlItems.handleNibWithViewAwake() received null userInfo dict: " + lvNtfyName);
			return;
			}
		
		if (lvNtfyUsrInfoDict.count() <= 0)
			{
			System.out.println("BJTblCntrlItems.handleNibWithViewAwake() received EMPTY userInfo dict: " + lvNtfyName);
			return;
			}
	
		// obtain window object
		NSWindow lvWinObj = (NSWindow) lvNtfyUsrInfoDict.valueForKey("windowObject");
		if (lvWinObj == null) { NSSystem.log("ERROR. BJTblCntrlItems.handleNibWithViewAwake() said lvWinObj == null"); return; }
		if(ibTableViewItems == null) { NSSystem.log("ERROR. BJTblCntrlItems.handleNibWithViewAwake() said ibTableViewItems == null"); return; }		
		
		// make the table the window's initial first responder
		if (ibTableViewItems.acceptsFirstResponder()) {
			lvWinObj.makeFirstResponder(ibTableViewItems);			
		} else {
			NSSystem.log("----------BJTblCntrlItems.handleNibWithViewAwake() says tableView doesn't accept first responder!");
		}
		
		// don't set tab-view, leave it with default item!
		return;
		}	

	/**
	 * Posts StartStatsForItem for the row's item; for an item with a Time Machine latest relative
	 * path, the fully resolved path is sent instead of the stored one, so the scan reads the real
	 * location.
	 */
	private void kickoffStatsForTableRow(int pRow)
		{
		if(pRow < 0)
			return;
		
		BJdbBUItem lvBUItem = getItem(pRow);
		if(lvBUItem == null)
			return;
		
		// post a notification to get the ball rolling on new scan
		NSMutableDictionary userInfo = new NSMutableDictionary();
		userInfo.setObjectForKey(lvBUItem.getUniqueId(), "bitmUniqueId");
		
		// if relative path, resolve first
		if(lvBUItem.getRltvPathType() == BJdbBUItem.RLTVPATH_TIMEMACHINE_LATEST)
			userInfo.setObjectForKey(BJContinuumBuSetFuncs.fullyResolvedPathForItem(lvBUItem), "bitmFullPath");
		else
			userInfo.setObjectForKey(lvBUItem.getFullPath(), "bitmFullPath");
		
		BJLogger.addTrace("table.stats", "path: " + userInfo.objectForKey("bitmFullPath"));
		
		NSNotificationCenter.defaultCenter().postNotification(new NSNotification("StartStatsForItem", this, userInfo));
		}

	public void forceTableReload() { ibTableViewItems.reloadData(); }
	
	/**
	 * Scales by powers of 1024 and shows at most one fractional digit: 1572864 bytes is above
	 * 1048576, so it becomes "1.5 MB", while 512 bytes becomes "0.5 KB". A value of exactly
	 * 1048576 stays in KB as "1,024 KB", since both tests are strict.
	 */
	private String formatBytesAsStringGivenLong(long pBytesLong)
		{
		float lvDisplayOrig = 0.0f;
	    String lvSuffix = "";
	    NumberFormat lvByteFormatter = NumberFormat.getInstance();
	    if (pBytesLong > 1073741824)
	    	lvByteFormatter.setMaximumFractionDigits(1);
	    else
	    	lvByteFormatter.setMaximumFractionDigits(1);
	    
	    try
	    	{
	    	if (pBytesLong > 1073741824)  /* gig. */
	    		{
	    		lvDisplayOrig = (float) pBytesLong / 1073741824f;
	    		lvSuffix = " GB";
	    		}
	    	else if (pBytesLong > 1048576)  /* meg. */
	    		{
	    		lvDisplayOrig = (float) pBytesLong / 1048576f;
	    		lvSuffix = " MB";
	    		}
	    	else
	    		{
	    		lvDisplayOrig = (float) pBytesLong / 1024f;
	    		lvSuffix = " KB";
	    		}
	    	}
	    catch (Exception e)
	    	{
	    	BJLogger.addLine("Exception in formatBytesAsStringGivenLong(): " + e.getMessage());
	    	
	    	return "<error>";
	    	}
	    
	    return lvByteFormatter.format(lvDisplayOrig) + lvSuffix;
		}
	
	}
