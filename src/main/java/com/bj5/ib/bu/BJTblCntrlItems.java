package com.bj5.ib.bu;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSDraggingInfo;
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
import com.apple.cocoa.foundation.NSIndexSet;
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
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;
import com.bj5.localsettings.BJdbFilter;
import com.tornetia.fileutils.MacAliasResolver;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class handles the data for the 'Items to Back Up' table view. It acts as both
 * the table view's delegate and its data source. The array it keeps is the array of
 * items from the 'Items to Back Up' section of one BackupSet, represented by the
 * BackupSet currently 'selected' by user in the 'Sets' table.
 * <p>
 * The table has these columns:<br>
 *  - Checked: a value representing whether the item is included in manual backups<br>
 *  - Icon: the icon of the Item<br>
 *  - Name: name of the Item<br>
 *  - Size: approx size of the Item, calculated asynchronously<br>
 *  - Location: pathname of root of the Item, minus the leaf name<br>
 *  - 'options' button (shown only when the selected Item is missing)<br>
 *  <p>
 * <b>About the Array:</b><br>
 * This class maintains an array of BJdbBUItem objects, one for each item in the user's
 * 'Items to Back Up' list. Each table row represents an element in the array.
 */

public class BJTblCntrlItems extends NSObject {
    private static final long   serialVersionUID = 1L;
    //temporary stuff
    private static final boolean DEVMODE = false;

    // Private Data

    // the real deal: an array that backs the table:

    private Vector<BJdbBUItem> ivVector = null;

    // selectors
    private NSSelector ivItemAddSlctr;
    private NSSelector ivItemRepointSlctr;

    // open panel
    private NSOpenPanel ivPanel = NSOpenPanel.openPanel();

    // workspace
    NSWorkspace ivWrkSpc = NSWorkspace.sharedWorkspace();

    // size of icon that will be shown in table
    NSSize ivNewImgSz = new NSSize(16.0f, 16.0f);

    // IBOutlets:

    // items group:
    private NSButton       ibBtnItemAdd;
    private NSButton       ibBtnItemRemove;
    private NSButton       ibBtnItemOptions;
    private NSTableView    ibTableViewItems;

    // pointers
    private BJTblCntrlSets ibBkupSetsMaster = null;
    private BJTblCntrlFilters ibDataSourceItemFltrs;

    // list count text field:
    private NSTextField    ibTxtListCount;


    // scratch ivars used when building the icon column
    File ivFileObj = null;
    NSImage ivImg = null;

    private boolean  sheetWasShown;

    /**
     * Constructor
     */
    private BJTblCntrlItems() {
        // Construct objects needed to obtain a fork, guaranteed.
        BJFileUtil.safeSetupForkerFactory();
    }

    // Object method overrides

    /**
     * Finish initialization.
     */
    public void awakeFromNib() {
        // Registering the file-name type is what lets drops reach tableViewValidateDrop and
        // tableViewAcceptDrop.
        NSMutableArray dragTypesArray = new NSMutableArray();
        dragTypesArray.addObject("NSFilenamesPboardType");
        ibTableViewItems.registerForDraggedTypes(dragTypesArray);

        // set the double click action via selector
        Class[] lvClasses = new Class[] { NSTableView.class };
        // The double-click action reaches tableDblClickItem by name, so renaming that method
        // breaks the link without any error at compile time.
        NSSelector lvSelector = new NSSelector("tableDblClickItem", lvClasses);
        ibTableViewItems.setDoubleAction(lvSelector);
        lvSelector = null;
        
        // build the selectors that the open panels will callback in
        // all selectors needed by this class have same params
        Class[] lvClasses2 = new Class[] { NSOpenPanel.class, int.class, Object.class };
        // These selectors name the sheet callbacks below. Their parameter lists must match
        // (NSOpenPanel, int, Object) exactly, or the panel cannot call them back.
        ivItemAddSlctr = new NSSelector("itemAddPanelDidEnd", lvClasses2);
        ivItemRepointSlctr = new NSSelector("itemRepointPanelDidEnd", lvClasses2);

        // add btn is initially disabled until a set is selected
        ibBtnItemAdd.setEnabled(false);

        // hide & disable options btn for now - will make visible if user clicks on a missing item
        ibBtnItemOptions.setHidden(true);
        ibBtnItemOptions.setEnabled(false);

        setListCount(0);

        // add ntfy observers to intercept ntfs happening elsewhere in app
        addNotifyObservers();

    } //awakeFromNib()

    /**
     * Copies array into internal array. Notice that we create a new array of the
     * same size and fill it with copies of the given items.
     * Also, if param is null, sets internal array pointer to null too.
     */
    private void setArray(Vector<BJdbBUItem> pVector) {
        if (pVector == null) {
            ivVector = null;
            setListCount(0);
        }
        else {
            setListCount(pVector.size());
            // The table works on these copies, not on the set's own items. Edits made here, such
            // as check boxes, scan results, re-points and filters, live only in this vector, and
            // getArray is how they are reached.
            ivVector = new Vector<BJdbBUItem>(pVector.size());
            BJdbBUItem      lvNewItem = null;

            // iterate over Vector to copy elements to ivVector
            for (BJdbBUItem lvOrigBUItem : pVector) {
                lvNewItem = new BJdbBUItem();
                lvNewItem.setUniqueId(lvOrigBUItem.getUniqueId());
                lvNewItem.setType(lvOrigBUItem.getType());
                lvNewItem.setFullPath(lvOrigBUItem.getFullPath());
                lvNewItem.setItemName(lvOrigBUItem.getItemName());
                lvNewItem.setVolume(lvOrigBUItem.getVolume());
                lvNewItem.setComputerName(lvOrigBUItem.getComputerName());
                lvNewItem.setUsername(lvOrigBUItem.getUsername());
                lvNewItem.setPassword(lvOrigBUItem.getPassword());
                lvNewItem.setZone(lvOrigBUItem.getZone());
                lvNewItem.setRemoteVol(lvOrigBUItem.getRemoteVol());
                lvNewItem.setRevOption(lvOrigBUItem.getRevOption());
                lvNewItem.setRevOpt1Copies(lvOrigBUItem.getRevOpt1Copies());
                lvNewItem.setRevOpt2Copies(lvOrigBUItem.getRevOpt2Copies());
                lvNewItem.setRevOpt2Days(lvOrigBUItem.getRevOpt2Days());
                lvNewItem.setDelOption(lvOrigBUItem.getDelOption());
                lvNewItem.setDelOpt1Days(lvOrigBUItem.getDelOpt1Days());
                lvNewItem.setDelOpt2DaysAll(lvOrigBUItem.getDelOpt2DaysAll());
                lvNewItem.setDelOpt2DaysRevs(lvOrigBUItem.getDelOpt2DaysRevs());
                lvNewItem.setResolveAliases(lvOrigBUItem.getResolveAliases());
                lvNewItem.setFollowSymLinks(lvOrigBUItem.getFollowSymLinks());
                lvNewItem.setDontRecompress(lvOrigBUItem.getDontRecompress());
                lvNewItem.setAScrpBefore(lvOrigBUItem.getAScrpBefore());
                lvNewItem.setAScrpAfter(lvOrigBUItem.getAScrpAfter());
                lvNewItem.setFilters(lvOrigBUItem.getFilters());
                lvNewItem.setScanTtlBytes(lvOrigBUItem.getScanTtlBytes());
                lvNewItem.setScanTtlFiles(lvOrigBUItem.getScanTtlFiles());
                lvNewItem.setScanTtlFolders(lvOrigBUItem.getScanTtlFolders());
                lvNewItem.setScanFltBytes(lvOrigBUItem.getScanFltBytes());
                lvNewItem.setScanFltFiles(lvOrigBUItem.getScanFltFiles());
                lvNewItem.setScanFltFolders(lvOrigBUItem.getScanFltFolders());
                lvNewItem.setScanPrmssnErrs(lvOrigBUItem.getScanPrmssnErrs());
                lvNewItem.setScanStatus(lvOrigBUItem.getScanStatus());                
                lvNewItem.setSelectorType(lvOrigBUItem.getSelectorType());
                lvNewItem.setIncludeInManualBackups(lvOrigBUItem.getIncludeInManualBackups());
                lvNewItem.setUseCstmFltrs(lvOrigBUItem.getUseCstmFltrs());
                lvNewItem.setUseGlblFltrs(lvOrigBUItem.getUseGlblFltrs());
                lvNewItem.setUseSetFltrs(lvOrigBUItem.getUseSetFltrs());
                lvNewItem.setRootFitUniqueId(lvOrigBUItem.getRootFitUniqueId());
                lvNewItem.setIsDeletedFromSet(lvOrigBUItem.getIsDeletedFromSet());
                lvNewItem.setTSAdded(lvOrigBUItem.getTSAdded());
                lvNewItem.setTSModified(lvOrigBUItem.getTSModified());
                lvNewItem.setTSDeletedFromSet(lvOrigBUItem.getTSDeletedFromSet());
                lvNewItem.setAliasRefBlob(lvOrigBUItem.getAliasRefBlob());
                lvNewItem.setPendActnType(lvOrigBUItem.getPendActnType());
                lvNewItem.setPendOrigAliasRefBlob(lvOrigBUItem.getPendOrigAliasRefBlob());
                lvNewItem.setPendOrigFullPath(lvOrigBUItem.getPendOrigFullPath());
                lvNewItem.setRltvPathType(lvOrigBUItem.getRltvPathType());
                lvNewItem.setRltvPathPath(lvOrigBUItem.getRltvPathPath());
                lvNewItem.setScanPrmssnErrArray(lvOrigBUItem.getScanPrmssnErrArray());

                // add the copy to our new Vector
                ivVector.add(lvNewItem);
            }
        }
    }

    /**
     * Returns reference to the iv array that backs the tableview.
     */
    public Vector<BJdbBUItem> getArray() {
        return ivVector;
    }

    /**
     * Creates a new Item object initialized with the pathname given and adds
     * it to the array held internally.
     * <p>
     * Also increments the uniqueID global for next pass through.
     */
    private void addItem(File pNewItem) throws IOException {
        // The id is taken from the shared counter before the alias is built. An IOException from
        // generateAliasForFile therefore still uses up an id.
        short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
        BJdbBUItem lvBUItem = new BJdbBUItem(lvNextItemUnique, pNewItem);
        lvBUItem.setAliasRefBlob(generateAliasForFile(pNewItem));
        ivVector.add(lvBUItem);
        setListCount(ivVector.size());

        // notify that vector of Items changed so Backup Now (and maybe other) btns can be enabled appropriately
        NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
    }

    public byte[] generateAliasForFile(File pFile) throws IOException {
        MacAliasResolver lvRslvr = new MacAliasResolver(FileForker.MakeOne());
        byte[] lvAliasBlob = lvRslvr.createBlob(pFile.getAbsolutePath());
        return lvAliasBlob;
    }

    /**
     * returns item
     */
    private BJdbBUItem getItem(int pRow) {
        // No bounds check is done here. Callers check pRow >= 0, and rows come from the table,
        // which sizes itself from numberOfRowsInTableView.
        return ivVector.elementAt(pRow);
    }

    private void updateItem(BJdbBUItem pItem, int pRow) {
        ivVector.setElementAt(pItem, pRow);
    }

    /**
     * Removes item from array found at param's index and then sets list cell count
     * to show new size.
     * @return <code>true</code> user removed an item
     */
    private boolean removeItem(int pRow) {
        ivVector.removeElementAt(pRow);
        setListCount(ivVector.size());

        // notify that vector of Items changed so Backup Now (and maybe other) btns can be enabled appropriately
        NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);

        return true;
    }

    /**
     * Deselects all and returns index set representing selection before the
     * deselection.
     */
    public NSIndexSet deselectAllRows() {
        // The selection is read before deselecting so the caller can pass it back to reselectRow
        // later.
        NSIndexSet lvRows = ibTableViewItems.selectedRowIndexes();
        ibTableViewItems.deselectAll(null);
        return lvRows;
    }

    /**
     * Reselects rows specified by param. If an exception occurs, gracefully
     * fails with no messages.
     * @param pRows row list
     */
    public void reselectRow(NSIndexSet pRows) {
        // Any exception while restoring the selection is swallowed, so callers pairing this with
        // deselectAllRows never see a failure.
        try {
            ibTableViewItems.selectRowIndexes(pRows, false);
        }
        catch (Exception e) {
            return;
        }
        return;
    }

    /**
     * This is to be called when there is a selection change in the upline
     * sets table controller
     * @param pBUSet
     */
    public void mainSetsTableDidChange(BJdbBackupSet pBUSet) {
        if (pBUSet == null) {
            setArray(null);
            ibBtnItemAdd.setEnabled(false);
        }
        else if (pBUSet != null) {
            // Every set change replaces the vector with fresh copies. Any unsaved edits in the old
            // copies are dropped here.
            setArray(pBUSet.getBUItems());
            ibBtnItemAdd.setEnabled(true);
        }
        ibTableViewItems.reloadData();
        // The storage total is posted on every set change, including to null, which posts a total
        // of 0.
        totalBytesAndSendStrgNotification();

    } //mainSetsTableDidChange()

    /**
     * Go through necessary paces to add each item in the array to the set
     *
     * @param pFilesArray
     */
    private void processNewItemsArray(NSArray pFilesArray) {
        if (pFilesArray == null) {
            return;
        }

        boolean lvDidAddItem = false;

        // if no item fails to be added, then lvSomeItemsNotAdded will stay false
        boolean lvSomeItemsNotAdded = false;

        // *** iterate over Items selected by user ***
        File lvChosenItem;
        File lvCanonItem;

        // anObject's are Strings
        Enumeration enumerator = pFilesArray.objectEnumerator();
        while (enumerator.hasMoreElements()) {
            Object anObject = enumerator.nextElement();
            try {
                // get File obj for current item, which is an absolute path
                lvChosenItem = new File((String) anObject);

                // get canonical form of absolute path
                try {
                    // Canonicalising before the alias and conflict checks makes paths that differ
                    // only by symlinks or ".." compare equal in conflictsWithExistingItem.
                    lvCanonItem = lvChosenItem.getCanonicalFile();
                }
                catch (Exception e) {
                    BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
                    lvSomeItemsNotAdded = true;
                    continue;
                }

                // canonical item: determine if its an alias.  if so, get the final target
                try {
                    FileForker lvMBTKForker = BJFileUtil.makeForkerFromAbsolutePath(lvCanonItem);
                    int lvLoopCounter = 0;
                    // The loop below runs only when the top level is an alias. It resolves one hop
                    // per pass and gives up after 11 hops. If the last result is still an alias,
                    // for example because a resolution returned null and the loop broke, the item
                    // is rejected rather than added as an alias.
                    if (lvMBTKForker.isAlias()) {

                        // top level is alias.  but an SMB share root will also take this code path
                        // we never want to follow the alias of an SMB shared volume root.
                        // any other alias, like a file or a subfolder inside a volume, is followed as user likely wants
                        if (!isSMBRoot(lvMBTKForker, lvCanonItem)) {
                            while (lvMBTKForker.isAlias()) {
                                Pathname lvRslvdPath = lvMBTKForker.makeResolved();
                                if (lvRslvdPath == null) {
                                    BJLogger.addLine("lvRslvdPath was null for: " + lvMBTKForker.getLeafName());
                                    break;
                                }
                                lvMBTKForker.usePathname(lvRslvdPath);
                                if (++lvLoopCounter > 10)
                                    break;
                            } //while()
                            if ((lvMBTKForker == null) || lvMBTKForker.isAlias()) {
                                lvSomeItemsNotAdded = true;
                                continue;
                            }
                            else {
                                lvCanonItem = new File(lvMBTKForker.getPathname().getPath());
                            }

                        } //if !isSMBRoot()

                    } //if isAlias()

                }
                catch (Exception e) {
                    BJLogger.addLine("Could not obtain reference to selected item(2).  Reason:  " + e.getMessage());
                    lvSomeItemsNotAdded = true;
                    continue;
                }

                // The check runs against ivVector, which already holds items added earlier in this
                // same batch, so two overlapping paths in one drop or selection keep only the
                // first.
                if (conflictsWithExistingItem(lvCanonItem)) {
                    lvSomeItemsNotAdded = true;
                    continue;
                }

                // alias follow logic already occurred, so add the item
                try {
                    addItem(lvCanonItem);
                    lvDidAddItem = true;
                }
                catch (IllegalArgumentException iae) {
                    BJLogger.addLine("Could not add " + lvCanonItem.getAbsolutePath() + " to backup set.  Reason:  "
                        + iae.getMessage());
                    lvSomeItemsNotAdded = true;
                }
                catch (IOException ioe) {
                    BJLogger.addLine("Could not add " + lvCanonItem.getAbsolutePath() + " to backup set.  Reason(IO):  "
                        + ioe.getMessage());
                    lvSomeItemsNotAdded = true;
                }
            }
            catch (Exception e) {
                BJLogger.addLine("Caught exception processing Item to add.  Reason:  " + e.getMessage());
                lvSomeItemsNotAdded = true;
            }
        } //while()

        // if we actually added an Item in above loop (vice just errors), need to mark dirty
        if (lvDidAddItem) {
            ibBkupSetsMaster.setDirtyWindow(true);
        }

        ibTableViewItems.reloadData();
        totalBytesAndSendStrgNotification();

        // A single alert covers every failed item in the batch. The log holds the reason for each
        // one.
        if (lvSomeItemsNotAdded) {
            NSAlertPanel.runCriticalAlert("Problem encountered.",
                "Some items could not be added to this Backup Set.  Please see Log for details.", null, null, null);
        }

    } //processNewItemsArray()

    /**
     * Utility method to append a trailing slash if necessary to string.
     */
    private String conflictCheckingPath(String pathname, boolean isDir) {
        if (isDir && !pathname.endsWith(File.separator)) {
            pathname += File.separator;
        }
        return pathname;
    }

    /**
     * Verify that the item represented by the parameter will not
     * conflict with a top level item already in the set's array.
     * <p>
     * Returns true if
     * <ul>
     * <li>the file-system root is proposed and rejecting it is turned on</li>
     * <li>the proposed item is the same as, or an ancestor of, an existing item</li>
     * <li>the proposed item is a descendant of an existing item</li>
     * </ul>
     * @param candidateFile
     */
    private boolean conflictsWithExistingItem(File candidateFile) {
        if (ivVector == null) {
            return false;
        }

        // create the path we're testing for conflicts, appending slash if necessary
        String lvPathCandidate = conflictCheckingPath(candidateFile.getAbsolutePath(), candidateFile.isDirectory());

        // conflict if root and root filter is turned on
        if (BJConfig.getBoolean("opt.reject.root") && lvPathCandidate.equals("/")) {
            BJLogger.addLine("Could not add " + lvPathCandidate + " to backup set. " + "It's the file-system root.");
            return true;
        }

        // iterate through all items in vector, checking for conflicts
        // check each existing path whether it's an ancestor or descendant of our proposed path
        Iterator<BJdbBUItem> lvIterator = ivVector.iterator();
        BJdbBUItem lvCurItem;
        while (lvIterator.hasNext())
        {
            lvCurItem = lvIterator.next();
            if (lvCurItem == null) {
                continue;
            }
            // Both paths get a trailing separator when they are folders, so the prefix tests below
            // match whole path components only. For example, an existing "/Users/x/Docs/" is not a
            // prefix of a candidate "/Users/x/DocsOld/", though "/Users/x/Docs" would be a prefix
            // of "/Users/x/DocsOld".
            String lvPathExisting = conflictCheckingPath(lvCurItem.getFullPath(), lvCurItem.getIsFolder());

            // same item, or candidate is ancestor? (only a folder path, ending in a separator, can be an ancestor)
            if (lvPathExisting.equals(lvPathCandidate)
                    || (lvPathCandidate.endsWith(File.separator) && lvPathExisting.startsWith(lvPathCandidate))) {
                BJLogger.addLine("Could not add " + lvPathCandidate + " to backup set. " +
                    "It's an ancestor of this existing item: " + lvPathExisting);
                return true;
            }

            // candidate is descendant of existing item?
            if (lvPathExisting.endsWith(File.separator) && lvPathCandidate.startsWith(lvPathExisting)) {
                BJLogger.addLine("Could not add " + lvPathCandidate + " to backup set. " +
                    "It's a descendant of this existing item: " + lvPathExisting);
                return true;
            }
        }
        return false;

    } //conflictsWithExistingItem()

    /************************ IBActions **************************/

    /**
     * User has clicked or option-clicked (packages as folders) the + button
     */
    protected void pshItemAdd(NSButton sender) {
        // customize the File Open Panel object...
        ivPanel.setCanChooseDirectories(true);
        ivPanel.setCanChooseFiles(true);
        ivPanel.setAllowsMultipleSelection(true);
        ivPanel.setResolvesAliases(true);
        ivPanel.setPrompt("Add");

        // logic to determine whether to treat packages as directories according to option key press
        if ((sender.cell().mouseDownFlags() & 0x80000) != 0) {
            ivPanel.setTreatsFilePackagesAsDirectories(true);
        }
        else {
            ivPanel.setTreatsFilePackagesAsDirectories(false);
        }

        // Display the open panel as a sheet
        ivPanel.beginSheetForDirectory(null, null, null, ibBkupSetsMaster.getMainWindow(), this, ivItemAddSlctr, null);
        return;
    }

    /**
     * delegated method for openPanel while adding item to array
     */
    protected void itemAddPanelDidEnd(NSOpenPanel pSheet, int pReturnCode, Object pContextInfo) {
        try {
            //user cancelled:
            if (pReturnCode != NSPanel.OKButton) {
                return;
            }

            processNewItemsArray(pSheet.filenames());
        }
        catch (Exception e) {
            BJLogger.addLine("An exception occurred while processing items to Add: " + e.getMessage());
        }
        return;

    } //itemAddPanelDidEnd()

    /**
     * User has clicked the options button
     */
    protected void pshItemOptions(NSButton sender) {
        // was item chosen?
        int lvRow = ibTableViewItems.selectedRow();
        if (lvRow < 0) {
            return;
        }
        // item non-null?
        BJdbBUItem lvBUItem = getItem(lvRow);
        if (lvBUItem == null) {
            return;
        }

        // Set up the user dict
        NSMutableDictionary userInfo = new NSMutableDictionary();
        userInfo.setObjectForKey(lvBUItem.getUniqueId(), "bitmUniqueId");
        userInfo.setObjectForKey(lvBUItem.getFullPath(), "bitmFullPath");

        // differentiate between click and option-click
        if ((sender.cell().mouseDownFlags() & 0x80000) != 0) {
            // option clicked! kill stats for item
            NSNotificationCenter.defaultCenter().postNotification(new NSNotification("AbortStatsForItem", this, userInfo));
            return;
        }

        // if we reach here, item clicked (no option key) so start-em up
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("StartStatsForItem", this, userInfo));

        return;

    } //pshItemOptions()

    /**
     * Action for Remove button.
     */
    protected void pshItemRemove(NSButton sender) {
        // Removal is skipped entirely when configuration changes are not allowed. In that case the
        // table, the dirty flag and the totals are left as they were.
        if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 0)) {
            return;
        }

        // Only the first selected row is removed, even if the table has several rows selected.
        if ((ibTableViewItems.selectedRow() >= 0) && (removeItem(ibTableViewItems.selectedRow()))) {
            ibTableViewItems.reloadData();
            ibBkupSetsMaster.setDirtyWindow(true);
            totalBytesAndSendStrgNotification();
        }
        return;

    } //pshItemRemove()

    /**
     * Adds up all bytes from all items and sends a storage change notification
     */
    private void totalBytesAndSendStrgNotification() {
        // total up all the sizes
        long lvTotalBytesOfAllItems = 0;
        if (ivVector != null) {
            Iterator<BJdbBUItem> lvIterator = ivVector.iterator();
            BJdbBUItem lvBUItem = null;
            while (lvIterator.hasNext())
            {
                lvBUItem = lvIterator.next();
                if (lvBUItem == null) {
                    continue;
                }
                // The sum uses the raw scanned bytes. The Size column and tooltip show scanned
                // bytes minus filtered bytes, so this total can be larger than the sum of the
                // visible sizes.
                lvTotalBytesOfAllItems += lvBUItem.getScanTtlBytes();
            }
        }

        // send update to data source
        BJDNC.postWithPidAndExtras("slctdStrgChange", "StrgEvent", new Long(lvTotalBytesOfAllItems), "totalBytesSelected");

    } //totalBytesAndSendStrgNotification()

    // repoint selectedItem
    protected void pshItemRepoint(NSButton sender) {

        if (!ibBkupSetsMaster.canMakeConfigChanges(sender, 1)) {
            return;

        }
        // was item selected in table view?
        int lvRow = ibTableViewItems.selectedRow();
        if (lvRow < 0) {
            // no, beep and show nothing
            NSApplication.beep();
            return;

        }
        // item non-null?
        BJdbBUItem lvBUItem = getItem(lvRow);
        if (lvBUItem == null) {
            // no, beep and show nothing
            NSApplication.beep();
            return;

        }
        // item must be missing to proceed
        File lvFileObj = new File(lvBUItem.getFullPath());
        // Re-pointing applies only to items whose path no longer exists. For an existing item the
        // button just beeps.
        if (lvFileObj.exists()) {
            // no, beep and exit
            NSApplication.beep();
            return;

        }
        // configure file chooser according to old item type
        if (lvBUItem.getType() == BJdbBUItem.TYP_FILE) {
            // was file
            ivPanel.setCanChooseDirectories(false);
            ivPanel.setCanChooseFiles(true);

        }
        else if (lvBUItem.getType() == BJdbBUItem.TYP_FOLDER) {
            // was folder
            ivPanel.setCanChooseDirectories(true);
            ivPanel.setCanChooseFiles(false);

        }
        else {
            // was neither item type
            NSApplication.beep();
            return;

        }
        // Only one target can replace the missing item, and the callback reads just the first file
        // name.
        ivPanel.setAllowsMultipleSelection(false);
        ivPanel.setResolvesAliases(true);
        ivPanel.setPrompt("Select");

        // logic to determine whether to treat packages as directories according to option key press
        if ((sender.cell().mouseDownFlags() & 0x80000) != 0) {
            ivPanel.setTreatsFilePackagesAsDirectories(true);
        }
        else {
            ivPanel.setTreatsFilePackagesAsDirectories(false);
        }

        // store parms for callback
        NSMutableDictionary lvUserInfoDict = new NSMutableDictionary();
        lvUserInfoDict.setObjectForKey(new Integer(lvRow), "TableRow");

        ivPanel.beginSheetForDirectory(null, null, null, ibBkupSetsMaster.getMainWindow(), this, ivItemRepointSlctr,
            lvUserInfoDict);
        return;

    } //pshItemRepoint()

    /**
     * Asks the core workspace whether param is really an SMB share root.
     *
     * @param  forker
     * @param  file
     * @return <code>true</code> answer from core workspace is true
     */
    private boolean isSMBRoot(FileForker forker, File file) {
        return CoreBridge.coreWorkspace().isSMBRoot(forker, file);

    }

    /**
     * delegated method for openPanel while re-pointing an item in the array
     */
    protected void itemRepointPanelDidEnd(NSOpenPanel pSheet, int pReturnCode, Object pContextInfo) {
        try {
            //user cancelled:
            if (pReturnCode != NSPanel.OKButton) {
                return;

            }
            // extract the table row here where user had this item selected and they tried to Re-Point
            int lvRow = Conversions.extractIntFromDictObj(((NSDictionary) pContextInfo).valueForKey("TableRow"));
            if (lvRow < 0) {
                // beep and exit
                NSApplication.beep();
                return;

            }
            // item non-null?
            BJdbBUItem lvBUItem = getItem(lvRow);
            if (lvBUItem == null) {
                // beep and exit
                NSApplication.beep();
                return;

            }
            try {
                // get File obj for current item, which is an absolute path
                File lvChosenItem = new File((String) pSheet.filenames().objectAtIndex(0));

                // get canonical form of absolute path
                File lvCanonItem;
                try {
                    lvCanonItem = lvChosenItem.getCanonicalFile();
                }
                catch (Exception e) {
                    BJLogger.addLine("Could not obtain reference to selected item.  Reason:  " + e.getMessage());
                    NSApplication.beep();
                    return;

                }
                // canonical item: determine if its an alias.  if so, get the final target
                try {
                    FileForker lvMBTKForker = BJFileUtil.makeForkerFromAbsolutePath(lvCanonItem);
                    int lvLoopCounter = 0;
                    if (lvMBTKForker.isAlias()) {

                        // top level is alias.  but an SMB share root will also take this code path
                        // we never want to follow the alias of an SMB shared volume root.
                        // any other alias, like a file or a subfolder inside a volume, is followed as user likely wants
                        if (!isSMBRoot(lvMBTKForker, lvCanonItem)) {
                            while (lvMBTKForker.isAlias()) {
                                Pathname lvRslvdPath = lvMBTKForker.makeResolved();
                                if (lvRslvdPath == null) {
                                    BJLogger.addLine("lvRslvdPath was null for: " + lvMBTKForker.getLeafName());
                                    break;
                                }
                                lvMBTKForker.usePathname(lvRslvdPath);
                                if (++lvLoopCounter > 10)
                                    break;
                            } //while()
                            if ((lvMBTKForker == null) || lvMBTKForker.isAlias()) {
                                NSApplication.beep();
                                return;
                            }
                            else {
                                lvCanonItem = new File(lvMBTKForker.getPathname().getPath());
                            }

                        } //if !isSMBRoot()

                    } //if isAlias()

                }
                catch (Exception e) {
                    BJLogger.addLine("Could not obtain reference to selected item(2).  Reason:  " + e.getMessage());
                    NSApplication.beep();
                    return;
                }
                // re-point current item: verify that the candidate item can be added
                if (conflictsWithExistingItem(lvCanonItem)) {
                    NSApplication.beep();
                    return;

                }

                // preserve original pre-re-point info so we can undo the re-point later if desired
                if (lvBUItem.getPendActnType() == BJdbBUItem.PNDACTN_NONE) {
                    // no need if pend actn tp flag already set
                    // set the pend actn tp flag ("re-point item")
                    lvBUItem.setPendActnType(BJdbBUItem.PNDACTN_REPOINT);
                    lvBUItem.setPendOrigFullPath(lvBUItem.getFullPath());
                    lvBUItem.setPendOrigAliasRefBlob(lvBUItem.getAliasRefBlob());
                }

                lvBUItem.setFullPath(lvCanonItem.getCanonicalPath());
                lvBUItem.setAliasRefBlob(generateAliasForFile(lvCanonItem));
                // Resetting the scan status to 0 makes the Size column start a fresh scan for the
                // new location the next time the row is drawn.
                lvBUItem.setScanStatus(0);
                updateItem(lvBUItem, lvRow);

            }
            catch (Exception e) {
                BJLogger.addLine("Caught exception processing Item.  Reason:  " + e.getMessage());
                NSApplication.beep();
                return;
            }
            ibTableViewItems.reloadData();
            ibBkupSetsMaster.setDirtyWindow(true);
            totalBytesAndSendStrgNotification();

        }
        catch (Exception e) {
            BJLogger.addLine("An exception occurred while processing item to Repoint: " + e.getMessage());
        }
        return;

    } //itemRepointPanelDidEnd()

    /**
     * Assumes that the count param is the correct one for the array's contents.
     */
    private void setListCount(int pCount) {
        String lvText = "";
        // Only exactly 1 is singular, so 0 shows as "0 items".
        if (pCount == 1) {
            lvText = "1 item";

        }
        else {
            lvText = pCount + " items";

        }
        // put the text out there
        ibTxtListCount.setStringValue(lvText);
        return;

    } //setListCount()

    /************************ Java Target Action Methods **************************/

    protected void tableClickItem(NSTableView sender) {

    }

    protected void tableDblClickItem(NSTableView sender) {
        if (ibTableViewItems.selectedRow() < 0) {
            return;

        }
    }

    /**
     * This must run before tableViewSelectionDidChange hands the new item to the filters
     * controller. Otherwise the filter edits for the outgoing item would be lost when the filters
     * controller switches items.
     */
    protected boolean selectionShouldChangeInTableView(NSTableView pTableView) {
        // User is attempting to select a different item, but first, save the current item's filter settings:
        // get current item
        int lvRow = ibTableViewItems.selectedRow();
        if (lvRow < 0) {
            // just return: if there's no current item, no point attempting to save its settings
            return true;

        }
        BJdbBUItem lvBUItem = getItem(lvRow);

        // update current item with the possibly edited settings currently on the data source
        Vector<BJdbFilter> lvItemFltrsVect = ibDataSourceItemFltrs.getArray();
        // The item takes the filters controller's current vector, whatever was edited there while
        // this row was selected.
        lvBUItem.setFilters(lvItemFltrsVect);
        return true;

    } //selectionShouldChangeInTableView()

    /**
     * Updates the remove and options buttons depending on the item selected
     */
    protected void tableViewSelectionDidChange(NSNotification aNotification) {
        // new item was chosen
        int lvRow = ibTableViewItems.selectedRow();

        // initialize the lvBUItem var here
        BJdbBUItem lvBUItem = null;

        // **case: no selection -- disable remove bttn
        if (lvRow < 0) {
            ibBtnItemRemove.setEnabled(false);

            // disable option btn
            ibBtnItemOptions.setEnabled(false);
            ibBtnItemOptions.setHidden(true);
            ibBtnItemOptions.setEnabled(false);


        }
        // **case: there is selection: make remove bttn enabled
        else {
            ibBtnItemRemove.setEnabled(true);

            // hide option btn by default; we'll check to see if it should be shown
            ibBtnItemOptions.setHidden(true);
            ibBtnItemOptions.setEnabled(false);            

            // check for MISSING ITEMS; option btn is shown only for them
            lvBUItem = getItem(lvRow);

            if (lvBUItem != null) {
                String lvFullPath = lvBUItem.getFullPath();
                File lvFileObj = new File(lvFullPath);

                // The Options button is shown only for items whose path is missing right now. The
                // file system is checked each time the selection changes.
                if (!lvFileObj.exists()) {
                    ibBtnItemOptions.setHidden(false);
                    ibBtnItemOptions.setEnabled(true);                   
                }
            }
        }

        // tell item filters controller about the selected Item (or null)
        ibDataSourceItemFltrs.setCurrentBUItem(lvBUItem);

    } //tableViewSelectionDidChange()

    protected String tableViewToolTipForCell(NSTableView aTableView, NSCell aCell, NSMutableRect rect, NSTableColumn pTableColumn, int row, NSPoint mouseLocation) {
        // 1. need a valid row
        if (row < 0) {
            return null;
        }

        BJdbBUItem lvBUItem = getItem(row);
        if (lvBUItem == null) {
            return null;
        }

        String lvColID = (String) pTableColumn.identifier();

        // 1.1. check that we have the data
        if (ivVector == null) {
            return "<Vector error>";
        }

        // 2. column choice time
        if (lvColID.equals("Size")) {
            // The tooltip shows the exact net byte count with grouping, but only once the scan is
            // complete. Until then it shows a placeholder.
            if (lvBUItem.getScanStatus() == 2) {
                // bytes with commas since user can read this:
                NumberFormat lvByteFormatter = NumberFormat.getNumberInstance();
                return lvByteFormatter.format(lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes()) + " bytes";
            }
            else {
                return "Calculating bytes";
            }
        }
        else if (lvColID.equals("Checked")) {
            return "Check all items you would like to include when manually running a backup using the 'Backup Now' button.";
        }
        else {
            return lvBUItem.getFullPath();
        }
    } //tableViewToolTipForCell()

    // I m p l e m e n t i n g  t h e  N S T a b l e V i e w D a t a S o u r c e  P r o t o c o l -------------------------------------------------

    /**
     * Returns count. Will be zero if there's an error or count is zero.
     * Internal list is source of this fact.
     */
    protected int numberOfRowsInTableView(NSTableView pTableView) {
        // A null vector, meaning no set is selected, shows as an empty table.
        if (ivVector != null) {
            return ivVector.size();

        }
        return 0;

    } //numberOfRowsInTableView()

    /**
     * Returns the value to show in the given column for the item at pRow.
     * A size scan is started for items that were never scanned.
     * <p>
     * Any RuntimeException is caught and reported as &lt;error&gt;.
     */
    protected Object tableViewObjectValueForLocation(NSTableView pTableView, NSTableColumn pTableColumn, int pRow) {
        try {
            // get my obj
            String lvColID = (String) pTableColumn.identifier();

            // 1. check that we have the data
            if (ivVector == null) {
                return "<Vector error>";
            }

            // 2. now get the individual element at the pRow'th position
            BJdbBUItem lvBUItem = null;

            // bounds check on pRow
            if ((pRow < 0) || (pRow >= ivVector.size())) {
                return "<row error>";
            }
            lvBUItem = ivVector.elementAt(pRow);
            if (lvBUItem == null) {
                return "<null Item error>";
            }

            // 3. obtain the Item's path and the position of its leaf name:
            String lvFullPath = lvBUItem.getFullPath();
            // Name and Location split at the last separator. "/Users/x/Docs" gives Name "Docs" and
            // Location "/Users/x/". A path ending in a separator gives an empty Name.
            int lvIndex = lvFullPath.lastIndexOf(File.separator); // lvIndex SHOULD not be < 0

            // 4. choose value based on column
            if (lvColID.equals("Name")) {
                if (lvIndex < 0) {
                    return "";

                }
                // The substring starts after the separator, so Name never includes it.
                return lvFullPath.substring(lvIndex + 1, lvFullPath.length());

            }
            else if (lvColID.equals("Size")) {
                // show nothing if TM aware and item deleted from set
                if (BJConfig.isTMAware() && lvBUItem.getIsDeletedFromSet()) {
                    return " ";

                }
                // case: we have the size from last time: return that as string
                if (lvBUItem.getScanStatus() == 2) {
                    return formatBytesAsStringGivenLong(lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes());
                }
                // case: we are in the midst of calculating the item's size:
                else if (lvBUItem.getScanStatus() == 1) {
                    // While a scan is running, a byte count of zero or less shows a blank cell
                    // rather than "0 KB".
                    long lvBytes = lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes();
                    // don't make a fuss over it until results come in
                    if (lvBytes <= 0) {
                        return null;

                    }
                    return formatBytesAsStringGivenLong(lvBytes);
                }
                // case: we have not initiated a statscan of this item, so start it here
                else if (lvBUItem.getScanStatus() == 0) {
                    // set the flag to avoid starting multiple scans
                    lvBUItem.setScanStatus(1);

                    // start the process
                    kickoffStatsForTableRow(pRow);

                    long lvBytes = lvBUItem.getScanTtlBytes() - lvBUItem.getScanFltBytes();
                    // don't make a fuss over it until results come in
                    if (lvBytes <= 0) {
                        return null;

                    }
                    return formatBytesAsStringGivenLong(lvBytes);
                }
                // fall thru case:
                else {
                    return "<error>";
                }
            }
            else if (lvColID.equals("Location")) {
                if (lvIndex < 0) {
                    return "";

                }
                // Location keeps the trailing separator so it reads as a folder.
                return lvFullPath.substring(0, lvIndex + 1);

            }
            else if (lvColID.equals("Icon")) {
                if (lvIndex < 0) {
                    return null;

                }
                try {
                    ivFileObj = new File(lvFullPath);
                    // The icon reflects whether the path exists at draw time, so a missing item
                    // shows the missing-item image without a rescan.
                    if (!ivFileObj.exists()) {
                        // can't find file, show missing item icon
                        ivImg = NSImage.imageNamed("MissingItem.tiff");

                        if (ivImg == null) {
                            BJLogger.addLine("Error image is null!");
                            return null;

                        }
                        return ivImg;
                    }

                    // if we get here, file exists: get its icon
                    ivImg = ivWrkSpc.iconForFile(lvFullPath);
                    if (ivImg == null) {
                        BJLogger.addLine("File exists but no icon found: " + lvFullPath);
                        // can't find icon, show missing item icon:
                        ivImg = NSImage.imageNamed("MissingItem.tif");
                        if (ivImg == null) {
                            return null;

                        }
                        return ivImg;

                    }
                    // Workspace icons are resized to the 16 by 16 row size before they are
                    // returned.
                    ivImg.setSize(ivNewImgSz);
                    return ivImg;
                }
                catch (Exception e) {
                    BJLogger.addLine("Exception in tableViewObjectValueForLocationfor 'Icon': " + e.getMessage());
                    return null;
                }
            } //if lvColID == "Icon"
            else if (lvColID.equals("Checked")) {
                // The checkbox cell reads 1 as checked and 0 as unchecked.
                if (lvBUItem.getIncludeInManualBackups()) {
                    return new Integer(1);
                }
                else {
                    return new Integer(0);
                }
            }
            else {
                return "<empty>";
            }
        }
        catch (RuntimeException e) {
            return "<error>";
        }

    } //tableViewObjectValueForLocation()

    /**
     * Used by the backup selector checkboxes
     */
    protected void tableViewSetObjectValueForLocation(NSTableView aTableView, Object anObject, NSTableColumn aTableColumn, int rowIndex) {
        String lvColID = (String) aTableColumn.identifier();
        if (lvColID.equals("Checked")) {

            // we store as NSNumber but we only care about its boolean nature
            int lvChkValue = (Integer) anObject;

            // set the current item to reflect its new state
            BJdbBUItem lvBUItem = getItem(rowIndex);
            // Only the value 1 counts as checked. Any other integer clears the flag.
            lvBUItem.setIncludeInManualBackups((lvChkValue == 1));

            ibBkupSetsMaster.setDirtyWindow(true);
        }
    }

    protected boolean tableViewAcceptDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {
        // This routine is the data source method to accept the object being dropped here.
        NSPasteboard pboard = pInfo.draggingPasteboard();

        NSMutableArray pArray = new NSMutableArray();
        pArray.addObject("NSFilenamesPboardType");

        String type = pboard.availableTypeFromArray(pArray);

        if (type != null && type.equalsIgnoreCase("NSFilenamesPboardType")) {
            NSArray lvFilesArray = (NSArray) pboard.propertyListForType("NSFilenamesPboardType");
            processNewItemsArray(lvFilesArray);
        }

        // The drop is reported as accepted even when the pasteboard has no file names. Per-item
        // failures are reported by the alert in processNewItemsArray, not by the return value.
        return true;

    } //tableViewAcceptDrop()

    /**
     * Examines drag to see if it acceptable, and if so, drops on the whole table
     */
    protected int tableViewValidateDrop(NSTableView pTableView, NSDraggingInfo pInfo, int pRow, int pOperation) {

        // if array is null, then main array probably isn't initialized
        if (ivVector == null) {
            // Refusing drops while no set is selected keeps processNewItemsArray from adding to a
            // null vector. The Add button is disabled for the same case.
            return 0;
        }

        NSPasteboard pboard = pInfo.draggingPasteboard();
        NSMutableArray pArray = new NSMutableArray();
        pArray.addObject("NSFilenamesPboardType");

        String type = pboard.availableTypeFromArray(pArray);

        if (type != null && type.equalsIgnoreCase("NSFilenamesPboardType")) {

            // Row -1 retargets every drop to the whole table, so the row the pointer is over never
            // matters. processNewItemsArray always appends.
            pTableView.setDropRowAndDropOperation(-1, 0);

            return 1;

        }
        return 0;

    } //tableViewValidateDrop()

    // T e r m i n a t i o n  M e t h o d s ------------------------------------------------------------------------------------

    /**
     * Overriden finalize. Pre-GC termination method.
     */
    protected void finalize() throws Throwable {
        // rm ntfy obsrvr
        removeNotifyObserver();
        super.finalize();
    } //finalize()

    // N o t i f i c a t i o n  O b s e r v e r  &  P o s t e r  M e t h o d s -------------------------

    /**
     * Adds self to list of notification observers.
     */
    private void addNotifyObservers() {

        // holder id used to build selector
        NSSelector lvHndlrSelector = null;

        // add background handlers ##################
        lvHndlrSelector = new NSSelector("handleNtfyStatsForItemIsDone", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "StatsForItemIsDone", null);

        // add background handlers ##################
        lvHndlrSelector = new NSSelector("handleNtfyAbortAllIsDone", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "AbortAllIsDone", null);

        // add the nib awake handlers ##################
        lvHndlrSelector = new NSSelector("handleNibWithViewAwake", new Class[] { NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, lvHndlrSelector, "OPNibWithViewAwake1", null);

        return;

    } //addNotifyObservers()

    /**
     * Removes self from all notifications by calling BJDNC class method.
     */
    private void removeNotifyObserver() {
        BJDNC.removeObserver(this);
    }

    /**
     * Handles the end of a size scan for one item: stores the item's total bytes, marks
     * its scan complete and posts the new total of all items.
     */
    protected void handleNtfyStatsForItemIsDone(NSNotification pNotification) {
        // first set the item's total, scan status; then add up all items and announce changes so view can update

        // extract obj of notification
        String lvNtfyName = pNotification.name();
        NSDictionary lvNtfyUsrInfoDict = pNotification.userInfo();

        BJLogger.addTrace("table.stats", "notif: " + lvNtfyName + ", userInfo: " + lvNtfyUsrInfoDict);

        // basic test of contents
        if (!lvNtfyName.equals("StatsForItemIsDone")) {
            // problem
            System.out.println("BJTblCntrlItems.handleNtfyStatsForItemIsDone() received non StatsForItemIsDone notification: " + lvNtfyName);
            return;
        }
        // userInfo not nil/empty?
        if (lvNtfyUsrInfoDict == null) {
            System.out.println("BJTblCntrlItems.handleNtfyStatsForItemIsDone() received null userInfo dict: " + lvNtfyName);
            return;
        }
        if (lvNtfyUsrInfoDict.count() <= 0) {
            System.out.println("BJTblCntrlItems.handleNtfyStatsForItemIsDone() received EMPTY userInfo dict: " + lvNtfyName);
            return;

        }
        // The id comes from the same "bitmUniqueId" key that kickoffStatsForTableRow and
        // pshItemOptions put into StartStatsForItem.
        short lvItemUnqId = Conversions.extractShortFromDictObj(lvNtfyUsrInfoDict.valueForKey("bitmUniqueId"));

        // no set selected: nothing to update
        if (ivVector == null) {
            return;
        }

        // total up all the sizes
        long lvTotalBytesOfAllItems = 0;
        Iterator<BJdbBUItem> lvIterator = ivVector.iterator();
        BJdbBUItem lvBUItemToUpdate = null;
        BJdbBUItem lvBUItem = null;
        while (lvIterator.hasNext()) {
            lvBUItem = lvIterator.next();
            if (lvBUItem == null) {
                continue;
            }
            // is this the Item to update? if no match, add to total right away
            if (lvBUItem.getUniqueId() == lvItemUnqId) {
                lvBUItemToUpdate = lvBUItem;
            }
            else {
                // The total is rebuilt in the same pass that looks for the item, so its own old
                // byte count is never counted. It is added back once with the new value.
                lvTotalBytesOfAllItems += lvBUItem.getScanTtlBytes();
                lvBUItem = null;
            }
        }

        // if there was no match, then abort notification work
        if (lvBUItemToUpdate == null) {
            return;

        }
        // otherwise we have an Item and can update its info
        lvBUItemToUpdate.setScanTtlBytes(Conversions.extractLongFromDictObj(lvNtfyUsrInfoDict.valueForKey("bitmScanNumBytes")));
        lvTotalBytesOfAllItems += lvBUItemToUpdate.getScanTtlBytes();

        BJLogger.addTrace("table.stats", "scan: " + lvBUItemToUpdate.getScanTtlBytes());

        // update item's status
        lvBUItemToUpdate.setScanStatus(2);

        // send update to data source
        BJDNC.postWithPidAndExtras("slctdStrgChange", "StrgEvent", new Long(lvTotalBytesOfAllItems), "totalBytesSelected");

    } //handleNtfyStatsForItemIsDone()

    /**
     * Currently nothing to do when all scans were aborted.
     */
    protected void handleNtfyAbortAllIsDone(NSNotification pNotification) {
        return;

    } //handleNtfyAbortAllIsDone()

    public void handleNibWithViewAwake(NSNotification pNotification) {
        // extract obj of notification
        String lvNtfyName = pNotification.name();
        NSDictionary lvNtfyUsrInfoDict = pNotification.userInfo();

        // basic test of contents
        if (!lvNtfyName.equals("OPNibWithViewAwake1")) {
            // problem
            System.out.println("BJTblCntrlItems.handleNibWithViewAwake() received non OPNibWithViewAwake notification: " + lvNtfyName);
            return;
        }
        // userInfo not nil/empty?
        if (lvNtfyUsrInfoDict == null) {
            System.out.println("BJTblCntrlItems.handleNibWithViewAwake() received null userInfo dict: " + lvNtfyName);
            return;
        }
        if (lvNtfyUsrInfoDict.count() <= 0) {
            System.out.println("BJTblCntrlItems.handleNibWithViewAwake() received EMPTY userInfo dict: " + lvNtfyName);
            return;

        }
        NSWindow lvWinObj = (NSWindow) lvNtfyUsrInfoDict.valueForKey("windowObject");
        if (lvWinObj == null) {
            NSSystem.log("ERROR. BJTblCntrlItems.handleNibWithViewAwake() said lvWinObj == null");
            return;

        }
        if (ibTableViewItems == null) {
            NSSystem.log("ERROR. BJTblCntrlItems.handleNibWithViewAwake() said ibTableViewItems == null");
            return;
        }

        // got all the checks
        if (ibTableViewItems.acceptsFirstResponder()) {
            // The table becomes the first responder only when the window's nib announces itself,
            // and only if the table accepts that role.
            lvWinObj.makeFirstResponder(ibTableViewItems);
        }
        else {
            NSSystem.log("----------BJTblCntrlItems.handleNibWithViewAwake() says tableView doesn't accept first responder!");
        }

        return;

    } //handleNibWithViewAwake()

    private void kickoffStatsForTableRow(int pRow) {
        // need a valid row
        if (pRow < 0) {
            return;

        }
        // item non-null?
        BJdbBUItem lvBUItem = getItem(pRow);
        if (lvBUItem == null) {
            return;

        }
        // bundle up all the parms in user dict and ask for stats of the item
        NSMutableDictionary userInfo = new NSMutableDictionary();
        // This user info matches the one posted from the Options button, so both start paths send
        // the same id and path keys.
        userInfo.setObjectForKey(lvBUItem.getUniqueId(), "bitmUniqueId");
        userInfo.setObjectForKey(lvBUItem.getFullPath(), "bitmFullPath");
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("StartStatsForItem", this, userInfo));

        return;
    }

    // Other methods

    public void forceTableReload() {
        ibTableViewItems.reloadData();
    }

    /**
     * Had we shown the backup assistant sheet to user yet?
     * @return true if it was shown
     */
    protected boolean sheetWasShown() {
        return sheetWasShown;

    }

    /**
     * Build and show the backup assistant sheet if it wasn't shown yet
     */
    protected void showBackupAssistantSheet() {

        if (sheetWasShown) {
            return;

        }

        // this method also has the missing item check integrated into it:
        if (buAsstItemsArray() == null) {
            return;

        }
        // make note that we are about to show the assistant to avoid double show
        sheetWasShown = true;

        String lvTitle = "Backup Configuration Assistant";
        String lvDfltButtonLabel = "Add Recommendations";
        String lvDismissBtnLabel = "Choose My Own Items";
        String lvMsg = "";
        lvMsg += "To get you started with your first backup, we recommend backing up your '~/Documents' folder.";
        lvMsg += "\n\n";
        lvMsg += "Would you like us to add your '~/Documents' folder to your Items to Back Up list automatically ";
        lvMsg += "or would you like to choose your own files and folders?";
        lvMsg += "\n\n";
        lvMsg += "At any time, you can easily customize the exact files and folders you would like to back up by ";
        lvMsg += "simply adding or removing items from the 'Items to Back Up' list.";

        NSAlertPanel.beginAlertSheet(lvTitle, lvDfltButtonLabel, null, lvDismissBtnLabel, ibBkupSetsMaster.getMainWindow(),
            this, new NSSelector("buAsstSheetDidEnd", new Class[] { NSWindow.class, int.class, Object.class }), null, null, lvMsg);

        return;

    } //showBackupAssistantSheet()

    /**
     * Callback from the backup assistant sheet. Only the default button adds the
     * recommended items and saves; every other return code does nothing.
     */
    public void buAsstSheetDidEnd(NSWindow sheet, int returnCode, Object contextInfo) {
        switch (returnCode) {
        case NSAlertPanel.DefaultReturn: // default button was used
        {
            NSArray buAsstItems = buAsstItemsArray();
            if (buAsstItems != null) {
                processNewItemsArray(buAsstItems);
                // Saving happens right after the items are added, even if some of them failed and
                // the alert was shown.
                ibBkupSetsMaster.pshSave(null);
            }
            break;
        }
        default:
            break;
        }
    } //buAsstSheetDidEnd()

    /**
     * Returns array of paths of the recommended items for the backup assistant,
     * or <code>null</code> if there are none.
     */
    private NSArray buAsstItemsArray() {
        // array of paths of the recommended items
        NSMutableArray lvFinderItemArray = new NSMutableArray();

        // this path
        String lvPathToAdd = null;

        // right now, the only option is user's Documents
        lvPathToAdd = pathToDocumentsFolder();
        if (lvPathToAdd != null) {
            lvFinderItemArray.addObject(lvPathToAdd);

        }
        // if no items were listed, then just return null
        if (lvFinderItemArray.count() <= 0) {
            // An empty list returns null so callers can treat "nothing to recommend" with one null
            // test.
            return null;

        }
        // here when array has at least one item
        return lvFinderItemArray;

    } //buAsstItemsArray()

    /**
     * Returns path for the home folder's 'Documents' folder, or <code>null</code> if it doesn't exist
     */
    private String pathToDocumentsFolder() {
        String lvPathSoFar = BJUserDataDirs.sharedInstance().getUserHomeFolder().getAbsolutePath();
        if (lvPathSoFar != null) {
            // The folder is appended as a literal "/Documents". When it does not exist, the result
            // is null and the assistant offers nothing.
            lvPathSoFar += "/Documents";
            if (!(new File(lvPathSoFar).exists())) {
                lvPathSoFar = null;
            }
        }
        return lvPathSoFar;
    }

    /**
     * Given a long specifying number of bytes, returns a string as:
     *  - n GB   when more than 1,024 MB
     *  - n MB   when more than 1 MB
     *  - n KB   otherwise
     *
     * @return String formatted as described above
     */
    private String formatBytesAsStringGivenLong(long pBytesLong) {
        float lvDisplayOrig = 0;
        String lvSuffix = "";
        // bytes:
        NumberFormat lvByteFormatter = NumberFormat.getInstance();
        // The limits are strict: exactly 1,048,576 bytes shows as "1,024 KB", and 1,048,577 shows
        // as "1 MB". 1,610,612,736 bytes shows as "1.5 GB", and 1,536 bytes as "1.5 KB". Zero and
        // negative values fall through to KB.
        if (pBytesLong > 1073741824L) {
            lvByteFormatter.setMaximumFractionDigits(1);
        }
        else {
            lvByteFormatter.setMaximumFractionDigits(1);
        }
        try {
            if (pBytesLong > 1073741824L) {
                // The division is done in float, so very large counts lose precision. With at most
                // one fraction digit shown, this makes no visible difference.
                lvDisplayOrig = pBytesLong / 1073741824.0f;
                lvSuffix = " GB";
            }
            else if (pBytesLong > 1048576L) {
                lvDisplayOrig = pBytesLong / 1048576.0f;
                lvSuffix = " MB";
            }
            else {
                lvDisplayOrig = pBytesLong / 1024.0f;
                lvSuffix = " KB";

            }
        }
        catch (Exception e) {
            BJLogger.addLine("Exception in formatBytesAsStringGivenLong(): " + e.getMessage());
            return "<error>";

        }
        return lvByteFormatter.format(lvDisplayOrig) + lvSuffix;

    } //formatBytesAsStringGivenLong()

}
