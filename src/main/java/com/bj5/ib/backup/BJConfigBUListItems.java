/*
 * Shows and edits the list of backup items for the Backup Set picked in the sets controller,
 * acting as the data source and delegate of the items table. When the selection changes,
 * mainSetsTableDidChange loads a copy of that set's item vector, or clears the list if no set is
 * picked. Items are added from the open-panel sheet or by dropping filenames on the table, and
 * both routes go through processNewItemsArray, which canonicalizes each path, resolves aliases and
 * appends a new BJdbBUItem. Adding or removing an item updates the count label and posts
 * "BJListBoxChanged"; adding, removing or editing an item marks the sets controller's window
 * dirty. awakeFromNib must run before any add, because it builds the sheet callback selector and
 * registers the drag type.
 */
package com.bj5.ib.backup;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSDraggingInfo;
import com.apple.cocoa.application.NSImage;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSize;
import com.bj5.bridge.CoreBridge;
import com.bj5.core.BJFileUtil;
import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJdbBUItem;
import com.bj5.localsettings.BJdbBackupSet;

import ixmeza.io.FileForker;
import ixmeza.io.Pathname;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class BJConfigBUListItems extends NSObject
{
	private static final long serialVersionUID = 1;

	   // Controller implementation.
	   private	Vector<BJdbBUItem>	ivVector = null;
	   /**
	    * Names itemAddPanelDidEnd with an (NSOpenPanel, int, Object) signature and is passed to
	    * beginSheetForDirectory as the sheet's end callback; it is null until awakeFromNib runs.
	    */
	   private	NSSelector			ivItemAddSlctr;
	   /**
	    * One open panel is shared by every add, so pshItemAdd sets all of its options again each
	    * time.
	    */
	   private	NSOpenPanel			ivPanel = NSOpenPanel.openPanel();
	   /**
	    * Created on the first Options request and reused after that.
	    */
	   private	BJItemOptsWinController	ivItemWinCntrl = null;
		
	   /**
	    * ivFileObj and ivImg below only hold the last values worked out for an Icon cell in
	    * tableViewObjectValueForLocation.
	    */
	   NSWorkspace      ivWrkSpc = NSWorkspace.sharedWorkspace();
	   File				ivFileObj = null;
	   NSImage			ivImg = null;
	   /**
	    * Size in points that workspace icons are scaled to before they are shown in the Icon
	    * column.
	    */
	   NSSize			ivNewImgSz = new NSSize( 16.0f, 16.0f );

	   // UI elements.
	   private NSButton      	ibBtnItemAdd;
	   private NSButton      	ibBtnItemRemove;
	   private NSButton      	ibBtnItemOptions;
	   private NSTableView   	ibTableViewItems;
	   /**
	    * The sets controller, used for the sheet's parent window and for marking that window
	    * dirty.
	    */
	   private BJConfigBUListBUSets   ibBkupSetsMaster = null;
	   private NSTextField		ibTxtListCount;
	
	private BJConfigBUListItems()
	{
	   super();
	   
	   // Runs before any forker is made from a path in processNewItemsArray.
	   BJFileUtil.safeSetupForkerFactory();
	}

	   public void awakeFromNib()
	   {
		   NSMutableArray	dragTypesArray = new NSMutableArray();
		   dragTypesArray.addObject( "NSFilenamesPboardType" );
		   // Without this registration the table never calls tableViewValidateDrop or
		   // tableViewAcceptDrop for files dragged from the Finder.
		   ibTableViewItems.registerForDraggedTypes( dragTypesArray );
		   
		   Class[] lvClasses = { NSTableView.class };
		   // The double action is bound by method name, so renaming tableDblClickItem silently
		   // breaks double-click.
		   NSSelector lvSelector = new NSSelector( "tableDblClickItem", lvClasses );
		   ibTableViewItems.setDoubleAction( lvSelector );
		   
		   lvSelector = null;
		   lvClasses = null;
		   
		   // The types must match itemAddPanelDidEnd exactly; Integer.TYPE stands for the
		   // primitive int return-code parameter.
		   lvClasses = new Class[] {  NSOpenPanel.class, java.lang.Integer.TYPE, Object.class };
		   ivItemAddSlctr = new NSSelector( "itemAddPanelDidEnd", lvClasses );

		   // we do not yet have a Backup Set selected, so disable the Add button
		   ibBtnItemAdd.setEnabled( false );
		   
		   setListCount( 0 );
	   }
	
	   /**
	    * A null vector empties the list. Otherwise a shallow copy is kept, so adding or removing
	    * rows here leaves the set's own vector untouched, while the BJdbBUItem objects are still
	    * shared with it.
	    */
	   private void setArray( Vector<BJdbBUItem> pVector )
	   {
		   if ( pVector == null )
		   {
			   ivVector = null;
			   setListCount( 0 );
		   }
		   else 
		   {
			   ivVector = new Vector<BJdbBUItem>( pVector );
			   setListCount( ivVector.size() );
		   }
	   }

	   /**
	    * Returns the working copy, which is null while no set is selected.
	    */
	   public Vector<BJdbBUItem>  getArray()
	   {
		   return ivVector;
	   }
	   
	   /**
	    * Requires a non-null ivVector, which holds because the Add button and drops are only
	    * accepted while a set is loaded.
	    */
	   private void addItem( File pNewItem )
	   {
		   // Each call takes a fresh ID from the shared settings and advances the counter there,
		   // so an ID is used up even if the add fails afterwards.
		   short lvNextItemUnique = BJSettingsDB.sharedPrefs().getNextBuItemIDAndIncrmnt();
		   BJdbBUItem lvBUItem = new BJdbBUItem( lvNextItemUnique, pNewItem );
		   
		   ivVector.add( lvBUItem );
		   
		   setListCount( ivVector.size() );

		   NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);

		   return;
	   }
	   
	   /**
	    * The row must be in range, or the Vector throws ArrayIndexOutOfBoundsException.
	    */
	   private BJdbBUItem getItem( int pRow )
	   {
		   return ivVector.elementAt( pRow );
	   }

	   private void updateItem( BJdbBUItem pItem, int pRow )
	   {
		   ivVector.setElementAt( pItem, pRow );
	   }
	
	   private void removeItem( int pRow )
	   {
		   ivVector.removeElementAt( pRow );
		   
		   setListCount( ivVector.size() );
		   
		   NSNotificationCenter.defaultCenter().postNotification("BJListBoxChanged", null, null);
	   }
	   
	   /**
	    * Called with the newly selected set, or null for no selection. reloadData makes the table
	    * ask numberOfRowsInTableView again, so it shows the new vector.
	    */
	   public void mainSetsTableDidChange( BJdbBackupSet pBUSet )
	   {
		   if ( null == pBUSet)
		   {
			   setArray( null );

			   ibBtnItemAdd.setEnabled( false );
		   }
		   else
		   {
			   // the user's selection has changed to a different Backup Set
			   setArray( pBUSet.getBUItems() );

			   ibBtnItemAdd.setEnabled( true );
		   }

		   ibTableViewItems.reloadData();
	   }
	   
	   /**
	    * Handles each path on its own: any failure is logged, the path is flagged and skipped, and
	    * the loop goes on. A single alert at the end reports every skipped path.
	    */
	   private void processNewItemsArray( NSArray pFilesArray )
	   {
		   // A null array returns at once, with no reload and no alert.
		   if ( null == pFilesArray )	{ return; }

		   boolean lvDidAddItem = false;
		   boolean lvSomeItemsNotAdded = false;
		   
		   Enumeration 	enumerator = pFilesArray.objectEnumerator();
		   while( enumerator.hasMoreElements() )
		   {
			   Object 		anObject = enumerator.nextElement();
			   
			   try
			   {
				   // If an element is not a String, the cast throws and the outer catch flags that
				   // element.
				   File lvChosenItem = new File( (String)anObject );
				   
				   File lvCanonItem;
				   
				   try 
				   {
					   lvCanonItem = lvChosenItem.getCanonicalFile();		// resolves symlinks and ".." pathnames, but not aliases
				   }
				   catch ( Exception e )
				   {
					   BJLogger.addLine( "Could not obtain reference to selected item.  Reason:  " + e.getMessage() );
					   lvSomeItemsNotAdded = true;
					   continue;
				   }
				   
				   /**------------------------------------------------------------------------------------------------------------------
				    * Resolve the item if it is an alias, unless it is an SMB mount point.
				    ------------------------------------------------------------------------------------------------------------------**/
				   try
				   {
					   FileForker lvMBTKForker = BJFileUtil.makeForkerFromAbsolutePath( lvCanonItem );

					   // if it's not an alias, or it's an alias but an SMB-mounted drive/folder, we want to use the path that the user originally chose
					   // otherwise, we want to use the resolved path
					   
					   int lvLoopCounter = 0;
					   // Only an alias that is not an SMB root is resolved. Every other path keeps
					   // its canonical form.
					   if ( lvMBTKForker.isAlias() && !CoreBridge.coreWorkspace().isSMBRoot( lvMBTKForker, lvCanonItem ) )
					   {
						   // Follows a chain of aliases. For example, alias A points to alias B,
						   // which points to folder C: the first pass moves to B, the second to C,
						   // isAlias turns false and the loop ends with the counter at 2.
						   while ( lvMBTKForker.isAlias() )
						   {
							   Pathname lvRslvdPath = lvMBTKForker.makeResolved();
							   // If resolution fails, the forker is still an alias after the loop,
							   // so the check below skips this item.
							   if ( lvRslvdPath == null )
							   {
								   BJLogger.addLine( "lvRslvdPath was null for: " + lvMBTKForker.getLeafName() );
								   break;
							   }
							   lvMBTKForker.usePathname( lvRslvdPath );
							   
							   // The counter is checked after each resolution, so at most 11
							   // resolutions run. A chain that is still an alias after that is
							   // skipped below.
							   if ( ++lvLoopCounter > 10 )	// safety net - prevents an endless loop of aliases pointing at aliases.
							   {
								   break;
							   }
						   }
						   
						   if ( lvMBTKForker != null )
						   {
							   // Reached both after a normal end and after either break. Only a
							   // fully resolved path replaces lvCanonItem.
							   if ( ! lvMBTKForker.isAlias() )
							   {
								   // save the file path string from the resolved Forker
								   lvCanonItem = new File( lvMBTKForker.getPathname().getPath() );
							   }
							   else
							   {
								   // the alias could not be fully resolved
								   lvSomeItemsNotAdded = true;
								   continue;
							   }
						   }
						   else
						   {
							   lvSomeItemsNotAdded = true;
							   continue;
						   }
					   }
				   }
				   catch ( Exception e )
				   {
					   BJLogger.addLine( "Could not obtain reference to selected item(2).  Reason:  " + e.getMessage() );
					   lvSomeItemsNotAdded = true;
					   continue;
				   }
				   
				   // Only IllegalArgumentException is caught here. Any other exception reaches the
				   // outer catch, which ends the same way: logged and flagged.
				   try
				   {
					   this.addItem( lvCanonItem );
					   lvDidAddItem = true;
				   }
				   catch ( IllegalArgumentException iae )
				   {
					   BJLogger.addLine( "Could not add " + lvCanonItem.getAbsolutePath() + " to backup set.  Reason:  " + iae.getMessage() );
					   lvSomeItemsNotAdded = true;
				   }
			   }
			   catch ( Exception e )
			   {
				   BJLogger.addLine( "Caught exception processing Item to add.  Reason:  " + e.getMessage() );
				   lvSomeItemsNotAdded = true;
			   }
		   }
		   
		   // The window is marked dirty only when at least one path was really added.
		   if ( lvDidAddItem )
		   {
			   ibBkupSetsMaster.setDirtyWindow( true );
		   }
		   
		   // The table is reloaded even when nothing was added.
		   ibTableViewItems.reloadData();
		   
		   if ( lvSomeItemsNotAdded )
		   {
			   NSAlertPanel.runCriticalAlert( "Problem encountered.", "Some items could not be added to this Backup Set.  Please see Log for details.", null, null, null );
		   }
	   }

	   /**
	    * Action of the Add button, which is only enabled while a set is loaded. It shows the
	    * shared open panel as a sheet.
	    */
	   public void pshItemAdd( NSButton sender )
	   {
		   ivPanel.setCanChooseDirectories(true);
		   ivPanel.setCanChooseFiles(true);
		   ivPanel.setAllowsMultipleSelection(true);
		   ivPanel.setResolvesAliases( true );	// we'll check for this later

		   ivPanel.setPrompt("Add");
		   
		   // Option key held down: let the user browse inside packages
		   boolean lvOptionClicked = ((sender.cell().mouseDownFlags() & 0x80000)!= 0);
		   // The Option-key bit in the mouse-down flags decides whether packages open like folders
		   // in the panel.
		   if ( lvOptionClicked )
		   {
			   ivPanel.setTreatsFilePackagesAsDirectories(true);
		   }
		   else
		   {
			   ivPanel.setTreatsFilePackagesAsDirectories(false);
		   }
		   // When the sheet ends, itemAddPanelDidEnd is called on this object through
		   // ivItemAddSlctr.
		   ivPanel.beginSheetForDirectory(null, null, null, ibBkupSetsMaster.getMainWindow(), this, ivItemAddSlctr, null);
	   }
	
	   /**-----------------------------------------------------------------------------------
	       Selector callback after add panel has run.
	      -----------------------------------------------------------------------------------**/
	   protected void itemAddPanelDidEnd( NSOpenPanel pSheet, int pReturnCode, Object pContextInfo)
	   {
		   try
		   {
			   // Anything but OK, such as Cancel, adds nothing.
			   if ( pReturnCode != NSPanel.OKButton ) { return; }

			   processNewItemsArray( pSheet.filenames() );
		   }
		   catch ( Exception e )
		   {
			   // Exceptions here are only logged, with no alert shown.
			   BJLogger.addLine( "An exception occurred while processing items to Add: " + e.getMessage() );
		   }
           
	       return;
	   }

	   /**
	    * Opens the options window modally for the selected row. Only when the session is not
	    * aborted is the same object written back to its row, the table reloaded and the window
	    * marked dirty.
	    */
	   protected void pshItemOptions( NSButton sender )
	   {
		   int lvRow = ibTableViewItems.selectedRow();
		   
		   if ( lvRow < 0 ) { return; }
		   
		   BJdbBUItem 	lvBUItem = getItem( lvRow );

		   if ( ivItemWinCntrl == null )
		   {
			   String lvNibName = "ItemOptions";
			   ivItemWinCntrl = new BJItemOptsWinController( lvNibName );
		   }
		   
		   if ( ! ivItemWinCntrl.prepareForDisplay( lvBUItem ) )
		   {
			   BJLogger.addLine( "Could not prepare the Item Options window for display." );
			   return;
		   }
		   
		   int lvResult = 0;
		   // Blocks until the modal session ends. The window is closed whatever the result.
		   lvResult = NSApplication.sharedApplication().runModalForWindow( ivItemWinCntrl.window() );
		   ivItemWinCntrl.close();
		   
		   if ( lvResult == NSApplication.RunAbortedResponse ) { return; }		// modal session was aborted

		   updateItem( lvBUItem, lvRow );

		   ibTableViewItems.reloadData();
		   
		   ibBkupSetsMaster.setDirtyWindow( true );

		   return;
	   }
	   
	   /**
	    * Does nothing when no row is selected. Otherwise it removes that row, refreshes the table
	    * and marks the window dirty.
	    */
	   protected void pshItemRemove( NSButton sender )
	   {
		   if ( ibTableViewItems.selectedRow() >= 0 )
		   {
			   removeItem( ibTableViewItems.selectedRow() );
			   ibTableViewItems.reloadData();
			   ibBkupSetsMaster.setDirtyWindow( true );
		   }
	   }

	   /**
	    * Picks the singular form only for exactly one: 1 gives "1 item", while 0 and 3 give "0
	    * items" and "3 items".
	    */
	   private void setListCount( int pCount )
	   {
		   String lvText = "";
		   if ( pCount == 1 )
		   {
			   lvText = "1 item";
		   }
		   else
		   {
			   lvText = pCount + " items";
		   }
		   
		   ibTxtListCount.setStringValue( lvText );
	   }
	   
	   /** ------------------------------------------------------------------------------------
	    * Single-click action of the Items Table; nothing to do here.
	    ------------------------------------------------------------------------------------**/
	   protected void tableClickItem( NSTableView sender )
	   {
	   }
	   
	   /** ------------------------------------------------------------------------------------
	    * Double-click action of the Items Table: opens the Item Options window
	    * for the selected item.
	    ------------------------------------------------------------------------------------**/
	   protected void tableDblClickItem( NSTableView sender )
	   {
		   if ( ibTableViewItems.selectedRow() < 0 ) { return; }
		   
		   // Clicks the Options button, so a double-click takes the same path as pressing that
		   // button.
		   ibBtnItemOptions.performClick( sender );
	   }
	   
	   /**
	    * Remove and Options are enabled only while a row is selected.
	    */
	   protected void tableViewSelectionDidChange( NSNotification aNotification )
	   {
		   int lvRow = ibTableViewItems.selectedRow();
		   
		   if ( lvRow < 0 )
		   {
			   ibBtnItemRemove.setEnabled( false );
			   ibBtnItemOptions.setEnabled( false );
		   }
		   else
		   {
			   ibBtnItemRemove.setEnabled( true );
			   ibBtnItemOptions.setEnabled( true );
		   }
	   }
	   
	   protected int numberOfRowsInTableView(NSTableView aTableView) 
	   {
		   	if ( ivVector != null )
		   	{
			   	return ivVector.size();
		   	}
		   	else
		   	{
		   		return 0;
		   	}
	   }
	    
	   /**
	    * Splits the item's full path at the last separator. For
	    * "/Volumes/Data/Projects/notes.txt", Name shows "notes.txt" and Location shows
	    * "/Volumes/Data/Projects/", trailing separator included. A path with no separator gives
	    * empty Name and Location and no icon.
	    */
	   protected Object tableViewObjectValueForLocation( NSTableView aTableView, NSTableColumn aTableColumn, int rowIndex) 
	   {
		   String	lvColID = (String)aTableColumn.identifier();
		   
		   if (  ivVector == null )
		   {
			   return "<Vector error>";
		   }
		   
		   BJdbBUItem  lvBUItem = ivVector.elementAt( rowIndex);
		      
		   if ( lvBUItem == null )
		   {
			   return "<Item error>";
		   }
		   
		   String  lvFullPath = lvBUItem.getFullPath();
		   
		   int  lvIndex = lvFullPath.lastIndexOf( File.separator );

		   if ( lvColID.equals( "Name" ) )
		   {
			   if ( lvIndex < 0 ) return "";
			   
			   return lvFullPath.substring( lvIndex+1, lvFullPath.length() );
		   }
		   else if ( lvColID.equals( "Location" ) )
		   {
			   if ( lvIndex < 0 ) return "";
			   
			   return lvFullPath.substring( 0, lvIndex+1 );
		   }
		   else if ( lvColID.equals( "Icon" ) )
		   {
			   if ( lvIndex < 0 ) return null;
			   
			   try
			   {
				   ivFileObj = new File( lvFullPath );
				   
				   // A path that no longer exists shows the bundled missing-item image instead of
				   // a workspace icon.
				   if ( ! ivFileObj.exists() )
				   {
					   ivImg = NSImage.imageNamed( "MissingItem.tiff" );
					   if ( ivImg == null )
					   {
						   BJLogger.addLine( "Error image is null!" );
						   return null;
					   }
					   
					   return ivImg;
				   }
					   
				   ivImg = ivWrkSpc.iconForFile( lvFullPath );
				   if ( ivImg != null )
				   {
					   // Resizes the image the workspace returned to ivNewImgSz, 16 by 16.
					   ivImg.setSize( ivNewImgSz );
				   }
				   else
				   {
					   BJLogger.addLine( "File exists but no icon found: " + lvFullPath );
					   
					   ivImg = NSImage.imageNamed( "MissingItem.tif" );
					   if ( ivImg == null )
					   {
						   return null;
					   }
					   
					   return ivImg;
				   }
			   }
			   catch ( Exception e )
			   {
				   BJLogger.addLine( "Exception in tableViewObjectValueForLocationfor 'Icon': " + e.getMessage() );
				   
				   return null;
			   }
			   
			   return ivImg;
		   }
		   
		   
		   // Any other column identifier gets this placeholder.
		   return "<empty>";
	   }

	   /**
	    * Sends the dropped filename list through the same pipeline as the Add panel, then reports
	    * the drop as accepted.
	    */
	   protected boolean tableViewAcceptDrop( NSTableView tableView, NSDraggingInfo info, int row, int operation )
	   {
	      NSPasteboard pboard = info.draggingPasteboard();
	      
	      NSMutableArray	pArray = new NSMutableArray();
	      pArray.addObject( "NSFilenamesPboardType" );
	      String type = pboard.availableTypeFromArray( pArray );
	      
	      if (type.equalsIgnoreCase( "NSFilenamesPboardType" ))
	      {
		       // this means we accepted a dropped FILE
		      
		      NSArray lvFilesArray = (NSArray)pboard.propertyListForType( "NSFilenamesPboardType" );
		      this.processNewItemsArray( lvFilesArray );
	      }

	      return true;
	   }

	   /**
	    * Refuses drops while no set is loaded, because addItem needs ivVector.
	    */
	   protected int tableViewValidateDrop( NSTableView tableView, NSDraggingInfo info, int row, int operation)
	   {
		   if ( null == ivVector )
		   {
			   return NSDraggingInfo.DragOperationNone;
		   }
		   
		   NSPasteboard pboard = info.draggingPasteboard();
		   
		   NSMutableArray	pArray = new NSMutableArray();
		   pArray.addObject( "NSFilenamesPboardType" );
		   String type = pboard.availableTypeFromArray( pArray );
		   
		   if ( type.equalsIgnoreCase( "NSFilenamesPboardType" ) )
		   {
		      // Row -1 with DropOn targets the whole table rather than one row, so dropped files
		      // are appended rather than placed at a position.
		      tableView.setDropRowAndDropOperation(-1, NSTableView.DropOn);
		      return NSDraggingInfo.DragOperationCopy;
		   }

		   return NSDraggingInfo.DragOperationNone;
	   }

}
